/*
 * Runs a settings tab, hosted inside the Main tab activity, with two sections: a Wi-Fi refresh
 * that turns Wi-Fi off and on again, and a background-test scheduler whose options are stored
 * through PrefsHelper. onCreate wires click listeners that write preferences, open cached list
 * dialogs or start SchedulerTestService, while onResume repaints every summary text and checkbox
 * from the stored preferences and starts a WifiProgressTimer. That timer ticks every 100 ms on its
 * own thread and never touches views directly: it posts Bundle messages through sendTextUpdate and
 * sendVisibilityUpdate to two static Handlers, which apply them on the main thread to whichever
 * activity instance they currently hold weakly. The timer and the UI share the resumed and
 * wifiRestarting fields, and the timer reads resumed to stop itself after onPause.
 */
package net.bradetec.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Expects to be hosted by the Main tab activity, because onResume and openPreviousTab reach the
 * host's header, menu buttons and tab switching through getParent().
 */
public class CleanerActivity extends Activity {
    /**
     * Static, so one handler outlives each activity instance; onCreate either creates it or
     * rebinds it with setActivity, and since it is built on the main thread its messages are
     * handled there even when posted from the timer thread.
     */
    private static TextUpdateHandler textHandler;
    /**
     * Same create-or-rebind lifecycle as textHandler, but it carries visibility constants and the
     * waiting-progress step instead of text.
     */
    private static VisibilityHandler visibilityHandler;
    /**
     * Replaced by a new timer on every onResume; a timer cancels itself on a tick that finds
     * resumed false or its activity already collected.
     */
    private static WifiProgressTimer wifiProgressTimer;
    /**
     * True between onResume and onPause; the timer thread reads it to decide whether to keep
     * running.
     */
    private boolean resumed;
    /**
     * The three picker dialogs are built lazily by their show methods and reused while the
     * activity stays resumed; onPause dismisses and nulls them, so the next open rebuilds them
     * from the current preference and theme.
     */
    private Dialog frequencyDialog;
    private Dialog testsLimitDialog;
    private Dialog dataLimitDialog;
    /**
     * Rebuilt on each call to showBatteryOptimisationDialog; kept here so onPause can dismiss it.
     */
    private Dialog batteryDialog;
    /**
     * Assigned only at the end of onCreate, so it is null before then; both log helpers check for
     * that.
     */
    private FirebaseAnalytics analytics;
    /**
     * Set after a successful Wi-Fi disable and cleared by the timer when the restart finishes or
     * times out. It is written from both the main thread and the timer thread, and onResume reads
     * it to keep the in-progress UI.
     */
    private boolean wifiRestarting;

    /**
     * Sends a Firebase "view_item" event whose item_name names the user action; when analytics is
     * still null the call is skipped without error.
     */
    private void logItemView(String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", itemName);
        if (analytics != null) analytics.logEvent("view_item", bundle);
    }


