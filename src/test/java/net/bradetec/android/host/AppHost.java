package net.bradetec.android.host;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import net.bradetec.android.BradeTecApp;
import net.bradetec.android.BradetecApi;
import net.bradetec.android.Main;
import net.bradetec.android.MainActivity;
import net.bradetec.android.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The host's part shared by the start command and the tests: the stand-in server, the launch, the main loop. */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the stand-in server on free ports and points BradetecApi at it. */
    public static StandInServer startServer() {
        StandInServer server = StandInServer.start();
        System.setProperty("bradetec.api", server.baseUrl());
        BradetecApi.primaryApiUrl = BradetecApi.signalMapApiUrl = BradetecApi.downloadMapApiUrl = server.baseUrl();
        return server;
    }

    /** What the user grants on the permission screens. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Launches the LAUNCHER activity, Main, as the launcher would, and runs it to resumed. The start tab of an earlier
     * test is no longer on screen: its timers (kept in statics) end at their next tick once the tab is not visible, so
     * they do not run on into this test.
     */
    public static ActivityController<Main> launchMain() {
        ReflectionHelpers.setStaticField(MainActivity.class, "activityVisible", false);
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-")), 2500);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
        idle(500);
        return controller;
    }

    /**
     * launchMain (the privacy notice accepted), then waits until the start tab's connection check has shown the
     * stand-in's address and its server sort has ended: Main.serverList holds the stand-in's servers.
     */
    public static ActivityController<Main> launchMainConnected() {
        ActivityController<Main> controller = launchMain();
        TextView ip = controller.get().getCurrentActivity().findViewById(R.id.ipTxt);
        if (!idleUntil(() -> ip.getText().toString().equals("IP: 127.0.0.1") && !BradeTecApp.serverCheckInProgress, 30000)) {
            throw new AssertionError("no connection check: " + ip.getText());
        }
        return controller;
    }

    /** Closes a launch; a connection check under way ends here, not in the next test. */
    public static void close(ActivityController<Main> controller) {
        controller.pause();
        idleUntil(() -> !BradeTecApp.serverCheckInProgress, 30000);
        controller.stop().destroy();
    }

    /** Runs the main looper for about the given time, letting worker threads post to it. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
        }
        return condition.getAsBoolean();
    }
}
