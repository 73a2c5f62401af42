/*
 * Runs SchedulerTestService under Robolectric against the StandInServer from AppHost. setUp
 * accepts the privacy policy and turns the scheduler on before any service starts. Services are
 * built with create followed by startCommand and kept in a list, and stopTimers cancels each one's
 * ScheduleTimer by reflection so that ticks from one test cannot reach another. Network classes
 * are set through the connectivity and telephony shadows. Outcomes are read back from PrefsHelper,
 * from notification 1, from result rows and from the requests the server received.
 */
package net.bradetec.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import net.bradetec.android.host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scheduled tests: SchedulerTestService's 2 s ScheduleTimer, its limits and its network rules. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTestServiceTest {

    /**
     * The title the notification keeps while no test is running. tickStartsTest treats any other
     * title as a test that started.
     */
    private static final String WAITING = "Waiting for the next scheduled test";

    private Application app;
    private StandInServer server;
    private final List<SchedulerTestService> services = new ArrayList<>();
    private ActivityController<Main> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHost.startServer();
        AppHost.grantPermissions();
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);
        PrefsHelper.setTestSchedulerEnabled(app, true);
    }

    @After
    public void tearDown() throws Exception {
        stopTimers();
        if (controller != null) AppHost.close(controller);   // pausing ends the cleaner tab's 100 ms timer
        server.stop();
    }

    /** Started as the host starts a service: onCreate, then onStartCommand. */
    private SchedulerTestService start(Intent intent) {
        // startCommand(0, 1) passes flags 0 and start id 1.
        SchedulerTestService service = Robolectric.buildService(SchedulerTestService.class, intent).create().startCommand(0, 1).get();
        services.add(service);
        return service;
    }

    private SchedulerTestService start() {
        return start(new Intent(app, SchedulerTestService.class));
    }

    /** onDestroy leaves the ScheduleTimer running; the host's tests must not share one. */
    private void stopTimers() throws Exception {
        // Reads the private timer inside each ScheduleTimer. The field is null for a service that
        // stopped before it created one, as in the privacy case.
        Field field = SchedulerTestService.class.getDeclaredField("scheduleTimer");
        field.setAccessible(true);
        for (SchedulerTestService service : services) {
            Object scheduleTimer = field.get(service);
            if (scheduleTimer != null) {
                Field timer = scheduleTimer.getClass().getDeclaredField("timer");
                timer.setAccessible(true);
                ((Timer) timer.get(scheduleTimer)).cancel();
            }
        }
        // Clearing the list keeps the next call from touching services that were already handled.
        services.clear();
    }

    private void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected Wi-Fi network the active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private Notification notification() {
        // The scheduler posts its status as notification id 1.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String notificationText() {
        // String.valueOf turns missing text into "null" instead of throwing.
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void scheduledTestRunsAgainstTheServerAndStoresAScheduledResult() throws Exception {
        useWifi();   // network class -1: allowed by the Wi-Fi option, on by default
        PrefsHelper.setTestSchedulerDataLimit(app, -1);   // loopback moves GBs; a limit would stop the run
        // Turned off so that tapping the option in the cleaner tab turns it on and asks for the
        // service. Robolectric only records that request, and start() then runs the service from
        // the recorded intent.
        PrefsHelper.setTestSchedulerEnabled(app, false);
        controller = AppHost.launchMain();
        Main main = controller.get();
        main.findViewById(R.id.cleanerMenuBtn).performClick();
        CleanerActivity cleaner = (CleanerActivity) main.getCurrentActivity();
        cleaner.findViewById(R.id.schedulerOption1View).performClick();

        start(shadowOf(app).getNextStartedService());
        // Waits up to 60 s for one finished run: the notification counts 1 of 10 tests, and one
        // stats request has been received.
        assertTrue(AppHost.idleUntil(() -> "TESTS: 1/10".equals(notificationText()) && server.received("stats").size() == 1, 60000));

        ResultsDatabase db = new ResultsDatabase(app).open();
        // DESC puts the newest row, the scheduled run's result, at cursor index 0.
        SpeedTestResult row = db.readResult(db.queryResults("id", "DESC"), 0);
        db.closeDatabase();
        assertTrue(row.isScheduled());   // the scheduled column
        assertTrue(row.getDownloadKbps() > 0 && row.getUploadKbps() > 0 && row.getPing() > 0);   // download, upload, latency
        assertEquals("WiFi", row.getNetworkName());
        // For Wi-Fi the stored network type ends in 1.
        assertEquals(1, row.getNetworkType() % 10);
        assertEquals("1", row.getServerResultId());   // the id the server gave the result
        JSONObject sent = new JSONObject(server.received("mresult").get(0));
        // The result sent to the server carries the same download value that was stored.
        assertEquals(String.valueOf(row.getDownloadKbps()), sent.getString("download"));
        assertEquals(1, new JSONObject(server.received("stats").get(0)).getInt("source"));
        assertTrue(PrefsHelper.getTestSchedulerDataCount(app) > 0);
        assertEquals(WAITING, notification().extras.getString(Notification.EXTRA_TITLE));
        // The cleaner tab's statistics pick up the new run asynchronously.
        assertTrue(AppHost.idleUntil(() -> ((TextView) cleaner.findViewById(R.id.schedulerStatsTxt)).getText().toString()
                .startsWith("TESTS: 1\nDATA USAGE: "), 15000));
    }

    @Test
    public void reachedLimitsSwitchTheSchedulerOff() {
        // A run count of 10 equals the default tests limit of 10, so the first tick turns the
        // scheduler off. Both counters are then reset to 0.
        PrefsHelper.setTestSchedulerRunCount(app, 10);   // tests limit 10 reached
        PrefsHelper.setTestSchedulerDataCount(app, 1L);
        assertTrue(switchedOffAndStopped(start()));
        assertEquals(0, PrefsHelper.getTestSchedulerRunCount(app));
        assertEquals(0L, PrefsHelper.getTestSchedulerDataCount(app));

        PrefsHelper.setTestSchedulerEnabled(app, true);
        // 100L << 20 is 104857600 bytes, the 100 MB default data limit.
        PrefsHelper.setTestSchedulerDataCount(app, 100L << 20);   // data limit 100 MB reached
        assertTrue(switchedOffAndStopped(start()));

        // no limits (-1): the data count never ends it, the run count does at 100
        PrefsHelper.setTestSchedulerEnabled(app, true);
        PrefsHelper.setTestSchedulerDataLimit(app, -1);
        PrefsHelper.setTestSchedulerTestsLimit(app, -1);
        // 1L << 40 bytes is counted against no limit, so it must not stop the scheduler.
        PrefsHelper.setTestSchedulerDataCount(app, 1L << 40);
        PrefsHelper.setTestSchedulerRunCount(app, 99);
        SchedulerTestService service = start();
        // A tick has run at 99 runs, and the scheduler is still on.
        assertTrue(AppHost.idleUntil(() -> PrefsHelper.getTestSchedulerLastRun(app) > 0, 15000));
        assertTrue(PrefsHelper.getTestSchedulerEnabled(app));
        PrefsHelper.setTestSchedulerRunCount(app, 100);
        // The same running service sees 100 runs on a later tick and turns itself off.
        assertTrue(switchedOffAndStopped(service));
    }

    private boolean switchedOffAndStopped(SchedulerTestService service) {
        // Both conditions must hold: the enabled preference is cleared and the service has stopped
        // itself.
        return AppHost.idleUntil(() -> !PrefsHelper.getTestSchedulerEnabled(app) && shadowOf(service).isStoppedBySelf(), 15000);
    }

    /** One tick with the interval due; true when it started a test. */
    private boolean tickStartsTest() throws Exception {
        // Cancels the earlier services' timers so only the new service ticks. A last run of 0
        // makes the interval due at once.
        stopTimers();
        PrefsHelper.setTestSchedulerLastRun(app, 0L);
        start();
        assertTrue(AppHost.idleUntil(() -> PrefsHelper.getTestSchedulerLastRun(app) > 0, 15000));
        // Lets a started test change the notification title before the title is read.
        AppHost.idle(300);
        return !WAITING.equals(notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void ticksStartNoTestWhenNotDueOrOnANetworkClassSwitchedOff() throws Exception {
        // without the accepted privacy policy the service stops at once, with no timer
        PrefsHelper.setPrivacyPolicyDialogShown(app, false);
        assertTrue(shadowOf(start()).isStoppedBySelf());
        AppHost.idle(300);
        // A last run still at 0 shows that no tick ever ran.
        assertEquals(0L, PrefsHelper.getTestSchedulerLastRun(app));
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);

        // the waiting notification shows runs and MB against the limits
        PrefsHelper.setTestSchedulerRunCount(app, 3);
        // 1572864 bytes is 1.5 × 1048576, which the notification shows as 1,50 MB against 100,00.
        PrefsHelper.setTestSchedulerDataCount(app, 1572864L);
        PrefsHelper.setTestSchedulerLte(app, true);
        PrefsHelper.setTestSchedulerMobile(app, true);
        PrefsHelper.setTestScheduler5g(app, true);
        // Robolectric's default network: mobile with an unknown data type (class 0), which no option allows
        assertFalse(tickStartsTest());
        assertEquals("TESTS: 3/10\nDATA USAGE: 1,50/100,00 MB", notificationText());

        // LTE (13) needs the LTE option; "other mobile" does not cover it
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The LTE option is turned off just below, so only "other mobile" stays on and LTE must
        // still be refused.
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        PrefsHelper.setTestSchedulerLte(app, false);
        assertFalse(tickStartsTest());

        // Wi-Fi (-1) with the Wi-Fi option off
        useWifi();
        PrefsHelper.setTestSchedulerWifi(app, false);
        assertFalse(tickStartsTest());

        // allowed network, but the interval (60 min) has not passed since the last run
        stopTimers();
        PrefsHelper.setTestSchedulerWifi(app, true);
        // Seconds since the epoch, 59 minutes back, one minute short of the interval. A tick then
        // leaves the last run unchanged and the title at WAITING.
        long lastRun = System.currentTimeMillis() / 1000L - 59 * 60;
        PrefsHelper.setTestSchedulerLastRun(app, lastRun);
        start();
        AppHost.idle(500);
        assertEquals(lastRun, PrefsHelper.getTestSchedulerLastRun(app));
        assertEquals(WAITING, notification().extras.getString(Notification.EXTRA_TITLE));
    }
}
