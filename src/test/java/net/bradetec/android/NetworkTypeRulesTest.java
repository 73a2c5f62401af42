/*
 * Robolectric test of NetworkTypeUtil's category, fallback code and header label. It drives the
 * shadow ConnectivityManager's active network, the TelephonyManager data type, the
 * READ_PHONE_STATE grant and the static BradeTecApp.carrierAggregation flag. tearDown clears that
 * flag so it does not carry into other tests.
 */
package net.bradetec.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * NetworkTypeUtil's category (crowd job net-type rule, position withheld on mobile), fallback code (stored type, thread cap
 * on Wi-Fi) and header label, on Wi-Fi, mobile networks and none.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTypeRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        BradeTecApp.carrierAggregation = false;
    }

    private void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a NetworkInfo of the given type with subtype 0, marked available, and either
        // connected or disconnected in both state fields.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private void dataType(int type) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataNetworkType(type);
    }

    /** category / fallback code / header label for the cell code given. */
    private String rules(int code) {
        // Joins category, fallback code and label with "/" for the cell code passed in.
        return NetworkTypeUtil.resolveNetworkCategory(app, code) + "/" + NetworkTypeUtil.getFallbackNetworkTypeCode(app, code)
                + "/" + NetworkTypeUtil.getActiveNetworkTypeLabel(app, true, code);
    }

    @Test
    public void categoryFallbackCodeAndLabelFollowTheNetwork() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        dataType(TelephonyManager.NETWORK_TYPE_LTE);

        network(ConnectivityManager.TYPE_WIFI, true);
        // On Wi-Fi the category is 1, the fallback is -1 and the label is WiFi. With false as the
        // second argument the label becomes UNKNOWN.
        assertEquals("1/-1/WiFi", rules(10));
        assertEquals("UNKNOWN", NetworkTypeUtil.getActiveNetworkTypeLabel(app, false, 10));

        network(ConnectivityManager.TYPE_MOBILE, true);
        // On mobile with LTE data, code 10 gives 13/LTE and code 11 gives 20/5G.
        assertEquals("2/13/LTE", rules(10));
        assertEquals("2/20/5G", rules(11));   // NR present
        BradeTecApp.carrierAggregation = true;      // carrier aggregation
        // With carrier aggregation, code 10 gives 19/LTE+.
        assertEquals("2/19/LTE+", rules(10));
        BradeTecApp.carrierAggregation = false;
        dataType(TelephonyManager.NETWORK_TYPE_HSPAP);
        // With code 0, the category comes out as 3 and the telephony data type decides the rest:
        // HSPAP gives 15/3G and EDGE gives 2/2G.
        assertEquals("3/15/3G", rules(0));
        dataType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("3/2/2G", rules(0));
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Without the phone permission the data type is not used: fallback 0, label UNKNOWN.
        assertEquals("3/0/UNKNOWN", rules(0));

        network(ConnectivityManager.TYPE_ETHERNET, true);
        // Ethernet is category 4.
        assertEquals(4, NetworkTypeUtil.resolveNetworkCategory(app, 0));
        network(ConnectivityManager.TYPE_WIFI, false);
        // A disconnected network gives category 0 and label UNKNOWN.
        assertEquals("0/UNKNOWN", NetworkTypeUtil.resolveNetworkCategory(app, 0) + "/"
                + NetworkTypeUtil.getActiveNetworkTypeLabel(app, true, 0));
    }
}
