// Stand-in for com.google.android.gms.maps.model.TileOverlayOptions of the Google Maps SDK (play-services-maps is not a dependency).
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
