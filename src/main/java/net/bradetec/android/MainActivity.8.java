package net.bradetec.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.bradetec.android.ResultsDatabase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

/**
 * Main screen with speedometer.
 */
public class MainActivity extends Activity {

    // Visibility guards / flags
    private static boolean activityVisible;
    private boolean latencyStopped;
    private boolean downloadStopped;
    private boolean uploadStopped;
    private boolean adLoaded;
    private boolean isConnected;
    private boolean isServerReady;
    private boolean isLocationOn;

    // Location
    private LocationClient locationClient;
    /**
     * 181 and 91 lie outside the valid longitude and latitude ranges and mean "no fix yet".
     * loadServerData compares against exactly these values, so change both places together.
     */
    double defaultLongitude = 181.0;
    double defaultLatitude = 91.0;
    double accuracy = 0.0;
    double altitude = -999.0;
    double speedAccuracyKmh = -1.0;
    double fixAgeSeconds = -1.0;
    double fixElapsedSeconds = -1.0;
    JSONObject resultJson = new JSONObject();

    // Values received from the server
    private String adUnitId;
    private String serverHost;
    private String deviceId;
    private String ip;

    // Tests
    private TestResult currentResult = new TestResult();
    private TestResult previousResult = new TestResult();
    private int downloadThreadCount;
    private int uploadThreadCount;

    private static int displayIndex;

    // Network and connection
    private int connectionCount = 0;
    private static int netStatus;
    private static String serverName;
    private int errorCount;
    private int maxConnections;
    private long bytesSent;
    private long uploadBytes;
    private long downloadBytes;
    private int downloadKbps;
    private static int cellLac;
    private static int cellCid;
    private String lastNetworkKey = "";
    private long lastCheckMillis = 0L;
    private static int initialProgress;
    private static int lastNetworkType;

    // Fire Fields
    private int fireClickMode;
    private int fireMode;
    private int fireLastState;
    private String barColor;
    private String buttonColor;
    private String accentColor;
    private String fireTextColor;
    private int fireFailVariant;
    private int maxServers;
    private String defaultFireMsg;
    private String fireAppPackage;
    private String referrerSource;

    int angleOffset = 0;
    int angleStep = -3;
    private int loadStep = 0;

    // Misc
    private int dnsFailures = 0;
    private FirebaseAnalytics analytics;

    static int pendingSyncCount;

    Dialog dialogPermission;
    Dialog dialogServerError;
    private ResultsDatabase billingHelper;

    /**
     * Timer-driven UI progress + live values updater.
     */
    private class ProgressUpdater {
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
                // The tick count throttles updates: text every 7th tick, the gauge angle every
                // 16th tick.
                tickCount++;

