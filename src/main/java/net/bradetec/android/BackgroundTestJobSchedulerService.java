/*
 * Runs one scheduled background speed test as a JobService. onStartJob checks preferences,
 * connectivity, network category and screen state, starts the location lookups and then
 * fetchConfig, whose ConfigFetchTask loads init and server data off the main thread.
 * ServerSelectTask pings and ranks servers, and if any server is reachable, startTest runs the
 * latency, download and upload phases one after another, each on a new thread. Each phase hands
 * over only while backgroundActive is set and neither the app-working nor the force-stop
 * preference is set. submitTestResults posts resultJson, and ResultsUploadTask finishes the job.
 * Location callbacks, the telephony listener and the phase threads all read and write the same
 * instance fields.
 */
package net.bradetec.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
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

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import usage.UsageTracker;

/**
 * Per-run state lives in the instance fields below. The transfer and latency settings live in
 * static fields of DownloadTask, UploadWorker and LatencyTest, so each run resets them in
 * startTest before it uses them.
 */
@TargetApi(21)
@SuppressLint("SpecifyJobSchedulerIdRange")
public class BackgroundTestJobSchedulerService extends JobService{
    /**
     * Kept from onStartJob so that the AsyncTasks and phase threads can call jobFinished with the
     * same parameters long after onStartJob has returned.
     */
    private JobParameters jobParameters;

    /**
     * Set to 0 when the servers came from a fresh config response and to 1 when they were parsed
     * from the server data cached in preferences. It is written to the result as key "83".
     */
    private int fallbackStatus = 0;

    /**
     * Holds ServerNode entries filled by BradetecApi.parseServers. ServerSelectTask sorts it in
     * place and sets each node's reachability, and selectServer then picks from it.
     */
    private ArrayList servers = new ArrayList();

    /**
     * All three are set to "-" when the init request fails. When the config response succeeds, its
     * own values replace whatever the init response gave.
     */
    private String isp;
    private String organization;
    private String clientIp;

    /**
     * Set only in submitTestResults. collectDeviceInfo copies whatever it holds at that moment
     * into key "70".
     */
    private String localAddress;
    private String configResponse;
    /**
     * Static, so it is shared by every instance. startTest sets it, and submitTestResults or the
     * limited-connection exit clear it. CPU samples are only counted while it is true, and the
     * latency phase checks it before handing over.
     */
    static boolean backgroundActive;

    /**
     * Replaced on every onStartJob call. Its last-seen signal and service-state values feed
     * collectCellInfo and collectDeviceInfo.
     */
    public CellStateListener cellListener;

    /**
     * Time the current-location request was issued. The success callback subtracts it to get
     * fixDelayMs.
     */
    private static long lastLocationRequestMillis;

    /**
     * Milliseconds from request to fix. The last-known-location callback sets it to 0, and the
     * fallback path measures it from FallbackLocationTask.startMillis.
     */
    long fixDelayMs = 0L;
    /**
     * Filled by locationProviderCodeFor (0 to 7) or passed through from LocationFixer.
     */
    int locationProviderCode = 0;

    /**
     * 91 and 181 lie outside the valid latitude and longitude ranges. ConfigFetchTask polls until
     * either value changes, and the defaults are used as the no-fix marker throughout.
     */
    double latitude = 91.0;
    double longitude = 181.0;
    double accuracy = 0.0;

    /**
     * The values -999 and -1 mark altitude, speed and fix age as unknown. requestLocation resets
     * the three speed and age fields to -1 before each lookup.
     */
    double altitude = -999.0;
    double speedKmh = -1.0;
    double speedAccuracyKmh = -1.0;
    double fixAgeSeconds = -1.0;
    /**
     * Every writer stores an age in seconds here. The only exception is onNoFix, which stores -1.
     */
    double locationAgeSeconds = -1.0;

    /**
     * -3 means no lookup result yet, 2 means last known location, -1 means fresh current location,
     * 1 or 0 means a fallback fix from cache or fresh, and -2 means the fallback found no fix.
     */
    int locationMethod = -3;
    /**
     * -1 means unset, 0 or 1 comes from the fix, and -2 is set when the fallback finds no fix.
     */
    int mockLocation = -1;

    /**
     * Reset to 0 at the start of every collectDeviceInfo call and only passed on to
     * NetworkInfoCollector.
     */
    private int cellPrimary = 0;
    private int cellSecondary = 0;

    /**
     * CPU usage in percent. startCPU is the value at startTest, networkCPU is taken at each
     * collectDeviceInfo, and cpuLoadSum divided by cpuLoadSamples gives the average written as key
     * "44".
     */
    private int networkCPU = 0;
    private int startCPU = 0;
    private int cpuLoadSum = 0;
    private int cpuLoadSamples = 0;

    /**
     * Per phase, false until the warmup snapshot is recorded. Once true, the next ten rate rounds
     * remove the warmup share.
     */
    private boolean downloadWarmupRecorded;
    private boolean uploadWarmupRecorded;

    private long startTimeSeconds;

    /**
     * -1 means the phase did not complete. latency is -2 when the probe found no positive minimum.
     * submitTestResults posts the measurement only when none of latency, downloadSpeed and
     * uploadSpeed is -1.
     */
    private int downloadSpeed;
    private int uploadSpeed;
    private int latency;
    private int jitter;

    /**
     * Each counts the transfer threads started in its phase and is also the rotating index given
     * to selectServer. Both are written as keys "320" and "321".
     */
    private int downloadServerIndex;
    private int uploadServerIndex;

    /**
     * Increased each time selectServer resolves the chosen host to an IPv6 address. Key "69" is
     * true when it is above zero.
     */
    private int ipv6Count = 0;

    /**
     * Replaced by collectDeviceInfo. The location callbacks write into whichever object is current
     * when they run, so a late fix still reaches the JSON that gets submitted.
     */
    JSONObject resultJson = new JSONObject();

    /**
     * Connection type codes from the init response. startTest ends the run without testing when
     * connectionType is among them.
     */
    private ArrayList limitedNetworkTypes = new ArrayList();

    /**
     * Both ports come from the same getPort call on the init response.
     */
    private int portPrimary = 0;
    private int portSecondary = 0;

    /**
     * networkCategory is passed to LatencyTest. A networkTypeCode of -1 lowers the download thread
     * cap to 16. connectionType is taken once at start and never refreshed.
     */
    private int networkCategory;
    private int networkTypeCode;
    private String operatorLabel;
    private int connectionType;

    /**
     * -1 until the phase completes, then the phase's elapsed time in ms.
     */
    private int downloadTimeMs;
    private int uploadTimeMs;

    /**
     * startNetworkInfo holds network type codes captured in startTest and is written under the
     * "b_" prefix. endNetworkInfo holds the same codes taken at submit time under "a_", so a
     * network change during the test shows up in the result.
     */
    private MeasurementResult endNetworkInfo = new MeasurementResult();
    private MeasurementResult startNetworkInfo = new MeasurementResult();


    /**
     * Only set when Play services are available. Otherwise requestLocation is never called and
     * LocationFixer is used.
     */
    private FusedLocationProviderClient locationClient;
    private InstallReferrerClient referrerClient;

