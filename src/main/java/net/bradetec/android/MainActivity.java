/*
 * Drives the speed test screen. Button handlers and timers decide when a test may start, a
 * pre-test and a server sort pick the servers, and background threads run the ping, download and
 * upload phases. The phases hand off to one another through shared static flags on DownloadTask,
 * UploadWorker, LatencyTest and BradeTecApp. Background threads change the screen by posting small
 * Bundles to five static Handler subclasses, or through runOnUiThread; each handler maps bundle
 * keys to views. Results gather in instance fields and in the deviceInfo JSON, which collectReport
 * rebuilds and onTestFinished submits, stores locally and turns into the summary grades.
 */
package net.bradetec.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.bradetec.android.ResultsDatabase;
import org.json.JSONException;
import org.json.JSONObject;
import usage.UsageTracker;

/**
 * Main screen with speedometer.
 *
 * Screen that runs and shows one speed test. It runs as a child activity: the header image, the
 * close button and the ad view are all looked up through getParent(), so it expects to be hosted
 * by a parent activity that has those views.
 *
 * Runs a measurement as a chain of worker threads: ping, then download and upload in an order set
 * by reverseTestOrder, then onTestFinished submits and shows the results.
 */
public class MainActivity extends Activity {

    /**
     * Network-type snapshot taken in startTest before the ping phase starts. onTestFinished writes
     * it into deviceInfo under keys with the prefix b_, next to endNetworkInfo under a_, so one
     * report holds the network state at both ends of a run.
     */
    private MeasurementResult startNetworkInfo = new MeasurementResult();
    /**
     * Replaced in onTestFinished with a snapshot built from the same NetworkTypeUtil calls as
     * startNetworkInfo, so any pair of differing values shows that the network changed while the
     * test ran.
     */
    private MeasurementResult endNetworkInfo = new MeasurementResult();
    /**
     * The report for the current run. collectReport replaces it with a new object on every call.
     * The two location callbacks in requestLocation put their keys into whatever object is current
     * when they fire, and addResultsToJson adds thread counts and durations. onTestFinished
     * submits its string form. Nothing else clears it between runs.
     */
    JSONObject deviceInfo = new JSONObject();
    /**
     * Text of the form "t: <threads> | <totalRate>", built when the download phase reports; with
     * verbose logging onTestFinished shows it in debugInfoTxt2 beside uploadDebugText.
     */
    private String downloadDebugText;
    private String fireBorder2Color;
    private InstallReferrerClient installReferrerClient;
    /**
     * Download length in milliseconds from DownloadTask.startNanos to the report, or -1 from
     * startTest until then. The minimized path compares it with (user_warmup_dl + crowd_time_dl)
     * seconds, and it is submitted under the key dtl.
     */
    private int downloadDurationMs;
    private long bytesSent;
    /**
     * uploadBytes and downloadBytes are copied from the workers' shared byte counters when each
     * phase reports, and hold -1 from startTest until then; both go into the local results
     * database with the result.
     */
    private long uploadBytes;
    private long downloadBytes;
    /**
     * The whole init response from the last successful ConnectionCheckTask. The individual
     * settings are parsed from the same string into fields and preferences at that moment.
     */
    private String configJson;
    private String ip = "";
    /**
     * lastCheckNetworkCategory, lastCheckMillis and lastCheckOperatorLabel record the network
     * state at the last ConnectionCheckTask. AutoTestTimer and onResume start a new check when any
     * of them no longer matches. startTest also moves lastCheckMillis to the test start, which
     * pushes the time-based check 15 minutes past it.
     */
    private int lastCheckNetworkCategory = 0;
    private long lastCheckMillis = 0L;
    private String lastCheckOperatorLabel = "";
    private String fireMessage;
    /**
     * 181 and 91 lie outside the valid longitude and latitude ranges, so this pair means no
     * position has arrived yet. ConnectionCheckTask polls for the pair to change, and the values
     * are submitted as they stand when no position came.
     */
    double deviceLongitude = 181.0;
    double deviceLatitude = 91.0;
    double accuracy = 0.0;
    /**
     * -999 until a location result supplies an altitude; it is reported under key 308.
     */
    double altitude = -999.0;
    /**
     * Both speeds are in km/h and stay -1 unless the cached location in requestLocation is younger
     * than 60 seconds. requestLocation resets them to -1 before each pair of location requests.
     */
    double speedKmh = -1.0;
    double speedAccuracyKmh = -1.0;

    /**
     * fixAgeSeconds is set only by the cached-location callback, while fixElapsedSeconds is set by
     * both callbacks. Each is the age of the location in seconds from the elapsed-realtime clock,
     * and -1 means not known yet.
     */
    double fixAgeSeconds = -1.0;
    double fixElapsedSeconds = -1.0;
    /**
     * Milliseconds between issuing the fresh location request and its answer; 0 when the data came
     * from the cached location.
     */
    long locationDelayMs = 0L;
    /**
     * True once the download warmup has been recorded for the current run; it starts the ten-tick
     * shift of the measuring window and is cleared in startTest.
     */
    private boolean downloadWarmupRecorded;
    private String isp;
    private String resultIdPl;
    private String networkInfo;
    /**
     * Copied from Main.reverseTestOrder only in onCreate and in startTest, so a change of the
     * shared setting while a run is in progress does not reorder that run's phases.
     */
    private boolean reverseTestOrder;
    /**
     * uploadPhaseDone and uploadMeasuringStarted steer ProgressUpdater: live upload values are
     * shown only after the first rate is computed, and they stop once the phase has reported.
     */
    private boolean uploadPhaseDone;
    private boolean uploadMeasuringStarted;

    /**
     * fireBehaviour and the other fire fields configure the banner drawn by updateFireBanner;
     * onCreate sets defaults and ConnectionCheckTask overwrites them from the init response.
     */
    private int fireBehaviour;
    private int uploadThreadCount;
    /**
     * Set in startTest and again in onTestFinished from
     * NetworkTypeUtil.getFallbackNetworkTypeCode. A value of -1 lowers DownloadTask.maxThreads to
     * 16, and positive values form the hundreds part of the stored result type.
     */
    private static int networkTypeCode;
    /**
     * A new helper is assigned for each stored result in logGeneratedResult and closed after its
     * insert.
     */
    private ResultsDatabase resultsDatabase;
    private String organization;
    private int fireXTests;

    /**
     * locationProvider holds the code from locationProviderCode, 0 until a location arrives.
     * locationMethod is -3 before any location, 2 after the cached location and -1 after the fresh
     * one, so the report shows which request supplied the position. mockLocation is -1 while
     * unknown, else 0 or 1.
     */
    int locationProvider = 0;
    int locationMethod = -3;
    int mockLocation = -1;

    private int fireXBehaviour;
    private int firePosition;
    private boolean uploadWarmupRecorded;
    /**
     * True between onResume and onPause. It is static, so timer threads and handlers read it
     * without an activity reference; the timers cancel themselves when it is false, and tests
     * start only while it is true.
     */
    private static boolean activityVisible;
    /**
     * 0 after the server list came from the network, 1 after the stored server data had to be
     * used; reported under key 83.
     */
    static int fallbackState;
    static long testStartTime;
    /**
     * Wall-clock time at which the last fresh location arrived.
     */
    static long lastFixTimeMillis;
    /**
     * downloadKbps, uploadKbps and pingMs use -1 for not measured, and pingMs uses -2 after a
     * failed ping. Speeds are kbit/s, ping and jitter milliseconds.
     */
    private int downloadKbps;
    private int uploadKbps;
    private int pingMs;
    /**
     * portPrimary and portSecondary both come from the same getPort call on the init response and
     * are reported under keys 56 and 57.
     */
    private int portPrimary = 0;
    private String fireTextColor;
    private String fireBgColor;
    private int jitterMs;
    private boolean downloadPhaseDone;

    /**
     * Id returned by the result submission. When it and resultIdPl are both empty, the share
     * button is hidden.
     */
    private String resultId;
    /**
     * voteDialog, noAdsRateDialog and serverPickerDialog are built on demand. isAnyDialogShowing
     * blocks test starts while any of them is open, and onPause dismisses and clears all three.
     */
    Dialog voteDialog;
    Dialog noAdsRateDialog;
    Dialog serverPickerDialog;
    /**
     * ratingIsp and ratingStatId come from RatingLoadTask and are read when the user taps the
     * rating bar; startTest resets them to empty and -1.
     */
    private String ratingIsp = "";
    /**
     * Written on the main executor by the cell info callback registered in collectReport, so a
     * report may use the list delivered for an earlier request.
     */
    private List cellInfoList = null;
    private String fireUtm;
    /**
     * Null until onCreate sets it; the logging helpers skip their event while it is null.
     */
    private FirebaseAnalytics analytics;
    private String fireBorderColor;
    private String fireAppPackage;
    private boolean downloadMeasuringStarted;
    private String uploadDebugText;
    private static String operatorLabel;
    private int portSecondary = 0;

    /**
     * Counts pickServer calls whose host resolved to an IPv6 address. startTest resets it, and the
     * report stores only whether it is above zero.
     */
    private int ipv6Count = 0;
    private int ratingStatId = -1;

    /**
     * The handlers and timers are static, so they outlive a single activity instance; onCreate
     * re-points each handler's weak reference at the new activity instead of creating another
     * handler.
     */
    private static ProgressHandler progressHandler;
    private static AutoTestTimer autoTestTimer;
    private static ConnectionStatusTimer connectionStatusTimer;
    private static KeepAliveTimer keepAliveTimer;
    private static DialogHandler dialogHandler;
    private static SpeedGraphHandler speedGraphHandler;
    private static TextUpdateHandler textUpdateHandler;
    private static VisibilityHandler visibilityHandler;
    private static SampleTimer sampleTimer;
    private static ProgressUpdater progressUpdater;

    /**
     * Receives the same value as networkTypeCode in startTest and is reported under key 306.
     */
    private static int connectionType;
    /**
     * cellLac and cellCid are zeroed at the start of every collectReport before being passed to
     * the cell helpers.
     */
    private static int cellLac;
    private static int cellCid;
    /**
     * startCPU is the CPU use in percent at test start and networkCPU the value when collectReport
     * runs; cpuLoadSum and cpuLoadSamples accumulate SampleTimer readings while a test is in
     * progress. startTest clears the last three.
     */
    static int startCPU;
    private static int networkCPU;
    private static int cpuLoadSum;
    private static int cpuLoadSamples;
    /**
     * Time the fresh location request was issued; locationDelayMs is measured from it.
     */
    private static long lastLocationRequestMillis;
    private static int networkCategory;
    /**
     * Signal grade from 0 to 5 set by SampleTimer from the cell or Wi-Fi signal;
     * logGeneratedResult stores it as the tens digit of the result type.
     */
    private static int connectionQuality;
    /**
     * Set once the ping phase has a result or a failure; ProgressUpdater then leaves its latency
     * display.
     */
    private boolean latencyPhaseDone;
    /**
     * Number of download workers started in the current run. It is also the next index passed to
     * pickServer, so consecutive workers rotate over the server list.
     */
    private int downloadThreadCount;
    private int uploadDurationMs;
    /**
     * A value of 1 enables the banner and also makes the restart button act as the parent's close
     * button; ConnectionCheckTask sets it from the init response.
     */
    private int fireMode;
    /**
     * Created in onCreate only when Play services are usable; while it is null, requestLocation
     * falls back to checkLocationPermission.
     */
    private FusedLocationProviderClient locationClient;

