/*
 * Robolectric test of LogsActivity. It writes one line to each of three log files with
 * NetworkInfoCollector.appendLog, builds the activity, and clicks reload three times, checking the
 * header and text each time. It then appends another line and waits for the periodic refresh to
 * show it. tearDown pauses the activity and resets BradeTecApp.verboseLogging, a static that would
 * otherwise carry over into later tests.
 */
package net.bradetec.android;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.bradetec.android.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** LogsActivity: Reload steps through the three log files, the 3 s refresh shows new lines. */
@RunWith(RobolectricTestRunner.class)
public class LogsScreenTest {
    private ActivityController<LogsActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause(); // stops its refresh timer
        BradeTecApp.verboseLogging = false;
    }

    @Test
    public void reloadStepsThroughTheLogsAndTheRefreshShowsNewLines() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the appends and reset in tearDown.
        BradeTecApp.verboseLogging = true;
        NetworkInfoCollector.appendLog(app, "crowd line", "fp_background_tests_logfile.txt");
        NetworkInfoCollector.appendLog(app, "mesh line", "fp_mesh_logfile.txt");
        NetworkInfoCollector.appendLog(app, "other line", "fp_other_logfile.txt");
        controller = Robolectric.buildActivity(LogsActivity.class, new Intent(app, LogsActivity.class)).setup();
        LogsActivity logs = controller.get();
        EditText text = logs.findViewById(R.id.logs_edittext);
        TextView header = logs.findViewById(R.id.logs_header_txt);

        // The files, in the order that successive reload clicks show them after setup.
        String[] files = {"fp_mesh_logfile.txt", "fp_other_logfile.txt", "fp_background_tests_logfile.txt"};
        String[] lines = {"mesh line", "other line", "crowd line"};
        for (int i = 0; i < 3; i++) {
            logs.findViewById(R.id.logs_reload_btn).performClick();
            assertEquals(files[i], header.getText().toString());
            // Each file holds exactly one entry, ending in " | " plus its line and a newline.
            assertTrue(text.getText().toString(), text.getText().toString().endsWith(" | " + lines[i] + "\n"));
            assertEquals(1, text.getText().toString().split("\n").length);
        }

        NetworkInfoCollector.appendLog(app, "new crowd line", "fp_background_tests_logfile.txt");
        // After the third click the background-tests file is on screen, so the new line must
        // appear there. The wait allows up to 15000 on the host clock, well beyond the 3 s
        // refresh.
        assertTrue(AppHost.idleUntil(() -> text.getText().toString().contains("new crowd line"), 15000));
    }
}
