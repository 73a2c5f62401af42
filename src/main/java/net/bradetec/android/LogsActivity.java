/*
 * Shows one of three log files in an editable text box: background tests, mesh, and other.
 * logFileIndex modulo 3 selects which file the header, the reload and the clear action all use.
 * The next button advances the index and reloads at once, and the clear button empties both the
 * selected file and the box. While the activity is resumed, a LogRefresher timer reloads the
 * current file every 3 seconds on the UI thread. onPause stops it through the static
 * activityVisible flag and the timer, and onResume starts a fresh one.
 */
package net.bradetec.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class LogsActivity extends Activity {
    /**
     * Static so the timer task, which runs on the Timer's own thread, can check it. It is written
     * in onPause and onResume.
     */
    private static boolean activityVisible;
    /**
     * Only the most recent refresher is tracked. onResume replaces it, which is why onPause must
     * cancel it first.
     */
    private static LogsActivity.LogRefresher refresher;

    /**
     * Grows with each press and is only ever used modulo 3. For example, 4 % 3 = 1 selects the
     * mesh log.
     */
    int logFileIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set theme and layout
        if (PrefsHelper.getDarkMode(getApplicationContext())) {
            // set to dark theme
            setTheme(R.style.BradeTecThemeDark);
        } else {
            // set to light theme - is user alternative interface selected?
            if (!PrefsHelper.getAlternativeInterfaceColorsUpdated(getApplicationContext())) {
                // original
                setTheme(R.style.BradeTecThemeAlternative);
            } else {
                // alternative
                setTheme(R.style.BradeTecTheme);
            }
        }
        setContentView(R.layout.activity_logs);

        // the edit text
        final EditText editText = findViewById(R.id.logs_edittext);

        // the two buttons
        Button nextLogBtn = findViewById(R.id.logs_reload_btn);
        final Button clearBtn = findViewById(R.id.logs_clear_btn);

        // txt filename header
        final TextView logFilename = findViewById(R.id.logs_header_txt);

        // setup the listeners
        if (nextLogBtn != null) {
            nextLogBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logFileIndex++;
                    // Reloads immediately instead of waiting up to 3 seconds for the next timer
                    // tick.
                    editText.setText(loadCurrentLog());
                }
            });
        }
        if (clearBtn != null) {
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clear the relevant log from file
                    if (logFileIndex % 3 == 0) {
                        NetworkInfoCollector.clearLog(LogsActivity.this, "fp_background_tests_logfile.txt");
                    } else if (logFileIndex % 3 == 1) {
                        NetworkInfoCollector.clearLog(LogsActivity.this, "fp_mesh_logfile.txt");
                    } else if (logFileIndex % 3 == 2) {
                        NetworkInfoCollector.clearLog(LogsActivity.this, "fp_other_logfile.txt");
                    }
                    // clear text view
                    editText.setText("");
                }
            });
        }

        // load and display the logs
        String output = "";
        // logFileIndex is 0 at creation, so loading the background tests log matches the index the
        // buttons start from.
        try {
            if (logFilename != null) {
                logFilename.setText("fp_background_tests_logfile.txt");
            }
            output = NetworkInfoCollector.readFile(this, "fp_background_tests_logfile.txt");
        } catch (FileNotFoundException fileNotFoundException) {
            // do nothing
        }
        // If the file does not exist yet, output stays empty and the box is blanked.
        editText.setText(output);
    }

    @Override
    protected void onPause() {
        // The flag is cleared before cancelling, so a tick already in progress sees it and stops
        // the timer itself rather than posting another update.
        activityVisible = false;
        if (refresher != null) {
            refresher.timer.cancel();
        }
        super.onPause();
        // Passing 0, 0 suppresses the exit transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        activityVisible = true;
        // The first reload comes 500 ms after resume, then one every 3000 ms at a fixed rate.
        refresher = new LogsActivity.LogRefresher(500, 3000, LogsActivity.this); // start every 3 seconds
        super.onResume();
    }

    /**
     * Updates the header as a side effect, so it must run on the UI thread. Both of its callers
     * ensure that. It returns an empty string when the selected file is missing.
     */
    private String loadCurrentLog() {
        TextView logFilename = findViewById(R.id.logs_header_txt);
        if (logFileIndex % 3 == 0) {
            try {
                if (logFilename != null) {
                    logFilename.setText("fp_background_tests_logfile.txt");
                }
                return NetworkInfoCollector.readFile(this, "fp_background_tests_logfile.txt");
            } catch (FileNotFoundException fileNotFoundException) {
                // do nothing
            }
        } else if (logFileIndex % 3 == 1) {
            try {
                if (logFilename != null) {
                    logFilename.setText("fp_mesh_logfile.txt");
                }
                return NetworkInfoCollector.readFile(this, "fp_mesh_logfile.txt");
            } catch (FileNotFoundException fileNotFoundException) {
                // do nothing
            }
        } else if (logFileIndex % 3 == 2) {
            try {
                if (logFilename != null) {
                    logFilename.setText("fp_other_logfile.txt");
                }
                return NetworkInfoCollector.readFile(this, "fp_other_logfile.txt");
            } catch (FileNotFoundException fileNotFoundException) {
                // do nothing
            }
        }
        return "";
    }

    /**
     * Holds the activity through a WeakReference so the running timer does not keep a destroyed
     * activity in memory.
     */
    private static class LogRefresher {
        private final WeakReference activityRef;
        Timer timer;

        public LogRefresher(int delayMillis, int periodMillis, LogsActivity activity) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new RefreshTask(), delayMillis, periodMillis);
            activityRef = new WeakReference(activity);
        }

        private class RefreshTask extends TimerTask {
            @Override
            public void run() {
                // Every branch that cannot reach a visible activity cancels the timer, so the
                // timer ends itself once the activity is gone or hidden.
                if (activityRef != null) {
                    final LogsActivity activity = (LogsActivity) activityRef.get();
                    if (activity != null) { // we have the activity
                        if (activityVisible) {
                            // set log text
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EditText editText = activity.findViewById(R.id.logs_edittext);
                                    editText.setText(activity.loadCurrentLog());
                                }
                            });
                        } else {
                            // not active anymore, cancel timer
                            timer.cancel();
                        }
                    } else { // lost the activity, cancel timer
                        timer.cancel();
                    }
                } else { // lost the activity, cancel timer
                    timer.cancel();
                }
            }
        }
    }

}