    /**
     * Stores a finished result in the local database. The ping, download and upload parameters are
     * what gets written, but the guard reads the fields, so callers pass the fields themselves.
     * The server column gets the short label, and the location, address, ISP and byte counts come
     * from fields.
     */
    private void logGeneratedResult(int ping, int jitter, int download, int upload, int category, String operatorName) {
        // A -1 in download, upload or pingMs marks a missing measurement, and then nothing
        // is stored.
        if (this.downloadKbps == -1 || this.uploadKbps == -1 || this.pingMs == -1) {
            return;
        }
        // The timestamp is formatted as day.month.two-digit-year hours:minutes in the device
        // locale.
        Calendar calendar = Calendar.getInstance();
        String timestamp = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault()).format(calendar.getTime());
        // the stored type also encodes the connection quality (tens) and the network status
        // (hundreds)
        int packedType = category + connectionQuality * 10;
        int resultTypeValue = networkTypeCode;
        // A networkTypeCode of zero or below adds nothing. For example, category 3,
        // connectionQuality 2 and networkTypeCode 4 store 3 + 20 + 400 = 423.
        if (resultTypeValue > 0) {
            packedType += resultTypeValue * 100;
        }
        String serverInfo = this.getServerLabel(false);
        // A new helper is opened and closed around the single insert, so no database connection is
        // held between results.
        this.resultsDatabase = new ResultsDatabase(this.getApplicationContext());
        this.resultsDatabase.open();
        this.resultsDatabase.insertResult(this.resultId, download, upload, ping, jitter, timestamp, operatorName, packedType, this.deviceLatitude, this.deviceLongitude, this.ip, this.isp, true, false, serverInfo, this.downloadBytes, this.uploadBytes, false, this.resultIdPl);
        this.resultsDatabase.closeDatabase();
    }

    /**
     * Used by the start and restart handlers to ignore taps while a dialog is up; a null dialog
     * counts as not showing.
     */
    private boolean isAnyDialogShowing() {
        boolean voteDialogShowing = voteDialog != null && voteDialog.isShowing();
        boolean noAdsDialogShowing = noAdsRateDialog != null && noAdsRateDialog.isShowing();
        boolean serverPickerDialogShowing = serverPickerDialog != null && serverPickerDialog.isShowing();

        return voteDialogShowing || noAdsDialogShowing || serverPickerDialogShowing;
    }

    /**
     * Called on the UI thread by the start and restart buttons after they have disabled
     * themselves, so every path below calls enableButtons. A fixed server is pinged first by
     * PreTestTask; automatic selection needs at least one usable server from getAvailableServers.
     * The run itself starts only while the activity is visible, and the failure paths show a toast
     * instead.
     */
    private void startSpeedTest() {
        this.logItemEvent("i_start");
        if (NetworkTypeUtil.isNetworkConnected(this.getApplicationContext())) {
            this.requestLocation();
            // The saved choice "-1", null or empty means automatic server selection; any other
            // value is a server id looked up in Main.serverList.
            if (Main.testsServer != null && !TextUtils.isEmpty(Main.testsServer) && !Main.testsServer.equals("-1")) {
                new PreTestTask(new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        // PreTestTask yields 1 when the fixed server answered its ping within
                        // three seconds, and 0 otherwise.
                        if (result != null && result.equals(1)) {
                            MainActivity.this.enableButtons();
                            if (MainActivity.activityVisible) {
                                MainActivity.this.startTest();
                            }
                        } else {
                            MainActivity.this.enableButtons();
                            // An unreachable fixed server is dropped from both the stored
                            // preference and the shared field, so this and later runs use
                            // automatic selection.
                            PrefsHelper.setTestsServer(MainActivity.this, "-1");
                            Main.testsServer = "-1";
                            if (MainActivity.this.getAvailableServers(false).size() >= 1) {
                                MainActivity.this.logItemEvent("switch_to_auto");
                                MainActivity.this.showCustomToast(MainActivity.this.getResources().getString(R.string.switchToAutoTxt));
                                if (MainActivity.activityVisible) {
                                    MainActivity.this.startTest();
                                }
                            } else {
                                MainActivity.this.logItemEvent("conn_err_server_switch_to_auto");
                                MainActivity.this.showCustomToast(MainActivity.this.getResources().getString(R.string.brakPolaczeniaSerwerTxt));
                            }
                        }

                    }
                }, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else if (this.getAvailableServers(false).size() >= 1) {
                this.enableButtons();
                if (MainActivity.activityVisible) {
                    this.startTest();
                }
            } else {
                this.enableButtons();
                this.logItemEvent("conn_err_server");
                this.showCustomToast(this.getResources().getString(R.string.brakPolaczeniaSerwerTxt));
            }
        } else {
            this.enableButtons();
            this.logItemEvent("conn_err_device");
            this.showCustomToast(this.getResources().getString(R.string.brakPolaczeniaTxt));
        }

    }

    /**
     * Returns false while any ServerPingTask still reports running, and true for an empty list;
     * ServerSortTask polls it to end its three-second wait early.
     */
    private boolean allItemsDisabled(List list) {
        for (int i = 0; i < list.size(); ++i) {

            if (((ServerPingTask) list.get(i)).running) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes the socket of each upload worker so their threads stop; the returned true is never
     * used.
     */
    private boolean finishAllWorkers(List list) {
        for (int i = 0; i < list.size(); ++i) {
            ((UploadWorker) list.get(i)).closeSocket();
        }
        return true;
    }

    /**
     * Callback for the result of an async task.
     */
    public interface ResultCallback {
        void onResult(Object result);
    }

    /**
     * The result decides the location source in onCreate: the fused client when this returns true,
     * the LocationTask path otherwise.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int result = instance.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS means Play services are unusable, even when the user is
        // shown a dialog to resolve it.
        if (result != ConnectionResult.SUCCESS) {
            if (instance.isUserResolvableError(result)) {
                // The error dialog is shown with request code 10000; the method still returns
                // false, so this start of the activity does not use the fused client.
                instance.getErrorDialog(this, result, 10000).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Runs at the end of onTestFinished. It stores the result locally and starts RatingLoadTask
     * with the location, the three results and the text of deviceInfo as it is now; the task keeps
     * its own copies of all of these.
     */
    private void startMeasurement(int ping, int jitter, int download, int upload, int category, String operatorName) {
        this.logGeneratedResult(ping, jitter, download, upload, category, operatorName);
        new RatingLoadTask(this, deviceLongitude, deviceLatitude, accuracy, locationProvider, ping, download, upload, deviceInfo.toString(), NetworkInfoCollector.getCountryOrLanguage(getApplicationContext()), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    /**
     * Receives "progress" bundles from postIntProgress and moves the speed indicator; a missing
     * key reads as -1, and negative values are ignored.
     */
    private static class ProgressHandler extends Handler {

        private WeakReference activity;

        public ProgressHandler(MainActivity activity) {
            this.activity = new WeakReference(activity);
        }

        /**
         * Clears the old reference before replacing it, so messages posted by threads started
         * under an earlier instance reach the views of the recreated activity.
         */
        public void setActivity(MainActivity newActivity) {
            this.activity.clear();
            this.activity = new WeakReference(newActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = (MainActivity) this.activity.get();
            if (activity != null) {
                BaseBundle bundle = msg.getData();
                SpeedIndicator speedIndicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                int progress = bundle.getInt("progress", -1);
                if (progress >= 0 && speedIndicator != null) {
                    speedIndicator.setProgress(progress);
                }

            }
        }
    }

    /**
     * One minute in milliseconds; the connection checks wait 15 of them, 900000 ms.
     */
    private static int MINUTE_MILLIS = 60000;

    /**
     * Re-enables both start controls; a missing view is skipped.
     */
    private void enableButtons() {
        CircleButton view = (CircleButton) findViewById(R.id.startButton);
        Button button = (Button) findViewById(R.id.restartButton);

        if (view != null) {
            view.setEnabled(true);
        }
        if (button != null) {
            button.setEnabled(true);
        }
    }

    /**
     * Counts servers whose ping result is 1. Returns 0 when the server list is null or empty.
     */
    private int countActiveServers() {
        int count = 0;
        if (Main.serverList != null && Main.serverList.size() > 0) {
            for (int i = 0; i < Main.serverList.size(); i++) {
                ServerNode server = Main.serverList.get(i);
                if (server.getPingResult() == 1) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Passes the permission state and the current time to a LocationTask posted on the main
     * looper. This is the location path used when the fused client is missing or returned no
     * location.
     */
    private void checkLocationPermission() {
        boolean granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        long now = System.currentTimeMillis();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new LocationTask(this, granted, now));
    }

    /**
     * Fills up to three slots with pickServer(0), pickServer(1) and pickServer(2). With
     * distinctOnly a server already in the list is skipped, and a server with an empty host is
     * skipped in every case. Example: two preferred servers A and B give A, B, A, or A, B when
     * distinct; a fixed server gives three copies or one. Each slot calls pickServer up to four
     * times, and every call resolves the host again.
     */
    private ArrayList getAvailableServers(boolean distinctOnly) {
        ArrayList list = new ArrayList();

        for (int i = 0; i < 3; i++) {
            if (!distinctOnly || !list.contains(this.pickServer(i))) {
                if (this.pickServer(i) != null && !TextUtils.isEmpty(this.pickServer(i).getEndpoint().getHost())) {
                    list.add(this.pickServer(i));
                }
            }
        }
        return list;
    }

    /**
     * Builds the compact JSON sent with the language-specific submission in onTestFinished:
     * manufacturer and model under 22 and 23, networkTypeCode under 25, the text Android under 100
     * and the short server label under 50. A JSONException keeps the keys put so far.
     */
    private String buildDeviceInfoJson(Context context) {
        JSONObject json = new JSONObject();
        NetworkInfoCollector.putStringOrEmpty(Build.MANUFACTURER, json, "22");
        NetworkInfoCollector.putStringOrEmpty(Build.MODEL, json, "23");

        String serverInfo = this.getServerLabel(false);
        try {
            json.put("25", networkTypeCode);
            json.put("100", "Android");
            json.put("50", serverInfo);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    // Rates the last result from "1" (poor) to "5" (excellent) for the given test type; "0" for an unknown type.
    private String getRatingForLevel(int level) {
        switch (level) {
            // Level 5 needs 2000 kbit/s or more in both directions for the first table, or at
            // least 1000 down and 500 up for the second; ping and jitter then set the grade.
            // Example: 2500/2100 with ping 45 ms and jitter 8 ms gives "4"; 1500/600 with ping 30
            // and jitter 15 misses the first two rows and gives "3". A result that fits no row
            // falls through to "1".
            case 5:
                if (this.downloadKbps >= 2000 && this.uploadKbps >= 2000) {
                    if (this.pingMs < 30 && this.jitterMs < 10) {
                        return "5";
                    }
                    if (this.pingMs < 60 && this.jitterMs < 10) {
                        return "4";
                    }
                    if (this.pingMs < 100 && this.jitterMs < 20) {
                        return "3";
                    }
                    if (this.pingMs < 200 && this.jitterMs < 50) {
                        return "2";
                    }
                } else if (this.downloadKbps >= 1000 && this.uploadKbps >= 500) {
                    if (this.pingMs < 20 && this.jitterMs < 10) {
                        return "5";
                    }
                    if (this.pingMs < 40 && this.jitterMs < 10) {
                        return "4";
                    }
                    if (this.pingMs < 60 && this.jitterMs < 20) {
                        return "3";
                    }
                    if (this.pingMs < 80 && this.jitterMs < 20) {
                        return "2";
                    }
                }
                break;
            case 4:
                // Level 4 rates on pingMs only; jitter is ignored. For example, 150/120
                // kbps with pingMs 80 gives "4".
                if (this.downloadKbps >= 100 && this.uploadKbps >= 100) {
                    if (this.pingMs < 50) {
                        return "5";
                    }
                    if (this.pingMs < 100) {
                        return "4";
                    }
                    if (this.pingMs < 200) {
                        return "3";
                    }
                    if (this.pingMs < 300) {
                        return "2";
                    }
                } else if (this.downloadKbps >= 30 && this.uploadKbps >= 30) {
                    if (this.pingMs < 20) {
                        return "5";
                    }
                    if (this.pingMs < 60) {
                        return "4";
                    }
                    if (this.pingMs < 100) {
                        return "3";
                    }
                    if (this.pingMs < 200) {
                        return "2";
                    }
                }
                break;
            // Levels 3, 2 and 1 rate the download alone. Level 3 starts at 1000 kbit/s: 1500 gives
            // "2", 4500 gives "4" and 6000 or more gives "5"; below 1000 the result is "1".
            case 3:
                if (this.downloadKbps >= 1000) {
                    if (this.downloadKbps < 2000) {
                        return "2";
                    }
                    if (this.downloadKbps < 4000) {
                        return "3";
                    }
                    if (this.downloadKbps < 6000) {
                        return "4";
                    }
                    return "5";
                }
                break;
            // Levels 2 and 1 share one table starting at 300 kbit/s: 300 to 999 gives "2", 1000 to
            // 1999 "3", 2000 to 5999 "4", and anything higher "5".
            case 2:
                if (this.downloadKbps >= 300) {
                    if (this.downloadKbps < 1000) {
                        return "2";
                    }
                    if (this.downloadKbps < 2000) {
                        return "3";
                    }
                    if (this.downloadKbps < 6000) {
                        return "4";
                    }
                    return "5";
                }
                break;
            case 1:
                if (this.downloadKbps >= 300) {
                    if (this.downloadKbps < 1000) {
                        return "2";
                    }
                    if (this.downloadKbps < 2000) {
                        return "3";
                    }
                    if (this.downloadKbps < 6000) {
                        return "4";
                    }
                    return "5";
                }
                break;
            default:
                return "0";
        }
        // Reached by every known level whose thresholds were not met.
        return "1";
    }

    // Picks the chosen server, or else rotates over the best reachable servers by index.
    private ServerNode pickServer(int index) {
        // Indices above 2 wrap into 0 to 2, so 7 becomes 1; a negative index is left unchanged.
        if (index > 2) {
            index %= 3;
        }
        // Main.serverList is read here without a null check, so it must be set before any call.
        ArrayList reachable = new ArrayList();
        for (int i = 0; i < Main.serverList.size(); i++) {
            if (Main.serverList.get(i).isReachable()) {
                reachable.add(Main.serverList.get(i));
            }
        }
        // Preferred servers are the reachable ones whose ping result is 1; rotation uses them
        // first and falls back to all reachable servers.
        ArrayList preferredServers = new ArrayList();
        if (reachable.size() > 0) {
            for (int i = 0; i < reachable.size(); i++) {
                if (((ServerNode) reachable.get(i)).getPingResult() == 1) {
                    preferredServers.add((ServerNode) reachable.get(i));
                }
            }
        }
        // This blank node is returned when nothing is selected below, so callers test its endpoint
        // host, URL or address for emptiness.
        ServerNode selected = new ServerNode();
        // A fixed choice ignores index and reachability. If its id is not in the server list, the
        // blank node is returned.
        if (Main.testsServer != null && !TextUtils.isEmpty(Main.testsServer) && !Main.testsServer.equals("-1")) {
            String serverId = Main.testsServer;
            for (int i = 0; i < Main.serverList.size(); i++) {
                if (Integer.valueOf(Main.serverList.get(i).getServerId()).toString().equals(serverId)) {
                    selected = Main.serverList.get(i);
                    break;
                }
            }
        } else if (preferredServers.size() > 0) {
            // Rotation by index: with three preferred servers, index 4 wraps to 1 above and picks
            // the second; with two, index 2 picks the first.
            int pos = index % preferredServers.size();
            selected = (ServerNode) preferredServers.get(pos);
        } else if (reachable.size() > 0) {
            int pos = index % reachable.size();
            selected = (ServerNode) reachable.get(pos);
        }
        try {
            // The DNS lookup runs on the calling thread on every call; a failure is ignored, and
            // only the IPv6 counter depends on its result.
            InetAddress address = InetAddress.getByName(selected.getEndpoint().getHost());
            if (address instanceof Inet6Address) {
                ipv6Count++;
            }
        } catch (Exception e) {
        }
        if (BradeTecApp.verboseLogging) {
            Log.e("SERVER", "SELECTED SERVER: " + selected.getCountry() + " " + selected.getName());
        }
        return selected;
    }

    /**
     * Label for the server buttons: country and name of the fixed server, or else the automatic
     * text, which is the two resource strings when longLabel is set and the word Auto otherwise. A
     * null Main.serverList also yields the automatic text.
     */
    private String getServerLabel(boolean longLabel) {
        String label = longLabel ? this.getResources().getString(R.string.autoselect_txt1) + " " + this.getResources().getString(R.string.autoselect_txt2) : "Auto";
        // Shows "country, name" of the fixed server. The generic label is used when no server
        // list entry has that id.
        if (Main.testsServer != null && Main.serverList != null && !TextUtils.isEmpty(Main.testsServer)) {
            String serverId = Main.testsServer;
            for (int i = 0; i < Main.serverList.size(); i++) {
                if (Integer.valueOf(Main.serverList.get(i).getServerId()).toString().equals(serverId)) {
                    return Main.serverList.get(i).getCountry() + ", " + Main.serverList.get(i).getName();
                }
            }
            return label;
        }
        return label;
    }

    /**
     * Callers include timer threads, so the view is looked up here and changed on the UI thread;
     * setting Main.adHidden is left to the caller.
     */
    private void hideAdView() {
        final AdView adView = (AdView) getParent().findViewById(R.id.main_ad);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.setEnabled(false);
                    adView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Closes the socket of each download worker so their threads end; the returned true is never
     * used.
     */
    private boolean stopAllWorkers(List workers) {
        for (int i = 0; i < workers.size(); ++i) {
            ((DownloadTask) workers.get(i)).closeSocket();
        }
        return true;
    }


    /**
     * Returns the screen to its start state. Visibility strings are View constants as text: "0"
     * VISIBLE, "4" INVISIBLE, "8" GONE. Header views are changed directly, so this runs on the UI
     * thread, reached from the close button and the load_start_view message. If a test is running
     * or minimized, the three stop flags end the worker loops, and the set DownloadTask.stopped
     * makes a running download skip its report unless testMinimized is set.
     */
    private void closeScreen() {
        this.postInfoText("speedInfo", "8");
        this.postInfoText("speedInfoSetBottom", "8");
        this.postInfoText("afterTestButtons", "8");
        this.postInfoText("afterTestSummary", "8");
        this.postInfoText("beforeTestLayout", "0");
        this.postInfoText("startButton", "0");
        this.postInfoText("close_btn", "8");
        this.postText("debugInfoTxt1", " ");
        this.postText("debugInfoTxt2", " ");
        TextView headerTxt = (TextView) this.getParent().findViewById(R.id.header_txt);
        ImageView headerImg = (ImageView) this.getParent().findViewById(R.id.header_img);
        headerTxt.setText(" ");
        headerImg.setVisibility(View.VISIBLE);
        Button btn = (Button) this.findViewById(R.id.pickServerButton);
        if (btn != null) {
            btn.setText(this.getServerLabel(true));
        }


        this.postHeaderText("headerConnectionTxt", "main");
        // The header and keep-alive timers start again because the before-test layout is shown
        // once more.
        connectionStatusTimer = new ConnectionStatusTimer(500, 500, this);
        keepAliveTimer = new KeepAliveTimer(500, 1500, this);
        if (BradeTecApp.testInProgress || BradeTecApp.testMinimized) {
            BradeTecApp.testInProgress = false;
            DownloadTask.stopped = true;
            UploadWorker.stopRequested = true;
            LatencyTest.cancelled = true;
            this.postIntProgress("progress", 0);
            this.postDoubleValue("angle", 0.0);
            this.postText("unit_txt", "");
            this.postText("value_txt", "0");
            this.postInfoText("value_txt", "8");
            this.postInfoText("unit_txt", "8");
            this.postInfoText("selectedServerBtn", "8");
            this.postInfoText("speed_indicator", "8");
            // AutoTestTimer resumes the periodic connection checks that startTest cancelled.
            autoTestTimer = new AutoTestTimer(1000, 2000, this);
        }

    }

	/**
	 * Runs the download phase on a new thread. It starts DownloadTask.threadCount workers, waits
	 * for the first data, measures every 250 ms while adding workers, closes the sockets and
	 * reports, then passes control to the upload phase or to onTestFinished as the phase order and
	 * flags allow.
	 */
	private void runSpeedTest() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Cleared first because every reported run ends with it set to true. Left true, it
				// would skip the report at the end unless testMinimized is set.
				DownloadTask.stopped = false;
				DownloadTask.resetStats();
				// Mode values tell the indicator which phase is shown: -1 from startTest, 0 for
				// ping, 1 for download, 2 for upload.
				postDoubleValue("mode", 1d);

				// A unit value other than 0 or 1 leaves the placeholder texts unset.
				if (Main.unit == 0) {
					postText("downloadTxt", "<big>...</big> " + getResources().getString(R.string.kbpsTxt));
					postText("value_txt", "..." );
					postText("unit_txt", getResources().getString(R.string.kbpsTxt));
				} else if (Main.unit == 1) {
					postText("downloadTxt", "<big>...</big> " + getResources().getString(R.string.mbpsTxt));
					postText("value_txt", "..." );
					postText("unit_txt", getResources().getString(R.string.mbpsTxt));
				}
				postText("debugInfoTxt1", " ");
				// Posts the gauge angle for a speed of zero so the needle starts at rest.
				postDoubleValue("angle", TextUtilities.speedToScore(0));
				postIntProgress("progress", 0);
				// tasks and threads grow together, so entry i of one list belongs to entry i of
				// the other.
				List tasks = new ArrayList();
				List threads = new ArrayList();
				// Each worker gets id downloadThreadCount + 1 and the server pickServer returns
				// for that count, so consecutive workers rotate over the preferred servers. A
				// server without a URL is skipped without raising the count, so the next pass asks
				// for the same index again.
				for (int k = 0; k < DownloadTask.threadCount; k++) {
					ServerNode server = pickServer(downloadThreadCount);
					if(server == null || TextUtils.isEmpty(server.getEndpoint().getUrl())) {
						continue;
					}
					tasks.add(new DownloadTask(server, downloadThreadCount+1, getApplicationContext()));
					threads.add(new Thread((Runnable) tasks.get(tasks.size()-1)));
					((Thread) threads.get(threads.size()-1)).start();

					downloadThreadCount++;
				}

				// wait up to 15 s for the first bytes to arrive
				double w = System.nanoTime();
				// While bytesTotal is zero the statistics are reset every 100 ms, so counting
				// restarts with the first data. After 15 s (15·10^9 ns) the wait ends, and with
				// nothing received the measuring loop below is skipped.
				while (DownloadTask.bytesTotal == 0L){
					if(System.nanoTime()-w < 15*Math.pow(10,9)) {
						try {
							DownloadTask.resetStats();
							Thread.sleep(100);
						} catch (InterruptedException ignored) {
						}
					} else {
						break;
					}
				}
				// With no data the workers are closed at once and the phase reports 0 kbit/s.
				if (DownloadTask.bytesTotal > 0) {

					// Reset once more when data flows, so the timing and byte counts of the
					// measurement begin at the first data rather than at the first worker start.
					DownloadTask.resetStats();
					// Ten ticks of 250 ms spread the warmup correction over 2.5 seconds.
					int warmupStepsLeft = 10;
					// The loop's only exit is DownloadTask.isInProgress turning false.
					while (DownloadTask.isInProgress()) {
						try {
							Thread.sleep(250);
						} catch (InterruptedException ignored) {
						}

						// add threads as the measured throughput grows
						DownloadTask.bandwidthDelayKb = (DownloadTask.measuredRate * Math.pow(10, 3))/8 * Math.min((pingMs<=0 ? 20 : pingMs),100)/1024.0;
						// Target worker count, never above maxThreads. With bandwidthDelayKb 19.5 and a
						// bufferKb of 10, one worker is added on top of threadCount.
						DownloadTask.targetThreads = DownloadTask.threadCount + Math.min(((int)Math.floor(DownloadTask.bandwidthDelayKb/DownloadTask.bufferKb)), DownloadTask.maxThreads - DownloadTask.threadCount);
						// Worker target example: measuredRate 10 Mbit/s with pingMs 40 gives
						// 10·1000/8·40/1024 ≈ 48.8 for bandwidthDelayKb. A ping of 0 or less
						// counts as 20 ms and one above 100 as 100 ms. Workers are added only when
						// the target exceeds the number already started.
						if (DownloadTask.targetThreads > downloadThreadCount) {

							DownloadTask.threadsToAdd = DownloadTask.targetThreads - downloadThreadCount;
							// threadsToAdd is a shared field; servers without a URL are skipped,
							// so fewer workers may start than it asks for.
							for (int k1 = 0; k1 < DownloadTask.threadsToAdd; k1++) {
								ServerNode server = pickServer(downloadThreadCount);
								if (server == null || TextUtils.isEmpty(server.getEndpoint().getUrl())) {
									continue;
								}
								tasks.add(new DownloadTask(server, downloadThreadCount + 1, getApplicationContext()));
								threads.add(new Thread((Runnable) tasks.get(tasks.size() - 1)));
								((Thread) threads.get(threads.size() - 1)).start();

								downloadThreadCount++;
							}
						}

						// This is the average over the whole run since startNanos. Bytes*8 per
						// nanosecond times 1000 reads as Mbit/s, so 12,500,000 bytes in 10 s gives
						// 10. Here it only feeds the log and downloadDebugText.
						DownloadTask.totalRate = (DownloadTask.bytesTotal*8)/(System.nanoTime()-DownloadTask.startNanos) * Math.pow(10,3);

						// Warmup correction: each of the ten ticks removes a tenth of warmupBytes
						// from measuredBytes and moves measureStartNanos a tenth of warmupNanos
						// later. Example: 4,000,000 warmup bytes over 2·10^9 ns remove 400,000
						// bytes and 0.2 s per tick, so after ten ticks the window starts where
						// warmup ended.
						if (downloadWarmupRecorded && warmupStepsLeft > 0) {
							// after warmup, shift the measuring window forward over ten ticks
							warmupStepsLeft--;
							DownloadTask.measuredBytes -= (DownloadTask.warmupBytes/10);
							DownloadTask.measureStartNanos += DownloadTask.warmupNanos/10.0;

							double totalSec = (System.nanoTime()-DownloadTask.startNanos)/ Math.pow(10,9);
							double windowSec = (System.nanoTime()-DownloadTask.measureStartNanos)/ Math.pow(10,9);

							// Rate over the shifted window in Mbit/s; this value, not totalRate,
							// becomes the reported download result.
							DownloadTask.measuredRate = (DownloadTask.measuredBytes*8)/(System.nanoTime()-DownloadTask.measureStartNanos) *Math.pow(10,3);

							if (BradeTecApp.verboseLogging)
								Log.e("speed comp", "speed comp old: " + TextUtilities.roundTo(DownloadTask.totalRate, 2) + " new: " + TextUtilities.roundTo(DownloadTask.measuredRate, 2) + " window (corr): " + TextUtilities.roundTo(windowSec, 2)+ "/" + TextUtilities.roundTo(totalSec, 2) + " s");
						} else {
							double totalSec = (System.nanoTime()-DownloadTask.startNanos)/ Math.pow(10,9);
							double windowSec = (System.nanoTime()-DownloadTask.measureStartNanos)/ Math.pow(10,9);

							// Before the correction starts and after its ten ticks, the rate uses
							// the window as it currently stands.
							DownloadTask.measuredRate = (DownloadTask.measuredBytes*8)/(System.nanoTime()-DownloadTask.measureStartNanos) *Math.pow(10,3);

							if (BradeTecApp.verboseLogging)
								Log.e("speed comp", "speed comp old: " + TextUtilities.roundTo(DownloadTask.totalRate, 2) + " new: " + TextUtilities.roundTo(DownloadTask.measuredRate, 2) + " window: " + TextUtilities.roundTo(windowSec, 2)+ "/" + TextUtilities.roundTo(totalSec, 2) + " s");
						}

						// Lets ProgressUpdater start showing live download values, since a first
						// rate now exists.
						downloadMeasuringStarted = true;

						// downloadWarmupRecorded marks the end of warmup here. It is set after this tick's
						// rate, so the window shift starts on the next tick.
						if (!downloadWarmupRecorded && DownloadTask.isWarmupOver()) {
							DownloadTask.recordWarmup();
							downloadWarmupRecorded = true;
						}

						if (BradeTecApp.verboseLogging)
							Log.e("download", ">>> threads: " + downloadThreadCount + ", target threads: " + DownloadTask.targetThreads + ", warmup: " + !downloadWarmupRecorded);
					}
				}

				// Every worker socket is closed before reporting; the return value is not used.
				stopAllWorkers(tasks);

				// Results are reported unless stopped was set during the run; with testMinimized they
				// are reported anyway.
				if (!DownloadTask.stopped || BradeTecApp.testMinimized) {
					// Elapsed time since startNanos in milliseconds: 11.4·10^9 ns gives 11400.
					downloadDurationMs = (int) ((System.nanoTime()-DownloadTask.startNanos)/ Math.pow(10,6));
					downloadDebugText = "t: "+downloadThreadCount+" | "+ TextUtilities.roundTo(DownloadTask.totalRate, 2);

					postIntProgress("progress", 100);
					// Pattern 0.00 with a comma separator always shows two decimals and a comma,
					// whatever the device locale.
					DecimalFormat decimalFormat = new DecimalFormat("0.00");
					DecimalFormatSymbols symbols = new DecimalFormatSymbols();
					symbols.setDecimalSeparator(',');
					decimalFormat.setDecimalFormatSymbols(symbols);

					// Pattern # prints no decimals and rounds half-even, so 12499.6 becomes
					// "12500".
					NumberFormat decimalFormat2 = new DecimalFormat("#");
					// kbit/s, since measuredRate reads in Mbit/s. A rate of 12.5 becomes 12500,
					// shown as "12500" in kbps or "12,50" in Mbps.
					double kbps = DownloadTask.measuredRate * Math.pow(10,3);

					// bytesTotal above zero means data was received; otherwise the phase is still
					// marked done but reported as 0 with a dash.
					if (DownloadTask.bytesTotal > 0) {

						// intValue truncates, so 12500.9 kbit/s is stored as 12500.
						downloadKbps = Double.valueOf(kbps).intValue();
						downloadPhaseDone = true;
						if (Main.unit == 0) {
							postText("downloadTxt", "<big>" + decimalFormat2.format(kbps) + "</big> " + getResources().getString(R.string.kbpsTxt));
							postText("value_txt", decimalFormat2.format(kbps) );
						} else if (Main.unit == 1) {
							postText("downloadTxt", "<big>" + decimalFormat.format(kbps / 1000) + "</big> " + getResources().getString(R.string.mbpsTxt));
							postText("value_txt", decimalFormat.format(kbps / 1000) );
						}

						NetworkInfoCollector.appendLog(MainActivity.this, "DOWNLOAD: " + decimalFormat.format(kbps / 1000) + " " + getResources().getString(R.string.mbpsTxt), "fp_other_logfile.txt");

						logItemVariantEvent("t_download", 1);

						downloadBytes = DownloadTask.bytesTotal;
					} else {

						downloadPhaseDone = true;

						logItemVariantEvent("t_download_err", 1);

						postText("downloadTxt", "<big>-</big>");
						downloadKbps = 0;
						downloadBytes = DownloadTask.bytesTotal;

						NetworkInfoCollector.appendLog(MainActivity.this, "DOWNLOAD: " + downloadKbps + " " + getResources().getString(R.string.mbpsTxt), "fp_other_logfile.txt");
					}

					// Stays true until the next download run clears it; ProgressUpdater reads it
					// to choose which phase to display.
					DownloadTask.stopped = true;

					// Rebuilds deviceInfo, with log lines, after the download, so the snapshot
					// reflects the network during the test; the location and CPU keys are put
					// again from fields.
					collectReport(true);

					try {
						// The download value stays on screen for two seconds before the next phase
						// replaces it.
						Thread.sleep(2000);
					} catch (InterruptedException ignored) {
					}

					// Upload follows only with testInProgress and without reverseTestOrder; reverseTestOrder
					// finishes after download. Without testInProgress or testMinimized, nothing else
					// runs.
					if (BradeTecApp.testInProgress) {
						if (reverseTestOrder) {
							onTestFinished(false);
						} else {
							runUploadTest();
						}
					} else {
						// A minimized run counts only if the download lasted (user_warmup_dl +
						// crowd_time_dl) seconds; with the defaults 2 and 5 that is 7000 ms, so
						// 6500 ms returns to the start layout without sending.
						if (BradeTecApp.testMinimized) {
							NetworkInfoCollector.appendLog(getApplicationContext(), "--- TEST MINIMIZED, DOWNLOAD LENGTH: " + downloadDurationMs + " ms ---", "fp_other_logfile.txt");
							if (downloadDurationMs >= (PrefsHelper.getIntOrDefault(getApplicationContext(), "user_warmup_dl", 2) + PrefsHelper.getIntOrDefault(getApplicationContext(), "crowd_time_dl", 5)) * 1000) {
								onTestFinished(true);
							} else {
								postHeaderText("load_start_view", "do");
							}
						}
					}
				}
			}
		};

		(new Thread(runnable)).start();
	}

	/**
	 * Builds a fresh deviceInfo from SIM and operator data, Wi-Fi details, cell data, signal
	 * values, CPU use, location fields and server and network codes. startTest calls it without
	 * logging on the UI thread, and the download phase calls it with logging on its worker thread.
	 * Every call starts from a new JSON object, so earlier keys survive only when re-put here.
	 */
	private void collectReport(boolean writeLog) {

		cellLac = 0;
		cellCid = 0;

		// getCpuUsage is scaled by 100 and rounded, so a reading of 0.237 gives 24.
		networkCPU = Math.round(NetworkInfoCollector.getCpuUsage() * 100);

		if (writeLog) {

			NetworkInfoCollector.appendLog(this, "TEST INFO", "fp_other_logfile.txt");
			NetworkInfoCollector.appendLog(this, "servers: " + serverIdsJson(), "fp_other_logfile.txt");
			NetworkInfoCollector.appendLog(this, "SIM: " + NetworkInfoCollector.getDefaultDataSubId(this), "fp_other_logfile.txt");
			NetworkInfoCollector.appendLog(this, "MCC+MNC: " + NetworkInfoCollector.getNetworkOperator(this, null), "fp_other_logfile.txt");
		}

		// The assignment inside the argument replaces deviceInfo before the first helper writes to
		// it.
		NetworkInfoCollector.getSimOperatorName(this, deviceInfo = new JSONObject());
		NetworkInfoCollector.getSimOperator(this, deviceInfo);
		NetworkInfoCollector.getSimCountry(this, deviceInfo);

		NetworkInfoCollector.getNetworkOperatorName(this, deviceInfo);
		NetworkInfoCollector.getNetworkOperator(this, deviceInfo);
		NetworkInfoCollector.getNetworkCountry(this, deviceInfo);


		// The SIM MCC+MNC read here is reused for collectCellInfo below.
		String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, deviceInfo);

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi keys are added only when Wi-Fi is enabled and connection info exists; the three
		// getWifiSignal calls write modes 0, 1 and 2 into deviceInfo.
		if (wifiManager != null && wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				NetworkInfoCollector.getWifiSignal(this, wifiInfo, 0, deviceInfo);
				NetworkInfoCollector.getWifiSignal(this, wifiInfo, 1, deviceInfo);
				NetworkInfoCollector.getWifiSignal(this, wifiInfo, 2, deviceInfo);

				if (writeLog) {
					NetworkInfoCollector.appendLog(this, "Wifi signal: " + NetworkInfoCollector.getWifiSignal(this, wifiInfo, 0, null), "fp_other_logfile.txt");
				}

				if (deviceInfo != null) {
					try {
						deviceInfo.put("58", wifiInfo.getFrequency());
						deviceInfo.put("59", wifiInfo.getLinkSpeed());

						// getWifiStandard exists only from API 30, hence the version check.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							deviceInfo.put("316", wifiInfo.getWifiStandard());
						}

					} catch (JSONException e) {

					}
				}
			}
		}

		NetworkInfoCollector.putStringOrEmpty(Build.MANUFACTURER, deviceInfo, "22");
		NetworkInfoCollector.putStringOrEmpty(Build.MODEL, deviceInfo, "23");

		NetworkInfoCollector.putTrafficStats(deviceInfo);

		// Called on every report, before Main.cellStateListener is read below.
		Main.registerPhoneStateListener(this);

		// requestCellInfoUpdate needs API 29 and fine location permission. Without either,
		// cellInfoList keeps whatever it held before.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				// The callback writes cellInfoList later, on the main executor; collectCellInfo
				// below uses the value present now.
				TelephonyManager.CellInfoCallback cellInfoCallback =
						new TelephonyManager.CellInfoCallback() {
							@Override
							public void onCellInfo(List<CellInfo> cellInfo) {
								cellInfoList = cellInfo;
							}
						};

				TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(this);
				if (telephonyManager != null) {
					try {
						// Any exception from the request is ignored, and the previous list stays.
						telephonyManager.requestCellInfoUpdate(getMainExecutor(), cellInfoCallback);
					} catch (Exception ignored) {
					}
				}
			}

		NetworkInfoCollector.putCellLocation(this, deviceInfo, cellLac, cellCid);
		NetworkInfoCollector.addNeighboringCellInfo(this, deviceInfo, cellLac, cellCid);
		// The returned network type drives keys 51, 300, 301 and 311 and the signal fallback test
		// below.
		int networkType = NetworkInfoCollector.collectCellInfo(this, deviceInfo, cellLac, cellCid, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrength : null), cellInfoList, simMccMnc, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrengths : null));

		// one digit per source of signal data: cell info list, signal strength, RSRP fallback
		String signalFlags = "";
		// Example: a cell list and a signal strength present but no fallback used give "110".
		if (cellInfoList != null) signalFlags += "1"; else signalFlags += "0"; //index 0

		if (Main.cellStateListener != null) {
			if (Main.cellStateListener.cellSignalStrength != null) {
				signalFlags += "1";
			} else {
				signalFlags += "0";
			}
		} else {
			signalFlags += "0";
		}

		if (Main.cellStateListener != null) {

			NetworkInfoCollector.putSignalDbm(deviceInfo, Main.cellStateListener.dbm);
			NetworkInfoCollector.putSignalAsu(deviceInfo, Main.cellStateListener.asuLevel);

			if (writeLog) {
				NetworkInfoCollector.appendLog(this, "Signal strength dBm: " + Main.cellStateListener.dbm, "fp_other_logfile.txt");
			}

			// The RSRP fallback runs only when the data network code is 13 or 19 and the reported
			// dBm lies outside -150 to -10; a reading of -160 dBm triggers it, -95 dBm does not.
			if (NetworkTypeUtil.getDataNetworkTypeCode(this, networkType) == 13 || NetworkTypeUtil.getDataNetworkTypeCode(this, networkType) == 19)
			{
				if (Main.cellStateListener.dbm < -150 || Main.cellStateListener.dbm > -10)
				{
					try {
						String rsrpText = NetworkInfoCollector.getSignalValue(this, cellLac, cellCid, 4, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrength : null), cellInfoList);

						// parseInt throws on a non-numeric value; then the flag becomes 0 and the
						// dBm key keeps the value put above.
						NetworkInfoCollector.putSignalDbm(deviceInfo, Integer.parseInt(rsrpText));

						signalFlags += "1"; //index 2 - RSRP over 5G

						if (writeLog) {
							NetworkInfoCollector.appendLog(this, "Signal strength dBm (RSRP): " + rsrpText, "fp_other_logfile.txt");
						}
					} catch (Exception e) {

						signalFlags += "0"; //index 2 - RSRP over 5G
					}
				} else {
					signalFlags += "0"; //index 2 - RSRP over 5G
				}
			} else {
				signalFlags += "0"; //index 2 - RSRP over 5G
			}
		} else {
			signalFlags += "0"; //index 2
		}

		NetworkInfoCollector.putNetworkType(this, deviceInfo, networkType);

		NetworkInfoCollector.getLocalIpAddress(deviceInfo);
		NetworkInfoCollector.putOsVersion(deviceInfo);
		NetworkInfoCollector.putRoaming(this, deviceInfo);
		NetworkInfoCollector.putMemoryInfo(this, deviceInfo);

		if (deviceInfo != null) {
			try {
				deviceInfo.put("42", startCPU);
				deviceInfo.put("43", networkCPU);

				// Average CPU over the SampleTimer readings with integer division: a sum of 250
				// over 3 samples gives 83; no samples gives 0 instead of a division by zero.
				if (cpuLoadSamples != 0)
					deviceInfo.put("44", cpuLoadSum / cpuLoadSamples);
				else
					deviceInfo.put("44", 0);

				deviceInfo.put("48", NetworkInfoCollector.getAppVersionName(getApplicationContext()));

				String server = getServerLabel(false);

				deviceInfo.put("50", server);
				deviceInfo.put("51", NetworkTypeUtil.getDataNetworkTypeCode(this, networkType));
				deviceInfo.put("36", locationDelayMs);
				deviceInfo.put("37", fixElapsedSeconds);
				deviceInfo.put("53", locationMethod);
				deviceInfo.put("64", mockLocation);
				deviceInfo.put("56", portPrimary);
				deviceInfo.put("57", portSecondary);
				deviceInfo.put("60", reverseTestOrder);
				deviceInfo.put("61", 0);
				deviceInfo.put("62", jitterMs);
				deviceInfo.put("63", NetworkInfoCollector.getPhoneCount(this));
				deviceInfo.put("65", NetworkInfoCollector.isNeverUpdated(this));
				deviceInfo.put("66", NetworkInfoCollector.getPermissionFlags(this));
				deviceInfo.put("68", NetworkInfoCollector.getOrCreateUuid(this));
				// Stored as a boolean: whether any pickServer call of this run resolved to IPv6.
				deviceInfo.put("69", ipv6Count > 0);
				deviceInfo.put("70", networkInfo);
				deviceInfo.put("79", NetworkInfoCollector.getBatteryLevel(this));
				deviceInfo.put("80", NetworkInfoCollector.isPowerSaveOn(this));
				deviceInfo.put("81", activityVisible);
				deviceInfo.put("82", NetworkInfoCollector.isScreenOn(this));
				deviceInfo.put("83", fallbackState);

				// Service state keys are added only while the shared listener exists.
				if (Main.cellStateListener != null) {

					deviceInfo.put("239", Main.cellStateListener.manualSelection);
					deviceInfo.put("240", Main.cellStateListener.roaming);
					deviceInfo.put("241", Main.cellStateListener.serviceState);
					deviceInfo.put("242", Main.cellStateListener.operatorNumeric);

				}

				deviceInfo.put("appid", Integer.valueOf(3).toString());
				deviceInfo.put("servers_list", serverIdsJson());
				// For network types 1 and 11, key 300 gets the fixed value 20 instead of the
				// active network code; the log lines below make the same choice.
				if (networkType != 1 && networkType != 11) {
					deviceInfo.put("300", NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType));
				} else {
					deviceInfo.put("300", 20);
				}
				deviceInfo.put("301", NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType));
				deviceInfo.put("302", BradeTecApp.hwNetworkType);
				deviceInfo.put("303", BradeTecApp.nsaState);
				deviceInfo.put("304", BradeTecApp.nrConnected);
				deviceInfo.put("305", BradeTecApp.nrStateConnected);
				deviceInfo.put("306", connectionType);
				// A new tracker is made per report to read the daily usage figure.
				UsageTracker usageTracker = new UsageTracker(BradeTecApp.getAppContext());
				deviceInfo.put("307", usageTracker.getDailyUsage());
				deviceInfo.put("308", this.altitude);
				deviceInfo.put("309", signalFlags);
				deviceInfo.put("310", BradeTecApp.overrideNetworkType);
				deviceInfo.put("311", networkType);
				deviceInfo.put("312", Build.VERSION.SDK_INT);
				deviceInfo.put("317", speedKmh);
				deviceInfo.put("319", speedAccuracyKmh);
				deviceInfo.put("37b", fixAgeSeconds);

				deviceInfo.put("325", NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
				deviceInfo.put("351", NetworkTypeUtil.getRawNetworkType(this));
				deviceInfo.put("ps", NetworkInfoCollector.getPageSize());
				deviceInfo.put("vpn1", NetworkInfoCollector.isVpnConnected(this));
				deviceInfo.put("vpn2", NetworkInfoCollector.isVpnInterfacePresent());
				deviceInfo.put("utm_source", PrefsHelper.getInstallUtmSource(this));

				// Log lines are written only on the download-phase call.
				if (writeLog) {
					NetworkInfoCollector.appendLog(this, "Connection type mobile (51): " + NetworkTypeUtil.getDataNetworkTypeCode(this, networkType), "fp_other_logfile.txt");
					if (networkType != 1 && networkType != 11)
						NetworkInfoCollector.appendLog(this, "Connection type numeric new (300): " + NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType), "fp_other_logfile.txt");
					else
						NetworkInfoCollector.appendLog(this, "Connection type numeric new (300): 20", "fp_other_logfile.txt");
					NetworkInfoCollector.appendLog(this, "Connection type numeric old (325): " + NetworkTypeUtil.getActiveNetworkInfoTypeCode(this), "fp_other_logfile.txt");

					if (deviceInfo != null && deviceInfo.optJSONObject("radio") != null) {
						NetworkInfoCollector.appendLog(this, "radioObject: " + deviceInfo.optJSONObject("radio").toString(), "fp_other_logfile.txt");
					}

					if (deviceInfo != null && deviceInfo.optJSONArray("lte_bands") != null) {
						NetworkInfoCollector.appendLog(this, "LTE bands: " + deviceInfo.optJSONArray("lte_bands").toString(), "fp_other_logfile.txt");
					}

					if (deviceInfo != null && deviceInfo.optJSONArray("nr_bands") != null) {
						NetworkInfoCollector.appendLog(this, "NR bands: " + deviceInfo.optJSONArray("nr_bands").toString(), "fp_other_logfile.txt");
					}

					NetworkInfoCollector.appendLog(this, "Location time 2: " + fixAgeSeconds, "fp_other_logfile.txt");
					NetworkInfoCollector.appendLog(this, "Speed: " + speedKmh + " (" + speedAccuracyKmh + ")", "fp_other_logfile.txt");
					NetworkInfoCollector.appendLog(this, "Page Size: " + NetworkInfoCollector.getPageSize() + " B", "fp_other_logfile.txt");
				}
			} catch (JSONException ignored) {
			}
		}

	}

    /**
     * Finishes a run on the thread of the last phase. It adds results to deviceInfo, records the
     * end network snapshot, refreshes network category, type code and operator label, fetches the
     * address, submits to up to three endpoints, stores the result and starts the rating lookup,
     * then clears testInProgress. uploadOnly true is the minimized path: no summary and no -1
     * check before submitting.
     */
    private void onTestFinished(final boolean uploadOnly) {
        if (uploadOnly) {
            NetworkInfoCollector.appendLog(getApplicationContext(), "--- TEST MINIMIZED, SENDING RESULTS ---", "fp_other_logfile.txt");
        }

        // stop timer and update UI
        if (!uploadOnly) {
            if (connectionStatusTimer != null) {
                // The header timer stops, so the connection label no longer updates while the
                // summary is shown.
                connectionStatusTimer.timer.cancel();
            }

            if (BradeTecApp.verboseLogging) {
                postText("debugInfoTxt2", "\u2193 " + downloadDebugText + "    \u2191 " + uploadDebugText);
            }

            postHeaderText("headerConnectionTxt", "dark_gray");
        }

        // add current measurement data to the result JSON
        addResultsToJson();

        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);
        JSONObject result = new JSONObject();
        Main.CellStateListener listener = Main.cellStateListener;
        // Only the returned network type is used; the JSON filled here is discarded.
        int networkType = NetworkInfoCollector.collectCellInfo(this, result, cellLac, cellCid,
                listener != null ? listener.cellSignalStrength : null,
                null, simMccMnc, listener != null ? listener.cellSignalStrengths : null);
        this.endNetworkInfo = new MeasurementResult();
        this.endNetworkInfo.setFallbackNetworkTypeCode(NetworkTypeUtil.getFallbackNetworkTypeCode(this, networkType));
        this.endNetworkInfo.setDataNetworkTypeCode(NetworkTypeUtil.getDataNetworkTypeCode(this, networkType));
        this.endNetworkInfo.setActiveNetworkTypeCode(NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType));
        this.endNetworkInfo.setActiveNetworkInfoTypeCode(NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
        this.endNetworkInfo.setRawNetworkType(NetworkTypeUtil.getRawNetworkType(this));
        this.endNetworkInfo.setNrStateConnected(BradeTecApp.nrStateConnected);
        // logData is the same object as deviceInfo, so both snapshots land in the report under
        // prefixed keys.
        JSONObject logData = this.deviceInfo;
        this.startNetworkInfo.writeTo(logData, "b_");
        this.endNetworkInfo.writeTo(logData, "a_");
        // These three values are refreshed from the end-of-test network and feed the result stored
        // locally.
        this.networkCategory = NetworkTypeUtil.resolveNetworkCategory(getApplicationContext(), networkType);
        networkTypeCode = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkType);
        this.operatorLabel = NetworkTypeUtil.getNetworkOperatorLabel(getApplicationContext());
        this.networkInfo = "";
        if (NetworkTypeUtil.isNetworkConnected(getApplicationContext())) {
            // Fetched only when connected; otherwise networkInfo stays empty.
            this.networkInfo = BradetecApi.fetchAddress();
        }

        // && binds before ||, so uploadOnly submits whatever the -1 markers say, and a normal run
        // submits only with all three results present. A failed ping, stored as -2, still passes.
        if (uploadOnly || this.downloadKbps != -1 && this.uploadKbps != -1 && this.pingMs != -1) {
            if (NetworkTypeUtil.isNetworkConnected(getApplicationContext())) {
                String deviceId = NetworkInfoCollector.getDeviceId(getApplicationContext());
                String pingText = Integer.valueOf(this.pingMs).toString();
                String jitterText = Integer.valueOf(this.jitterMs).toString();
                String downloadText = Integer.valueOf(this.downloadKbps).toString();
                String uploadText = Integer.valueOf(this.uploadKbps).toString();
                String selectedServer = Main.testsServer;
                // customServer is true for null, empty or any id, and false only for the automatic
                // value "-1".
                boolean customServer = selectedServer == null || !selectedServer.equals("-1");
                String deviceInfoStr = this.deviceInfo.toString();

                // resultId feeds the share button and the share link; it stays empty when the
                // device is offline.
                this.resultId = BradetecApi.submitMresult(deviceId, pingText, jitterText, downloadText, uploadText, customServer, true, this.deviceLongitude, this.deviceLatitude, this.accuracy, this.locationProvider, deviceInfoStr);
            }

            // The second submission runs only when the language resource is pl, and it sends the
            // compact JSON from buildDeviceInfoJson instead of deviceInfo.
            if (getResources().getString(R.string.language).equals("pl")) {
                String[] parts;
                String login = "";
                String pref = PrefsHelper.getLoginPreference(this);
                // The login preference is split on ';' and its first part used only if numeric:
                // "1234;x" gives "1234", while "abc;1" leaves the login empty.
                if (!TextUtils.isEmpty(pref) && (parts = pref.split(";")).length > 0 && !TextUtils.isEmpty(parts[0]) && BradetecApi.isNumeric(parts[0])) {
                    login = parts[0];
                }
                if (NetworkTypeUtil.isNetworkConnected(getApplicationContext())) {
                    String pingText = Integer.valueOf(this.pingMs).toString();
                    String downloadText = Integer.valueOf(this.downloadKbps).toString();
                    String jitterText = Integer.valueOf(this.jitterMs).toString();
                    String uploadText = Integer.valueOf(this.uploadKbps).toString();
                    String json = buildDeviceInfoJson(this);
                    this.resultIdPl = BradetecApi.submitMobileResult(login, pingText, jitterText, downloadText, uploadText, json);
                }
            }

            // A third submission goes to the post URL from the init configuration, with its post
            // key, when a URL is stored.
            if (!TextUtils.isEmpty(PrefsHelper.getPostUrl(getApplicationContext())) && NetworkTypeUtil.isNetworkConnected(getApplicationContext())) {
                String url = PrefsHelper.getPostUrl(getApplicationContext());
                String deviceId = NetworkInfoCollector.getDeviceId(getApplicationContext());
                String pingText = Integer.valueOf(this.pingMs).toString();
                String jitterText = Integer.valueOf(this.jitterMs).toString();
                String downloadText = Integer.valueOf(this.downloadKbps).toString();
                String uploadText = Integer.valueOf(this.uploadKbps).toString();
                String appId = Integer.valueOf(3).toString();
                String ispText = this.isp;
                String organizationText = this.organization;
                double lon = this.deviceLongitude;
                double lat = this.deviceLatitude;
                double accuracyMeters = this.accuracy;
                int providerCode = this.locationProvider;
                String devInfo = this.deviceInfo.toString();
                String postKey = PrefsHelper.getPostKey(getApplicationContext());
                BradetecApi.submitResult(url, deviceId, pingText, jitterText, downloadText, uploadText, appId, ispText, organizationText, lon, lat, accuracyMeters, providerCode, devInfo, "", postKey);
            }
        }

        // Runs on every path; logGeneratedResult itself skips storing when a -1 marker remains.
        startMeasurement(this.pingMs, this.jitterMs, this.downloadKbps, this.uploadKbps,
                this.networkCategory, this.operatorLabel);

        // Clearing the flag ends the CPU sampling in SampleTimer and lets ProgressUpdater cancel
        // itself once no phase is running.
        BradeTecApp.testInProgress = false;
        BradeTecApp.clearUploadPackets();

        // show graphical results
        if (!uploadOnly) {
            // The share button shows only when at least one submission returned an id.
            if (TextUtils.isEmpty(this.resultId) && TextUtils.isEmpty(this.resultIdPl)) {
                postText("shareButton", "0");
            } else {
                postText("shareButton",  "1");
            }

            postInfoText("selectedServerBtn", "8");
            postInfoText("headerImg", "8");
            postText("headerTxt", getResources().getString(R.string.summaryHeaderTxt));
            postIntProgress("progress", 0);
            postDoubleValue("angle", 0.0);
            postText("unit_txt", "");
            postText("value_txt", "0");
            postInfoText("value_txt", "8");
            postInfoText("unit_txt", "8");
            // "4" (INVISIBLE) hides the gauge but keeps its space in the summary layout.
            postInfoText("speed_indicator", "4");

            // Each summary view receives the grade for its level from getRatingForLevel, "0" to
            // "5" as text.
            postText("summaryView1", getRatingForLevel(1));
            postText("summaryView2", getRatingForLevel(2));
            postText("summaryView3", getRatingForLevel(3));
            postText("summaryView4", getRatingForLevel(4));
            postText("summaryView5", getRatingForLevel(5));
            postInfoText("speedInfoSetTop", "0");

            postInfoText("afterTestButtons", "0");
            postInfoText("afterTestSummary", "0");
            // AutoTestTimer resumes periodic checks now that the run is over, and
            // maybeShowFeedback may queue the feedback dialog.
            autoTestTimer = new AutoTestTimer(1000, 2000, this);
            maybeShowFeedback();
        } else {
            // Minimized runs go straight back to the start layout through the load_start_view
            // message.
            postHeaderText("load_start_view", "do");
        }
        logItemEvent("t_end");

    }

    /**
     * Starts a run on the UI thread. It sets the test flags, stops timers that would compete,
     * resets all per-run fields to their markers, reads phase lengths from preferences, takes the
     * start network snapshot and a first report, starts ProgressUpdater and launches the ping
     * thread, which chains the other phases.
     */
    private void startTest() {
        BradeTecApp.testInProgress = true;
        BradeTecApp.testMinimized = false;
        // Upload packets are created once and kept for the run; onTestFinished clears them.
        if (BradeTecApp.uploadPackets == null) {
            BradeTecApp.createUploadPackets();
        }
        // The keep-alive socket is closed so it does not share the link with the test.
        if (keepAliveTimer != null) {
            keepAliveTimer.timer.cancel();
            keepAliveTimer.close();
        }
        // Periodic connection checks pause during the run; onTestFinished and closeScreen start a
        // new AutoTestTimer.
        if (autoTestTimer != null) {
            autoTestTimer.timer.cancel();
        }

        reverseTestOrder = Main.reverseTestOrder;

        // save initial CPU utilization
        startCPU = Math.round(NetworkInfoCollector.getCpuUsage() * 100.0F);
        networkCPU = 0;
        cpuLoadSum = 0;
        cpuLoadSamples = 0;

        // send updates to UI
        postInfoText("selectedServerBtn", "0");
        // The selected server button shows the long label during the run.
        postText("selectedServerBtn", getServerLabel(true));
        postInfoText("close_btn", "0");
        postInfoText("headerImg", "8");
        postText("headerTxt", getResources().getString(R.string.testingHeaderTxt));
        postInfoText("startButton", "8");
        postInfoText("value_txt", "0");
        postInfoText("unit_txt", "0");
        postText("pingTxt", " ");
        postText("downloadTxt", " ");
        postText("uploadTxt", " ");
        postText("jitterTxt", " ");
        postText("debugInfoTxt2", " ");
        postDoubleValue("layout", 0);
        postDoubleValue("mode", -1);
        postDoubleValue("download_graph_clean", 0);
        postDoubleValue("upload_graph_clean", 0);

        // Phase lengths and warmups in seconds, defaulting to 11 s download, 7 s upload and 2 s
        // warmup each; ConnectionCheckTask overwrites the stored values from the init response.
        DownloadTask.durationSec = PrefsHelper.getIntOrDefault(getApplicationContext(), "user_time_dl", 11);
        UploadWorker.durationSec = PrefsHelper.getIntOrDefault(getApplicationContext(), "user_time_ul", 7);
        DownloadTask.warmupSec = PrefsHelper.getIntOrDefault(getApplicationContext(), "user_warmup_dl", 2);
        UploadWorker.warmupSec = PrefsHelper.getIntOrDefault(getApplicationContext(), "user_warmup_ul", 2);
        // This is reset to 64 on every run, so it must come before the networkTypeCode check that
        // may lower it to 16.
        DownloadTask.maxThreads = 64;

        // -1 marks each result as not measured until its phase reports.
        this.downloadKbps = -1;
        this.uploadKbps = -1;
        this.pingMs = -1;
        this.jitterMs = -1;
        this.downloadBytes = -1;
        this.uploadBytes = -1;
        this.downloadPhaseDone = false;
        this.uploadPhaseDone = false;
        this.latencyPhaseDone = false;
        // Moves the last-check time to now, so AutoTestTimer's 15-minute rule cannot fire right
        // after the test.
        this.lastCheckMillis = System.currentTimeMillis();
        this.resultId = "";
        this.resultIdPl = "";
        this.uploadThreadCount = 0;
        this.downloadThreadCount = 0;
        this.ratingStatId = -1;
        this.ratingIsp = "";
        this.ipv6Count = 0;

        // reset test duration progress
        postIntProgress("progress", 0);

        // Both phase stop flags start set. Each phase clears its own flag when it begins, so
        // ProgressUpdater shows nothing for a phase that has not started.
        DownloadTask.stopped = true;
        UploadWorker.stopRequested = true;
        LatencyTest.cancelled = false;

        // gather cell info
        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);
        JSONObject result = new JSONObject();
        Main.CellStateListener listener = Main.cellStateListener;
        int networkType = NetworkInfoCollector.collectCellInfo(this, result, cellLac, cellCid,
                listener != null ? listener.cellSignalStrength : null,
                null, simMccMnc, listener != null ? listener.cellSignalStrengths : null);

        // get current network metrics
        this.networkCategory = NetworkTypeUtil.resolveNetworkCategory(getApplicationContext(), networkType);
        // networkTypeCode and connectionType receive the same value.
        networkTypeCode = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkType);
        this.operatorLabel = NetworkTypeUtil.getNetworkOperatorLabel(getApplicationContext());
        connectionType = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkType);

        // A network type code of -1 caps the download workers at 16 for this run.
        if (networkTypeCode == -1) {
            DownloadTask.maxThreads = 16;
        }
        // Each test lowers a positive banner counter by one; updateFireBanner shows the banner
        // only at 0, so a counter of 3 delays it by three tests. The -1 set when the banner is
        // closed stays as it is.
        int fireCounter = PrefsHelper.getFireCounter(this);
        if (fireCounter > 0) {
            fireCounter = fireCounter - 1;
            PrefsHelper.setFireCounter(this, fireCounter);
        }

        logItemEvent("t_begin");

        // update UI
        postInfoText("speedInfo", "0");
        postInfoText("speedInfoSetBottom", "0");
        postInfoText("afterTestButtons", "8");
        postInfoText("afterTestSummary", "8");
        postInfoText("beforeTestLayout", "8");

        // First report, without log lines, so deviceInfo exists for the location callbacks and for
        // a minimized run that ends before the download.
        collectReport(false);

        // initial network stats
        this.startNetworkInfo = new MeasurementResult();
        this.startNetworkInfo.setFallbackNetworkTypeCode(NetworkTypeUtil.getFallbackNetworkTypeCode(this, networkType));
        this.startNetworkInfo.setDataNetworkTypeCode(NetworkTypeUtil.getDataNetworkTypeCode(this, networkType));
        this.startNetworkInfo.setActiveNetworkTypeCode(NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType));
        this.startNetworkInfo.setActiveNetworkInfoTypeCode(NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
        this.startNetworkInfo.setRawNetworkType(NetworkTypeUtil.getRawNetworkType(this));
        this.startNetworkInfo.setNrStateConnected(BradeTecApp.nrStateConnected);

        this.downloadDebugText = "";
        this.uploadDebugText = "";
        this.downloadWarmupRecorded = false;
        this.uploadMeasuringStarted = false;
        this.downloadMeasuringStarted = false;
        this.uploadWarmupRecorded = false;
        this.downloadDurationMs = -1;
        this.uploadDurationMs = -1;

        // Starts after 100 ms and ticks every 15 ms until no phase runs and the test is over.
        progressUpdater = new ProgressUpdater(100, 15, this);

        // start test
        runPingTest();
    }

    /**
     * Adds thread counts, phase durations in milliseconds and the whole-run rates to deviceInfo;
     * nothing is added while deviceInfo is null, and a JSONException keeps the keys put so far.
     */
    private void addResultsToJson() {
        if (this.deviceInfo != null) {
            try {
                this.deviceInfo.put("320", this.downloadThreadCount);
                this.deviceInfo.put("321", this.uploadThreadCount);
                this.deviceInfo.put("dtl", this.downloadDurationMs);
                this.deviceInfo.put("utl", this.uploadDurationMs);
                // The value is scaled by 1000 and truncated; for example, a totalRate of 12.3456 is
                // stored as 12345.
                this.deviceInfo.put("dl_old", Double.valueOf(DownloadTask.totalRate * Math.pow(10, 3)).intValue());
                this.deviceInfo.put("ul_old", Double.valueOf(UploadWorker.totalRate * Math.pow(10, 3)).intValue());
            } catch (JSONException ignored) {

            }
        }
    }

    /**
     * Runs the ping phase on a new thread against the servers from getAvailableServers and then
     * starts the next phase. If LatencyTest.cancelled was set meanwhile, as closeScreen does,
     * nothing is reported and the chain ends here.
     */
    private void runPingTest() {
        Runnable pingRunner = new Runnable() {
            @Override
            public void run() {

                LatencyTest.cancelled = false;
                long startMillis = System.currentTimeMillis();

                // reset progress
                postDoubleValue("mode", 0);
                postDoubleValue("angle", 0.0);
                postInfoText("speed_indicator", "0");
                postInfoText("speed_indicator_circle", "0");

                postText("pingTxt", "<big>...</big> " + getResources().getString(R.string.msTxt));
                postText("jitterTxt", "<big>...</big> " + getResources().getString(R.string.msTxt));

                // Without distinctOnly the list can hold the same server more than once.
                ArrayList params = getAvailableServers(false);
                LatencyTest probe = new LatencyTest(params, networkCategory, getApplicationContext());

                // run() executes on this thread. The loop afterwards waits only while the probe
                // still reports running, for at most LatencyTest.maxWaitMs ms counted from
                // startMillis.
                probe.run();
                while (probe.running && System.currentTimeMillis() - startMillis < LatencyTest.maxWaitMs) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException e) {
                    }
                }

                // A cancelled run stops here: no values are stored and no phase follows.
                if (!LatencyTest.cancelled) {
                    // A negative minimum latency takes the failure path, which marks the phase
                    // done and shows dashes.
                    if (LatencyTest.LatencyStats.getMinLatency() >= 0) {
                        latencyPhaseDone = true;

                        // show results
                        postIntProgress("progress", 100);
                        logItemVariantEvent("t_ping", 1);
                        postText("value_txt", Long.valueOf(LatencyTest.LatencyStats.getMinLatency()).toString());
                        postText("pingTxt", "<big>" + Long.valueOf(LatencyTest.LatencyStats.getMinLatency()).toString() + "</big> " + getResources().getString(R.string.msTxt));
                        postText("jitterTxt", "<big>" + Long.valueOf(LatencyTest.LatencyStats.getBestJitter()).toString() + "</big> " + getResources().getString(R.string.msTxt));
                        // pingMs holds the ping in ms and jitterMs holds the jitter in
                        // ms; the upload thread sizing and the submissions read them as such.
                        pingMs = (int) LatencyTest.LatencyStats.getMinLatency();
                        jitterMs = (int) LatencyTest.LatencyStats.getBestJitter();
                        NetworkInfoCollector.appendLog(MainActivity.this, "PING/JITTER: " + MainActivity.this.pingMs + "/" + MainActivity.this.jitterMs + MainActivity.this.getResources().getString(R.string.msTxt), "fp_other_logfile.txt");
                    } else {
                        latencyPhaseDone = true;
                        postIntProgress("progress", 100);
                        logItemVariantEvent("t_ping_err", 1);
                        postText("pingTxt", "<big>-</big>");
                        postText("jitterTxt", "<big>-</big>");
                        // -2 differs from the -1 not-measured marker, so later -1 checks treat the
                        // ping as present.
                        pingMs = -2;
                        jitterMs = -1;
                        NetworkInfoCollector.appendLog(MainActivity.this, "PING/JITTER: " + MainActivity.this.pingMs + "/" + MainActivity.this.jitterMs + MainActivity.this.getResources().getString(R.string.msTxt), "fp_other_logfile.txt");
                    }

                    // Marks the latency statistics cancelled once their values have been read.
                    LatencyTest.LatencyStats.setCancelled(true);

                    try {
                        // The ping result stays visible for two seconds before the next phase
                        // starts.
                        Thread.sleep(2000L);
                    } catch (InterruptedException ex) {

                    }

                    // The banner check runs on the UI thread through DialogHandler.
                    postHeaderText("fire_msg", "show");

                    // With reverseTestOrder the order is upload then download; otherwise download
                    // runs first and upload ends the chain. When the run is no longer pending, results
                    // are sent only if testMinimized is set.
                    if (BradeTecApp.testInProgress) {
                        if (reverseTestOrder) {
                            runUploadTest();
                        } else {
                            runSpeedTest();
                        }
                    } else {
                        // A minimized run finishes right after the ping, with download and upload
                        // still at -1.
                        if (BradeTecApp.testMinimized) onTestFinished(true);
                    }
                }
            }// Runnable()
        };

        Thread thread = new Thread(pingRunner);
        thread.start();
    }

    /**
     * Runs the upload phase on a new thread, shaped like runSpeedTest: first workers, a wait of up
     * to 15 s for data, 250 ms measuring ticks that add workers and correct for warmup, then the
     * report and the hand-off to the download phase or to onTestFinished.
     */
    private void runUploadTest() {
        Runnable uploadRunner = new Runnable() {
            @Override
            public void run() {
                // Cleared first; if something sets it again during the run, the report at the end
                // is skipped unless testMinimized is set.
                UploadWorker.stopRequested = false;
                UploadWorker.resetStats();

                // send updates to UI
                postDoubleValue("mode", 2);
                if (Main.unit == 0) {
                    postText("uploadTxt", "<big>...</big> " + getResources().getString(R.string.kbpsTxt));
                    postText("value_txt", "...");
                    String unit = getResources().getString(R.string.kbpsTxt);
                    postText("unit_txt", unit);
                } else if (Main.unit == 1) {
                    postText("uploadTxt", "<big>...</big> " + getResources().getString(R.string.mbpsTxt));
                    postText("value_txt", "...");
                    String unit = getResources().getString(R.string.mbpsTxt);
                    postText("unit_txt", unit);
                }

                postText("debugInfoTxt1", " ");
                postDoubleValue("angle", TextUtilities.speedToScore(0.0));

                // reset progress
                postIntProgress("progress", 0);

                List<UploadWorker> workers = new ArrayList<>();
                List<Thread> callables = new ArrayList<>();

                // initial threads
                for (int i = 0; i < UploadWorker.threadCount; i++) {
                    // Upload workers require an endpoint address where download requires a URL.
                    // Ids and server rotation follow uploadThreadCount, which is not raised for a
                    // skipped server.
                    ServerNode node = MainActivity.this.pickServer(MainActivity.this.uploadThreadCount);
                    if (node != null && !TextUtils.isEmpty(node.getEndpoint().getAddress())) {
                        UploadWorker worker = new UploadWorker(node, MainActivity.this.uploadThreadCount + 1, MainActivity.this.getApplicationContext(), 0);
                        workers.add(worker);
                        callables.add(new Thread(worker));
                        callables.get(callables.size() - 1).start();
                        MainActivity.this.uploadThreadCount++;
                    }

                }

                // Start of the 15 s wait for the first sent bytes; meanwhile the loop resets the
                // statistics every 100 ms.
                double startNanos = System.nanoTime();

                // wait up to 15 s for the first bytes
                while (UploadWorker.bytesSent == 0 && System.nanoTime() - startNanos < Math.pow(10, 9) * 15) {
                    try {
                        UploadWorker.resetStats();
                        Thread.sleep(100);
                    } catch (final InterruptedException e) {
                    }
                }

                // With no bytes sent the measuring loop is skipped and the phase reports 0.
                if (UploadWorker.bytesSent > 0) {
                    // Reset once data flows, so the measurement starts at the first sent bytes.
                    UploadWorker.resetStats();

                    // Ten 250 ms ticks spread the warmup correction over 2.5 seconds, as in the
                    // download phase.
                    int warmupStepsLeft = 10;

                    // do measurement until finish time reached
                    while (UploadWorker.isActive()) {
                        try {
                            Thread.sleep(250);
                        } catch (final InterruptedException e) {
                        }
                        // bandwidthDelayKb is the measured rate in kB/s times the ping in ms, over
                        // 1024: 4 Mbit/s with a 60 ms ping gives 4000/8·60/1024 ≈ 29.3. A ping of
                        // 0 or less counts as 20 ms and one above 100 as 100 ms.
                        UploadWorker.bandwidthDelayKb = UploadWorker.measuredRate * Math.pow(10, 3) / 8.0 * Math.min(pingMs <= 0 ? 20 : pingMs, 100) / 1024.0;
                        // The added part is capped at maxThreads − threadCount, so the target
                        // never exceeds maxThreads. If bufferKb were 8, a value of 29.3 would add
                        // 3 workers to threadCount.
                        UploadWorker.targetThreads = UploadWorker.threadCount + Math.min((int) Math.floor(UploadWorker.bandwidthDelayKb / UploadWorker.bufferKb), UploadWorker.maxThreads - UploadWorker.threadCount);

                        // increase threads based on measured speed
                        if (UploadWorker.targetThreads > MainActivity.this.uploadThreadCount) {
                            // threadsToAdd is the gap between the target and the workers already
                            // started.
                            UploadWorker.threadsToAdd = UploadWorker.targetThreads - MainActivity.this.uploadThreadCount;

                            for (int i = 0; i < UploadWorker.threadsToAdd; i++) {
                                ServerNode node = MainActivity.this.pickServer(MainActivity.this.uploadThreadCount);
                                if (node != null && !TextUtils.isEmpty(node.getEndpoint().getAddress())) {
                                    UploadWorker worker = new UploadWorker(node, MainActivity.this.uploadThreadCount + 1, MainActivity.this.getApplicationContext(), 0);
                                    workers.add(worker);
                                    callables.add(new Thread(worker));
                                    callables.get(callables.size() - 1).start();
                                    MainActivity.this.uploadThreadCount++;
                                }
                            }
                        }

                        // calculate both speeds
                        UploadWorker.totalRate = UploadWorker.bytesSent * 8L / (System.nanoTime() - UploadWorker.startNanos) * Math.pow(10, 3);

                        // Same warmup correction as the download: for example, 3,000,000 warmup
                        // bytes over 2·10^9 ns remove 300,000 bytes and 0.2 s on each of the ten
                        // ticks.
                        if (uploadWarmupRecorded && warmupStepsLeft > 0) {
                            warmupStepsLeft--;

                            UploadWorker.measuredBytes -= UploadWorker.warmupBytes / 10L;
                            UploadWorker.measureStartNanos += UploadWorker.warmupNanos / 10.0;

                            double totalSec = (System.nanoTime() - UploadWorker.startNanos) / Math.pow(10, 9);
                            double windowSec = (System.nanoTime() - UploadWorker.measureStartNanos) / Math.pow(10, 9);

                            // measuredRate is in Mbit/s (bits per ns × 1000). It is the rate over the
                            // window after warmup and becomes the reported upload result.
                            UploadWorker.measuredRate = UploadWorker.measuredBytes * 8L / (System.nanoTime() - UploadWorker.measureStartNanos) * Math.pow(10, 3);
                            if (BradeTecApp.verboseLogging)
                                Log.e("speed comp", "speed comp old: " + TextUtilities.roundTo(UploadWorker.totalRate, 2) + " new: " + TextUtilities.roundTo(UploadWorker.measuredRate, 2) + " window (corr): " + TextUtilities.roundTo(windowSec, 2) + "/" + TextUtilities.roundTo(totalSec, 2) + " s");
                        } else {
                            // normal calculation
                            double totalSec = (System.nanoTime() - UploadWorker.startNanos) / Math.pow(10, 9);
                            double windowSec = (System.nanoTime() - UploadWorker.measureStartNanos) / Math.pow(10, 9);

                            UploadWorker.measuredRate = UploadWorker.measuredBytes * 8L / (System.nanoTime() - UploadWorker.measureStartNanos) * Math.pow(10, 3);
                            if (BradeTecApp.verboseLogging)
                                Log.e("speed comp", "speed comp old: " + TextUtilities.roundTo(UploadWorker.totalRate, 2) + " new: " + TextUtilities.roundTo(UploadWorker.measuredRate, 2) + " window: " + TextUtilities.roundTo(windowSec, 2) + "/" + TextUtilities.roundTo(totalSec, 2) + " s");
                        }

                        // Lets ProgressUpdater start the live upload display.
                        uploadMeasuringStarted = true;

                        // end of warmup
                        if (!uploadWarmupRecorded && UploadWorker.isWarmupOver()) {
                            UploadWorker.recordWarmup();
                            uploadWarmupRecorded = true;
                        }

                        if (BradeTecApp.verboseLogging)
                            Log.e("upload", ">>> threads: " + MainActivity.this.uploadThreadCount + ", target threads: " + UploadWorker.targetThreads + ", warmup: " + !uploadWarmupRecorded);
                    }
                }

                // Upload sockets are closed before the report; the return value is not used.
                finishAllWorkers(workers);

                if (BradeTecApp.verboseLogging) Log.e("socket upload", "socket upload MAIN finished");

                // The result is recorded only if the phase was not stopped from outside, or when
                // testMinimized is set.
                if (!UploadWorker.stopRequested || BradeTecApp.testMinimized) {
                    // Elapsed milliseconds since UploadWorker.startNanos; it decides the minimized
                    // threshold below and is submitted under utl.
                    uploadDurationMs = (int) ((System.nanoTime() - UploadWorker.startNanos) / Math.pow(10, 6));
                    uploadDebugText = "t: " + uploadThreadCount + " | " + TextUtilities.roundTo(UploadWorker.totalRate, 2);
                    DecimalFormat df = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator(',');
                    df.setDecimalFormatSymbols(symbols);

                    // results
                    final NumberFormat formatter = new DecimalFormat("#");
                    // Mbit/s times 1000 gives kbit/s, so 3.4567 becomes 3456.7 and is stored
                    // truncated as 3456. The value is set before the bytes check and replaced by 0
                    // when nothing was sent.
                    double speed = UploadWorker.measuredRate * Math.pow(10, 3);
                    uploadKbps = Double.valueOf(speed).intValue();

                    double speedMbps = speed / 1000.0;

                    if (UploadWorker.bytesSent > 0) {
                        uploadPhaseDone = true;

                        if (Main.unit == 0) {
                            postText("uploadTxt", "<big>" + formatter.format(speed) + "</big> " + getResources().getString(R.string.kbpsTxt));
                            postText("value_txt", formatter.format(speed));
                        } else if (Main.unit == 1) {
                            postText("uploadTxt", "<big>" + df.format(speedMbps) + "</big> " + getResources().getString(R.string.mbpsTxt));
                            postText("value_txt", df.format(speedMbps));
                        }

                        NetworkInfoCollector.appendLog(MainActivity.this, "UPLOAD: " + df.format(speedMbps) + " " + getResources().getString(R.string.mbpsTxt), "fp_other_logfile.txt");

                        logItemVariantEvent("t_upload", 1);
                        uploadBytes = UploadWorker.bytesSent;

                    } else {
                        uploadPhaseDone = true;
                        logItemVariantEvent("t_upload_err", 1);
                        postText("uploadTxt", "<big>-</big>");
                        uploadKbps = 0;
                        uploadBytes = UploadWorker.bytesSent;

                        NetworkInfoCollector.appendLog(MainActivity.this, "UPLOAD: " + uploadKbps + " " + getResources().getString(R.string.mbpsTxt), "fp_other_logfile.txt");
                    }

                    // Stays set until the next upload run clears it, so ProgressUpdater and a
                    // following phase see the upload as finished.
                    UploadWorker.stopRequested = true;

                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException ex) {

                    }

                    postText("debugInfoTxt1", " ");

                    // In the normal order upload is last and onTestFinished follows; in reverse
                    // order the download phase comes next.
                    if (BradeTecApp.testInProgress) {
                        if (reverseTestOrder) {
                            runSpeedTest();
                        } else {
                            onTestFinished(false);
                        }
                    } else {
                        if (BradeTecApp.testMinimized) {
                            NetworkInfoCollector.appendLog(getApplicationContext(), "--- TEST MINIMIZED, UPLOAD LENGTH: " + uploadDurationMs + " ms ---", "fp_other_logfile.txt");
                            // Minimized threshold: user_warmup_ul + crowd_time_ul seconds, 2 + 5
                            // by default, so an upload shorter than 7000 ms returns to the start
                            // layout without sending.
                            int secondsLimit = PrefsHelper.getIntOrDefault(getApplicationContext(), "user_warmup_ul", 2) + PrefsHelper.getIntOrDefault(getApplicationContext(), "crowd_time_ul", 5);
                            if (uploadDurationMs >= secondsLimit * 1000) {
                                onTestFinished(true);
                            } else {
                                postHeaderText("load_start_view", "do");
                            }
                        }
                    }
                }// if not cancelled test
            }// Runnable()
        };

        Thread thread = new Thread(uploadRunner);
        thread.start();
    }

	/**
	 * Logs a VIEW_ITEM event named itemName; before onCreate has set analytics nothing is logged.
	 */
	private void logItemEvent(String itemName) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
		if(analytics != null)
			analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
	}

	/**
	 * Same event with an item variant, used as a success marker or to carry the banner behaviour.
	 */
	private void logItemVariantEvent(String itemName, int itemVariant) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
		bundle.putInt(FirebaseAnalytics.Param.ITEM_VARIANT, itemVariant);
		if(analytics != null)
			analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
	}

	/**
	 * Builds a JSON array text of the distinct server ids from getAvailableServers(true): ids 12
	 * and 40 give "[12,40]", and no servers give "[]".
	 */
	private String serverIdsJson() {
		List servers = getAvailableServers(true);
		String json = "[";
		for(int j = 0; j < servers.size(); j++)
		{
			if(j == 0)
				json += ((ServerNode)servers.get(j)).getServerId();
			else
				json += ("," + ((ServerNode)servers.get(j)).getServerId());
		}
		json += "]";
		return json;
	}

	//load ad
	private void loadAd()
	{
		// Loads a banner ad only after Main.adsInitialized is set. The caller is a timer thread,
		// so the view work is posted to the UI thread; the listener makes the view visible once an
		// ad has loaded and posts a layout message so the gauge margins are recomputed for the
		// visible ad.
		if(Main.adsInitialized.get())
		{
			Main.adHidden = false;
			final AdView mAdView = (AdView) MainActivity.this.getParent().findViewById(R.id.main_ad);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mAdView != null)
					{
						mAdView.setEnabled(true);
						mAdView.setAdListener(new AdListener() {
							@Override
							public void onAdLoaded() {
								//show ad when loaded
								mAdView.setVisibility(View.VISIBLE);

								//force header b/c of layout changes
								postDoubleValue("layout", 0.0D);
							}

							@Override
							public void onAdOpened() {
							}

							@Override
							public void onAdClosed() {
							}
						});
						AdRequest adRequest = new AdRequest.Builder().build();
						mAdView.loadAd(adRequest);
					}
				}
			});
		}
	}

	//open server select
	@SuppressWarnings("unchecked")
	private void openServerPicker() {
		// The picker opens only with more than one server and while no server check and no test is
		// running.
		if(Main.testsServer != null && Main.serverList != null && Main.serverList.size() > 1 && !BradeTecApp.serverCheckInProgress && !BradeTecApp.testInProgress)
		{
			//search for default server
			if(!TextUtils.isEmpty(Main.testsServer) && !Main.testsServer.equals("-1"))
			{
				ServerNode sn = null;
				for(int i = 0; i < Main.serverList.size(); i++)
				{
					if(Integer.valueOf(Main.serverList.get(i).getServerId()).toString().equals(Main.testsServer))
					{
						sn = Main.serverList.get(i);
						break;
					}
				}
				//highlight default server
				if(sn != null)
				{
					// The chosen server moves to the front of the shared list, which also changes
					// the order that pickServer and ServerSortTask later see.
					Main.serverList.remove(sn);
					Main.serverList.add(0, sn);
				}
			}

			// The automatic choice comes first with value "-1"; each server follows with its id as
			// text, and the adapter receives the current choice so it can mark it.
			final ArrayList<ServerOption> radioItems = new ArrayList<ServerOption>();
			radioItems.add(new ServerOption(getResources().getString(R.string.autoselect_txt1), getResources().getString(R.string.autoselect_txt2), "-1"));
			for(int i = 0; i < Main.serverList.size(); i++)
			{
				//check element
				radioItems.add(new ServerOption(Main.serverList.get(i).getName(), Main.serverList.get(i).getCountry(), Integer.valueOf(Main.serverList.get(i).getServerId()).toString()));
				if(Main.testsServer.equals(Integer.valueOf(Main.serverList.get(i).getServerId()).toString()))
				{
				}
			}

			//prepare dialog
			if (PrefsHelper.getDarkMode(MainActivity.this)) {
				serverPickerDialog = new Dialog(MainActivity.this, R.style.Theme_Dialog_Translucent_ThemeDark);
			}
			else {
				serverPickerDialog = new Dialog(MainActivity.this, R.style.Theme_Dialog_Translucent);
			}
			//no header
			serverPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			//inflate dialog layout
			LayoutInflater inflater = LayoutInflater.from(this);
			View autoView = inflater.inflate(R.layout.custom_list_dialog, null);

			// set the custom font in the TextViews
			TextView customListTitle = (TextView) autoView.findViewById(R.id.customListTitle);
			customListTitle.setText(getResources().getString(R.string.wybierzSerwerTxt));

			//configure server add button
			RelativeLayout customListServer = (RelativeLayout) autoView.findViewById(R.id.customListServer);
			if(customListServer != null)
			{
				customListServer.setVisibility(View.VISIBLE);
				// Opens the add-server page in a browser, with the default locale's language as a
				// path segment when one is present; a device without a browser is ignored.
				customListServer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							String siteUrl = "";
							if(!TextUtils.isEmpty(Locale.getDefault().getLanguage()))
								siteUrl = "https://www.speedcheck.example/"+Locale.getDefault().getLanguage();
							else
								siteUrl = "https://www.speedcheck.example";
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl+"/add-your-server/")));
						}
						catch (android.content.ActivityNotFoundException anfe) {
						}
					}
				});
			}

			ImageView customListServerImg = (ImageView) autoView.findViewById(R.id.customListServerImg);
			if(customListServerImg != null)
			{
				// mutate gives this drawable its own state, so the tint does not spread to other
				// users of the same resource.
				Drawable d = getResources().getDrawable(R.drawable.plus_icon);
				if(!PrefsHelper.getUseDarkTheme(MainActivity.this))
					d.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
				else
					d.mutate().setColorFilter(0xFFFF6600, PorterDuff.Mode.SRC_IN);
				customListServerImg.setImageDrawable(d);
			}

			TextView customListServerTxt = (TextView) autoView.findViewById(R.id.customListServerTxt);
			if(customListServerTxt != null)
			{
				customListServerTxt.setText(Html.fromHtml("<big><b>"+getResources().getString(R.string.add_server_txt1)+"</b></big><br><small>"+getResources().getString(R.string.add_server_txt2)+"</small>"));
			}

			//create list
			final View actView = autoView;
			// The dark theme uses radio_btn, the light theme radio_btn_light.
			int itemLayout = R.layout.radio_btn;
			if(!PrefsHelper.getUseDarkTheme(MainActivity.this))
				itemLayout = R.layout.radio_btn_light;
			ListView listView = (ListView) actView.findViewById(android.R.id.list);
			final RadioItemAdapter dataAdapter = new RadioItemAdapter(MainActivity.this, itemLayout, radioItems, Main.testsServer);
			listView.setAdapter(dataAdapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					// The choice is saved to preferences and to Main.testsServer, and the button
					// label follows it at once.
					PrefsHelper.setTestsServer(MainActivity.this, radioItems.get(position).getValue());
					Main.testsServer = radioItems.get(position).getValue();
					//refresh server button text
					Button pickServerButton = (Button) MainActivity.this.findViewById(R.id.pickServerButton);
					if(pickServerButton != null) {
						pickServerButton.setText(getServerLabel(true));
					}
					serverPickerDialog.dismiss();
				}
			});

			//setup search
			EditText customListServerSearchEdt = (EditText) actView.findViewById(R.id.customListServerSearchEdt);
			if(customListServerSearchEdt != null)
			{
				customListServerSearchEdt.setVisibility(View.VISIBLE);
				customListServerSearchEdt.setBackgroundColor(0xFFEEEEEE);
				// Each edit re-filters the adapter with the whole text of the search field.
				customListServerSearchEdt.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						//reload listview
						dataAdapter.filterItems(s);
					}
				});
			}

			serverPickerDialog.setCancelable(true);
			serverPickerDialog.setCanceledOnTouchOutside( true );
			serverPickerDialog.setContentView(autoView);
			// Shown only while the activity is not finishing, since a dialog cannot attach to a
			// finishing window.
			if(!MainActivity.this.isFinishing())
				serverPickerDialog.show();
		}
	}

	//show feedback dialog
	private void maybeShowFeedback()
	{
		// Decides after a run whether to queue the feedback dialog. The first time, it shows when
		// the VIP counter is below 15. Later the tests counter advances modulo the vote interval
		// and the dialog shows at 0: with interval 5 a stored 4 becomes 0 and shows. An interval
		// of 0 or less, or a stored -1, keeps the counter at -1, so the dialog stays away.
		int testsCounter = PrefsHelper.getTestsCounter(MainActivity.this);
		final int dialogsInterval = PrefsHelper.getVoteInterval(getApplicationContext());
		if(PrefsHelper.getFeedbackDialogShown(MainActivity.this))
		{
			//show every dialogsInterval measurement
			if(dialogsInterval <= 0)
				testsCounter = -1;
			if(testsCounter != -1)
				testsCounter = (testsCounter+1)%dialogsInterval;
			PrefsHelper.setTestsCounter(MainActivity.this, testsCounter);
			//show vote dialog if possible
			if(testsCounter == 0 && PrefsHelper.getVipCounter(MainActivity.this) < 15)
			{
				// DialogHandler reacts to the key being present, so an empty text is enough.
				postHeaderText("feedbackDialog", "");
			}
		}
		else
		{
			//show first feedback dialog
			if(PrefsHelper.getVipCounter(MainActivity.this) < 15)
			{
				PrefsHelper.setFeedbackDialogShown(MainActivity.this, true);
				postHeaderText("feedbackDialog", "");
			}
		}
	}

	//fire banner
	private void updateFireBanner() {
		// Shows the banner when its app is not installed, fireMode is 1 and the banner counter is
		// 0. An empty package name counts as installed, so no banner is drawn without one; with no
		// package manager a named package counts as missing.
		boolean isFireInstalled = false;
		PackageManager manager = getPackageManager();
		if(manager != null && !TextUtils.isEmpty(fireAppPackage))
			isFireInstalled = NetworkInfoCollector.isPackageInstalled(fireAppPackage, manager);
		else
			isFireInstalled = TextUtils.isEmpty(fireAppPackage);
		if(!isFireInstalled && fireMode == 1 && PrefsHelper.getFireCounter(MainActivity.this) == 0)
		{
			final RelativeLayout fireLayout = (RelativeLayout) findViewById(R.id.fireLayout);
			final TextView downloadFireTxt = (TextView) findViewById(R.id.downloadFireTxt);
			final CloseFireButton closeFireBtn = (CloseFireButton) findViewById(R.id.closeFireBtn);

			if(fireLayout != null && downloadFireTxt != null && closeFireBtn != null)
			{
				// Log fire banner view
				logItemEvent("a_fire_show");

				fireLayout.setVisibility(View.VISIBLE);
				downloadFireTxt.setText(fireMessage);
				// The colour strings from the configuration must be accepted by Color.parseColor,
				// which throws on anything else.
				downloadFireTxt.setTextColor(Color.parseColor(fireTextColor));
				// The text size grows with the screen width and shrinks with message length: width
				// 1080 and 40 characters give 1.5·864/40 = 32.4 px.
				downloadFireTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.5F*(Main.getScreenWidth(MainActivity.this)*0.8F)/fireMessage.length());

				CircleButton startBtn = (CircleButton) findViewById(R.id.startButton);
				RelativeLayout headerLayout = (RelativeLayout) MainActivity.this.getParent().findViewById(R.id.header_layout);
				int btnLayoutMargin = 20;

				if(startBtn != null && headerLayout != null)
				{
					int []startButtonPos = new int[2];
					startBtn.getLocationInWindow(startButtonPos);
					int []headerPos = new int[2];
					headerLayout.getLocationInWindow(headerPos);
					// Centres the banner in the gap between header and start button: width 1080,
					// height 1920, button top 1000 and header top 100 give ((1000 − 270) − (100 +
					// 192)) / 2 = 219, plus 57, so a 276 px bottom margin.
					btnLayoutMargin = ((startButtonPos[1]-((Main.getScreenWidth(MainActivity.this)*5)/20))-(headerPos[1]+(10*Main.getScreenHeight(MainActivity.this))/100))/2;
					btnLayoutMargin += (6*Main.getScreenHeight(MainActivity.this))/200;
				}

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( fireLayout.getLayoutParams() );
				// Banner height is 6 % of the screen height and its width 80 % of the screen
				// width.
				layoutParams.height = (6*Main.getScreenHeight(MainActivity.this))/100;
				layoutParams.width = ((Main.getScreenWidth(MainActivity.this)*80)/100);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.ABOVE, R.id.startButton);
				layoutParams.setMargins(0, 0, 0, btnLayoutMargin);
				fireLayout.setLayoutParams(layoutParams);

				GradientDrawable gd = new GradientDrawable();
				gd.setShape(GradientDrawable.RECTANGLE);
				gd.setCornerRadius(10);
				gd.setColor(Color.parseColor(fireBgColor));
				gd.setStroke(2, Color.parseColor(fireBorderColor));
				Drawable background = (Drawable) gd;
				fireLayout.setBackgroundDrawable(background);

				//add layout button
				if(fireXBehaviour == 1 || fireXBehaviour == 2)
				{
					closeFireBtn.setVisibility(View.VISIBLE);

					// The close button is a square of half the banner height placed above and
					// right of the banner, and the negative margins pull it half back over the
					// corner: a 115 px banner gives a 57 px button with margins of -28.
					RelativeLayout.LayoutParams lpCloseFireBtn = new RelativeLayout.LayoutParams( closeFireBtn.getLayoutParams() );
					lpCloseFireBtn.height = layoutParams.height/2;
					lpCloseFireBtn.width = layoutParams.height/2;
					lpCloseFireBtn.addRule(RelativeLayout.ABOVE, R.id.fireLayout);
					lpCloseFireBtn.addRule(RelativeLayout.RIGHT_OF, R.id.fireLayout);
					lpCloseFireBtn.setMargins(-(lpCloseFireBtn.height/2), 0, 0, -(lpCloseFireBtn.height/2));
					closeFireBtn.setLayoutParams(lpCloseFireBtn);

					closeFireBtn.setText("x");
					closeFireBtn.setColors(Color.parseColor(fireBgColor), Color.parseColor(fireTextColor), Color.parseColor(fireTextColor));

					//set on click listener of button
					closeFireBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closeFireBtn.setVisibility(View.GONE);
							fireLayout.setVisibility(View.GONE);
							// In mode 1 one close hides the banner for good, since the counter -1
							// fails the "== 0" check. In mode 2 the first close only sets the flag
							// and restores the counter to fireXTests, and the second close
							// hides it for good.
							if(fireXBehaviour == 1)
							{
								PrefsHelper.setFireCounter(MainActivity.this, -1);
								//log user click event
								logItemEvent("a_fire_click_1");
							}
							else if(fireXBehaviour == 2)
							{
								//close when user clicks for the second time
								if(PrefsHelper.getFireShouldDisappear(MainActivity.this))
								{
									PrefsHelper.setFireCounter(MainActivity.this, -1);
									//log user click event
									logItemEvent("a_fire_click_2");
								}
								else
								{
									PrefsHelper.setFireShouldDisappear(MainActivity.this, true);
									PrefsHelper.setFireCounter(MainActivity.this, fireXTests);
									//log user click event
									logItemEvent("a_fire_click_3");
								}
							}
						}
					});
				}

				//set click listener of main layout
				fireLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//log user click event
						logItemEvent("a_fire_click");
						try {
							// Opens the store app first and the web store second; the utm value
							// follows an encoded utm_source= in the referrer parameter. If neither
							// opens, the failure is logged with fireBehaviour as the variant.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+fireAppPackage+"&referrer=utm_source%3D"+fireUtm)));
						}
						catch (android.content.ActivityNotFoundException anfe) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+fireAppPackage+"&referrer=utm_source%3D"+fireUtm)));
							}
							catch (android.content.ActivityNotFoundException anfe2) {
								//log failed to download
								logItemVariantEvent("a_fire_fail", fireBehaviour);
							}
						}
					}
				});
			}
		}
	}

	//show custom toast
	private void showCustomToast(CharSequence msg)
	{
		//display custom toast
		LayoutInflater inflater = getLayoutInflater();
		// Inflates the toast layout for the current theme and shows it at the bottom for the short
		// duration.
		View layout = null;
		if(PrefsHelper.getDarkMode(MainActivity.this))
			layout = inflater.inflate(R.layout.custom_toast_layout_dark_mode,(ViewGroup) findViewById(R.id.toast_layout_root));
		else
			layout = inflater.inflate(R.layout.custom_toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));

		// set a message
		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(msg);

		// Toast
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	//request location
	private void requestLocation() {
		// Starts two location requests when a permission and the fused client exist: the cached
		// location right away and a fresh one of up to 15 s. Both write the same fields, so the
		// later answer wins, and locationMethod shows which. With a permission but no fused
		// client, checkLocationPermission takes over; without permission nothing is requested.
		boolean hasLocationAccess;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			hasLocationAccess = false;
		} else {
			hasLocationAccess = true;
		}

		// Reset per-fix fields before starting a new request
		fixAgeSeconds       = -1;
		speedKmh       = -1;
		speedAccuracyKmh       = -1;

		if(hasLocationAccess && locationClient != null)
		{
			// Cached last fix
			locationClient.getLastLocation()
					.addOnSuccessListener(this, new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location loc) {
							if (loc != null) {
								deviceLatitude = loc.getLatitude();
								deviceLongitude = loc.getLongitude();
								accuracy = loc.getAccuracy();
								int apiLevel = Build.VERSION.SDK_INT;

								// Age in seconds from the elapsed-realtime clock: a location taken
								// 90·10^9 ns ago gives 90.
								final double ageSeconds = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000_000.0;
								fixElapsedSeconds   = ageSeconds;
								altitude = loc.getAltitude();
								locationProvider = locationProviderCode(loc.getProvider());
								locationMethod = 2;
								mockLocation = loc.isFromMockProvider() ? 1 : 0;

								fixAgeSeconds = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000_000.0;
								// Speed is used only from a location younger than 60 s: 12.5 m/s
								// becomes 45 km/h. Speed accuracy needs API 26.
								if(fixAgeSeconds < 60) {
									speedKmh = loc.getSpeed() * 3.6; // m/s -> km/h
									if (apiLevel >= 26)
										speedAccuracyKmh = loc.getSpeedAccuracyMetersPerSecond() * 3.6; // m/s -> km/h
								}
								else
								{
									speedKmh = -1;
									speedAccuracyKmh = -1;
								}

								// A cached location involves no waiting, so the delay is 0.
								locationDelayMs = 0;

								// deviceInfo may already exist for this run, so the keys are put
								// at once; the next collectReport puts them again from the fields.
								if (deviceInfo != null) {
									try {
										deviceInfo.put("36",      locationDelayMs);
										deviceInfo.put("37",             fixElapsedSeconds);
										deviceInfo.put("53",          locationMethod);
										deviceInfo.put("64",          mockLocation);
										deviceInfo.put("308",              altitude);
										deviceInfo.put("317",                 speedKmh);
										deviceInfo.put("319",        speedAccuracyKmh);
										deviceInfo.put("37b",  fixAgeSeconds);
									} catch (JSONException e) {
										// ignore...
									}
								}
							}
						}
					});

			// Then request a fresh fix
			CurrentLocationRequest locationRequest = (new CurrentLocationRequest.Builder()).setDurationMillis(15000L).setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL).build();
			lastLocationRequestMillis = System.currentTimeMillis();
			locationClient.getCurrentLocation(locationRequest, new CancellationToken() {
				@Override
				public boolean isCancellationRequested() {
					return false;
				}

				@Override
				public CancellationToken onCanceledRequested(OnTokenCanceledListener listener) {
					return null;
				}
			})
					.addOnSuccessListener(this, new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location loc) {
							if (loc != null) {
								deviceLatitude = loc.getLatitude();
								deviceLongitude = loc.getLongitude();
								accuracy = loc.getAccuracy();
								final double ageSeconds = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000_000.0;
								fixElapsedSeconds   = ageSeconds;
								altitude = loc.getAltitude();
								locationProvider = locationProviderCode(loc.getProvider());
								locationMethod = -1;
								mockLocation = loc.isFromMockProvider() ? 1 : 0;

								final long end = System.currentTimeMillis();
								// Delay from the request: issued at t and answered at t + 3200 ms
								// gives 3200.
								locationDelayMs = end-lastLocationRequestMillis;
								lastFixTimeMillis = end;

								if (deviceInfo != null) {
									try {
										deviceInfo.put("36",      locationDelayMs);
										deviceInfo.put("37",             fixElapsedSeconds);
										deviceInfo.put("53",          locationMethod);
										deviceInfo.put("64",          mockLocation);
										deviceInfo.put("308",              altitude);
										deviceInfo.put("317",                 speedKmh);
										deviceInfo.put("319",        speedAccuracyKmh);
										deviceInfo.put("37b",  fixAgeSeconds);
									} catch (JSONException e) {
										// ignore...
									}
								}
							} else {
								// A null result falls back to the LocationTask path if any
								// location permission is granted.
								if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
									checkLocationPermission();
								}
							}
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								checkLocationPermission();
							}
						}
					});
		}
		else if (hasLocationAccess) {
			checkLocationPermission();
		}
	}

	// Map the fused provider string to a small code for deviceInfo reporting.
	private int locationProviderCode(final String provider) {
		// Example: gps gives 1, network 2, passive 3; fused with only the network provider enabled
		// gives 6; an unknown provider string gives 0.
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			return 1;
		} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			return 2;
		} else if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
			return 3;
		} else if (provider.equals(LocationManager.FUSED_PROVIDER)) {
			// Disambiguate fused by inspecting which underlying LocationManager providers are live.
			final LocationManager manager =
					(LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// With no LocationManager both flags stay false, and fused maps to 7.
			boolean gpsOn = false;
			boolean netOn = false;
			if (manager != null) {
				gpsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				netOn = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			if (gpsOn && netOn)  return 4;
			if (gpsOn  && !netOn) return 5;
			if (!gpsOn && netOn) return 6;
			if (!gpsOn && !netOn) return 7;
		}
		return 0;
	}

	//remove ads
	public void removeAds()
	{
		// Starts the ad-removal purchase through Main.tracker and sets pendingAdTimer first;
		// without a tracker nothing happens.
		if(Main.tracker != null)
		{
			Main.pendingAdTimer = true;
			Main.tracker.launchPurchase(MainActivity.this, "bradetec_ads_removal");
		}
	}

	//read install referrer
	public void fetchConfig()
	{
		// Connects to the Install Referrer service. Response code 0 is OK; only then is the
		// referrer read and the connection ended. onCreate calls this only while no install source
		// is stored.
		installReferrerClient = InstallReferrerClient.newBuilder(this).build();
		installReferrerClient.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished(int responseCode) {
				if (responseCode == 0) {
					readUtmSource();
					installReferrerClient.endConnection();
				}
			}
			@Override
			public void onInstallReferrerServiceDisconnected() {
			}
		});
	}

	/**
	 * Wraps the base context so ViewPump interceptors apply to every view this activity inflates.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

    /**
     * Builds the screen: re-points or creates the static handlers, resets result fields and banner
     * defaults, sizes the gauge, info panels, graphs and buttons from the screen size, wires the
     * buttons, chooses the location path and, at most once a day, opens the permission screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_layout);

        // Handlers are created once per process; a recreated activity only replaces their weak
        // reference, so messages queued by running threads reach the new views.
        if(dialogHandler == null){
            dialogHandler = new DialogHandler(this);
        } else{
            dialogHandler.setActivity(this);
        }

        if(progressHandler == null){
            progressHandler = new ProgressHandler(this);
        } else{
            progressHandler.setActivity(this);
        }

        if(speedGraphHandler == null){
            speedGraphHandler = new SpeedGraphHandler(this);
        } else {
            speedGraphHandler.setActivity(this);
        }

        if(textUpdateHandler == null){
            textUpdateHandler = new TextUpdateHandler(this);
        } else {
            textUpdateHandler.setActivity(this);
        }

        if(visibilityHandler == null){
            visibilityHandler = new VisibilityHandler(this);
        } else {
            visibilityHandler.setActivity(this);
        }

        analytics = FirebaseAnalytics.getInstance(this);
        // Result fields start at -1, meaning not measured, and the address texts at "-" until the
        // init response arrives.
        downloadKbps = -1;
        uploadKbps = -1;
        pingMs = -1;
        jitterMs = -1;
        downloadBytes = -1;
        uploadBytes = -1;
        downloadPhaseDone = false;
        uploadPhaseDone = false;
        latencyPhaseDone = false;
        isp = "-";
        ip = "-";
        organization = "-";
        Main.mainActivityStarted = true;
        reverseTestOrder = Main.reverseTestOrder;

        // Banner defaults until ConnectionCheckTask reads the init response: disabled, default
        // colours and message, and a counter of 10 tests for the second close behaviour.
        fireMode = 0;
        firePosition = 0;
        fireTextColor = "#FFFFFFFF";
        fireBgColor = "#01875f";
        fireBorderColor = "#01875f";
        fireBorder2Color = "#01875f";
        fireBehaviour = 0;
        fireMessage = getResources().getString(R.string.default_fire_msg);
        fireAppPackage = "";
        fireUtm = "";
        fireXBehaviour = 1;
        fireXTests = 10;
        SimpleRatingBar ratingBar = findViewById(R.id.providerRatingBar);
        if(ratingBar != null){
            if(PrefsHelper.getDarkMode(getApplicationContext())){
                ratingBar.setFillColor(Color.parseColor("#FF6600"));
                ratingBar.setPressedFillColor(Color.parseColor("#FF6600"));
            } else if(PrefsHelper.getUseDarkTheme(this)) {
                ratingBar.setFillColor(Color.parseColor("#FF6600"));
                ratingBar.setPressedFillColor(Color.parseColor("#FF6600"));
            } else{
                ratingBar.setFillColor(Color.parseColor("#17337A"));
                ratingBar.setPressedFillColor(Color.parseColor("#17337A"));
            }
            ratingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                    // Only user changes above zero are sent, with the stat id and ISP from the
                    // last RatingLoadTask; resetting the bar to 0 in code sends nothing.
                    if(fromUser){
                        if(rating > 0){
                            RatingSubmitTask ratingSubmitTask = new RatingSubmitTask(MainActivity.this, ratingStatId, ratingIsp, Float.valueOf(rating).intValue());
                            ratingSubmitTask.execute((Void) null);
                        }
                    }
                }
            });
        }

        SpeedIndicator speedIndicator = (SpeedIndicator)findViewById(R.id.speed_indicator);
        if(speedIndicator != null) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(speedIndicator.getLayoutParams());
            // The gauge is a square of full screen width with padding of one seventh and bars of
            // one twenty-fifth: width 1080 gives 154 px padding and 43 px bars.
            int igWidth = Main.getScreenWidth(this);
            int total = (100 * igWidth) / 100 ;
            lp.width = total;
            lp.height = total;
            speedIndicator.setPaddingBottom(total / 7);
            speedIndicator.setPaddingTop(lp.width / 7);
            speedIndicator.setPaddingLeft(lp.width / 7);
            speedIndicator.setPaddingRight(lp.width / 7);
            speedIndicator.setBarWidth(lp.width / 25);
            speedIndicator.setBgWidth(lp.width / 25);

            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ABOVE, R.id.speedInfo);
            if(PrefsHelper.getUseDarkTheme(this)){
                speedIndicator.setBarColor(0xFFFF6600);
            } else{
                speedIndicator.setBarColor(0xFF17337A);
            }

            AdView adLayout = (AdView) getParent().findViewById(R.id.main_ad);
            // With the ad hidden, the top margin depends on the screen height in dp: 16 dp up to
            // 400, 25 dp up to 720 and 45 dp above.
            if(adLayout != null && adLayout.getVisibility() == View.GONE){
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                float dpHeight = metrics.heightPixels / metrics.density;
                if(dpHeight <= 400.0f){
                    lp.setMargins(0, BradeTecApp.dpToPx(16),0,0);
                } else if(dpHeight > 400.0f && dpHeight <= 720.0f){
                    lp.setMargins(0, BradeTecApp.dpToPx(25),0,0);
                } else{
                    lp.setMargins(0, BradeTecApp.dpToPx(45),0,0);
                }
            }
            speedIndicator.setLayoutParams(lp);
        }

        RelativeLayout speedInfo = (RelativeLayout) findViewById(R.id.speedInfo);
        // The info panel is a fifth of the screen height with side margins of a twentieth of the
        // width: a 1920 × 1080 screen gives 384 px and 54 px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(speedInfo.getLayoutParams());
        layoutParams.height = Main.getScreenHeight(this) / 5;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.setMargins(Main.getScreenWidth(this) / 20, 0, Main.getScreenWidth(this) / 20, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        speedInfo.setLayoutParams(layoutParams);

        LinearLayout bottomSpeedInfo = (LinearLayout) findViewById(R.id.bottomSpeedInfo);
        layoutParams = new RelativeLayout.LayoutParams(bottomSpeedInfo.getLayoutParams());
        layoutParams.height = Main.getScreenHeight(this) / 10;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomSpeedInfo.setLayoutParams(layoutParams);

        LinearLayout topSpeedInfo = (LinearLayout) findViewById(R.id.topSpeedInfo);
        layoutParams = new RelativeLayout.LayoutParams(topSpeedInfo.getLayoutParams());
        layoutParams.height = Main.getScreenHeight(this) / 10;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topSpeedInfo.setLayoutParams(layoutParams);

        // Graphs start at a twentieth of the height and a fifth of the width; VisibilityHandler
        // later matches their height to the jitter row.
        SpeedGraph downloadGraph = (SpeedGraph)findViewById(R.id.downloadGraph);
        layoutParams = new RelativeLayout.LayoutParams(downloadGraph.getLayoutParams());
        layoutParams.height = Main.getScreenHeight(this) / 20;
        layoutParams.width = (Main.getScreenWidth(this) / 5);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        downloadGraph.setLayoutParams(layoutParams);
        if(PrefsHelper.getUseDarkTheme(this)){
            downloadGraph.setBarColor(Color.parseColor("#FF6600"));
        } else {
            downloadGraph.setBarColor(Color.parseColor("#17337A"));
        }

        SpeedGraph uploadGraph = (SpeedGraph)findViewById(R.id.uploadGraph);
        layoutParams = new RelativeLayout.LayoutParams(uploadGraph.getLayoutParams());
        layoutParams.height = Main.getScreenHeight(this) / 20;
        layoutParams.width = (Main.getScreenWidth(this) / 5);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        uploadGraph.setLayoutParams(layoutParams);
        if(PrefsHelper.getUseDarkTheme(this)){
            uploadGraph.setBarColor(Color.parseColor("#FF6600"));
        } else {
            uploadGraph.setBarColor(Color.parseColor("#17337A"));
        }

        CircleButton startButton = findViewById(R.id.startButton);
        layoutParams = new RelativeLayout.LayoutParams(startButton.getLayoutParams());
        // The start button is a square of half the screen width, centred in its parent.
        layoutParams.height = (Main.getScreenWidth(this) * 5 / 10);
        layoutParams.width = (Main.getScreenWidth(this) * 5 / 10);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        startButton.setLayoutParams(layoutParams);

        LinearLayout summary = (LinearLayout)findViewById(R.id.afterTestSummary);
        layoutParams = new RelativeLayout.LayoutParams(summary.getLayoutParams());
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.setMargins(Main.getScreenWidth(this) * 2 / 10, 0, Main.getScreenWidth(this) * 2 / 10, 0);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.speedInfo);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.afterTestButtons);
        summary.setLayoutParams(layoutParams);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAnyDialogShowing()){
                    return;
                }
                // a scheduled test started less than 30 s ago is still running
                if((System.currentTimeMillis()/1000) - PrefsHelper.getTestSchedulerLastRun(MainActivity.this) > 30){
                    // The button is disabled before starting so a second tap cannot start another
                    // run; every path of startSpeedTest enables it again.
                    startButton.setEnabled(false);
                    startSpeedTest();
                } else{
                    showCustomToast(getResources().getString(R.string.scheduledTestInProgressTxt));
                }
            }
        });

        LinearLayout afterTestButtons = (LinearLayout)findViewById(R.id.afterTestButtons);
        layoutParams = new RelativeLayout.LayoutParams(afterTestButtons.getLayoutParams());
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = Main.getScreenWidth(this) * 8 / 10;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.setMargins(0, 0, 0, (Main.getScreenHeight(this) * 4 / 100));
        afterTestButtons.setLayoutParams(layoutParams);

        Button restartButton = (Button)findViewById(R.id.restartButton);
        if(restartButton != null){
            if(!PrefsHelper.getUseDarkTheme(this)){
                restartButton.setBackground(getResources().getDrawable(R.drawable.button_main_light));;
            }else if(PrefsHelper.getDarkMode(this)){
                restartButton.setBackground(getResources().getDrawable(R.drawable.button_main_dark_mode));
            }
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In banner mode the restart button acts as the parent's close button and
                    // returns to the start layout instead of testing again.
                    if(fireMode == 1){
                        ImageView btnClose = getParent().findViewById(R.id.close_btn);
                        if(btnClose != null){
                            btnClose.performClick();
                        }
                    } else {
                        restartTest();
                    }
                }
            });
        }
        Button pickServerButton = (Button) findViewById(R.id.pickServerButton);
        if(pickServerButton != null){
            if(!PrefsHelper.getUseDarkTheme(this)){
                pickServerButton.setBackground(getResources().getDrawable(R.drawable.button_main_light));
            } else if(PrefsHelper.getDarkMode(this)){
                pickServerButton.setBackground(getResources().getDrawable(R.drawable.button_main_dark_mode));
            }

            pickServerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openServerPicker();
                }
            });
        }

        Button selectedServerButton = (Button)findViewById(R.id.selectedServerBtn);
        if(selectedServerButton != null){
            if(PrefsHelper.getDarkMode(this)) selectedServerButton.setTextColor(Color.parseColor("#FFFFFF"));
            else selectedServerButton.setTextColor(Color.parseColor("#121212"));

            if(PrefsHelper.getDarkMode(this)) {
              selectedServerButton.setBackground(getResources().getDrawable(R.drawable.button_main_dark_mode));
            }

            layoutParams = new RelativeLayout.LayoutParams(selectedServerButton.getLayoutParams());
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.speedInfo);
            // Bottom margin (0.6·height − 6/7·width) / 2: a 1920 × 1080 screen gives (1152 − 925)
            // / 2 = 113 px.
            layoutParams.setMargins(0, 0, 0, ((Main.getScreenHeight(this) * 6/10) - (Main.getScreenWidth(this) * 6/7)) / 2);
            selectedServerButton.setLayoutParams(layoutParams);
        }

        Button shareButton = (Button)findViewById(R.id.shareButton);
        if(shareButton != null){
            if(!PrefsHelper.getUseDarkTheme(this)){
                shareButton.setBackground(getResources().getDrawable(R.drawable.button_main_light));
            }else if(PrefsHelper.getDarkMode(this)){
                shareButton.setBackground(getResources().getDrawable(R.drawable.button_main_dark_mode));
            }
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareResult();
                }
            });
        }

        ImageView headerImg = (ImageView) getParent().findViewById(R.id.header_img);
        if(headerImg != null){
            if(PrefsHelper.getDarkMode(getApplicationContext())) headerImg.setImageDrawable(getResources().getDrawable(R.drawable.logo_dark_mode));
            else headerImg.setImageDrawable(getResources().getDrawable(R.drawable.logo));
        }

        ImageView closeBtn = (ImageView) getParent().findViewById(R.id.close_btn);
        if(closeBtn != null){
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeScreen();
                }
            });
        }
        // The initial texts use the "-" placeholders until ConnectionCheckTask posts real values.
        postText("selectServerTxt", getResources().getString(R.string.wybierzSerwerTxt)+":");
        postText("ipTxt", getResources().getString(R.string.ipTxt)+": "+ip);
        postText("ispTxt", getResources().getString(R.string.ispTxt)+": "+isp);
        // The referrer is read only while no install source is stored; readUtmSource stores one in
        // most of its paths.
        if(TextUtils.isEmpty(PrefsHelper.getInstallUtmSource(BradeTecApp.getAppContext()))) {
            fetchConfig();
        }
        // With Play services the fused client is created and queried; without them, the
        // LocationTask path runs if a location permission is granted.
        if(checkPlayServices()){
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            requestLocation();
        } else{
            if ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                checkLocationPermission();
            }
        }

        // ask for missing permissions at most once a day
        if((System.currentTimeMillis() - PrefsHelper.getPermissionCheckTimestamp(this)) > DateUtils.DAY_IN_MILLIS) {
            // The timestamp is saved before the checks, so the permission screen is offered at
            // most once a day even when nothing is missing.
            PrefsHelper.setPermissionCheckTimestamp(this, System.currentTimeMillis());
            // Opens the permission screen when no location permission is granted, phone state is
            // missing, background location on API 29 or later is missing while a foreground one is
            // granted and its dialog has not been shown, or the privacy policy dialog has not been
            // shown.
            if(((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) ||
                    (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) ||
                    (
                        !PrefsHelper.getBgLocationDialogShown(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) &&
                        ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
                    )||
                    !PrefsHelper.getPrivacyPolicyDialogShown(this)) {
                Intent intent = new Intent(null, null, this, PermissionsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // onActivityResult matches this request code and asks for a location again.
                startActivityForResult(intent, 54274);
            }
        }
    }

    /**
     * Reads utm_source from the install referrer. The referrer is URL-decoded, split on &, and the
     * first parameter naming utm_source is used: decoded "utm_source=ads&utm_medium=x" stores
     * "ads". The offsets 13 and 11 are the lengths of utm_source%3D and utm_source=. A parameter
     * naming utm_source without either marker stores "-", as does an empty referrer; with no such
     * parameter nothing is stored, so the next start asks again.
     */
    public void readUtmSource() {
        try {
            ReferrerDetails details = installReferrerClient.getInstallReferrer();
            if (details != null) {
                String referrer = details.getInstallReferrer();
                if (!TextUtils.isEmpty(referrer)) {
                    String[] params = URLDecoder.decode(referrer, "UTF-8").split("&");
                    if (params.length > 0) {
                        for (String param : params) {
                            if (param.contains("utm_source")) {
                                if (param.contains("utm_source%3D")) {
                                    String source = TextUtilities.stripUnsafeChars(param.substring(param.indexOf("utm_source%3D") + 13));
                                    PrefsHelper.setInstallUtmSource(BradeTecApp.getAppContext(), source);
                                    return;
                                }
                                if (param.contains("utm_source=")) {
                                    String source = TextUtilities.stripUnsafeChars(param.substring(param.indexOf("utm_source=") + 11));
                                    PrefsHelper.setInstallUtmSource(BradeTecApp.getAppContext(), source);
                                    return;
                                }
                                PrefsHelper.setInstallUtmSource(BradeTecApp.getAppContext(), "-");
                                return;
                            }
                        }
                        return;
                    }
                    PrefsHelper.setInstallUtmSource(BradeTecApp.getAppContext(), "-");
                } else {
                    PrefsHelper.setInstallUtmSource(BradeTecApp.getAppContext(), "-");
                }
            }
        } catch (RemoteException | UnsupportedEncodingException e) {
            // the referrer is unavailable; the source stays unset
        }
    }

    /**
     * Restart path from the summary, with the same dialog and 30-second scheduler rules as the
     * start button. The header timer starts again because onTestFinished cancelled it, and the
     * restart button stays disabled until startSpeedTest enables it.
     */
    public void restartTest() {
        if (!isAnyDialogShowing()) {
            if ((System.currentTimeMillis() / 1000) - PrefsHelper.getTestSchedulerLastRun(this) > 30) {
                postHeaderText("headerConnectionTxt", "main");
                connectionStatusTimer = new ConnectionStatusTimer(500, 500, this);
                Button restartButton = (Button) findViewById(R.id.restartButton);
                if (restartButton != null) {
                    restartButton.setEnabled(false);
                }
                startSpeedTest();
            } else {
                showCustomToast(getResources().getString(R.string.scheduledTestInProgressTxt));
            }
        }
    }

    /**
     * Each post method wraps one key and value in a Bundle for one of the static handlers. The
     * handlers run on the main thread where onCreate created them, so worker threads call these
     * freely, but onCreate must have run first. This one feeds DialogHandler.
     */
    public void postHeaderText(String textType, String text){
        Message message = dialogHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(textType, text);
        message.setData(bundle);
        dialogHandler.sendMessage(message);
    }

    /**
     * Text updates for TextUpdateHandler; an empty string is ignored there, so callers blank a
     * view with " ".
     */
    public void postText(String textType, String text){
        Message message = textUpdateHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(textType, text);
        message.setData(bundle);

        textUpdateHandler.sendMessage(message);
    }

    /**
     * Values above 100 are clamped, so 130 becomes 100; negatives pass through and ProgressHandler
     * ignores them.
     */
    public void postIntProgress(String transferType, int speed){
        Message message = progressHandler.obtainMessage();
        Bundle bundle = new Bundle();

        bundle.putInt(transferType, ( (speed > 100) ? 100 : speed));
        message.setData(bundle);
        progressHandler.sendMessage(message);
    }

    /**
     * Numeric values for SpeedGraphHandler, which treats -1000 as an absent key.
     */
    public void postDoubleValue(String textType, double speed){
        Message message = speedGraphHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putDouble(textType, speed);
        message.setData(bundle);
        speedGraphHandler.sendMessage(message);
    }

    /**
     * Visibility values for VisibilityHandler as text, for example "8" for GONE.
     */
    public void postInfoText(String textType, String text){
        Message message = visibilityHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(textType, text);
        message.setData(bundle);
        visibilityHandler.sendMessage(message);
    }

    /**
     * Logs a share event and opens the system chooser with the result link appended to the share
     * text.
     */
    public void shareResult() {
        Bundle shareBundle = new Bundle();
        shareBundle.putString("item_name", "a_share");
        analytics.logEvent("share", shareBundle);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        String resultLink = "https://www.results-site.example/result/mobile/"+resultId;
        String shareLink;
        // The partner link is shared when a Polish result id is set. Otherwise the link is built
        // from the result id.
        if(!TextUtils.isEmpty(resultIdPl)){
            shareLink = "http://www.partner-results.example/wynik/" + resultIdPl;
        } else{
            shareLink = resultLink;
        }

        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.mojeWynikiTxt));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                getResources().getString(R.string.share_score_txt) + " " +
                shareLink
        );
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.wybierzAkcjePublikacjiTxt)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 54274: returning from PermissionsActivity
        if(requestCode == 54274){
            // Permissions may have changed on the permission screen, so location is requested
            // again.
            requestLocation();
        }
    }

    @Override
    protected void onDestroy() {
        progressHandler.removeCallbacks(null);
        speedGraphHandler.removeCallbacks(null);
        textUpdateHandler.removeCallbacks(null);
        visibilityHandler.removeCallbacks(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back goes to the home screen instead of closing the activity
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Marks the activity hidden, which the timer tasks also check, cancels the timers now, closes
     * the keep-alive socket, and dismisses and clears the three dialogs so isAnyDialogShowing is
     * false afterwards.
     */
    @Override
    protected void onPause() {
        activityVisible = false;
        if (sampleTimer != null) {
            sampleTimer.timer.cancel();
        }
        if (autoTestTimer != null) {
            autoTestTimer.timer.cancel();
        }
        if (connectionStatusTimer != null) {
            connectionStatusTimer.timer.cancel();
        }
        if (keepAliveTimer != null) {
            keepAliveTimer.timer.cancel();
            keepAliveTimer.close();
        }
        if (voteDialog != null && voteDialog.isShowing()) {
            voteDialog.dismiss();
        }
        voteDialog = null;
        if (noAdsRateDialog != null && noAdsRateDialog.isShowing()) {
            noAdsRateDialog.dismiss();
        }
        noAdsRateDialog = null;
        if (serverPickerDialog != null && serverPickerDialog.isShowing()) {
            serverPickerDialog.dismiss();
        }
        serverPickerDialog = null;
        super.onPause();
    }

    /**
     * Restores the screen for the state it was left in: starts the sampling and auto-check timers,
     * resets the parent's menu icons, sets the header for the visible layout, and while idle may
     * start a connection check.
     */
    @Override
    protected void onResume() {
        /*
            Main task and buttons
         */
        activityVisible = true;
        int timeout = 2000;
        // SampleTimer first runs after 500 ms and AutoTestTimer after 1000 ms; both then tick
        // every 2000 ms.
        sampleTimer = new SampleTimer(500, timeout, this);
        autoTestTimer = new AutoTestTimer(1000, timeout, this);

        ImageView closeBtn = (ImageView) getParent().findViewById(R.id.close_btn);
        if (closeBtn != null) {
            closeBtn.setVisibility(ImageView.GONE);
        }

        ImageView btStartMenuBtn = (ImageView) getParent().findViewById(R.id.startMenuBtn);
        ImageView btWynikiMenuBtn = (ImageView) getParent().findViewById(R.id.wynikiMenuBtn);
        ImageView btSignalMapMenuBtn = (ImageView) getParent().findViewById(R.id.signalMapMenuBtn);
        ImageView btCleanerMenuBtn = (ImageView) getParent().findViewById(R.id.cleanerMenuBtn);
        ImageView btUstawieniaMenuBtn = (ImageView) getParent().findViewById(R.id.ustawieniaMenuBtn);

        if (btStartMenuBtn != null && btWynikiMenuBtn != null && btSignalMapMenuBtn != null && btCleanerMenuBtn != null && btUstawieniaMenuBtn != null) {
            Drawable startActIcon = getResources().getDrawable(R.drawable.start_btn_act);
            if (!PrefsHelper.getUseDarkTheme(this))
                startActIcon.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
            btStartMenuBtn.setImageDrawable(startActIcon);
            btWynikiMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.results_btn));
            btSignalMapMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.signal_map_btn));

            if (PrefsHelper.getCleanerTabShown(getApplicationContext())) {
                btCleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn));
            } else {
                btCleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn_dot));
            }

            btUstawieniaMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn));
        }

        TextView headerTxt = (TextView) getParent().findViewById(R.id.header_txt);
        ImageView headerImg = (ImageView) getParent().findViewById(R.id.header_img);

        if (headerTxt != null && headerImg != null) {
            RelativeLayout beforeTestLayout = (RelativeLayout) findViewById(R.id.beforeTestLayout);
            LinearLayout afterTestButtons = (LinearLayout) findViewById(R.id.afterTestButtons);
            SpeedIndicator speedIndicator = (SpeedIndicator) findViewById(R.id.speed_indicator);

            // The visible layout tells the state. The before-test layout restarts the header and
            // keep-alive timers; the after-test buttons get the summary header and close button; a
            // visible gauge means a run is in progress, so the testing header, both timers and the
            // close button come back.
            if (beforeTestLayout != null && beforeTestLayout.getVisibility() == View.VISIBLE) {
                headerTxt.setText(" ");
                headerImg.setVisibility(View.VISIBLE);

                postHeaderText("headerConnectionTxt", "main");

                connectionStatusTimer = new ConnectionStatusTimer(500, 500, this);
                keepAliveTimer = new KeepAliveTimer(500, 1500, this);

            } else if (afterTestButtons != null && afterTestButtons.getVisibility() == View.VISIBLE) {
                postHeaderText("headerConnectionTxt", "dark_gray");
                headerTxt.setText(getResources().getString(R.string.summaryHeaderTxt));
                headerImg.setVisibility(View.GONE);

                postInfoText("close_btn", "0");

            } else if (speedIndicator != null && speedIndicator.getVisibility() == View.VISIBLE) {
                headerTxt.setText(getResources().getString(R.string.testingHeaderTxt));
                headerImg.setVisibility(View.GONE);

                postHeaderText("headerConnectionTxt", "main");

                connectionStatusTimer = new ConnectionStatusTimer(500, 500, this);
                keepAliveTimer = new KeepAliveTimer(500, 1500, this);
                postInfoText("close_btn", "0");
            }
        }

        ImageView csvBtn = (ImageView) getParent().findViewById(R.id.csv_btn);
        if (csvBtn != null) {
            csvBtn.setVisibility(ImageView.GONE);
        }

        LinearLayout secondaryMenuLayout = (LinearLayout) getParent().findViewById(R.id.secondary_menu_layout);
        if (secondaryMenuLayout != null) {
            secondaryMenuLayout.setVisibility(LinearLayout.GONE);
        }

        if (!BradeTecApp.testInProgress) {
            postIntProgress("progress", 0);
            if (PrefsHelper.getPrivacyPolicyDialogShown(BradeTecApp.getAppContext()) && !BradeTecApp.serverCheckInProgress && NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())) {

                String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);
                JSONObject cellObj = new JSONObject();
                int signalGrade = NetworkInfoCollector.collectCellInfo(this, cellObj, cellLac, cellCid, Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrength : null, null, simMccMnc, Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrengths : null);

                // A check starts after 15 minutes (900000 ms), on an operator or network category
                // change, or when a reload was requested; the request flag is cleared before the
                // task starts.
                if ((System.currentTimeMillis() - lastCheckMillis) > MINUTE_MILLIS * 15 || !lastCheckOperatorLabel.equals(NetworkTypeUtil.getNetworkOperatorLabel(getApplicationContext())) || lastCheckNetworkCategory != NetworkTypeUtil.resolveNetworkCategory(getApplicationContext(), signalGrade) || PrefsHelper.getShouldReloadInit(getApplicationContext())) {
                    PrefsHelper.setShouldReloadInit(this, false);

                    new ConnectionCheckTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            } else if (!NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())) {
                // Offline, the start buttons are enabled again and the connection label is hidden
                // by the " " text.
                postHeaderText("start_values", "ready");
                postText("headerConnectionTxt", " ");
            }
        }

        // Another screen changed the server selection; the button label is refreshed once and the
        // flag cleared.
        if (BradeTecApp.serverSelectionChanged) {
            BradeTecApp.serverSelectionChanged = false;
            Button pickServerBtn = (Button) findViewById(R.id.pickServerButton);
            if (pickServerBtn != null) {
                pickServerBtn.setText(getServerLabel(true));
            }
        }

        // Ads stay hidden once the vote-and-remove option was used or the VIP counter reached 15.
        if (PrefsHelper.getVoteAndRemoveClicked(this) || PrefsHelper.getVipCounter(this) >= 15) {
            Main.adHidden = true;
            hideAdView();
        }

        super.onResume();
    }

    /**
     * Handles the keys sent by postHeaderText: feedbackDialog, noAdsDialog, start_values,
     * headerConnectionTxt, fire_msg and load_start_view, in that order when one bundle holds
     * several. Here headerConnectionTxt sets the header label's colour, while TextUpdateHandler
     * uses the same key for its text.
     */
    private static class DialogHandler extends Handler {
        private WeakReference activityRef;

        public DialogHandler(MainActivity act) {
            activityRef = new WeakReference(act);
        }

        public void setActivity(MainActivity act) {
            activityRef.clear();
            activityRef = new WeakReference(act);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef != null) {
                final MainActivity activity = (MainActivity) (activityRef.get());
                if (activity != null) {
                    Bundle bundle = msg.getData();

                    String feedbackDialog = bundle.getString("feedbackDialog");
                    // Dialogs are built only while the activity is visible; a message arriving
                    // while it is hidden is dropped.
                    if (feedbackDialog != null && activityVisible) {
                        if (PrefsHelper.getDarkMode(activity))
                            activity.voteDialog = new Dialog(activity, R.style.Theme_Dialog_Translucent_ThemeDark);
                        else
                            activity.voteDialog = new Dialog(activity, R.style.Theme_Dialog_Translucent);

                        activity.voteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        activity.voteDialog.setContentView(R.layout.feedback_dialog);
                        // Not cancelable, so the user must pick one of the buttons.
                        activity.voteDialog.setCancelable(false);

                        Button yesButton = (Button) activity.voteDialog.findViewById(R.id.yes_feedback_dialog_btn);
                        Button purchaseButton = (Button) activity.voteDialog.findViewById(R.id.purchase_feedback_dialog_btn);
                        Button noButton = (Button) activity.voteDialog.findViewById(R.id.no_feedback_dialog_btn);
                        TextView titleTxt = (TextView) activity.voteDialog.findViewById(R.id.feedback_dialog_title_txt);
                        TextView msgTxt = (TextView) activity.voteDialog.findViewById(R.id.feedback_dialog_txt);

                        // With ads already hidden, the dialog shows the rate texts ocenTxt and
                        // feedbackOnlyRateTxt without a purchase button; otherwise the yes button
                        // gets usunBezplatnieTxt and the purchase button appears.
                        if (Main.adHidden)  {
                            yesButton.setText(activity.getResources().getString(R.string.ocenTxt));

                            purchaseButton.setVisibility(View.GONE);

                            titleTxt.setText(activity.getResources().getString(R.string.feedbackTitleTxt));
                            msgTxt.setVisibility(View.VISIBLE);
                            msgTxt.setText(activity.getResources().getString(R.string.feedbackOnlyRateTxt));
                        } else {
                            yesButton.setText(activity.getResources().getString(R.string.usunBezplatnieTxt));

                            purchaseButton.setVisibility(View.VISIBLE);

                            titleTxt.setText(activity.getResources().getString(R.string.usunReklamyTxt));
                            msgTxt.setVisibility(View.GONE);
                        }

                        if (yesButton != null) {
                            if (!PrefsHelper.getUseDarkTheme(activity))
                                yesButton.setBackground(activity.getResources().getDrawable(R.drawable.button_dialog_light));
                        }

                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.logItemEvent("a_vote_later");
                                activity.voteDialog.dismiss();
                            }
                        });

                        purchaseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.logItemEvent("a_vote_purchase");
                                activity.removeAds();
                                activity.voteDialog.dismiss();
                            }
                        });

                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.logItemEvent("a_vote_do");

                                // With ads hidden, rating sets the tests counter to -1, which
                                // stops maybeShowFeedback for good, and opens the app's store
                                // page. Otherwise the ad is hidden, the choice remembered and the
                                // no-ads dialog chained.
                                if (Main.adHidden) {
                                    PrefsHelper.setTestsCounter(activity, -1);
                                    try {
                                        activity.startActivity(new Intent(
                                                android.content.Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=net.bradetec.android")));
                                    } catch (ActivityNotFoundException ex) {
                                        try {
                                            activity.startActivity(new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=net.bradetec.android")));
                                        } catch (ActivityNotFoundException ex1) {
                                        }
                                    }
                                } else {
                                    Main.adHidden = true;
                                    activity.hideAdView();
                                    PrefsHelper.setVoteAndRemoveClicked(activity, true);
                                    activity.postHeaderText("noAdsDialog", "");
                                }
                                
                                activity.voteDialog.dismiss();
                            }
                        });

                        if (!activity.isFinishing()) {
                            activity.logItemEvent("a_vote");
                            activity.voteDialog.show();
                        }
                    }

                    String noAdsDialog = bundle.getString("noAdsDialog");
                    if (noAdsDialog != null && activityVisible) {
                        if (PrefsHelper.getDarkMode(activity))
                            activity.noAdsRateDialog = new Dialog(activity, R.style.Theme_Dialog_Translucent_ThemeDark);
                        else
                            activity.noAdsRateDialog = new Dialog(activity, R.style.Theme_Dialog_Translucent);

                        activity.noAdsRateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        activity.noAdsRateDialog.setContentView(R.layout.no_ads_dialog);
                        activity.noAdsRateDialog.setCancelable(true);

                        Button submitBtn = (Button) activity.noAdsRateDialog.findViewById(R.id.no_ads_rate_btn);
                        if (submitBtn != null) {
                            if (!PrefsHelper.getUseDarkTheme(activity))
                                submitBtn.setBackground(activity.getResources().getDrawable(R.drawable.button_dialog_light));
                        }

                        submitBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.logItemEvent("a_no_ads_rate");
                                // Rating from this dialog also stops later feedback dialogs.
                                PrefsHelper.setTestsCounter(activity, -1);

                                try {
                                    activity.startActivity(new Intent(
                                            android.content.Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=net.bradetec.android")));
                                } catch (ActivityNotFoundException ex) {
                                    try {
                                        activity.startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=net.bradetec.android")));
                                    } catch (ActivityNotFoundException ex1) {
                                    }
                                }

                                activity.noAdsRateDialog.dismiss();
                            }
                        });

                        if (!activity.isFinishing()) {
                            activity.logItemEvent("a_no_ads");
                            activity.noAdsRateDialog.show();
                        }
                    }

                    String start_values = bundle.getString("start_values");
                    // testing disables the start, restart and server buttons and shows loadingTxt
                    // and wyszukiwanieSerweraTxt; ready enables them again with startTxt,
                    // testAgainTxt and the long server label.
                    if (start_values != null && start_values.equals("testing")) {
                        CircleButton startButton = (CircleButton) activity.findViewById(R.id.startButton);
                        if (startButton != null) {
                            startButton.setEnabled(false);
                            startButton.setText(activity.getResources().getString(R.string.loadingTxt));
                            startButton.setColor(Color.parseColor("#9B9A9A"));
                        }

                        Button restartButton = (Button) activity.findViewById(R.id.restartButton);
                        if (restartButton != null) {
                            restartButton.setEnabled(false);
                            restartButton.setText(activity.getResources().getString(R.string.loadingTxt));

                            if (PrefsHelper.getDarkMode(activity))
                                restartButton.setTextColor(Color.parseColor("#FFFFFF"));
                            else
                                restartButton.setTextColor(Color.parseColor("#121212"));
                        }

                        Button pickServerBtn = (Button) activity.findViewById(R.id.pickServerButton);
                        if (pickServerBtn != null) {
                            pickServerBtn.setEnabled(false);
                            pickServerBtn.setText(activity.getResources().getString(R.string.wyszukiwanieSerweraTxt));

                            if (PrefsHelper.getDarkMode(activity))
                                pickServerBtn.setTextColor(Color.parseColor("#FFFFFF"));
                            else
                                pickServerBtn.setTextColor(Color.parseColor("#121212"));
                        }

                    } else if (start_values != null && start_values.equals("ready")) {
                        CircleButton startButton = (CircleButton) activity.findViewById(R.id.startButton);
                        if (startButton != null) {
                            startButton.setEnabled(true);
                            startButton.setText(activity.getResources().getString(R.string.startTxt));
                            if (PrefsHelper.getUseDarkTheme(activity))
                                startButton.setColor(Color.parseColor("#FF6600"));
                            else
                                startButton.setColor(Color.parseColor("#17337A"));
                        }

                        Button restartButton = (Button) activity.findViewById(R.id.restartButton);
                        if (restartButton != null) {
                            restartButton.setEnabled(true);
                            restartButton.setText(activity.getResources().getString(R.string.testAgainTxt));
                            restartButton.setTextColor(Color.parseColor("#FFFFFF"));
                        }

                        Button pickServerBtn = (Button) activity.findViewById(R.id.pickServerButton);
                        if (pickServerBtn != null) {
                            String serverName = activity.getServerLabel(true);

                            pickServerBtn.setEnabled(true);
                            pickServerBtn.setText(serverName);
                            pickServerBtn.setTextColor(Color.parseColor("#FFFFFF"));
                        }
                    }

                    String headerConnectionTxt = bundle.getString("headerConnectionTxt");
                    // main paints the connection label in the theme colour; dark_gray is used on
                    // the summary.
                    if (headerConnectionTxt != null && headerConnectionTxt.equals("main")) {
                        TextView connectionText = (TextView) activity.getParent().findViewById(R.id.header_connection_txt);
                        if (connectionText != null) {
                            if (PrefsHelper.getUseDarkTheme(activity))
                                connectionText.setBackgroundColor(Color.parseColor("#FF6600"));
                            else
                                connectionText.setBackgroundColor(Color.parseColor("#17337A"));
                        }
                    } else if (headerConnectionTxt != null && headerConnectionTxt.equals("dark_gray")) {
                        TextView connectionText = (TextView) activity.getParent().findViewById(R.id.header_connection_txt);
                        if (connectionText != null) {
                            connectionText.setBackgroundColor(Color.parseColor("#606060"));
                        }
                    }

                    String fireMsg = bundle.getString("fire_msg");
                    if (fireMsg != null && fireMsg.equals("show")) {
                        // Runs the banner check on the UI thread.
                        activity.updateFireBanner();
                    }

                    String loadStartView = bundle.getString("load_start_view");
                    if (loadStartView != null && loadStartView.equals("do")) {
                        // Returns to the start layout on the UI thread.
                        activity.closeScreen();
                    }
                }
            }
        }
    }

    /**
     * Handles numeric keys from postDoubleValue. angle, download_graph, upload_graph, mode and
     * layout use -1000 as absent, while the two clean keys act only on exactly 0. layout
     * recomputes the placement of the gauge and the server button for the current ad visibility.
     */
    private static class SpeedGraphHandler extends Handler {
        private WeakReference activityRef;

        public SpeedGraphHandler(MainActivity act) {
            activityRef = new WeakReference(act);
        }

        public void setActivity(MainActivity act) {
            activityRef.clear();
            activityRef = new WeakReference(act);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = (MainActivity) (activityRef.get());
            if (activity != null) {
                Bundle bundle = msg.getData();

                double angleValue = bundle.getDouble("angle", -1000);
                if (angleValue != -1000) {
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if (indicator != null) {
                        indicator.setSpeedAngle(angleValue);
                    }
                }

                double downloadGraphValue = bundle.getDouble("download_graph", -1000);
                if (downloadGraphValue != -1000) {
                    SpeedGraph graph = (SpeedGraph) activity.findViewById(R.id.downloadGraph);
                    if (graph != null) {
                        graph.addSample(downloadGraphValue);
                    }
                }

                downloadGraphValue = bundle.getDouble("download_graph_clean", -1000);
                // A missing clean key reads -1000, so only an explicit 0 clears the graph.
                if (downloadGraphValue == 0) {
                    SpeedGraph graph = (SpeedGraph) activity.findViewById(R.id.downloadGraph);
                    if (graph != null) {
                        graph.clearSamples();
                    }
                }

                double uploadGraphValue = bundle.getDouble("upload_graph", -1000);
                if (uploadGraphValue != -1000) {
                    SpeedGraph graph = (SpeedGraph) activity.findViewById(R.id.uploadGraph);
                    if (graph != null) {
                        graph.addSample(uploadGraphValue);
                    }
                }

                uploadGraphValue = bundle.getDouble("upload_graph_clean", -1000);
                if (uploadGraphValue == 0) {
                    SpeedGraph graph = (SpeedGraph) activity.findViewById(R.id.uploadGraph);
                    if (graph != null) {
                        graph.clearSamples();
                    }
                }

                double modeIndicatorValue = bundle.getDouble("mode", -1000);
                if (modeIndicatorValue != -1000) {
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if (indicator != null) {
                        indicator.setMode(Double.valueOf(modeIndicatorValue).intValue());
                    }
                }

                double layoutIndicatorValue = bundle.getDouble("layout", -1000);
                if (layoutIndicatorValue != -1000) {
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if (indicator != null) {
                        RelativeLayout.LayoutParams indicatorParam = new RelativeLayout.LayoutParams(
                                indicator.getLayoutParams()
                        );

                        // Same square sizing as onCreate: full screen width, padding of one
                        // seventh and bars of one twenty-fifth.
                        int minSpeedIndicatorWidth = Main.getScreenWidth(activity) * 100 / 100;

                        indicatorParam.width = minSpeedIndicatorWidth;
                        indicatorParam.height = minSpeedIndicatorWidth;

                        indicator.setPaddingBottom(minSpeedIndicatorWidth / 7);
                        indicator.setPaddingTop(indicatorParam.width / 7);
                        indicator.setPaddingLeft(indicatorParam.width / 7);
                        indicator.setPaddingRight(indicatorParam.width / 7);

                        indicator.setBarWidth(indicatorParam.width / 25);
                        indicator.setBgWidth(indicatorParam.width / 25);

                        indicatorParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        indicatorParam.addRule(RelativeLayout.ABOVE, R.id.speedInfo);

                        AdView mAdView = (AdView) activity.getParent().findViewById(R.id.main_ad);
                        if (mAdView != null && mAdView.getVisibility() == AdView.GONE) {
                            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                            // For example, 1920 px at density 3.0 gives 640 dp, which falls in the
                            // middle band below.
                            float screenHeightDp = displayMetrics.heightPixels / displayMetrics.density;

                            if (screenHeightDp <= 400) {
                                indicatorParam.setMargins(0, BradeTecApp.dpToPx(16), 0, 0);
                            } else if (screenHeightDp > 400 && screenHeightDp <= 720) {
                                indicatorParam.setMargins(0, BradeTecApp.dpToPx(25), 0, 0);
                            } else {
                                indicatorParam.setMargins(0, BradeTecApp.dpToPx(45), 0, 0);
                            }
                        }

                        indicator.setLayoutParams(indicatorParam);
                    }

                    Button selectedServerBtn = (Button) activity.findViewById(R.id.selectedServerBtn);
                    if (selectedServerBtn != null) {
                        RelativeLayout.LayoutParams serverParam = new RelativeLayout.LayoutParams(
                                selectedServerBtn.getLayoutParams()
                        );

                        serverParam.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        serverParam.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

                        serverParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        serverParam.addRule(RelativeLayout.ABOVE, R.id.speedInfo);

                        AdView mAdView = (AdView) activity.getParent().findViewById(R.id.main_ad);
                        // With the ad visible, the server button margin from onCreate shrinks by
                        // 8, 12 or 22 dp depending on the height band, so a 640 dp screen loses 12
                        // dp.
                        if (mAdView != null && mAdView.getVisibility() == AdView.VISIBLE) {
                            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                            float screenHeightDp = displayMetrics.heightPixels / displayMetrics.density;

                            if (screenHeightDp <= 400) {
                                serverParam.setMargins(0, 0, 0, (Main.getScreenHeight(activity) * 6 / 10 - Main.getScreenWidth(activity) * 6 / 7) / 2 - BradeTecApp.dpToPx(8));
                            } else if (screenHeightDp > 400 && screenHeightDp <= 720) {
                                serverParam.setMargins(0, 0, 0, (Main.getScreenHeight(activity) * 6 / 10 - Main.getScreenWidth(activity) * 6 / 7) / 2 - BradeTecApp.dpToPx(12));
                            } else {
                                serverParam.setMargins(0, 0, 0, (Main.getScreenHeight(activity) * 6 / 10 - Main.getScreenWidth(activity) * 6 / 7) / 2 - BradeTecApp.dpToPx(22));
                            }
                        } else {
                            serverParam.setMargins(0, 0, 0, (Main.getScreenHeight(activity) * 6 / 10 - Main.getScreenWidth(activity) * 6 / 7) / 2);
                        }

                        selectedServerBtn.setLayoutParams(serverParam);
                    }
                }
            }
        }
    }

	/**
	 * Sets texts from postText keys. Empty values are skipped, which is why callers blank with "
	 * ". Ping, download, upload and jitter texts are parsed as HTML so the big digits render;
	 * header and rating texts change only while visible. shareButton "1" widens the button row to
	 * 80 % of the width, other values narrow it to 40 % and hide sharing.
	 */
	@SuppressLint("HandlerLeak")
	private static class TextUpdateHandler extends Handler{
		
		private WeakReference activityRef;
		public TextUpdateHandler(MainActivity activity){
			activityRef = new WeakReference(activity);
		}
		
		public void setActivity(MainActivity activity){
			activityRef.clear();
			activityRef = new WeakReference(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = (MainActivity) activityRef.get();
			if(activity!=null){
				Bundle bundle = msg.getData();
				
				String pingTxt = bundle.getString("pingTxt");
				if(pingTxt!=null && pingTxt.length()>0){
					TextView ping_txt = (TextView)activity.findViewById(R.id.pingTxt);
					if(ping_txt!=null){
						ping_txt.setText(Html.fromHtml(pingTxt));
					}
				}
				String downloadTxt = bundle.getString("downloadTxt");
				if(downloadTxt!=null && downloadTxt.length()>0){
					TextView download_txt = (TextView)activity.findViewById(R.id.downloadTxt);
					if(download_txt!=null){
						download_txt.setText(Html.fromHtml(downloadTxt));									
					}
				}
				String uploadTxt = bundle.getString("uploadTxt");
				if(uploadTxt!=null && uploadTxt.length()>0){
					TextView upload_txt = (TextView)activity.findViewById(R.id.uploadTxt);
					if(upload_txt!=null){
						upload_txt.setText(Html.fromHtml(uploadTxt));
					}
				}				
				
				String value_txt = bundle.getString("value_txt");
				if(value_txt!=null && value_txt.length()>0){
                    SpeedIndicator value_indicator = (SpeedIndicator)activity.findViewById(R.id.speed_indicator);
					if(value_indicator!=null){
						value_indicator.setValueText(value_txt);
					}
				}
				String unit_txt = bundle.getString("unit_txt");
				if(unit_txt!=null && unit_txt.length()>0){
                    SpeedIndicator unit_indicator = (SpeedIndicator)activity.findViewById(R.id.speed_indicator);
					if(unit_indicator!=null){
						unit_indicator.setUnitText(unit_txt);
					}
				}			
				
				String jitterTxt = bundle.getString("jitterTxt");
				if(jitterTxt!=null && jitterTxt.length()>0){
					TextView jitter_txt = (TextView)activity.findViewById(R.id.jitterTxt);
					if(jitter_txt!=null){
						jitter_txt.setText(Html.fromHtml(jitterTxt));
					}
				}				
				
				String ipTxt = bundle.getString("ipTxt");
				if(ipTxt!=null && ipTxt.length()>0){
					TextView ip_txt = (TextView)activity.findViewById(R.id.ipTxt);
					if(ip_txt!=null){
						ip_txt.setText(ipTxt);
					}
				}				
								
				String ispTxt = bundle.getString("ispTxt");
				if(ispTxt!=null && ispTxt.length()>0){
					TextView isp_txt = (TextView)activity.findViewById(R.id.ispTxt);
					if(isp_txt!=null){
						isp_txt.setText(ispTxt);
					}
				}				
				
				String headerTxt = bundle.getString("headerTxt");
				if(headerTxt!=null && headerTxt.length()>0){							
					TextView header_txt = (TextView)activity.getParent().findViewById(R.id.header_txt);
					if(header_txt!=null && activityVisible){
						header_txt.setText(headerTxt);
					}
				}
				
				String summaryView1 = bundle.getString("summaryView1");
				if(summaryView1!=null && summaryView1.length()>0){
					SummaryView summaryView = (SummaryView)activity.findViewById(R.id.summaryView1);
					if(summaryView!=null){
						// The summary text is a grade digit that becomes the view's state;
						// Integer.valueOf throws on a non-numeric value, and getRatingForLevel
						// returns only digits.
						summaryView.setTypeAndState(1, Integer.valueOf(summaryView1));
					}
				}
				String summaryView2 = bundle.getString("summaryView2");
				if(summaryView2!=null && summaryView2.length()>0){
					SummaryView summaryView = (SummaryView)activity.findViewById(R.id.summaryView2);
					if(summaryView!=null){
						summaryView.setTypeAndState(2, Integer.valueOf(summaryView2));
					}
				}
				String summaryView3 = bundle.getString("summaryView3");
				if(summaryView3!=null && summaryView3.length()>0){
					SummaryView summaryView = (SummaryView)activity.findViewById(R.id.summaryView3);
					if(summaryView!=null){
						summaryView.setTypeAndState(3, Integer.valueOf(summaryView3));
					}
				}
				String summaryView4 = bundle.getString("summaryView4");
				if(summaryView4!=null && summaryView4.length()>0){
					SummaryView summaryView = (SummaryView)activity.findViewById(R.id.summaryView4);
					if(summaryView!=null){
						summaryView.setTypeAndState(4, Integer.valueOf(summaryView4));
					}
				}
				String summaryView5 = bundle.getString("summaryView5");
				if(summaryView5!=null && summaryView5.length()>0){
					SummaryView summaryView = (SummaryView)activity.findViewById(R.id.summaryView5);
					if(summaryView!=null){
						summaryView.setTypeAndState(5, Integer.valueOf(summaryView5));
					}
				}
				
				String shareButton = bundle.getString("shareButton");
				if(shareButton!=null && shareButton.length()>0){
					Button shareButtonTxt = (Button)activity.findViewById(R.id.shareButton);
					LinearLayout afterTestButtons = (LinearLayout)activity.findViewById(R.id.afterTestButtons);
					if(shareButtonTxt!=null && afterTestButtons!=null){
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(afterTestButtons.getLayoutParams());
						params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
						if(Integer.valueOf(shareButton)==1){
							params.width = 8*Main.getScreenWidth(activity)/10;
							shareButtonTxt.setVisibility(View.VISIBLE);
						}else{
							params.width = 4*Main.getScreenWidth(activity)/10;
							shareButtonTxt.setVisibility(View.GONE);
						}
						
				        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				        params.setMargins(0, 0, 0, 4*Main.getScreenHeight(activity)/100);
				        
						afterTestButtons.setLayoutParams(params);
					}
				}
				
				String providerRatingTxt = bundle.getString("providerRatingTxt");
				if(providerRatingTxt!=null && providerRatingTxt.length()>0){
					TextView providerRatingTxtView = (TextView)activity.findViewById(R.id.providerRatingTxt);
					if(providerRatingTxtView!=null && activityVisible){
						providerRatingTxtView.setText(providerRatingTxt);
					}
				}
				
				String selectedServerTxt = bundle.getString("selectedServerBtn");
				if(selectedServerTxt != null && selectedServerTxt.length()>0){
					Button selectedServerServerTxtBtnView = (Button)activity.findViewById(R.id.selectedServerBtn);
					if(selectedServerServerTxtBtnView != null){
						selectedServerServerTxtBtnView.setText(selectedServerTxt);
					}
				}
				String selectServerServerTxt = bundle.getString("selectServerTxt");
				if(selectServerServerTxt != null && selectServerServerTxt.length()>0){
					TextView selectServerServerTxtBtnView = (TextView)activity.findViewById(R.id.selectServerTxt);
					if(selectServerServerTxtBtnView != null){
						selectServerServerTxtBtnView.setText(selectServerServerTxt);
					}
				}				

				String headerConnectionTxt = bundle.getString("headerConnectionTxt");
				if(headerConnectionTxt!=null && headerConnectionTxt.length()>0){							
					TextView header_connection_txt = (TextView)activity.getParent().findViewById(R.id.header_connection_txt);
					if(header_connection_txt!=null && activityVisible){
						// A single space hides the connection label instead of showing it.
						if(headerConnectionTxt.equals(" ")){
							header_connection_txt.setVisibility(View.GONE);
						}else{
							header_connection_txt.setVisibility(View.VISIBLE);
							header_connection_txt.setText(headerConnectionTxt);
						}
					}
				}
				
				String debugInfoTxt1 = bundle.getString("debugInfoTxt1");
				if(debugInfoTxt1 != null && debugInfoTxt1.length()>0){
					TextView debugInfoTxt1View = (TextView)activity.findViewById(R.id.debugInfoTxt1);
					if(debugInfoTxt1View != null){
						debugInfoTxt1View.setText(debugInfoTxt1);
					}
				}
				
				String debugInfoTxt2 = bundle.getString("debugInfoTxt2");
				if(debugInfoTxt2 != null && debugInfoTxt2.length()>0){
					TextView debugInfoTxt2View = (TextView)activity.findViewById(R.id.debugInfoTxt2);
					if(debugInfoTxt2View != null){
						debugInfoTxt2View.setText(debugInfoTxt2);
					}
				}
			}
		}
	}
	
	/**
	 * Applies View visibility codes sent as text by postInfoText and parsed with Integer.valueOf.
	 * Key names shared with TextUpdateHandler mean visibility here. value_txt and unit_txt act
	 * only on "8", which clears the gauge texts, and speed_indicator_circle toggles the gauge
	 * circle.
	 */
	@SuppressLint("HandlerLeak")
	private static class VisibilityHandler extends Handler{
		
		private WeakReference activityRef;
		public VisibilityHandler(MainActivity activity){
			activityRef = new WeakReference(activity);
		}
		
		public void setActivity(MainActivity activity){
			activityRef.clear();
			activityRef = new WeakReference(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = (MainActivity) activityRef.get();
			if(activity!=null){
				Bundle bundle = msg.getData();
				
				String startButton = bundle.getString("startButton");
				if(startButton!=null && startButton.length()>0){
					CircleButton start_button = (CircleButton)activity.findViewById(R.id.startButton);				
					if(start_button!=null){
						start_button.setVisibility(Integer.valueOf(startButton));
					}

				}				
				
				String pingTxt = bundle.getString("pingTxt");
				if(pingTxt!=null && pingTxt.length()>0){
					TextView ping_txt = (TextView)activity.findViewById(R.id.pingTxt);
					if(ping_txt!=null){
						ping_txt.setVisibility(Integer.valueOf(pingTxt));
					}
				}
				String downloadTxt = bundle.getString("downloadTxt");
				if(downloadTxt!=null && downloadTxt.length()>0){
					TextView download_txt = (TextView)activity.findViewById(R.id.downloadTxt);
					if(download_txt!=null){
						download_txt.setVisibility(Integer.valueOf(downloadTxt));
					}
				}
				String uploadTxt = bundle.getString("uploadTxt");
				if(uploadTxt!=null && uploadTxt.length()>0){
					TextView upload_txt = (TextView)activity.findViewById(R.id.uploadTxt);
					if(upload_txt!=null){
						upload_txt.setVisibility(Integer.valueOf(uploadTxt));
					}
				}
				
				String speedInfo = bundle.getString("speedInfo");
				if(speedInfo!=null && speedInfo.length()>0){
					RelativeLayout speed_info = (RelativeLayout)activity.findViewById(R.id.speedInfo);
					if(speed_info!=null){
						speed_info.setVisibility(Integer.valueOf(speedInfo));
						
						//Initialize graph size
						final LinearLayout jitterContent = (LinearLayout)activity.findViewById(R.id.jitterContent);
						// Once the panel is laid out, both graphs take the jitter row's measured
						// height and a fifth of the width; the listener removes itself after that
						// first pass.
						ViewTreeObserver vto0 = jitterContent.getViewTreeObserver(); 
						vto0.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
							@SuppressWarnings("deprecation")
							@Override 
							public void onGlobalLayout() {
								int jitterHeight = jitterContent.getMeasuredHeight();								
								android.widget.RelativeLayout.LayoutParams layoutParams;
								
								SpeedGraph downloadGraph = (SpeedGraph)activity.findViewById(R.id.downloadGraph);
								layoutParams = new RelativeLayout.LayoutParams(downloadGraph.getLayoutParams());
								layoutParams.height = jitterHeight;
								layoutParams.width = Main.getScreenWidth(activity)/5;
								layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
								downloadGraph.setLayoutParams(layoutParams);
								
								SpeedGraph uploadGraph = (SpeedGraph)activity.findViewById(R.id.uploadGraph);
								layoutParams = new RelativeLayout.LayoutParams(uploadGraph.getLayoutParams());
								layoutParams.height = jitterHeight;
								layoutParams.width = Main.getScreenWidth(activity)/5;
								layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
								uploadGraph.setLayoutParams(layoutParams);
																						
								jitterContent.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
							} 
						});
					}

				}				
				
				// speedInfoSetTop moves the info panel to the top for the summary and
				// speedInfoSetBottom back to the bottom; both keep a fifth of the screen height.
				String speedInfoSetTop = bundle.getString("speedInfoSetTop");
				if(speedInfoSetTop!=null && speedInfoSetTop.length()>0){
					RelativeLayout speed_info = (RelativeLayout)activity.findViewById(R.id.speedInfo);
					if(speed_info!=null){
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(speed_info.getLayoutParams());
						params.height = Main.getScreenHeight(activity)/5;
						params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				        params.setMargins(Main.getScreenWidth(activity)/20, Main.getScreenWidth(activity)/20, Main.getScreenWidth(activity)/20, 0);
				        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				        speed_info.setLayoutParams(params);
					}
				}
				
				String speedInfoSetBottom = bundle.getString("speedInfoSetBottom");
				if(speedInfoSetBottom!=null && speedInfoSetBottom.length()>0){
					RelativeLayout speed_info = (RelativeLayout)activity.findViewById(R.id.speedInfo);
					if(speed_info!=null){
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(speed_info.getLayoutParams());
						params.height = Main.getScreenHeight(activity)/5;
						params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				        params.setMargins(Main.getScreenWidth(activity)/20, 0, Main.getScreenWidth(activity)/20, 0);
				        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				        speed_info.setLayoutParams(params);
					}
				}
				
				String speedIndicator = bundle.getString("speed_indicator");
				if(speedIndicator!=null && speedIndicator.length()>0){
                    SpeedIndicator speed_indicator = (SpeedIndicator)activity.findViewById(R.id.speed_indicator);
					if(speed_indicator!=null){
						speed_indicator.setVisibility(Integer.valueOf(speedIndicator));
					}
				}
				
				String beforeTestLayout = bundle.getString("beforeTestLayout");
				if(beforeTestLayout!=null && beforeTestLayout.length()>0){
					RelativeLayout before_test_layout = (RelativeLayout)activity.findViewById(R.id.beforeTestLayout);
					if(before_test_layout!=null){
						before_test_layout.setVisibility(Integer.valueOf(beforeTestLayout));
					}
				}
				
				String value_txt = bundle.getString("value_txt");
				if(value_txt!=null && value_txt.length()>0){
                    SpeedIndicator value_indicator = (SpeedIndicator)activity.findViewById(R.id.speed_indicator);
					if(value_indicator!=null && value_txt.equals("8")){
						value_indicator.setValueText("");
					}
				}
				String unit_txt = bundle.getString("unit_txt");
				if(unit_txt!=null && unit_txt.length()>0){
                    SpeedIndicator unit_indicator = (SpeedIndicator)activity.findViewById(R.id.speed_indicator);
					if(unit_indicator!=null && unit_txt.equals("8")){
						unit_indicator.setUnitText("");
					}
				}				
				String speed_indicator_circle = bundle.getString("speed_indicator_circle");
				if(speed_indicator_circle!=null && speed_indicator_circle.length()>0){
                    SpeedIndicator circle_indicator = (SpeedIndicator)activity.findViewById(R.id.speed_indicator);
					if(circle_indicator != null){
						if(speed_indicator_circle.equals("8")){
							circle_indicator.setShowCircle(false);
						}else if(speed_indicator_circle.equals("0")){
							circle_indicator.setShowCircle(true);
						}
					}
				}
				
				String jitterTxt = bundle.getString("jitterTxt");
				if(jitterTxt!=null && jitterTxt.length()>0){
					TextView jitter_txt = (TextView)activity.findViewById(R.id.jitterTxt);
					if(jitter_txt!=null){
						jitter_txt.setVisibility(Integer.valueOf(jitterTxt));
					}
				}				
				
				String afterTestButtons = bundle.getString("afterTestButtons");
				if(afterTestButtons!=null && afterTestButtons.length()>0){
					LinearLayout after_test_buttons = (LinearLayout)activity.findViewById(R.id.afterTestButtons);				
					if(after_test_buttons!=null){
						after_test_buttons.setVisibility(Integer.valueOf(afterTestButtons));
					}
				}
				
				String afterTestSummary = bundle.getString("afterTestSummary");
				if(afterTestSummary!=null && afterTestSummary.length()>0){						
					LinearLayout after_test_summary = (LinearLayout)activity.findViewById(R.id.afterTestSummary);
					if(after_test_summary!=null){
						after_test_summary.setVisibility(Integer.valueOf(afterTestSummary));
					}
				}				
				
				String headerImg = bundle.getString("headerImg");
				if(headerImg!=null && headerImg.length()>0){							
					ImageView header_img = (ImageView)activity.getParent().findViewById(R.id.header_img);
					if(header_img!=null){
						header_img.setVisibility(Integer.valueOf(headerImg));
					}
				}
				
				String summaryView1 = bundle.getString("summaryView1");
				if(summaryView1!=null && summaryView1.length()>0){
					View summaryView = (View)activity.findViewById(R.id.summaryView1);				
					if(summaryView!=null){
						summaryView.setVisibility(Integer.valueOf(summaryView1));
					}
				}				
				String summaryView2 = bundle.getString("summaryView2");
				if(summaryView2!=null && summaryView2.length()>0){
					View summaryView = (View)activity.findViewById(R.id.summaryView2);				
					if(summaryView!=null){
						summaryView.setVisibility(Integer.valueOf(summaryView2));
					}
				}				
				String summaryView3 = bundle.getString("summaryView3");
				if(summaryView3!=null && summaryView3.length()>0){
					View summaryView = (View)activity.findViewById(R.id.summaryView3);				
					if(summaryView!=null){
						summaryView.setVisibility(Integer.valueOf(summaryView3));
					}
				}				
				String summaryView4 = bundle.getString("summaryView4");
				if(summaryView4!=null && summaryView4.length()>0){
					View summaryView = (View)activity.findViewById(R.id.summaryView4);				
					if(summaryView!=null){
						summaryView.setVisibility(Integer.valueOf(summaryView4));
					}
				}				
				String summaryView5 = bundle.getString("summaryView5");
				if(summaryView5!=null && summaryView5.length()>0){
					View summaryView = (View)activity.findViewById(R.id.summaryView5);				
					if(summaryView!=null){
						summaryView.setVisibility(Integer.valueOf(summaryView5));
					}
				}	
				
				String rateProviderLayout = bundle.getString("rateProviderLayout");
				if(rateProviderLayout!=null && rateProviderLayout.length()>0){
					LinearLayout rateProviderLayoutView = (LinearLayout)activity.findViewById(R.id.rateProviderLayout);				
					if(rateProviderLayoutView!=null){
						rateProviderLayoutView.setVisibility(Integer.valueOf(rateProviderLayout));
					}
				}
								
				String closeBtn = bundle.getString("close_btn");
				if(closeBtn!=null && closeBtn.length()>0){							
					ImageView close_btn = (ImageView)activity.getParent().findViewById(R.id.close_btn);
					if(close_btn!=null){
						close_btn.setVisibility(Integer.valueOf(closeBtn));
					}
				}
				
				String selectedServerBtn = bundle.getString("selectedServerBtn");
				if(selectedServerBtn != null && selectedServerBtn.length()>0){
					Button selectedServerBtnView = (Button)activity.findViewById(R.id.selectedServerBtn);
					if(selectedServerBtnView != null){
						selectedServerBtnView.setVisibility(Integer.valueOf(selectedServerBtn));
					}
				}				
			}
		}
	}
	
	/**
	 * Samples on every tick: CPU use during a test, the Wi-Fi signal and the cell signal level,
	 * and sets connectionQuality from whichever fits the network. The argument named seconds is
	 * the initial delay in milliseconds, and intervalMillis the period.
	 */
	private static class SampleTimer {

		Timer timer;
		private final WeakReference activityRef;
		WifiManager wifiManager;


		public SampleTimer(int seconds, int intervalMillis, MainActivity activity) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new SampleTask(), seconds, intervalMillis);
			activityRef = new WeakReference(activity);

            MainActivity context = (MainActivity) activityRef.get();
            if (context!=null) {
                // The Wi-Fi manager is looked up once, from the application context.
                wifiManager = (WifiManager)context.getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
            }
		}

		private class SampleTask extends TimerTask {

			@Override
			public void run() {
				if (activityRef != null) {
					Context context = (MainActivity)activityRef.get();

					if (context != null) {

						int cpu = Math.round(NetworkInfoCollector.getCpuUsage() * 100);

						// Only while an upload is pending, the CPU percentages are summed into
						// cpuLoadSum and counted in cpuLoadSamples. For example, samples of 30
						// and 50 leave a sum of 80 and a count of 2, from which the average of 40
						// follows.
						if(BradeTecApp.testInProgress){
							cpuLoadSum+=cpu;
							cpuLoadSamples++;
						}

						int wifiSignalStrength = -1;
						if(wifiManager!=null && wifiManager.isWifiEnabled()){
							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							if(wifiInfo!=null){
								wifiSignalStrength = NetworkInfoCollector.getWifiSignal(context.getApplicationContext(), wifiInfo, 1, null);
							}
						}

						int signal = 0;

						if (Main.cellStateListener!=null) {

							int signalPercent = NetworkInfoCollector.computeSignalPercent(Main.cellStateListener.asuLevel, BradeTecApp.getAppContext());

							int level = Main.cellStateListener.level;
							// Cell grade: levels 0 to 5 are kept, except that level 4 with a
							// signal percent of 40 or more becomes 5; levels above 5 become 5 and
							// negative ones leave 0. Level 4 at 55 % gives 5.
							if (level >= 0 && level <= 5) {
								if (level == 4 && signalPercent >= 40) {
									signal = 5;
								} else {
									signal = level;
								}
							} else if (level > 5) {
								signal = 5;
							}
						}
						// Wi-Fi grade: no signal gives 0, below 50 gives 1, 50 to 79 gives 2, 80
						// or more gives 3, so a reading of 65 gives 2.
						int wifiLevel = 0;
						if(wifiSignalStrength<0){
							wifiLevel = 0;
						}else{
							if(wifiSignalStrength<50){
								wifiLevel = 1;
							}else if(wifiSignalStrength>=50 && wifiSignalStrength<80){
								wifiLevel = 2;
							}else{
								wifiLevel = 3;
							}
						}

						if(NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())){
							String simMccMnc = NetworkInfoCollector.getSimMccMnc(context, null);
							
							JSONObject cellInfo = new JSONObject();
							int cellNetworkType = NetworkInfoCollector.collectCellInfo(context, cellInfo, MainActivity.cellLac, MainActivity.cellCid,
									Main.cellStateListener!=null?Main.cellStateListener.cellSignalStrength:null, null, simMccMnc, Main.cellStateListener!=null?Main.cellStateListener.cellSignalStrengths:null);
							
							int category = NetworkTypeUtil.resolveNetworkCategory(BradeTecApp.getAppContext(), cellNetworkType);
							
							// Network categories 2 and 3 take the cell grade and others the Wi-Fi
							// grade; while offline the previous value stays.
							if(category==3 || category==2){
								MainActivity.connectionQuality = signal;
							}else{
								MainActivity.connectionQuality = wifiLevel;
							}
						}

						// The timer stops itself once the activity is hidden or gone; onResume
						// starts a new one.
						if(!MainActivity.activityVisible){
							timer.cancel();
						}
					} else {
						timer.cancel();
					}
				} else {
					timer.cancel();
				}
			}
		}
	}


    /**
     * Runs connection checks while the start screen is idle; unlike onResume it does not look at
     * the reload flag.
     */
    private static class AutoTestTimer {

		Timer timer;
		private final WeakReference activityRef;

		/**
		 * First tick after the argument named seconds, in milliseconds, then one every
		 * intervalMillis milliseconds.
		 */
		public AutoTestTimer(int seconds, int intervalMillis, MainActivity activity) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new AutoTestTask(), seconds, intervalMillis);
			activityRef = new WeakReference(activity);
		}

		private class AutoTestTask extends TimerTask {

			@Override
			public void run() {
				if (activityRef != null) {
                    MainActivity activity = (MainActivity) activityRef.get();

					if (activity != null) {
                        if (MainActivity.activityVisible) {
                            if(PrefsHelper.getPrivacyPolicyDialogShown(BradeTecApp.getAppContext())){
								if(BradeTecApp.testInProgress==false && BradeTecApp.serverCheckInProgress==false){
									if(NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())){
										String simMccMnc = NetworkInfoCollector.getSimMccMnc(activity, null);

										JSONObject cellInfo = new JSONObject();
										int cellNetworkType = NetworkInfoCollector.collectCellInfo(activity, cellInfo, MainActivity.cellLac, MainActivity.cellCid,
												Main.cellStateListener!=null?Main.cellStateListener.cellSignalStrength:null, null, simMccMnc, Main.cellStateListener!=null?Main.cellStateListener.cellSignalStrengths:null);

										// A check is launched when any of three things holds: more
										// than 15 minutes (15 × 60000 = 900000 ms) have passed
										// since lastCheckMillis, the operator label differs from
										// lastCheckOperatorLabel, or the resolved network category differs
										// from lastCheckNetworkCategory. With lastCheckMillis at 0, the
										// time test passes on the first eligible tick.
										if(System.currentTimeMillis()-activity.lastCheckMillis>15*MINUTE_MILLIS
												|| !activity.lastCheckOperatorLabel.equals(NetworkTypeUtil.getNetworkOperatorLabel(activity.getApplicationContext()))
												|| activity.lastCheckNetworkCategory!=NetworkTypeUtil.resolveNetworkCategory(activity.getApplicationContext(), cellNetworkType)){
											PrefsHelper.setShouldReloadInit(activity, false);
											// ConnectionCheckTask is an inner class, so it is
											// created through the activity instance.
											activity.new ConnectionCheckTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
										}
									}
								}
							}
						} else {
							timer.cancel();
						}
					} else {
						timer.cancel();
					}
				} else {
					timer.cancel();
				}
			}
		}
	}

    /**
     * Timer-driven UI progress + live values updater.
     */
    private class ProgressUpdater {
        /**
         * An inner class, so its tick reads the activity's phase fields directly. Each tick picks
         * the first phase still running: latency, then download, then upload; with none running
         * and no test in progress the timer stops.
         */
        private final WeakReference activityRef;
        Timer timer;
        private long tickCount = 0L;
        public ProgressUpdater(int initialDelayMs, int periodMs, MainActivity activity) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new ProgressTask(), initialDelayMs, periodMs);
            this.activityRef = new WeakReference<>(activity);
            tickCount = 0L;
        }

        private class ProgressTask extends TimerTask {
            @Override
            public void run() {
                double targetRate;
                tickCount++;

                // Latency phase
                if (!LatencyTest.cancelled && !latencyPhaseDone) {
                    // Latency progress is posted every tick and a randomized latency every seventh
                    // tick, about every 105 ms at the 15 ms period.
                    postIntProgress("progress", Double.valueOf(LatencyTest.LatencyStats.getProgress()).intValue());
                    if (tickCount % 7 == 0) {
                        postText("unit_txt", getResources().getString(R.string.msTxt));
                        postText("value_txt", Long.valueOf(LatencyTest.LatencyStats.getRandomizedLatency()).toString());
                    }
                } else if (!DownloadTask.stopped && !downloadPhaseDone) {
                    // Download phase
                    if (DownloadTask.isInProgress() && downloadMeasuringStarted) {
                        if (BradeTecApp.verboseLogging) {
                            postText("debugInfoTxt1",
                                    "t: " + downloadThreadCount + " | " + TextUtilities.roundTo(DownloadTask.totalRate, 2));
                        }
                        postIntProgress("progress", DownloadTask.getElapsedPercent());

                        DecimalFormat num2dec = new DecimalFormat("0.00");
                        DecimalFormatSymbols decimalSep = new DecimalFormatSymbols();
                        decimalSep.setDecimalSeparator(',');
                        num2dec.setDecimalFormatSymbols(decimalSep);

                        DecimalFormat num0dec = new DecimalFormat("#");

                        // About half the ticks add 10 to the kbit/s value so the display keeps
                        // moving: 25.3 Mbit/s shows 25300 or 25310, or "25,30" and "25,31" in
                        // Mbit/s.
                        double jitterK = Math.random() < 0.5 ? 10 : 0.0;
                        targetRate = jitterK + DownloadTask.measuredRate * Math.pow(10, 3);
                        // Unit selection: 0 = kbps, 1 = Mbps
                        long unit = Main.unit;
                        if (unit == 0L) {
                            // The needle moves every 16th tick, 240 ms, and the text every 7th,
                            // 105 ms.
                            if (tickCount % 16 == 0) {
                                postDoubleValue("angle", TextUtilities.speedToScore(targetRate));
                            }
                            if (tickCount % 7 == 0) {
                                postText("unit_txt", getResources().getString(R.string.kbpsTxt));
                                postText("value_txt", num0dec.format(targetRate));
                            }
                        } else if (unit == 1L) {
                            if (tickCount % 16 == 0) {
                                postDoubleValue("angle", TextUtilities.speedToScore(targetRate));
                            }
                            if (tickCount % 7 == 0) {
                                postText("unit_txt", getResources().getString(R.string.mbpsTxt));
                                postText("value_txt", num2dec.format(targetRate / 1000));
                            }
                        }

                        // Graph update
                        if (tickCount % ((int) Math.floor(DownloadTask.getTotalSeconds() * 1000 / 450) - 1) == 0
                                && DownloadTask.bytesTotal > 0L) {
                            // The graph gets a point every floor(T·1000/450) − 1 ticks, where T is
                            // getTotalSeconds(): T = 11 gives every 23 ticks, about 345 ms, and
                            // only after data has arrived.
                            postDoubleValue("download_graph", targetRate);
                        }
                    }
                } else if (!UploadWorker.stopRequested && !uploadPhaseDone) {
                    // Upload phase
                    if (UploadWorker.isActive() && uploadMeasuringStarted) {
                        if (BradeTecApp.verboseLogging) {
                            postText("debugInfoTxt1",
                                    "t: " + uploadThreadCount + " | " + TextUtilities.roundTo(UploadWorker.totalRate, 2));
                        }
                        postIntProgress("progress", UploadWorker.getElapsedPercent());

                        DecimalFormat num2dec = new DecimalFormat("0.00");
                        DecimalFormatSymbols decimalSep = new DecimalFormatSymbols();
                        decimalSep.setDecimalSeparator(',');
                        num2dec.setDecimalFormatSymbols(decimalSep);

                        DecimalFormat num0dec = new DecimalFormat("#");

                        double jitterK = Math.random() < 0.5 ? 10 : 0.0;
                        // Same display scheme as the download, fed from the upload rate.
                        targetRate = jitterK + UploadWorker.measuredRate * Math.pow(10, 3);
                        // Unit selection: 0 = kbps, 1 = Mbps
                        long unit = Main.unit;
                        if (unit == 0L) {
                            if (tickCount % 16 == 0) {
                                postDoubleValue("angle", TextUtilities.speedToScore(targetRate));
                            }
                            if (tickCount % 7 == 0) {
                                postText("unit_txt", getResources().getString(R.string.kbpsTxt));
                                postText("value_txt", num0dec.format(targetRate));
                            }
                        } else if (unit == 1L) {
                            if (tickCount % 16 == 0) {
                                postDoubleValue("angle", TextUtilities.speedToScore(targetRate));
                            }
                            if (tickCount % 7 == 0) {
                                postText("unit_txt", getResources().getString(R.string.mbpsTxt));
                                postText("value_txt", num2dec.format(targetRate / 1000));
                            }
                        }

                        // Graph update
                        if (tickCount % ((int) Math.floor(UploadWorker.getTotalSeconds() * 1000 / 450) - 1) == 0
                                && UploadWorker.bytesSent > 0L) {
                            postDoubleValue("upload_graph", targetRate);
                        }
                    }
                } else if (!BradeTecApp.testInProgress) {
                    // Stops only when no phase is running and the test is over.
                    timer.cancel();
                }
            }
        }
    }

    /**
     * Keeps a socket to the selected server alive on LTE / NR networks.
     */
    private static class KeepAliveTimer {
        /**
         * Each tick runs on the timer's thread; a connected socket, writer and reader are kept
         * between ticks and released by close.
         */
        private final WeakReference activityRef;
        Timer timer;
        public KeepAliveTimer(int initialDelayMs, int periodMs, MainActivity activity) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new ProgressTask(), initialDelayMs, periodMs);
            this.activityRef = new WeakReference<>(activity);
            busy = false;
        }

        private class ProgressTask extends TimerTask {
            @Override
            public void run() {
                if (activityRef != null) {
                    MainActivity activity = (MainActivity) activityRef.get();
                    if (activity != null) {
                        if (activityVisible) {
                            if (NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())) {
                                String simMccMnc = NetworkInfoCollector.getSimMccMnc(activity, null);
                                JSONObject cellJson = new JSONObject();
                                int cellNetworkType = NetworkInfoCollector.collectCellInfo(activity, cellJson, cellLac, cellCid, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrength : null), null, simMccMnc, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrengths : null));
                                // Network type codes 13, 19, 20: LTE, LTE-CA, NR
                                if (NetworkTypeUtil.getFallbackNetworkTypeCode(activity, cellNetworkType) == 13
                                        || NetworkTypeUtil.getFallbackNetworkTypeCode(activity, cellNetworkType) == 19
                                        || NetworkTypeUtil.getFallbackNetworkTypeCode(activity, cellNetworkType) == 20) {

                                    // With an open socket one line is sent and one line read; a
                                    // failed exchange reconnects. Without an open socket each tick
                                    // tries to connect.
                                    if (socket != null && socket.isConnected() && !socket.isClosed()) {
                                        if (!busy) {
                                            busy = true;

                                            if (!sendPing()) {
                                                connect();
                                            }

                                            busy = false;
                                        }
                                    } else {
                                        connect();
                                    }
                                }
                            }

                        } else {
                            // When the activity is hidden or gone, the timer stops and the socket
                            // is closed.
                            timer.cancel();
                            close();
                        }
                    } else {
                        timer.cancel();
                        close();
                    }
                } else {
                    timer.cancel();
                    close();
                }
            }

        }
        Socket socket;
        BufferedWriter writer;
        BufferedReader reader;
        boolean busy;

        /**
         * Writes Z and a newline and waits for one reply line; any IOException, a read timeout
         * included, returns false.
         */
        private boolean sendPing() {
            try {
                System.currentTimeMillis();
                writer.write("Z\n");
                writer.flush();
                // The read gives up after the same timeout as the connect.
                reader.readLine();
                System.currentTimeMillis();
            } catch (IOException e) {
                return false;
            }

            return true;
        }

        /**
         * Opens a new socket to pickServer(0), using the stored timeout in seconds as milliseconds
         * for both connecting and reading: 2.5 s gives 2500 ms. If the server has no host, the new
         * socket stays unconnected and the next tick tries again. Failures are ignored.
         */
        private void connect() {
            try {
                if (activityRef != null) {
                    MainActivity activity = (MainActivity) activityRef.get();
                    if (activity != null) {
                        socket = new Socket();

                        ServerNode srv = activity.pickServer(0);
                        if (srv == null || srv.getEndpoint() == null || TextUtils.isEmpty(srv.getEndpoint().getHost())) {
                            return;
                        }

                        float timeoutSec = PrefsHelper.getSocketTimeout(BradeTecApp.getAppContext());
                        socket.connect(new InetSocketAddress(srv.getEndpoint().getHost(), srv.getEndpoint().getPort()), (int) (timeoutSec * 1000));
                        socket.setSoTimeout((int) (timeoutSec * 1000));

                        if (socket.isConnected()) {
                            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                        }
                    }
                }
            } catch (IOException e) {
            }
        }

        /**
         * Closes the writer, the reader and then the socket if it is still open; an IOException
         * skips the remaining steps.
         */
        public void close() {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (socket != null && socket.isConnected() && !socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Updates the connection type header and decides about showing ads.
     */
    private static class ConnectionStatusTimer {
        private final WeakReference activityRef;
        Timer timer;
        private long lastStatusTick = 0L;
        /**
         * Example with a 500 ms period: the fifth tick, about 2.5 s in, sets the counter to 5 and
         * makes the ad decision, then 6 so it does not repeat. When Main.adsCanRequest is set
         * later, one tick resets the counter to 4 and clears the flag, and the next tick decides
         * again.
         */
        public ConnectionStatusTimer(int initialDelayMs, int periodMs, MainActivity activity) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new StatusTask(), initialDelayMs, periodMs);
            this.activityRef = new WeakReference<>(activity);
            lastStatusTick = 0L;
        }

        private class StatusTask extends TimerTask {

            @Override
            public void run() {
                if (lastStatusTick < 5) {
                    lastStatusTick++;
                } else {
                    if (Main.adsCanRequest.get()) {
                        lastStatusTick = 4;
                        Main.adsCanRequest.set(false);
                    }
                }

                if (activityRef != null) {
                    MainActivity activity = (MainActivity) activityRef.get();
                    if (activity != null) {
                        if (activityVisible) {
                            if (NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())) {
                                String simMccMnc = NetworkInfoCollector.getSimMccMnc(activity, null);
                                JSONObject cellJson = new JSONObject();
                                int cellNetworkType = NetworkInfoCollector.collectCellInfo(activity, cellJson, cellLac, cellCid, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrength : null), null, simMccMnc, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrengths : null));
                                // The label is shown unless the network type is UNKNOWN; offline
                                // or unknown posts " ", which hides it.
                                if (!NetworkTypeUtil.getActiveNetworkTypeLabel(activity, true, cellNetworkType).equals("UNKNOWN")) {
                                    activity.postText("headerConnectionTxt", NetworkTypeUtil.getActiveNetworkTypeLabel(activity, true, cellNetworkType));
                                } else {
                                    activity.postText("headerConnectionTxt", " ");
                                }
                            } else {
                                activity.postText("headerConnectionTxt", " ");
                            }
                            if (lastStatusTick == 5) {
                                lastStatusTick = 6;
                                // Ads load only when the app-is-working flag is off, the VIP
                                // counter is below 15 and the configuration allows ads; otherwise
                                // the ad view is hidden.
                                if (!PrefsHelper.getAppIsWorking(activity) && PrefsHelper.getVipCounter(activity) < 15) {
                                    if (PrefsHelper.getShowAds(activity) == 1) {
                                        activity.loadAd();
                                    }
                                } else {
                                    Main.adHidden = true;
                                    activity.hideAdView();
                                }
                            }
                        } else {
                            timer.cancel();
                        }
                    } else {
                        timer.cancel();
                    }
                } else {
                    timer.cancel();
                }

            }

        }

    }

    /**
     * Async: checks whether the selected server answers a ping.
     */
    public class PreTestTask extends AsyncTask {

        private final WeakReference activityRef;
        ResultCallback callback;

        public PreTestTask(ResultCallback callback, MainActivity activity) {
            this.callback = callback;
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Pings the server pickServer(0) returns, which is the fixed choice, after resetting its
         * best ping and reachability, and waits up to 3 s. Returns 1 if it became reachable, else
         * 0, also when the activity is gone.
         */
        protected Integer runPreTest(Void... param) {
            int best = 0;
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
                if (activity != null) {
                    ServerNode server = activity.pickServer(0);

                    server.setBestPing(99999.0);
                    server.setReachable(false);
                    ServerPingTask pingTask = new ServerPingTask(server, activity);
                    new Thread(pingTask).start();

                    // Wait up to 3 seconds for the ping to finish
                    long s = System.currentTimeMillis();
                    while (pingTask.running && System.currentTimeMillis() - s < 3000L) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                        }
                    }

                    if (server.isReachable()) {
                        best = 1;
                    }

                }
            }
            return best;

        }

        protected void onPreTestDone(Integer result) {
            // serverCheckInProgress is true from onPreExecute until here, which brackets the whole pre-test.
            BradeTecApp.serverCheckInProgress = false;
            callback.onResult(result);
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
                if (activity != null) {
                    activity.postHeaderText("start_values", "ready");
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // Raw AsyncTask: the Object parameters and result are cast to Void[] and Integer.
            return runPreTest((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {

            onPreTestDone((Integer) result);
        }

        /**
         * Marks a server check as running and shows the loading state on the buttons.
         */
        @Override
        protected void onPreExecute() {
            BradeTecApp.serverCheckInProgress = true;
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
                if (activity != null) {
                    activity.postHeaderText("start_values", "testing");
                }
            }
        }
    }

    /**
     * Async: fetch server info (init) and setup UI accordingly.
     */
    public class ConnectionCheckTask extends AsyncTask {

        private final WeakReference activityRef;

        public ConnectionCheckTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Set before the background work so the picker, AutoTestTimer and onResume hold off;
            // ServerSortTask, started from showServerData, clears it.
            BradeTecApp.serverCheckInProgress = true;
            if (activityRef != null && (MainActivity) activityRef.get() != null) {
                postHeaderText("start_values", "testing");
            }

        }

        /**
         * Fetch server data plus location-based server list. Handles online/offline fallbacks.
         */
        protected Void loadServerData(Void... param) {
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
                if (activity != null) {

                    String serverData = null;
                    String locationData = null;

                    if (NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())) {
                        serverData = BradetecApi.fetchInit(BradetecApi.primaryApiUrl, NetworkInfoCollector.getCountryOrLanguage(activity), NetworkInfoCollector.getVersionCode(activity.getApplicationContext()), NetworkInfoCollector.getPackageName(activity), NetworkInfoCollector.getDeviceId(activity));
                        locationData = BradetecApi.fetchServerList(NetworkInfoCollector.getVersionCode(activity.getApplicationContext()), NetworkInfoCollector.getPackageName(activity));
                    }

                    String simMccMnc = NetworkInfoCollector.getSimMccMnc(activity, null);
                    JSONObject cellJson = new JSONObject();
                    int cellNetworkType = NetworkInfoCollector.collectCellInfo(activity, cellJson, cellLac, cellCid, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrength : null), null, simMccMnc, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrengths : null));
                    // The last-check fields are updated whether or not the fetch succeeded, so
                    // AutoTestTimer does not retry a failed check until 15 minutes pass or the
                    // network changes.
                    activity.lastCheckNetworkCategory = NetworkTypeUtil.resolveNetworkCategory(activity, cellNetworkType);
                    activity.lastCheckMillis = System.currentTimeMillis();
                    activity.lastCheckOperatorLabel = NetworkTypeUtil.getNetworkOperatorLabel(activity);

                    // A response of "error" or none keeps the stored settings and resets the
                    // address texts to "-".
                    if (serverData != null && !serverData.equals("error")) {

                        // The whole init response is kept as configJson. The fields below are
                        // parsed from it one by one.
                        activity.configJson = serverData;
                        activity.isp = BradetecApi.getIsp(serverData);
                        activity.ip = BradetecApi.getIp(serverData);
                        activity.organization = BradetecApi.getOrg(serverData);
                        PrefsHelper.setVoteInterval(activity, BradetecApi.getVoteInterval(serverData));
                        PrefsHelper.setSocketTimeout(activity, (float) BradetecApi.getSocketTimeout(serverData));
                        PrefsHelper.setMeshInterval(activity, BradetecApi.getMeshInterval(serverData));
                        PrefsHelper.setMeshThreshold(activity, BradetecApi.getMeshThreshold(serverData));
                        PrefsHelper.setMeshFixInterval(activity, BradetecApi.getMeshFixInterval(serverData));
                        PrefsHelper.setCrowdInterval(activity, BradetecApi.getCrowdInterval(serverData));
                        PrefsHelper.setCrowdNetType(activity, BradetecApi.getCrowdNetType(serverData));
                        PrefsHelper.setCrowdState(activity, BradetecApi.getCrowdState(serverData));
                        PrefsHelper.setShowAds(activity, BradetecApi.getShowAds(serverData));
                        activity.portPrimary = BradetecApi.getPort(serverData);
                        activity.portSecondary = BradetecApi.getPort(serverData);
                        activity.fireMode = BradetecApi.getFire(serverData);
                        activity.firePosition = BradetecApi.getFirePosition(serverData);
                        activity.fireTextColor = BradetecApi.getFireText(serverData);
                        activity.fireBgColor = BradetecApi.getFireBg(serverData);
                        activity.fireBorderColor = BradetecApi.getFireBorder(serverData);
                        activity.fireBorder2Color = BradetecApi.getFireBorder2(serverData);
                        activity.fireBehaviour = BradetecApi.getFireBehaviour(serverData);
                        activity.fireMessage = BradetecApi.getFireMsg(serverData, activity);
                        activity.fireAppPackage = BradetecApi.getFirePackage(serverData);
                        activity.fireUtm = BradetecApi.getFireUtm(serverData);
                        activity.fireXBehaviour = BradetecApi.getFireXBehaviour(serverData);
                        activity.fireXTests = BradetecApi.getFireXTests(serverData);
                        PrefsHelper.setPostUrl(activity, BradetecApi.getPostUrl(serverData));
                        PrefsHelper.setPostKey(activity, BradetecApi.getPostKey(serverData));
                        PrefsHelper.setMapPrefix(activity, BradetecApi.getMapPrefix(serverData));
                        PrefsHelper.setTilesUrl(activity, BradetecApi.getTilesUrl(serverData));
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "crowd_warmup_dl"), "crowd_warmup_dl");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "crowd_warmup_ul"), "crowd_warmup_ul");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "crowd_time_dl"), "crowd_time_dl");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "crowd_time_ul"), "crowd_time_ul");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "user_warmup_dl"), "user_warmup_dl");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "user_warmup_ul"), "user_warmup_ul");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "user_time_dl"), "user_time_dl");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "user_time_ul"), "user_time_ul");

                    } else {
                        activity.isp = "-";
                        activity.ip = "-";
                        activity.organization = "-";

                    }
                    // Wait up to 2 seconds for a location fix
                    int attempts = 0;
                    // Waits up to 2 s, 10 × 200 ms, while the enclosing activity still holds the
                    // no-position pair 181/91.
                    while (attempts < 10 && deviceLongitude == 181 && deviceLatitude == 91) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                        attempts++;
                    }

                    double lon = 181, lat = 91;
                    // For network categories 2 and 3 the coordinates stay at the no-position pair;
                    // other categories use the device position.
                    if (activity.lastCheckNetworkCategory != 2 && activity.lastCheckNetworkCategory != 3) {
                        lon = deviceLongitude;
                        lat = deviceLatitude;
                    }

                    double searchLon = lon;
                    double searchLat = lat;
                    // A server list response supplies the search coordinates, given the values
                    // chosen above; without it the device position is used directly.
                    if (locationData != null && !locationData.equals("error")) {

                        searchLat = BradetecApi.getLocationLatitude(locationData, lat);
                        searchLon = BradetecApi.getLocationLongitude(locationData, lon);

                    } else {
                        searchLat = deviceLatitude;
                        searchLon = deviceLongitude;
                    }
                    if (locationData != null && !locationData.equals("error")) {
                        // A true result from parseServers resets the choice to automatic.
                        if (BradetecApi.parseServers(activity, locationData, Main.serverList, searchLon, searchLat)) {
                            PrefsHelper.setTestsServer(activity, "-1");
                            Main.testsServer = "-1";
                        }

                        fallbackState = 0;
                        activity.isp = BradetecApi.getIsp(locationData);
                        activity.ip = BradetecApi.getIp(locationData);
                        activity.organization = BradetecApi.getOrganization(locationData);

                    } else {
                        // Offline: fall back to the stored server list
                        if (Main.serverList != null) {
                            // Offline, the stored server data is parsed instead, and fallbackState
                            // records that.
                            BradetecApi.parseServers(activity, PrefsHelper.getBradetecServersData(activity), Main.serverList, searchLon, searchLat);
                        }
                        fallbackState = 1;

                    }

                }
            }
            return null;

        }

        /**
         * Runs on the UI thread after the fetch: posts the address texts, reschedules or cancels
         * the background test and monitoring jobs, and starts ServerSortTask, whose onPostExecute
         * clears serverCheckInProgress.
         */
        protected void showServerData(Void param1) {
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
                if (activity != null) {
                    postText("ipTxt", getResources().getString(R.string.ipTxt) + ": " + activity.ip);
                    postText("ispTxt", activity.getResources().getString(R.string.ispTxt) + ": " + activity.isp);

                    // Background crowd tests: reschedule at the configured interval or stop
                    if (PrefsHelper.getPrivacyPolicyDialogShown(activity) && PrefsHelper.getCrowdTestingNew(activity) && PrefsHelper.getCrowdInterval(activity) > 0) {
                        BradeTecApp.cancelBackgroundTests();
                        BradeTecApp.scheduleBackgroundTestJobInterval();
                    } else if (!PrefsHelper.getPrivacyPolicyDialogShown(activity) || !PrefsHelper.getCrowdTestingNew(activity) || PrefsHelper.getCrowdInterval(activity) == 0) {
                        BradeTecApp.cancelBackgroundTests();
                    }

                    // Background monitoring: reschedule at the configured interval or stop
                    if (PrefsHelper.getPrivacyPolicyDialogShown(activity) && PrefsHelper.getBackgroundMonitoringNew(MainActivity.this) && PrefsHelper.getMeshInterval(activity) > 0) {
                        BradeTecApp.cancelMeshJob();
                        BradeTecApp.scheduleMeshJob();
                    } else if (!PrefsHelper.getPrivacyPolicyDialogShown(activity) || !PrefsHelper.getBackgroundMonitoringNew(MainActivity.this) || PrefsHelper.getMeshInterval(activity) == 0) {
                        BradeTecApp.cancelMeshJob();
                    }

                    new ServerSortTask(new ResultCallback() {

                        @Override
                        public void onResult(Object result) {
                        }

                    }, MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }

            }
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return loadServerData((Void[]) params);
        }

        @Override
        protected void onPostExecute(final Object result) {

            showServerData((Void) result);
        }
    }

    /**
     * Sends the stats for a finished run and, when the reply names a stat id and ISP, swaps
     * summary views 2 and 4 for the provider rating prompt. Every input is copied at construction,
     * so later changes to the activity fields do not reach the request.
     */
    private static class RatingLoadTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MainActivity> activityRef;
        private final double longitude;
        private final double latitude;
        private final double accuracy;
        private final int providerCode;
        private final int ping;
        private final int download;
        private final int upload;
        private final String deviceInfoJson;
        private final String countryOrLanguage;
        private final boolean includeServers;

        RatingLoadTask(MainActivity activity, double longitude, double latitude, double accuracy, int providerCode, int ping, int download, int upload, String deviceInfoJson, String countryOrLanguage, boolean includeServers) {
            this.activityRef = new WeakReference<>(activity);
            this.longitude = longitude; this.latitude = latitude; this.accuracy = accuracy;
            this.providerCode = providerCode; this.ping = ping; this.download = download; this.upload = upload;
            this.deviceInfoJson = deviceInfoJson; this.countryOrLanguage = countryOrLanguage; this.includeServers = includeServers;
        }

        @Override protected void onPreExecute() { }

        @Override
        protected Void doInBackground(Void... params) {
            final MainActivity activity = activityRef.get();
            if (activity == null) return null;
            String res = null;
            if (NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext()))
                res = BradetecApi.submitAndroidStats(longitude, latitude, accuracy, providerCode, 3, ping, download, upload, deviceInfoJson, countryOrLanguage, includeServers, 0, NetworkInfoCollector.getDeviceId(activity));
            if (res != null && !res.equals("error")) {
                int statId = BradetecApi.getStatId(res);
                String isp = BradetecApi.getIsp(res);
                // The stat id and ISP are kept on the activity for the rating bar listener even
                // when they are not valid.
                activity.ratingStatId = statId; activity.ratingIsp = isp;
                // A valid reply has a stat id other than -1 and a non-empty ISP; otherwise the
                // summary views stay and the prompt is hidden.
                if (statId != -1 && !TextUtils.isEmpty(isp)) {
                    activity.postInfoText("summaryView2", "8");
                    activity.postInfoText("summaryView4", "8");
                    activity.postInfoText("rateProviderLayout", "0");
                    activity.postText("providerRatingTxt", activity.getResources().getString(R.string.rate_txt) + ":\n" + isp);
                } else {
                    activity.postInfoText("summaryView2", "0");
                    activity.postInfoText("summaryView4", "0");
                    activity.postInfoText("rateProviderLayout", "8");
                }
            } else {
                activity.postInfoText("summaryView2", "0");
                activity.postInfoText("summaryView4", "0");
                activity.postInfoText("rateProviderLayout", "8");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            final MainActivity activity = activityRef.get();
            if (activity == null) return;
            SimpleRatingBar ratingBar = (SimpleRatingBar) activity.findViewById(R.id.providerRatingBar);
            if (ratingBar == null) return;
            // The bar is cleared and made interactive for the new run.
            ratingBar.setRating(0f);
            ratingBar.setIndicator(false);
        }
    }

    /**
     * Sends a vote, then thanks the user and locks the bar; when offline nothing is sent but the
     * thanks still appear.
     */
    public class RatingSubmitTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MainActivity> activityRef;
        private final int statId; private final String isp; private final int vote;

        RatingSubmitTask(MainActivity activity, int statId, String isp, int vote) {
            this.activityRef = new WeakReference<>(activity); this.statId = statId; this.isp = isp; this.vote = vote;
        }

        @Override protected void onPreExecute() { }

        @Override
        protected Void doInBackground(Void... params) {
            if (NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext()))
                BradetecApi.submitVote(this.statId, this.isp, this.vote);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            final MainActivity activity = activityRef.get();
            if (activity == null) return;
            activity.postText("providerRatingTxt", activity.getResources().getString(R.string.thank_you_txt));
            SimpleRatingBar ratingBar = (SimpleRatingBar) activity.findViewById(R.id.providerRatingBar);
            if (ratingBar != null) ratingBar.setIndicator(true);
        }
    }

    /**
     * Ranks Main.serverList: resets every server's best ping and reachability, sorts by ping
     * result and distance, pings the leading servers in parallel for up to 3 s, then sorts by ping
     * result, best ping and distance. Returns 1 if any server became reachable.
     */
    public class ServerSortTask extends
            AsyncTask<Void, Void, Integer> {
        private final WeakReference<MainActivity> activityRef;
        ResultCallback callback;

        public ServerSortTask(ResultCallback callback, MainActivity activity) {
            this.callback = callback;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(final Void... unused) {
            final MainActivity activity = activityRef.get();
            int status = 0;
            if (activity != null) {
                if (Main.serverList != null) {
                    for (int i = 0; i < Main.serverList.size(); i++) {
                        Main.serverList.get(i).setBestPing(99999.0);
                        Main.serverList.get(i).setReachable(false);
                    }
                }
                // Higher ping result first, then nearer servers; Main.serverList is sorted in
                // place.
                Collections.sort(Main.serverList,
                        new Comparator<ServerNode>() {
                            @Override
                            public int compare(ServerNode s1, ServerNode s2) {
                                return compareServers(s1, s2);
                            }

                            public int compareServers(ServerNode s1, ServerNode s2) {
                                int comparison = Double.compare(s2.getPingResult(),
                                        s1.getPingResult());
                                if (comparison == 0)
                                    comparison = Double.compare(s1.getDistanceKm(),
                                            s2.getDistanceKm());
                                return comparison;
                            }
                        });

                List<ServerPingTask> pingTasks = new ArrayList<ServerPingTask>();
                List<Thread> pingThreads = new ArrayList<Thread>();

                // Pings at most 10 servers, or every active server when more than 10 are active:
                // 25 servers with 4 active ping 10, and with 14 active ping 14.
                int count = Main.serverList.size();
                if (count > 10)
                    count = 10;
                int activeServerCount = countActiveServers();
                if (activeServerCount > 10) count = activeServerCount;
                for (int index = 0; index < count; index++) {
                    final ServerNode ping =
                            Main.serverList.get(index);
                    pingTasks.add(new ServerPingTask(ping, activity));
                    pingThreads.add(new Thread(pingTasks.get(pingTasks.size() - 1)));
                }
                for (int index = 0; index < pingThreads.size(); index++)
                    if (pingThreads.get(index) != null)
                        pingThreads.get(index).start();
                long start = System.currentTimeMillis();
                // wait for the ping tasks, at most 3 seconds
                while (!activity.allItemsDisabled(pingTasks)
                        && (System.currentTimeMillis() - start) < 3000) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {

                    }
                }

                // Final order: ping result descending, then lower best ping, then distance. Two
                // servers with result 1 and pings of 30 and 45 ms put the 30 ms one first.
                Collections.sort(Main.serverList,
                        new Comparator<ServerNode>() {

                            @Override
                            public int compare(ServerNode s1, ServerNode s2) {
                                return compareServers(s1, s2);
                            }

                            public int compareServers(ServerNode s1, ServerNode s2) {
                                int comparison = Double.compare(s2.getPingResult(),
                                        s1.getPingResult());
                                if (comparison == 0)
                                    comparison = Double.compare(s1.getBestPing(),
                                            s2.getBestPing());
                                if (comparison == 0)
                                    comparison = Double.compare(s1.getDistanceKm(),
                                            s2.getDistanceKm());
                                return comparison;
                            }
                        });

                if (BradeTecApp.verboseLogging) {
                    for (int i = 0; i < Main.serverList.size(); i++) {
                        ServerNode serverPing = Main.serverList.get(i);
                        if (BradeTecApp.verboseLogging)
                            Log.e("server", "server host: "
                                    + serverPing.getEndpoint()
                                    + " dist: "
                                    + serverPing.getDistanceKm()
                                    + " ping: "
                                    + serverPing.getBestPing()
                                    + " assign: "
                                    + serverPing.getPingResult());
                        if (i < 5) {
                            if (BradeTecApp.verboseLogging)
                                Log.e("TEST SERVER", "TEST SERVER: "
                                        + serverPing.getCountry() + " "
                                        + serverPing.getName());
                        }
                    }
                }

                // Status becomes 1 when at least one server is reachable after the pings.
                int reachableCount = 0;
                for (int i = 0; i < Main.serverList.size(); i++) {
                    final ServerNode serverPing = Main.serverList.get(i);
                    if (serverPing.isReachable()) reachableCount++;
                }
                if (reachableCount > 0)
                    status = 1;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // serverCheckInProgress is cleared and the callback runs even if the activity has been destroyed;
            // only the header update needs the activity.
            BradeTecApp.serverCheckInProgress = false;
            callback.onResult(result);
            final MainActivity activity = activityRef.get();
            if (activity != null)
                activity.postHeaderText("start_values", "ready");
        }
    }

}
