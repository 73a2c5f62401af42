/*
 * Exercises the signal map tab inside Main. Each test launches Main against the local server,
 * switches to the map tab and takes the map from its SupportMapFragment to inspect markers, the
 * camera and the tile overlay, whose UrlTileProvider builds tile URLs. A Robolectric shadow
 * replaces Geocoder so that a map position resolves to a country code, which decides whether an
 * operator list loads and whether tiles are served. Tests first wait for the tab's private
 * operators list, read by reflection, because requests to the server fill it asynchronously.
 */
package net.bradetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;

import net.bradetec.android.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;

/** The signal map tab: Main launched as the launcher does, tab 4 reached with its menu button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignalMapTabTest.HostGeocoder.class)
public class SignalMapTabTest {

    /** The host's geocoder (Robolectric's answers no address): Poland inside its bounding box, nothing elsewhere. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Declares a geocoder present, so code that checks Geocoder.isPresent goes on to geocode
         * instead of giving up.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * The listener form of getFromLocation. It answers at once with either one address
         * carrying the PL country code or an empty list, and ignores max.
         */
        @Implementation
        protected void getFromLocation(double lat, double lon, int max, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            if (lat > 49 && lat < 55 && lon > 14 && lon < 24.2) {
                Address address = new Address(Locale.US);
                address.setCountryCode("PL");
                found.add(address);
            }
            // Called even with an empty list, so the caller always gets an answer and can treat an
            // empty list as no country.
            listener.onGeocode(found);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() {
        // Permissions are granted per test rather than here, because the last test needs location
        // permission withheld.
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            AppHost.close(controller);
        }
        server.stop();
    }

    /** Launches Main (the start tab's connection check stores the stand-in's config) and taps the signal map button. */
    private SignalMapActivity openSignalMap() {
        controller = AppHost.launchMainConnected();
        main = controller.get();
        // Checks that the connection check stored this server's tiles base URL, which the expected
        // tile URLs below rely on.
        assertEquals(server.baseUrl() + "tiles/", PrefsHelper.getTilesUrl(app));
        main.findViewById(R.id.signalMapMenuBtn).performClick();
        return (SignalMapActivity) main.getCurrentActivity();
    }

    /**
     * getMapAsync hands the map to a callback. The one-element array carries it out of the lambda,
     * and idling lets the callback run before the array is read.
     */
    private static GoogleMap mapOf(SignalMapActivity tab) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) tab.getSupportFragmentManager().findFragmentById(R.id.signal_map)).getMapAsync(m -> map[0] = m);
        AppHost.idle(0);
        return map[0];
    }

    /**
     * Asks the first overlay's provider for a URL directly; null means the provider serves no tile
     * for that position.
     */
    private static URL tile(GoogleMap map, int x, int y, int zoom) {
        return ((UrlTileProvider) map.tileOverlays.get(0).tileProvider).getTileUrl(x, y, zoom);
    }

    @Test
    public void operatorChoiceAndViewTypeRebuildTheTileOverlay() {
        AppHost.grantPermissions();
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);
        SignalMapActivity tab = openSignalMap();
        GoogleMap map = mapOf(tab);
        // the IP position from the stand-in, then the operators of its country from the stand-in
        assertTrue(AppHost.idleUntil(() -> !((List<?>) ReflectionHelpers.getField(tab, "operators")).isEmpty(), 15000));
        assertEquals(new LatLng(52.2297, 21.0122), map.markers.get(0).getPosition());
        assertEquals(new LatLng(52.2297, 21.0122), map.getCameraPosition().target);
        assertEquals(1, map.tileOverlays.size());
        String tiles = server.baseUrl() + "tiles/images/coverage/2019/2/pl/";
        // Tile x 285, y 168 at zoom 9 becomes z9/285_168.png. Before any operator is picked, the
        // operator part of the path is 0_all and the view type is candy.
        assertEquals(tiles + "0_all/4g/noroam/all/candy/z9/285_168.png", tile(map, 285, 168, 9).toString());

        Button operatorBtn = tab.findViewById(R.id.signalOperatorBtn);
        TileOverlay before = map.tileOverlays.get(0);
        operatorBtn.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView carriers = dialog.findViewById(android.R.id.list);
        // Five rows for the operators the server returns; picking row 1 labels the button Plus and
        // puts 26001 in the tile path.
        assertEquals(5, carriers.getAdapter().getCount());
        shadowOf(carriers).performItemClick(1);
        assertEquals("Plus", operatorBtn.getText().toString());
        assertEquals(1, map.tileOverlays.size());
        // Picking an operator replaces the overlay object while the count stays at one, so the old
        // overlay is removed, not stacked.
        assertNotSame(before, map.tileOverlays.get(0));
        assertEquals(tiles + "26001/4g/noroam/all/candy/z9/285_168.png", tile(map, 285, 168, 9).toString());

        // The view type button switches from candy to heat, stores the choice and rebuilds the
        // tiles with it.
        tab.findViewById(R.id.signal_view_type_btn).performClick();
        assertEquals("heat", PrefsHelper.getSignalMapViewType(app));
        assertEquals(tiles + "26001/4g/noroam/all/heat/z9/285_168.png", tile(map, 285, 168, 9).toString());
    }

    @Test
    public void aChosenOperatorStaysWhenTheOperatorListLoadsAgain() {
        AppHost.grantPermissions();
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);
        SignalMapActivity tab = openSignalMap();
        GoogleMap map = mapOf(tab);
        List<?> operators = (List<?>) ReflectionHelpers.getField(tab, "operators");
        assertTrue(AppHost.idleUntil(() -> !operators.isEmpty(), 15000));
        Button operatorBtn = tab.findViewById(R.id.signalOperatorBtn);
        operatorBtn.performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(3);
        // Row 3 labels the button Orange PL and puts 26003 in the tile path, which the last check
        // relies on.
        assertEquals("Orange PL", operatorBtn.getText().toString());

        // over the sea and back: the country's operator list loads again
        Object loaded = operators.get(0);
        for (LatLng target : new LatLng[] {new LatLng(56, 18), new LatLng(52.2297, 21.0122)}) {
            // A move to a point with no country and back makes the tab load the operator list
            // again. Duration 0 plus idling lets each move finish.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(target, 9)), 0, null);
            AppHost.idle(0);
        }
        assertTrue(AppHost.idleUntil(() -> !operators.isEmpty() && operators.get(0) != loaded, 15000));
        assertEquals("Orange PL", operatorBtn.getText().toString());
        assertTrue(tile(map, 285, 168, 9).toString().contains("/26003/"));
    }

    @Test
    public void tileRules() {
        AppHost.grantPermissions();
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);
        SignalMapActivity tab = openSignalMap();
        GoogleMap map = mapOf(tab);
        assertTrue(AppHost.idleUntil(() -> !((List<?>) ReflectionHelpers.getField(tab, "operators")).isEmpty(), 15000));
        // zoom outside 5..13 gets no tile; a column past the antimeridian wraps round
        assertNull(tile(map, 8, 5, 4));
        assertNull(tile(map, 4000, 2000, 14));
        // At zoom 5 there are 2^5 = 32 columns, so column -1 wraps to 31.
        assertTrue(tile(map, -1, 10, 5).toString().endsWith("/z5/31_10.png"));
        // over the sea the geocoder finds no country: no tiles
        map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(56, 18), 9)), 0, null);
        AppHost.idle(0);
        // With no address from the geocoder, the same tile that had a URL at the starting position
        // now gets none.
        assertNull(tile(map, 285, 168, 9));
    }

    @Test
    public void withoutLocationPermissionThePermissionsScreenOpensOnceAndNotWithinADayOfTheLastAsk() {
        controller = AppHost.launchMain();
        main = controller.get();
        shadowOf(app).clearNextStartedActivities();   // the start tab's own requests (it asks for the permissions now)
        // The start tab's own permission request is recent, so the first visit shows the panel and
        // starts nothing.
        assertEquals(View.VISIBLE, openMapTab().findViewById(R.id.signal_map_panel).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Moving the last ask 25 hours back puts it outside the one-day window, so this visit
        // hides the panel and opens PermissionsActivity.
        PrefsHelper.setPermissionCheckTimestamp(app, System.currentTimeMillis() - 25 * 3600_000L);
        assertEquals(View.GONE, openMapTab().findViewById(R.id.signal_map_panel).getVisibility());
        assertEquals(PermissionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Even with the timestamp again 25 hours old, this visit starts nothing and shows the
        // panel, so the screen opens only once.
        PrefsHelper.setPermissionCheckTimestamp(app, System.currentTimeMillis() - 25 * 3600_000L);
        assertEquals(View.VISIBLE, openMapTab().findViewById(R.id.signal_map_panel).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Going through the start tab first makes each call a fresh switch to the map tab, so the
     * tab's permission check runs again.
     */
    private SignalMapActivity openMapTab() {
        main.findViewById(R.id.startMenuBtn).performClick();
        main.findViewById(R.id.signalMapMenuBtn).performClick();
        return (SignalMapActivity) main.getCurrentActivity();
    }
}
