/*
 * Binder interface with a single call that returns a VisibleRegion.
 */
package app.map.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.VisibleRegion;

public interface ProjectionDelegate extends IInterface {
    VisibleRegion getVisibleRegion() throws RemoteException;
}