    /**
     * Set by the CellInfoCallback on the main executor after an asynchronous request. A
     * collectDeviceInfo call may therefore see null, or the list from an earlier request.
     */
    private List cellInfoList = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Unregisters the telephony listener that onStartJob registered, so it stops receiving
     * callbacks after the service is gone.
     */
    @Override
    public void onDestroy() {
        if (cellListener != null) {
            NetworkInfoCollector.getTelephonyManager(this).listen(cellListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    /**
     * Returning true tells JobScheduler that work continues asynchronously. Every branch that ends
     * at once calls jobFinished itself. The force-stop flag is cleared first so that a stop left
     * from an earlier job does not abort this one.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        PrefsHelper.setBgTestForceStop(this, false);
        jobParameters = params;

        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(this);
        // Unregisters any earlier listener before replacing it, so only one listener receives
        // events.
        if (cellListener != null) {
            telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
        }
        cellListener = new CellStateListener();

        // Display-info events are only requested on Android R and later, and only when
        // READ_PHONE_STATE is granted.
        int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                events |= PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
            }
        }
        telephonyManager.listen(cellListener, events);

        // Outer gate: the privacy dialog has been shown, crowd testing is on and the interval is
        // positive. If it fails, background tests are cancelled and the job ends without
        // scheduling the mesh job.
        if (PrefsHelper.getPrivacyPolicyDialogShown(this) && PrefsHelper.getCrowdTestingNew(this) && PrefsHelper.getCrowdInterval(this) > 0) {
            // The referrer is looked up only while no utm source is stored.
            if (TextUtils.isEmpty(PrefsHelper.getInstallUtmSource(this))) {
                fetchReferrer();
            }

            // The network type is read into a throwaway JSON object and is only used for the
            // category checks below.
            String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);
            JSONObject tmComJSON = new JSONObject();
            int networkType = NetworkInfoCollector.collectCellInfo(this, tmComJSON,
                    cellPrimary, cellSecondary, cellListener != null ? cellListener.cellSignal : null, null, simMccMnc, cellListener != null ? cellListener.cellSignals : null);

            // Besides the scheduler, app-working, force-stop and connectivity checks, the crowd
            // net type must match. 1 accepts any network, 2 requires category 1, and 3 accepts
            // category 2 or 3. For example, net type 2 on a category 3 network fails every clause.
            if (PrefsHelper.getTestSchedulerEnabled(this) == false &&
                    !PrefsHelper.getAppIsWorking(this) &&
                    !PrefsHelper.getBgTestForceStop(this) &&
                    NetworkTypeUtil.isNetworkConnected(this) &&
                    (PrefsHelper.getCrowdNetType(this) == 1 ||
                            NetworkTypeUtil.resolveNetworkCategory(this, networkType) == 1 && PrefsHelper.getCrowdNetType(this) == 2 ||
                            NetworkTypeUtil.resolveNetworkCategory(this, networkType) == 2 && PrefsHelper.getCrowdNetType(this) == 3 ||
                            NetworkTypeUtil.resolveNetworkCategory(this, networkType) == 3 && PrefsHelper.getCrowdNetType(this) == 3)) {
                // Crowd state 1 runs regardless of the screen, 2 only with the screen on, and 3
                // only with it off.
                if((PrefsHelper.getCrowdState(this) == 1) ||
                        (NetworkInfoCollector.isScreenOn(this) && PrefsHelper.getCrowdState(this) == 2) ||
                        (!NetworkInfoCollector.isScreenOn(this) && PrefsHelper.getCrowdState(this) == 3)){
                    NetworkInfoCollector.appendLog(this, "background test - started", "fp_background_tests_logfile.txt");

                    // Without Play services, location comes only from LocationFixer. fetchConfig
                    // starts right away in both cases; ConfigFetchTask then waits up to 2 s for a
                    // fix.
                    if (isPlayServicesAvailable()) {
                        locationClient = LocationServices.getFusedLocationProviderClient(this);
                        requestLocation();
                    } else {
                        startLocationFallback();
                    }

                    fetchConfig();
                } else {
                    NetworkInfoCollector.appendLog(this, "background test - net/state failed or app working", "fp_background_tests_logfile.txt");

                    // A failed state check ends this job and schedules the mesh job instead of the
                    // next background test.
                    BradeTecApp.cancelBackgroundTests();
                    BradeTecApp.scheduleMeshJob();
                    jobFinished(jobParameters, false);
                }
            } else {
                NetworkInfoCollector.appendLog(this, "background test - net/state failed or app working", "fp_background_tests_logfile.txt");

                BradeTecApp.cancelBackgroundTests();
                BradeTecApp.scheduleMeshJob();
                jobFinished(jobParameters, false);
            }

        } else {
            BradeTecApp.cancelBackgroundTests();
            jobFinished(jobParameters, false);
        }

        return true;
    }

    /**
     * Sets the force-stop flag that the config and phase loops poll. Returning false asks
     * JobScheduler not to reschedule this job. The stop reason is only logged on S and later,
     * where getStopReason exists.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            NetworkInfoCollector.appendLog(this, "background test - stop job ", "fp_background_tests_logfile.txt");
        } else {
            NetworkInfoCollector.appendLog(this, "background test - stop job for reason: " + params.getStopReason(), "fp_background_tests_logfile.txt");
        }
        PrefsHelper.setBgTestForceStop(this, true);
        return false;
    }

    /**
     * Re-checks connectivity and both flags before any network traffic. On failure it logs,
     * schedules the next interval job and finishes.
     */
    private void fetchConfig(){
        if(NetworkTypeUtil.isNetworkConnected(this) &&
                !PrefsHelper.getAppIsWorking(this) &&
                !PrefsHelper.getBgTestForceStop(this)){
            ConfigFetchTask configFetchTask = new ConfigFetchTask(this);
            configFetchTask.execute();
        } else {
            NetworkInfoCollector.appendLog(this, "background test - no connection device", "fp_background_tests_logfile.txt");

            BradeTecApp.cancelBackgroundTests();
            BradeTecApp.scheduleBackgroundTestJobInterval();
            jobFinished(jobParameters, false);
        }
    }

    /**
     * ServerSelectTask reports through this on the main thread, with Integer 1 when at least one
     * server is reachable and 0 otherwise.
     */
    public interface ResultCallback {
        void onResult(Object object);
    }

    /**
     * Holds the service weakly. If the service has been collected, doInBackground skips all work
     * and onPostExecute starts nothing.
     */
    private static class ConfigFetchTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<BackgroundTestJobSchedulerService> serviceRef;

        public ConfigFetchTask(BackgroundTestJobSchedulerService parent) {
            super();
            serviceRef = new WeakReference<>(parent);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This local holds the app config; the field service.configResponse receives the init
            // response instead.
            String initResponse = null;
            String configResponse = null;
            double lonDefault = 181.0;
            double latDefault = 91.0;

            if(serviceRef!=null) {
                BackgroundTestJobSchedulerService service = serviceRef.get();
                if(service!=null) {
                    // Both requests run only while connected. Otherwise both responses stay null
                    // and the fallbacks below apply.
                    if(NetworkTypeUtil.isNetworkConnected(service)) {
                        initResponse = BradetecApi.fetchInit(BradetecApi.primaryApiUrl, NetworkInfoCollector.getCountryOrLanguage(service), NetworkInfoCollector.getVersionCode(service), NetworkInfoCollector.getPackageName(service), NetworkInfoCollector.getDeviceId(service));
                        configResponse = BradetecApi.fetchServerList(NetworkInfoCollector.getVersionCode(service), NetworkInfoCollector.getPackageName(service));
                    }
                    // A null response or the literal "error" counts as failure. Only ISP,
                    // organization and IP are filled then, and the stored preferences keep their
                    // previous values.
                    if(initResponse == null || initResponse.equals("error")){
                        service.isp = "-";
                        service.organization = "-";
                        service.clientIp = "-";

                    } else {
                        service.configResponse = initResponse;
                        service.isp = BradetecApi.getIsp(initResponse);
                        service.organization = BradetecApi.getOrg(initResponse);
                        service.clientIp = BradetecApi.getIp(initResponse);

                        // These preference values drive later runs. startTest reads the crowd time
                        // and warmup values written here, and onStartJob reads the crowd interval,
                        // net type and state.
                        PrefsHelper.setMeshInterval(service, BradetecApi.getMeshInterval(initResponse));
                        PrefsHelper.setMeshThreshold(service, BradetecApi.getMeshThreshold(initResponse));
                        PrefsHelper.setMeshFixInterval(service, BradetecApi.getMeshFixInterval(initResponse));

                        PrefsHelper.setCrowdInterval(service, BradetecApi.getCrowdInterval(initResponse));
                        PrefsHelper.setCrowdNetType(service, BradetecApi.getCrowdNetType(initResponse));
                        PrefsHelper.setCrowdState(service, BradetecApi.getCrowdState(initResponse));

                        service.portPrimary = BradetecApi.getPort(initResponse);
                        service.portSecondary = BradetecApi.getPort(initResponse);

                        service.limitedNetworkTypes = BradetecApi.getBgLimits(initResponse);

                        PrefsHelper.setPostUrl(service, BradetecApi.getPostUrl(initResponse));
                        PrefsHelper.setPostKey(service, BradetecApi.getPostKey(initResponse));

                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(initResponse, "crowd_warmup_dl"), "crowd_warmup_dl");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(initResponse, "crowd_warmup_ul"), "crowd_warmup_ul");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(initResponse, "crowd_time_dl"), "crowd_time_dl");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(initResponse, "crowd_time_ul"), "crowd_time_ul");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(initResponse, "user_warmup_dl"), "user_warmup_dl");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(initResponse, "user_warmup_ul"), "user_warmup_ul");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(initResponse, "user_time_dl"), "user_time_dl");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(initResponse, "user_time_ul"), "user_time_ul");
                    }

                    double longitude = lonDefault;
                    double latitude = latDefault;

                    // i counts 200 ms sleeps up to 10, so the wait lasts at most 2 s. It stops as
                    // soon as either coordinate differs from its default.
                    int i = 0;

                    // Give the location request up to two seconds to deliver a fix
                    while ((service.longitude == lonDefault && service.latitude == latDefault) && i <10){
                        try{
                            Thread.sleep(200);
                        } catch(InterruptedException ex){
                        }
                        i++;
                    }

                    String simMccMnc = NetworkInfoCollector.getSimMccMnc(service, null);
                    JSONObject tmComJSON = new JSONObject();
                    int networkType = NetworkInfoCollector.collectCellInfo(service, tmComJSON,
                            service.cellPrimary, service.cellSecondary, service.cellListener != null ? service.cellListener.cellSignal : null, null,
                            simMccMnc, service.cellListener != null ? service.cellListener.cellSignals : null);

                    // The device position is used only when the category is neither 2 nor 3.
                    // Otherwise the 91/181 defaults are passed as the fallback argument below.
                    if(NetworkTypeUtil.resolveNetworkCategory(service, networkType) != 2 &&
                            NetworkTypeUtil.resolveNetworkCategory(service, networkType) != 3) {
                        longitude = service.longitude;
                        latitude = service.latitude;
                    }

                    double finalLongitude;
                    double finalLatitude;

                    // Without a usable config response, the service coordinates are used as they
                    // are, whatever the network category.
                    if (configResponse != null && !configResponse.equals("error")) {
                        finalLatitude = BradetecApi.getLocationLatitude(configResponse, latitude);
                        finalLongitude = BradetecApi.getLocationLongitude(configResponse, longitude);
                    } else {
                        finalLongitude = service.longitude;
                        finalLatitude = service.latitude;
                    }

                    // On success the servers are parsed from the fresh response and ISP, IP and
                    // organization are replaced by its values. Otherwise the server data cached in
                    // preferences is parsed and fallbackStatus becomes 1.
                    if (configResponse != null && !configResponse.equals("error")) {
                        BradetecApi.parseServers(service, configResponse, service.servers, finalLongitude, finalLatitude);
                        service.fallbackStatus = 0;
                        service.isp = BradetecApi.getIsp(configResponse);
                        service.clientIp = BradetecApi.getIp(configResponse);
                        service.organization = BradetecApi.getOrganization(configResponse);
                    } else {
                        if(service.servers != null) {
                            String bradeTecServerData = PrefsHelper.getBradetecServersData(service);

                            BradetecApi.parseServers(service, bradeTecServerData, service.servers, finalLongitude, finalLatitude);
                        }
                        service.fallbackStatus = 1;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread and chains server selection. A result of 1 starts the test,
            // and anything else schedules the next interval and finishes the job.
            if(serviceRef!=null) {
                BackgroundTestJobSchedulerService service = serviceRef.get();
                if (service != null) {
                    ServerSelectTask latencyTestTask = new ServerSelectTask(new ResultCallback() {
                        @Override
                        public void onResult(Object object) {
                            // equals(1) autoboxes 1 to Integer, so only an Integer result of 1
                            // passes.
                            if(object != null && object.equals(1)){
                                service.startTest();
                            } else {
                                NetworkInfoCollector.appendLog(service, "background test - no connection server", "fp_background_tests_logfile.txt");

                                BradeTecApp.cancelBackgroundTests();
                                BradeTecApp.scheduleBackgroundTestJobInterval();
                                service.jobFinished(service.jobParameters, false);
                            }
                        }
                    }, service);
                    latencyTestTask.execute();
                }
            }
        }
    }

    /**
     * Pings a subset of servers in parallel, re-sorts the list by the outcome, and returns 1 if
     * any server in the list is reachable.
     */
    private static class ServerSelectTask extends AsyncTask<Void, Void, Integer> {
        ResultCallback callback;

        private final WeakReference<BackgroundTestJobSchedulerService> serviceRef;

        public ServerSelectTask(ResultCallback callback, BackgroundTestJobSchedulerService parent) {
            super();
            this.callback = callback;
            serviceRef = new WeakReference<>(parent);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 0;
            if (serviceRef != null) {
                BackgroundTestJobSchedulerService service = serviceRef.get();
                if (service != null) {
                    // Static flag raised while servers are being pinged and lowered after the
                    // second sort.
                    BradeTecApp.serverCheckInProgress = true;
                    if(service.servers != null) {
                        // Every node is reset before pinging, so reachability and best ping from
                        // an earlier run do not carry over.
                        for (int i = 0; i < service.servers.size(); i++) {
                            ((ServerNode)service.servers.get(i)).setBestPing(99999D);
                            ((ServerNode)service.servers.get(i)).setReachable(false);
                        }
                    }
                    // First ordering: higher getPingResult first, with ties broken by shorter
                    // distance. The nodes to ping are taken from the head of this order.
                    Collections.sort(service.servers, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareServers((ServerNode) o1, (ServerNode) o2);
                        }

                        private int compareServers(ServerNode server1, ServerNode server2) {
                            int result = 0;
                            result = Double.compare(server2.getPingResult(), server1.getPingResult());
                            if (result == 0) {
                                result = Double.compare(server1.getDistanceKm(), server2.getDistanceKm());
                            }
                            return result;
                        }
                    });

                    int availableServers = service.servers.size();

                    // Usually at most 10 servers are pinged, but if more than 10 have a ping
                    // result of 1, all of that count are pinged. Example: 25 servers with 12 such
                    // nodes gives 12, and 25 with 3 gives 10.
                    int serversToTest = 10;
                    List testServers = new ArrayList();
                    List testServersThreads = new ArrayList();

                    if (availableServers > serversToTest) {
                        availableServers = serversToTest;
                    }

                    int previousServers = service.countAssignedServers();

                    if (previousServers > serversToTest) {
                        availableServers = previousServers;
                    }

                    // One ServerPingTask per chosen node, each on its own thread. All threads are
                    // started before the wait below.
                    for (int i = 0; i < availableServers; i++) {
                        testServers.add(new ServerPingTask(((ServerNode)service.servers.get(i)), service));
                        testServersThreads.add(new Thread((Runnable) testServers.get(testServers.size() - 1)));
                    }

                    for (int i = 0; i < testServersThreads.size(); i++) {
                        if (testServersThreads.get(i) != null) {
                            ((Thread) testServersThreads.get(i)).start();
                        }
                    }

                    // Polls every 100 ms until no task reports running or 3000 ms have passed.
                    // Threads still running after that are not waited for.
                    long timeA = System.currentTimeMillis();
                    long timeB = 0;
                    int maxWaitTime = 3000;

                    while (!service.allPingsDone(testServers) && timeB < maxWaitTime) {
                        try{
                            Thread.sleep(100);
                        } catch(InterruptedException ex){
                        }
                        timeB = System.currentTimeMillis() - timeA;
                    }

                    // Second ordering adds the measured best ping, so among nodes with equal ping
                    // result the fastest comes before the nearest.
                    Collections.sort(service.servers, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {

                            return compareServers((ServerNode) o1, (ServerNode) o2);

                        }

                        private int compareServers(ServerNode server1, ServerNode server2) {
                            int result = 0;
                            result = Double.compare(server2.getPingResult(), server1.getPingResult());
                            if (result == 0) {
                                result = Double.compare(server1.getBestPing(), server2.getBestPing());
                            }
                            if (result == 0) {
                                result = Double.compare(server1.getDistanceKm(), server2.getDistanceKm());
                            }
                            return result;
                        }
                    });

                    BradeTecApp.serverCheckInProgress = false;

                    if (BradeTecApp.verboseLogging) {
                        for (int i = 0; i < service.servers.size(); i++) {
                            ServerNode curServer = ((ServerNode)service.servers.get(i));

                            if (BradeTecApp.verboseLogging) {
                                Log.e("server", "server host: " + curServer.getEndpoint() + " dist: " + curServer.getDistanceKm() + " ping: " + curServer.getBestPing() + " assign: " + curServer.getPingResult());
                            }

                            if (i < 5) {
                                if (BradeTecApp.verboseLogging) {
                                    Log.e("TEST SERVER", "TEST SERVER: " + curServer.getCountry() + " " + curServer.getName());
                                }
                            }
                        }
                    }
                    // Counts reachable nodes across the whole list, not only those pinged this
                    // time.
                    int connectedServers = 0;

                    for (int i = 0; i < service.servers.size(); i++) {
                        if (((ServerNode)service.servers.get(i)).isReachable()) {
                            connectedServers = connectedServers + 1;
                        }
                    }
                    if(connectedServers > 0){
                        result = 1;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            callback.onResult(result);
        }
    }



    /**
     * Decides whether the fused provider or LocationFixer supplies the position in onStartJob.
     */
    private boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Starts two lookups: the last known location, which fills the fields at once if present, and
     * a fresh current-location request. Whichever callback runs later overwrites the fields. A
     * null result or a failure of the fresh request falls back to LocationFixer, but only while
     * a location permission is held. Without permission nothing is requested and the 91/181
     * defaults stay.
     */
    private void requestLocation() {
        boolean locationOk = false;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationOk = true;
        }

        // Cleared before each lookup so that values from an earlier run are not reported if no
        // last location arrives.
        fixAgeSeconds = -1D;
        speedKmh = -1D;
        speedAccuracyKmh = -1D;

        if (locationOk && locationClient != null) {
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener() {
                public void handleLocation(Location location) {
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        accuracy = location.getAccuracy();
                        // Age from the elapsed-realtime clock, nanoseconds divided by 1e9. A 3 000
                        // 000 000 ns difference gives 3.0 s.
                        locationAgeSeconds = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000D;
                        altitude = location.getAltitude();
                        locationProviderCode = locationProviderCodeFor(location.getProvider());
                        locationMethod = 2;
                        mockLocation = location.isFromMockProvider() ? 1 : 0;

                        fixAgeSeconds = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000D;

                        // Speed is only trusted for fixes younger than a minute
                        if (fixAgeSeconds < 60D) {
                            // m/s times 3.6 gives km/h, so 10 m/s becomes 36 km/h. Speed accuracy
                            // exists only from Android O.
                            speedKmh = location.getSpeed() * 3.6D;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                speedAccuracyKmh = location.getSpeedAccuracyMetersPerSecond() * 3.6D;
                            }
                        } else {
                            speedKmh = -1D;
                            speedAccuracyKmh = -1D;
                        }
                        // A cached fix involves no waiting, so the delay is 0.
                        fixDelayMs = 0;

                        // Written straight into the current resultJson as well, because the fix
                        // can arrive after collectDeviceInfo built it.
                        if (resultJson != null) {
                            try {
                                resultJson.put("36", fixDelayMs);
                                resultJson.put("37", locationAgeSeconds);
                                resultJson.put("53", locationMethod);
                                resultJson.put("64", mockLocation);
                                resultJson.put("308", altitude);
                                resultJson.put("317", speedKmh);
                                resultJson.put("319", speedAccuracyKmh);
                                resultJson.put("37b", fixAgeSeconds);
                            } catch (JSONException ex) {
                            }
                        }
                        NetworkInfoCollector.appendLog(BackgroundTestJobSchedulerService.this, "background test - last location not null", "fp_background_tests_logfile.txt");
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    handleLocation((Location) result);
                }
            });

            // Waits up to 15 s for a fix at whatever precision the granted permission allows.
            CurrentLocationRequest req = new CurrentLocationRequest.Builder()
                    .setDurationMillis(15000L)
                    .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                    .build();

            lastLocationRequestMillis = System.currentTimeMillis();

            // This token never reports cancellation, so the request runs until its duration ends.
            locationClient.getCurrentLocation(req, new CancellationToken() {
                @Override
                public CancellationToken onCanceledRequested(OnTokenCanceledListener cancellationTokenListener) {
                    return null;
                }
                @Override
                public boolean isCancellationRequested() {
                    return false;
                }
            }).addOnSuccessListener(new OnSuccessListener() {
                public void handleLocation(Location location) {
                    NetworkInfoCollector.appendLog(BackgroundTestJobSchedulerService.this, "background test - location read", "fp_background_tests_logfile.txt");
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        accuracy = location.getAccuracy();
                        locationAgeSeconds = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000D;
                        altitude = location.getAltitude();
                        locationProviderCode = locationProviderCodeFor(location.getProvider());
                        // Only the current-location callback uses -1. Speed and fix age are not
                        // set here, so keys "317", "319" and "37b" keep what the last-location
                        // callback or the reset left.
                        locationMethod = -1;
                        mockLocation = location.isFromMockProvider() ? 1 : 0;

                        long now = System.currentTimeMillis();
                        // Example: a request at 1 000 ms and a fix at 4 200 ms give 3 200 ms.
                        fixDelayMs = now - lastLocationRequestMillis;

                        if (resultJson != null) {
                            try {
                                resultJson.put("36", fixDelayMs);
                                resultJson.put("37", locationAgeSeconds);
                                resultJson.put("53", locationMethod);
                                resultJson.put("64", mockLocation);
                                resultJson.put("308", altitude);
                                resultJson.put("317", speedKmh);
                                resultJson.put("319", speedAccuracyKmh);
                                resultJson.put("37b", fixAgeSeconds);
                            } catch (JSONException ex) {
                            }
                        }
                        NetworkInfoCollector.appendLog(BackgroundTestJobSchedulerService.this, "background test - location not null", "fp_background_tests_logfile.txt");
                    } else {
                        // A null fix means no current position, so LocationFixer is tried if a
                        // location permission is held.
                        if (ContextCompat.checkSelfPermission(BackgroundTestJobSchedulerService.this,
                                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(BackgroundTestJobSchedulerService.this,
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            startLocationFallback();
                        }
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    handleLocation((Location) result);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (ContextCompat.checkSelfPermission(BackgroundTestJobSchedulerService.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(BackgroundTestJobSchedulerService.this,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        startLocationFallback();
                    }
                }
            });
        } else {
            // No location client but a permission is held: go straight to LocationFixer.
            if (locationOk) {
                startLocationFallback();
            }
        }
    }

    /**
     * gps gives 1, network 2 and passive 3. For fused, the code depends on which system providers
     * are enabled: both give 4, GPS only 5, network only 6, neither 7. Any other provider gives 0.
     */
    private int locationProviderCodeFor(String provider) {
        if (provider.equals("gps")) return 1;
        else if (provider.equals("network")) return 2;
        else if (provider.equals("passive")) return 3;
        else if (provider.equals("fused")) {
            LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = false;
            boolean networkEnabled = false;
            if (locManager != null) {
                gpsEnabled = locManager.isProviderEnabled("gps");
                networkEnabled = locManager.isProviderEnabled("network");
            }
            if (gpsEnabled && networkEnabled) return 4;
            else if (gpsEnabled) return 5;
            else if (networkEnabled) return 6;
            else return 7;
        }
        return 0;
    }

    /**
     * Posts the LocationFixer request to the main looper, so it runs there whatever thread calls
     * this. fallbackStart is taken before posting, so fixDelayMs includes queue time. The
     * permission check is passed on as useCachedFallback.
     */
    private void startLocationFallback() {
        boolean canUseCached = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        long fallbackStart = System.currentTimeMillis();

        new Handler(Looper.getMainLooper()).post(
                new FallbackLocationTask(this, canUseCached, fallbackStart));
    }

    /**
     * Resets per-run state and the static transfer settings, takes the first device snapshot, then
     * starts the latency phase on its own thread. If the connection type is in
     * limitedNetworkTypes, no phase is started; a log line is written and the job ends.
     */
    private void startTest() {
        backgroundActive = true;
        // The upload packets are created once and reused until submitTestResults clears them.
        if (BradeTecApp.uploadPackets == null) {
            BradeTecApp.createUploadPackets();
        }
        // The CPU reading is scaled by 100 and rounded, so 0.237 gives 24.
        startCPU = Math.round(NetworkInfoCollector.getCpuUsage() * 100);
        networkCPU = 0;
        cpuLoadSum = 0;

        cpuLoadSamples = 0;

        // These values come from the preferences ConfigFetchTask wrote. The defaults apply when
        // none are stored: 11 s and 7 s of transfer and 2 s of warmup each.
        DownloadTask.durationSec = PrefsHelper.getIntOrDefault(this, "crowd_time_dl", 11);
        UploadWorker.durationSec = PrefsHelper.getIntOrDefault(this, "crowd_time_ul", 7);

        DownloadTask.warmupSec = PrefsHelper.getIntOrDefault(this, "crowd_warmup_dl", 2);
        UploadWorker.warmupSec = PrefsHelper.getIntOrDefault(this, "crowd_warmup_ul", 2);

        DownloadTask.maxThreads = 64;

        downloadSpeed = -1;
        uploadSpeed = -1;
        latency = -1;
        jitter = -1;

        startTimeSeconds = System.currentTimeMillis() / 1000;

        uploadServerIndex = 0;
        downloadServerIndex = 0;
        ipv6Count = 0;

        // Both transfer phases stay marked stopped until runDownloadTest and runUploadTest clear
        // their flags. A phase keeps its speed only if its flag is still false at the end.
        DownloadTask.stopped = true;
        UploadWorker.stopRequested = true;
        LatencyTest.cancelled = false;

        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);
        JSONObject tmComJSON = new JSONObject();
        int networkType = NetworkInfoCollector.collectCellInfo(this, tmComJSON,
                cellPrimary, cellSecondary, cellListener != null ? cellListener.cellSignal : null, null,
                simMccMnc, cellListener != null ? cellListener.cellSignals : null);

        networkCategory = NetworkTypeUtil.resolveNetworkCategory(getApplicationContext(), networkType);
        networkTypeCode = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkType);
        operatorLabel = NetworkTypeUtil.getNetworkOperatorLabel(getApplicationContext());

        // Uses the same call as networkTypeCode, but unlike networkTypeCode it is not recomputed
        // in submitTestResults.
        connectionType = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkType);

        if(networkTypeCode == -1){
            DownloadTask.maxThreads = 16;
        }

        // First device snapshot. It is replaced by the second one after the download phase.
        collectDeviceInfo(false);

        startNetworkInfo = new MeasurementResult();
        // The network type codes and the NR state at test start.
        startNetworkInfo.setFallbackNetworkTypeCode(NetworkTypeUtil.getFallbackNetworkTypeCode(this, networkType));
        startNetworkInfo.setDataNetworkTypeCode(NetworkTypeUtil.getDataNetworkTypeCode(this, networkType));
        startNetworkInfo.setActiveNetworkTypeCode(NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType));

        startNetworkInfo.setActiveNetworkInfoTypeCode(NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
        startNetworkInfo.setRawNetworkType(NetworkTypeUtil.getRawNetworkType(this));
        startNetworkInfo.setNrStateConnected(BradeTecApp.nrStateConnected);

        // Resets the warmup flags and timings so each phase starts clean.
        downloadWarmupRecorded = false;
        uploadWarmupRecorded = false;

        downloadTimeMs = -1;
        uploadTimeMs = -1;

        if(!isConnectionLimited(connectionType)){
            runLatencyTest();
        } else {
            NetworkInfoCollector.appendLog(this, "background test - limited, connection: " + connectionType, "fp_background_tests_logfile.txt");
            backgroundActive = false;
            BradeTecApp.cancelBackgroundTests();
            BradeTecApp.scheduleBackgroundTestJobInterval();
            jobFinished(jobParameters, false);
        }
    }

    /**
     * Linear scan of the integer codes. A null or empty list never limits.
     */
    private boolean isConnectionLimited(int connectionType) {
        boolean result = false;
        if (limitedNetworkTypes != null) {
            for (int i = 0; i < limitedNetworkTypes.size(); i++) {
                if ((int) limitedNetworkTypes.get(i) == connectionType) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Runs the latency probe on a new thread and samples CPU every 100 ms. Sampling continues
     * until the probe stops, testing is blocked or stopped, or LatencyTest.maxWaitMs has
     * passed since start. The download phase follows only if the probe was not cancelled and the
     * run is still active.
     */
    private void runLatencyTest(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LatencyTest.cancelled = false;
                long start = System.currentTimeMillis();

                // pickServers(false) returns three selections, which may repeat the same node.
                LatencyTest task = new LatencyTest(pickServers(false), networkCategory, getApplicationContext());
                // run() is called on this thread, so the sampling loop below only runs while the
                // task still reports running after run returns.
                task.run();

                while(task.running &&
                        !PrefsHelper.getAppIsWorking(BackgroundTestJobSchedulerService.this) &&
                        !PrefsHelper.getBgTestForceStop(BackgroundTestJobSchedulerService.this) &&
                        System.currentTimeMillis() - start < LatencyTest.maxWaitMs){
                    try{
                        // It only feeds the average; the networkCPU field is set in
                        // collectDeviceInfo.
                        int cpuSample = Math.round(NetworkInfoCollector.getCpuUsage() * 100);
                        if(backgroundActive) {
                            cpuLoadSum = cpuLoadSum + cpuSample;
                            cpuLoadSamples = cpuLoadSamples + 1;
                        }
                        Thread.sleep(100);
                    } catch(InterruptedException ex){
                    }
                }

                if(!LatencyTest.cancelled){

                    // The minimum latency is used only when positive. Otherwise latency becomes
                    // -2, which still lets the result be posted.
                    if(LatencyTest.LatencyStats.getMinLatency() > 0){
                        latency = (int)LatencyTest.LatencyStats.getMinLatency();
                        jitter = (int)LatencyTest.LatencyStats.getBestJitter();
                    } else {
                        latency = -2;
                        jitter = -1;
                    }

                    // The probe statistics are marked cancelled only after latency and jitter have
                    // been read from them.
                    LatencyTest.LatencyStats.setCancelled(true);
                    NetworkInfoCollector.appendLog(BackgroundTestJobSchedulerService.this, "background test - latency: " + latency, "fp_background_tests_logfile.txt");
                    if(backgroundActive &&
                            !PrefsHelper.getAppIsWorking(BackgroundTestJobSchedulerService.this) &&
                            !PrefsHelper.getBgTestForceStop(BackgroundTestJobSchedulerService.this)){
                        runDownloadTest();
                    } else {
                        BradeTecApp.cancelBackgroundTests();
                        BradeTecApp.scheduleBackgroundTestJobInterval();
                        jobFinished(jobParameters, false);
                    }
                }
                else{
                    BradeTecApp.cancelBackgroundTests();
                    BradeTecApp.scheduleBackgroundTestJobInterval();
                    jobFinished(jobParameters, false);
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Returns true for an empty list, so the wait loop in ServerSelectTask ends at once when no
     * task was created.
     */
    private boolean allPingsDone(List taskArray) {
        for (int i = 0; i < taskArray.size(); i++) {
            if (((ServerPingTask)taskArray.get(i)).running) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts above 2 are reduced modulo 3, so 7 becomes 1. Reachable nodes with a ping result of 1
     * are preferred, then any reachable node, and otherwise a new empty ServerNode. With two
     * preferred nodes, count 7 picks index 1 % 2 = 1.
     */
    private ServerNode selectServer(int cnt) {
        if (cnt > 2) {
            cnt = cnt % 3;
        }

        ArrayList connectedServers = new ArrayList();

        for (int i = 0; i < servers.size(); i++) {
            if (((ServerNode)servers.get(i)).isReachable()) {
                connectedServers.add((ServerNode)servers.get(i));
            }
        }

        ArrayList assignedServers = new ArrayList();

        if (connectedServers.size() > 0) {
            for (int i = 0; i < connectedServers.size(); i++) {
                if (((ServerNode)connectedServers.get(i)).getPingResult() == 1) {
                    assignedServers.add((ServerNode)connectedServers.get(i));
                }
            }
        }

        ServerNode result = new ServerNode();
        if (assignedServers.size() > 0) {
            result = ((ServerNode)assignedServers.get(cnt % assignedServers.size()));
        } else {
            if (connectedServers.size() > 0) {
                result = ((ServerNode)connectedServers.get(cnt % connectedServers.size()));
            }
        }

        // Every call resolves the host again and counts IPv6. A lookup failure is ignored and
        // leaves the count unchanged.
        try {
            InetAddress ip = InetAddress.getByName(result.getEndpoint().getHost());
            if (ip instanceof Inet6Address) {
                ipv6Count++;
            }
        } catch (Exception e) {

        }

        if (BradeTecApp.verboseLogging) {
            Log.e("SERVER", "SELECTED SERVER: " + result.getCountry() + " " + result.getName());
        }
        return result;
    }

    /**
     * Returns at most three nodes. With unique set, each index calls selectServer twice, once for
     * contains (which uses ServerNode equality) and once to add, so ipv6Count rises twice per
     * added node.
     */
    private ArrayList pickServers(boolean unique) {
        ArrayList uniqueServers = new ArrayList();
        for (int i = 0; i < 3; i++) {
            if(!unique || !uniqueServers.contains(selectServer(i))) {
                uniqueServers.add(selectServer(i));
            }
        }
        return uniqueServers;
    }

    /**
     * Download phase on its own thread. It starts DownloadTask.threadCount transfers and waits
     * up to 15 s for the first byte. Then, every 250 ms until the tasks stop or testing is blocked
     * or stopped, it samples CPU, grows the thread count and recomputes rates. It ends by storing
     * the speed and, after a 2 s pause, starting upload.
     */
    private void runDownloadTest(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DownloadTask.stopped = false;
                DownloadTask.resetStats();

                double startTime = 0;

                List downloadTasks = new ArrayList();

                List downloadThreads = new ArrayList();

                // The starting thread count comes from DownloadTask.threadCount. A node with an
                // empty host is skipped without advancing the index, so fewer threads than that
                // may start.
                for(int i = 0; i < DownloadTask.threadCount; i++){
                    ServerNode node = selectServer(downloadServerIndex);

                    if (node != null && !TextUtils.isEmpty(node.getEndpoint().getHost())) {
                        downloadTasks.add(new DownloadTask(node, downloadServerIndex + 1, getApplicationContext()));
                        downloadThreads.add(new Thread((Runnable) downloadTasks.get(downloadTasks.size() - 1)));
                        ((Thread)downloadThreads.get(downloadThreads.size() - 1)).start();

                        downloadServerIndex = downloadServerIndex + 1;
                    }
                }

                startTime = System.nanoTime();

                double firstBytesTimeoutNanos = 15 * Math.pow(10, 9);

                // Wait up to 15 s for the first bytes to arrive
                while (DownloadTask.bytesTotal == 0 && System.nanoTime() - startTime < firstBytesTimeoutNanos) {
                    try{
                        // The counters are reset on every poll and once more after data is seen,
                        // so the measurement starts after the first bytes.
                        DownloadTask.resetStats();
                        Thread.sleep(100);
                    } catch(InterruptedException ex){
                    }
                }

                if (DownloadTask.bytesTotal > 0) {
                    DownloadTask.resetStats();

                    // Ten rounds remove the warmup share, one tenth per round after the warmup
                    // snapshot is taken.
                    int finishCnt = 10;

                    while (DownloadTask.isInProgress() &&
                            !PrefsHelper.getAppIsWorking(BackgroundTestJobSchedulerService.this) &&
                            !PrefsHelper.getBgTestForceStop(BackgroundTestJobSchedulerService.this)) {
                        try{
                            Thread.sleep(250);
                        } catch(InterruptedException ex){
                        }
                        int cpuSample = Math.round(NetworkInfoCollector.getCpuUsage() * 100);
                        if(backgroundActive) {
                            cpuLoadSum = cpuLoadSum + cpuSample;
                            cpuLoadSamples = cpuLoadSamples + 1;
                        }

                        // Scale the number of threads with the bandwidth-delay product
                        DownloadTask.bandwidthDelayKb = (DownloadTask.measuredRate * Math.pow(10, 3)) / 8 * Math.min(latency <= 0 ? 20 : latency, 100) / 1024;
                        // rate is in Mbit/s, so rate × 1000 / 8 is kB/s, times latency in
                        // ms gives bytes, and /1024 gives KiB. Latency is capped at 100 ms, and 20
                        // ms is used when it is not positive. Example: 100 Mbit/s at 40 ms gives
                        // 12 500 × 40 / 1024 ≈ 488 KiB. With a 64 KiB window that adds floor(7.6)
                        // = 7 threads to threadCount, never more than maxThreads −
                        // threadCount.
                        DownloadTask.targetThreads = DownloadTask.threadCount + Math.min((int) Math.floor(DownloadTask.bandwidthDelayKb / DownloadTask.bufferKb), DownloadTask.maxThreads - DownloadTask.threadCount);

                        // downloadServerIndex counts the threads started so far. A target of 10
                        // with 4 running starts 6 more.
                        if (DownloadTask.targetThreads > downloadServerIndex) {
                            DownloadTask.threadsToAdd = DownloadTask.targetThreads - downloadServerIndex;
                            for (int i = 0; i < DownloadTask.threadsToAdd; i++) {
                                ServerNode node = selectServer(downloadServerIndex);

                                if (node != null && !TextUtils.isEmpty(node.getEndpoint().getHost())) {
                                    downloadTasks.add(new DownloadTask(node, downloadServerIndex + 1, getApplicationContext()));
                                    downloadThreads.add(new Thread((Runnable) downloadTasks.get(downloadTasks.size() - 1)));
                                    ((Thread)downloadThreads.get(downloadThreads.size() - 1)).start();

                                    downloadServerIndex = downloadServerIndex + 1;
                                }
                            }
                        }

                        // Bytes times 8 over elapsed nanoseconds times 1000 gives Mbit/s. For
                        // example, 50 000 000 bytes in 4e9 ns gives 0.1 bit per ns, which is 100
                        // Mbit/s.
                        DownloadTask.totalRate = (DownloadTask.bytesTotal * 8) / (System.nanoTime() - DownloadTask.startNanos) * Math.pow(10, 3);
                        // Example: a warmup of 20 MB over 2 s subtracts 2 MB and moves the start
                        // 0.2 s later in each of the ten rounds, until the whole warmup is
                        // excluded.
                        if (downloadWarmupRecorded && finishCnt > 0) {
                            // Remove the warmup share step by step over ten rounds
                            finishCnt = finishCnt - 1;
                            DownloadTask.measuredBytes -= DownloadTask.warmupBytes / 10;
                            DownloadTask.measureStartNanos += DownloadTask.warmupNanos / 10.0;
                            DownloadTask.measuredRate = (DownloadTask.measuredBytes * 8) / (System.nanoTime() - DownloadTask.measureStartNanos) * Math.pow(10, 3);
                        } else {
                            DownloadTask.measuredRate = (DownloadTask.measuredBytes * 8) / (System.nanoTime() - DownloadTask.measureStartNanos) * Math.pow(10, 3);
                        }

                        if (downloadWarmupRecorded == false && DownloadTask.isWarmupOver()) {
                            DownloadTask.recordWarmup();
                            downloadWarmupRecorded = true;
                        }

                        if (BradeTecApp.uploadEnabled) {
                            NetworkInfoCollector.appendLog(BackgroundTestJobSchedulerService.this, "DTD: " + TextUtilities.roundTo((DownloadTask.measuredBytes / Math.pow(10, 6)), 2) + " MB " + TextUtilities.roundTo(DownloadTask.measuredRate, 2) + " Mbps " + TextUtilities.roundTo((System.nanoTime() - DownloadTask.measureStartNanos) / Math.pow(10, 9), 2) + " s ", "fp_background_tests_logfile.txt");
                        }
                    }
                }

                // The sockets are closed before the result is read, whether or not data ever
                // arrived.
                finishDownloadTests(downloadTasks);
                // The speed is kept only if the stopped flag is still false here.
                if(!DownloadTask.stopped) {
                    downloadTimeMs = (int)((System.nanoTime() - DownloadTask.startNanos) / Math.pow(10, 6));
                    // Mbit/s times 1000 gives kbit/s truncated to int, so 87.4 becomes 87400.
                    double downloadSpeed = DownloadTask.measuredRate * Math.pow(10, 3);

                    if (DownloadTask.bytesTotal > 0) {
                        BackgroundTestJobSchedulerService.this.downloadSpeed = Double.valueOf(downloadSpeed).intValue();
                    } else {
                        BackgroundTestJobSchedulerService.this.downloadSpeed = 0;
                    }
                    DownloadTask.stopped = true;
                    // Second and final snapshot. This resultJson is the one later submitted, with
                    // the upload values added afterwards.
                    collectDeviceInfo(true);
                    NetworkInfoCollector.appendLog(BackgroundTestJobSchedulerService.this, "background test - download: " + BackgroundTestJobSchedulerService.this.downloadSpeed, "fp_background_tests_logfile.txt");

                    try{
                        Thread.sleep(2000);
                    } catch (InterruptedException ex){
                    }

                    if(backgroundActive &&
                            !PrefsHelper.getAppIsWorking(BackgroundTestJobSchedulerService.this) &&
                            !PrefsHelper.getBgTestForceStop(BackgroundTestJobSchedulerService.this)){
                        runUploadTest();
                    } else {
                        BradeTecApp.cancelBackgroundTests();
                        BradeTecApp.scheduleBackgroundTestJobInterval();
                        jobFinished(jobParameters, false);
                    }

                } else {
                    BradeTecApp.cancelBackgroundTests();
                    BradeTecApp.scheduleBackgroundTestJobInterval();
                    jobFinished(jobParameters, false);
                }
            }
        };
        new Thread(runnable).start();
    }

    private boolean finishDownloadTests(List downloadTasks) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            ((DownloadTask)downloadTasks.get(i)).closeSocket();
        }
        return true;
    }

    private boolean finishUploadTests(List uploadWorkers) {
        for (int i = 0; i < uploadWorkers.size(); i++) {
            ((UploadWorker)uploadWorkers.get(i)).closeSocket();
        }
        return true;
    }

    /**
     * Upload phase, built like the download phase but with UploadWorker statistics. It takes no
     * device snapshot at its end and hands over to submitTestResults.
     */
    private void runUploadTest(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                UploadWorker.stopRequested = false;
                UploadWorker.resetStats();

                double startTime = 0;

                List uploadTasks = new ArrayList();

                List uploadThreads = new ArrayList();

                // The starting thread count comes from UploadWorker.threadCount. A node with an
                // empty host is skipped without advancing uploadServerIndex, so fewer threads may
                // start.
                for(int i = 0; i < UploadWorker.threadCount; i++){
                    ServerNode node = selectServer(uploadServerIndex);

                    if (node != null && !TextUtils.isEmpty(node.getEndpoint().getHost())) {
                        uploadTasks.add(new UploadWorker(node, uploadServerIndex + 1, getApplicationContext(), 0));
                        uploadThreads.add(new Thread((Runnable) uploadTasks.get(uploadTasks.size() - 1)));
                        ((Thread)uploadThreads.get(uploadThreads.size() - 1)).start();

                        uploadServerIndex = uploadServerIndex + 1;
                    }
                }

                startTime = System.nanoTime();

                double firstBytesTimeoutNanos = 15 * Math.pow(10, 9);

                // Wait up to 15 s for the first bytes to be sent
                while (UploadWorker.bytesSent == 0 && System.nanoTime() - startTime < firstBytesTimeoutNanos) {
                    try{
                        UploadWorker.resetStats();
                        Thread.sleep(100);
                    } catch(InterruptedException ex){
                    }
                }

                if (UploadWorker.bytesSent > 0) {
                    UploadWorker.resetStats();

                    int finishCnt = 10;

                    while (UploadWorker.isActive() &&
                            !PrefsHelper.getAppIsWorking(BackgroundTestJobSchedulerService.this) &&
                            !PrefsHelper.getBgTestForceStop(BackgroundTestJobSchedulerService.this)) {
                        try{
                            Thread.sleep(250);
                        } catch(InterruptedException ex){
                        }

                        int cpuSample = Math.round(NetworkInfoCollector.getCpuUsage() * 100);
                        if(backgroundActive) {
                            cpuLoadSum = cpuLoadSum + cpuSample;
                            cpuLoadSamples = cpuLoadSamples + 1;
                        }

                        // Scale the number of threads with the bandwidth-delay product
                        UploadWorker.bandwidthDelayKb = (UploadWorker.measuredRate * Math.pow(10, 3)) / 8 * Math.min(latency <= 0 ? 20 : latency, 100) / 1024;

                        UploadWorker.targetThreads = UploadWorker.threadCount + Math.min((int) Math.floor(UploadWorker.bandwidthDelayKb/UploadWorker.bufferKb), UploadWorker.maxThreads - UploadWorker.threadCount);

                        // uploadServerIndex counts the upload threads started so far, so only the
                        // missing difference to the target is added.
                        if (UploadWorker.targetThreads > uploadServerIndex) {
                            UploadWorker.threadsToAdd = UploadWorker.targetThreads - uploadServerIndex;
                            for (int i = 0; i < UploadWorker.threadsToAdd; i++) {
                                ServerNode node = selectServer(uploadServerIndex);

                                if (node != null && !TextUtils.isEmpty(node.getEndpoint().getHost())) {

                                    uploadTasks.add(new UploadWorker(node, uploadServerIndex + 1, getApplicationContext(), 0));
                                    uploadThreads.add(new Thread((Runnable) uploadTasks.get(uploadTasks.size() - 1)));
                                    ((Thread)uploadThreads.get(uploadThreads.size() - 1)).start();

                                    uploadServerIndex = uploadServerIndex + 1;
                                }
                            }
                        }

                        // Same rate formula as download: bytes times 8 over nanoseconds times 1000
                        // gives Mbit/s. totalRate keeps the warmup.
                        UploadWorker.totalRate = (UploadWorker.bytesSent * 8) / (System.nanoTime() - UploadWorker.startNanos) * Math.pow(10, 3);
                        // Ten rounds each remove a tenth of the warmup bytes and warmup time, as
                        // in the download phase.
                        if (uploadWarmupRecorded && finishCnt > 0) {
                            // Remove the warmup share step by step over ten rounds
                            finishCnt = finishCnt - 1;
                            UploadWorker.measuredBytes -= UploadWorker.warmupBytes / 10;
                            UploadWorker.measureStartNanos += UploadWorker.warmupNanos / 10.0;
                            UploadWorker.measuredRate = (UploadWorker.measuredBytes * 8) / (System.nanoTime() - UploadWorker.measureStartNanos) * Math.pow(10, 3);
                        } else {
                            UploadWorker.measuredRate = (UploadWorker.measuredBytes * 8) / (System.nanoTime() - UploadWorker.measureStartNanos) * Math.pow(10, 3);
                        }

                        if (uploadWarmupRecorded == false && UploadWorker.isWarmupOver()) {
                            UploadWorker.recordWarmup();
                            uploadWarmupRecorded = true;
                        }

                        if (BradeTecApp.uploadEnabled) {
                            NetworkInfoCollector.appendLog(BackgroundTestJobSchedulerService.this, "UTD: " + TextUtilities.roundTo((UploadWorker.measuredBytes / Math.pow(10, 6)), 2) + " MB " + TextUtilities.roundTo(UploadWorker.measuredRate, 2) + " Mbps " + TextUtilities.roundTo((System.nanoTime() - UploadWorker.measureStartNanos) / Math.pow(10, 9), 2) + " s ", "fp_background_tests_logfile.txt");
                        }
                    }
                }
                finishUploadTests(uploadTasks);

                // The speed is kept only if stopRequested is still false at this point.
                if(!UploadWorker.stopRequested) {
                    uploadTimeMs = (int)((System.nanoTime() - UploadWorker.startNanos) / Math.pow(10, 6));
                    // Mbit/s times 1000 gives kbit/s, truncated to int.
                    double uploadSpeed = UploadWorker.measuredRate * Math.pow(10, 3);

                    if (UploadWorker.bytesSent > 0) {
                        BackgroundTestJobSchedulerService.this.uploadSpeed = Double.valueOf(uploadSpeed).intValue();
                    } else {
                        BackgroundTestJobSchedulerService.this.uploadSpeed = 0;
                    }
                    UploadWorker.stopRequested = true;
                    NetworkInfoCollector.appendLog(BackgroundTestJobSchedulerService.this, "background test - upload: " + BackgroundTestJobSchedulerService.this.uploadSpeed, "fp_background_tests_logfile.txt");

                    try{
                        Thread.sleep(2000);
                    } catch (InterruptedException ex){
                    }

                    if(backgroundActive &&
                            !PrefsHelper.getAppIsWorking(BackgroundTestJobSchedulerService.this) &&
                            !PrefsHelper.getBgTestForceStop(BackgroundTestJobSchedulerService.this)){
                        submitTestResults();
                    } else {
                        BradeTecApp.cancelBackgroundTests();
                        BradeTecApp.scheduleBackgroundTestJobInterval();
                        jobFinished(jobParameters, false);
                    }

                } else {
                    BradeTecApp.cancelBackgroundTests();
                    BradeTecApp.scheduleBackgroundTestJobInterval();
                    jobFinished(jobParameters, false);
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Builds a new resultJson from the operator, SIM, Wi-Fi, device, cell, signal, CPU, location
     * and network-type state, keyed by the numeric and named keys the server expects.
     */
    private void collectDeviceInfo(boolean isUpload) {
        this.cellPrimary = 0;
        this.cellSecondary = 0;

        networkCPU = Math.round(NetworkInfoCollector.getCpuUsage() * 100);
        resultJson = new JSONObject();

        NetworkInfoCollector.getNetworkOperatorName(this, resultJson);
        NetworkInfoCollector.getNetworkCountry(this, resultJson);
        NetworkInfoCollector.getNetworkOperator(this, resultJson);
        NetworkInfoCollector.getSimCountry(this, resultJson);
        NetworkInfoCollector.getSimOperator(this, resultJson);
        NetworkInfoCollector.getSimOperatorName(this, resultJson);

        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, resultJson);

        // Wi-Fi details are added only when Wi-Fi is enabled and connection info exists. Signal is
        // read in three modes, 0 to 2.
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (manager != null && manager.isWifiEnabled()) {
            final WifiInfo connected = manager.getConnectionInfo();
            if (connected != null) {
                NetworkInfoCollector.getWifiSignal(this, connected, 0, resultJson);
                NetworkInfoCollector.getWifiSignal(this, connected, 1, resultJson);
                NetworkInfoCollector.getWifiSignal(this, connected, 2, resultJson);

                if (resultJson != null) {
                    try {
                        resultJson.put("58", connected.getFrequency());
                        resultJson.put("59", connected.getLinkSpeed());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            resultJson.put("316", connected.getWifiStandard());
                        }

                    } catch (JSONException ex) {
                    }
                }
            }
        }

        NetworkInfoCollector.putStringOrEmpty(Build.MANUFACTURER, resultJson, "22");
        NetworkInfoCollector.putStringOrEmpty(Build.MODEL, resultJson, "23");
        NetworkInfoCollector.putTrafficStats(resultJson);

        // On Q and later with fine location granted, a cell info update is requested. The callback
        // is not waited for, so this call uses whatever cellInfoList already holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager.CellInfoCallback cellInfoCallback = new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(@NonNull List<CellInfo> list) {
                    cellInfoList = list;
                }
            };

            TelephonyManager tm = NetworkInfoCollector.getTelephonyManager(this);
            if (tm != null) {
                try {
                    tm.requestCellInfoUpdate(getMainExecutor(), cellInfoCallback);
                } catch(Exception ex){

                }
            }
        }

        NetworkInfoCollector.putCellLocation(this, resultJson, cellPrimary, cellSecondary);
        NetworkInfoCollector.addNeighboringCellInfo(this, resultJson, cellPrimary, cellSecondary);

        int networkType = NetworkInfoCollector.collectCellInfo(this, resultJson,
                cellPrimary, cellSecondary, cellListener != null ? cellListener.cellSignal : null, cellInfoList,
                simMccMnc, cellListener != null ? cellListener.cellSignals : null);

        // Always three characters: cell info list present, listener signal present, and dBm
        // re-read succeeded. Example: list and signal present with -95 dBm in range gives "110".
        String cellCheckString = "";
        if(cellInfoList != null){
            cellCheckString = cellCheckString + "1";
        } else {
            cellCheckString = cellCheckString + "0";
        }
        if(cellListener != null && cellListener.cellSignal != null){
            cellCheckString = cellCheckString + "1";
        } else {
            cellCheckString = cellCheckString + "0";
        }
        if (cellListener != null) {
            NetworkInfoCollector.putSignalDbm(resultJson, cellListener.signalDbm);
            NetworkInfoCollector.putSignalAsu(resultJson, cellListener.signalAsu);

            // The re-read happens only for data network type codes 13 and 19.
            if(NetworkTypeUtil.getDataNetworkTypeCode(this, networkType) == 13 ||
                    NetworkTypeUtil.getDataNetworkTypeCode(this, networkType) == 19) {
                // Re-read the signal value when the reported dBm is out of range
                if (cellListener.signalDbm < -150 ||
                        cellListener.signalDbm > -10) {

                    try{
                        String result = NetworkInfoCollector.getSignalValue(this, cellPrimary, cellSecondary, 4, cellListener != null ? cellListener.cellSignal : null, cellInfoList);
                        NetworkInfoCollector.putSignalDbm(resultJson, Integer.parseInt(result));
                        cellCheckString = cellCheckString + "1";
                    } catch(Exception ex){
                        cellCheckString = cellCheckString + "0";
                    }
                } else {
                    cellCheckString = cellCheckString + "0";
                }
            } else {
                cellCheckString = cellCheckString + "0";
            }
        } else {
            cellCheckString = cellCheckString + "0";
        }

        NetworkInfoCollector.putNetworkType(this, resultJson, networkType);
        NetworkInfoCollector.getLocalIpAddress(resultJson);
        NetworkInfoCollector.putOsVersion(resultJson);
        NetworkInfoCollector.putRoaming(this, resultJson);
        NetworkInfoCollector.putMemoryInfo(this, resultJson);

        if (resultJson != null) {
            try {
                resultJson.put("42", startCPU);
                resultJson.put("43", networkCPU);
                // Integer division: a sum of 250 over 4 samples gives 62. With no samples the
                // average is 0.
                if (cpuLoadSamples != 0) {
                    resultJson.put("44", cpuLoadSum / cpuLoadSamples);
                } else {
                    resultJson.put("44", 0);
                }

                resultJson.put("48", NetworkInfoCollector.getAppVersionName(getApplicationContext()));
                resultJson.put("50", "Auto");
                resultJson.put("51", NetworkTypeUtil.getDataNetworkTypeCode(this, networkType));

                resultJson.put("36", fixDelayMs);
                resultJson.put("37", locationAgeSeconds);
                resultJson.put("53", locationMethod);
                resultJson.put("64", mockLocation);

                resultJson.put("56", portPrimary);
                resultJson.put("57", portSecondary);

                resultJson.put("61", 0);
                resultJson.put("62", jitter);
                resultJson.put("63", NetworkInfoCollector.getPhoneCount(this));
                resultJson.put("65", NetworkInfoCollector.isNeverUpdated(this));
                resultJson.put("66", NetworkInfoCollector.getPermissionFlags(this));
                resultJson.put("68", NetworkInfoCollector.getOrCreateUuid(this));
                resultJson.put("69", ipv6Count > 0);
                resultJson.put("70", localAddress);
                resultJson.put("79", NetworkInfoCollector.getBatteryLevel(this));
                resultJson.put("80", NetworkInfoCollector.isPowerSaveOn(this));
                resultJson.put("82", NetworkInfoCollector.isScreenOn(this));
                resultJson.put("83", fallbackStatus);

                if (cellListener != null) {
                    resultJson.put("239", cellListener.manualSelection);
                    resultJson.put("240", cellListener.roaming);
                    resultJson.put("241", cellListener.serviceState);
                    resultJson.put("242", cellListener.operatorNumeric);
                }
                resultJson.put("appid", Integer.valueOf(3).toString());
                resultJson.put("servers_list", serversListJson());

                // Network types 1 and 11 write 20 here, and others write the active network type
                // code.
                if (networkType == 1 || networkType == 11) {
                    resultJson.put("300", 20);
                } else {
                    resultJson.put("300", NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType));
                }

                resultJson.put("301", NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType));
                resultJson.put("302", BradeTecApp.hwNetworkType);
                resultJson.put("303", BradeTecApp.nsaState);
                resultJson.put("304", BradeTecApp.nrConnected);
                resultJson.put("305", BradeTecApp.nrStateConnected);
                resultJson.put("306", connectionType);
                UsageTracker daily = new UsageTracker(this);
                resultJson.put("307", daily.getDailyUsage());
                resultJson.put("308", altitude);
                resultJson.put("309", cellCheckString);
                resultJson.put("310", BradeTecApp.overrideNetworkType);
                resultJson.put("311", networkType);
                resultJson.put("312", Build.VERSION.SDK_INT);
                resultJson.put("317", speedKmh);
                resultJson.put("319", speedAccuracyKmh);
                resultJson.put("37b", fixAgeSeconds);
                resultJson.put("325", NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
                resultJson.put("351", NetworkTypeUtil.getRawNetworkType(this));
                resultJson.put("ps", NetworkInfoCollector.getPageSize());

                resultJson.put("vpn1", NetworkInfoCollector.isVpnConnected(this));
                resultJson.put("vpn2", NetworkInfoCollector.isVpnInterfacePresent());

                resultJson.put("utm_source", PrefsHelper.getInstallUtmSource(this));
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Runs on the upload thread, so the network calls here stay off the main thread. The upload
     * values and the end-of-test network state are added to the resultJson from the download
     * snapshot.
     */
    private void submitTestResults() {
        addLegacySpeedFields();

        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);
        JSONObject tmComJSON = new JSONObject();
        int networkType = NetworkInfoCollector.collectCellInfo(this, tmComJSON,
                cellPrimary, cellSecondary, cellListener != null ? cellListener.cellSignal : null, null,
                simMccMnc, cellListener != null ? cellListener.cellSignals : null);

        endNetworkInfo = new MeasurementResult();
        endNetworkInfo.setFallbackNetworkTypeCode(NetworkTypeUtil.getFallbackNetworkTypeCode(this, networkType));
        endNetworkInfo.setDataNetworkTypeCode(NetworkTypeUtil.getDataNetworkTypeCode(this, networkType));
        endNetworkInfo.setActiveNetworkTypeCode(NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType));

        endNetworkInfo.setActiveNetworkInfoTypeCode(NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
        endNetworkInfo.setRawNetworkType(NetworkTypeUtil.getRawNetworkType(this));
        endNetworkInfo.setNrStateConnected(BradeTecApp.nrStateConnected);

        // Start and end network codes go under separate prefixes, so both are kept side by side in
        // the same object.
        startNetworkInfo.writeTo(resultJson, "b_");
        endNetworkInfo.writeTo(resultJson, "a_");

        networkCategory = NetworkTypeUtil.resolveNetworkCategory(getApplicationContext(), networkType);
        networkTypeCode = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkType);
        operatorLabel = NetworkTypeUtil.getNetworkOperatorLabel(getApplicationContext());
        localAddress = "";

        if(NetworkTypeUtil.isNetworkConnected(getApplicationContext())) {
            localAddress = BradetecApi.fetchAddress();
        }

        // Both posts need all three results to differ from -1. A latency of -2 still passes.
        if (latency != -1 && downloadSpeed != -1 && uploadSpeed != -1) {
            BradetecApi.submitMresult(NetworkInfoCollector.getDeviceId(getApplicationContext()),
                    Integer.valueOf(latency).toString(), Integer.valueOf(jitter).toString(),
                    Integer.valueOf(downloadSpeed).toString(), Integer.valueOf(uploadSpeed).toString(),
                    false, true, longitude, latitude, accuracy, locationProviderCode , resultJson.toString());

            // The second post is sent only when a post URL was stored from the init response.
            if (!TextUtils.isEmpty(PrefsHelper.getPostUrl(getApplicationContext()))) {
                BradetecApi.submitResult(PrefsHelper.getPostUrl(getApplicationContext()),
                        NetworkInfoCollector.getDeviceId(getApplicationContext()), Integer.valueOf(latency).toString(), Integer.valueOf(jitter).toString(),
                        Integer.valueOf(downloadSpeed).toString(), Integer.valueOf(uploadSpeed).toString(), Integer.valueOf(3).toString(), isp, organization,
                        longitude, latitude, accuracy,
                        locationProviderCode , resultJson.toString(), "", PrefsHelper.getPostKey(getApplicationContext()));
            }
        }

        BradeTecApp.clearUploadPackets();

        // The job is finished by ResultsUploadTask.onPostExecute, not here.
        sendResults(clientIp, isp, organization, latency, downloadSpeed, uploadSpeed, networkCategory, operatorLabel);
        backgroundActive = false;
    }

    /**
     * Builds the upload from the service's own location fields and a string copy of resultJson
     * taken now.
     */
    private void sendResults(String clientIp, String isp, String organization, int latency, int downloadSpeed, int uploadSpeed, int networkCategory, String operatorLabel) {
        ResultsUploadTask resultsUploadTask = new ResultsUploadTask(this, longitude, latitude, accuracy, locationProviderCode, latency, downloadSpeed, uploadSpeed, resultJson.toString(), NetworkInfoCollector.getCountryOrLanguage(getApplicationContext()), true);
        resultsUploadTask.execute();
    }

    /**
     * Every value is copied into final fields at construction, so later changes to the service
     * fields do not affect what is uploaded.
     */
    private static class ResultsUploadTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference serviceRef;
        private final double longitude;
        private final double latitude;
        private final double accuracy;
        private final int providerCode;
        private final int latency;
        private final int downloadSpeed;
        private final int uploadSpeed;
        private final String resultJson;
        private final String countryOrLanguage;
        private final boolean isBackgroundTest;

        ResultsUploadTask(BackgroundTestJobSchedulerService myActivity, double longitude, double latitude, double accuracy, int providerCode, int latency, int downloadSpeed, int uploadSpeed, String resultJson, String countryOrLanguage, boolean isBackgroundTest) {
            super();
            this.serviceRef = new WeakReference(myActivity);
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.providerCode = providerCode;
            this.latency = latency;
            this.downloadSpeed = downloadSpeed;
            this.uploadSpeed = uploadSpeed;
            this.resultJson = resultJson;
            this.countryOrLanguage = countryOrLanguage;
            this.isBackgroundTest = isBackgroundTest;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(serviceRef!=null) {
                BackgroundTestJobSchedulerService service = (BackgroundTestJobSchedulerService)this.serviceRef.get();
                if(service!=null) {
                    if(NetworkTypeUtil.isNetworkConnected(service)) {
                        // The stats are submitted only while connected. Otherwise nothing is sent,
                        // but the job still finishes below.
                        BradetecApi.submitAndroidStats(this.longitude, this.latitude, this.accuracy, this.providerCode, 3, this.latency, this.downloadSpeed, this.uploadSpeed, this.resultJson, this.countryOrLanguage, this.isBackgroundTest, 1, NetworkInfoCollector.getDeviceId(service));
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Ends the run: cancels pending tests, schedules the next interval and finishes the
            // job, whether or not anything was sent.
            if(serviceRef!=null) {
                BackgroundTestJobSchedulerService service = (BackgroundTestJobSchedulerService) this.serviceRef.get();
                if(service!=null) {
                    NetworkInfoCollector.appendLog(service, "background test - results sent", "fp_background_tests_logfile.txt");

                    BradeTecApp.cancelBackgroundTests();
                    BradeTecApp.scheduleBackgroundTestJobInterval();
                    service.jobFinished(service.jobParameters, false);
                }
            }
        }
    }

    /**
     * Builds a bracketed, comma-separated list of the ids of up to three distinct servers, such as
     * "[4,9]". An empty list gives "[]".
     */
    private String serversListJson() {
        List<ServerNode> serverList = pickServers(true);

        String result = "[";

        for (int i = 0; i < serverList.size(); i++) {
            if (i == 0) {
                result = result + serverList.get(i).getServerId();
            } else {
                result = result + "," + serverList.get(i).getServerId();
            }
        }

        result = result + "]";

        return result;
    }

    /**
     * totalRate includes the warmup while measuredRate excludes it. Both are converted from Mbit/s
     * to kbit/s by times 1000.
     */
    private void addLegacySpeedFields() {
        if (resultJson != null) {
            try {
                resultJson.put("320", downloadServerIndex);
                resultJson.put("321", uploadServerIndex);
                resultJson.put("dtl", downloadTimeMs);
                resultJson.put("utl", uploadTimeMs);

                resultJson.put("dl_old", Double.valueOf(DownloadTask.totalRate * Math.pow(10, 3)).intValue() );
                resultJson.put("ul_old",  Double.valueOf(UploadWorker.totalRate * Math.pow(10, 3)).intValue());

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Counts nodes whose ping result equals 1. A null or empty list gives 0.
     */
    private int countAssignedServers() {
        int result = 0;
        if (servers != null) {
            if (servers.size() > 0) {
                for (int i = 0; i < servers.size(); i++) {
                    if (((ServerNode)servers.get(i)).getPingResult() == 1) {
                        result = result + 1;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Public fields are read directly by the service. Signal dBm and ASU start at 99 until the
     * first callback.
     */
    public static class CellStateListener extends PhoneStateListener {
        public int signalLevel = 0;
        public int signalDbm = 99;
        public int signalAsu = 99;
        public boolean manualSelection;
        public boolean roaming;
        public int serviceState;
        public String operatorNumeric;

        public CellSignalStrength cellSignal = null;
        public List cellSignals = null;

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                List<CellSignalStrength> allStrengths = signalStrength.getCellSignalStrengths();

                if(allStrengths != null && !allStrengths.isEmpty()) {
                    cellSignals = allStrengths;
                    // Each entry overwrites the fields, so the last strength in the list wins. A
                    // list of LTE then NR leaves the NR values.
                    for (CellSignalStrength strength : allStrengths) {
                        this.signalLevel = strength.getLevel();
                        this.signalDbm = strength.getDbm();
                        this.signalAsu = strength.getAsuLevel();
                        cellSignal = strength;
                    }
                }
            } else {
                // Before Q, the legacy SignalStrength is converted by NetworkInfoCollector, and
                // cellSignal and cellSignals are not set.
                this.signalLevel = NetworkInfoCollector.getSignalLevel(signalStrength);
                this.signalDbm = NetworkInfoCollector.getSignalDbm(signalStrength);
                this.signalAsu = NetworkInfoCollector.getAsuLevel(signalStrength);
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState state) {
            super.onServiceStateChanged(state);

            this.manualSelection = state.getIsManualSelection();
            this.roaming = state.getRoaming();
            this.serviceState = state.getState();

            // The operator numeric is read only while a location permission is held. Otherwise it
            // keeps its earlier value.
            if(ContextCompat.checkSelfPermission(BradeTecApp.getAppContext(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(BradeTecApp.getAppContext(),
                            android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.operatorNumeric = state.getOperatorNumeric();
            }

            // NR and bandwidth details go to static BradeTecApp fields that collectDeviceInfo
            // reads; getCellBandwidths needs P.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                BradeTecApp.hwNetworkType = NetworkInfoCollector.getHwNetworkType(state);
                BradeTecApp.nsaState = NetworkInfoCollector.readNsaState(state);
                BradeTecApp.nrConnected = NetworkInfoCollector.hasNrConnected(state);
                BradeTecApp.nrStateConnected = NetworkInfoCollector.hasNrStateConnected(state);
                BradeTecApp.carrierAggregation = NetworkInfoCollector.hasCarrierAggregation(state);
                BradeTecApp.cellBandwidths = state.getCellBandwidths();
            }
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            // The override network type is stored only on R and later with READ_PHONE_STATE
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(BradeTecApp.getAppContext(),
                        android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    super.onDisplayInfoChanged(telephonyDisplayInfo);
                    BradeTecApp.overrideNetworkType = telephonyDisplayInfo.getOverrideNetworkType();
                }
            }
        }

    }

    /**
     * Connects to the install referrer service asynchronously. The referrer is read only when
     * setup reports OK.
     */
    public void fetchReferrer() {
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    saveUtmSource();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Decodes the referrer once, splits it on '&' and uses the first part that contains
     * utm_source. The offsets 13 and 11 are the lengths of "utm_source%3D" and "utm_source=", so
     * "utm_source=newsletter" stores "newsletter". A part with neither form, or an empty referrer,
     * stores "-". If no part matches, nothing is stored.
     */
    public void saveUtmSource() {
        try {
            ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();
            if (referrerDetails != null) {
                String referrer = referrerDetails.getInstallReferrer();
                if (!TextUtils.isEmpty(referrer)){
                    String decoded = URLDecoder.decode(referrer,"UTF-8");
                    String[] portions = decoded.split("&");
                    if (portions.length > 0) {
                        for (String para : portions) {
                            if (para.contains("utm_source")) {
                                if (para.contains("utm_source%3D")) {
                                    PrefsHelper.setInstallUtmSource(this, TextUtilities.stripUnsafeChars(para.substring(para.indexOf("utm_source%3D")+13)));
                                } else if (para.contains("utm_source=")) {
                                    PrefsHelper.setInstallUtmSource(this, TextUtilities.stripUnsafeChars(para.substring(para.indexOf("utm_source=")+11)));
                                } else {
                                    PrefsHelper.setInstallUtmSource(this, "-");
                                }
                                break;
                            }
                        }
                    } else {
                        PrefsHelper.setInstallUtmSource(this, "-");
                    }
                } else {
                    PrefsHelper.setInstallUtmSource(this, "-");
                }
            }
        } catch (RemoteException e) {

        } catch (UnsupportedEncodingException e2) {

        }
    }
}
