/*
 * Binder interface with two callbacks, onCancel and onFinish, passed to MapDelegate.animateCamera.
 */
package app.map.delegate;

import android.os.IInterface;

public interface Callback extends IInterface {
    void onCancel();

    void onFinish();
}
