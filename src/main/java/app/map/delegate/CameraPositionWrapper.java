/*
 * Binder interface that turns a CameraPosition into a WrappedObject;
 * MapCreator.createCameraUpdateFactory returns an instance of it.
 */
package app.map.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;

import wrapping.WrappedObject;

public interface CameraPositionWrapper extends IInterface {
    WrappedObject wrapCameraPosition(CameraPosition cameraPosition) throws RemoteException;
}
