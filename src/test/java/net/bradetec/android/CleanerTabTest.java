/*
 * Robolectric tests of the cleaner screen, reached by clicking Main's cleaner menu button. They
 * check that its switch and option rows write the scheduler settings into PrefsHelper, start
 * SchedulerTestService, and raise the notification-permission and battery-optimisation prompts. A
 * StandInServer runs for each test, and the privacy notice is marked shown beforehand. openCleaner
 * stores the controller that tearDown later closes. The small helpers read texts, drawable
 * resource ids and the started-activity queue.
 */
package net.bradetec.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.bradetec.android.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cleaner tab: the scheduler options, reached through Main's cleaner menu button. */
@RunWith(RobolectricTestRunner.class)
public class CleanerTabTest {

    private Application app;
    private StandInServer server;
    /**
     * Stays null in a test that never calls openCleaner, which is why tearDown checks it.
     */
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHost.startServer();
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);
    }

    @After
    public void tearDown() {
        if (controller != null) AppHost.close(controller);   // pausing ends the tab's 100 ms timer
        server.stop();
    }

    private CleanerActivity openCleaner() {
        controller = AppHost.launchMain();
        main = controller.get();
        main.findViewById(R.id.cleanerMenuBtn).performClick();
        // Gives the tab switch 200 ms of host time before Main is asked for its current hosted
        // activity.
        AppHost.idle(200);
        // The cast fails if the click did not leave a CleanerActivity in front.
        return (CleanerActivity) main.getCurrentActivity();
    }

    /**
     * Drains Robolectric's started-activity queue and returns the newest intent, or null if the
     * queue was empty. Tests also call it just to discard older intents before an action.
     */
    private Intent lastStartedActivity() {
        Intent last = null;
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            last = i;
        }
        return last;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int iconOf(Activity activity, int id) {
        // getCreatedFromResId gives the resource the drawable was inflated from, so the result
        // compares directly with R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void schedulerSwitchStartsTheServiceAndOffersBatteryOptimisation() {
        // With permissions already granted, the switch starts the scheduler at once instead of
        // asking first, as the next test shows.
        AppHost.grantPermissions();
        PrefsHelper.setTestSchedulerRunCount(app, 4);
        // 5L << 20 is 5,242,880. Both counters are preset to non-zero values so that the switch's
        // reset to 0 is visible.
        PrefsHelper.setTestSchedulerDataCount(app, 5L << 20);
        CleanerActivity cleaner = openCleaner();
        assertEquals("Cleaner", text(main, R.id.header_txt));
        assertTrue(PrefsHelper.getCleanerTabShown(app));
        // The stats panel stays hidden while the scheduler is off.
        assertEquals(View.GONE, cleaner.findViewById(R.id.schedulerStatsView).getVisibility());
        // Clears the service and activity queues so that later assertions see only what the switch
        // itself starts.
        shadowOf(app).clearStartedServices();
        lastStartedActivity();

        cleaner.findViewById(R.id.schedulerOption1View).performClick();
        assertTrue(PrefsHelper.getTestSchedulerEnabled(app));
        assertEquals(0, PrefsHelper.getTestSchedulerRunCount(app));
        assertEquals(0L, PrefsHelper.getTestSchedulerDataCount(app));
        assertEquals(SchedulerTestService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, cleaner.findViewById(R.id.schedulerStatsView).getVisibility());
        // After the reset, the stats read zero tests and zero data.
        assertEquals("TESTS: 0\nDATA USAGE: 0,00 MB", text(cleaner, R.id.schedulerStatsTxt));
        Dialog battery = ShadowDialog.getLatestDialog();
        assertTrue(battery.isShowing());
        // OK opens the system's battery-optimisation settings and dismisses the dialog.
        battery.findViewById(R.id.ok_battery_optimisation_dialog_btn).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, lastStartedActivity().getAction());
        assertFalse(battery.isShowing());

        // Run count 3 is set so that turning the switch off is seen to clear it back to 0.
        PrefsHelper.setTestSchedulerRunCount(app, 3);
        cleaner.findViewById(R.id.schedulerOption1View).performClick();
        assertFalse(PrefsHelper.getTestSchedulerEnabled(app));
        assertEquals(0, PrefsHelper.getTestSchedulerRunCount(app));
        assertEquals(View.GONE, cleaner.findViewById(R.id.schedulerStatsView).getVisibility());
        // Turning the scheduler off starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // once the tab has been shown, the menu loses the "new" dot
        main.findViewById(R.id.startMenuBtn).performClick();
        // Switching back to the start tab redraws the cleaner button with the plain cleaner_btn
        // icon.
        assertEquals(R.drawable.cleaner_btn, iconOf(main, R.id.cleanerMenuBtn));
    }

    @Test
    public void notificationPermissionIsAskedBeforeTheSchedulerStarts() {
        CleanerActivity cleaner = openCleaner();
        shadowOf(app).clearStartedServices();
        lastStartedActivity();

        // Without POST_NOTIFICATIONS granted, the switch opens PermissionsActivity with
        // only_notifications_permission = 1 and starts nothing yet.
        cleaner.findViewById(R.id.schedulerOption1View).performClick();
        Intent ask = lastStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(1, ask.getIntExtra("only_notifications_permission", 0));
        assertNull(shadowOf(app).getNextStartedService());

        // A cancelled result still leaves the scheduler unstarted.
        shadowOf(cleaner).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PrefsHelper.setTestSchedulerRunCount(app, 2);
        // 5123 is the result code that PermissionsActivity's notifications-only variant sets, as
        // PermissionsFlowTest checks. With the permission now granted, this result starts the
        // service, enables the scheduler and clears the preset run count of 2.
        shadowOf(cleaner).receiveResult(ask, 5123, null);
        assertEquals(SchedulerTestService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(PrefsHelper.getTestSchedulerEnabled(app));
        assertEquals(0, PrefsHelper.getTestSchedulerRunCount(app));
    }

    /**
     * Clicks an option row, then clicks item position in the list of the dialog it opened. The row
     * view is built from the adapter so that performItemClick has a view to pass, and the position
     * doubles as the item id.
     */
    private static void pick(Activity activity, int optionId, int position) {
        activity.findViewById(optionId).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void optionDialogsAndNetworkTogglesStoreTheSchedulerSettings() {
        CleanerActivity cleaner = openCleaner();
        // Default interval label before any choice.
        assertEquals("Every ~1 hour", text(cleaner, R.id.schedulerOption2Txt));
        shadowOf(app).clearStartedServices();

        // List position 0 stores an interval of 2 and shows "~2 minutes". Changing the interval
        // starts SchedulerTestService again.
        pick(cleaner, R.id.schedulerOption2View, 0);
        assertEquals(2, PrefsHelper.getTestSchedulerInterval(app));
        assertEquals("Every ~2 minutes", text(cleaner, R.id.schedulerOption2Txt));
        assertEquals(SchedulerTestService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Position 8 shows "~8 hours".
        pick(cleaner, R.id.schedulerOption2View, 8);
        assertEquals("Every ~8 hours", text(cleaner, R.id.schedulerOption2Txt));

        // Position 3 of the tests-limit dialog stores 100.
        pick(cleaner, R.id.schedulerOption3View, 3);
        assertEquals(100, PrefsHelper.getTestSchedulerTestsLimit(app));
        assertEquals("Maximum 100 tests", text(cleaner, R.id.schedulerOption3Txt));

        // In the data-limit dialog, position 4 stores -1, shown as unlimited. Position 3 stores
        // 1024, shown as 1 GB.
        pick(cleaner, R.id.schedulerOption4View, 4);
        assertEquals(-1, PrefsHelper.getTestSchedulerDataLimit(app));
        assertEquals("Unlimited (Data usage)", text(cleaner, R.id.schedulerOption4Txt));
        pick(cleaner, R.id.schedulerOption4View, 3);
        assertEquals(1024, PrefsHelper.getTestSchedulerDataLimit(app));
        assertEquals("Maximum 1 GB", text(cleaner, R.id.schedulerOption4Txt));

        // One click on each network toggle leaves Wi-Fi off and LTE, mobile and 5G on, and the
        // checkbox icons follow those values.
        for (int id : new int[]{R.id.schedulerOption5View, R.id.schedulerOption6View, R.id.schedulerOption7View, R.id.schedulerOption8View}) {
            cleaner.findViewById(id).performClick();
        }
        assertFalse(PrefsHelper.getTestSchedulerWifi(app));
        assertTrue(PrefsHelper.getTestSchedulerLte(app));
        assertTrue(PrefsHelper.getTestSchedulerMobile(app));
        assertTrue(PrefsHelper.getTestScheduler5g(app));
        assertEquals(R.drawable.checkbox_unchecked, iconOf(cleaner, R.id.schedulerOption5Img));
        assertEquals(R.drawable.checkbox_checked, iconOf(cleaner, R.id.schedulerOption8Img));
    }
}
