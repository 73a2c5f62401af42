/*
 * Drives the start tab of Main through Robolectric against a local StandInServer: each test
 * launches Main, waits for the connection check, then clicks views and inspects what the server
 * received, the results database, preferences, toasts and started intents. setUp resets the static
 * state kept in Main and BradeTecApp, starts the server and grants permissions before any launch.
 * tearDown closes the launch before stopping the server, so a check still under way ends against a
 * live server. launchReady gives most tests a connected tab, and runSpeedTest runs one measurement
 * on it and returns the posted result.
 */
package net.bradetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.bradetec.android.host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.StandInServer;

/** The start tab: Main launched as the launcher does, tab 0 talking to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTabTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Only a launch sets this, so tearDown skips the close when a test fails before launching.
     */
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() {
        // These live in statics, so they are reset here rather than trusted to start empty or
        // false.
        Main.serverList.clear();
        BradeTecApp.testInProgress = false;
        BradeTecApp.serverCheckInProgress = false;
        server = AppHost.startServer();
        AppHost.grantPermissions();
        // launchMainConnected expects the privacy notice already accepted, and this preference
        // provides that.
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Closing first lets a connection check still under way finish while the server is
            // running.
            AppHost.close(controller);
        }
        server.stop();
    }

    /** Launches Main and waits for the connection check and the server sort of the start tab. */
    private MainActivity launchReady() {
        controller = AppHost.launchMainConnected();
        main = controller.get();
        MainActivity tab = (MainActivity) main.getCurrentActivity();
        // A second readiness check besides the IP: the ISP line must read exactly this text.
        assertEquals("ISP: Loopback Telecom", ((TextView) tab.findViewById(R.id.ispTxt)).getText().toString());
        return tab;
    }

    /** Clicks start and waits until the summary is up and the stats request has gone out. */
    private JSONObject runSpeedTest(MainActivity tab) throws Exception {
        // Counting before the click makes the wait below end only on a stats request sent by this
        // run, not by an earlier one.
        int before = server.received("stats").size();
        tab.findViewById(R.id.startButton).performClick();
        // Both must hold: the stats request has arrived and the after-test buttons are shown;
        // after 60 seconds assertTrue fails the test.
        assertTrue(AppHost.idleUntil(() -> server.received("stats").size() > before
                && tab.findViewById(R.id.afterTestButtons).getVisibility() == View.VISIBLE, 60000));
        // The last mresult body is this run's result even when an earlier run in the same test
        // posted one.
        List<String> mresults = server.received("mresult");
        return new JSONObject(mresults.get(mresults.size() - 1));
    }

    /**
     * getColumnIndexOrThrow makes a misspelled column fail at once instead of reading index -1.
     */
    private static String column(Cursor row, String name) {
        return row.getString(row.getColumnIndexOrThrow(name));
    }

    @Test
    public void speedTestStoresResultAndSharesItsLink() throws Exception {
        MainActivity tab = launchReady();
        JSONObject mresult = runSpeedTest(tab);
        assertEquals(1, server.received("mresult").size());
        // No server was picked in this test, so the result is not marked as custom.
        assertFalse(mresult.getBoolean("custom_server"));
        assertEquals(server.tcpPort(), mresult.getJSONObject("data").getInt("56"));   // the init answer's port

        ResultsDatabase db = new ResultsDatabase(app).open();
        // Sorted by id descending, so the first row is the newest stored result.
        Cursor row = db.queryResults("id", "DESC");
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("1;", column(row, "id_server"));  // the stand-in's first result id
        // The stored columns hold the same strings that were posted, with ping stored under
        // latency.
        assertEquals(mresult.getString("download"), column(row, "download"));
        assertEquals(mresult.getString("upload"), column(row, "upload"));
        assertEquals(mresult.getString("ping"), column(row, "latency"));
        assertTrue(row.getInt(row.getColumnIndexOrThrow("download")) > 0);
        assertTrue(row.getInt(row.getColumnIndexOrThrow("upload")) > 0);
        assertTrue(row.getInt(row.getColumnIndexOrThrow("latency")) > 0);
        row.close();
        db.closeDatabase();

        // loopback download speeds rate "5" on the download summaries (levels 1-3)
        for (int id : new int[] {R.id.summaryView1, R.id.summaryView3}) {
            // The private field state is read by reflection; the loop covers only summaryView1 and
            // summaryView3.
            assertEquals(5, (int) ReflectionHelpers.getField(tab.findViewById(id), "state"));
        }

        tab.findViewById(R.id.shareButton).performClick();
        // The share click starts a chooser, and the actual ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the suffix is checked because the link starts with the server's address, whose port
        // changes; the 1 is the result id stored in id_server above.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/result/mobile/1"));
    }

    /** On a Polish device the result also goes to mobile_result, with the login's id, and the share link is its /wynik/ page. */
    @Test
    @Config(qualifiers = "pl")
    public void polishDevicePostsTheMobileResultAndSharesItsLink() throws Exception {
        // The login preference holds an id and an address separated by a semicolon; only the id,
        // 1001, is expected in the posted body.
        PrefsHelper.setLoginPreference(app, "1001;tester@example.com");
        MainActivity tab = launchReady();
        runSpeedTest(tab);
        assertEquals("1001", new JSONObject(server.received("mobile_result").get(0)).getString("login"));
        tab.findViewById(R.id.shareButton).performClick();
        Intent send = Shadows.shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/wynik/1"));
    }

    @Test
    public void pickedServerIsStoredAndUsedByTheNextTest() throws Exception {
        MainActivity tab = launchReady();
        tab.findViewById(R.id.pickServerButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(android.R.id.list);
        assertEquals(4, list.getAdapter().getCount());  // autoselect + the stand-in's three servers
        assertEquals("-1", ((ServerOption) list.getAdapter().getItem(0)).getValue());
        // Index 0 is autoselect, so the search for the item with value 2 starts at 1 and does not
        // depend on the list's order.
        int krakow = 1;
        while (!((ServerOption) list.getAdapter().getItem(krakow)).getValue().equals("2")) {
            krakow++;
        }
        Shadows.shadowOf(list).performItemClick(krakow);
        assertFalse(dialog.isShowing());
        // The choice is kept both in preferences and in the static Main.testsServer, and the
        // button then shows the server's label.
        assertEquals("2", PrefsHelper.getTestsServer(app));
        assertEquals("2", Main.testsServer);
        assertEquals("PL, Loopback Kraków", ((TextView) tab.findViewById(R.id.pickServerButton)).getText().toString());

        JSONObject mresult = runSpeedTest(tab);
        // With a server picked, the next result is marked custom and carries the same label under
        // data key 50.
        assertTrue(mresult.getBoolean("custom_server"));
        assertEquals("PL, Loopback Kraków", mresult.getJSONObject("data").getString("50"));
    }

    @Test
    public void menuButtonsSelectTheirTabsAndBackOnStartGoesHome() {
        MainActivity tab = launchReady();
        // Three parallel arrays: for each i, the button, the tab class it must show and that tab's
        // index; start comes last so BACK is pressed on the start tab.
        int[] buttons = {R.id.wynikiMenuBtn, R.id.ustawieniaMenuBtn, R.id.cleanerMenuBtn, R.id.signalMapMenuBtn, R.id.startMenuBtn};
        Class<?>[] tabs = {ResultsActivity.class, PreferencesActivity.class, CleanerActivity.class, SignalMapActivity.class, MainActivity.class};
        int[] indices = {1, 2, 3, 4, 0};
        for (int i = 0; i < buttons.length; i++) {
            // Each click must append exactly one entry, the new tab's index, to Main.tabHistory.
            int size = Main.tabHistory.size();
            main.findViewById(buttons[i]).performClick();
            // The tab switch is posted, so the looper runs briefly before the checks.
            AppHost.idle(100);
            assertEquals(indices[i], main.getTabHost().getCurrentTab());
            assertEquals(tabs[i], main.getCurrentActivity().getClass());
            assertEquals(size + 1, Main.tabHistory.size());
            assertEquals(indices[i], (int) Main.tabHistory.get(size));
        }
        Shadows.shadowOf(app).clearNextStartedActivities();   // only what BACK starts counts below
        // BACK on the start tab is consumed: it starts the home screen while Main stays alive
        // instead of finishing.
        assertTrue(tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }

    @Test
    public void startRefusedWhileAScheduledTestRunsOrWithoutAServer() {
        server.stop();  // nothing answers: the connection check finds no server
        // launchMain rather than launchMainConnected, which would throw while waiting for an
        // address that never comes.
        controller = AppHost.launchMain();
        main = controller.get();
        MainActivity tab = (MainActivity) main.getCurrentActivity();
        assertTrue(AppHost.idleUntil(() -> !BradeTecApp.serverCheckInProgress, 30000));
        assertEquals("IP: -", ((TextView) tab.findViewById(R.id.ipTxt)).getText().toString());
        assertTrue(Main.serverList.isEmpty());

        View start = tab.findViewById(R.id.startButton);
        // A last scheduled run 20 seconds ago counts as still running; at 40 seconds that check
        // passes and the missing server is reported instead.
        PrefsHelper.setTestSchedulerLastRun(app, System.currentTimeMillis() / 1000 - 20);
        start.performClick();
        assertEquals("Scheduled test in progress", toastText());
        assertTrue(start.isEnabled());

        PrefsHelper.setTestSchedulerLastRun(app, System.currentTimeMillis() / 1000 - 40);
        start.performClick();
        // The looper runs for 200 ms so the second toast is posted before it is read.
        AppHost.idle(200);
        assertEquals("Cannot connect to the test server", toastText());
        assertTrue(start.isEnabled());
        assertFalse(BradeTecApp.testInProgress);  // no test started
        assertEquals(View.VISIBLE, tab.findViewById(R.id.beforeTestLayout).getVisibility());
    }

    private static String toastText() {
        // getLatestToast returns the most recent toast, so each call reads the message of the
        // click just before it; the text sits in the app's own toastText view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    /** getRatingForLevel: download for levels 1-3, ping for 4, ping and jitter for 5. */
    @Test
    public void summaryRatingsFollowTheThresholds() {
        MainActivity tab = launchReady();
        // Worked cases from these calls: at level 3, 2000 kbps rates 3 and 6000 kbps rates 5; at
        // level 5 with ping 20, jitter 5 rates 5, 40 rates 2 and 60 rates 1; level 6 rates 0.
        assertEquals("1", rating(tab, 1, 299, 5000, 10, 0));
        assertEquals("2", rating(tab, 2, 300, 0, 10, 0));
        assertEquals("3", rating(tab, 3, 2000, 0, 10, 0));
        assertEquals("5", rating(tab, 3, 6000, 0, 10, 0));
        assertEquals("4", rating(tab, 4, 150, 120, 80, 99));
        assertEquals("1", rating(tab, 4, 150, 20, 10, 0));
        assertEquals("5", rating(tab, 5, 3000, 3000, 20, 5));
        assertEquals("2", rating(tab, 5, 3000, 3000, 20, 40));  // the jitter lowers it
        assertEquals("1", rating(tab, 5, 3000, 3000, 20, 60));
        assertEquals("3", rating(tab, 5, 1500, 600, 50, 15));
        assertEquals("0", rating(tab, 6, 3000, 3000, 20, 5));
    }

    /**
     * Sets the four private measurement fields by reflection and then calls the private
     * getRatingForLevel with an int level, so renaming any of them breaks this helper.
     */
    private static String rating(MainActivity tab, int level, int downloadKbps, int uploadKbps, int ping, int jitter) {
        ReflectionHelpers.setField(tab, "downloadKbps", downloadKbps);
        ReflectionHelpers.setField(tab, "uploadKbps", uploadKbps);
        ReflectionHelpers.setField(tab, "pingMs", ping);
        ReflectionHelpers.setField(tab, "jitterMs", jitter);
        return ReflectionHelpers.callInstanceMethod(tab, "getRatingForLevel",
                ReflectionHelpers.ClassParameter.from(int.class, level));
    }
}
