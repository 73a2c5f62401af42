/*
 * Shows a map screen that overlays coverage tiles fetched from a server, chosen by country,
 * operator, signal mode and view type. onResume either opens PermissionsActivity or asks the map
 * fragment for the map. onMapReady sets up the map and centres it on the device location, or on a
 * server-supplied location when that fails. Each time the camera comes to rest,
 * updateCountryFromLocation reverse-geocodes the centre into countryCode, rebuilds the tile
 * overlay and starts OperatorListTask, which fills operators and resets operatorCode to "0_all"
 * when the chosen operator is not listed. The carrier dialog and the view-type button change
 * operatorCode or the saved view type and rebuild the overlay; tileProvider reads countryCode and
 * operatorCode each time it builds a tile URL.
 */
package net.bradetec.android;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runs as a tab hosted by Main: switchTab, onBackPressed and onResume all reach Main or its views
 * through getParent.
 */
public class SignalMapActivity extends FragmentActivity implements OnMapReadyCallback {
    private FusedLocationProviderClient locationClient;
    private GoogleMap map;
    private Marker marker;
    private Dialog carrierDialog;
    private FirebaseAnalytics analytics;
    /**
     * Starts at 9 and is overwritten on every camera-idle event, so recentring from the location
     * button or the location tasks keeps the zoom the user last chose.
     */
    private float zoomLevel = 9.0f;
    private TileOverlay tileOverlay;
    /**
     * Set only from a device fix in requestDeviceLocation and never from IpLocationTask, so with
     * only the server location the user-location button does nothing.
     */
    private Location lastLocation = null;
    /**
     * Lower-case country code from the geocoder. While it is empty, getTileUrl returns null for
     * every tile.
     */
    private String countryCode = "";
    /**
     * Either "0_all" for all carriers or an operator id as a decimal string; it becomes one path
     * segment of every tile URL.
     */
    private String operatorCode = "";
    /**
     * Filled in place by BradetecApi.parseOperators. An empty list means no operator list has
     * loaded yet, and several methods retry geocoding, recentring or fetching while that holds.
     */
    private ArrayList<ServerEntry> operators = new ArrayList<>();

    /**
     * One provider of 256-pixel tiles, reused by every overlay this class creates, so rebuilding
     * an overlay is enough to make new tiles use the current fields and preferences.
     */
    TileProvider tileProvider = new UrlTileProvider(256, 256) {
        // Only z is tested. The range 5..13 inclusive matches the min and max zoom preferences set
        // in onMapReady.
        private boolean isZoomInRange(int x, int y, int z) {
            if (z < 5 || z > 13) {
                return false;
            }
            return true;
        }

        @Override
        public URL getTileUrl(int x, int y, int z) {
            // Example: at z=5 there are 32 columns and rows, so x=-1 wraps to 31, while y=40
            // becomes -999.
            x = wrapTileX(x, z);
            y = validateTileY(y, z);
            // s stays empty unless the tiles URL, map prefix, countryCode and operatorCode are all
            // non-empty and the mode is "signal" or "download"; any other mode yields no tiles.
            String s = "";
            if (!TextUtils.isEmpty(PrefsHelper.getTilesUrl(SignalMapActivity.this))
                    && !TextUtils.isEmpty(PrefsHelper.getMapPrefix(SignalMapActivity.this))
                    && !TextUtils.isEmpty(countryCode)
                    && !TextUtils.isEmpty(operatorCode)) {
                if (PrefsHelper.getSignalMode(SignalMapActivity.this).equals("signal")) {
                    // Example: with mode "signal", view type "heat", country "de", operator
                    // "0_all" and z=7, x=70, y=41, the path after the tiles URL is
                    // images/coverage/<prefix>/de/0_all/4g/noroam/all/heat/z7/70_41.png.
                    s = String.format(PrefsHelper.getTilesUrl(SignalMapActivity.this)
                            + "images/coverage/" + PrefsHelper.getMapPrefix(SignalMapActivity.this)
                            + "/" + countryCode + "/" + operatorCode + "/4g/noroam/all/"
                            + PrefsHelper.getSignalMapViewType(SignalMapActivity.this)
                            + "/z%d/%d_%d.png", z, x, y);
                } else if (PrefsHelper.getSignalMode(SignalMapActivity.this).equals("download")) {
                    // Differs from the signal URL only in the images/quality directory and the
                    // download segment in place of all.
                    s = String.format(PrefsHelper.getTilesUrl(SignalMapActivity.this)
                            + "images/quality/" + PrefsHelper.getMapPrefix(SignalMapActivity.this)
                            + "/" + countryCode + "/" + operatorCode + "/4g/noroam/download/"
                            + PrefsHelper.getSignalMapViewType(SignalMapActivity.this)
                            + "/z%d/%d_%d.png", z, x, y);
                }
            }

            // A null URL tells the map there is no tile at that position, so the map area stays
            // uncovered.
            if (TextUtils.isEmpty(s)) {
                return null;
            } else if (isZoomInRange(x, y, z)) {
                try {
                    return new URL(s);
                } catch (MalformedURLException e) {
                    // A malformed URL is raised as an AssertionError rather than being returned as
                    // a null tile.
                    throw new AssertionError(e);
                }
            } else {
                return null;
            }
        }
    };

