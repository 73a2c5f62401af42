/*
 * Robolectric tests of PermissionsActivity's steps and the preferences and results they leave
 * behind. Each permission request is recorded by Robolectric as an activity started for result.
 * answer checks its request code and permission names, then replies with the REQUEST_PERMISSIONS
 * extras that Activity routes to onRequestPermissionsResult. The full flow is started from the
 * very intent Main launches with request code 54274. A StandInServer runs for each test.
 */
package net.bradetec.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import net.bradetec.android.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.StandInServer;

/** PermissionsActivity: location → phone → background → privacy; the notifications-only variant. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsFlowTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The system's permission screen answers the activity's request: all granted or all denied. */
    private void answer(PermissionsActivity pa, int requestCode, boolean grant, String... expected) {
        // Fails with a null dereference if the activity did not ask.
        ShadowActivity.IntentForResult asked = shadowOf(pa).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // The names must come in exactly the order the activity requested them.
        assertEquals(Arrays.asList(expected), Arrays.asList(names));
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The results array only reaches the callback. Granting on the shadow as well keeps later
        // permission checks in step with the answer.
        if (grant) shadowOf(app).grantPermissions(names);
        shadowOf(pa).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private static boolean visible(PermissionsActivity pa, int id) {
        return pa.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private PermissionsActivity startAsMainActivityDoes() {
        // Main starts the permissions screen for result from its current hosted activity. Building
        // from that same intent keeps any extras Main added.
        Main main = AppHost.launchMain().get();
        ShadowActivity.IntentForResult started = shadowOf(main.getCurrentActivity()).getNextStartedActivityForResult();
        assertEquals(54274, started.requestCode);
        return Robolectric.buildActivity(PermissionsActivity.class, started.intent).setup().get();
    }

    @Test
    public void grantingWalksLocationPhoneBackgroundAndPrivacy() {
        PermissionsActivity pa = startAsMainActivityDoes();
        assertTrue(visible(pa, R.id.permissions_content));

        pa.findViewById(R.id.permissions_accept_btn).performClick();
        answer(pa, 1, true, FINE, COARSE);
        // After location is granted, the phone request follows without another click.
        answer(pa, 2, true, PHONE);
        assertTrue(visible(pa, R.id.permissions_maps_content));

        pa.findViewById(R.id.permissions_maps_accept_btn).performClick();
        // Accepting the location-hints dialog triggers the background-location request.
        ShadowDialog.getLatestDialog().findViewById(R.id.location_hints_accept_btn).performClick();
        answer(pa, 3, true, BACKGROUND);
        assertTrue(visible(pa, R.id.permissions_privacy_content));
        // The activity stays open until the privacy step is accepted.
        assertFalse(pa.isFinishing());

        pa.findViewById(R.id.permissions_privacy_accept_btn).performClick();
        assertTrue(PrefsHelper.getPrivacyPolicyDialogShown(app));
        assertTrue(pa.isFinishing());
    }

    @Test
    public void notificationsOnlyAnswers5123() {
        Intent intent = new Intent(app, PermissionsActivity.class).putExtra("only_notifications_permission", 1);
        PermissionsActivity pa = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        // In the notifications-only variant the main content is hidden and request 4 is already
        // waiting for an answer.
        assertFalse(visible(pa, R.id.permissions_content));

        answer(pa, 4, false, Manifest.permission.POST_NOTIFICATIONS);
        // Even when the permission is denied, the activity returns 5123 and finishes.
        assertEquals(5123, shadowOf(pa).getResultCode());
        assertTrue(pa.isFinishing());
    }

    @Test
    public void denialsTurnMonitoringOffAndOpenAppSettingsOnTheSecondVisit() {
        PermissionsActivity pa = startAsMainActivityDoes();
        pa.findViewById(R.id.permissions_accept_btn).performClick();
        answer(pa, 1, true, FINE, COARSE);
        answer(pa, 2, true, PHONE);
        pa.findViewById(R.id.permissions_maps_deny_btn).performClick();
        // Denying background access switches monitoring off both in the stored preference and in
        // Main's static flag, then moves on to the privacy step.
        assertFalse(PrefsHelper.getBackgroundMonitoringNew(app));
        assertFalse(Main.backgroundMonitoring);
        assertTrue(visible(pa, R.id.permissions_privacy_content));
        pa.findViewById(R.id.permissions_privacy_accept_btn).performClick();

        // later visits with the phone permission permanently denied: remembered first, app settings second
        shadowOf(app).denyPermissions(PHONE);
        for (int visit = 1; visit <= 2; visit++) {
            // A fresh launch without extras. Location is still granted, so only the phone
            // permission is asked for, with code 2.
            pa = Robolectric.buildActivity(PermissionsActivity.class, new Intent(app, PermissionsActivity.class)).setup().get();
            pa.findViewById(R.id.permissions_accept_btn).performClick();
            answer(pa, 2, false, PHONE);
            assertTrue(pa.isFinishing());
            Intent next = shadowOf(pa).getNextStartedActivity();
            // The first denied visit opens nothing. The second opens the app-details settings
            // screen.
            assertEquals(visit == 2, next != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.getAction()));
        }
        // The flag records that app settings were opened.
        assertTrue(PrefsHelper.getAppSettingsShown(app));
    }
}
