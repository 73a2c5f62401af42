/*
 * Client-side proxy for MapFragmentDelegate that turns each lifecycle call into one Binder
 * transaction under the map fragment descriptor. Bundles and options are written as parcelables,
 * and wrapped objects and callbacks as interfaces. Methods without arguments send an empty data
 * parcel through call. onSaveInstanceState and onCreateView use callForReply and read the reply
 * before recycling it.
 */
package app.map.delegate;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

import mapmodel.BaseProxy;
import mapmodel.ParcelHelper;
import wrapping.WrappedObject;

public final class MapFragmentDelegateProxy extends BaseProxy implements MapFragmentDelegate {
    MapFragmentDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.IMapFragmentDelegate");
    }

    @Override
    public final void onInflate(WrappedObject wrapped, GoogleMapOptions googleMapOptions, Bundle bundle) throws RemoteException {
        Parcel data = obtainData();
        // The wrapped object, options and bundle are written in that order, which is the order the
        // receiver must read them.
        ParcelHelper.writeInterface(data, wrapped);
        ParcelHelper.writeParcelable(data, googleMapOptions);
        ParcelHelper.writeParcelable(data, bundle);
        call(2, data);
    }

    @Override
    public final void onCreate(Bundle bundle) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, bundle);
        call(3, data);
    }

    @Override
    public final void onResume() throws RemoteException {
        call(5, obtainData());
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, bundle);
        Parcel reply = callForReply(10, data);
        // A leading nonzero int means a bundle follows, and it is read into the caller's bundle in
        // place; zero leaves that bundle untouched. For example, a reply of 1 followed by state
        // fills the passed bundle, while a reply of 0 brings nothing back.
        if (reply.readInt() != 0) {
            bundle.readFromParcel(reply);
        }
        reply.recycle();
    }

    @Override
    public final void onDestroy() throws RemoteException {
        call(8, obtainData());
    }

    @Override
    public final void onStart() throws RemoteException {
        call(15, obtainData());
    }

    @Override
    public final void onStop() throws RemoteException {
        call(16, obtainData());
    }

    @Override
    public final WrappedObject onCreateView(WrappedObject view, WrappedObject container, Bundle bundle) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeInterface(data, view);
        ParcelHelper.writeInterface(data, container);
        ParcelHelper.writeParcelable(data, bundle);
        Parcel reply = callForReply(4, data);
        // The created view arrives as a strong binder and is wrapped through
        // WrappedObject.Binding.fromBinder.
        WrappedObject result = WrappedObject.Binding.fromBinder(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final void getMapAsync(OnMapReadyCallback onMapReadyCallback) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeInterface(data, onMapReadyCallback);
        call(12, data);
    }

    @Override
    public final void onAttach() throws RemoteException {
        // Codes do not follow lifecycle order: onAttach is 7, while onResume is 5 and onPause 6,
        // so each must stay as written.
        call(7, obtainData());
    }

    @Override
    public final void onPause() throws RemoteException {
        call(6, obtainData());
    }

    @Override
    public final void onLowMemory() throws RemoteException {
        call(9, obtainData());
    }
}
