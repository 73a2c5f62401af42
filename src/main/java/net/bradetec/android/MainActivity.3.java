package net.bradetec.android;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import location.LocationClient;
import org.json.JSONException;
import org.json.JSONObject;
import referrer.ReferrerClient;

/**
 * Runs a measurement as a chain of worker threads: ping, then download and upload in an order set
 * by fastMode, then onTestFinished submits and shows the results.
 */
public class MainActivity extends Activity {
    private static ProgressUpdater serverHandler;
    private static AutoTestTimer downloadTask;
    private static ConnectionStatusTimer animationTask;
    private static GraphTimer debugHandler;
    private static int fixAgeGuard;
    private static int netStatus;
    private static int connectionCode;
    private static String serverName;
    private static int cellLac;
    private static int cellCid;
    private static int initialProgress;
    private static int lastJitterValue;
    private static int downloadSamples;
    private static int displayIndex;
    private static long lastSampleTime;

    private boolean isRunning;
    private int downloadKbps;
    private int uploadKbps;
    private int maxConnections;
    private int errorCount;
    private long downloadBytes;
    private long uploadBytes;
    private String serverHost;
    private int testMode;
    private int downloadThreadCount;
    private long lastCheckMillis;
    private boolean fastMode;
    private String resultHash;
    private String networkInfo;
    private String networkType;
    private ReferrerClient adHelper;
    private String downloadSpeedText;
    private LocationClient locationClient;
    private String errorText;
    private String adUnitId;
    private boolean isLocationOn;
    private boolean isConnected;
    private String deviceId;
    private boolean adLoaded;
    private ResultsDatabase billingHelper;
    private boolean isServerReady;
    private boolean hasLocationAccess;
    private int downloadDurationMs;
    private boolean isFinished;
    private int sampleCount;
    private String lastNetworkKey = "";
    private int connectionCount = 0;
    private long bytesSent = 0L;
    private MeasurementResult config = new MeasurementResult();
    private MeasurementResult endStats = new MeasurementResult();
    JSONObject deviceInfo = new JSONObject();
    /**
     * 181 and 91 lie outside the valid longitude (±180) and latitude (±90) ranges, so these
     * defaults can never be read as a real position fix.
     */
    double defaultLongitude = 181.0;
    double defaultLatitude = 91.0;
    double accuracy = 0.0;
    long lastReportTime = 0L;
    int angleOffset = 0;
    private int ipv6Count = 0;
    private int lastStatus = -1;
    private String lastError = "";

