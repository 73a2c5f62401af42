// Stand-in for com.google.android.gms.maps.model.VisibleRegion of the Google Maps SDK (play-services-maps is not a dependency).
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