                // Latency phase
                if (!UpdateWorker.cancelled && !latencyStopped) {
                    postIntProgress("progress", Double.valueOf(UpdateWorker.PingStats.getProgress()).intValue());
                    if (tickCount % 7 == 0) {
                        postText("unit_txt", getResources().getString(R.string.msTxt));
                        postText("value_txt", Long.valueOf(UpdateWorker.PingStats.getLatencyMs()).toString());
                    }
                } else if (!DownloadTask.stopped && !downloadStopped) {
                    // Download phase
                    if (DownloadTask.isInProgress() && adLoaded) {
                        if (BradeTecApp.debugMode) {
                            postText("debugInfoTxt1",
                                    "t: " + downloadThreadCount + " | " + TextUtilities.formatDecimal(DownloadTask.currentSpeed, 2));
                        }
                        postIntProgress("progress", DownloadTask.getElapsedTenths());

                        DecimalFormat num2dec = new DecimalFormat("0.00");
                        DecimalFormatSymbols decimalSep = new DecimalFormatSymbols();
                        // The comma separator is forced regardless of locale. Example: 2510 kbps
                        // in Mbps mode shows "2,51".
                        decimalSep.setDecimalSeparator(',');
                        num2dec.setDecimalFormatSymbols(decimalSep);

                        // The "#" pattern prints whole kbps with no fraction digits.
                        DecimalFormat num0dec = new DecimalFormat("#");

                        // Adds 10 kbps on about half the ticks. Example: rate 2.5 gives 2500 or
                        // 2510.
                        double jitterK = Math.random() < 0.5 ? 10 : 0.0;
                        targetRate = jitterK + DownloadTask.rate * Math.pow(10, 3);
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
                        if (tickCount % ((int) Math.floor(DownloadTask.getTotalSeconds() * 1000 / 450) - 1) == 0
                                && DownloadTask.bytesTotal > 0L) {
                            postDoubleValue("download_graph", targetRate);
                        }
                    }
                } else if (!UploadWorker.stopRequested && !uploadStopped) {
                    // Upload phase
                    if (UploadWorker.isActive() && isConnected) {
                        if (BradeTecApp.debugMode) {
                            postText("debugInfoTxt1",
                                    "t: " + uploadThreadCount + " | " + TextUtilities.formatDecimal(UploadWorker.currentSpeed, 2));
                        }
                        postIntProgress("progress", UploadWorker.getElapsedUnits());

                        DecimalFormat num2dec = new DecimalFormat("0.00");
                        DecimalFormatSymbols decimalSep = new DecimalFormatSymbols();
                        decimalSep.setDecimalSeparator(',');
                        num2dec.setDecimalFormatSymbols(decimalSep);

                        DecimalFormat num0dec = new DecimalFormat("#");

                        double jitterK = Math.random() < 0.5 ? 10 : 0.0;
                        targetRate = jitterK + UploadWorker.speedMax * Math.pow(10, 3);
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
                        if (tickCount % ((int) Math.floor(UploadWorker.getWindowWidth() * 1000 / 450) - 1) == 0
                                && UploadWorker.bytesSent > 0L) {
                            postDoubleValue("upload_graph", targetRate);
                        }
                    }
                } else if (!BradeTecApp.pendingUpload) {
                    timer.cancel();
                }
            }
        }
    }

    /**
     * Keeps a socket to the selected server alive on LTE / NR networks.
     */
    private static class KeepAliveTimer {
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
                // A missing activity or a hidden screen cancels the timer and closes the socket.
                // The connection is not resumed later by this timer.
                if (activityRef != null) {
                    MainActivity activity = (MainActivity) activityRef.get();
                    if (activity != null) {
                        if (activityVisible) {
                            if (NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())) {
                                String simOperatorType = NetworkInfoCollector.getSimMccMnc(activity, null);
                                JSONObject additionalParams = new JSONObject();
                                int connType = NetworkInfoCollector.collectCellInfo(activity, additionalParams, cellLac, cellCid, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrength : null), null, simOperatorType, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrengths : null));
                                // Network type codes 13, 19, 20: LTE, LTE-CA, NR
                                if (NetworkTypeUtil.getFallbackNetworkTypeCode(activity, connType) == 13
                                        || NetworkTypeUtil.getFallbackNetworkTypeCode(activity, connType) == 19
                                        || NetworkTypeUtil.getFallbackNetworkTypeCode(activity, connType) == 20) {

                                    // A live socket is pinged and reconnected only if the ping
                                    // fails. A dead or missing socket is reconnected directly.
                                    if (socket != null && socket.isConnected() && !socket.isClosed()) {
                                        // busy makes a tick skip the ping while another ping or
                                        // reconnect is still running.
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

        private boolean sendPing() {
            try {
                System.currentTimeMillis();
                // One "Z" line out and one line back counts as success. readLine returns null at
                // end of stream without throwing, so a peer that closed still returns true.
                writer.write("Z\n");
                writer.flush();
                // The connect timeout does not apply to reads, so this call can block until a line
                // or an error arrives.
                reader.readLine();
                System.currentTimeMillis();
            } catch (IOException e) {
                return false;
            }

            return true;
        }

        private void connect() {
            try {
                if (activityRef != null) {
                    MainActivity activity = (MainActivity) activityRef.get();
                    if (activity != null) {
                        // The new unconnected socket replaces the old one before the server check.
                        // An early return leaves it unconnected, so the next tick calls connect
                        // again.
                        socket = new Socket();

                        ServerNode srv = activity.pickServer(0);
                        if (srv == null || srv.getEndpoint() == null || TextUtils.isEmpty(srv.getEndpoint().getHost())) {
                            return;
                        }

                        float timeoutSec = PrefsHelper.getSocketTimeout(BradeTecApp.getAppContext());
                        // The timeout is stored in seconds as a float. Example: 2.5 becomes 2500
                        // ms. Socket.connect treats 0 as no timeout.
                        socket.connect(new InetSocketAddress(srv.getEndpoint().getHost(), srv.getEndpoint().getPort()), (int) (timeoutSec * 1000));

                        // On failure writer and reader keep their previous values, because the
                        // exception skips this assignment.
                        if (socket.isConnected()) {
                            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                        }
                    }
                }
            } catch (IOException e) {
            }
        }

        public void close() {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                // Only a connected and still open socket is closed. An IOException from an earlier
                // close skips the remaining ones.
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
        public ConnectionStatusTimer(int initialDelayMs, int periodMs, MainActivity activity) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new StatusTask(), initialDelayMs, periodMs);
            this.activityRef = new WeakReference<>(activity);
            lastStatusTick = 0L;
        }

        private class StatusTask extends TimerTask {

            @Override
            public void run() {
                // Counts ticks up to 5, and the ad decision below fires on the tick that reaches
                // 5. Example: with a 1000 ms period that is the fifth tick, about initialDelay + 4
                // s.
                if (lastStatusTick < 5) {
                    lastStatusTick++;
                } else {
                    // A pending ad request rewinds the counter to 4. The next tick then reaches 5
                    // again and repeats the ad decision once.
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
                                String simOperatorType = NetworkInfoCollector.getSimMccMnc(activity, null);
                                JSONObject additionalParams = new JSONObject();
                                int connType = NetworkInfoCollector.collectCellInfo(activity, additionalParams, cellLac, cellCid, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrength : null), null, simOperatorType, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrengths : null));
                                // An "UNKNOWN" label is shown as a blank header rather than the
                                // raw text.
                                if (!NetworkTypeUtil.getActiveNetworkTypeLabel(activity, true, connType).equals("UNKNOWN")) {
                                    activity.postText("headerConnectionTxt", NetworkTypeUtil.getActiveNetworkTypeLabel(activity, true, connType));
                                } else {
                                    activity.postText("headerConnectionTxt", " ");
                                }
                            } else {
                                activity.postText("headerConnectionTxt", " ");
                            }
                            // Setting 6 makes the decision run once per arming. Because the check
                            // sits inside the visible branch, it never runs while hidden.
                            if (lastStatusTick == 5) {
                                lastStatusTick = 6;
                                // Ads load only when the app is not flagged as working, the
                                // counter is below 15 and show_ads is 1. In the remaining case of
                                // this branch nothing is loaded or hidden.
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
     * Callback for the result of an async task.
     */
    public interface ResultCallback {
        void onResult(Object result);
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

        protected Integer runPreTest(Void... param) {
            int best = 0;
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
                if (activity != null) {
                    ServerNode server = activity.pickServer(0);

                    // The stale ping and reachability are reset before probing, so a result left
                    // from an earlier run cannot make the server look reachable.
                    server.setBestPing(99999.0);
                    server.setReachable(false);
                    ServerPingTask pingTask = new ServerPingTask(server, activity);
                    new Thread(pingTask).start();

                    // Wait up to 3 seconds for the ping to finish
                    long s = System.currentTimeMillis();
                    // Polls every 100 ms and gives up after 3 s even if the ping is still running.
                    // An interrupt is ignored and polling continues.
                    while (pingTask.running && System.currentTimeMillis() - s < 3000L) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                        }
                    }

                    // Returns 1 only if the ping marked the server reachable. A timeout or a
                    // missing activity yields 0.
                    if (server.isReachable()) {
                        best = 1;
                    }

                }
            }
            return best;

        }

        protected void onPreTestDone(Integer result) {
            // socketOpen is true from onPreExecute until here, which brackets the whole pre-test.
            BradeTecApp.socketOpen = false;
            // The callback runs even when the activity is gone. Only the header update needs it.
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

            return runPreTest((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object param1) {

            onPreTestDone((Integer) param1);
        }

        @Override
        protected void onPreExecute() {
            BradeTecApp.socketOpen = true;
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
            BradeTecApp.socketOpen = true;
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

                    // Without a connection both responses stay null and every later step takes its
                    // offline branch.
                    if (NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())) {
                        serverData = BradetecApi.fetchInit(BradetecApi.primaryApiUrl, NetworkInfoCollector.getCountryOrLanguage(activity), NetworkInfoCollector.getVersionCode(activity.getApplicationContext()), NetworkInfoCollector.getPackageName(activity), NetworkInfoCollector.getDeviceId(activity));
                        locationData = BradetecApi.fetchLocationInfo(NetworkInfoCollector.getVersionCode(activity.getApplicationContext()), NetworkInfoCollector.getPackageName(activity));
                    }

                    String simOperatorType = NetworkInfoCollector.getSimMccMnc(activity, null);
                    JSONObject additionalParams = new JSONObject();
                    int connType = NetworkInfoCollector.collectCellInfo(activity, additionalParams, cellLac, cellCid, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrength : null), null, simOperatorType, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrengths : null));
                    activity.connectionCount = NetworkTypeUtil.resolveNetworkCategory(activity, connType);
                    activity.lastCheckMillis = System.currentTimeMillis();
                    activity.lastNetworkKey = NetworkTypeUtil.getNetworkOperatorLabel(activity);

                    // A null or "error" response keeps all stored preferences and fire settings
                    // unchanged. Only the displayed ISP, IP and device id become "-".
                    if (serverData != null && !serverData.equals("error")) {

                        // The whole init response is kept as serverHost. The fields below are
                        // parsed from it one by one.
                        activity.serverHost = serverData;
                        activity.adUnitId = BradetecApi.getIsp(serverData);
                        activity.ip = BradetecApi.getIp(serverData);
                        activity.deviceId = BradetecApi.getOrg(serverData);
                        PrefsHelper.setVoteInterval(activity, BradetecApi.getVoteInterval(serverData));
                        PrefsHelper.setSocketTimeout(activity, (float) BradetecApi.getSocketTimeout(serverData));
                        PrefsHelper.setMeshInterval(activity, BradetecApi.getMeshInterval(serverData));
                        PrefsHelper.setMeshThreshold(activity, BradetecApi.getMeshThreshold(serverData));
                        PrefsHelper.setMeshFixInterval(activity, BradetecApi.getMeshFixInterval(serverData));
                        PrefsHelper.setCrowdInterval(activity, BradetecApi.getCrowdInterval(serverData));
                        PrefsHelper.setCrowdNetType(activity, BradetecApi.getCrowdNetType(serverData));
                        PrefsHelper.setCrowdState(activity, BradetecApi.getCrowdState(serverData));
                        PrefsHelper.setShowAds(activity, BradetecApi.getShowAds(serverData));
                        activity.loadStep = BradetecApi.getPort(serverData);
                        activity.dnsFailures = BradetecApi.getPort(serverData);
                        activity.fireMode = BradetecApi.getFire(serverData);
                        activity.maxServers = BradetecApi.getFirePosition(serverData);
                        activity.fireTextColor = BradetecApi.getFireText(serverData);
                        activity.accentColor = BradetecApi.getFireBg(serverData);
                        activity.barColor = BradetecApi.getFireBorder(serverData);
                        activity.buttonColor = BradetecApi.getFireBorder2(serverData);
                        activity.fireFailVariant = BradetecApi.getFireBehaviour(serverData);
                        activity.defaultFireMsg = BradetecApi.getFireMsg(serverData, activity);
                        activity.fireAppPackage = BradetecApi.getFirePackage(serverData);
                        activity.referrerSource = BradetecApi.getFireUtm(serverData);
                        activity.fireClickMode = BradetecApi.getFireXBehaviour(serverData);
                        activity.fireLastState = BradetecApi.getFireXTests(serverData);
                        PrefsHelper.setPostUrl(activity, BradetecApi.getPostUrl(serverData));
                        PrefsHelper.setPostKey(activity, BradetecApi.getPostKey(serverData));
                        PrefsHelper.setMapPrefix(activity, BradetecApi.getMapPrefix(serverData));
                        PrefsHelper.setTilesUrl(activity, BradetecApi.getTilesUrl(serverData));
                        // Warmup and duration values for crowd and user tests are stored under the
                        // same key names as in the response.
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "crowd_warmup_dl"), "crowd_warmup_dl");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "crowd_warmup_ul"), "crowd_warmup_ul");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "crowd_time_dl"), "crowd_time_dl");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "crowd_time_ul"), "crowd_time_ul");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "user_warmup_dl"), "user_warmup_dl");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "user_warmup_ul"), "user_warmup_ul");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "user_time_dl"), "user_time_dl");
                        PrefsHelper.setIntPref(activity, BradetecApi.getIntField(serverData, "user_time_ul"), "user_time_ul");

                    } else {
                        activity.adUnitId = "-";
                        activity.ip = "-";
                        activity.deviceId = "-";

                    }
                    // Wait up to 2 seconds for a location fix
                    int k = 0;
                    // Polls at most 10 times at 200 ms, about 2 s. It stops as soon as either
                    // coordinate leaves its sentinel value, and an interrupt only ends the current
                    // sleep.
                    while (k < 10 && defaultLongitude == 181 && defaultLatitude == 91) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                        k++;
                    }

                    double lon = 181, lat = 91;
                    // For network categories 2 and 3 the device position is withheld and the
                    // 181/91 sentinels are passed on instead.
                    if (activity.connectionCount != 2 && activity.connectionCount != 3) {
                        lon = defaultLongitude;
                        lat = defaultLatitude;
                    }

                    double lon2 = lon;
                    double lat2 = lat;
                    // The location response supplies the coordinates, with lat/lon as fallbacks.
                    // Without a usable response the raw device coordinates are used, even for
                    // categories 2 and 3.
                    if (locationData != null && !locationData.equals("error")) {

                        lat2 = BradetecApi.getLocationLatitude(locationData, lat);
                        lon2 = BradetecApi.getLocationLongitude(locationData, lon);

                    } else {
                        lat2 = defaultLatitude;
                        lon2 = defaultLongitude;
                    }
                    if (locationData != null && !locationData.equals("error")) {
                        // A true result resets the chosen tests server to "-1" in both the
                        // preferences and Main, so they stay in sync.
                        if (BradetecApi.parseServers(activity, locationData, Main.history, lon2, lat2)) {
                            PrefsHelper.setTestsServer(activity, "-1");
                            Main.testsServer = "-1";
                        }

                        // 0 after a fresh online server list, 1 after the offline fallback.
                        pendingSyncCount = 0;
                        // The location response overrides the ISP, IP and device id taken from the
                        // init response.
                        activity.adUnitId = BradetecApi.getIsp(locationData);
                        activity.ip = BradetecApi.getIp(locationData);
                        activity.deviceId = BradetecApi.getOrganization(locationData);

                    } else {
                        // Offline: fall back to the stored server list
                        if (Main.history != null) {
                            BradetecApi.parseServers(activity, PrefsHelper.getBradetecServersData(activity), Main.history, lon2, lat2);
                        }
                        pendingSyncCount = 1;

                    }

                }
            }
            return null;

        }

        protected void showServerData(Void param1) {
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
                if (activity != null) {
                    postText("ipTxt", getResources().getString(R.string.ipTxt) + ": " + activity.ip);
                    postText("ispTxt", activity.getResources().getString(R.string.ispTxt) + ": " + activity.adUnitId);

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

                    // Runs on the thread pool so it does not queue behind other AsyncTasks on the
                    // default serial executor. Its result is ignored.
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
        protected void onPostExecute(final Object param1) {

            showServerData((Void) param1);
        }
    }

}
