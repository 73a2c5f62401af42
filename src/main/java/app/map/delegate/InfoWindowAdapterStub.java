/*
 * Receiving side of the info-window adapter: it decodes incoming Binder transactions and routes
 * them to the abstract getInfoWindow or getInfoContents that a subclass implements. Both branches
 * read the marker binder and finish reading. They then call the subclass and write an empty
 * exception header before the returned view.
 */
package app.map.delegate;

import android.os.Parcel;

import mapmodel.BaseStub;
import mapmodel.MarkerDelegate;
import mapmodel.MarkerDelegateStub;
import mapmodel.ParcelHelper;
import wrapping.WrappedObject;

public abstract class InfoWindowAdapterStub extends BaseStub implements InfoWindowAdapter {
    public InfoWindowAdapterStub() {
        super("com.google.android.gms.maps.internal.IInfoWindowAdapter");
    }

    // Code 1 asks for the whole info window, code 2 for its contents only.
    @Override
    protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        WrappedObject view;
        if (code == 1) {
            MarkerDelegate marker = MarkerDelegateStub.fromBinder(parcel.readStrongBinder());
            ParcelHelper.finishReading(parcel);
            view = getInfoWindow(marker);
            reply.writeNoException();
            ParcelHelper.writeInterface(reply, view);
        } else if (code != 2) {
            // Any other code returns false, so the transaction is reported as not handled.
            return false;
        } else {
            MarkerDelegate marker = MarkerDelegateStub.fromBinder(parcel.readStrongBinder());
            ParcelHelper.finishReading(parcel);
            view = getInfoContents(marker);
            reply.writeNoException();
            ParcelHelper.writeInterface(reply, view);
        }
        return true;
    }
}
