/*
 * Binder interface for working on one map: adding tile overlays and markers, clearing, setting
 * style and zoom bounds, and reading the camera position. It also registers listeners and an
 * info-window adapter, obtains UI-settings and projection delegates, and animates the camera.
 */
package app.map.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import mapmodel.MarkerDelegate;
import mapmodel.TileOverlayDelegate;
import wrapping.WrappedObject;

public interface MapDelegate extends IInterface {
    TileOverlayDelegate addTileOverlay(TileOverlayOptions options) throws RemoteException;

    MarkerDelegate addMarker(MarkerOptions options) throws RemoteException;

    void clear() throws RemoteException;

    /**
     * Unlike the other setters here, this one returns a boolean result from the other side.
     */
    boolean setMapStyle(MapStyleOptions mapStyle) throws RemoteException;

    void setMaxZoom(float maxZoom) throws RemoteException;

    void setMinZoom(float minZoom) throws RemoteException;

    CameraPosition getCameraPosition() throws RemoteException;

    void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) throws RemoteException;

    void setCameraListener(CameraChangeListener cameraChangeListener) throws RemoteException;

    void setOnMarkerClickListener(MarkerClickListener markerClickListener) throws RemoteException;

    /**
     * The info-window click listener is typed as TestRunner, so callers pass that type here rather
     * than a MapClickListener.
     */
    void setOnInfoWindowClickListener(TestRunner listener) throws RemoteException;

    void setOnMapClickListener(MapClickListener mapClickListener) throws RemoteException;

    UiSettingsDelegate getUiSettings() throws RemoteException;

    ProjectionDelegate getProjection() throws RemoteException;

    void animateCamera(WrappedObject cameraUpdate, int durationMs, Callback callback) throws RemoteException;
}