    /**
     * onCreate creates locationClient only when this returns true. Without Play services,
     * requestDeviceLocation therefore always falls back to IpLocationTask.
     */
    private boolean checkPlayServices() {
        int resultCode;
        GoogleApiAvailability instance;
        boolean isUserResolvableError;
        instance = GoogleApiAvailability.getInstance();
        isUserResolvableError = true;
        // Only SUCCESS makes the method return true, because isUserResolvableError
        // starts as true and is never changed on that path.
        if ((resultCode = instance.isGooglePlayServicesAvailable(this)) != ConnectionResult.SUCCESS) {
            isUserResolvableError = instance.isUserResolvableError(resultCode);
            if (isUserResolvableError) {
                // A user-resolvable problem gets the platform's error dialog, using request code
                // 10000; either way the method returns false.
                instance.getErrorDialog(this, resultCode, 10000).show();
            }

            return false;
        }
        return isUserResolvableError;
    }

    /**
     * Maps any column index into 0..2^zoom-1, because the world repeats horizontally. Example:
     * zoom 2 has 4 columns, so -1 gives (-1 % 4 + 4) % 4 = 3 and 5 gives 1; the double modulo
     * covers negative remainders.
     */
    private int wrapTileX(int xTile, int zoom) {
        int tilesPerSide = 1 << zoom;
        if (xTile < 0 || xTile >= tilesPerSide) {
            xTile = ((xTile % tilesPerSide) + tilesPerSide) % tilesPerSide;
        }
        return xTile;
    }

    /**
     * Example: zoom 3 has 8 rows, so y=7 is kept and y=8 becomes -999.
     */
    private int validateTileY(int yTile, int zoom) {
        // Rows outside the map get an invalid index; X wraps around instead
        if ((yTile < 0) || (yTile >= (1 << zoom))) {
            yTile = -999;
        }
        return yTile;
    }

