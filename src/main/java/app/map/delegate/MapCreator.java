/*
 * Binder interface for the entry point that creates map and Street View delegates, each built
 * around a WrappedObject, and hands out the factory and camera-position wrapper. It also reports a
 * version. It offers three initialize calls: one plain, and two that take an extra int for a
 * renderer or a version code.
 */
package app.map.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.StreetViewPanoramaOptions;

import mapmodel.FactoryDelegate;
import wrapping.WrappedObject;

public interface MapCreator extends IInterface {
    MapViewDelegate createMapView(WrappedObject wrapped, GoogleMapOptions googleMapOptions) throws RemoteException;

    MapFragmentDelegate createMapFragmentDelegate(WrappedObject wrapped) throws RemoteException;

    StreetViewFragmentDelegate createStreetViewFragment(WrappedObject wrapped) throws RemoteException;

    StreetViewPanoramaDelegate createStreetViewPanoramaDelegate(WrappedObject wrapped, StreetViewPanoramaOptions streetViewPanoramaOptions) throws RemoteException;

    FactoryDelegate getFactory() throws RemoteException;

    CameraPositionWrapper createCameraUpdateFactory() throws RemoteException;

    int getVersion() throws RemoteException;

    void initialize(WrappedObject wrapped) throws RemoteException;

    void initializeWithRenderer(WrappedObject wrapped, int renderer) throws RemoteException;

    void initializeWithVersion(WrappedObject wrapped, int versionCode) throws RemoteException;
}
