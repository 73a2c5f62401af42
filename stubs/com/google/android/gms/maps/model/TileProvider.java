// Stand-in for com.google.android.gms.maps.model.TileProvider of the Google Maps SDK (play-services-maps is not a dependency).
package com.google.android.gms.maps.model;

public interface TileProvider {
}
