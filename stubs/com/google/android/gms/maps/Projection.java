// Stand-in for com.google.android.gms.maps.Projection of the Google Maps SDK (play-services-maps is not a dependency):
// the whole world counts as visible (android-maps-utils clustering reads the visible region).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    Projection() {
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(new LatLng(-90, -180), new LatLng(90, 180)));
    }
}
