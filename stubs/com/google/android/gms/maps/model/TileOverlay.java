// Stand-in for com.google.android.gms.maps.model.TileOverlay of the Google Maps SDK (play-services-maps is not a
// dependency): an overlay that draws nothing; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    public final TileProvider tileProvider;
    private final List<TileOverlay> owner;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.tileProvider = options.tileProvider;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }

    public void clearTileCache() {
    }
}
