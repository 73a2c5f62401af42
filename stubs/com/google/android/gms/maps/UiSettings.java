// Stand-in for com.google.android.gms.maps.UiSettings of the Google Maps SDK (play-services-maps is not a dependency):
// the settings are only kept, nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled, mapToolbarEnabled, myLocationButtonEnabled, rotateGesturesEnabled,
            scrollGesturesEnabled, tiltGesturesEnabled, zoomControlsEnabled;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
