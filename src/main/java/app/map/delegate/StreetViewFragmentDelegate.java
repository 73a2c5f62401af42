/*
 * Binder interface for a Street View fragment, with the same lifecycle calls as
 * MapFragmentDelegate, from onInflate and onAttach to onDestroy, plus state saving and low-memory
 * notices. onInflate takes StreetViewPanoramaOptions instead of map options.
 * getStreetViewPanoramaAsync hands over a panorama-ready callback instead of a map-ready one.
 */
package app.map.delegate;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.StreetViewPanoramaOptions;

import wrapping.WrappedObject;

public interface StreetViewFragmentDelegate extends IInterface {
    void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback onStreetViewPanoramaReadyCallback) throws RemoteException;

    void onDestroy() throws RemoteException;

    void onInflate(WrappedObject wrapped, StreetViewPanoramaOptions streetViewPanoramaOptions, Bundle bundle) throws RemoteException;

    WrappedObject onCreateView(WrappedObject view, WrappedObject container, Bundle bundle) throws RemoteException;

    void onAttach() throws RemoteException;

    void onCreate(Bundle bundle) throws RemoteException;

    void onLowMemory() throws RemoteException;

    void onPause() throws RemoteException;

    void onResume() throws RemoteException;

    void onSaveInstanceState(Bundle bundle) throws RemoteException;

    void onStart() throws RemoteException;

    void onStop() throws RemoteException;
}
