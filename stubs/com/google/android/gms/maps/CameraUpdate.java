// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK (play-services-maps is not a dependency):
// the camera position an update moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
