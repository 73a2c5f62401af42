/*
 * Robolectric tests of LocationFixer.requestFix against ShadowLocationManager. Each test enables
 * providers and feeds simulated or last-known locations. It then advances the main looper's clock
 * and compares the callback strings collected in calls. Every request uses a 30000 ms timeout and
 * 500 ms ticks, so advance(31) always passes the deadline. Callbacks from several requests in one
 * test pile up in order, which lets a single list assertion check all of them.
 */
package net.bradetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** One callback per LocationFixer.requestFix, as LocationTask / the mesh job use it (30 s timeout, 0.5 s ticks). */
@RunWith(RobolectricTestRunner.class)
public class LocationFixerTest {

    /** Records the callbacks: "fix source cached lat lon age" or "none". */
    private final List<String> calls = new ArrayList<>();
    /**
     * Source codes seen in the tests are 1 for GPS, 2 for network and 3 for passive. The age is
     * rounded to whole seconds so that the strings stay exact.
     */
    private final LocationFixer.FixCallback callback = new LocationFixer.FixCallback() {
        @Override
        public void onFix(double latitude, double longitude, float accuracyMeters, double altitudeMeters, double ageSeconds,
                int source, boolean isCached, int mockProviderFlag) {
            calls.add("fix " + source + " " + isCached + " " + latitude + " " + longitude + " " + Math.round(ageSeconds));
        }

        @Override
        public void onNoFix() {
            calls.add("none");
        }
    };

    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Location is switched on globally, so each test's provider flags decide what is
        // available.
        locations.setLocationEnabled(true);
    }

    private static Location at(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(12f);
        // Wall time and elapsed realtime are both stamped with the moment at() runs. Reported ages
        // are measured from that stamp, not from delivery.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private void request(boolean requestFreshFix, boolean useCachedFallback) {
        new LocationFixer(30000, 500, requestFreshFix, useCachedFallback).requestFix(RuntimeEnvironment.getApplication(), callback);
    }

    private static void advance(int seconds) {
        // Idling the main looper for the duration also advances SystemClock, so the fixer's ticks
        // and timeout fire inside this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void gpsFixIsReportedAtOnceAndOnlyOnce() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        request(true, true);
        advance(1);
        // After one second with no location, neither callback has fired.
        assertTrue(calls.isEmpty());

        // A GPS location is passed on within the next second as source 1, not cached, with an age
        // that rounds to 0.
        locations.simulateLocation(at(LocationManager.GPS_PROVIDER, 52.23, 21.01));
        advance(1);
        assertEquals(List.of("fix 1 false 52.23 21.01 0"), calls);
        advance(40);
        assertEquals("the timeout adds nothing", 1, calls.size());
    }

    @Test
    public void networkFixIsReportedAtTheTimeout() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        request(true, true);
        // Created at t = 0 and delivered at t = 5. It is held until the 30 s timeout, and its
        // reported age is still 5.
        Location taken = at(LocationManager.NETWORK_PROVIDER, 50.06, 19.94);
        advance(5);
        locations.simulateLocation(taken);
        advance(5);
        assertTrue("held until the timeout", calls.isEmpty());
        // The clock reaches 5 + 5 + 25 = 35 s, past the deadline.
        advance(25);
        // the age is that of the location when it arrived
        assertEquals(List.of("fix 2 false 50.06 19.94 5"), calls);
    }

    @Test
    public void withNoFixTheCachedFallbackGoesGpsThenNetworkThenPassive() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // All three last-known locations are stamped at t = 0 while both live providers are off.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 1, 2));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 3, 4));
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, at(LocationManager.PASSIVE_PROVIDER, 5, 6));

        request(true, true);
        // Request 1 times out at 30 s and reports GPS cached with age 30. Request 2 starts at 31
        // and times out at 61, giving network with age 61. Request 3 runs from 62 to 92, giving
        // passive with age 92.
        advance(31);
        // Removing GPS's last-known location moves the fallback on to the next provider.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        request(true, true);
        advance(31);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        request(true, true);
        advance(31);

        // ages count from when the locations were taken
        assertEquals(List.of("fix 1 true 1.0 2.0 30", "fix 2 true 3.0 4.0 61", "fix 3 true 5.0 6.0 92"), calls);
    }

    @Test
    public void noFixWhenNothingIsKnownOrTheFallbackIsOff() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Providers are on but nothing arrives and nothing is known, so the timeout reports
        // "none".
        request(true, true);
        advance(31);

        for (String provider : List.of(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
            locations.setLastKnownLocation(provider, at(provider, 1, 2));
        }
        // Last-known locations now exist, but with the fallback off the timeout still reports
        // "none".
        request(true, false);
        advance(31);

        // without requestFreshFix nothing is requested and last-known locations are not read
        request(false, true);
        // No listener was registered, so the simulated GPS location below never reaches the fixer.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        locations.simulateLocation(at(LocationManager.GPS_PROVIDER, 7, 8));
        advance(31);

        assertEquals(List.of("none", "none", "none"), calls);
    }
}
