package net.bradetec.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.lang.ref.WeakReference;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import referrer.ReferrerClient;
import services.ServiceClient;

public class MainActivity extends Activity {

    private MeasurementResult config = new MeasurementResult();
    private MeasurementResult endStats = new MeasurementResult();
    JSONObject deviceInfo = new JSONObject();
    private String downloadSpeedText;
    private String buttonColor;
    private ReferrerClient adHelper;
    private ServiceClient serviceClient;
    private static int downloadDurationMs;
    private long bytesSent;
    private long uploadBytes;
    private long downloadBytes;
    private String serverHost;
    private String ip;
    private int connectionCount = 0;
    private long lastCheckMillis = 0L;
    private String lastNetworkKey = "";
    private static int defaultFireMsg;
    double defaultLongitude = 181.0;
    double defaultLatitude = 91.0;
    double accuracy = 0.0;
    double altitude = -999.0;
    double downloadSpeed = -1.0;
    double speedAccuracyKmh = -1.0;

    double fixAgeSeconds = -1.0;
    double fixElapsedSeconds = -1.0;
    long lastReportTime = 0L;
    private boolean isLocationOn;
    private String adUnitId;
    private String networkType;
    private String networkInfo;
    private boolean fastMode;
    private boolean isFinished;
    private boolean isConnected;
    private boolean isTestRunning;

    private String networkStatus;
    private static int fireFailVariant;
    private static int testMode;
    private static int netStatus;
    private ResultsDatabase billingHelper;
    private static String deviceId;
    private static int fireLastState;

    int angleOffset = 0;
    int angleStep = -3;
    int bearer = -1;

    private static int fireClickMode;
    private static int maxServers;
    private boolean isServerReady;
    private static boolean activityVisible;
    static int pendingSyncCount;
    static long testStartTime;
    private static long lastFixTimeMillis;
    private int downloadKbps;
    private int uploadKbps;
    private int maxConnections;
    private int jitterMs;
    private int testRound;
    private int retryCount;
    private int selectedServerIndex;
    private int screenWidth;
    private int testStage;
    private int screenHeight;
    private int testPhase;
    private int progressStep;
    private int progressTotal;
    private int loadStep = 0;
    private String fireTextColor;
    private String accentColor;
    private static int errorCount;
    private boolean hasLocationAccess;

    private String resultHash;
    Dialog dialogDisconnect;
    Dialog dialogServerError;
    Dialog dialogPermission;
    private String lastError = "";
    private List cachedServers = null;
    private String referrerSource;
    private FirebaseAnalytics analytics;
    private String barColor;
    private String fireAppPackage;
    private boolean adLoaded;
    private static int bandwidth;
    private String errorText;
    private String serverName;
    private int dnsFailures = 0;

    private int ipv6Count = 0;
    private int lastStatus = -1;

    private static UiHandler uiHandler;
    private static ProgressHandler progressHandler;
    private static StatusHandler statusHandler;
    private static DisplayHandler displayHandler;
    private static ViewStateHandler viewStateHandler;
    private static TestScheduler testScheduler;
    private static TestController testController;
    private static AutoTestTimer downloadTask;
    private static ConnectionStatusTimer animationTask;
    private static GraphTimer debugHandler;

