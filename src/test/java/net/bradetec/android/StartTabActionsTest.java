package net.bradetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * The start tab's actions after and during a test, and Main's own: provider vote, feedback dialog,
 * restart, close, minimize, header link. Not reached here: the fire banner (needs config fire=1; the stand-in answers its
 * data file, fire 0, and offers no way to change it) and the dialog's purchase button (never shown, see below).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTabActionsTest {

    private static final int BUFFER_KB = DownloadTask.bufferKb;
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ActivityController<Main> controller;
    private Main main;
    private MainActivity tab;

    @Before
    public void setUp() {
        Main.serverList.clear();
        Main.adHidden = false;
        BradeTecApp.testInProgress = false;
        BradeTecApp.testMinimized = false;
        BradeTecApp.serverCheckInProgress = false;
        server = AppHost.startServer();
        AppHost.grantPermissions();
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);
        controller = AppHost.launchMainConnected();
        main = controller.get();
        tab = (MainActivity) main.getCurrentActivity();
        Shadows.shadowOf(app).clearNextStartedActivities();   // only what the test's clicks start counts
    }

    @After
    public void tearDown() {
        DownloadTask.bufferKb = BUFFER_KB;
        AppHost.close(controller);
        server.stop();
    }

    private View view(int id) {
        return tab.findViewById(id);
    }

    /**
     * Clicks start, waits until download bytes flow (the test is mid-download). The download keeps its first workers:
     * a worker added while it runs clears the stop flag (DownloadTask's constructor), which would race the stop under test.
     */
    private void startAndReachDownload() {
        DownloadTask.bufferKb = Integer.MAX_VALUE;
        view(R.id.startButton).performClick();
        assertTrue(AppHost.idleUntil(() -> BradeTecApp.testInProgress && DownloadTask.bytesTotal > 0
                && !DownloadTask.stopped, 30000));
    }

    /** Clicks start and waits for the summary, the stats request and the first feedback dialog. */
    private Dialog runTestUntilFeedback() {
        view(R.id.startButton).performClick();
        assertTrue(AppHost.idleUntil(() -> server.received("stats").size() == 1
                && view(R.id.afterTestButtons).getVisibility() == View.VISIBLE, 60000));
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000));
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertNotNull(feedback.findViewById(R.id.no_feedback_dialog_btn));
        return feedback;
    }

    @Test
    public void providerRatingIsSentAsAVote() throws Exception {
        Dialog feedback = runTestUntilFeedback();
        feedback.findViewById(R.id.no_feedback_dialog_btn).performClick();
        assertFalse(feedback.isShowing());
        // the app reads the stats answer after the server has logged the request
        TextView prompt = (TextView) view(R.id.providerRatingTxt);
        assertTrue(AppHost.idleUntil(() -> prompt.getText().toString().equals("Rate your provider:\nLoopback Telecom"), 15000));
        assertEquals(View.VISIBLE, view(R.id.rateProviderLayout).getVisibility());

        SimpleRatingBar bar = (SimpleRatingBar) view(R.id.providerRatingBar);
        assertTrue(bar.getWidth() > 0);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1);  // the fifth star
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1);
        assertTrue(AppHost.idleUntil(() -> server.received("vote").size() == 1 && bar.isIndicator(), 30000));
        JSONObject vote = new JSONObject(server.received("vote").get(0));
        assertEquals(1, vote.getInt("stat_id"));
        assertEquals("Loopback Telecom", vote.getString("isp"));
        assertEquals(5, vote.getInt("vote"));
        assertEquals("Thank you for your rating!", prompt.getText().toString());
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * In the foreground app_is_working is set, so the status timer hides the ads about 2.5 s after the resume
     * (MA ConnectionStatusTimer): the dialog after a test is always the rate-only one, its purchase button gone.
     */
    @Test
    public void firstFeedbackDialogRatesTheAppInTheStore() {
        Dialog feedback = runTestUntilFeedback();
        assertEquals("Rate", ((TextView) feedback.findViewById(R.id.yes_feedback_dialog_btn)).getText().toString());
        assertEquals(View.GONE, feedback.findViewById(R.id.purchase_feedback_dialog_btn).getVisibility());
        assertTrue(PrefsHelper.getFeedbackDialogShown(app));
        feedback.findViewById(R.id.yes_feedback_dialog_btn).performClick();
        assertFalse(feedback.isShowing());
        Intent store = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=net.bradetec.android", store.getDataString());
        assertEquals(-1, PrefsHelper.getTestsCounter(app));  // no further feedback dialogs
    }

    @Test
    public void restartButtonRunsANewTestOnceTheDialogIsGone() {
        int serverLists = server.received("servers").size();
        Dialog feedback = runTestUntilFeedback();
        view(R.id.restartButton).performClick();  // refused while a dialog is up
        AppHost.idle(100);
        assertFalse(BradeTecApp.testInProgress);
        assertEquals(View.VISIBLE, view(R.id.afterTestButtons).getVisibility());

        feedback.findViewById(R.id.no_feedback_dialog_btn).performClick();
        AppHost.idle(2000);  // the status timer ticks every 500 ms; no connection check follows a test
        assertEquals(serverLists, server.received("servers").size());
        assertEquals(app.getString(R.string.testAgainTxt), ((TextView) view(R.id.restartButton)).getText().toString());
        view(R.id.restartButton).performClick();
        AppHost.idle(100);
        assertTrue(BradeTecApp.testInProgress);
        assertEquals(View.GONE, view(R.id.afterTestButtons).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.speedInfo).getVisibility());
        assertEquals("Testing…", ((TextView) main.findViewById(R.id.header_txt)).getText().toString());
        assertTrue(AppHost.idleUntil(() -> server.received("stats").size() == 2
                && view(R.id.afterTestButtons).getVisibility() == View.VISIBLE, 60000));
        assertEquals(2, server.received("mresult").size());
    }

    @Test
    public void closeButtonStopsARunningTest() {
        startAndReachDownload();
        View close = main.findViewById(R.id.close_btn);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        AppHost.idle(1000);
        long bytes = DownloadTask.bytesTotal;
        AppHost.idle(1000);
        assertEquals(bytes, DownloadTask.bytesTotal);  // the download workers have stopped
        assertTrue(DownloadTask.stopped && UploadWorker.stopRequested && LatencyTest.cancelled);
        assertFalse(BradeTecApp.testInProgress);
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.beforeTestLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.startButton).getVisibility());
        assertTrue(server.received("mresult").isEmpty());
    }

    @Test
    public void pausingMinimizesARunningTestAndResumeMarksTheAppWorking() {
        BradeTecApp.verboseLogging = true;  // the log file is written in debug mode only
        try {
            assertTrue(PrefsHelper.getAppIsWorking(app));
            startAndReachDownload();
            controller.pause();
            assertFalse(PrefsHelper.getAppIsWorking(app));
            assertFalse(BradeTecApp.testInProgress);
            assertTrue(BradeTecApp.testMinimized);
            assertTrue(DownloadTask.stopped && UploadWorker.stopRequested && LatencyTest.cancelled);
            File log = new File(app.getFilesDir(), "fp_other_logfile.txt");
            assertTrue(readLog(log).contains("| --- TEST MINIMIZED ---"));
            // the minimized download ends early: it is logged, and no upload follows
            assertTrue(AppHost.idleUntil(() -> readLog(log).contains("--- TEST MINIMIZED, DOWNLOAD LENGTH: "), 20000));
            assertTrue(AppHost.idleUntil(() -> view(R.id.beforeTestLayout).getVisibility() == View.VISIBLE, 15000));
            assertTrue(UploadWorker.stopRequested);
            assertTrue(server.received("mresult").isEmpty());
            controller.resume();
            assertTrue(PrefsHelper.getAppIsWorking(app));
        } finally {
            BradeTecApp.verboseLogging = false;
        }
    }

    private static String readLog(File log) {
        try {
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void headerImageOpensTheSite() {
        main.findViewById(R.id.header_img).performClick();
        Intent site = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.speedcheck.example", site.getDataString());
    }
}