    /**
     * uploadOnly is true on the minimized path, where no UI is updated and only the results are
     * submitted.
     */
    private void onTestFinished(final boolean uploadOnly) {
        if (uploadOnly) {
            NetworkInfoCollector.appendLog(getApplicationContext(), "--- TEST MINIMIZED, SENDING RESULTS ---", "fp_other_logfile.txt");
        }

        // stop timer and update UI
        if (!uploadOnly) {
            if (animationTask != null) {
                animationTask.timer.cancel();
            }

            if (BradeTecApp.verboseLogging) {
                postText("debugInfoTxt2", "\u2193 " + downloadSpeedText + "    \u2191 " + errorText);
            }

            postHeaderText("headerConnectionTxt", "dark_gray");
        }

        // add current measurement data to the result JSON
        addResultsToJson();

        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);
        JSONObject result = new JSONObject();
        Main.CellStateListener listener = Main.cellStateListener;
        int networkType = NetworkInfoCollector.collectCellInfo(this, result, cellLac, cellCid,
                listener != null ? listener.cellSignalStrength : null,
                null, simMccMnc, listener != null ? listener.cellSignalStrengths : null);
        this.endStats = new MeasurementResult();
        this.endStats.setDownloadRate(NetworkTypeUtil.getFallbackNetworkTypeCode(this, networkType));
        this.endStats.setUploadRate(NetworkTypeUtil.getDataNetworkTypeCode(this, networkType));
        this.endStats.setLatency(NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType));
        this.endStats.setJitter(NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
        this.endStats.setPacketLoss(NetworkTypeUtil.getRawNetworkType(this));
        this.endStats.setActive(BradeTecApp.activeState);
        JSONObject logData = this.deviceInfo;
        // The "b_" fields hold the network state from the start of the test and the "a_" fields
        // hold the state from the end, both in the same JSON object.
        this.config.writeTo(logData, "b_");
        this.endStats.writeTo(logData, "a_");
        this.fixAgeGuard = NetworkTypeUtil.resolveNetworkCategory(getApplicationContext(), networkType);
        netStatus = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkType);
        this.serverName = NetworkTypeUtil.getNetworkOperatorLabel(getApplicationContext());
        this.resultHash = "";
        if (NetworkTypeUtil.isNetworkConnected(getApplicationContext())) {
            this.resultHash = BradetecApi.fetchAddress();
        }

        // startTest sets each result to -1, and each phase overwrites it even when it fails (ping
        // -2, upload 0), so submission here happens only after ping, download and upload have all
        // run, unless uploadOnly.
        if (uploadOnly || this.downloadKbps != -1 && this.uploadKbps != -1 && this.maxConnections != -1) {
            if (NetworkTypeUtil.isNetworkConnected(getApplicationContext())) {
                String deviceId = NetworkInfoCollector.getDeviceId(getApplicationContext());
                String val = Integer.valueOf(this.maxConnections).toString();
                String errors = Integer.valueOf(this.errorCount).toString();
                String download = Integer.valueOf(this.downloadKbps).toString();
                String upload = Integer.valueOf(this.uploadKbps).toString();
                String selectedServer = Main.selectedServerId;
                // This is false only when the id is exactly "-1"; a null id counts as true.
                boolean customServer = selectedServer == null || !selectedServer.equals("-1");
                String deviceInfoStr = this.deviceInfo.toString();

                this.networkInfo = BradetecApi.submitMresult(deviceId, val, errors, download, upload, customServer, true, this.defaultLongitude, this.defaultLatitude, this.accuracy, this.angleOffset, deviceInfoStr);
            }

            // Polish builds also submit to a second endpoint. login keeps its empty default unless
            // the first ";"-separated part of the preference is non-empty and numeric.
            if (getResources().getString(R.string.language).equals("pl")) {
                String[] parts;
                String login = "";
                String pref = PrefsHelper.getLoginPreference(this);
                if (!TextUtils.isEmpty(pref) && (parts = pref.split(";")).length > 0 && !TextUtils.isEmpty(parts[0]) && BradetecApi.isNumeric(parts[0])) {
                    login = parts[0];
                }
                if (NetworkTypeUtil.isNetworkConnected(getApplicationContext())) {
                    String val = Integer.valueOf(this.maxConnections).toString();
                    String speed = Integer.valueOf(this.downloadKbps).toString();
                    String errors = Integer.valueOf(this.errorCount).toString();
                    String upload = Integer.valueOf(this.uploadKbps).toString();
                    String json = buildDeviceInfoJson(this);
                    this.networkType = BradetecApi.submitMobileResult(login, val, errors, speed, upload, json);
                }
            }

            // The third submission runs only when a post URL has been configured.
            if (!TextUtils.isEmpty(PrefsHelper.getPostUrl(getApplicationContext())) && NetworkTypeUtil.isNetworkConnected(getApplicationContext())) {
                String url = PrefsHelper.getPostUrl(getApplicationContext());
                String deviceId = NetworkInfoCollector.getDeviceId(getApplicationContext());
                String val = Integer.valueOf(this.maxConnections).toString();
                String errors = Integer.valueOf(this.errorCount).toString();
                String speed = Integer.valueOf(this.downloadKbps).toString();
                String upload = Integer.valueOf(this.uploadKbps).toString();
                String ppp = Integer.valueOf(3).toString();
                String adId = this.adUnitId;
                String msisdn = this.deviceId;
                double lon = this.defaultLongitude;
                double lat = this.defaultLatitude;
                double acc = this.accuracy;
                int angle = this.angleOffset;
                String devInfo = this.deviceInfo.toString();
                String hash = PrefsHelper.getPostKey(getApplicationContext());
                BradetecApi.submitResult(url, deviceId, val, errors, speed, upload, ppp, adId, msisdn, lon, lat, acc, angle, devInfo, "", hash);
            }
        }

        // This runs whether or not any submission above took place.
        startMeasurement(this.maxConnections, this.errorCount, this.downloadKbps, this.uploadKbps,
                this.fixAgeGuard, this.serverName);

        // This marks the run as no longer pending. startTest sets the flag again and recreates the
        // packets.
        BradeTecApp.pendingUpload = false;
        BradeTecApp.clearUploadPackets();

        // show graphical results
        if (!uploadOnly) {
            // The share button is enabled when either submission returned a non-empty response.
            if (TextUtils.isEmpty(this.networkInfo) && TextUtils.isEmpty(this.networkType)) {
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
            postInfoText("speed_indicator", "4");

            postText("summaryView1", getRatingForLevel(1));
            postText("summaryView2", getRatingForLevel(2));
            postText("summaryView3", getRatingForLevel(3));
            postText("summaryView4", getRatingForLevel(4));
            postText("summaryView5", getRatingForLevel(5));
            postInfoText("speedInfoSetTop", "0");

            postInfoText("afterTestButtons", "0");
            postInfoText("afterTestSummary", "0");
            // This timer is cancelled again at the start of the next startTest.
            downloadTask = new AutoTestTimer(1000, 2000, this);
            maybeShowFeedback();
        } else {
            postHeaderText("load_start_view", "do");
        }
        logItemEvent("t_end");

    }

    /**
     * Resets every per-run field to its sentinel value, captures the starting network state, and
     * then starts the ping thread, which drives the rest of the chain.
     */
    private void startTest() {
        BradeTecApp.pendingUpload = true;
        BradeTecApp.debugFlag = false;
        if (BradeTecApp.uploadPackets == null) {
            BradeTecApp.createUploadPackets();
        }
        // Stops the timers left over from a previous run so that they cannot fire during this one.
        if (debugHandler != null) {
            debugHandler.timer.cancel();
            debugHandler.close();
        }
        if (downloadTask != null) {
            downloadTask.timer.cancel();
        }

        fastMode = Main.reverseTestOrder;

        // save initial CPU utilization
        initialProgress = Math.round(NetworkInfoCollector.getCpuUsage() * 100.0F);
        lastJitterValue = 0;
        downloadSamples = 0;
        displayIndex = 0;

        // send updates to UI
        postInfoText("selectedServerBtn", "0");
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

        // These are phase durations in seconds, with defaults of 11 s download, 7 s upload and 2 s
        // warmup each.
        DownloadTask.durationSec = PrefsHelper.getIntOrDefault(getApplicationContext(), "user_time_dl", 11);
        UploadWorker.windowBase = PrefsHelper.getIntOrDefault(getApplicationContext(), "user_time_ul", 7);
        DownloadTask.warmupSec = PrefsHelper.getIntOrDefault(getApplicationContext(), "user_warmup_dl", 2);
        UploadWorker.timeoutSeconds = PrefsHelper.getIntOrDefault(getApplicationContext(), "user_warmup_ul", 2);
        // This is reset to 64 on every run, so it must come before the netStatus check that may
        // lower it to 16.
        DownloadTask.maxThreads = 64;

        // -1 means "phase not run yet", and onTestFinished relies on this value.
        this.downloadKbps = -1;
        this.uploadKbps = -1;
        this.maxConnections = -1;
        this.errorCount = -1;
        this.downloadBytes = -1;
        this.uploadBytes = -1;
        this.hasLocationAccess = false;
        this.isFinished = false;
        this.isRunning = false;
        // This is stored in seconds, not milliseconds.
        this.lastCheckMillis = System.currentTimeMillis() / 1000;
        this.networkInfo = "";
        this.networkType = "";
        this.testMode = 0;
        this.downloadThreadCount = 0;
        this.lastStatus = -1;
        this.lastError = "";
        this.ipv6Count = 0;

        // reset test duration progress
        postIntProgress("progress", 0);

        // Both transfer phases start out stopped. Each phase's runner clears its own flag when it
        // begins.
        DownloadTask.stopped = true;
        UploadWorker.stopRequested = true;
        SocketLatencyProbe.cancelled = false;

        // gather cell info
        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);
        JSONObject result = new JSONObject();
        Main.CellStateListener listener = Main.cellStateListener;
        int networkType = NetworkInfoCollector.collectCellInfo(this, result, cellLac, cellCid,
                listener != null ? listener.cellSignalStrength : null,
                null, simMccMnc, listener != null ? listener.cellSignalStrengths : null);

        // get current network metrics
        this.fixAgeGuard = NetworkTypeUtil.resolveNetworkCategory(getApplicationContext(), networkType);
        // netStatus and connectionCode receive the same value.
        netStatus = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkType);
        this.serverName = NetworkTypeUtil.getNetworkOperatorLabel(getApplicationContext());
        connectionCode = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkType);

        if (netStatus == -1) {
            DownloadTask.maxThreads = 16;
        }
        // The counter is decremented only while positive, so it never goes below 0.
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

        collectReport(false);

        // initial network stats
        this.config = new MeasurementResult();
        this.config.setDownloadRate(NetworkTypeUtil.getFallbackNetworkTypeCode(this, networkType));
        this.config.setUploadRate(NetworkTypeUtil.getDataNetworkTypeCode(this, networkType));
        this.config.setLatency(NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType));
        this.config.setJitter(NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
        this.config.setPacketLoss(NetworkTypeUtil.getRawNetworkType(this));
        this.config.setActive(BradeTecApp.activeState);

        this.downloadSpeedText = "";
        this.errorText = "";
        this.isLocationOn = false;
        this.isConnected = false;
        this.adLoaded = false;
        this.isServerReady = false;
        this.downloadDurationMs = -1;
        this.sampleCount = -1;

        serverHandler = new ProgressUpdater(100, 15, this);

        // start test
        runPingTest();
    }

    private void addResultsToJson() {
        // If a put fails, the keys written before it are kept and the rest are skipped.
        if (this.deviceInfo != null) {
            try {
                this.deviceInfo.put("320", this.downloadThreadCount);
                this.deviceInfo.put("321", this.testMode);
                this.deviceInfo.put("dtl", this.downloadDurationMs);
                this.deviceInfo.put("utl", this.sampleCount);
                // The value is scaled by 1000 and truncated; for example, a lastRate of 12.3456 is
                // stored as 12345.
                this.deviceInfo.put("dl_old", Double.valueOf(DownloadTask.lastRate * Math.pow(10, 3)).intValue());
                this.deviceInfo.put("ul_old", Double.valueOf(UploadWorker.speedSum * Math.pow(10, 3)).intValue());
            } catch (JSONException ignored) {

            }
        }
    }

    private void runPingTest() {
        Runnable pingRunner = new Runnable() {
            @Override
            public void run() {

                SocketLatencyProbe.cancelled = false;
                // Despite the name, this holds milliseconds, matching the currentTimeMillis
                // comparison below.
                long startNanos = System.currentTimeMillis();

                // reset progress
                postDoubleValue("mode", 0);
                postDoubleValue("angle", 0.0);
                postInfoText("speed_indicator", "0");
                postInfoText("speed_indicator_circle", "0");

                postText("pingTxt", "<big>...</big> " + getResources().getString(R.string.msTxt));
                postText("jitterTxt", "<big>...</big> " + getResources().getString(R.string.msTxt));

                List params = getAvailableServers(false);
                SocketLatencyProbe probe = new SocketLatencyProbe(params, fixAgeGuard, getApplicationContext());

                // run() executes on this thread. The loop afterwards waits only while the probe
                // still reports running, for at most SocketLatencyProbe.port ms counted from
                // startNanos.
                probe.run();
                while (probe.running && System.currentTimeMillis() - startNanos < SocketLatencyProbe.port) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException e) {
                    }
                }

                // If the probe was cancelled, the chain stops here and onTestFinished is never
                // reached.
                if (!SocketLatencyProbe.cancelled) {
                    // A negative minimum latency means the ping failed.
                    if (SocketLatencyProbe.LatencyStats.getMinLatency() >= 0) {
                        isRunning = true;

                        // show results
                        postIntProgress("progress", 100);
                        logItemVariantEvent("t_ping", 1);
                        postText("value_txt", Long.valueOf(SocketLatencyProbe.LatencyStats.getMinLatency()).toString());
                        postText("pingTxt", "<big>" + Long.valueOf(SocketLatencyProbe.LatencyStats.getMinLatency()).toString() + "</big> " + getResources().getString(R.string.msTxt));
                        postText("jitterTxt", "<big>" + Long.valueOf(SocketLatencyProbe.LatencyStats.getBestJitter()).toString() + "</big> " + getResources().getString(R.string.msTxt));
                        // maxConnections holds the ping in ms and errorCount holds the jitter in
                        // ms; the upload thread sizing and the submissions read them as such.
                        maxConnections = (int) SocketLatencyProbe.LatencyStats.getMinLatency();
                        errorCount = (int) SocketLatencyProbe.LatencyStats.getBestJitter();
                        NetworkInfoCollector.appendLog(MainActivity.this, "PING/JITTER: " + MainActivity.this.maxConnections + "/" + MainActivity.this.errorCount + MainActivity.this.getResources().getString(R.string.msTxt), "fp_other_logfile.txt");
                    } else {
                        isRunning = true;
                        postIntProgress("progress", 100);
                        logItemVariantEvent("t_ping_err", 1);
                        postText("pingTxt", "<big>-</big>");
                        postText("jitterTxt", "<big>-</big>");
                        // -2 is used instead of -1 so that onTestFinished still treats the ping
                        // phase as completed.
                        maxConnections = -2;
                        errorCount = -1;
                        NetworkInfoCollector.appendLog(MainActivity.this, "PING/JITTER: " + MainActivity.this.maxConnections + "/" + MainActivity.this.errorCount + MainActivity.this.getResources().getString(R.string.msTxt), "fp_other_logfile.txt");
                    }

                    SocketLatencyProbe.LatencyStats.setCancelled(true);

                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException ex) {

                    }

                    postHeaderText("fire_msg", "show");

                    // With fastMode the order is upload then download; otherwise download runs
                    // first and upload ends the chain. When the run is no longer pending, results
                    // are sent only if debugFlag is set.
                    if (BradeTecApp.pendingUpload) {
                        if (fastMode) {
                            runUploadTest();
                        } else {
                            runSpeedTest();
                        }
                    } else {
                        if (BradeTecApp.debugFlag) onTestFinished(true);
                    }
                }
            }// Runnable()
        };

        Thread thread = new Thread(pingRunner);
        thread.start();
    }

    private void runUploadTest() {
        Runnable uploadRunner = new Runnable() {
            @Override
            public void run() {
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
                    ServerNode node = MainActivity.this.pickServer(MainActivity.this.testMode);
                    if (node != null && !TextUtils.isEmpty(node.getEndpoint().getAddress())) {
                        UploadWorker worker = new UploadWorker(node, MainActivity.this.testMode + 1, MainActivity.this.getApplicationContext(), 0);
                        workers.add(worker);
                        callables.add(new Thread(worker));
                        callables.get(callables.size() - 1).start();
                        MainActivity.this.testMode++;
                    }

                }

                double startNanos = System.nanoTime();

                // wait up to 15 s for the first bytes
                while (UploadWorker.bytesSent == 0 && System.nanoTime() - startNanos < Math.pow(10, 9) * 15) {
                    try {
                        UploadWorker.resetStats();
                        Thread.sleep(100);
                    } catch (final InterruptedException e) {
                    }
                }

                // If nothing was sent within 15 s, measuring is skipped and the result below is
                // reported as an upload error.
                if (UploadWorker.bytesSent > 0) {
                    UploadWorker.resetStats();

                    // This counts the correction steps applied after warmup. At 250 ms per loop,
                    // 10 steps spread the snapshot removal over about 2.5 s.
                    int d = 10;

                    // do measurement until finish time reached
                    while (UploadWorker.isActive()) {
                        try {
                            Thread.sleep(250);
                        } catch (final InterruptedException e) {
                        }
                        // This estimates the data in flight from the current rate and the ping,
                        // with the ping capped at 100 ms and 20 ms used when it is unknown or
                        // failed. For example, 100 Mbit/s with a 20 ms ping gives
                        // 100*1000/8*20/1024 ≈ 244.1.
                        UploadWorker.averageSpeed = UploadWorker.speedMax * Math.pow(10, 3) / 8.0 * Math.min(maxConnections <= 0 ? 20 : maxConnections, 100) / 1024.0;
                        // The target is the base thread count plus one thread per bufferKb of that
                        // estimate, never more than maxThreads in total. For example, with
                        // threadCount 4, maxThreads 64, bufferKb 32 and an estimate of 244.1, the
                        // target is 4+7 = 11.
                        UploadWorker.sampleCount = UploadWorker.threadCount + Math.min((int) Math.floor(UploadWorker.averageSpeed / UploadWorker.bufferKb), UploadWorker.maxThreads - UploadWorker.threadCount);

                        // increase threads based on measured speed
                        if (UploadWorker.sampleCount > MainActivity.this.testMode) {
                            // This is the number of extra workers needed to reach the target.
                            // Workers are only ever added here, never removed.
                            UploadWorker.errorCount = UploadWorker.sampleCount - MainActivity.this.testMode;

                            for (int i = 0; i < UploadWorker.errorCount; i++) {
                                ServerNode node = MainActivity.this.pickServer(MainActivity.this.testMode);
                                if (node != null && !TextUtils.isEmpty(node.getEndpoint().getAddress())) {
                                    UploadWorker worker = new UploadWorker(node, MainActivity.this.testMode + 1, MainActivity.this.getApplicationContext(), 0);
                                    workers.add(worker);
                                    callables.add(new Thread(worker));
                                    callables.get(callables.size() - 1).start();
                                    MainActivity.this.testMode++;
                                }
                            }
                        }

                        // calculate both speeds
                        UploadWorker.speedSum = UploadWorker.bytesSent * 8L / (System.nanoTime() - UploadWorker.startNanos) * Math.pow(10, 3);

                        // After warmup, each of the first 10 passes removes a tenth of the warmup
                        // snapshot's bytes and moves the window start forward by a tenth of its
                        // time, so the warmup traffic leaves the rate gradually.
                        if (isServerReady && d > 0) {
                            d--;

                            UploadWorker.bytesWritten -= UploadWorker.lastBytesSent / 10L;
                            UploadWorker.lastStartNanos += UploadWorker.snapshotElapsed / 10.0;

                            double time1 = (System.nanoTime() - UploadWorker.startNanos) / Math.pow(10, 9);
                            double time2 = (System.nanoTime() - UploadWorker.lastStartNanos) / Math.pow(10, 9);

                            // speedMax is in Mbit/s (bits per ns × 1000). It is the rate over the
                            // window after warmup and becomes the reported upload result.
                            UploadWorker.speedMax = UploadWorker.bytesWritten * 8L / (System.nanoTime() - UploadWorker.lastStartNanos) * Math.pow(10, 3);
                            if (BradeTecApp.verboseLogging)
                                Log.e("speed comp", "speed comp old: " + TextUtilities.roundTo(UploadWorker.speedSum, 2) + " new: " + TextUtilities.roundTo(UploadWorker.speedMax, 2) + " window (corr): " + TextUtilities.roundTo(time2, 2) + "/" + TextUtilities.roundTo(time1, 2) + " s");
                        } else {
                            // normal calculation
                            double time1 = (System.nanoTime() - UploadWorker.startNanos) / Math.pow(10, 9);
                            double time2 = (System.nanoTime() - UploadWorker.lastStartNanos) / Math.pow(10, 9);

                            UploadWorker.speedMax = UploadWorker.bytesWritten * 8L / (System.nanoTime() - UploadWorker.lastStartNanos) * Math.pow(10, 3);
                            if (BradeTecApp.verboseLogging)
                                Log.e("speed comp", "speed comp old: " + TextUtilities.roundTo(UploadWorker.speedSum, 2) + " new: " + TextUtilities.roundTo(UploadWorker.speedMax, 2) + " window: " + TextUtilities.roundTo(time2, 2) + "/" + TextUtilities.roundTo(time1, 2) + " s");
                        }

                        isConnected = true;

                        // end of warmup
                        if (!isServerReady && UploadWorker.isTimedOut()) {
                            UploadWorker.recordSnapshot();
                            isServerReady = true;
                        }

                        if (BradeTecApp.verboseLogging)
                            Log.e("upload", ">>> threads: " + MainActivity.this.testMode + ", target threads: " + UploadWorker.sampleCount + ", warmup: " + !isServerReady);
                    }
                }

                finishAllWorkers(workers);

                if (BradeTecApp.verboseLogging) Log.e("socket upload", "socket upload MAIN finished");

                // The result is recorded only if the phase was not stopped from outside, or when
                // debugFlag is set.
                if (!UploadWorker.stopRequested || BradeTecApp.debugFlag) {
                    // This is the upload length in ms; for example, 9.5e9 ns elapsed gives 9500.
                    sampleCount = (int) ((System.nanoTime() - UploadWorker.startNanos) / Math.pow(10, 6));
                    errorText = "t: " + testMode + " | " + TextUtilities.roundTo(UploadWorker.speedSum, 2);
                    // The Mbit/s text always uses a comma as the decimal separator whatever the
                    // locale; for example, 12.5 is shown as "12,50".
                    DecimalFormat df = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator(',');
                    df.setDecimalFormatSymbols(symbols);

                    // results
                    final NumberFormat formatter = new DecimalFormat("#");
                    // Converts Mbit/s to kbit/s; for example, 12.5 Mbit/s gives 12500, which is
                    // stored as uploadKbps.
                    double speed = UploadWorker.speedMax * Math.pow(10, 3);
                    uploadKbps = Double.valueOf(speed).intValue();

                    double speedMbps = speed / 1000.0;

                    if (UploadWorker.bytesSent > 0) {
                        isFinished = true;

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
                        isFinished = true;
                        logItemVariantEvent("t_upload_err", 1);
                        postText("uploadTxt", "<big>-</big>");
                        // The upload result is 0 rather than -1, so a failed upload still counts
                        // as completed for submission.
                        uploadKbps = 0;
                        uploadBytes = UploadWorker.bytesSent;

                        NetworkInfoCollector.appendLog(MainActivity.this, "UPLOAD: " + uploadKbps + " " + getResources().getString(R.string.mbpsTxt), "fp_other_logfile.txt");
                    }

                    UploadWorker.stopRequested = true;

                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException ex) {

                    }

                    postText("debugInfoTxt1", " ");

                    if (BradeTecApp.pendingUpload) {
                        if (fastMode) {
                            runSpeedTest();
                        } else {
                            onTestFinished(false);
                        }
                    } else {
                        if (BradeTecApp.debugFlag) {
                            NetworkInfoCollector.appendLog(getApplicationContext(), "--- TEST MINIMIZED, UPLOAD LENGTH: " + sampleCount + " ms ---", "fp_other_logfile.txt");
                            // On the minimized path, results are sent only if the upload lasted at
                            // least warmup plus crowd time; with the defaults of 2+5 s that is
                            // 7000 ms.
                            int secondsLimit = PrefsHelper.getIntOrDefault(getApplicationContext(), "user_warmup_ul", 2) + PrefsHelper.getIntOrDefault(getApplicationContext(), "crowd_time_ul", 5);
                            if (sampleCount >= secondsLimit * 1000) {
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
}