    /**
     * Same event plus an item_variant carrying the chosen value, for example 30 for a 30-minute
     * interval, or 1 and 0 for a switch turned on or off.
     */
    private void logItemViewWithVariant(String itemName, int itemVariant) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", itemName);
        bundle.putInt("item_variant", itemVariant);
        if (analytics != null) analytics.logEvent("view_item", bundle);
    }

    /**
     * Asks the user to exempt the app from battery optimisation. It runs after the scheduler is
     * switched on while the power manager reports the package is not ignoring optimisations.
     */
    private void showBatteryOptimisationDialog() {
        // The dialog style follows getDarkMode, while the button backgrounds below follow the
        // separate getUseDarkTheme preference.
        if(PrefsHelper.getDarkMode(this))
            batteryDialog = new Dialog(CleanerActivity.this, R.style.Theme_Dialog_Translucent_ThemeDark);
        else
            batteryDialog = new Dialog(CleanerActivity.this, R.style.Theme_Dialog_Translucent);

        // requestWindowFeature must be called before setContentView, or the framework rejects the
        // feature request.
        batteryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        batteryDialog.setContentView(R.layout.battery_optimisation_dialog);
        batteryDialog.setCancelable(true);

        Button okBtn = batteryDialog.findViewById(R.id.ok_battery_optimisation_dialog_btn);
        Button cancelBtn = batteryDialog.findViewById(R.id.cancel_battery_optimisation_dialog_btn);

        // Light button backgrounds are applied only when the dark-theme preference is off;
        // otherwise the layout's own backgrounds stay.
        if(okBtn != null && !PrefsHelper.getUseDarkTheme(this))
            okBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));
        if(cancelBtn != null && !PrefsHelper.getUseDarkTheme(this))
            cancelBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));

        // OK opens the system screen that lists battery-optimisation settings, not a per-app
        // request, and then closes the dialog.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("BatteryLife")
            @Override
            public void onClick(View v) {
                logItemView("a_battery_optimisation_ok");

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(intent);

                batteryDialog.dismiss();
            }
        });

        // Cancel only logs and closes. Nothing is stored, so the dialog returns the next time the
        // scheduler is enabled while optimisation still applies.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logItemView("a_battery_optimisation_cancel");
                batteryDialog.dismiss();
            }
        });

        // Showing a dialog for a finishing activity would fail to attach its window, so both the
        // show and its view event are skipped then.
        if(!isFinishing()) {
            logItemView("a_battery_optimisation");
            batteryDialog.show();
        }
    }

    /**
     * Lets the user pick the scheduler's data cap in megabytes, where -1 means unlimited. The
     * saved value immediately rewrites the option-4 summary on the screen behind the dialog.
     */
    private void showDataLimitDialog() {
        if (dataLimitDialog == null) {
            // This array runs parallel to dataOptionsTxt, since row i saves dataOptionsValues[i].
            // Both must keep the same order, and the loop below assumes five entries.
            final int[] dataOptionsValues = {100, 250, 500, 1024, -1};
            final int currentValue = PrefsHelper.getTestSchedulerDataLimit(this);
            // A stored value that is not in the list, such as 300, leaves the pre-checked row at
            // index 0, the 100 MB row.
            int currentIndex = 0;
            for(int i = 0; i < 5; i++) {
                if (currentValue == dataOptionsValues[i]) currentIndex = i;
            }

            // 1024 is labelled as 1 GB and -1 as unlimited; the other rows show their megabyte
            // count.
            final String[] dataOptionsTxt = {getResources().getString(R.string.maximumTxt) + " 100 " + getResources().getString(R.string.mbTxt),
                    getResources().getString(R.string.maximumTxt) + " 250 " + getResources().getString(R.string.mbTxt),
                    getResources().getString(R.string.maximumTxt) + " 500 " + getResources().getString(R.string.mbTxt),
                    getResources().getString(R.string.maximumTxt) + " 1 " + getResources().getString(R.string.gbTxt),
                    getResources().getString(R.string.unlimitedTxt) + " (" + getResources().getString(R.string.dataUsageTxt) + ")"};

            if(PrefsHelper.getDarkMode(this))
                dataLimitDialog = new Dialog(CleanerActivity.this, R.style.Theme_Dialog_Translucent_ThemeDark);
            else
                dataLimitDialog = new Dialog(CleanerActivity.this, R.style.Theme_Dialog_Translucent);
            dataLimitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = LayoutInflater.from(CleanerActivity.this);
            @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.custom_list_dialog, null);

            TextView title = dialogView.findViewById(R.id.customListTitle);
            title.setText(getResources().getString(R.string.selectSchedulerDataLimitTxt));

            // The row layout follows the dark-theme preference, using the light radio row when it
            // is off.
            int itemLayout = R.layout.radio_btn;
            if(!PrefsHelper.getUseDarkTheme(this))
                itemLayout = R.layout.radio_btn_light;

            ListView lv = dialogView.findViewById(android.R.id.list);
            lv.setAdapter(new ArrayAdapter<>(this, itemLayout, dataOptionsTxt));
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Single-choice mode plus setItemChecked makes the stored value appear selected when
            // the dialog opens.
            lv.setItemChecked(currentIndex, true);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // Saves the chosen value, then reads the preference back to rewrite the
                    // summary with the same formatting rules onResume uses.
                    PrefsHelper.setTestSchedulerDataLimit(CleanerActivity.this, dataOptionsValues[position]);
                    TextView info = findViewById(R.id.schedulerOption4Txt);
                    if (info != null) {
                        // Example: 1024 / 1024 gives "1" with the GB label, -1 gives the unlimited
                        // text, and any other value, such as 500, is shown as "500" with the MB
                        // label.
                        if (PrefsHelper.getTestSchedulerDataLimit(CleanerActivity.this) == 1024) {
                            info.setText(getResources().getString(R.string.maximumTxt) + " "
                                    + PrefsHelper.getTestSchedulerDataLimit(CleanerActivity.this) / 1024
                                    + " " + getResources().getString(R.string.gbTxt));
                        } else if (PrefsHelper.getTestSchedulerDataLimit(CleanerActivity.this) == -1) {
                            info.setText(getResources().getString(R.string.unlimitedTxt)
                                    + " (" + getResources().getString(R.string.dataUsageTxt) + ")");
                        } else {
                            info.setText(getResources().getString(R.string.maximumTxt) + " "
                                    + PrefsHelper.getTestSchedulerDataLimit(CleanerActivity.this)
                                    + " " + getResources().getString(R.string.mbTxt));
                        }
                    }
                    dataLimitDialog.dismiss();

                    // The event is logged after the dialog is dismissed, with the raw value, -1
                    // included, as the variant.
                    logItemViewWithVariant("a_scheduler_set_data_limit", dataOptionsValues[position]);
                }
            });
            // Back or a tap outside closes the dialog without changing the preference.
            dataLimitDialog.setCancelable(true);
            dataLimitDialog.setCanceledOnTouchOutside(true);

            dataLimitDialog.setContentView(dialogView);

            if(!isFinishing()) dataLimitDialog.show();
        } else {
            // Reusing the cached dialog keeps the row that was last checked in it; after onPause
            // the field is null, so a returning screen rebuilds it from the stored value.
            if(!isFinishing()) dataLimitDialog.show();
        }
    }

    /**
     * Lets the user pick the scheduler interval in minutes, from 2 to 1440, rewrites the option-2
     * summary, and sends a start request to SchedulerTestService.
     */
    private void showFrequencyDialog() {
        if (frequencyDialog == null) {
            // Values are in minutes and run parallel to freqOptionsTxt; the search loop below
            // assumes eleven entries, and an unlisted stored value falls back to row 0.
            final int[] freqOptionsValues = {2, 5, 10, 15, 30, 60, 120, 240, 480, 720, 1440};

            final int currentValue = PrefsHelper.getTestSchedulerInterval(this);
            int currentIndex = 0;
            for(int i = 0; i < 11; i++) {
                if (currentValue == freqOptionsValues[i]) currentIndex = i;
            }

            // Labels switch to hours from 60 minutes on, so 120 is shown as "~2" hours and 1440 as
            // "~24" hours.
            final String[] freqOptionsTxt = {getResources().getString(R.string.everyTxt) + " ~2 " + getResources().getString(R.string.minutesLSTxt),
                    getResources().getString(R.string.everyTxt) + " ~5 " + getResources().getString(R.string.minutesLSTxt),
                    getResources().getString(R.string.everyTxt) + " ~10 " + getResources().getString(R.string.minutesLSTxt),
                    getResources().getString(R.string.everyTxt) + " ~15 " + getResources().getString(R.string.minutesLSTxt),
                    getResources().getString(R.string.everyTxt) + " ~30 " + getResources().getString(R.string.minutesLSTxt),
                    getResources().getString(R.string.everyTxt) + " ~1 " + getResources().getString(R.string.hourLSTxt),
                    getResources().getString(R.string.everyTxt) + " ~2 " + getResources().getString(R.string.hoursLSTxt),
                    getResources().getString(R.string.everyTxt) + " ~4 " + getResources().getString(R.string.hoursLSTxt),
                    getResources().getString(R.string.everyTxt) + " ~8 " + getResources().getString(R.string.hoursLSTxt),
                    getResources().getString(R.string.everyTxt) + " ~12 " + getResources().getString(R.string.hoursLSTxt),
                    getResources().getString(R.string.everyTxt) + " ~24 " + getResources().getString(R.string.hoursLSTxt)};

            if(PrefsHelper.getDarkMode(this))
                frequencyDialog = new Dialog(CleanerActivity.this, R.style.Theme_Dialog_Translucent_ThemeDark);
            else
                frequencyDialog = new Dialog(CleanerActivity.this, R.style.Theme_Dialog_Translucent);
            frequencyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = LayoutInflater.from(CleanerActivity.this);
            @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.custom_list_dialog, null);

            TextView title = dialogView.findViewById(R.id.customListTitle);
            title.setText(getResources().getString(R.string.selectSchedulerFrequencyTxt));

            int itemLayout = R.layout.radio_btn;
            if(!PrefsHelper.getUseDarkTheme(this))
                itemLayout = R.layout.radio_btn_light;

            ListView lv = dialogView.findViewById(android.R.id.list);
            lv.setAdapter(new ArrayAdapter<>(this, itemLayout, freqOptionsTxt));
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setItemChecked(currentIndex, true);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    PrefsHelper.setTestSchedulerInterval(CleanerActivity.this, freqOptionsValues[position]);
                    TextView info = findViewById(R.id.schedulerOption2Txt);
                    if (info != null) {
                        // Summary rule: below 60 the minutes are shown, as in 30 → "~30"; exactly
                        // 60 uses the singular hour label; above 60 integer division gives hours,
                        // as in 240 / 60 = 4 → "~4".
                        if (PrefsHelper.getTestSchedulerInterval(CleanerActivity.this) < 60) {
                            info.setText(getResources().getString(R.string.everyTxt) + " ~"
                                    + PrefsHelper.getTestSchedulerInterval(CleanerActivity.this)
                                    + " " + getResources().getString(R.string.minutesLSTxt));
                        } else if (PrefsHelper.getTestSchedulerInterval(CleanerActivity.this) == 60) {
                            info.setText(getResources().getString(R.string.everyTxt) + " ~1 "
                                    + getResources().getString(R.string.hourLSTxt));
                        } else {
                            info.setText(getResources().getString(R.string.everyTxt) + " ~"
                                    + PrefsHelper.getTestSchedulerInterval(CleanerActivity.this) / 60
                                    + " " + getResources().getString(R.string.hoursLSTxt));
                        }
                    }
                    // A start request goes to SchedulerTestService through startForegroundService
                    // on every interval change, whether or not the scheduler switch is on.
                    Intent schedulerIntent = new Intent(getApplicationContext(), SchedulerTestService.class);
                    ContextCompat.startForegroundService(getApplicationContext(), schedulerIntent);
                    frequencyDialog.dismiss();

                    logItemViewWithVariant("a_scheduler_set_interval", freqOptionsValues[position]);
                }
            });
            frequencyDialog.setCancelable(true);
            frequencyDialog.setCanceledOnTouchOutside(true);

            frequencyDialog.setContentView(dialogView);

            if(!isFinishing()) frequencyDialog.show();
        } else {
            if(!isFinishing()) frequencyDialog.show();
        }
    }

    /**
     * Lets the user cap how many scheduled tests may run, from the four counts below, and rewrites
     * the option-3 summary.
     */
    private void showTestsLimitDialog() {
        if (testsLimitDialog == null) {
            // These values run parallel to testsOptionsTxt; the loops below assume four entries.
            final int[] testsOptionsValues = {10, 25, 50, 100};
            final int currentValue = PrefsHelper.getTestSchedulerTestsLimit(this);
            int currentIndex = 0;
            // A stored -1 is mapped to the row for 100, matching how onResume shows -1 as 100
            // times. Trace: -1 → index 3, 50 → index 2, an unlisted 7 → index 0. The -1 lookup
            // repeats on each outer pass with the same result.
            for(int i = 0; i < 4; i++) {
                if (currentValue == -1) {
                    for(int j = 0; j < 4; j++) {
                        if (100 == testsOptionsValues[j]) currentIndex = j;
                    }
                } else {
                    if (currentValue == testsOptionsValues[i]) currentIndex = i;
                }
            }

            final String[] testsOptionsTxt = {getResources().getString(R.string.maximumTxt) + " 10 " + getResources().getString(R.string.timesTxt),
                    getResources().getString(R.string.maximumTxt) + " 25 " + getResources().getString(R.string.timesTxt),
                    getResources().getString(R.string.maximumTxt) + " 50 " + getResources().getString(R.string.timesTxt),
                    getResources().getString(R.string.maximumTxt) + " 100 " + getResources().getString(R.string.timesTxt)};

            if(PrefsHelper.getDarkMode(this))
                testsLimitDialog = new Dialog(CleanerActivity.this, R.style.Theme_Dialog_Translucent_ThemeDark);
            else
                testsLimitDialog = new Dialog(CleanerActivity.this, R.style.Theme_Dialog_Translucent);
            testsLimitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = LayoutInflater.from(CleanerActivity.this);
            @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.custom_list_dialog, null);

            TextView title = dialogView.findViewById(R.id.customListTitle);
            title.setText(getResources().getString(R.string.selectSchedulerTestsLimitTxt));

            int itemLayout = R.layout.radio_btn;
            if(!PrefsHelper.getUseDarkTheme(this))
                itemLayout = R.layout.radio_btn_light;

            ListView lv = dialogView.findViewById(android.R.id.list);
            lv.setAdapter(new ArrayAdapter<>(this, itemLayout, testsOptionsTxt));
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setItemChecked(currentIndex, true);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // Only the four listed counts can be saved from this dialog, so a stored -1 is
                    // replaced as soon as a row is picked.
                    PrefsHelper.setTestSchedulerTestsLimit(CleanerActivity.this, testsOptionsValues[position]);
                    TextView info = findViewById(R.id.schedulerOption3Txt);
                    if (info != null) {
                        // The summary is rebuilt from the re-read preference, such as "25"
                        // followed by the times label.
                        info.setText(getResources().getString(R.string.maximumTxt) + " "
                                + PrefsHelper.getTestSchedulerTestsLimit(CleanerActivity.this)
                                + " " + getResources().getString(R.string.timesTxt));
                    }
                    testsLimitDialog.dismiss();

                    logItemViewWithVariant("a_scheduler_set_tests_limit", testsOptionsValues[position]);
                }
            });
            // Back or a tap outside leaves the stored limit unchanged.
            testsLimitDialog.setCancelable(true);
            testsLimitDialog.setCanceledOnTouchOutside(true);

            testsLimitDialog.setContentView(dialogView);

            if(!isFinishing()) testsLimitDialog.show();
        } else {
            if(!isFinishing()) testsLimitDialog.show();
        }
    }

    /**
     * Wraps the base context with ViewPump so its inflation interceptors apply to this activity's
     * views; this must happen here, before any layout is inflated.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Completes enabling the scheduler once PermissionsActivity returns. Only request code 54857
     * together with result code 5123 runs the sequence; any other result leaves the counters and
     * the service untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 54857 && resultCode == 5123) {
            logItemView("a_scheduler_on");

            // This is the same enable sequence as the option-1 click: zero the run and data
            // counters, set the flag, start the service, then offer the battery dialog if
            // optimisation still applies.
            PrefsHelper.setTestSchedulerRunCount(CleanerActivity.this, 0);
            PrefsHelper.setTestSchedulerDataCount(CleanerActivity.this, 0L);
            PrefsHelper.setTestSchedulerEnabled(CleanerActivity.this, true);
            Intent schedulerIntent = new Intent(getApplicationContext(), SchedulerTestService.class);
            ContextCompat.startForegroundService(getApplicationContext(), schedulerIntent);

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The package name is passed as a literal to isIgnoringBatteryOptimizations; a null
            // PowerManager skips the dialog.
            if (pm != null && !pm.isIgnoringBatteryOptimizations("net.bradetec.android"))
                showBatteryOptimisationDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // on back pressed - return to previous tab
        if (Main.tabHistory != null && Main.tabHistory.size() > 1) {
            // Walks back through Main.tabHistory instead of leaving; super is not called, so with
            // a null history or one entry a back press does nothing. Trace [0,2,3]: drop 3, read
            // 2, drop 2 as well → [0], then select tab 2.
            Main.tabHistory.remove(Main.tabHistory.size() - 1);
            int previousTabId = Main.tabHistory.get(Main.tabHistory.size() - 1);
            Main.tabHistory.remove(Main.tabHistory.size() - 1);
            openPreviousTab(previousTabId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cleaner);

        // A new instance starts with the Wi-Fi refresh idle, so onResume shows the default text
        // and button.
        wifiRestarting = false;

        // handlers to update elements, also from other threads
        if (textHandler == null) textHandler = new TextUpdateHandler(this);
        else textHandler.setActivity(this);
        // Same create-or-rebind as textHandler, so messages posted after recreation reach this
        // instance's views.
        if (visibilityHandler == null) visibilityHandler = new VisibilityHandler(this);
        else visibilityHandler.setActivity(this);

        // refreshing items size and position
        WaitingProgress wifiProgress = findViewById(R.id.wifiRestartProgress);
        // The progress view is sized from the screen: a 2000 px tall, 1080 px wide screen gives
        // 2000*5/100 = 100 px height and 1080*2/10 = 216 px width, centred in the layout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wifiProgress.getLayoutParams());
        lp.height = Main.getScreenHeight(this) * 5 / 100;
        lp.width = Main.getScreenWidth(this) * 2 / 10;
        lp.gravity = Gravity.CENTER;
        wifiProgress.setLayoutParams(lp);
        // The bar and background colours follow the dark-theme preference.
        if(PrefsHelper.getUseDarkTheme(this)) {
            wifiProgress.setBarColor(0xFFFF6600);
            wifiProgress.setBgColor(0xFFFFE0CC);
        } else {
            wifiProgress.setBarColor(0xFF17337A);
            wifiProgress.setBgColor(0xFFB2C6FC);
        }

        Button wifiRestartButton = findViewById(R.id.wifiRestartBtn);
        if(!PrefsHelper.getUseDarkTheme(this))
            wifiRestartButton.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));
        wifiRestartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only network category 1 lets the refresh proceed; any other category shows the
                // toast and logs the no-connection event.
                int netType = NetworkTypeUtil.resolveNetworkCategory(CleanerActivity.this, 0);

                if (netType == 1) {
                    WifiManager wifiManager = (WifiManager) getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    // The restart UI and the flag change only when disabling succeeds. The flag
                    // then makes the timer animate progress and watch for reconnection.
                    if (wifiManager != null && wifiManager.setWifiEnabled(false)) {
                        // Even on the main thread the updates go through the handlers, so this
                        // click and the timer change the section the same way.
                        sendTextUpdate("wifiInfoTxt", getResources().getString(R.string.wifiRefreshDescription2Txt));
                        sendVisibilityUpdate("wifiRestartProgress", View.VISIBLE);
                        sendVisibilityUpdate("wifiRestartBtn", View.GONE);
                        wifiRestarting = true;

                        // Wi-Fi is re-enabled at once; the timer, not this call, decides when the
                        // refresh counts as finished.
                        wifiManager.setWifiEnabled(true);
                    } else {
                        showToast(getResources().getString(R.string.wifiNotEnabledTxt));
                    }

                    // The refresh event is logged whether or not the disable succeeded.
                    logItemView("a_wifi_refresh");
                } else {
                    showToast(getResources().getString(R.string.wifiNotEnabledTxt));

                    logItemView("a_wifi_refresh_no_connection");
                }
            }
        });

        RelativeLayout schedulerOption1 = findViewById(R.id.schedulerOption1View);
        schedulerOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored flag is flipped first, and everything inside the block runs only when
                // the setter returns true. updateSchedulerStats at the end runs in either case.
                boolean newState = !PrefsHelper.getTestSchedulerEnabled(CleanerActivity.this);
                if (PrefsHelper.setTestSchedulerEnabled(CleanerActivity.this, newState)) {
                    ImageView schedulerCheck = findViewById(R.id.schedulerOption1Img);
                    if (schedulerCheck != null) {
                        if (!PrefsHelper.getUseDarkTheme(CleanerActivity.this)) {
                            if (newState) {
                                schedulerCheck.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked_light));
                            } else {
                                schedulerCheck.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
                            }
                        } else {
                            if (newState) {
                                schedulerCheck.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
                            } else {
                                schedulerCheck.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
                            }
                        }
                    }

                    // Turning the scheduler off zeroes the run and data counters, so a later
                    // enable starts fresh statistics.
                    if(!newState) {
                        logItemView("a_scheduler_off");

                        PrefsHelper.setTestSchedulerRunCount(CleanerActivity.this, 0);
                        PrefsHelper.setTestSchedulerDataCount(CleanerActivity.this, 0L);
                        PrefsHelper.setTestSchedulerEnabled(CleanerActivity.this, false);
                    } else {
                        // On Android 13 and later, without POST_NOTIFICATIONS, PermissionsActivity
                        // is opened for that single permission. Resetting the counters, starting
                        // the service and the battery check are then left to onActivityResult.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ContextCompat.checkSelfPermission(CleanerActivity.this, Manifest.permission.POST_NOTIFICATIONS)
                                    != PackageManager.PERMISSION_GRANTED) {
                                Intent intent = new Intent(null, null, CleanerActivity.this,
                                        PermissionsActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("only_notifications_permission", 1);
                                startActivityForResult(intent, 54857);
                            } else {
                                logItemView("a_scheduler_on");

                                PrefsHelper.setTestSchedulerRunCount(CleanerActivity.this, 0);
                                PrefsHelper.setTestSchedulerDataCount(CleanerActivity.this, 0L);
                                PrefsHelper.setTestSchedulerEnabled(CleanerActivity.this, true);
                                Intent schedulerIntent = new Intent(getApplicationContext(), SchedulerTestService.class);
                                ContextCompat.startForegroundService(getApplicationContext(), schedulerIntent);

                                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                                if (pm != null && !pm.isIgnoringBatteryOptimizations("net.bradetec.android"))
                                    showBatteryOptimisationDialog();
                            }
                        } else {
                            // Below Android 13 there is no runtime notification permission to
                            // request, so enabling goes straight through.
                            logItemView("a_scheduler_on");

                            PrefsHelper.setTestSchedulerRunCount(CleanerActivity.this, 0);
                            PrefsHelper.setTestSchedulerDataCount(CleanerActivity.this, 0L);
                            PrefsHelper.setTestSchedulerEnabled(CleanerActivity.this, true);
                            Intent schedulerIntent = new Intent(getApplicationContext(), SchedulerTestService.class);
                            ContextCompat.startForegroundService(getApplicationContext(), schedulerIntent);

                            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                            if (pm != null && !pm.isIgnoringBatteryOptimizations("net.bradetec.android"))
                                showBatteryOptimisationDialog();
                        }
                    }
                }
                // Shows or hides the statistics block to match the flag as it now stands.
                updateSchedulerStats();
            }
        });

        // Options 2 to 4 open the picker dialogs, each showing the cached instance when one
        // exists.
        RelativeLayout schedulerOption2 = findViewById(R.id.schedulerOption2View);
        schedulerOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFrequencyDialog();
            }
        });

        RelativeLayout schedulerOption3 = findViewById(R.id.schedulerOption3View);
        schedulerOption3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTestsLimitDialog();
            }
        });

        RelativeLayout schedulerOption4 = findViewById(R.id.schedulerOption4View);
        schedulerOption4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDataLimitDialog();
            }
        });

        // Options 5 to 8 share one pattern: flip a boolean preference, and only if the write
        // returns true, repaint that checkbox for the current theme and log the new state as 1 or
        // 0.
        RelativeLayout schedulerOption5 = findViewById(R.id.schedulerOption5View);
        schedulerOption5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newState = !PrefsHelper.getTestSchedulerWifi(CleanerActivity.this);
                if(PrefsHelper.setTestSchedulerWifi(CleanerActivity.this, newState)) {
                    ImageView cbOption5 = findViewById(R.id.schedulerOption5Img);
                    if (cbOption5 != null) {
                        if (!PrefsHelper.getUseDarkTheme(CleanerActivity.this)) {
                            if (newState) {
                                cbOption5.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked_light));
                            } else {
                                cbOption5.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
                            }
                        } else {
                            if (newState) {
                                cbOption5.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
                            } else {
                                cbOption5.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
                            }
                        }
                    }

                    logItemViewWithVariant("a_scheduler_set_wifi", newState ? 1 : 0);
                }
            }
        });

        // Same toggle pattern for the LTE preference and its checkbox.
        RelativeLayout schedulerOption6 = findViewById(R.id.schedulerOption6View);
        schedulerOption6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newState = !PrefsHelper.getTestSchedulerLte(CleanerActivity.this);
                if(PrefsHelper.setTestSchedulerLte(CleanerActivity.this, newState)) {
                    ImageView cbOption6 = findViewById(R.id.schedulerOption6Img);
                    if (cbOption6 != null) {
                        if (!PrefsHelper.getUseDarkTheme(CleanerActivity.this)) {
                            if (newState) {
                                cbOption6.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked_light));
                            } else {
                                cbOption6.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
                            }
                        } else {
                            if (newState) {
                                cbOption6.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
                            } else {
                                cbOption6.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
                            }
                        }
                    }

                    logItemViewWithVariant("a_scheduler_set_lte", newState ? 1 : 0);
                }
            }
        });

        // Same toggle pattern for the mobile preference and its checkbox.
        RelativeLayout schedulerOption7 = findViewById(R.id.schedulerOption7View);
        schedulerOption7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newState = !PrefsHelper.getTestSchedulerMobile(CleanerActivity.this);
                if(PrefsHelper.setTestSchedulerMobile(CleanerActivity.this, newState)) {
                    ImageView cbOption7 = findViewById(R.id.schedulerOption7Img);
                    if (cbOption7 != null) {
                        if (!PrefsHelper.getUseDarkTheme(CleanerActivity.this)) {
                            if (newState) {
                                cbOption7.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked_light));
                            } else {
                                cbOption7.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
                            }
                        } else {
                            if (newState) {
                                cbOption7.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
                            } else {
                                cbOption7.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
                            }
                        }
                    }

                    logItemViewWithVariant("a_scheduler_set_mobile", newState ? 1 : 0);
                }
            }
        });

        // Same toggle pattern for the 5G preference and its checkbox.
        RelativeLayout schedulerOption8 = findViewById(R.id.schedulerOption8View);
        schedulerOption8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newState = !PrefsHelper.getTestScheduler5g(CleanerActivity.this);
                if(PrefsHelper.setTestScheduler5g(CleanerActivity.this, newState)) {
                    ImageView cbOption8 = findViewById(R.id.schedulerOption8Img);
                    if (cbOption8 != null) {
                        if (!PrefsHelper.getUseDarkTheme(CleanerActivity.this)) {
                            if (newState) {
                                cbOption8.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked_light));
                            } else {
                                cbOption8.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
                            }
                        } else {
                            if (newState) {
                                cbOption8.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
                            } else {
                                cbOption8.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
                            }
                        }
                    }

                    logItemViewWithVariant("a_scheduler_set_5g", newState ? 1 : 0);
                }
            }
        });

        ImageView sep1 = findViewById(R.id.cleanerSeparator1);
        ImageView sep2 = findViewById(R.id.cleanerSeparator2);
        ImageView sep3 = findViewById(R.id.cleanerSeparator3);
        ImageView sep4 = findViewById(R.id.cleanerSeparator4);
        ImageView sep5 = findViewById(R.id.cleanerSeparator5);
        ImageView sep6 = findViewById(R.id.cleanerSeparator6);
        ImageView sep7 = findViewById(R.id.cleanerSeparator7);
        ImageView sep8 = findViewById(R.id.cleanerSeparator8);

        TextView wifiRestartTitle = findViewById(R.id.wifiRestartTitle);
        TextView schedulerTitle = findViewById(R.id.schedulerTitle);
        RelativeLayout schedulerStatsView = findViewById(R.id.schedulerStatsView);

        // Dividers and header backgrounds are themed only when all eight separators and all three
        // header views are found; if any is missing, none of them change.
        if(sep1 != null && sep2 != null && sep3 != null && sep4 != null
                && sep5 != null && sep6 != null && sep7 != null && sep8 != null) {
            if(wifiRestartTitle != null && schedulerTitle != null && schedulerStatsView != null) {
                // These follow getDarkMode from the application context, not the getUseDarkTheme
                // preference that drives the checkboxes and buttons.
                if (PrefsHelper.getDarkMode(getApplicationContext())) {
                    sep1.setImageDrawable(getResources().getDrawable(R.drawable.item_divider_dark_mode));
                    sep2.setImageDrawable(getResources().getDrawable(R.drawable.item_divider_dark_mode));
                    sep3.setImageDrawable(getResources().getDrawable(R.drawable.item_divider_dark_mode));
                    sep4.setImageDrawable(getResources().getDrawable(R.drawable.item_divider_dark_mode));
                    sep5.setImageDrawable(getResources().getDrawable(R.drawable.item_divider_dark_mode));
                    sep6.setImageDrawable(getResources().getDrawable(R.drawable.item_divider_dark_mode));
                    sep7.setImageDrawable(getResources().getDrawable(R.drawable.item_divider_dark_mode));
                    sep8.setImageDrawable(getResources().getDrawable(R.drawable.item_divider_dark_mode));

                    wifiRestartTitle.setBackgroundResource(R.drawable.settings_header_bg_dark_mode);
                    schedulerTitle.setBackgroundResource(R.drawable.settings_header_bg_dark_mode);
                    schedulerStatsView.setBackgroundResource(R.drawable.settings_header_bg_dark_mode);
                } else {
                    sep1.setImageDrawable(getResources().getDrawable(R.drawable.item_divider));
                    sep2.setImageDrawable(getResources().getDrawable(R.drawable.item_divider));
                    sep3.setImageDrawable(getResources().getDrawable(R.drawable.item_divider));
                    sep4.setImageDrawable(getResources().getDrawable(R.drawable.item_divider));
                    sep5.setImageDrawable(getResources().getDrawable(R.drawable.item_divider));
                    sep6.setImageDrawable(getResources().getDrawable(R.drawable.item_divider));
                    sep7.setImageDrawable(getResources().getDrawable(R.drawable.item_divider));
                    sep8.setImageDrawable(getResources().getDrawable(R.drawable.item_divider));

                    wifiRestartTitle.setBackgroundResource(R.drawable.settings_header_bg);
                    schedulerTitle.setBackgroundResource(R.drawable.settings_header_bg);
                    schedulerStatsView.setBackgroundResource(R.drawable.settings_header_bg);
                }
            }
        }

        // Analytics becomes available only here, after every listener is wired.
        analytics = FirebaseAnalytics.getInstance(CleanerActivity.this);
    }

    @Override
    protected void onDestroy() {
        textHandler.removeCallbacks(null);
        visibilityHandler.removeCallbacks(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Clearing the flag makes the running timer cancel itself on its next tick.
        resumed = false;

        // Each open dialog is dismissed so its window does not outlive the paused activity, and
        // its reference is dropped so the next show rebuilds it with fresh preference values.
        if (frequencyDialog != null && frequencyDialog.isShowing()) frequencyDialog.dismiss();
        frequencyDialog = null;
        if (testsLimitDialog != null && testsLimitDialog.isShowing()) testsLimitDialog.dismiss();
        testsLimitDialog = null;
        if (dataLimitDialog != null && dataLimitDialog.isShowing()) dataLimitDialog.dismiss();
        dataLimitDialog = null;
        if (batteryDialog != null && batteryDialog.isShowing()) batteryDialog.dismiss();
        batteryDialog = null;

        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;

        // highlight this tab's button in the main menu
        ImageView mainBtn = getParent().findViewById(R.id.startMenuBtn);
        ImageView resultsMenuBtn = getParent().findViewById(R.id.wynikiMenuBtn);
        ImageView map2Btn = getParent().findViewById(R.id.signalMapMenuBtn);
        ImageView cleanerBtn = getParent().findViewById(R.id.cleanerMenuBtn);
        ImageView settingsBtn = getParent().findViewById(R.id.ustawieniaMenuBtn);
        // Menu buttons in the host: each is reset to its normal drawable and this tab's to its
        // active one. In the light theme a mutated copy is tinted, so the tint does not spread to
        // other users of the same drawable.
        if(mainBtn != null && resultsMenuBtn != null && map2Btn != null && cleanerBtn != null && settingsBtn != null) {
            mainBtn.setImageDrawable(getResources().getDrawable(R.drawable.start_btn));
            resultsMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.results_btn));
            map2Btn.setImageDrawable(getResources().getDrawable(R.drawable.signal_map_btn));
            Drawable d = getResources().getDrawable(R.drawable.cleaner_btn_act);
            if (!PrefsHelper.getUseDarkTheme(this))
                d.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
            cleanerBtn.setImageDrawable(d);
            settingsBtn.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn));

            // Records that the cleaner tab was shown, but only when all five menu buttons were
            // found.
            PrefsHelper.setCleanerTabShown(getApplicationContext(), true);
        }

        // restore default header elements
        TextView txt = getParent().findViewById(R.id.header_txt);
        ImageView img = getParent().findViewById(R.id.header_img);
        // The shared header shows this tab's title with no image, and the connection text, CSV and
        // close buttons and the secondary menu are hidden.
        if (txt != null && img != null) {
            img.setVisibility(View.GONE);
            txt.setText(getResources().getString(R.string.cleanerTabTxt));
        }
        TextView conn = getParent().findViewById(R.id.header_connection_txt);
        if (conn != null) conn.setVisibility(View.GONE);
        ImageView btn = getParent().findViewById(R.id.csv_btn);
        if (btn != null) btn.setVisibility(View.GONE);
        ImageView btn2 = getParent().findViewById(R.id.close_btn);
        if (btn2 != null) btn2.setVisibility(View.GONE);
        LinearLayout ll = getParent().findViewById(R.id.secondary_menu_layout);
        if (ll != null) ll.setVisibility(View.GONE);

        // Resets the Wi-Fi section to idle only when no restart is running; during a restart the
        // timer keeps control of this UI until it finishes.
        if(!wifiRestarting) {
            sendTextUpdate("wifiInfoTxt", getResources().getString(R.string.wifiRefreshDescription1Txt));
            sendVisibilityUpdate("wifiRestartProgress", View.GONE);
            sendTextUpdate("wifiRestartBtn", getResources().getString(R.string.refreshTxt));
            sendVisibilityUpdate("wifiRestartBtn", View.VISIBLE);
        }

        // Starts a new timer whose first tick runs at once and the rest every 100 ms.
        wifiProgressTimer = new WifiProgressTimer(0, 100, this);

        // scheduler menu
        ImageView schedulerCheck = findViewById(R.id.schedulerOption1Img);
        // Repaints the scheduler switch from the stored flag, with the checked image chosen by
        // theme.
        if(schedulerCheck != null) {
            if(!PrefsHelper.getUseDarkTheme(this)) {
                if (PrefsHelper.getTestSchedulerEnabled(this))
                    schedulerCheck.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked_light));
                else
                    schedulerCheck.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
            } else {
                if (PrefsHelper.getTestSchedulerEnabled(this))
                    schedulerCheck.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
                else
                    schedulerCheck.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
            }
        }

        TextView schedulerOption2 = findViewById(R.id.schedulerOption2Txt);
        if (schedulerOption2 != null) {
            // Uses the same formatting rules as the interval dialog, so 60 shows "~1" hour and 480
            // shows "~8" hours.
            if (PrefsHelper.getTestSchedulerInterval(this) < 60) {
                schedulerOption2.setText(getResources().getString(R.string.everyTxt) + " ~"
                        + PrefsHelper.getTestSchedulerInterval(this)
                        + " " + getResources().getString(R.string.minutesLSTxt));
            } else if (PrefsHelper.getTestSchedulerInterval(this) == 60) {
                schedulerOption2.setText(getResources().getString(R.string.everyTxt) + " ~1 "
                        + getResources().getString(R.string.hourLSTxt));
            } else {
                schedulerOption2.setText(getResources().getString(R.string.everyTxt) + " ~"
                        + PrefsHelper.getTestSchedulerInterval(this) / 60
                        + " " + getResources().getString(R.string.hoursLSTxt));
            }
        }

        TextView schedulerOption3 = findViewById(R.id.schedulerOption3Txt);
        if (schedulerOption3 != null) {
            // A stored -1 is shown as 100 times, matching the row the tests-limit dialog
            // pre-checks for it.
            if (PrefsHelper.getTestSchedulerTestsLimit(this) != -1) {
                schedulerOption3.setText(getResources().getString(R.string.maximumTxt) + " "
                        + PrefsHelper.getTestSchedulerTestsLimit(this)
                        + " " + getResources().getString(R.string.timesTxt));
            } else {
                schedulerOption3.setText(getResources().getString(R.string.maximumTxt)
                        + " 100 " + getResources().getString(R.string.timesTxt));
            }
        }

        TextView schedulerOption4 = findViewById(R.id.schedulerOption4Txt);
        if (schedulerOption4 != null) {
            // Uses the same formatting as the data-limit dialog: 1024 as 1 GB, -1 as unlimited,
            // anything else in MB.
            if (PrefsHelper.getTestSchedulerDataLimit(this) == 1024) {
                schedulerOption4.setText(getResources().getString(R.string.maximumTxt) + " "
                        + PrefsHelper.getTestSchedulerDataLimit(this) / 1024
                        + " " + getResources().getString(R.string.gbTxt));
            } else if (PrefsHelper.getTestSchedulerDataLimit(this) == -1) {
                schedulerOption4.setText(getResources().getString(R.string.unlimitedTxt)
                        + " (" + getResources().getString(R.string.dataUsageTxt) + ")");
            } else {
                schedulerOption4.setText(getResources().getString(R.string.maximumTxt) + " "
                        + PrefsHelper.getTestSchedulerDataLimit(this)
                        + " " + getResources().getString(R.string.mbTxt));
            }
        }

        // Checkboxes 5 to 8 repaint from their own preferences with the same theme rule as option
        // 1.
        ImageView cbOption5 = findViewById(R.id.schedulerOption5Img);
        if(cbOption5 != null) {
            if(!PrefsHelper.getUseDarkTheme(this)) {
                if (PrefsHelper.getTestSchedulerWifi(this))
                    cbOption5.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked_light));
                else
                    cbOption5.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
            } else {
                if (PrefsHelper.getTestSchedulerWifi(this))
                    cbOption5.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
                else
                    cbOption5.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
            }
        }

        ImageView cbOption6 = findViewById(R.id.schedulerOption6Img);
        if(cbOption6 != null) {
            if(!PrefsHelper.getUseDarkTheme(this)) {
                if (PrefsHelper.getTestSchedulerLte(this))
                    cbOption6.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked_light));
                else
                    cbOption6.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
            } else {
                if (PrefsHelper.getTestSchedulerLte(this))
                    cbOption6.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
                else
                    cbOption6.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
            }
        }

        ImageView cbOption7 = findViewById(R.id.schedulerOption7Img);
        if(cbOption7 != null) {
            if(!PrefsHelper.getUseDarkTheme(this)) {
                if (PrefsHelper.getTestSchedulerMobile(this))
                    cbOption7.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked_light));
                else
                    cbOption7.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
            } else {
                if (PrefsHelper.getTestSchedulerMobile(this))
                    cbOption7.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
                else
                    cbOption7.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
            }
        }

        ImageView cbOption8 = findViewById(R.id.schedulerOption8Img);
        if(cbOption8 != null) {
            if(!PrefsHelper.getUseDarkTheme(this)) {
                if (PrefsHelper.getTestScheduler5g(this))
                    cbOption8.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked_light));
                else
                    cbOption8.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
            } else {
                if (PrefsHelper.getTestScheduler5g(this))
                    cbOption8.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_checked));
                else
                    cbOption8.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unchecked));
            }
        }

        // The arrow images are replaced only in the light theme; in the dark theme the layout's
        // default arrows stay.
        ImageView arrow2Img = findViewById(R.id.schedulerOption2Img);
        if (arrow2Img != null) {
            if(!PrefsHelper.getUseDarkTheme(this))
                arrow2Img.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_light));
        }

        ImageView arrow3Img = findViewById(R.id.schedulerOption3Img);
        if (arrow3Img != null) {
            if(!PrefsHelper.getUseDarkTheme(this))
                arrow3Img.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_light));
        }

        ImageView arrow4Img = findViewById(R.id.schedulerOption4Img);
        if (arrow4Img != null) {
            if(!PrefsHelper.getUseDarkTheme(this))
                arrow4Img.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_light));
        }

        // Called here so the statistics block matches the flag before the first timer refresh.
        updateSchedulerStats();

        super.onResume();
    }

    /**
     * The Bundle key names the target: "wifiInfoTxt" and "wifiRestartBtn" set text, and
     * "scheduler_stats" with any non-empty value triggers a stats refresh. It is safe to call from
     * the timer thread because the handler runs on the main thread.
     */
    public void sendTextUpdate(String txtID, String txtValue) {
        // show text in a thread-safe manner
        Message msg = textHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(txtID, txtValue);
        msg.setData(bundle);
        textHandler.sendMessage(msg);
    }

    /**
     * The keys "cleanerWifiView", "wifiRestartBtn" and "wifiRestartProgress" take a View
     * visibility constant; "wifiRestartProgressWaiting" takes a progress step.
     */
    public void sendVisibilityUpdate(String viewID, int visibility) {
        // change the visibility in a thread-safe way
        Message msg = visibilityHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt(viewID, visibility);
        msg.setData(bundle);
        visibilityHandler.sendMessage(msg);
    }

    /**
     * Casts the host to Main, so calling this from an activity hosted elsewhere throws
     * ClassCastException.
     */
    public void openPreviousTab(int previousTabId) {
        ((Main)getParent()).selectTab(previousTabId);
    }

    /**
     * The toast layout is chosen by dark mode, and the toast is shown at the bottom for the short
     * duration.
     */
    private void showToast(CharSequence txt) {
        // displaying information in the form of a toast
        LayoutInflater inflater = getLayoutInflater();
        View layout;
        if(PrefsHelper.getDarkMode(this))
            layout = inflater.inflate(R.layout.custom_toast_layout_dark_mode,
                    (ViewGroup) findViewById(R.id.toast_layout_root));
        else
            layout = inflater.inflate(R.layout.custom_toast_layout,
                    (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = layout.findViewById(R.id.toastText);
        text.setText(txt);
        // The Toast is built on the application context with the custom view set on it.
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    private void updateSchedulerStats() {
        // statystyki testów w tle
        RelativeLayout psv = findViewById(R.id.schedulerStatsView);
        TextView stats = findViewById(R.id.schedulerStatsTxt);

        // The statistics block is visible only while the scheduler is enabled, and it is hidden
        // otherwise.
        if (psv != null) {
            if(PrefsHelper.getTestSchedulerEnabled(this)) {
                psv.setVisibility(View.VISIBLE);

                if (stats != null) {
                    // The data count is divided by 1024*1024 and printed with two decimals and a
                    // forced comma separator, whatever the locale. For example, 5242880 gives 5.0,
                    // shown as "5,00".
                    DecimalFormat df = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator(',');
                    df.setDecimalFormatSymbols(symbols);

                    stats.setText(getResources().getString(R.string.testCountTxt).toUpperCase(Locale.getDefault()) + ": "
                            + PrefsHelper.getTestSchedulerRunCount(this) + "\n" +
                            getResources().getString(R.string.dataUsageTxt).toUpperCase(Locale.getDefault()) + ": "
                            + df.format(PrefsHelper.getTestSchedulerDataCount(this) / (1024.0 * 1024.0)) + " " + getResources().getString(R.string.mbTxt));
                }
            } else {
                psv.setVisibility(View.GONE);
            }
        }
    }

    // handler do obsługi wiadomości oraz zmian na interfejsie
    //
    // do poprawnego działania bez wycieków konieczne przechowywanie referencji do aktywności w taki sposób,
    // aby dało się ją zwolnić (zamykając aktywność) oraz metoda usuwająca wszystkie odbierane wiadomości
    private static class TextUpdateHandler extends Handler {
        /**
         * A raw WeakReference, so a closed activity can still be collected while the static
         * handler lives on; handleMessage casts the result back.
         */
        private WeakReference activityRef;

        public TextUpdateHandler(CleanerActivity activity) {
            activityRef = new WeakReference(activity);
        }

        /**
         * Clears the old reference before taking the new one, so the handler never points at two
         * instances.
         */
        public void setActivity(CleanerActivity activity) {
            activityRef.clear();
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            CleanerActivity activity = (CleanerActivity) activityRef.get();
            if (activity != null) {
                Bundle b = msg.getData();
                String info = b.getString("wifiInfoTxt");
                // Each key is checked on its own and empty strings are ignored, so an empty value
                // cannot clear a text.
                if (info != null && info.length() > 0) {
                    TextView infoTxt = activity.findViewById(R.id.wifiInfoTxt);
                    if (infoTxt != null)
                        infoTxt.setText(info);
                }
                info = b.getString("wifiRestartBtn");
                if (info != null && info.length() > 0) {
                    Button btn2 = activity.findViewById(R.id.wifiRestartBtn);
                    if (btn2 != null)
                        btn2.setText(info);
                }

                // uaktualnienie statystyk harmonogramu
                info = b.getString("scheduler_stats");
                // Only the presence of a non-empty value matters here; its content is never read.
                if (info != null && info.length() > 0) {
                    activity.updateSchedulerStats();
                }
            }
        }
    }

    /**
     * Applies visibility changes and the waiting-progress step to the current activity's views on
     * the handler's thread, using the same weak-reference rebinding as TextUpdateHandler.
     */
    private static class VisibilityHandler extends Handler {
        private WeakReference activityRef;

        public VisibilityHandler(CleanerActivity activity) {
            activityRef = new WeakReference(activity);
        }

        // do smooth operation without leakages weak reference to activity must be saved in a way,
        // that allows activity to be destroyed (when main activity is closed this ref must be free),
        // so each time a new activity is created and weak reference to it is set
        public void setActivity(CleanerActivity activity) {
            activityRef.clear();
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CleanerActivity activity = (CleanerActivity) activityRef.get();
            if (activity != null) {
                Bundle b = msg.getData();
                // -9999 is the default that marks a key absent from the Bundle; 0 cannot serve,
                // because it is View.VISIBLE.
                int visibility = b.getInt("cleanerWifiView", -9999);
                if (visibility != -9999) {
                    View wifiView = activity.findViewById(R.id.cleanerWifiView);
                    if (wifiView != null) {
                        // Only VISIBLE, GONE and INVISIBLE are applied; any other value leaves the
                        // view as it was.
                        if(visibility == View.VISIBLE)
                            wifiView.setVisibility(View.VISIBLE);
                        if(visibility == View.GONE)
                            wifiView.setVisibility(View.GONE);
                        if(visibility == View.INVISIBLE)
                            wifiView.setVisibility(View.INVISIBLE);
                    }
                }
                visibility = b.getInt("wifiRestartBtn", -9999);
                if (visibility != -9999) {
                    View restartBtnView = activity.findViewById(R.id.wifiRestartBtn);
                    if (restartBtnView != null) {
                        if(visibility == View.VISIBLE)
                            restartBtnView.setVisibility(View.VISIBLE);
                        if(visibility == View.GONE)
                            restartBtnView.setVisibility(View.GONE);
                        if(visibility == View.INVISIBLE)
                            restartBtnView.setVisibility(View.INVISIBLE);
                    }
                }
                visibility = b.getInt("wifiRestartProgress", -9999);
                if (visibility != -9999) {
                    View restartProgressView = activity.findViewById(R.id.wifiRestartProgress);
                    if (restartProgressView != null) {
                        if(visibility == View.VISIBLE)
                            restartProgressView.setVisibility(View.VISIBLE);
                        if(visibility == View.GONE)
                            restartProgressView.setVisibility(View.GONE);
                        if(visibility == View.INVISIBLE)
                            restartProgressView.setVisibility(View.INVISIBLE);
                    }
                }

                // The step is passed through as is, including the -1 the timer sends when a
                // restart ends.
                int waiting = b.getInt("wifiRestartProgressWaiting", -9999);
                if(waiting != -9999) {
                    WaitingProgress progressWifi = activity.findViewById(R.id.wifiRestartProgress);
                    if(progressWifi != null) {
                        progressWifi.setWaiting(waiting);
                    }
                }
            }
        }
    }

    /**
     * Runs the periodic work for this screen on a java.util.Timer thread: a stats refresh, the
     * Wi-Fi restart progress and the visibility of the Wi-Fi section, all sent as handler
     * messages.
     */
    private static class WifiProgressTimer {
        Timer timer;
        private final WeakReference activityRef;
        /**
         * ticks counts every run, wifiTicks counts only runs during a restart, and progressStep is
         * the step shown by the waiting animation.
         */
        int ticks;
        WifiManager wifiManager;
        int wifiTicks, progressStep;

        public WifiProgressTimer(int delay, int interval, CleanerActivity activity) {
            timer = new Timer();
            activityRef = new WeakReference(activity);
            // scheduleAtFixedRate takes the delay and the period in milliseconds; onResume passes
            // 0 and 100.
            timer.scheduleAtFixedRate(new RefreshTask(), delay, interval);
            ticks = 0;
            wifiTicks = 0;
            // -1 means no animation step has been shown yet.
            progressStep = -1;

            CleanerActivity activity2 = (CleanerActivity) activityRef.get();
            if(activity2 != null) {
                wifiManager = (WifiManager) activity2.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
            }
        }

        private class RefreshTask extends TimerTask {
            public void run() {
                if (activityRef != null) {
                    CleanerActivity activity = (CleanerActivity) activityRef.get();
                    if (activity != null) {
                        // Runs once per period while the activity is alive; every field it touches
                        // belongs to this timer, except the activity flags.
                        ticks++;

                        // periodically refresh the scheduler stats
                        if ((ticks % 20) == 0) {
                            // Every 20 ticks, about 2 s at 100 ms, the stats block is refreshed
                            // through textHandler.
                            activity.sendTextUpdate("scheduler_stats", "refresh");
                        }

                        // waiting for wifi to connect and changing progress icon elements
                        if(activity.wifiRestarting) {
                            // Trace from the start: tick 1 finds -1 and resets it to 0 without
                            // sending; ticks 2 to 11 send 1,1,2,2,3,3,4,4,5,5; tick 12 raises it
                            // to 6, which resets to 0 unsent; tick 13 sends 0, and the cycle
                            // repeats.
                            if (++wifiTicks % 2 == 0) {
                                progressStep++;
                            }

                            if(progressStep >= 0 && progressStep <= 5)
                                activity.sendVisibilityUpdate("wifiRestartProgressWaiting", progressStep);
                            else
                                progressStep = 0;

                            // A restart finishes when category 1 is seen after more than 100
                            // ticks, about 10 s, or unconditionally after 300 ticks, about 30 s.
                            if((wifiTicks > 100
                                    && NetworkTypeUtil.resolveNetworkCategory(activity, 0) == 1)
                                    || wifiTicks > 300) {
                                // The counters are reset so the next restart animates from the
                                // start, and the -1 step is also sent to the progress view.
                                wifiTicks = 0;
                                progressStep = -1;

                                activity.sendVisibilityUpdate("wifiRestartProgress", View.GONE);
                                activity.sendVisibilityUpdate("wifiRestartProgressWaiting", progressStep);
                                activity.sendTextUpdate("wifiInfoTxt", activity.getResources()
                                        .getString(R.string.wifiRefreshDescription3Txt));
                                activity.sendTextUpdate("wifiRestartBtn", activity.getResources()
                                        .getString(R.string.refreshAgainTxt));
                                activity.sendVisibilityUpdate("wifiRestartBtn", View.VISIBLE);
                                // The flag is cleared last, after the closing messages are queued,
                                // so onResume will not reset this final state.
                                activity.wifiRestarting = false;
                            }
                        }

                        // the Wi-Fi refresh section is shown only below Android Q, while on Wi-Fi or restarting it
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                                (NetworkTypeUtil.resolveNetworkCategory(activity, 0) == 1
                                        || activity.wifiRestarting) && !BradeTecApp.testInProgress)
                            activity.sendVisibilityUpdate("cleanerWifiView", View.VISIBLE);
                        else {
                            // Also hidden while BradeTecApp.testInProgress is set, on Android Q
                            // and later, and when neither category 1 nor a restart applies.
                            activity.sendVisibilityUpdate("cleanerWifiView", View.GONE);
                        }

                        // Cancelling from inside run stops future runs; the current run has
                        // already finished its work.
                        if (!activity.resumed) {
                            timer.cancel();
                        }
                    } else {
                        // Once the activity has been collected there is nothing to update, so the
                        // timer stops.
                        timer.cancel();
                    }
                } else {
                    timer.cancel();
                }
            }
        }
    }
}