    private void logGeneratedResult(int download, int upload, int ping, int jitter, int cpuUsage, String testToken) {
        // A -1 in download, upload or maxConnections marks a missing measurement, and then nothing
        // is stored.
        if (this.downloadKbps == -1 || this.uploadKbps == -1 || this.maxConnections == -1) {
            return;
        }
        Calendar instance = Calendar.getInstance();
        // Minute resolution in the device's default locale, e.g. "05.03.24 14:07".
        String timestamp = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault()).format(instance.getTime());
        // the stored score also encodes the error count (tens) and the network status (hundreds)
        int score = cpuUsage + errorCount * 10;
        int resultTypeValue = netStatus;
        // A netStatus of zero or below adds nothing. For example, cpuUsage 3, errorCount 2 and
        // netStatus 4 store 3 + 20 + 400 = 423.
        if (resultTypeValue > 0) {
            score += resultTypeValue * 100;
        }
        String serverInfo = this.getServerLabel(false);
        // Each save opens its own ResultsDatabase and closes it again, replacing the previous
        // helper held in the field.
        this.billingHelper = new ResultsDatabase(this.getApplicationContext());
        this.billingHelper.open();
        this.billingHelper.insertResult(this.resultHash, ping, jitter, download, upload, timestamp, testToken, score, this.defaultLatitude, this.defaultLongitude, this.ip, this.adUnitId, true, false, serverInfo, this.downloadBytes, this.uploadBytes, false, this.networkType);
        this.billingHelper.closeDatabase();
    }

    private boolean isAnyDialogShowing() {
        boolean disconnectDialogShowing = dialogDisconnect != null && dialogDisconnect.isShowing();
        boolean serverErrorDialogShowing = dialogServerError != null && dialogServerError.isShowing();
        boolean permissionDialogShowing = dialogPermission != null && dialogPermission.isShowing();

        return disconnectDialogShowing || serverErrorDialogShowing || permissionDialogShowing;
    }

    /**
     * Every path re-enables the buttons. A test starts only while the activity is visible, so a
     * result arriving after the user has left starts nothing.
     */
    private void startSpeedTest() {
        this.logItemEvent("i_start");
        if (NetworkTypeUtil.isNetworkConnected(this.getApplicationContext())) {
            this.requestLocation();
            // "-1", empty or null means automatic server selection. Any other value is a server id
            // that must first pass PreTestTask.
            if (Main.testsServer != null && !TextUtils.isEmpty(Main.testsServer) && !Main.testsServer.equals("-1")) {
                new PreTestTask(new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        // Only an Integer 1 counts as success. Null or any other value drops back
                        // to automatic selection.
                        if (result != null && result.equals(1)) {
                            MainActivity.this.enableButtons();
                            if (MainActivity.activityVisible) {
                                MainActivity.this.startTest();
                            }
                        } else {
                            MainActivity.this.enableButtons();
                            // Both the stored preference and Main.testsServer are reset before
                            // getAvailableServers runs. pickServer reads Main.testsServer, so this
                            // order makes it rotate over reachable servers instead of looking up
                            // the failed id again.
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
     * True when no ping task is still running, including for an empty list. Every element must be
     * a ServerPingTask.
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
     * Closes every upload socket and always reports true.
     */
    private boolean finishAllWorkers(List list) {
        for (int i = 0; i < list.size(); ++i) {
            ((UploadWorker) list.get(i)).closeSocket();
        }
        return true;
    }

    public interface ResultCallback {
        void onResult(Object result);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int result = instance.isGooglePlayServicesAvailable(this);
        // Any result other than 0 means Play services are unusable, even when the user is shown a
        // dialog to resolve it.
        if (result != 0) {
            if (instance.isUserResolvableError(result)) {
                // 10000 is the request code passed with the error dialog.
                instance.getErrorDialog(this, result, 10000).show();
            }
            return false;
        }
        return true;
    }

    /**
     * The result is saved locally before the rating task starts. The save is skipped when a
     * measurement is -1, but the rating task still runs.
     */
    private void startMeasurement(int download, int upload, int ping, int jitter, int speed, String detail) {
        this.logGeneratedResult(download, upload, ping, jitter, speed, detail);
        new RatingLoadTask(this, defaultLongitude, defaultLatitude, accuracy, angleOffset, download, ping, jitter, deviceInfo.toString(), NetworkInfoCollector.getCountryOrLanguage(getApplicationContext()), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    /**
     * The activity is held weakly so this static handler does not keep a destroyed activity alive.
     * setActivity rebinds it after recreation.
     */
    private static class ProgressHandler extends Handler {

        private WeakReference activity;

        public ProgressHandler(MainActivity activity) {
            this.activity = new WeakReference(activity);
        }

        public void setActivity(MainActivity newActivity) {
            this.activity.clear();
            this.activity = new WeakReference(newActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity is gone the message is dropped.
            Activity activity = (MainActivity) this.activity.get();
            if (activity != null) {
                BaseBundle bundle = msg.getData();
                SpeedIndicator speedIndicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                // A missing or negative "progress" leaves the indicator unchanged.
                int progress = bundle.getInt("progress", -1);
                if (progress >= 0 && speedIndicator != null) {
                    speedIndicator.setProgress(progress);
                }

            }
        }
    }

    private static int MINUTE_MILLIS = 60000;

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
     * Counts servers whose ping result is 1. Returns 0 when the history is null or empty.
     */
    private int countActiveServers() {
        int count = 0;
        if (Main.history != null && Main.history.size() > 0) {
            for (int i = 0; i < Main.history.size(); i++) {
                ServerNode s = ((ServerNode) Main.history.get(i));
                if (s.getPingResult() == 1) {
                    count++;
                }
            }
        }
        return count;
    }

    private void checkLocationPermission() {
        // Either fine or coarse location counts as granted.
        boolean granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        long now = System.currentTimeMillis();
        // Posting to the main looper runs LocationTask on the UI thread whatever thread calls
        // this. The timestamp is taken when the check is made.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new LocationTask(this, granted, now));
    }

    /**
     * Returns at most three servers from pickServer(0..2) and skips those with no host. With
     * distinctOnly set, a server already in the list is not added twice.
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

    private String buildDeviceInfoJson(Context context) {
        JSONObject json = new JSONObject();
        NetworkInfoCollector.putStringOrEmpty(Build.MANUFACTURER, json, "22");
        NetworkInfoCollector.putStringOrEmpty(Build.MODEL, json, "23");

        String serverInfo = this.getServerLabel(false);
        // If a put throws, the keys added so far are still returned.
        try {
            json.put("25", netStatus);
            json.put("100", "Android");
            json.put("50", serverInfo);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    // Rates the last result from "1" (poor) to "5" (excellent) for the given test type; "0" for an unknown type.
    private String getRatingForLevel(int level) {
        switch (level) {
            case 5:
                if (this.downloadKbps >= 2000 && this.uploadKbps >= 2000) {
                    if (this.maxConnections < 30 && this.jitterMs < 10) {
                        return "5";
                    }
                    if (this.maxConnections < 60 && this.jitterMs < 10) {
                        return "4";
                    }
                    if (this.maxConnections < 100 && this.jitterMs < 20) {
                        return "3";
                    }
                    if (this.maxConnections < 200 && this.jitterMs < 50) {
                        return "2";
                    }
                } else if (this.downloadKbps >= 1000 && this.uploadKbps >= 500) {
                    if (this.maxConnections < 20 && this.jitterMs < 10) {
                        return "5";
                    }
                    if (this.maxConnections < 40 && this.jitterMs < 10) {
                        return "4";
                    }
                    if (this.maxConnections < 60 && this.jitterMs < 20) {
                        return "3";
                    }
                    if (this.maxConnections < 80 && this.jitterMs < 20) {
                        return "2";
                    }
                }
                // Levels 1 to 5 that meet no threshold fall through to "1".
                break;
            case 4:
                // Level 4 rates on maxConnections only; jitter is ignored. For example, 150/120
                // kbps with maxConnections 80 gives "4".
                if (this.downloadKbps >= 100 && this.uploadKbps >= 100) {
                    if (this.maxConnections < 50) {
                        return "5";
                    }
                    if (this.maxConnections < 100) {
                        return "4";
                    }
                    if (this.maxConnections < 200) {
                        return "3";
                    }
                    if (this.maxConnections < 300) {
                        return "2";
                    }
                } else if (this.downloadKbps >= 30 && this.uploadKbps >= 30) {
                    if (this.maxConnections < 20) {
                        return "5";
                    }
                    if (this.maxConnections < 60) {
                        return "4";
                    }
                    if (this.maxConnections < 100) {
                        return "3";
                    }
                    if (this.maxConnections < 200) {
                        return "2";
                    }
                }
                break;
            case 3:
                // Below 1000 kbps download gives "1". Upload and latency do not affect this level.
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
            case 2:
                // Levels 1 and 2 use the same thresholds. For example, 1500 kbps gives "3".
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
        return "1";
    }

    // Picks the chosen server, or else rotates over the best reachable servers by index.
    private ServerNode pickServer(int index) {
        // Indices above 2 wrap, so 5 becomes 2.
        if (index > 2) {
            index %= 3;
        }
        ArrayList reachable = new ArrayList();
        for (int i = 0; i < Main.history.size(); i++) {
            if (((ServerNode) Main.history.get(i)).isReachable()) {
                reachable.add((ServerNode) Main.history.get(i));
            }
        }
        // Servers with ping result 1 are preferred over those that are merely reachable.
        ArrayList ADSL_SERVERS = new ArrayList();
        if (reachable.size() > 0) {
            for (int i = 0; i < reachable.size(); i++) {
                if (((ServerNode) reachable.get(i)).getPingResult() == 1) {
                    ADSL_SERVERS.add((ServerNode) reachable.get(i));
                }
            }
        }
        // A blank ServerNode is returned when nothing matches. getAvailableServers drops it
        // because its host is empty.
        ServerNode MOBILE_SERVER = new ServerNode();
        // A fixed choice ignores index and reachability. If its id is not in the history, the
        // blank node is returned.
        if (Main.testsServer != null && !TextUtils.isEmpty(Main.testsServer) && !Main.testsServer.equals("-1")) {
            String serverId = Main.testsServer;
            for (int i = 0; i < Main.history.size(); i++) {
                // Ids are compared as decimal strings against Main.testsServer.
                if (Integer.valueOf(((ServerNode) Main.history.get(i)).getServerId()).toString().equals(serverId)) {
                    MOBILE_SERVER = (ServerNode) Main.history.get(i);
                    break;
                }
            }
        } else if (ADSL_SERVERS.size() > 0) {
            // Rotation within the preferred list. With two such servers, index 2 picks position 0.
            int pos = index % ADSL_SERVERS.size();
            MOBILE_SERVER = (ServerNode) ADSL_SERVERS.get(pos);
        } else if (reachable.size() > 0) {
            int pos = index % reachable.size();
            MOBILE_SERVER = (ServerNode) reachable.get(pos);
        }
        try {
            // The lookup only feeds ipv6Count. A failed lookup is ignored and the node is still
            // returned.
            InetAddress address = InetAddress.getByName(MOBILE_SERVER.getEndpoint().getHost());
            if (address instanceof Inet6Address) {
                ipv6Count++;
            }
        } catch (Exception e) {
        }
        if (BradeTecApp.verboseLogging) {
            Log.e("SERVER", "SELECTED SERVER: " + MOBILE_SERVER.getCountry() + " " + MOBILE_SERVER.getName());
        }
        return MOBILE_SERVER;
    }

    private String getServerLabel(boolean longLabel) {
        String label = longLabel ? this.getResources().getString(R.string.autoselect_txt1) + " " + this.getResources().getString(R.string.autoselect_txt2) : "Auto";
        // Shows "country, name" of the fixed server. The generic label is used when no history
        // entry has that id.
        if (Main.testsServer != null && Main.history != null && !TextUtils.isEmpty(Main.testsServer)) {
            String serverId = Main.testsServer;
            for (int i = 0; i < Main.history.size(); i++) {
                if (Integer.valueOf(((ServerNode) Main.history.get(i)).getServerId()).toString().equals(serverId)) {
                    return ((ServerNode) Main.history.get(i)).getCountry() + ", " + ((ServerNode) Main.history.get(i)).getName();
                }
            }
            return label;
        }
        return label;
    }

    private void hideAdView() {
        final AdView adView = (AdView) getParent().findViewById(R.id.main_ad);
        // Only the visibility change is posted to the UI thread. The view lookup happens on the
        // calling thread.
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
     * Closes every download socket and always reports true. Every element must be a DownloadTask.
     */
    private boolean stopAllWorkers(List workers) {
        for (int i = 0; i < workers.size(); ++i) {
            ((DownloadTask) workers.get(i)).closeSocket();
        }
        return true;
    }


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
        // Each return to the start screen creates fresh status and graph timers in the static
        // fields.
        animationTask = new ConnectionStatusTimer(500, 500, this);
        debugHandler = new GraphTimer(500, 1500, this);
        // Runs once per pending upload, because the flag is cleared at once. The stop flags for
        // download, upload and latency probing are set before the gauge is reset and the auto-test
        // timer is scheduled.
        if (BradeTecApp.pendingUpload || BradeTecApp.debugFlag) {
            BradeTecApp.pendingUpload = false;
            DownloadTask.stopped = true;
            UploadWorker.stopRequested = true;
            SocketLatencyProbe.cancelled = true;
            this.postIntProgress("progress", 0);
            this.postDoubleValue("angle", 0.0);
            this.postText("unit_txt", "");
            this.postText("value_txt", "0");
            this.postInfoText("value_txt", "8");
            this.postInfoText("unit_txt", "8");
            this.postInfoText("selectedServerBtn", "8");
            this.postInfoText("speed_indicator", "8");
            downloadTask = new AutoTestTimer(1000, 2000, this);
        }

    }

}