    /**
     * Geocodes the camera target, not the device position. A new country, or an operator list that
     * is still empty, triggers an overlay rebuild and an operator fetch. Android 13+ uses the
     * listener overload of getFromLocation; older versions use the blocking overload on the
     * calling thread, which is the camera-idle or click callback here.
     */
    private void updateCountryFromLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The camera position is read here, before the geocoder is called, so the listener
            // never touches the map directly.
            double lat = map.getCameraPosition().target.latitude;
            double lon = map.getCameraPosition().target.longitude;
            Geocoder geocoder = null;
            try {
                // Both callbacks pass map and view work to the main looper through a Handler. The
                // country code itself is assigned inside onGeocode before that post.
                final class CountryCodeListener implements Geocoder.GeocodeListener {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        // No address found clears countryCode, so later tile requests return null
                        // until a camera move resolves a country again.
                        if (addresses.isEmpty()) {
                            countryCode = "";
                        } else {
                            // The check is repeated on every camera idle while operators is empty,
                            // so a failed or empty fetch is retried. Example: countryCode "" and a
                            // result of "DE" give "de", which differs, so the overlay is reloaded.
                            if ((!countryCode.equals(addresses.get(0).getCountryCode().toLowerCase()))
                                    || ((operators != null) && (operators.size() == 0))) {
                                countryCode = addresses.get(0).getCountryCode().toLowerCase();
                                new Handler(Looper.getMainLooper()).post(() -> reloadTiles());
                            }
                        }
                    }

                    /**
                     * Removes and clears the old overlay before adding a new one, so tiles are
                     * requested again with the new countryCode. Only after that does it start the
                     * operator fetch for that country.
                     */
                    private void reloadTiles() {
                        if (tileOverlay != null) {
                            tileOverlay.remove();
                            tileOverlay.clearTileCache();
                        }
                        tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                        new OperatorListTask(SignalMapActivity.this, countryCode.toLowerCase()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    /**
                     * On a geocoder error with no operators loaded, the button shows
                     * R.string.brakPolaczeniaShortTxt. An overlay is still added if none exists,
                     * so the map keeps asking tileProvider for tiles.
                     */
                    @Override
                    public void onError(String errorMessage) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (operators != null && operators.size() == 0) {
                                Button signalOperatorBtn = findViewById(R.id.signalOperatorBtn);
                                if (signalOperatorBtn != null) {
                                    signalOperatorBtn.setText(getResources().getString(R.string.brakPolaczeniaShortTxt));
                                }
                            }
                            if (tileOverlay == null) {
                                tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                            }
                        });
                    }
                }
                // The default locale only affects address text; the country code read from the
                // result is what matters here.
                geocoder = new Geocoder(this, Locale.getDefault());
                geocoder.getFromLocation(lat, lon, 1, new CountryCodeListener());
            } catch (Exception e) {
                if (operators != null && operators.size() == 0) {
                    Button signalOperatorBtn = findViewById(R.id.signalOperatorBtn);
                    if (signalOperatorBtn != null) {
                        signalOperatorBtn.setText(getResources().getString(R.string.brakPolaczeniaShortTxt));
                    }
                }
                if (tileOverlay == null) {
                    tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                }
            }
        } else {
            // Same logic as onGeocode and reloadTiles, done synchronously. The blocking lookup
            // runs on whatever thread invoked this method.
            double lat = map.getCameraPosition().target.latitude;
            double lon = map.getCameraPosition().target.longitude;
            Geocoder geocoder = null;
            try {
                geocoder = new Geocoder(this, Locale.getDefault());
                // Asks for a single result; only the first address's country code is used.
                List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
                if (addresses.isEmpty()) {
                    countryCode = "";
                } else {
                    if ((!countryCode.equals(addresses.get(0).getCountryCode().toLowerCase()))
                            || ((operators != null) && (operators.size() == 0))) {
                        countryCode = addresses.get(0).getCountryCode().toLowerCase();
                        if (tileOverlay != null) {
                            tileOverlay.remove();
                            tileOverlay.clearTileCache();
                        }
                        tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                        new OperatorListTask(this, countryCode.toLowerCase()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } catch (Exception e) {
                if (operators != null && operators.size() == 0) {
                    Button signalOperatorBtn = findViewById(R.id.signalOperatorBtn);
                    if (signalOperatorBtn != null) {
                        signalOperatorBtn.setText(getResources().getString(R.string.brakPolaczeniaShortTxt));
                    }
                }
            }
            // Runs after both success and failure in this branch, so the first camera idle always
            // leaves an overlay on the map even when the country did not change.
            if (tileOverlay == null) {
                tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
            }
        }
    }

    /**
     * Sends a VIEW_ITEM event carrying only the item name; nothing is logged if analytics was
     * never obtained.
     */
    private void logViewItem(String itemName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        if (analytics != null) {
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
    }

    /**
     * The variant is the selected operator id from showCarrierDialog, or -1 for all carriers.
     */
    private void logViewItemVariant(String itemName, int itemVariant) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        params.putInt(FirebaseAnalytics.Param.ITEM_VARIANT, itemVariant);
        if (analytics != null) {
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
    }

    /**
     * Tries the fused provider's last known location when fine or coarse permission is granted and
     * a client exists. A null location, a failed task, no permission or no client each fall back
     * to IpLocationTask.
     */
    private void requestDeviceLocation() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            if (locationClient != null) {
                locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location deviceLocation) {
                        CameraPosition cameraPosition = null;
                        if (deviceLocation != null) {
                            // Recentres only on the first fix, or while operators is still empty.
                            // onResume calls getMapAsync every time, so this runs on every resume,
                            // and this check keeps the camera where the user left it once
                            // operators have loaded.
                            if ((lastLocation == null) || ((operators != null) && (operators.size() == 0))) {
                                lastLocation = deviceLocation;
                                cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(
                                        deviceLocation.getLatitude(),
                                        deviceLocation.getLongitude()),
                                        zoomLevel);
                                if (map != null && cameraPosition != null) {
                                    if (marker != null) {
                                        marker.remove();
                                    }
                                    // The previous marker is removed first, so only one position
                                    // marker is shown.
                                    marker = map.addMarker(new MarkerOptions()
                                            .position(new LatLng(deviceLocation.getLatitude(),
                                                    deviceLocation.getLongitude()))
                                            .icon(BitmapDescriptorFactory.defaultMarker(210.0f)));
                                    // When the 1500 ms animation ends, the camera-idle listener
                                    // fires, and that starts country detection and the operator
                                    // fetch for the new position.
                                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
                                }
                            }
                        } else {
                            // Fall back to the location fetched from the server
                            new IpLocationTask(SignalMapActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Fall back to the location fetched from the server
                                new IpLocationTask(SignalMapActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                // Returns so the fallback below runs only when permission is missing or
                // locationClient is null; otherwise the listeners above handle both outcomes.
                return;
            }
        }
        // Fall back to the location fetched from the server
        new IpLocationTask(SignalMapActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (map != null) {
            this.map = map;
            map.setMinZoomPreference(5.0f);
            map.setMaxZoomPreference(13.0f);
            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    if (SignalMapActivity.this.map != null && SignalMapActivity.this.map.getCameraPosition() != null) {
                        // Keeps the live zoom so later recentring reuses it.
                        zoomLevel = SignalMapActivity.this.map.getCameraPosition().zoom;
                    }
                    updateCountryFromLocation();
                }
            });
            UiSettings settings = map.getUiSettings();
            settings.setTiltGesturesEnabled(true);
            settings.setZoomControlsEnabled(true);
            settings.setScrollGesturesEnabled(true);
            settings.setRotateGesturesEnabled(true);
            settings.setMyLocationButtonEnabled(true);
            settings.setCompassEnabled(false);
            settings.setMapToolbarEnabled(false);

            // A missing style resource is swallowed, so the map still loads with its default look.
            try {
                map.setMapStyle(
                        MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_json));
            } catch (Resources.NotFoundException e) {
                // The default map style stays in use
            }

            // Called after the idle listener is installed, so the camera animation it may start
            // ends in an idle event that this listener handles.
            requestDeviceLocation();
        }
    }

    /**
     * Centres the map on a location from the Bradetec API. It holds the activity only weakly, so a
     * running task does not keep a destroyed activity alive.
     */
    private static class IpLocationTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<SignalMapActivity> activityRef;

        IpLocationTask(SignalMapActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Returns null when the activity is gone or there is no network; onPostExecute then
            // does nothing.
            SignalMapActivity activity = activityRef != null ? activityRef.get() : null;
            if (activity == null || !NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())) {
                return null;
            }
            return BradetecApi.fetchLocation(BradetecApi.primaryApiUrl);
        }

        @Override
        protected void onPostExecute(String ipLocation) {
            if (activityRef == null) {
                return;
            }
            SignalMapActivity activity = activityRef.get();
            // A null result or the literal "error" returned by the API wrapper leaves the camera
            // and marker unchanged.
            if (activity == null || ipLocation == null || ipLocation.equals("error")) {
                return;
            }
            double ipLocationLat = BradetecApi.getLat(ipLocation);
            double ipLocationLon = BradetecApi.getLon(ipLocation);
            // Unlike the device-fix path, this moves the camera each time it completes and does
            // not set lastLocation.
            CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(
                    new LatLng(ipLocationLat, ipLocationLon),
                    activity.zoomLevel);
            if (activity.map != null && cameraPosition != null) {
                if (activity.marker != null) {
                    activity.marker.remove();
                }
                activity.marker = activity.map.addMarker(new MarkerOptions()
                        .position(new LatLng(ipLocationLat, ipLocationLon))
                        .icon(BitmapDescriptorFactory.defaultMarker(210.0f)));
                activity.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
            }
        }

        @Override
        protected void onPreExecute() {
            // No-op
        }
    }

    /**
     * Loads the operator list for one country and the current signal mode, then makes operatorCode
     * and the operator button agree with that list.
     */
    private static class OperatorListTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<SignalMapActivity> activityRef;
        private final String countryCode;

        OperatorListTask(SignalMapActivity activity, String countryCode) {
            activityRef = new WeakReference<>(activity);
            this.countryCode = countryCode;
        }

        @Override
        protected String doInBackground(Void... voids) {
            SignalMapActivity activity = activityRef != null ? activityRef.get() : null;
            if (activity == null || !NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())) {
                return null;
            }
            // The endpoint depends on the mode. Any mode other than "signal" or "download" returns
            // null, which onPostExecute treats like a failed request.
            if (PrefsHelper.getSignalMode(activity).equals("signal")) {
                return BradetecApi.fetchOperatorsForCountry(BradetecApi.signalMapApiUrl, countryCode,
                        PrefsHelper.getMapPrefix(activity));
            } else if (PrefsHelper.getSignalMode(activity).equals("download")) {
                return BradetecApi.fetchOperatorsForCountry(BradetecApi.downloadMapApiUrl, countryCode,
                        PrefsHelper.getMapPrefix(activity));
            }
            return null;
        }

        @Override
        protected void onPostExecute(String operatorsResponse) {
            if (activityRef == null) {
                return;
            }
            SignalMapActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (operatorsResponse != null && !operatorsResponse.equals("error")) {
                BradetecApi.parseOperators(operatorsResponse, activity.operators);
                // Saved so the overlay is rebuilt only when the reconciliation below changes the
                // operator.
                String prevOperatorCode = activity.operatorCode;
                // Looks for the current operatorCode among the ids and shows that operator's name.
                // If the last entry is reached without a match, it resets to "0_all". Example:
                // code "5" with ids [3, 5] matches at index 1; with ids [3, 4] it becomes "0_all".
                // "0_all" never matches an id, so it is simply set again.
                if (!((activity.operators == null) || activity.operators.isEmpty())) {
                    for (int i = 0; i < activity.operators.size(); i++) {
                        if (activity.operatorCode.equals(
                                Integer.valueOf(activity.operators.get(i).getId()).toString())) {
                            Button signalOperatorBtn = activity.findViewById(R.id.signalOperatorBtn);
                            if (signalOperatorBtn != null) {
                                signalOperatorBtn.setText(activity.operators.get(i).getName());
                            }
                            break;
                        } else if (i == activity.operators.size() - 1) {
                            activity.operatorCode = "0_all";
                            Button signalOperatorBtn = activity.findViewById(R.id.signalOperatorBtn);
                            if (signalOperatorBtn != null) {
                                signalOperatorBtn.setText(activity.getResources().getString(R.string.allCarriersTxt));
                            }
                        }
                    }
                }
                // The country-change path already rebuilt the overlay before this task started, so
                // a further rebuild is needed only when the operator changed.
                if (!prevOperatorCode.equals(activity.operatorCode)) {
                    if (activity.tileOverlay != null) {
                        activity.tileOverlay.remove();
                        activity.tileOverlay.clearTileCache();
                    }
                    activity.tileOverlay = activity.map.addTileOverlay(new TileOverlayOptions().tileProvider(activity.tileProvider));
                }
            } else {
                // On failure the label is reset only when all carriers is selected; a specific
                // operator keeps its label.
                if (activity.operatorCode.equals("0_all")) {
                    Button signalOperatorBtn = activity.findViewById(R.id.signalOperatorBtn);
                    if (signalOperatorBtn != null) {
                        signalOperatorBtn.setText(activity.getResources().getString(R.string.allCarriersTxt));
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // No-op
        }
    }

    /**
     * Shows a single-choice list with "all carriers" at index 0 (code -1) and each operator
     * shifted one place down. It does nothing while operators is empty, so the button has no
     * effect until a list has loaded.
     */
    private void showCarrierDialog() {
        if ((operators != null) && !operators.isEmpty()) {
            final String[] carrierNames;
            carrierNames = new String[operators.size() + 1];
            final int[] carrierCodes = new int[operators.size() + 1];
            carrierNames[0] = getResources().getString(R.string.allCarriersTxt);
            carrierCodes[0] = -1;
            for (int i = 0; i < operators.size(); i++) {
                carrierNames[i + 1] = operators.get(i).getName();
                carrierCodes[i + 1] = operators.get(i).getId();
            }

            // The connected network's operator code is compared as a string with each id, and the
            // matching row gets the connected suffix.
            String connectedOperatorCode = NetworkInfoCollector.getNetworkOperator(this, null);

            // Defaults to the all-carriers row, since "0_all" never equals "-1". Example:
            // operatorCode "5" with codes [-1, 3, 5] selects index 2.
            int selectedIndex = 0;
            for (int i = 0; i < carrierNames.length; i++) {
                if (operatorCode.equals(Integer.valueOf(carrierCodes[i]).toString())) {
                    selectedIndex = i;
                }
                if (connectedOperatorCode.equals(Integer.valueOf(carrierCodes[i]).toString())) {
                    // Keeps the suffix off the all-carriers row even if the connected code were
                    // "-1".
                    if (carrierCodes[i] != -1) {
                        carrierNames[i] += " (" + this.getResources().getString(R.string.connectedTxt) + ")";
                    }
                }
            }

            // The dialog theme follows getDarkMode, while the row layout below follows
            // getUseDarkTheme; these are separate preferences.
            if (PrefsHelper.getDarkMode(SignalMapActivity.this)) {
                carrierDialog = new Dialog(SignalMapActivity.this, R.style.Theme_Dialog_Translucent_ThemeDark);
            } else {
                carrierDialog = new Dialog(SignalMapActivity.this, R.style.Theme_Dialog_Translucent);
            }
            carrierDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = LayoutInflater.from(this);
            View newDialogView = inflater.inflate(R.layout.custom_list_dialog, null);

            TextView customListTitle = newDialogView.findViewById(R.id.customListTitle);
            customListTitle.setText(getResources().getString(R.string.selectCarrierTxt));

            int listLayout = R.layout.radio_btn;
            if (!PrefsHelper.getUseDarkTheme(this)) {
                listLayout = R.layout.radio_btn_light;
            }

            ArrayAdapter<String> dialogAdapter = new ArrayAdapter<String>(SignalMapActivity.this, listLayout, carrierNames);
            ListView dialogListView = newDialogView.findViewById(android.R.id.list);
            dialogListView.setAdapter(dialogAdapter);
            dialogListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Pre-checks the row that matches the current operatorCode.
            dialogListView.setItemChecked(selectedIndex, true);
            dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int selection, long id) {
                    // Code -1 maps back to "0_all", the same value onCreate and OperatorListTask
                    // use for all carriers.
                    if (carrierCodes[selection] == -1) {
                        operatorCode = "0_all";
                    } else {
                        operatorCode = Integer.valueOf(carrierCodes[selection]).toString();
                    }
                    Button signalOperatorBtn = findViewById(R.id.signalOperatorBtn);
                    if (signalOperatorBtn != null) {
                        signalOperatorBtn.setText(carrierNames[selection]);
                    }
                    // Only the overlay is rebuilt, because the country has not changed, so no new
                    // operator fetch is needed.
                    if (tileOverlay != null) {
                        tileOverlay.remove();
                        tileOverlay.clearTileCache();
                    }
                    tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                    carrierDialog.dismiss();
                    // Logs the chosen id, or -1 for all carriers.
                    logViewItemVariant("a_signal_map_set_operator", carrierCodes[selection]);
                }
            });

            carrierDialog.setCancelable(true);
            carrierDialog.setCanceledOnTouchOutside(true);
            carrierDialog.setContentView(newDialogView);

            // show is skipped while the activity is finishing.
            if (!isFinishing()) {
                carrierDialog.show();
            }
        }
    }

    public void switchTab(int position) {
        // getParent must be a Main for this cast to succeed.
        Main parent = (Main) getParent();
        parent.selectTab(position);
    }

    @Override
    public void onBackPressed() {
        // Main.tabHistory is used as a stack: the current tab is dropped, the previous one is read
        // and also removed, then selected. Example: [0, 2, 1] becomes [0] and switchTab(2) runs.
        // With one entry or fewer, back does nothing here.
        if (Main.tabHistory != null && Main.tabHistory.size() > 1) {
            int prevTab = -1;
            Main.tabHistory.remove(Main.tabHistory.size() - 1);
            prevTab = Main.tabHistory.get(Main.tabHistory.size() - 1);
            Main.tabHistory.remove(Main.tabHistory.size() - 1);
            switchTab(prevTab);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signal_map);

        analytics = FirebaseAnalytics.getInstance(this);

        // Starts with all carriers, matching the button text set below.
        operatorCode = "0_all";

        Button signalOperatorBtn = findViewById(R.id.signalOperatorBtn);
        ImageView signalViewTypeBtn = findViewById(R.id.signal_view_type_btn);
        ImageView signalUserLocationBtn = findViewById(R.id.signal_user_location_btn);
        ImageView signalViewLegend = findViewById(R.id.signal_view_legend_img);

        if (signalOperatorBtn != null) {
            RelativeLayout.LayoutParams operatorBtnParams = new RelativeLayout.LayoutParams(signalOperatorBtn.getLayoutParams());
            operatorBtnParams.height = Main.getScreenWidth(this) / 10;
            operatorBtnParams.width = Main.getScreenWidth(this) * 28 / 30;
            operatorBtnParams.setMargins(Main.getScreenWidth(this) / 30, Main.getScreenWidth(this) / 30, Main.getScreenWidth(this) / 30, 0);
            operatorBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            operatorBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            signalOperatorBtn.setLayoutParams(operatorBtnParams);
        }

        if (signalViewTypeBtn != null) {
            RelativeLayout.LayoutParams viewTypeBtnParams = new RelativeLayout.LayoutParams(signalViewTypeBtn.getLayoutParams());
            viewTypeBtnParams.height = Main.getScreenWidth(this) / 10;
            viewTypeBtnParams.width = Main.getScreenWidth(this) / 10;
            viewTypeBtnParams.setMargins(0, Main.getScreenWidth(this) / 20, Main.getScreenWidth(this) / 30, 0);
            viewTypeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            viewTypeBtnParams.addRule(RelativeLayout.BELOW, R.id.signalOperatorBtn);
            signalViewTypeBtn.setLayoutParams(viewTypeBtnParams);
        }

        if (signalUserLocationBtn != null) {
            RelativeLayout.LayoutParams userLocationBtnParams = new RelativeLayout.LayoutParams(signalUserLocationBtn.getLayoutParams());
            userLocationBtnParams.height = Main.getScreenWidth(this) / 10;
            userLocationBtnParams.width = Main.getScreenWidth(this) / 10;
            userLocationBtnParams.setMargins(0, Main.getScreenWidth(this) / 20, Main.getScreenWidth(this) / 30, 0);
            userLocationBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            userLocationBtnParams.addRule(RelativeLayout.BELOW, R.id.signal_view_type_btn);
            signalUserLocationBtn.setLayoutParams(userLocationBtnParams);
        }

        if (signalViewLegend != null) {
            RelativeLayout.LayoutParams signalLegendParams = new RelativeLayout.LayoutParams(signalViewLegend.getLayoutParams());
            signalLegendParams.height = Main.getScreenHeight(this) / 20;
            signalLegendParams.width = signalLegendParams.height * 5;
            signalLegendParams.setMargins(0, 0, 0, Main.getScreenHeight(this) / 40);
            signalLegendParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            signalLegendParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            signalViewLegend.setLayoutParams(signalLegendParams);
        }

        if (signalUserLocationBtn != null) {
            signalUserLocationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraPosition cameraPosition = null;
                    if (lastLocation != null) {
                        cameraPosition = CameraPosition.fromLatLngZoom(
                                new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                                zoomLevel);
                        if (map != null && cameraPosition != null) {
                            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);
                        }
                    }
                }
            });
        }

        if (signalOperatorBtn != null) {
            signalOperatorBtn.setText(getResources().getString(R.string.allCarriersTxt));
            signalOperatorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logViewItem("i_signal_map_operator");
                    showCarrierDialog();
                }
            });
        }

        if (signalViewTypeBtn != null) {
            // The starting icon and legend come from the saved view type. Any value other than
            // "candy" or "heat" leaves the layout's own drawables in place.
            if (PrefsHelper.getSignalMapViewType(SignalMapActivity.this).equals("candy")) {
                signalViewTypeBtn.setImageDrawable(getResources().getDrawable(R.drawable.candy_icon));
                signalViewLegend.setImageDrawable(getResources().getDrawable(R.drawable.legend_candy));
            } else if (PrefsHelper.getSignalMapViewType(SignalMapActivity.this).equals("heat")) {
                signalViewTypeBtn.setImageDrawable(getResources().getDrawable(R.drawable.heat_icon));
                signalViewLegend.setImageDrawable(getResources().getDrawable(R.drawable.legend_heat));
            }
            // Toggles the saved view type between "candy" and "heat". getTileUrl reads it, so the
            // overlay is rebuilt next. The preference is saved even when the map is not ready yet.
            signalViewTypeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PrefsHelper.getSignalMapViewType(SignalMapActivity.this).equals("candy")) {
                        signalViewTypeBtn.setImageDrawable(getResources().getDrawable(R.drawable.heat_icon));
                        signalViewLegend.setImageDrawable(getResources().getDrawable(R.drawable.legend_heat));
                        PrefsHelper.setSignalMapViewType(SignalMapActivity.this, "heat");
                        logViewItem("i_signal_map_view_type_heat");
                    } else if (PrefsHelper.getSignalMapViewType(SignalMapActivity.this).equals("heat")) {
                        signalViewTypeBtn.setImageDrawable(getResources().getDrawable(R.drawable.candy_icon));
                        signalViewLegend.setImageDrawable(getResources().getDrawable(R.drawable.legend_candy));
                        PrefsHelper.setSignalMapViewType(SignalMapActivity.this, "candy");
                        logViewItem("i_signal_map_view_type_candy");
                    }
                    if (map == null) {
                        return;
                    }
                    if (tileOverlay != null) {
                        tileOverlay.remove();
                        tileOverlay.clearTileCache();
                    }
                    tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
                    updateCountryFromLocation();
                }
            });
        }

        // locationClient stays null without Play services; requestDeviceLocation checks for that.
        boolean tPlayServices = checkPlayServices();
        if (tPlayServices) {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if ((carrierDialog != null) && carrierDialog.isShowing()) {
            carrierDialog.dismiss();
        }
        carrierDialog = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        ImageView startMenuBtn = (ImageView) getParent().findViewById(R.id.startMenuBtn);
        ImageView wynikiMenuBtn = (ImageView) getParent().findViewById(R.id.wynikiMenuBtn);
        ImageView signalMapMenuBtn = (ImageView) getParent().findViewById(R.id.signalMapMenuBtn);
        ImageView cleanerMenuBtn = (ImageView) getParent().findViewById(R.id.cleanerMenuBtn);
        ImageView ustawieniaMenuBtn = (ImageView) getParent().findViewById(R.id.ustawieniaMenuBtn);
        if (startMenuBtn != null && wynikiMenuBtn != null && signalMapMenuBtn != null
                && cleanerMenuBtn != null && ustawieniaMenuBtn != null) {
            startMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.start_btn));
            wynikiMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.results_btn));
            Drawable signalMapMenuBtnNew = getResources().getDrawable(R.drawable.signal_map_btn_act);
            if (!PrefsHelper.getUseDarkTheme(this)) {
                // In the light theme, the active icon is tinted with SRC_IN on a mutated copy, so
                // the shared drawable is left untouched.
                signalMapMenuBtnNew.mutate().setColorFilter(0xff17337a, PorterDuff.Mode.SRC_IN);
            }
            signalMapMenuBtn.setImageDrawable(signalMapMenuBtnNew);
            if (PrefsHelper.getCleanerTabShown(getApplicationContext()) == true) {
                cleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn));
            } else {
                cleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn_dot));
            }
            ustawieniaMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn));
        }

        TextView headerTextView = (TextView) getParent().findViewById(R.id.header_txt);
        ImageView headerImageView = (ImageView) getParent().findViewById(R.id.header_img);
        if (headerTextView != null && headerImageView != null) {
            headerImageView.setVisibility(View.GONE);
            headerTextView.setText(getResources().getString(R.string.signalMapTabTxt));
        }
        TextView headerConnectionTextView = (TextView) getParent().findViewById(R.id.header_connection_txt);
        if (headerConnectionTextView != null) {
            headerConnectionTextView.setVisibility(View.GONE);
        }
        ImageView csvBtn = (ImageView) getParent().findViewById(R.id.csv_btn);
        if (csvBtn != null) {
            csvBtn.setVisibility(View.GONE);
        }
        ImageView closeBtn = (ImageView) getParent().findViewById(R.id.close_btn);
        if (closeBtn != null) {
            closeBtn.setVisibility(View.GONE);
        }
        LinearLayout secondaryMenuLayout = (LinearLayout) getParent().findViewById(R.id.secondary_menu_layout);
        if (secondaryMenuLayout != null) {
            secondaryMenuLayout.setVisibility(View.GONE);
        }

        boolean permissionsGranted;
        // False when neither fine nor coarse location is granted. On Android 10+ it is also false
        // when foreground location is granted but background location is not. Example: API 30 with
        // fine granted and background denied gives false.
        if (((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED))
                || ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                && ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)))) {
            permissionsGranted = false;
        } else {
            permissionsGranted = true;
        }
        // check every 24h
        if ((!permissionsGranted) && (PrefsHelper.getBgLocationMapsDialogShown(this) == false)
                && ((System.currentTimeMillis() - PrefsHelper.getPermissionCheckTimestamp(this)) > (24 * 60 * 1000 * 60))) {
            // The permission screen opens only if all three hold: permissions are missing, the
            // maps flag is unset, and more than 86,400,000 ms have passed since the stored
            // timestamp. Setting the flag below means this branch fires at most once.
            PrefsHelper.setPermissionCheckTimestamp(this, System.currentTimeMillis());

            // The panel is hidden and getMapAsync is not called on this resume. When the user
            // returns, the flag is set, so the else branch loads the map.
            RelativeLayout signalMapPanel = (RelativeLayout) findViewById(R.id.signal_map_panel);
            if (signalMapPanel != null) {
                signalMapPanel.setVisibility(View.GONE);
            }
            PrefsHelper.setBgLocationMapsDialogShown(this, true);
            // Clears the separate general background-location flag while setting the maps-specific
            // one.
            PrefsHelper.setBgLocationDialogShown(this, false);
            Intent intent;
            intent = new Intent(null, null, this, PermissionsActivity.class);
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            RelativeLayout signalMapPanel = (RelativeLayout) findViewById(R.id.signal_map_panel);
            if (signalMapPanel != null) {
                signalMapPanel.setVisibility(View.VISIBLE);
            }

            // Requested on every resume, so onMapReady, and with it requestDeviceLocation, runs
            // again each time the tab returns.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.signal_map);
            mapFragment.getMapAsync(this);
        }

        super.onResume();
    }
}
