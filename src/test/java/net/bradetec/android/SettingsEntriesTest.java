package net.bradetec.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.bradetec.android.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Settings entries of GAPS §12.4 that SettingsTabTest leaves: server search, privacy policy, remove ads, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEntriesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private Main main;

    @Before
    public void setUp() {
        Main.history.clear();
        Main.adHidden = false;
        Main.pendingAdTimer = false;
        BradeTecApp.unusedCounter = 0;
        BradeTecApp.socketOpen = false;
        BradeTecApp.pendingUpload = false;
        server = AppHost.startServer();
        AppHost.grantPermissions();
    }

    @After
    public void tearDown() {
        server.stop();
        Main.adHidden = false;
        Main.pendingAdTimer = false;
        BradeTecApp.uploadSuspended = false;
    }

    private PreferencesActivity openSettings() {
        main = AppHost.launchMain().get();
        main.findViewById(R.id.ustawieniaMenuBtn).performClick();
        AppHost.idle(100);
        return (PreferencesActivity) main.getCurrentActivity();
    }

    /** Taps the preference's row in the settings list, as the user does. */
    private static void tap(PreferencesActivity pa, String key) {
        ListView list = pa.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pa.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        fail("no row " + key);
    }

    @Test
    public void serverSearchIgnoresAccentsAndThePickIsStored() {
        PrefsHelper.setPrivacyPolicyDialogShown(app, true); // lets the connection check fill Main.history
        PreferencesActivity pa = openSettings();
        assertTrue(AppHost.idleUntil(() -> Main.history.size() == 3 && !BradeTecApp.socketOpen, 15000));

        tap(pa, "tests_server");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(android.R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        ((EditText) dialog.findViewById(R.id.customListServerSearchEdt)).setText("krakow");
        assertEquals(2, list.getAdapter().getCount()); // autoselect stays, with "Loopback Kraków"
        ServerOption found = (ServerOption) list.getAdapter().getItem(1);
        assertEquals("Loopback Kraków", found.getCity());

        shadowOf(list).performItemClick(1);
        assertFalse(dialog.isShowing());
        assertEquals("2", PrefsHelper.getTestsServer(app));
        assertEquals("2", Main.testsServer);
        assertTrue(BradeTecApp.uploadSuspended);
    }

    @Test
    public void privacyPolicyOpensThePolicyPage() {
        PreferencesActivity pa = openSettings();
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
        feedback.findViewById(R.id.no_feedback_dialog_btn).performClick();   // later
        assertFalse(feedback.isShowing());
        assertTrue(PrefsHelper.getFeedbackDialogShown(app));

        tap(pa, "remove_ads_now");
        feedback = ShadowDialog.getLatestDialog();
        feedback.findViewById(R.id.purchase_feedback_dialog_btn).performClick();   // billing unavailable: nothing bought
        assertFalse(feedback.isShowing());
        assertTrue(Main.pendingAdTimer);
        Main.tracker.refreshPurchases();
        assertEquals(0, BradeTecApp.unusedCounter);
        assertFalse(PrefsHelper.getVoteAndRemoveClicked(app));

        tap(pa, "remove_ads_now");
        feedback = ShadowDialog.getLatestDialog();
        feedback.findViewById(R.id.yes_feedback_dialog_btn).performClick();   // vote and remove
        AppHost.idle(0);
        assertFalse(feedback.isShowing());
        assertTrue(PrefsHelper.getVoteAndRemoveClicked(app));
        assertTrue(Main.adHidden);
        assertEquals(View.GONE, main.findViewById(R.id.main_ad).getVisibility());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.no_ads_rate_btn)); // thank-you dialog
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(pa.findPreference("remove_ads_now"));
    }

    @Test
    public void logoutConfirmedClearsTheLogin() {
        PrefsHelper.setLoginPreference(app, "1001;tester@example.com");
        PreferencesActivity pa = openSettings();
        // the login entry is listed only for language "pl" (this build has "en"); its own click listener acts
        pa.loginPreference.getOnPreferenceClickListener().onPreferenceClick(pa.loginPreference);
        Dialog logout = ShadowDialog.getLatestDialog();
        assertNotNull(logout.findViewById(R.id.logout_confirmation_dialog_yes_btn));
        logout.findViewById(R.id.logout_confirmation_dialog_yes_btn).performClick();
        assertFalse(logout.isShowing());
        assertEquals("", PrefsHelper.getLoginPreference(app));
        assertEquals(app.getString(R.string.login_txt), pa.loginPreference.getTitle());
    }
}
