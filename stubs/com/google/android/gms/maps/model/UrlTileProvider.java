// Stand-in for com.google.android.gms.maps.model.UrlTileProvider of the Google Maps SDK (play-services-maps is not a
// dependency): the subclass names the URL of each tile; the stand-in map fetches no tiles.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
