/*
 * Client-side proxy for MapViewDelegate that turns each lifecycle call and each view or map
 * request into a Binder transaction under the map view descriptor. Its codes differ from
 * MapFragmentDelegateProxy's for methods of the same name, so the two cannot share numbering. For
 * example, onCreate is 2 here but 3 in the fragment proxy.
 */
package app.map.delegate;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import mapmodel.BaseProxy;
import mapmodel.ParcelHelper;
import wrapping.WrappedObject;

public final class MapViewDelegateProxy extends BaseProxy implements MapViewDelegate {
    MapViewDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.IMapViewDelegate");
    }

    @Override
    public final void onCreate(Bundle bundle) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, bundle);
        call(2, data);
    }

    @Override
    public final void onResume() throws RemoteException {
        call(3, obtainData());
    }

    @Override
    public final void onPause() throws RemoteException {
        call(4, obtainData());
    }

    @Override
    public final void onDestroy() throws RemoteException {
        call(5, obtainData());
    }

    @Override
    public final void onLowMemory() throws RemoteException {
        call(6, obtainData());
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, bundle);
        Parcel reply = callForReply(7, data);
        // Same protocol as the fragment proxy: a nonzero int says a bundle follows, and it is read
        // into the passed bundle; zero leaves that bundle unchanged.
        if (reply.readInt() != 0) {
            bundle.readFromParcel(reply);
        }
        reply.recycle();
    }

    @Override
    public final WrappedObject getView() throws RemoteException {
        Parcel reply = callForReply(8, obtainData());
        // getView sends no arguments and gets the view back as a strong binder, wrapped by
        // WrappedObject.Binding.
        WrappedObject result = WrappedObject.Binding.fromBinder(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final void getMapAsync(OnMapReadyCallback onMapReadyCallback) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeInterface(data, onMapReadyCallback);
        call(9, data);
    }

    @Override
    public final void onStart() throws RemoteException {
        call(12, obtainData());
    }

    @Override
    public final void onStop() throws RemoteException {
        call(13, obtainData());
    }
}
