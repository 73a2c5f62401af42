// Stand-in for com.google.android.gms.maps.model.MarkerOptions of the Google Maps SDK (play-services-maps is not a dependency).
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng position;
    String title;
    String snippet;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    /**
     * The icon is dropped here, as is zIndex; the Maps SDK keeps both.
     */
    public MarkerOptions icon(BitmapDescriptor bitmapDescriptor) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        return this;
    }
}
