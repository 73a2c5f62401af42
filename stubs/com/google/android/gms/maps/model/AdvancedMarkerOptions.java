// Stand-in for com.google.android.gms.maps.model.AdvancedMarkerOptions of the Google Maps SDK (play-services-maps is not a
// dependency). android-maps-utils' MarkerManager.Collection.addMarker(AdvancedMarkerOptions) passes it on as MarkerOptions,
// so the class must exist for MarkerManager to link.
package com.google.android.gms.maps.model;

public class AdvancedMarkerOptions extends MarkerOptions {
}
