/*
 * Binder interface that mirrors a map fragment's lifecycle, from onInflate and onAttach through
 * create, start, resume, pause, stop and destroy, plus saving state and low-memory notices.
 * getMapAsync hands over a callback. onCreateView takes a wrapped view and container and returns
 * the created view, wrapped the same way.
 */
package app.map.delegate;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

import wrapping.WrappedObject;

public interface MapFragmentDelegate extends IInterface {
    void getMapAsync(OnMapReadyCallback onMapReadyCallback) throws RemoteException;

    void onAttach() throws RemoteException;

    void onCreate(Bundle bundle) throws RemoteException;

    WrappedObject onCreateView(WrappedObject view, WrappedObject container, Bundle bundle) throws RemoteException;

    void onDestroy() throws RemoteException;

    void onInflate(WrappedObject wrapped, GoogleMapOptions googleMapOptions, Bundle bundle) throws RemoteException;

    void onLowMemory() throws RemoteException;

    void onPause() throws RemoteException;

    void onResume() throws RemoteException;

    void onSaveInstanceState(Bundle bundle) throws RemoteException;

    void onStart() throws RemoteException;

    void onStop() throws RemoteException;
}
