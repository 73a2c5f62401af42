/*
 * Drives the settings screen through Robolectric: each test launches Main through AppHost, clicks
 * the settings menu button and works on the PreferencesActivity that Main then reports as its
 * current activity. Rows are clicked through the preference list's adapter, so only preferences
 * that are actually listed can be tapped. Results are read back from the myPrefs
 * SharedPreferences, from static fields on Main and BradeTecApp, from the JobScheduler and from
 * the dialogs and toasts Robolectric records. setUp resets the shared statics and starts the
 * server before any launch; tearDown closes the controller, stops the server and clears the
 * statics a test may have set.
 */
package net.bradetec.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.bradetec.android.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The settings tab: each setting's effect, server search, privacy policy, remove ads, login, logout, logs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * The HTTP server from AppHost.startServer that the app talks to while a test runs;
     * received(name) lists the request bodies it got for each endpoint.
     */
    private StandInServer server;
    private Application app;
    /**
     * The same SharedPreferences file the app stores its settings in, read directly to check what
     * a tap wrote.
     */
    private SharedPreferences myPrefs;
    /**
     * Job ids 0 and 1 are looked up here for the monitoring job and the crowd-testing job.
     */
    private JobScheduler jobs;
    /**
     * Null when a test never launches Main, which is why tearDown checks it before closing.
     */
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        myPrefs = app.getSharedPreferences("myPrefs", 0);
        jobs = app.getSystemService(JobScheduler.class);
        // Statics outlive a single test in the same JVM, so every value a test asserts on is reset
        // before Main launches.
        Main.serverList.clear();
        Main.adHidden = false;
        Main.pendingAdTimer = false;
        BradeTecApp.unusedCounter = 0;
        BradeTecApp.serverCheckInProgress = false;
        BradeTecApp.testInProgress = false;
        // Started before any launch so the app's requests during startup reach a running server.
        server = AppHost.startServer();
        AppHost.grantPermissions();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            AppHost.close(controller);
        }
        server.stop();
        // The remove-ads, server-search and logs tests set these statics; resetting them here
        // keeps them from leaking into later tests.
        Main.adHidden = false;
        Main.pendingAdTimer = false;
        BradeTecApp.serverSelectionChanged = false;
        BradeTecApp.verboseLogging = false;
    }

    /**
     * Launches Main without the connected start check; tests that need Main.serverList filled pass
     * AppHost.launchMainConnected to the overload instead.
     */
    private PreferencesActivity openSettings() {
        return openSettings(AppHost.launchMain());
    }

    /**
     * Stores the controller so tearDown closes it, then switches to the settings tab. The cast
     * fails with ClassCastException if Main shows another tab after AppHost.idle(100).
     */
    private PreferencesActivity openSettings(ActivityController<Main> launched) {
        controller = launched;
        main = controller.get();
        main.findViewById(R.id.ustawieniaMenuBtn).performClick();
        AppHost.idle(100);
        return (PreferencesActivity) main.getCurrentActivity();
    }

    /** Taps the preference's row in the settings list, as the user does. */
    private static void tap(PreferencesActivity pa, String key) {
        // Rows are matched by identity against findPreference, so only a row whose adapter item is
        // that very Preference object counts.
        ListView list = pa.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pa.findPreference(key)) {
                // A null view still sends the click through the list's item-click path, with the
                // adapter's id for that position, as a user tap does.
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        // Reached when no row matches, for example when the preference is gated off the screen or
        // the key is misspelt.
        fail("no row " + key);
    }

    /**
     * Same adapter scan as tap, but it reports absence as false instead of failing, for the gating
     * checks.
     */
    private static boolean shown(PreferencesActivity pa, String key) {
        ListAdapter adapter = pa.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pa.findPreference(key)) return true;
        }
        return false;
    }

    /**
     * Returns the class name of the next intent the app started, or null if none. Each call takes
     * one recorded intent off Robolectric's queue.
     */
    private String restartedActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void themeSwitchesRestartTheApp() {
        PreferencesActivity pa = openSettings();
        // Drops intents recorded while Main and the settings tab opened, so restartedActivity sees
        // only what the taps start.
        shadowOf(app).clearNextStartedActivities();

        tap(pa, "alternative_interface_colors_updated");
        // Each theme switch must start its own ProcessPhoenix intent, because the second
        // restartedActivity call needs a second recorded intent.
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", restartedActivity());
        assertTrue(myPrefs.getBoolean("alternative_interface_colors_updated", false));

        tap(pa, "dark_mode");
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", restartedActivity());
        assertTrue(myPrefs.getBoolean("dark_mode", false));
        assertTrue(Main.darkMode);
    }

    @Test
    public void unitAndOrderReachMainAndMyPrefsAndTheServerChoiceIsKept() {
        // Stored before launch so the test can check that changing unit and order leaves this
        // earlier server choice intact in both myPrefs and Main.testsServer.
        PrefsHelper.setTestsServer(app, "2"); // picked on the start tab
        PreferencesActivity pa = openSettings();

        tap(pa, "unit");
        // The unit preference opens a list dialog. Row 0 is stored as the string "0" in myPrefs
        // and read by Main as 0L.
        ListView units = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        units.performItemClick(null, 0, 0); // kbps
        assertEquals(0L, Main.unit);
        assertEquals("0", myPrefs.getString("unit", null));

        // A checkbox row: starting from false, one tap turns it on both in Main and in myPrefs.
        tap(pa, "reverse_test_order");
        assertTrue(Main.reverseTestOrder);
        assertTrue(myPrefs.getBoolean("reverse_test_order", false));

        assertEquals("2", myPrefs.getString("tests_server", null));
        assertEquals("2", Main.testsServer);
    }

    @Test
    public void monitoringAndCrowdTogglesScheduleAndCancelTheirJobs() {
        // Without the accepted privacy notice, turning monitoring on schedules nothing (see
        // entriesAndSwitchesFollowTheirGates), so the notice is accepted first.
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);
        // Both switches start off, so the first tap on each turns it on and the second turns it
        // off.
        myPrefs.edit().putBoolean("background_monitoring_new", false).putBoolean("crowd_testing_new", false).commit();
        PreferencesActivity pa = openSettings();
        assertNull(jobs.getPendingJob(0));
        assertNull(jobs.getPendingJob(1));

        tap(pa, "background_monitoring_new");
        JobInfo mesh = jobs.getPendingJob(0);
        assertEquals(MeshJobSchedulerService.class.getName(), mesh.getService().getClassName());
        // The interval prefs are in seconds and the job latency is in milliseconds. For example,
        // an interval of 900 must give a minimum latency of 900000.
        assertEquals(PrefsHelper.getMeshInterval(app) * 1000L, mesh.getMinLatencyMillis());
        assertTrue(myPrefs.getBoolean("background_monitoring_new", false));

        tap(pa, "crowd_testing_new");
        JobInfo crowd = jobs.getPendingJob(1);
        assertEquals(BackgroundTestJobSchedulerService.class.getName(), crowd.getService().getClassName());
        assertEquals(PrefsHelper.getCrowdInterval(app) * 1000L, crowd.getMinLatencyMillis());

        // Turning a switch off must cancel its pending job, not only clear the pref.
        tap(pa, "background_monitoring_new");
        assertNull(jobs.getPendingJob(0));
        tap(pa, "crowd_testing_new");
        assertNull(jobs.getPendingJob(1));
        assertFalse(myPrefs.getBoolean("crowd_testing_new", true));
    }

    @Test
    public void serverSearchIgnoresAccentsAndThePickIsStored() {
        PrefsHelper.setPrivacyPolicyDialogShown(app, true); // the connection check fills Main.serverList
        // The connected launch runs the start tab's connection check, which loads three servers
        // into Main.serverList.
        PreferencesActivity pa = openSettings(AppHost.launchMainConnected());
        assertEquals(3, Main.serverList.size());

        tap(pa, "tests_server");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(android.R.id.list);
        // The dialog lists one row more than Main.serverList: the autoselect entry at position 0.
        assertEquals(4, list.getAdapter().getCount());
        ((EditText) dialog.findViewById(R.id.customListServerSearchEdt)).setText("krakow");
        // The search folds accents, so "krakow" matches "Kraków", and the autoselect row survives
        // the filter.
        assertEquals(2, list.getAdapter().getCount()); // autoselect stays, with "Loopback Kraków"
        ServerOption found = (ServerOption) list.getAdapter().getItem(1);
        assertEquals("Loopback Kraków", found.getCity());

        // Picking a row closes the dialog and stores that server's id in prefs and in Main, and
        // flags the selection as changed.
        shadowOf(list).performItemClick(1);
        assertFalse(dialog.isShowing());
        assertEquals("2", PrefsHelper.getTestsServer(app));
        assertEquals("2", Main.testsServer);
        assertTrue(BradeTecApp.serverSelectionChanged);
    }

    @Test
    public void privacyPolicyOpensThePolicyPage() {
        PreferencesActivity pa = openSettings();
        // Drops earlier intents so only the one started by the privacy tap is read.
        shadowOf(app).clearNextStartedActivities();
        tap(pa, "privacy_policy");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.company.example/policy/", view.getDataString());
    }

    @Test
    public void removeAdsDialogLaterPurchaseAndVote() {
        PreferencesActivity pa = openSettings();

        tap(pa, "remove_ads_now");
        Dialog feedback = ShadowDialog.getLatestDialog();
        // The buttons are tried in this order because "later" and purchase leave the preference
        // listed, while the vote button removes it.
        feedback.findViewById(R.id.no_feedback_dialog_btn).performClick();   // later
        assertFalse(feedback.isShowing());
        assertTrue(PrefsHelper.getFeedbackDialogShown(app));

        tap(pa, "remove_ads_now");
        feedback = ShadowDialog.getLatestDialog();
        // With billing unavailable, only the pending ad timer is set. Refreshing purchases leaves
        // unusedCounter at 0, and the vote flag stays false.
        feedback.findViewById(R.id.purchase_feedback_dialog_btn).performClick();   // billing unavailable: nothing bought
        assertFalse(feedback.isShowing());
        assertTrue(Main.pendingAdTimer);
        Main.tracker.refreshPurchases();
        assertEquals(0, BradeTecApp.unusedCounter);
        assertFalse(PrefsHelper.getVoteAndRemoveClicked(app));

        tap(pa, "remove_ads_now");
        feedback = ShadowDialog.getLatestDialog();
        feedback.findViewById(R.id.yes_feedback_dialog_btn).performClick();   // vote and remove
        // Lets posted work run so the ad view is hidden and the thank-you dialog is up before the
        // checks.
        AppHost.idle(0);
        assertFalse(feedback.isShowing());
        assertTrue(PrefsHelper.getVoteAndRemoveClicked(app));
        assertTrue(Main.adHidden);
        assertEquals(View.GONE, main.findViewById(R.id.main_ad).getVisibility());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.no_ads_rate_btn)); // thank-you dialog
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After a vote the remove-ads preference is taken out of the screen, so findPreference
        // returns null.
        assertNull(pa.findPreference("remove_ads_now"));
    }

    /** On a Polish device the login entry is listed; a tap on it opens the dialog. */
    private Dialog login(PreferencesActivity pa, String email, String password, int expectedToast) {
        // Fills both fields and clicks login, then waits up to 30000 for a toast whose toastText
        // child carries the expected string. The toast uses a custom view, which is why its text
        // is read from that child.
        tap(pa, "login_preference");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_dialog_email_edt)).setText(email);
        ((EditText) dialog.findViewById(R.id.login_dialog_password_edt)).setText(password);
        dialog.findViewById(R.id.login_dialog_login_btn).performClick();
        String expected = app.getString(expectedToast);
        assertTrue(AppHost.idleUntil(() -> ShadowToast.getLatestToast() != null && expected.equals(((TextView)
                ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString()), 30000));
        // Returned so callers can check whether the result closed the dialog: success closes it,
        // and a failed login leaves it open.
        return dialog;
    }

    @Test
    @Config(qualifiers = "pl")
    public void loginWithGoodCredentialsStoresIdAndEmail() {
        PreferencesActivity pa = openSettings();
        Dialog dialog = login(pa, "tester@example.com", "secret", R.string.login_success_txt);
        // The login pref holds the id and the email joined by a semicolon. The title shows the
        // after-login text, a colon and the email.
        assertEquals("1001;tester@example.com", PrefsHelper.getLoginPreference(app));
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.after_login_description_txt) + ": tester@example.com", pa.loginPreference.getTitle());
        assertTrue(server.received("login").get(0).contains("tester@example.com"));
    }

    @Test
    @Config(qualifiers = "pl")
    public void loginWithBadCredentialsStoresNothing() {
        PreferencesActivity pa = openSettings();
        Dialog dialog = login(pa, "tester@example.com", "wrong", R.string.login_error1_txt);
        // A failed login leaves the pref empty, the same value that logout writes.
        assertEquals("", PrefsHelper.getLoginPreference(app));
        assertTrue(dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "pl")
    public void logoutConfirmedClearsTheLogin() {
        // Pre-set in the stored format, so the screen opens logged in and the tap shows the logout
        // confirmation rather than the login dialog.
        PrefsHelper.setLoginPreference(app, "1001;tester@example.com");
        PreferencesActivity pa = openSettings();
        assertEquals(app.getString(R.string.after_login_description_txt) + ": tester@example.com", pa.loginPreference.getTitle());
        tap(pa, "login_preference");
        Dialog logout = ShadowDialog.getLatestDialog();
        assertNotNull(logout.findViewById(R.id.logout_confirmation_dialog_yes_btn));
        logout.findViewById(R.id.logout_confirmation_dialog_yes_btn).performClick();
        assertFalse(logout.isShowing());
        assertEquals("", PrefsHelper.getLoginPreference(app));
        assertEquals(app.getString(R.string.login_txt), pa.loginPreference.getTitle());
    }

    @Test
    public void logsScreenShowsTheLogAndClearEmptiesIt() throws Exception {
        // Verbose logging gates both whether appendLog writes the file and whether the logs row is
        // listed.
        BradeTecApp.verboseLogging = true;
        NetworkInfoCollector.appendLog(app, "crowd job ran", "fp_background_tests_logfile.txt");
        PreferencesActivity pa = openSettings();

        tap(pa, "logs_preference");
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Robolectric only records started intents, so LogsActivity is built by hand from the
        // intent the tap produced.
        ActivityController<LogsActivity> logsController = Robolectric.buildActivity(LogsActivity.class, intent).setup();
        LogsActivity logs = logsController.get();
        EditText text = logs.findViewById(R.id.logs_edittext);
        assertTrue(text.getText().toString().contains("crowd job ran"));

        logs.findViewById(R.id.logs_clear_btn).performClick();
        assertEquals("", text.getText().toString());
        // Clearing must empty the file on disk as well as the text field.
        assertEquals("", NetworkInfoCollector.readFile(app, "fp_background_tests_logfile.txt"));
        logsController.pause(); // stops its refresh timer
    }

    @Test
    public void entriesAndSwitchesFollowTheirGates() {
        // without the privacy notice accepted, switching monitoring on schedules nothing
        myPrefs.edit().putBoolean("background_monitoring_new", false).putInt("showads", 0).commit();
        PreferencesActivity pa = openSettings();
        tap(pa, "background_monitoring_new");
        // The switch value still reaches Main; the privacy gate only blocks the scheduling.
        assertTrue(Main.backgroundMonitoring);
        assertNull(jobs.getPendingJob(0));

        // logs need verbose logging, manage purchases an owned subscription, remove-ads showads 1, login "pl"
        assertFalse(shown(pa, "logs_preference"));
        assertFalse(shown(pa, "manage_purchases"));
        assertFalse(shown(pa, "remove_ads_now"));
        assertTrue(shown(pa, "alternative_interface_colors_updated"));
        assertFalse(shown(pa, "login_preference")); // listed on Polish devices only
    }

    @Test
    public void prefsRulesTheAppReliesOn() {
        // a duration the server sent as 0 (or never sent) reads as the caller's default
        PrefsHelper.setIntPref(app, 0, "user_time_dl");
        // A stored 0 counts as unset, so the caller's default of 11 comes back; any other value,
        // here 4, is returned as stored.
        assertEquals(11, PrefsHelper.getIntOrDefault(app, "user_time_dl", 11));
        PrefsHelper.setIntPref(app, 4, "user_time_dl");
        assertEquals(4, PrefsHelper.getIntOrDefault(app, "user_time_dl", 11));
        // an owned VIP product fills the VIP counter
        BradeTecApp.unusedCounter = 2;
        // A non-zero unusedCounter (2 here) makes getVipCounter report 15, and zero makes it
        // report 0.
        assertEquals(15, PrefsHelper.getVipCounter(app));
        BradeTecApp.unusedCounter = 0;
        assertEquals(0, PrefsHelper.getVipCounter(app));
        // the accent (dark) colours stay until the alternative colours are applied, and with dark mode
        assertTrue(PrefsHelper.getUseDarkTheme(app));
        myPrefs.edit().putBoolean("alternative_interface_colors_updated", true).commit();
        assertFalse(PrefsHelper.getUseDarkTheme(app));
        myPrefs.edit().putBoolean("dark_mode", true).commit();
        assertTrue(PrefsHelper.getUseDarkTheme(app));
        // the cleaner tab shows a tests limit of -1 (no limit) as 100
        PrefsHelper.setTestSchedulerTestsLimit(app, -1);
        // Main is launched only after the limit is stored, so the cleaner tab reads -1 on its
        // first display.
        controller = AppHost.launchMain();
        main = controller.get();
        main.findViewById(R.id.cleanerMenuBtn).performClick();
        AppHost.idle(100);
        TextView limit = main.getCurrentActivity().findViewById(R.id.schedulerOption3Txt);
        // The spaces around 100 keep a longer number from matching; the actual text serves as the
        // failure message.
        assertTrue(limit.getText().toString(), limit.getText().toString().contains(" 100 "));
    }
}
