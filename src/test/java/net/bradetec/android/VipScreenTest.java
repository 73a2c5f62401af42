/*
 * Opens VipActivity directly with a show_buy_options extra and checks its two modes: 1 shows the
 * purchase options and 0 shows progress toward VIP with a test-again button. setUp launches Main
 * first because the screen uses Main.tracker. tearDown empties BillingManager's static set of
 * owned products and refreshes the tracker, so a purchase made in one test does not carry over to
 * the next.
 */
package net.bradetec.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.billing.BillingManager;

import net.bradetec.android.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import standin.StandInServer;

/** VipActivity (started by nothing in the app, so by its intent here). */
@RunWith(RobolectricTestRunner.class)
public class VipScreenTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = AppHost.startServer();
        AppHost.grantPermissions();
        AppHost.launchMain(); // Main creates the billing tracker the screen uses
    }

    @After
    public void tearDown() {
        ReflectionHelpers.<Set<String>>getStaticField(BillingManager.class, "ownedProducts").clear();
        Main.tracker.refreshPurchases();
        server.stop();
    }

    private static ActivityController<VipActivity> vip(int showBuyOptions) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VipActivity.class).putExtra("show_buy_options", showBuyOptions);
        // setup() runs the screen through create, start and resume before the test sees it.
        return Robolectric.buildActivity(VipActivity.class, intent).setup();
    }

    @Test
    public void buyOptionsBuyNothingUnpaidAndCloseOncePurchased() {
        ActivityController<VipActivity> controller = vip(1);
        VipActivity screen = controller.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vip_option1_content).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.vip_info_progress).getVisibility());

        screen.findViewById(R.id.vip_option3_content).performClick();
        // With option 3 selected, the cancel text stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.vip_cancel_txt).getVisibility());
        screen.findViewById(R.id.vip_buy_btn).performClick();
        Main.tracker.refreshPurchases();
        // Pausing and resuming after the refresh lets the screen act on the tracker's new state;
        // with nothing owned it stays open.
        controller.pause().resume();
        assertFalse(Main.tracker.vipPurchased);
        assertFalse(screen.isFinishing());

        // Once vip_yearly is owned, the same refresh and resume make the screen finish.
        BillingManager.setPurchased("vip_yearly");
        Main.tracker.refreshPurchases();
        controller.pause().resume();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void progressModeTestAgainAnswers4243() {
        // A stored count of 11 leaves 4 to go in the progress message below.
        PrefsHelper.setIntPref(RuntimeEnvironment.getApplication(), 11, "vipCounter");
        VipActivity screen = vip(0).get();
        assertEquals("Run 4 more tests to unlock VIP.", ((TextView) screen.findViewById(R.id.vip_info_progress_txt)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.vip_option1_content).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vip_info_progress).getVisibility());
        Button testAgain = screen.findViewById(R.id.vip_buy_btn);
        assertEquals(screen.getString(R.string.testAgainTxt), testAgain.getText().toString());

        testAgain.performClick();
        // The screen answers its caller with result code 4243 and closes.
        assertEquals(4243, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
