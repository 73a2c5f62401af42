/*
 * Binder interface that, for a given marker, supplies either a full info window or only its
 * contents, each as a WrappedObject.
 */
package app.map.delegate;

import android.os.IInterface;

import mapmodel.MarkerDelegate;
import wrapping.WrappedObject;

public interface InfoWindowAdapter extends IInterface {
    WrappedObject getInfoContents(MarkerDelegate marker);

    WrappedObject getInfoWindow(MarkerDelegate marker);
}
