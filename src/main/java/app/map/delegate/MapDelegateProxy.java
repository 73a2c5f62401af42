/*
 * Client-side proxy that turns each MapDelegate call into a Binder transaction on the wrapped
 * IBinder, under the map delegate descriptor. Each method takes a Parcel from obtainData and
 * writes its arguments in order. It then either sends the Parcel with call when nothing is read
 * back, or uses callForReply, reads the result and recycles the reply. Returned delegates arrive
 * as strong binders and become typed objects, through the stub helpers or, for UI settings and
 * projection, inline. The code for each method is fixed and must match the code the remote side
 * dispatches on.
 */
package app.map.delegate;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import mapmodel.BaseProxy;
import mapmodel.MarkerDelegate;
import mapmodel.MarkerDelegateStub;
import mapmodel.ParcelHelper;
import mapmodel.TileOverlayDelegate;
import mapmodel.TileOverlayDelegateStub;
import wrapping.WrappedObject;

public final class MapDelegateProxy extends BaseProxy implements MapDelegate {
    /**
     * Package-private, so only code in this package can wrap a binder in this proxy.
     */
    MapDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.IGoogleMapDelegate");
    }

    @Override
    public final TileOverlayDelegate addTileOverlay(TileOverlayOptions tileOverlayOptions) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, tileOverlayOptions);
        Parcel reply = callForReply(13, data);
        // The reply holds a strong binder that the stub helper turns into a TileOverlayDelegate;
        // the reply is recycled only after that read.
        TileOverlayDelegate result = TileOverlayDelegateStub.fromBinder(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final MarkerDelegate addMarker(MarkerOptions markerOptions) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, markerOptions);
        Parcel reply = callForReply(11, data);
        MarkerDelegate result = MarkerDelegateStub.fromBinder(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final void clear() throws RemoteException {
        // No arguments and no result, so an empty data Parcel goes straight out through call.
        call(14, obtainData());
    }

    @Override
    public final boolean setMapStyle(MapStyleOptions mapStyleOptions) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, mapStyleOptions);
        Parcel reply = callForReply(91, data);
        // This is the only setter here that reads a reply; the boolean is decoded by
        // ParcelHelper.readBoolean.
        boolean result = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void setMaxZoom(float f) throws RemoteException {
        Parcel data = obtainData();
        // The float is written raw with no range check here; setMinZoom uses the same layout under
        // code 93.
        data.writeFloat(f);
        call(92, data);
    }

    @Override
    public final void setMinZoom(float f) throws RemoteException {
        Parcel data = obtainData();
        data.writeFloat(f);
        call(93, data);
    }

    @Override
    public final CameraPosition getCameraPosition() throws RemoteException {
        Parcel reply = callForReply(1, obtainData());
        // CameraPosition.CREATOR rebuilds the position from the reply, and the cast ties the
        // result to that creator's type.
        CameraPosition cameraPosition = (CameraPosition) ParcelHelper.readParcelable(reply, CameraPosition.CREATOR);
        reply.recycle();
        return cameraPosition;
    }

    @Override
    public final void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) throws RemoteException {
        Parcel data = obtainData();
        // The adapter goes out through ParcelHelper.writeInterface, as do the listener arguments
        // of the other setters and the callback in animateCamera.
        ParcelHelper.writeInterface(data, infoWindowAdapter);
        call(33, data);
    }

    @Override
    public final void setCameraListener(CameraChangeListener cameraChangeListener) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeInterface(data, cameraChangeListener);
        call(27, data);
    }

    @Override
    public final void setOnMarkerClickListener(MarkerClickListener markerClickListener) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeInterface(data, markerClickListener);
        call(30, data);
    }

    @Override
    public final void setOnInfoWindowClickListener(TestRunner testRunner) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeInterface(data, testRunner);
        call(32, data);
    }

    @Override
    public final void setOnMapClickListener(MapClickListener mapClickListener) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeInterface(data, mapClickListener);
        call(99, data);
    }

    @Override
    public final UiSettingsDelegate getUiSettings() throws RemoteException {
        IInterface iInterface;
        Parcel reply = callForReply(25, obtainData());
        IBinder readStrongBinder = reply.readStrongBinder();
        // A null binder in the reply gives null rather than a proxy, so callers must handle a
        // missing UI settings delegate.
        if (readStrongBinder == null) {
            iInterface = null;
        } else {
            // queryLocalInterface returns the object itself when the binder is in this process and
            // implements the descriptor. In every other case, a UiSettingsDelegateProxy is built
            // around the binder.
            iInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.maps.internal.IUiSettingsDelegate");
            iInterface = iInterface instanceof UiSettingsDelegate ? (UiSettingsDelegate) iInterface : new UiSettingsDelegateProxy(readStrongBinder);
        }
        reply.recycle();
        return (UiSettingsDelegate) iInterface;
    }

    @Override
    public final ProjectionDelegate getProjection() throws RemoteException {
        IInterface iInterface;
        Parcel reply = callForReply(26, obtainData());
        IBinder readStrongBinder = reply.readStrongBinder();
        if (readStrongBinder == null) {
            iInterface = null;
        } else {
            // Same lookup as getUiSettings, using the projection descriptor and
            // ProjectionDelegateProxy.
            iInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.maps.internal.IProjectionDelegate");
            iInterface = iInterface instanceof ProjectionDelegate ? (ProjectionDelegate) iInterface : new ProjectionDelegateProxy(readStrongBinder);
        }
        reply.recycle();
        return (ProjectionDelegate) iInterface;
    }

    @Override
    public final void animateCamera(WrappedObject cameraUpdate, int i, Callback callback) throws RemoteException {
        Parcel data = obtainData();
        // Wire order is camera update, duration int, then callback, and the receiver must read
        // them in that order.
        ParcelHelper.writeInterface(data, cameraUpdate);
        data.writeInt(i);
        ParcelHelper.writeInterface(data, callback);
        call(7, data);
    }
}
