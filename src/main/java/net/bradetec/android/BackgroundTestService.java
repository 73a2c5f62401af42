/*
 * Runs one background network test. onStartCommand checks preferences, connectivity and screen
 * state, then starts a location request and fetchConfig. ConfigFetchTask loads settings and the
 * server list, and ServerPingTask pings candidates and calls startTest once any server is
 * reachable. The latency, download and upload phases each run on a new thread, and each starts the
 * next only while testRunning is set and the app is not in use; upload ends in submitResults. The
 * phases share this instance's fields, mainly resultJson, the CPU sample sums and the static rate
 * fields of DownloadTask and UploadWorker. Every exit path ends in stopSelf, so onDestroy releases
 * the locks and the listener.
 */
package net.bradetec.android;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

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

public class BackgroundTestService extends Service {

    /**
     * Set by startTest and cleared at the end of submitResults. While it is false, the wait loops
     * stop adding CPU samples and a finished phase calls stopSelf instead of starting the next
     * one. Being static, it is shared by every instance of the service.
     */
    static boolean testRunning;

    private String configJson;
    /**
     * Filled by ConfigFetchTask. They hold "-" when the init reply is missing or "error". When the
     * server-list reply succeeds, its own values overwrite isp, clientIp and organization.
     */
    private String isp;
    private String organization;
    private String clientIp;
    /**
     * Written under "70" each time collectDeviceInfo runs. submitResults sets it to "" and, when
     * connected, to the value from BradetecApi.fetchAddress.
     */
    private String networkInfo;

    /**
     * Created in onStartCommand only when Google Play services are available. While it is null,
     * requestLocation goes straight to the fallback.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Wall-clock time at which the fresh location request was sent; the success callback subtracts
     * it to get locationDelayMs. It is static, so a later request overwrites it.
     */
    private static long requestStartMillis;
    private boolean stopRequested = false;
    /**
     * The partial CPU lock and the full Wi-Fi lock are created once and acquired on each start
     * command. fullWakeLock is created only when a test is about to run, and it is released right
     * after the keyguard step. onDestroy releases whichever lock is still held.
     */
    private PowerManager.WakeLock cpuWakeLock;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock fullWakeLock;
    /**
     * 0 when the server list came from a live server-list reply. 1 when ConfigFetchTask had to
     * parse the stored server data instead. Reported under "83".
     */
    private int fallbackState = 0;

    /**
     * Holds ServerNode elements. BradetecApi.parseServers fills it in ConfigFetchTask, and
     * ServerPingTask reorders it. selectServer and countSelectedServers read it in list order, so
     * the sort order decides which servers the phases use.
     */
    private ArrayList serverList = new ArrayList();
    private MeasurementResult startNetworkInfo = new MeasurementResult();
    private MeasurementResult endNetworkInfo = new MeasurementResult();
    /**
     * Replaced by a new object on every collectDeviceInfo call. Location callbacks and
     * putLegacySpeeds read this field each time, so they add keys to whichever object is current,
     * and submitResults sends that object's text. Values written into an object before it is
     * replaced are not lost: collectDeviceInfo writes the same keys again from the fields.
     */
    JSONObject resultJson = new JSONObject();

    /**
     * Both start outside the valid ranges (longitude ±180, latitude ±90), which marks that no
     * position is known yet. ConfigFetchTask polls until they change, and
     * LocationFallbackCallback.onNoFix restores them.
     */
    double longitude = 181.0d;
    double latitude = 91.0d;
    double accuracy = 0.0d;
    /**
     * -999 means no altitude is known. It is written under "308".
     */
    double altitude = -999.0d;
    /**
     * Stays -1 unless a last-known location younger than 60 s supplies a speed. The fresh-location
     * and fallback paths only write the current value again.
     */
    double speedKmh = -1.0d;  // m/s to km/h
    double speedAccuracy = -1.0d;  // m/s to km/h (API 26+)
    double fixAgeSeconds = -1.0d;  // NANOS_TO_SECONDS(SystemClock_elapsedRealtimeNanos - provider_fixtime_nanos)
    /**
     * Seconds between the location's timestamp and now, both measured on the elapsed-realtime
     * clock. It is -1 when no location exists.
     */
    double locationAgeSeconds = -1.0d;
    /**
     * Milliseconds from sending a request to receiving its location. It is 0 for a last-known
     * location; otherwise it is measured from requestStartMillis or from the fallback task's start
     * time.
     */
    long locationDelayMs = 0;
    /**
     * Code from locationProviderCode, or the provider code reported by the fallback. It is 0 when
     * no location is known.
     */
    int locationProvider = 0;
    /**
     * -3 until any source reports. Other values: 2 for the last-known location, -1 for a fresh
     * fused location, 1 or 0 for a cached or fresh fallback location, -2 when the fallback finds
     * nothing.
     */
    int locationMethod = -3;
    /**
     * -1 until a location is seen, then 0 or 1 from the location's mock flag. -2 when the fallback
     * finds nothing.
     */
    int mockLocation = -1;

    private long testStartTime;
    /**
     * startCPU is a percent reading taken in startTest, and networkCPU is a reading taken in each
     * collectDeviceInfo. cpuLoadSum and cpuLoadSamples collect readings from every phase wait loop
     * while testRunning is set, and their integer average goes under "44".
     */
    private int startCPU = 0;
    private int networkCPU = 0;
    private int cpuLoadSum = 0;
    private int cpuLoadSamples = 0;
    /**
     * Derived from the network type code in startTest; submitResults derives all but networkType
     * again. networkType is matched against excludedConnections, and a connectionSubtype of -1
     * lowers the download thread cap to 16.
     */
    private String operatorCode;
    private int connectionType;
    private int connectionSubtype;
    private int networkType;

    /**
     * Number of worker threads actually started in each phase. The count is also the index passed
     * to selectServer, so consecutive workers rotate over up to three servers. Workers for which
     * no host was found are not counted.
     */
    private int uploadThreadCount;
    private int downloadThreadCount;
    private int uploadDurationMs;
    private int downloadDurationMs;
    /**
     * -1 means not measured, and any -1 here blocks the submitMresult and submitResult calls in
     * submitResults. A rate of 0 means the phase ran without data. A ping of -2 means latency gave
     * no positive minimum.
     */
    private int uploadKbps;
    private int downloadKbps;
    private int pingMs;
    private int jitterMs;
    /**
     * Set once the warm-up snapshot of a phase is taken. startTest clears both flags so each run
     * takes a new snapshot.
     */
    private boolean uploadWarmupRecorded;
    private boolean downloadWarmupRecorded;

    /**
     * Integer connection codes from the init reply. If networkType matches one of them, startTest
     * stops the service and runs no phase.
     */
    private ArrayList excludedConnections = new ArrayList();
    private int portPrimary = 0;
    private int portSecondary = 0;
    /**
     * selectServer adds one for every pick whose host resolves to an IPv6 address, so repeated
     * picks count again. Only whether the count is above 0 is reported, under "69".
     */
    private int ipv6ServerCount = 0;
    /**
     * Replaced on every start command and unregistered in onDestroy. Its fields feed
     * collectDeviceInfo and every collectCellInfo call.
     */
    public CellStateListener cellListener;
    /**
     * This class assigns only 0 to cellLac and cellCid, and Java passes ints by value, so every
     * helper here receives 0 for both.
     */
    private int cellLac = 0;
    private int cellCid = 0;

    /**
     * Set on the main executor by the CellInfoCallback requested in collectDeviceInfo. The first
     * collectDeviceInfo runs on the main thread, so the callback cannot deliver before that call
     * ends, and that call sees null; the later call after the download phase can see the delivered
     * list.
     */
    private List cellInfoList = null;
    private InstallReferrerClient installReferrerClient;

    /**
     * Counts servers whose ping result is 1, and gives 0 for a null or empty list. ServerPingTask
     * uses the count to ping more than 10 servers when more than 10 are marked.
     */
    private int countSelectedServers() {
        if (this.serverList != null && this.serverList.size() > 0) {
            int count = 0;
            for (int i = 0; i < this.serverList.size(); i++) {
                if (((ServerNode) this.serverList.get(i)).getPingResult() == 1) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * The permission is checked here and passed to the task. The start time is taken before
     * posting, so locationDelayMs includes any wait in the main queue. LocationFallbackTask then
     * runs on the main thread.
     */
    private void startLocationFallback() {
        boolean hasFine = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        final boolean hasPermission = hasFine || hasCoarse;
        final long fallbackStart = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(new LocationFallbackTask(this, hasPermission, fallbackStart));
    }

    /**
     * Calls selectServer for indexes 0, 1 and 2. With randomOrder true, a pick already in the list
     * is skipped, so the result has one to three entries and selectServer runs twice for each kept
     * pick. With false there are always three entries, possibly repeated. For example, with one
     * preferred server, false gives that server three times and true gives it once.
     */
    private ArrayList pickServers(boolean randomOrder) {
        ArrayList out = new ArrayList();
        for (int j = 0; j < 3; j++) {
            if (!randomOrder || !out.contains(selectServer(j))) {
                out.add(selectServer(j));
            }
        }
        return out;
    }

    /**
     * Values above 2 are first reduced modulo 3. The result is then taken modulo the number of
     * reachable servers with ping result 1, or modulo all reachable servers if none has that
     * result. With four preferred servers, index 5 becomes 2 and picks preferred[2]; with two, it
     * picks preferred[0]. With no reachable server it returns a new ServerNode, and callers skip
     * that server when its host is empty.
     */
    private ServerNode selectServer(int index) {
        if (index > 2) {
            index %= 3;
        }
        ArrayList alive = new ArrayList();
        for (int j = 0; j < this.serverList.size(); j++) {
            if (((ServerNode) this.serverList.get(j)).isReachable()) {
                alive.add((ServerNode) this.serverList.get(j));
            }
        }
        ArrayList preferred = new ArrayList();
        if (alive.size() > 0) {
            for (int k = 0; k < alive.size(); k++) {
                if (((ServerNode) alive.get(k)).getPingResult() == 1) {
                    preferred.add((ServerNode) alive.get(k));
                }
            }
        }
        ServerNode picked = new ServerNode();
        if (preferred.size() > 0) {
            picked = (ServerNode) preferred.get(index % preferred.size());
        } else if (alive.size() > 0) {
            picked = (ServerNode) alive.get(index % alive.size());
        }
        // The host is looked up with InetAddress.getByName on every call. Any lookup failure is
        // ignored and only leaves the IPv6 count unchanged.
        try {
            InetAddress addr = InetAddress.getByName(picked.getEndpoint().getHost());
            if (addr instanceof Inet6Address) {
                this.ipv6ServerCount++;
            }
        } catch (Exception ignored) {
        }
        if (BradeTecApp.verboseLogging) {
            Log.e("SERVER", "SELECTED SERVER: " + picked.getCountry() + " " + picked.getName());
        }
        return picked;
    }

    /**
     * Linear search of excludedConnections for the code. A null list means nothing is excluded.
     */
    private boolean isExcludedConnection(int connectionTypeCode) {
        if (this.excludedConnections != null) {
            for (int i = 0; i < this.excludedConnections.size(); i++) {
                if (((Integer) this.excludedConnections.get(i)).intValue() == connectionTypeCode) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Closes the socket of every DownloadTask started in the phase, in start order, and always
     * returns true.
     */
    private boolean finishDownloadThreads(List list) {
        int i = 0;
        while (i < list.size()) {
            ((DownloadTask) list.get(i)).closeSocket();
            i++;
        }
        return true;
    }

    /**
     * Same as the download variant, for the UploadWorker list.
     */
    private boolean finishUploadThreads(List list) {
        int i = 0;
        while (i < list.size()) {
            ((UploadWorker) list.get(i)).closeSocket();
            i++;
        }
        return true;
    }

    /**
     * Builds a new resultJson with SIM, network, Wi-Fi, cell, device, CPU, location and
     * test-setting keys. It runs once in startTest and again after the download phase. Each call
     * drops any key that is not written again, so only putLegacySpeeds and the snapshot writers in
     * submitResults add keys later.
     */
    private void collectDeviceInfo(boolean isUpload) {
        int strengthFlag;
        boolean isLte;
        this.cellLac = 0;
        this.cellCid = 0;
        // CPU usage as a percent: the fraction × 100, rounded. For example, 0.237 becomes 24.
        networkCPU = Math.round(NetworkInfoCollector.getCpuUsage() * 100.0f);
        // The field now points to a new object. Location callbacks read the field when they fire,
        // so any that arrive later write into this one.
        resultJson = new JSONObject();
        NetworkInfoCollector.getSimOperatorName(this, resultJson);
        NetworkInfoCollector.getSimOperator(this, resultJson);
        NetworkInfoCollector.getSimCountry(this, resultJson);
        NetworkInfoCollector.getNetworkOperatorName(this, resultJson);
        NetworkInfoCollector.getNetworkOperator(this, resultJson);
        NetworkInfoCollector.getNetworkCountry(this, resultJson);
        // The SIM code is also passed to collectCellInfo and used for the LTE signal re-read
        // below.
        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, resultJson);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
        // Wi-Fi keys, including "58", "59" and "316", are absent when Wi-Fi is off or no
        // connection info is returned.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                NetworkInfoCollector.getWifiSignal(this, connectionInfo, 0, resultJson);
                NetworkInfoCollector.getWifiSignal(this, connectionInfo, 1, resultJson);
                NetworkInfoCollector.getWifiSignal(this, connectionInfo, 2, resultJson);
                if (resultJson != null) {
                    try {
                        resultJson.put("58", connectionInfo.getFrequency());
                        resultJson.put("59", connectionInfo.getLinkSpeed());
                        // getWifiStandard exists from API 30, hence the version check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            resultJson.put("316", connectionInfo.getWifiStandard());
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        NetworkInfoCollector.putStringOrEmpty(Build.MANUFACTURER, resultJson, "22");
        NetworkInfoCollector.putStringOrEmpty(Build.MODEL, resultJson, "23");
        NetworkInfoCollector.putTrafficStats(resultJson);
        // On Android 10 and later, with fine location granted, this asks for fresh cell info. The
        // answer arrives on the main executor, so collectCellInfo below uses the list from an
        // earlier request, or null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager.CellInfoCallback cellInfoCallback = new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(List list) {
                    cellInfoList = list;
                }
            };
            TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(this);
            if (telephonyManager != null) {
                // A failing request is ignored and leaves cellInfoList as it was.
                try {
                    telephonyManager.requestCellInfoUpdate(getMainExecutor(), cellInfoCallback);
                } catch (Exception ignored) {
                }
            }
        }
        NetworkInfoCollector.putCellLocation(this, resultJson, this.cellLac, this.cellCid);
        NetworkInfoCollector.addNeighboringCellInfo(this, resultJson, this.cellLac, this.cellCid);
        // The returned network type code drives the LTE check and the keys "51", "300", "301" and
        // "311".
        int networkTypeCode = NetworkInfoCollector.collectCellInfo(this, this.resultJson, this.cellLac, this.cellCid, this.cellListener != null ? this.cellListener.cellSignalStrength : null, this.cellInfoList, simMccMnc, this.cellListener != null ? this.cellListener.cellSignalStrengths : null);
        // status flags: cell info received, signal strength known, signal value read
        String cellInfoFlag = this.cellInfoList != null ? "1" : "0";
        if (this.cellListener == null || this.cellListener.cellSignalStrength == null) {
            strengthFlag = 0;
        } else {
            strengthFlag = 1;
        }
        String statusFlags = cellInfoFlag + strengthFlag;
        // Signal dBm and ASU come from the telephony listener. Without a listener, no signal keys
        // are written here and the third flag is 0.
        if (this.cellListener != null) {
            NetworkInfoCollector.putSignalDbm(this.resultJson, this.cellListener.signalDbm);
            NetworkInfoCollector.putSignalAsu(this.resultJson, this.cellListener.signalAsu);
            // The re-read applies only when the data network code is NETWORK_TYPE_LTE or 19 and
            // the listener's dBm lies outside -150 to -10, as with its starting value 99.
            // getSignalValue's text then replaces the stored dBm and the third flag becomes 1; a
            // parse failure makes it 0. For example, a cell list, a known strength and a reading
            // of -95 give "110".
            if (NetworkTypeUtil.getDataNetworkTypeCode(this, networkTypeCode) == TelephonyManager.NETWORK_TYPE_LTE) {
                isLte = true;
            } else {
                isLte = NetworkTypeUtil.getDataNetworkTypeCode(this, networkTypeCode) == 19;
            }
            if (isLte && (this.cellListener.signalDbm < -150 || this.cellListener.signalDbm > -10)) {
                try {
                    String signalValue = NetworkInfoCollector.getSignalValue(this, this.cellLac, this.cellCid, 4, this.cellListener != null ? this.cellListener.cellSignalStrength : null, this.cellInfoList);
                    NetworkInfoCollector.putSignalDbm(resultJson, Integer.parseInt(signalValue));
                    statusFlags = statusFlags + "1";
                } catch (Exception ignored) {
                    statusFlags = statusFlags + "0";
                }
            } else {
                statusFlags = statusFlags + "0";
            }
        } else {
            statusFlags = statusFlags + "0";
        }
        NetworkInfoCollector.putNetworkType(this, resultJson, networkTypeCode);
        NetworkInfoCollector.getLocalIpAddress(resultJson);
        NetworkInfoCollector.putOsVersion(resultJson);
        NetworkInfoCollector.putRoaming(this, resultJson);
        NetworkInfoCollector.putMemoryInfo(this, resultJson);
        // Key "44" is the integer average of the CPU samples, or 0 when there are none. For
        // example, a sum of 250 over 6 samples gives 41.
        if (resultJson != null) {
            try {
                resultJson.put("42", startCPU);
                resultJson.put("43", networkCPU);
                if (cpuLoadSamples != 0) {
                    resultJson.put("44", cpuLoadSum / cpuLoadSamples);
                } else {
                    resultJson.put("44", 0);
                }
                resultJson.put("48", NetworkInfoCollector.getAppVersionName(getApplicationContext()));
                resultJson.put("50", "Auto");
                resultJson.put("51", NetworkTypeUtil.getDataNetworkTypeCode(this, networkTypeCode));
                // The location keys are written again from the current fields, so the newly
                // created object carries them too.
                resultJson.put("36", locationDelayMs);
                resultJson.put("37", locationAgeSeconds);
                resultJson.put("53", locationMethod);
                resultJson.put("64", mockLocation);
                resultJson.put("56", portPrimary);
                resultJson.put("57", portSecondary);
                resultJson.put("61", 0);
                resultJson.put("62", jitterMs);
                resultJson.put("63", NetworkInfoCollector.getPhoneCount(this));
                resultJson.put("65", NetworkInfoCollector.isNeverUpdated(this));
                resultJson.put("66", NetworkInfoCollector.getPermissionFlags(this));
                resultJson.put("68", NetworkInfoCollector.getOrCreateUuid(this));
                // Only whether any IPv6 server was picked is stored, not the count.
                resultJson.put("69", ipv6ServerCount > 0);
                resultJson.put("70", networkInfo);
                resultJson.put("79", NetworkInfoCollector.getBatteryLevel(this));
                resultJson.put("80", NetworkInfoCollector.isPowerSaveOn(this));
                resultJson.put("82", NetworkInfoCollector.isScreenOn(this));
                resultJson.put("83", fallbackState);
                // Service-state keys appear only when a listener exists.
                if (cellListener != null) {
                    resultJson.put("239", cellListener.isManualSelection);
                    resultJson.put("240", cellListener.isRoaming);
                    resultJson.put("241", cellListener.serviceState);
                    resultJson.put("242", cellListener.operatorNumeric);
                }
                resultJson.put("appid", Integer.valueOf(3).toString());
                // Stored as a string shaped like a JSON array, for example "[12,7]", not as a JSON
                // array value. Calling it also runs selectServer again and adds to the IPv6 count.
                resultJson.put("servers_list", serverListJson());
                if (networkTypeCode != 1 && networkTypeCode != 11) {
                    resultJson.put("300", NetworkTypeUtil.getActiveNetworkTypeCode(this, networkTypeCode));
                } else {
                    resultJson.put("300", 20);
                }
                resultJson.put("301", NetworkTypeUtil.getActiveNetworkTypeCode(this, networkTypeCode));
                resultJson.put("302", BradeTecApp.hwNetworkType);
                resultJson.put("303", BradeTecApp.nsaState);
                resultJson.put("304", BradeTecApp.nrConnected);
                resultJson.put("305", BradeTecApp.nrStateConnected);
                resultJson.put("306", networkType);
                resultJson.put("307", new UsageTracker(this).getDailyUsage());
                resultJson.put("308", altitude);
                resultJson.put("309", statusFlags);
                resultJson.put("310", BradeTecApp.overrideNetworkType);
                resultJson.put("311", networkTypeCode);
                resultJson.put("312", Build.VERSION.SDK_INT);
                resultJson.put("317", speedKmh);
                resultJson.put("319", speedAccuracy);
                resultJson.put("37b", fixAgeSeconds);
                resultJson.put("325", NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
                resultJson.put("351", NetworkTypeUtil.getRawNetworkType(this));
                resultJson.put("ps", NetworkInfoCollector.getPageSize());
                resultJson.put("vpn1", NetworkInfoCollector.isVpnConnected(this));
                resultJson.put("vpn2", NetworkInfoCollector.isVpnInterfacePresent());
                resultJson.put("utm_source", PrefsHelper.getInstallUtmSource(this));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Must run after both phases. Durations stay -1 for a phase that never finished. Rates are ×
     * 1000 and truncated, so a totalRate of 12.5 becomes 12500.
     */
    private void putLegacySpeeds() {
        if (resultJson != null) {
            try {
                resultJson.put("320", downloadThreadCount);
                resultJson.put("321", uploadThreadCount);
                resultJson.put("dtl", downloadDurationMs);
                resultJson.put("utl", uploadDurationMs);
                resultJson.put("dl_old", Double.valueOf(DownloadTask.totalRate * Math.pow(10.0d, 3.0d)).intValue());
                resultJson.put("ul_old", Double.valueOf(UploadWorker.totalRate * Math.pow(10.0d, 3.0d)).intValue());
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Joins the one to three server IDs from pickServers(true) with commas and no spaces, inside
     * brackets.
     */
    private String serverListJson() {
        String json = "[";
        List selected = pickServers(true);
        for (int j = 0; j < selected.size(); j++) {
            if (j == 0) {
                json = json + ((ServerNode) selected.get(j)).getServerId();
            } else {
                json = json + "," + ((ServerNode) selected.get(j)).getServerId();
            }
        }
        return json + "]";
    }

    /**
     * Asks the fused client for the last-known location and, right after, for a fresh location
     * allowed up to 15 s. Both callbacks write the shared location fields, so whichever arrives
     * last wins, and each writes the location keys into the current resultJson. A null fresh
     * location or a failure starts the fallback. With permission but no client, the fallback runs
     * at once; without permission nothing is requested and the fields keep their sentinels.
     */
    private void requestLocation() {
        boolean hasLocationPermission;
        boolean hasFine = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        hasLocationPermission = hasFine || hasCoarse;

        // Cleared first because only the last-known path sets these values. Without this, a stale
        // value from an earlier request would be reported.
        fixAgeSeconds = -1.0d;
        speedKmh = -1.0d;
        speedAccuracy = -1.0d;

        if (hasLocationPermission) {
            if (locationClient != null) {
                // last known location first, then a fresh fix
                locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener() {
                    public void onLocation(Location lastLocation) {
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                            accuracy = lastLocation.getAccuracy();
                            // Both times are on the elapsed-realtime clock, so wall-clock changes
                            // do not affect the age. For example, a location stamped 12.5 s of
                            // uptime ago gives 12.5.
                            locationAgeSeconds = (SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos()) / 1000000000.0d;
                            altitude = lastLocation.getAltitude();
                            locationProvider = locationProviderCode(lastLocation.getProvider());
                            locationMethod = 2;
                            mockLocation = lastLocation.isFromMockProvider() ? 1 : 0;
                            fixAgeSeconds = (SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos()) / 1000000000.0d;
                            // Speed counts only for a location younger than 60 s. It is converted
                            // from m/s by × 3.6, so 10 m/s becomes 36 km/h; the speed-accuracy
                            // figure exists only from API 26.
                            if (fixAgeSeconds < 60.0d) {
                                speedKmh = lastLocation.getSpeed() * 3.6d;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    speedAccuracy = lastLocation.getSpeedAccuracyMetersPerSecond() * 3.6d;
                                }
                            } else {
                                speedKmh = -1.0d;
                                speedAccuracy = -1.0d;
                            }
                            // A stored location involves no request delay.
                            locationDelayMs = 0;
                            if (resultJson != null) {
                                try {
                                    resultJson.put("36", locationDelayMs);
                                    resultJson.put("37", locationAgeSeconds);
                                    resultJson.put("53", locationMethod);
                                    resultJson.put("64", mockLocation);
                                    resultJson.put("308", altitude);
                                    resultJson.put("317", speedKmh);
                                    resultJson.put("319", speedAccuracy);
                                    resultJson.put("37b", fixAgeSeconds);
                                } catch (JSONException ignored) {
                                }
                            }
                            if (BradeTecApp.verboseLogging) {
                                Log.e("background test", "background test last location not null");
                            }
                        }
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onLocation((Location) result);
                    }
                });
                CurrentLocationRequest locationRequest = new CurrentLocationRequest.Builder().setDurationMillis(15000L).setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL).build();
                // Taken just before the request. For example, a location arriving 3200 ms later
                // gives locationDelayMs 3200.
                requestStartMillis = System.currentTimeMillis();
                // The token never reports cancellation, so the request ends only with a result, a
                // failure or its 15 s limit.
                locationClient.getCurrentLocation(locationRequest, new CancellationToken() {
                    @Override
                    public boolean isCancellationRequested() {
                        return false;
                    }

                    @Override
                    public CancellationToken onCanceledRequested(OnTokenCanceledListener listener) {
                        return null;
                    }
                }).addOnSuccessListener(new OnSuccessListener() {
                    public void onLocation(Location location) {
                        if (BradeTecApp.verboseLogging) {
                            Log.e("background test", "background test location changed");
                        }
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            accuracy = location.getAccuracy();
                            locationAgeSeconds = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000.0d;
                            altitude = location.getAltitude();
                            locationProvider = locationProviderCode(location.getProvider());
                            // A fresh location sets method -1 but keeps the speed and fix-age
                            // values from the last-known path, which are written again as they
                            // stand.
                            locationMethod = -1;
                            mockLocation = location.isFromMockProvider() ? 1 : 0;
                            long now = System.currentTimeMillis();
                            locationDelayMs = now - requestStartMillis;
                            if (resultJson != null) {
                                try {
                                    resultJson.put("36", locationDelayMs);
                                    resultJson.put("37", locationAgeSeconds);
                                    resultJson.put("53", locationMethod);
                                    resultJson.put("64", mockLocation);
                                    resultJson.put("308", altitude);
                                    resultJson.put("317", speedKmh);
                                    resultJson.put("319", speedAccuracy);
                                    resultJson.put("37b", fixAgeSeconds);
                                } catch (JSONException ignored) {
                                }
                            }
                            if (BradeTecApp.verboseLogging) {
                                Log.e("background test", "background test location not null");
                            }
                        } else if (ContextCompat.checkSelfPermission(BackgroundTestService.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(BackgroundTestService.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                            startLocationFallback();
                        }
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onLocation((Location) result);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exc) {
                        if (ContextCompat.checkSelfPermission(BackgroundTestService.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(BackgroundTestService.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                            startLocationFallback();
                        }
                    }
                });
                // Returning here skips the fallback below, which only covers a missing client.
                return;
            }
        }
        if (hasLocationPermission) {
            startLocationFallback();
        }
    }

    /**
     * Maps a provider name to a code: gps 1, network 2, passive 3, any other name 0. For fused,
     * the code is 4 to 7, depending on which of the gps and network providers are enabled. For
     * example, fused with only network enabled gives 6.
     */
    private int locationProviderCode(String providerName) {
        boolean isGpsEnabled;
        boolean isNetworkEnabled;
        int code = 0;
        if (providerName.equals("gps")) {
            code = 1;
        } else if (providerName.equals("network")) {
            code = 2;
        } else if (providerName.equals("passive")) {
            code = 3;
        } else if (providerName.equals("fused")) {
            // Without a LocationManager both providers count as disabled, which gives code 7 for
            // fused.
            LocationManager locationManager = (LocationManager) getSystemService("location");
            if (locationManager != null) {
                isGpsEnabled = locationManager.isProviderEnabled("gps");
            } else {
                isGpsEnabled = false;
            }

            if (locationManager != null) {
                isNetworkEnabled = locationManager.isProviderEnabled("network");
            } else {
                isNetworkEnabled = false;
            }
            if (isGpsEnabled && isNetworkEnabled) {
                code = 4;
            } else if (isGpsEnabled && !isNetworkEnabled) {
                code = 5;
            } else if (!isGpsEnabled && isNetworkEnabled) {
                code = 6;
            } else if (!isGpsEnabled && !isNetworkEnabled) {
                code = 7;
            }
        }
        return code;
    }

    /**
     * Runs the download phase on a new thread. It starts DownloadTask.threadCount tasks and waits
     * up to 15 s for data. It then samples every 250 ms while tasks are in progress and the app is
     * not in use, adding tasks as the bandwidth-delay product grows. At the end it closes every
     * socket and, unless stopped was already set, records the results, rebuilds resultJson, pauses
     * 2 s and may start the upload phase.
     */
    private void startDownloadTest() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadTask.stopped = false;
                DownloadTask.resetStats();
                List downloadTasks = new ArrayList();
                List downloadThreads = new ArrayList();
                for (int i = 0; i < DownloadTask.threadCount; i++) {
                    // The running thread count is the server index, so successive tasks rotate
                    // over the picked servers. An empty host means no server was found: nothing is
                    // started and the count does not grow.
                    ServerNode server = selectServer(downloadThreadCount);
                    if (server != null && !TextUtils.isEmpty(server.getEndpoint().getHost())) {
                        downloadTasks.add(new DownloadTask(server, downloadThreadCount + 1, getApplicationContext()));
                        downloadThreads.add(new Thread((Runnable) downloadTasks.get(downloadTasks.size() - 1)));
                        ((Thread) downloadThreads.get(downloadThreads.size() - 1)).start();
                        downloadThreadCount++;
                    }
                }
                // wait up to 15 s for the first bytes
                double waitStart = (double) System.nanoTime();
                while (DownloadTask.bytesTotal == 0) {
                    if (((double) System.nanoTime()) - waitStart >= Math.pow(10.0d, 9.0d) * 15.0d) {
                        break;
                    }
                    try {
                        DownloadTask.resetStats();
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }
                // If no byte arrived within 15 s, the sampling loop is skipped. Unless stopped,
                // the phase then reports 0 and the test goes on.
                if (DownloadTask.bytesTotal > 0) {
                    int snapCountdown = 10;
                    DownloadTask.resetStats();
                    // The loop also ends as soon as the app-is-working preference turns true.
                    while (DownloadTask.isInProgress() && !PrefsHelper.getAppIsWorking(BackgroundTestService.this)) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ignored) {
                        }
                        int cpu = Math.round(NetworkInfoCollector.getCpuUsage() * 100.0f);
                        if (testRunning) {
                            // CPU is sampled on every tick but summed only while testRunning
                            // holds.
                            cpuLoadSum += cpu;
                            cpuLoadSamples++;
                        }
                        // add threads when the bandwidth-delay product needs more of them
                        DownloadTask.bandwidthDelayKb = (DownloadTask.measuredRate * Math.pow(10.0d, 3.0d)) / 8.0d * Math.min(pingMs <= 0 ? 20 : pingMs, 100) / 1024.0d;
                        // The target thread count follows the bandwidth-delay product: bandwidthDelayKb =
                        // rate × 1000 / 8 × min(ping, 100) / 1024, with a ping of 0 or less taken
                        // as 20. For example, rate 100 and ping 40 give about 488.3; with bufferKb
                        // 64 that floors to 7 extra threads, capped at maxThreads − threadCount.
                        DownloadTask.targetThreads = DownloadTask.threadCount + Math.min((int) Math.floor(DownloadTask.bandwidthDelayKb / DownloadTask.bufferKb), DownloadTask.maxThreads - DownloadTask.threadCount);
                        // The target never exceeds maxThreads, because the extra count is capped
                        // at maxThreads − threadCount. It is compared with the number of tasks
                        // actually started, so a tick adds only the shortfall; a host that comes
                        // back empty leaves the gap for the next tick.
                        if (DownloadTask.targetThreads > downloadThreadCount) {
                            DownloadTask.threadsToAdd = DownloadTask.targetThreads - downloadThreadCount;
                            for (int i = 0; i < DownloadTask.threadsToAdd; i++) {
                                ServerNode server = selectServer(downloadThreadCount);
                                if (server != null && !TextUtils.isEmpty(server.getEndpoint().getHost())) {
                                    downloadTasks.add(new DownloadTask(server, downloadThreadCount + 1, getApplicationContext()));
                                    downloadThreads.add(new Thread((Runnable) downloadTasks.get(downloadTasks.size() - 1)));
                                    ((Thread) downloadThreads.get(downloadThreads.size() - 1)).start();
                                    downloadThreadCount++;
                                }
                            }
                        }
                        // totalRate is the whole-phase average since startNanos. measuredRate uses
                        // only measuredBytes since measureStartNanos, and it becomes the reported
                        // figure.
                        DownloadTask.totalRate = ((DownloadTask.bytesTotal * 8) / (System.nanoTime() - DownloadTask.startNanos)) * Math.pow(10.0d, 3.0d);
                        // After the warm-up snapshot, each of the next 10 ticks takes a tenth of
                        // the warm-up bytes off measuredBytes and moves measureStartNanos forward
                        // by a tenth of the warm-up time. About 2.5 s later the warm-up is fully
                        // excluded. For example, 4,000,000 warm-up bytes are removed 400,000 at a
                        // time.
                        if (downloadWarmupRecorded && snapCountdown > 0) {
                            snapCountdown--;
                            DownloadTask.measuredBytes -= DownloadTask.warmupBytes / 10;
                            DownloadTask.measureStartNanos += DownloadTask.warmupNanos / 10.0d;
                            DownloadTask.measuredRate = ((DownloadTask.measuredBytes * 8) / (System.nanoTime() - DownloadTask.measureStartNanos)) * Math.pow(10.0d, 3.0d);
                        } else {
                            DownloadTask.measuredRate = ((DownloadTask.measuredBytes * 8) / (System.nanoTime() - DownloadTask.measureStartNanos)) * Math.pow(10.0d, 3.0d);
                        }
                        // The snapshot is taken once, on the first tick where isWarmupOver is
                        // true. downloadWarmupRecorded then marks that the snapshot exists; the
                        // loop itself goes on.
                        if (!downloadWarmupRecorded && DownloadTask.isWarmupOver()) {
                            DownloadTask.recordWarmup();
                            downloadWarmupRecorded = true;
                        }
                    }
                }
                // Sockets are closed whether the loop ended by itself, because the app came into
                // use, or after no data.
                finishDownloadThreads(downloadTasks);
                // If stopped was already set, the phase records no figures and the service stops
                // without submitting.
                if (!DownloadTask.stopped) {
                    // Nanoseconds since startNanos divided by 10⁶. For example, 11,250,000,000 ns
                    // gives 11250 ms.
                    downloadDurationMs = (int) ((double) (System.nanoTime() - DownloadTask.startNanos) / Math.pow(10.0d, 6.0d));
                    // The reported rate is measuredRate × 1000, truncated, so 20.4 becomes 20400.
                    // Without any byte it is 0, not -1, so the test can still be submitted.
                    double downloadKbpsVal = DownloadTask.measuredRate * Math.pow(10.0d, 3.0d);
                    if (DownloadTask.bytesTotal > 0) {
                        downloadKbps = Double.valueOf(downloadKbpsVal).intValue();
                    } else {
                        downloadKbps = 0;
                    }
                    // Set again here; the flag is clear only while this phase runs.
                    DownloadTask.stopped = true;
                    // Rebuilds resultJson after the download, so CPU, cell and signal data are
                    // read again. This call can see cell info delivered since the first call.
                    collectDeviceInfo(true);
                    if (BradeTecApp.verboseLogging) {
                        Log.e("background test", "background test download: " + downloadKbps);
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {
                    }
                    // Checked after the pause, so testRunning going false or the app coming into
                    // use during it still ends the test.
                    if (!testRunning || PrefsHelper.getAppIsWorking(BackgroundTestService.this)) {
                        stopSelf();
                    } else {
                        startUploadTest();
                    }
                } else {
                    stopSelf();
                }
            }
        });

        thread.start();
    }

    /**
     * Runs on the upload thread once the upload phase is done. It adds thread counts and legacy
     * rates, takes the end network snapshot and writes both snapshots. submitMresult, and
     * submitResult when a post URL is stored, run only when ping, download and upload all differ
     * from -1. The ResultSubmitTask started at the end runs in every case, and its completion
     * stops the service.
     */
    private void submitResults() {
        putLegacySpeeds();

        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);
        JSONObject cellJson = new JSONObject();
        // A throwaway JSONObject receives the cell details. Only the returned code is used, and no
        // cell info list is passed.
        int networkTypeCode = NetworkInfoCollector.collectCellInfo(this, cellJson, cellLac, cellCid, cellListener != null ? cellListener.cellSignalStrength : null, null, simMccMnc, cellListener != null ? cellListener.cellSignalStrengths : null);
        // endNetworkInfo records the network state at the end of the test, and startNetworkInfo the
        // state at the start. They are written under the prefixes "a_" and "b_".
        endNetworkInfo = new MeasurementResult();
        endNetworkInfo.setFallbackNetworkTypeCode(NetworkTypeUtil.getFallbackNetworkTypeCode(this, networkTypeCode));
        endNetworkInfo.setDataNetworkTypeCode(NetworkTypeUtil.getDataNetworkTypeCode(this, networkTypeCode));
        endNetworkInfo.setActiveNetworkTypeCode(NetworkTypeUtil.getActiveNetworkTypeCode(this, networkTypeCode));
        endNetworkInfo.setActiveNetworkInfoTypeCode(NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
        endNetworkInfo.setRawNetworkType(NetworkTypeUtil.getRawNetworkType(this));
        endNetworkInfo.setNrStateConnected(BradeTecApp.nrStateConnected);

        startNetworkInfo.writeTo(resultJson, "b_");
        endNetworkInfo.writeTo(resultJson, "a_");
        // The connection values are derived again at the end, so they describe the network after
        // the test.
        connectionType = NetworkTypeUtil.resolveNetworkCategory(getApplicationContext(), networkTypeCode);
        connectionSubtype = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkTypeCode);
        operatorCode = NetworkTypeUtil.getNetworkOperatorLabel(getApplicationContext());
        networkInfo = "";
        if (NetworkTypeUtil.isNetworkConnected(getApplicationContext())) {
            // A network request made on this worker thread. The value stays "" when offline.
            networkInfo = BradetecApi.fetchAddress();
        }
        // A ping of -2 or a rate of 0 still passes this check; only an unmeasured -1 blocks it.
        if (downloadKbps != -1 && uploadKbps != -1 && pingMs != -1) {
            String deviceId = NetworkInfoCollector.getDeviceId(getApplicationContext());
            String ping = Integer.valueOf(pingMs).toString();
            String jitter = Integer.valueOf(jitterMs).toString();
            String dl = Integer.valueOf(downloadKbps).toString();
            String ul = Integer.valueOf(uploadKbps).toString();

            BradetecApi.submitMresult(deviceId, ping, jitter, dl, ul, false, true, longitude, latitude, accuracy, locationProvider, resultJson.toString());

            String serverUrl = PrefsHelper.getPostUrl(getApplicationContext());
            if (!TextUtils.isEmpty(serverUrl)) {
                String deviceId2 = NetworkInfoCollector.getDeviceId(getApplicationContext());
                String ping2 = Integer.valueOf(pingMs).toString();
                String jitter2 = Integer.valueOf(jitterMs).toString();
                String dl2 = Integer.valueOf(downloadKbps).toString();
                String ul2 = Integer.valueOf(uploadKbps).toString();
                Integer appId = Integer.valueOf(3);
                BradetecApi.submitResult(serverUrl, deviceId2, ping2, jitter2, dl2, ul2, appId.toString(), isp, organization, longitude, latitude, accuracy, locationProvider, resultJson.toString(), "", PrefsHelper.getPostKey(getApplicationContext()));
            }
        }
        // Upload packets are released once results are queued; startTest creates them again when
        // they are null.
        BradeTecApp.clearUploadPackets();
        // Queued through ResultSubmitTask regardless of the -1 check above.
        submitResultToServer(clientIp, isp, organization, pingMs, downloadKbps, uploadKbps, connectionType, operatorCode);
        // Cleared after the submission is queued; the ResultSubmitTask stops the service when it
        // finishes.
        testRunning = false;
    }

    /**
     * Runs on the main thread from the ServerPingTask callback. It resets all per-test state and
     * reads the phase durations and warm-ups from preferences, with defaults of 11 s download, 7 s
     * upload and 2 s warm-up each. It then collects the first resultJson and the start snapshot,
     * and starts the latency phase unless networkType is excluded.
     */
    private void startTest() {
        testRunning = true;
        if (BradeTecApp.uploadPackets == null) {
            BradeTecApp.createUploadPackets();
        }
        this.startCPU = Math.round(NetworkInfoCollector.getCpuUsage() * 100.0f);
        networkCPU = 0;
        this.cpuLoadSum = 0;
        this.cpuLoadSamples = 0;
        DownloadTask.durationSec = PrefsHelper.getIntOrDefault(this, "crowd_time_dl", 11);
        UploadWorker.durationSec = PrefsHelper.getIntOrDefault(this, "crowd_time_ul", 7);
        DownloadTask.warmupSec = PrefsHelper.getIntOrDefault(this, "crowd_warmup_dl", 2);
        UploadWorker.warmupSec = PrefsHelper.getIntOrDefault(this, "crowd_warmup_ul", 2);
        DownloadTask.maxThreads = 64;
        // -1 marks a result not yet measured; submitResults checks for it before the two direct
        // submissions.
        this.downloadKbps = -1;
        this.uploadKbps = -1;
        this.pingMs = -1;
        this.jitterMs = -1;
        this.testStartTime = System.currentTimeMillis() / 1000L;
        this.uploadThreadCount = 0;
        this.downloadThreadCount = 0;
        this.ipv6ServerCount = 0;
        // Both stop flags start set. Each phase clears its own flag when it begins and sets it
        // again when it finishes.
        DownloadTask.stopped = true;
        UploadWorker.stopRequested = true;
        LatencyTest.cancelled = false;
        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);
        JSONObject cellJson = new JSONObject();
        int networkTypeCode = NetworkInfoCollector.collectCellInfo(this, cellJson, cellLac, cellCid, cellListener != null ? cellListener.cellSignalStrength : null, null, simMccMnc, cellListener != null ? cellListener.cellSignalStrengths : null);
        this.connectionType = NetworkTypeUtil.resolveNetworkCategory(getApplicationContext(), networkTypeCode);
        this.connectionSubtype = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkTypeCode);
        this.operatorCode = NetworkTypeUtil.getNetworkOperatorLabel(getApplicationContext());
        this.networkType = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkTypeCode);
        // A code of -1 lowers the download cap from 64 to 16, which also limits how many tasks the
        // bandwidth-delay rule can add.
        if (this.connectionSubtype == -1) {
            DownloadTask.maxThreads = 16;
        }

        // background datas collect here
        collectDeviceInfo(false);

        // startNetworkInfo records the network state at the start of the test.
        this.startNetworkInfo = new MeasurementResult();
        startNetworkInfo.setFallbackNetworkTypeCode(NetworkTypeUtil.getFallbackNetworkTypeCode(this, networkTypeCode));
        startNetworkInfo.setDataNetworkTypeCode(NetworkTypeUtil.getDataNetworkTypeCode(this, networkTypeCode));
        startNetworkInfo.setActiveNetworkTypeCode(NetworkTypeUtil.getActiveNetworkTypeCode(this, networkTypeCode));
        startNetworkInfo.setActiveNetworkInfoTypeCode(NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
        startNetworkInfo.setRawNetworkType(NetworkTypeUtil.getRawNetworkType(this));
        startNetworkInfo.setNrStateConnected(BradeTecApp.nrStateConnected);

        // Warm-up flags and durations are reset after collectDeviceInfo, so the first resultJson
        // does not depend on them.
        this.downloadWarmupRecorded = false;
        this.uploadWarmupRecorded = false;
        this.downloadDurationMs = -1;
        this.uploadDurationMs = -1;

        // For an excluded connection type no phase starts, nothing is submitted and the service
        // stops.
        if (!isExcludedConnection(networkType)) {
            startLatencyTest();
        } else {
            if (BradeTecApp.verboseLogging) {
                Log.e("background test", "background test limited, connection: " + networkType);
            }
            stopSelf();
        }
    }

    /**
     * run() executes synchronously on this thread. Afterwards, the loop waits while the probe
     * reports running, for at most LatencyTest.maxWaitMs milliseconds, and samples CPU every 100
     * ms.
     */
    private void startLatencyTest() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LatencyTest.cancelled = false;
                long startTime = System.currentTimeMillis();

                // pickServers(false) always gives three entries, repeating servers when fewer are
                // available.
                LatencyTest socketLatencyProbe = new LatencyTest(pickServers(false), connectionType, getApplicationContext());
                socketLatencyProbe.run();
                while (socketLatencyProbe.running && !PrefsHelper.getAppIsWorking(BackgroundTestService.this) && System.currentTimeMillis() - startTime < LatencyTest.maxWaitMs) {
                    try {
                        int cpu = Math.round(NetworkInfoCollector.getCpuUsage() * 100.0f);
                        if (testRunning) {
                            cpuLoadSum = cpuLoadSum + cpu;
                            cpuLoadSamples++;
                        }
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }
                // If cancelled was set during the wait, the latency result is dropped and the
                // service stops.
                if (!LatencyTest.cancelled) {
                    // A minimum latency of 0 or below becomes ping -2 with jitter -1. The test can
                    // still submit with that ping, which the bandwidth-delay rule later treats as
                    // 20 ms.
                    if (LatencyTest.LatencyStats.getMinLatency() > 0) {
                        pingMs = (int) LatencyTest.LatencyStats.getMinLatency();
                        jitterMs = (int) LatencyTest.LatencyStats.getBestJitter();
                    } else {
                        pingMs = -2;
                        jitterMs = -1;
                    }
                    LatencyTest.LatencyStats.setCancelled(true);
                    if (BradeTecApp.verboseLogging) {
                        Log.e("background test", "background test latency: " + pingMs);
                    }
                    // Download starts only while testRunning holds and the app is not in use.
                    if (!testRunning || PrefsHelper.getAppIsWorking(BackgroundTestService.this)) {
                        stopSelf();
                    } else {
                        startDownloadTest();
                    }
                } else {
                    stopSelf();
                }
            }
        });
        thread.start();
    }

    /**
     * Mirrors the download phase, but starts UploadWorker.maxThreads workers up front and uses
     * measuredRate as the reported rate.
     */
    private void startUploadTest() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                UploadWorker.stopRequested = false;
                UploadWorker.resetStats();
                List uploadWorkers = new ArrayList();
                List uploadThreads = new ArrayList();
                for (int i = 0; i < UploadWorker.maxThreads; i++) {
                    ServerNode server = selectServer(uploadThreadCount);
                    if (server != null && !TextUtils.isEmpty(server.getEndpoint().getHost())) {
                        uploadWorkers.add(new UploadWorker(server, uploadThreadCount + 1, getApplicationContext(), 0));
                        uploadThreads.add(new Thread((Runnable) uploadWorkers.get(uploadWorkers.size() - 1)));
                        ((Thread) uploadThreads.get(uploadThreads.size() - 1)).start();
                        uploadThreadCount++;
                    }
                }
                // wait up to 15 s for the first bytes
                double waitStart = (double) System.nanoTime();
                // If nothing is sent within 15 s, the sampling loop is skipped and, unless
                // stopRequested is set, the upload reports 0.
                while (UploadWorker.bytesSent == 0) {
                    if (((double) System.nanoTime()) - waitStart >= Math.pow(10.0d, 9.0d) * 15.0d) {
                        break;
                    }
                    try {
                        UploadWorker.resetStats();
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }
                if (UploadWorker.bytesSent > 0) {
                    int snapCountdown = 10;
                    UploadWorker.resetStats();
                    while (UploadWorker.isActive() && !PrefsHelper.getAppIsWorking(BackgroundTestService.this)) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ignored) {
                        }
                        int cpu = Math.round(NetworkInfoCollector.getCpuUsage() * 100.0f);
                        if (testRunning) {
                            cpuLoadSum = cpuLoadSum + cpu;
                            cpuLoadSamples++;
                        }
                        // add threads when the bandwidth-delay product needs more of them
                        UploadWorker.bandwidthDelayKb = (UploadWorker.measuredRate * Math.pow(10.0d, 3.0d)) / 8.0d * Math.min(pingMs <= 0 ? 20 : pingMs, 100) / 1024.0d;
                        // The same bandwidth-delay rule as download: bandwidthDelayKb = measuredRate ×
                        // 1000 / 8 × min(ping, 100) / 1024, with extra workers capped at
                        // maxThreads − threadCount.
                        UploadWorker.targetThreads = UploadWorker.threadCount + Math.min((int) Math.floor(UploadWorker.bandwidthDelayKb / UploadWorker.bufferKb), UploadWorker.maxThreads - UploadWorker.threadCount);
                        // All maxThreads workers are tried up front and the target never exceeds
                        // maxThreads, so workers are added here only to replace starts that found
                        // no host.
                        if (UploadWorker.targetThreads > uploadThreadCount) {
                            UploadWorker.threadsToAdd = UploadWorker.targetThreads - uploadThreadCount;
                            for (int i = 0; i < UploadWorker.threadsToAdd; i++) {
                                ServerNode server = selectServer(uploadThreadCount);
                                if (server != null && !TextUtils.isEmpty(server.getEndpoint().getHost())) {
                                    uploadWorkers.add(new UploadWorker(server, uploadThreadCount + 1, getApplicationContext(), 0));
                                    uploadThreads.add(new Thread((Runnable) uploadWorkers.get(uploadWorkers.size() - 1)));
                                    ((Thread) uploadThreads.get(uploadThreads.size() - 1)).start();
                                    uploadThreadCount++;
                                }
                            }
                        }
                        UploadWorker.totalRate = ((UploadWorker.bytesSent * 8) / (System.nanoTime() - UploadWorker.startNanos)) * Math.pow(10.0d, 3.0d);
                        // After the snapshot, 10 ticks each remove a tenth of the snapshot bytes
                        // and time, sliding the warm-up out of measuredRate.
                        if (uploadWarmupRecorded && snapCountdown > 0) {
                            snapCountdown--;
                            UploadWorker.measuredBytes -= UploadWorker.warmupBytes / 10;
                            UploadWorker.measureStartNanos += UploadWorker.warmupNanos / 10.0d;
                            UploadWorker.measuredRate = ((UploadWorker.measuredBytes * 8) / (System.nanoTime() - UploadWorker.measureStartNanos)) * Math.pow(10.0d, 3.0d);
                        } else {
                            UploadWorker.measuredRate = ((UploadWorker.measuredBytes * 8) / (System.nanoTime() - UploadWorker.measureStartNanos)) * Math.pow(10.0d, 3.0d);
                        }
                        if (!uploadWarmupRecorded && UploadWorker.isWarmupOver()) {
                            UploadWorker.recordWarmup();
                            uploadWarmupRecorded = true;
                        }
                    }
                }
                finishUploadThreads(uploadWorkers);
                // If stopRequested was already set, the upload records nothing and the service
                // stops without submitting.
                if (!UploadWorker.stopRequested) {
                    uploadDurationMs = (int) ((double) (System.nanoTime() - UploadWorker.startNanos) / Math.pow(10.0d, 6.0d));
                    double uploadKbpsVal = UploadWorker.measuredRate * Math.pow(10.0d, 3.0d);
                    // As for download: the rate is measuredRate × 1000, truncated, and 0 when
                    // nothing was sent.
                    if (UploadWorker.bytesSent > 0) {
                        uploadKbps = Double.valueOf(uploadKbpsVal).intValue();
                    } else {
                        uploadKbps = 0;
                    }
                    UploadWorker.stopRequested = true;
                    if (BradeTecApp.verboseLogging) {
                        Log.e("background test", "background test upload: " + uploadKbps);
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {
                    }
                    // Checked after the 2 s pause; submitResults then runs on this worker thread.
                    if (!testRunning || PrefsHelper.getAppIsWorking(BackgroundTestService.this)) {
                        stopSelf();
                    } else {
                        submitResults();
                    }
                } else {
                    stopSelf();
                }
            }
        });
        thread.start();
    }

    /**
     * Stops at once when offline or when the app is in use. Otherwise ConfigFetchTask does the
     * network work off the main thread and continues the chain.
     */
    private void fetchConfig() {
        if (!NetworkTypeUtil.isNetworkConnected(this) || PrefsHelper.getAppIsWorking(this)) {
            if (BradeTecApp.verboseLogging) {
                Log.e("background test", "background test no connection device");
            }
            stopSelf();
            return;
        }
        new ConfigFetchTask(this).execute(new Void[0]);
    }

    /**
     * True when no ping worker reports running. An empty list counts as finished.
     */
    private boolean allPingsFinished(List list) {
        for (int i = 0; i < list.size(); i++) {
            if (((net.bradetec.android.ServerPingTask) list.get(i)).running) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only ConnectionResult.SUCCESS counts as available.
     */
    private boolean isGooglePlayAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Starts ResultSubmitTask with the current location fields, the given ping and rates, and the
     * text of the current resultJson.
     */
    private void submitResultToServer(String ip, String isp, String organization, int pingMs, int dlKbps, int ulKbps, int connectionType, String operator) {
        (new ResultSubmitTask(this, longitude, latitude, accuracy, locationProvider, pingMs, dlKbps, ulKbps, resultJson.toString(), NetworkInfoCollector.getCountryOrLanguage(getApplicationContext()), true)).execute(new Void[0]);
    }

    /**
     * Called only while no utm source has been stored. The referrer is read only when the
     * connection callback reports OK.
     */
    public void fetchReferrer() {
        this.installReferrerClient = InstallReferrerClient.newBuilder(this).build();
        this.installReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    handleReferrer();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // service disconnected
            }
        });
    }

    /**
     * URL-decodes the referrer as UTF-8, splits it on & and stores the text after the first
     * utm_source= (13 chars skipped for utm_source%3D, 11 for utm_source=), passed through
     * TextUtilities.stripUnsafeChars. After one decode, the %3D form remains only if the input was
     * encoded twice. For example, "utm_source=news&utm_medium=x" stores "news". An empty referrer,
     * or a utm_source segment in neither form, stores "-". If no segment mentions utm_source,
     * nothing is stored and the next start asks again.
     */
    public void handleReferrer() {
        try {
            ReferrerDetails response = this.installReferrerClient.getInstallReferrer();
            if (response != null) {
                String referrerUrl = response.getInstallReferrer();
                if (!TextUtils.isEmpty(referrerUrl)) {
                    String[] segments = URLDecoder.decode(referrerUrl, "UTF-8").split("&");
                    if (segments.length > 0) {
                        for (String segment : segments) {
                            if (segment.contains("utm_source")) {
                                if (segment.contains("utm_source%3D")) {
                                    PrefsHelper.setInstallUtmSource(this, TextUtilities.stripUnsafeChars(segment.substring(segment.indexOf("utm_source%3D") + 13)));
                                } else if (segment.contains("utm_source=")) {
                                    PrefsHelper.setInstallUtmSource(this, TextUtilities.stripUnsafeChars(segment.substring(segment.indexOf("utm_source=") + 11)));
                                } else {
                                    PrefsHelper.setInstallUtmSource(this, "-");
                                }
                                return;
                            }
                        }
                    } else {
                        PrefsHelper.setInstallUtmSource(this, "-");
                    }
                } else {
                    PrefsHelper.setInstallUtmSource(this, "-");
                }
            }
        } catch (UnsupportedEncodingException ignored) {
        } catch (RemoteException ignored2) {
        }
    }

    /**
     * Binding is not supported; the service runs only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Locks start empty; onStartCommand creates them on first use.
        this.wifiLock = null;
        this.cpuWakeLock = null;
        this.fullWakeLock = null;
    }

    /**
     * Releases only the locks still held and ends the telephony listener. Every stopSelf path ends
     * here.
     */
    @Override
    public void onDestroy() {
        // Listening for no events unregisters the listener.
        if (this.cellListener != null) {
            NetworkInfoCollector.getTelephonyManager(this).listen(this.cellListener, PhoneStateListener.LISTEN_NONE);
        }
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }
        if (this.cpuWakeLock != null && this.cpuWakeLock.isHeld()) {
            this.cpuWakeLock.release();
        }
        if (this.fullWakeLock != null && this.fullWakeLock.isHeld()) {
            this.fullWakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * A new listener replaces the previous one on every start command. The telephony manager must
     * not be null here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(this);
        if (this.cellListener != null) {
            telephonyManager.listen(this.cellListener, PhoneStateListener.LISTEN_NONE);
        }
        this.cellListener = new CellStateListener();
        // Signal strength and service state are always requested. Display info is added only on
        // Android 11 and later with READ_PHONE_STATE, which onDisplayInfoChanged checks again.
        int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                events |= PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
            }
        }
        telephonyManager.listen(this.cellListener, events);
        // Each lock is created once per instance and acquired only when not held, so repeated
        // start commands do not stack acquisitions.
        if (this.wifiLock == null) {
            this.wifiLock = ((WifiManager) getSystemService("wifi")).createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLockBackgroundTest");
        }
        if (!this.wifiLock.isHeld()) {
            this.wifiLock.acquire();
        }
        PowerManager powerManager = (PowerManager) getSystemService("power");
        if (this.cpuWakeLock == null) {
            this.cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackgroundTestService:WakeLockBackgroundTest");
        }
        if (!this.cpuWakeLock.isHeld()) {
            this.cpuWakeLock.acquire();
        }
        // Nothing runs before the privacy policy dialog has been shown. Crowd testing must also be
        // enabled with a positive interval. Either failure cancels scheduled background tests.
        if (!PrefsHelper.getPrivacyPolicyDialogShown(this)) {
            BradeTecApp.cancelBackgroundTests();
            stopSelf();
            return START_STICKY;
        }
        if (!PrefsHelper.getCrowdTestingNew(this) || PrefsHelper.getCrowdInterval(this) <= 0) {
            BradeTecApp.cancelBackgroundTests();
            stopSelf();
            return START_STICKY;
        }

        // The interval job is rescheduled on every start that passes the checks above, before the
        // run conditions are tested.
        BradeTecApp.cancelBackgroundTests();
        BradeTecApp.scheduleBackgroundTestJobInterval();
        if (TextUtils.isEmpty(PrefsHelper.getInstallUtmSource(this))) {
            fetchReferrer();
        }
        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);
        JSONObject cellJson = new JSONObject();
        int networkTypeCode = NetworkInfoCollector.collectCellInfo(this, cellJson, cellLac, cellCid, cellListener != null ? cellListener.cellSignalStrength : null, null, simMccMnc, cellListener != null ? cellListener.cellSignalStrengths : null);
        // Runs only when the scheduler preference is off, the app is not in use and a network is
        // connected. The crowd network type must match: 1 allows any, 2 requires category 1, 3
        // requires category 2 or 3. The crowd state must match: 1 any, 2 screen on, 3 screen off.
        // For example, net type 3 on a category 1 connection does not run.
        if (!PrefsHelper.getTestSchedulerEnabled(this)
                && !PrefsHelper.getAppIsWorking(this)
                && NetworkTypeUtil.isNetworkConnected(this)
                && (PrefsHelper.getCrowdNetType(this) == 1
                || (NetworkTypeUtil.resolveNetworkCategory(this, networkTypeCode) == 1 && PrefsHelper.getCrowdNetType(this) == 2)
                || ((NetworkTypeUtil.resolveNetworkCategory(this, networkTypeCode) == 2 && PrefsHelper.getCrowdNetType(this) == 3) || (NetworkTypeUtil.resolveNetworkCategory(this, networkTypeCode) == 3 && PrefsHelper.getCrowdNetType(this) == 3)))
                && (PrefsHelper.getCrowdState(this) == 1
                || (NetworkInfoCollector.isScreenOn(this) && PrefsHelper.getCrowdState(this) == 2)
                || (!NetworkInfoCollector.isScreenOn(this) && PrefsHelper.getCrowdState(this) == 3))) {

            // A full wake lock with ACQUIRE_CAUSES_WAKEUP wakes the screen. It is released right
            // after the keyguard lock is disabled and re-enabled, before location and config
            // start.
            this.fullWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "BackgroundTestService:FullWakeLockBackgroundTest");
            if (!this.fullWakeLock.isHeld()) {
                this.fullWakeLock.acquire();
            }
            KeyguardManager.KeyguardLock newKeyguardLock = ((KeyguardManager) getSystemService("keyguard")).newKeyguardLock("TAG");
            newKeyguardLock.disableKeyguard();
            newKeyguardLock.reenableKeyguard();
            if (this.fullWakeLock != null && this.fullWakeLock.isHeld()) {
                this.fullWakeLock.release();
            }
            if (BradeTecApp.verboseLogging) {
                Log.e("background test", "background test started");
            }
            // Location runs alongside fetchConfig; ConfigFetchTask waits up to 2 s for a position
            // before choosing servers.
            if (isGooglePlayAvailable()) {
                this.locationClient = LocationServices.getFusedLocationProviderClient(this);
                requestLocation();
            } else {
                startLocationFallback();
            }
            fetchConfig();
            return START_STICKY;
        }

        if (BradeTecApp.verboseLogging) {
            Log.e("background test", "background test net/state failed or app working");
        }
        // When the run conditions fail and the interval exceeds 600, schedules are replaced using
        // scheduleBackgroundTestJob instead of the interval job set above.
        if (PrefsHelper.getCrowdInterval(this) > 600) {
            BradeTecApp.cancelBackgroundTests();
            BradeTecApp.scheduleBackgroundTestJob();
        }
        stopSelf();
        return START_STICKY;
    }

    /**
     * Telephony callbacks that keep the latest service state and signal values in public fields
     * for the service to read. They also copy display and NR details into BradeTecApp static
     * fields.
     */
    public static class CellStateListener extends PhoneStateListener {

        public boolean isManualSelection;
        public boolean isRoaming;
        public int serviceState;
        public String operatorNumeric;
        public int signalLevel = 0;
        /**
         * 99 until a reading arrives. On LTE, collectDeviceInfo treats any value outside -150 to
         * -10 as needing a re-read.
         */
        public int signalDbm = 99;
        public int signalAsu = 99;
        public CellSignalStrength cellSignalStrength = null;
        public List cellSignalStrengths = null;

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            // Requires Android 11 and READ_PHONE_STATE when the event arrives; otherwise the
            // stored override type stays as it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(BradeTecApp.getAppContext(), "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                super.onDisplayInfoChanged(telephonyDisplayInfo);
                BradeTecApp.overrideNetworkType = telephonyDisplayInfo.getOverrideNetworkType();
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            this.isManualSelection = serviceState.getIsManualSelection();
            this.isRoaming = serviceState.getRoaming();
            this.serviceState = serviceState.getState();
            // The operator code is kept only with a location permission; otherwise the previous
            // value, null at first, stays.
            if (ContextCompat.checkSelfPermission(BradeTecApp.getAppContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(BradeTecApp.getAppContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                this.operatorNumeric = serviceState.getOperatorNumeric();
            }
            // These details need Android 9. They go into BradeTecApp static fields, several of
            // which collectDeviceInfo and the network snapshots read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                BradeTecApp.hwNetworkType = NetworkInfoCollector.getHwNetworkType(serviceState);
                BradeTecApp.nsaState = NetworkInfoCollector.readNsaState(serviceState);
                BradeTecApp.nrConnected = NetworkInfoCollector.hasNrConnected(serviceState);
                BradeTecApp.nrStateConnected = NetworkInfoCollector.hasNrStateConnected(serviceState);
                BradeTecApp.carrierAggregation = NetworkInfoCollector.hasCarrierAggregation(serviceState);
                BradeTecApp.cellBandwidths = serviceState.getCellBandwidths();
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // On Android 10 and later, the fields take the values of the last entry in the list.
            // For example, with entries for LTE and then NR they hold the NR reading. An empty or
            // null list leaves every field unchanged, and the helpers below are not used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                List<CellSignalStrength> strengths = signalStrength.getCellSignalStrengths();
                if (strengths != null && !strengths.isEmpty()) {
                    this.cellSignalStrengths = strengths;
                    for (CellSignalStrength strength : strengths) {
                        this.signalLevel = strength.getLevel();
                        this.signalDbm = strength.getDbm();
                        this.signalAsu = strength.getAsuLevel();
                        this.cellSignalStrength = strength;
                    }
                    return;
                }
                return;
            }
            // Before Android 10 only the numbers are set; cellSignalStrength stays null, so
            // collectDeviceInfo's strength flag is 0.
            this.signalLevel = NetworkInfoCollector.getSignalLevel(signalStrength);
            this.signalDbm = NetworkInfoCollector.getSignalDbm(signalStrength);
            this.signalAsu = NetworkInfoCollector.getAsuLevel(signalStrength);
        }
    }

    /**
     * AsyncTask that holds the service weakly. The background step loads config and servers, and
     * the main-thread step starts ServerPingTask. If the service is gone, both steps do nothing.
     */
    private static class ConfigFetchTask extends AsyncTask {
        private final WeakReference serviceRef;

        public ConfigFetchTask(BackgroundTestService backgroundTestService) {
            serviceRef = new WeakReference(backgroundTestService);
        }

        @Override
        protected void onPreExecute() {
        }

        protected Void fetchInBackground(Void... params) {
            BackgroundTestService service = serviceRef != null ? (BackgroundTestService) serviceRef.get() : null;
            if (service == null) {
                return null;
            }
            int i = 0;
            String initJson = null;
            String geoJson = null;
            // Both requests are skipped when offline, and the null replies are handled like
            // "error".
            if (NetworkTypeUtil.isNetworkConnected(service)) {
                initJson = BradetecApi.fetchInit(BradetecApi.primaryApiUrl, NetworkInfoCollector.getCountryOrLanguage(service), NetworkInfoCollector.getVersionCode(service), NetworkInfoCollector.getPackageName(service), NetworkInfoCollector.getDeviceId(service));
                geoJson = BradetecApi.fetchServerList(NetworkInfoCollector.getVersionCode(service), NetworkInfoCollector.getPackageName(service));
            }
            // Without a usable init reply, ISP, organization and IP become "-". Preferences, ports
            // and limits keep their earlier values.
            if (initJson == null || initJson.equals("error")) {
                service.isp = "-";
                service.organization = "-";
                service.clientIp = "-";
            } else {
                service.configJson = initJson;
                service.isp = BradetecApi.getIsp(initJson);
                service.organization = BradetecApi.getOrg(initJson);
                service.clientIp = BradetecApi.getIp(initJson);
                // Server-sent settings are stored in preferences. startTest reads the crowd time
                // and warm-up values back on the next step; the user values are only stored here.
                PrefsHelper.setMeshInterval(service, BradetecApi.getMeshInterval(initJson));
                PrefsHelper.setMeshThreshold(service, BradetecApi.getMeshThreshold(initJson));
                PrefsHelper.setMeshFixInterval(service, BradetecApi.getMeshFixInterval(initJson));
                PrefsHelper.setCrowdInterval(service, BradetecApi.getCrowdInterval(initJson));
                PrefsHelper.setCrowdNetType(service, BradetecApi.getCrowdNetType(initJson));
                PrefsHelper.setCrowdState(service, BradetecApi.getCrowdState(initJson));
                service.portPrimary = BradetecApi.getPort(initJson);
                service.portSecondary = BradetecApi.getPort(initJson);
                service.excludedConnections = BradetecApi.getBgLimits(initJson);
                PrefsHelper.setPostUrl(service, BradetecApi.getPostUrl(initJson));
                PrefsHelper.setPostKey(service, BradetecApi.getPostKey(initJson));
                PrefsHelper.setIntPref(service, BradetecApi.getIntField(initJson, "crowd_warmup_dl"), "crowd_warmup_dl");
                PrefsHelper.setIntPref(service, BradetecApi.getIntField(initJson, "crowd_warmup_ul"), "crowd_warmup_ul");
                PrefsHelper.setIntPref(service, BradetecApi.getIntField(initJson, "crowd_time_dl"), "crowd_time_dl");
                PrefsHelper.setIntPref(service, BradetecApi.getIntField(initJson, "crowd_time_ul"), "crowd_time_ul");
                PrefsHelper.setIntPref(service, BradetecApi.getIntField(initJson, "user_warmup_dl"), "user_warmup_dl");
                PrefsHelper.setIntPref(service, BradetecApi.getIntField(initJson, "user_warmup_ul"), "user_warmup_ul");
                PrefsHelper.setIntPref(service, BradetecApi.getIntField(initJson, "user_time_dl"), "user_time_dl");
                PrefsHelper.setIntPref(service, BradetecApi.getIntField(initJson, "user_time_ul"), "user_time_ul");
            }
            // wait up to 2 s for a location fix
            while (i < 10 && service.longitude == 181.0d && service.latitude == 91.0d) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                i++;
            }
            // Coordinates passed to parseServers start as the device location on categories other
            // than 2 and 3, and as the sentinels otherwise. A good server-list reply then supplies
            // its own position, with these as defaults. A failed reply uses the device position
            // whatever the category.
            double lon = 181.0d;
            double lat = 91.0d;
            String simCode = NetworkInfoCollector.getSimMccMnc(service, null);
            JSONObject cellJson = new JSONObject();
            int networkTypeCode = NetworkInfoCollector.collectCellInfo(service, cellJson, service.cellLac, service.cellCid, service.cellListener != null ? service.cellListener.cellSignalStrength : null, null, simCode, service.cellListener != null ? service.cellListener.cellSignalStrengths : null);
            if (NetworkTypeUtil.resolveNetworkCategory(service, networkTypeCode) != 2 && NetworkTypeUtil.resolveNetworkCategory(service, networkTypeCode) != 3) {
                lon = service.longitude;
                lat = service.latitude;
            }
            if (geoJson != null && !geoJson.equals("error")) {
                lat = BradetecApi.getLocationLatitude(geoJson, lat);
                lon = BradetecApi.getLocationLongitude(geoJson, lon);
            } else {
                lon = service.longitude;
                lat = service.latitude;
            }
            // Without a server-list reply, stored server data is parsed instead and fallbackState
            // becomes 1. The ISP fields keep their init-reply values.
            if (geoJson == null || geoJson.equals("error")) {
                if (service.serverList != null) {
                    BradetecApi.parseServers(service, PrefsHelper.getBradetecServersData(service), service.serverList, lon, lat);
                }
                service.fallbackState = 1;
                return null;
            }
            BradetecApi.parseServers(service, geoJson, service.serverList, lon, lat);
            service.fallbackState = 0;
            // A good server-list reply overrides the ISP, IP and organization taken from the init
            // reply.
            service.isp = BradetecApi.getIsp(geoJson);
            service.clientIp = BradetecApi.getIp(geoJson);
            service.organization = BradetecApi.getOrganization(geoJson);
            return null;
        }

        /**
         * On the main thread, starts ServerPingTask. A result of 1 starts the test, and anything
         * else stops the service.
         */
        protected void onFetchDone(Void result) {
            final BackgroundTestService service = serviceRef != null ? (BackgroundTestService) serviceRef.get() : null;
            if (service != null) {
                new ServerPingTask(new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        if (result != null && result.equals(1)) {
                            service.startTest();
                        } else {
                            if (BradeTecApp.verboseLogging) {
                                Log.e("background test", "background test no connection server");
                            }
                            service.stopSelf();
                        }
                    }
                }, service).execute(new Void[0]);
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return fetchInBackground((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFetchDone((Void) result);
        }

    }

    /**
     * Sends the final stats in the background, using values copied when the task was built, then
     * stops the service from the main thread. When offline nothing is sent, but the service still
     * stops.
     */
    private static class ResultSubmitTask extends AsyncTask {
        private final WeakReference serviceRef;
        private final double longitude;
        private final double latitude;
        private final double accuracy;
        private final int locationProvider;
        private final int pingMs;
        private final int downloadKbps;
        private final int uploadKbps;
        private final String resultJson;
        private final String countryOrLanguage;
        private final boolean includeServers;

        ResultSubmitTask(BackgroundTestService backgroundTestService, double longitude, double latitude, double accuracy, int locationProvider, int pingMs, int downloadKbps, int uploadKbps, String resultJson, String countryOrLanguage, boolean includeServers) {
            serviceRef = new WeakReference(backgroundTestService);
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.locationProvider = locationProvider;
            this.pingMs = pingMs;
            this.downloadKbps = downloadKbps;
            this.uploadKbps = uploadKbps;
            this.resultJson = resultJson;
            this.countryOrLanguage = countryOrLanguage;
            this.includeServers = includeServers;
        }

        @Override
        protected void onPreExecute() {
        }

        protected Void submitInBackground(Void... params) {
            BackgroundTestService service = serviceRef != null ? (BackgroundTestService) serviceRef.get() : null;
            if (service == null || !NetworkTypeUtil.isNetworkConnected(service)) {
                return null;
            }
            BradetecApi.submitAndroidStats(longitude, latitude, accuracy, locationProvider, 3, pingMs, downloadKbps, uploadKbps, resultJson, countryOrLanguage, includeServers, 1, NetworkInfoCollector.getDeviceId(service));
            return null;
        }

        protected void onSubmitDone(Void result) {
            BackgroundTestService service = serviceRef != null ? (BackgroundTestService) serviceRef.get() : null;
            if (service != null) {
                service.stopSelf();
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return submitInBackground((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSubmitDone((Void) result);
        }

    }

    /**
     * Pings candidate servers in parallel and returns 1 if any server ended up reachable, else 0.
     * The workers are net.bradetec.android.ServerPingTask, a separate Runnable with the same
     * simple name, hence the qualified name.
     */
    private static class ServerPingTask extends AsyncTask {
        ResultCallback callback;
        private final WeakReference serviceRef;

        public ServerPingTask(ResultCallback resultCallback, BackgroundTestService backgroundTestService) {
            this.callback = resultCallback;
            this.serviceRef = new WeakReference(backgroundTestService);
        }

        @Override
        protected void onPreExecute() {
        }

        protected Integer pingServers(Void... params) {
            BackgroundTestService service = serviceRef != null ? (BackgroundTestService) serviceRef.get() : null;
            if (service == null) {
                return 0;
            }
            BradeTecApp.serverCheckInProgress = true;
            // Every server is reset to a best ping of 99999 and marked unreachable, so only this
            // round's pings count.
            if (service.serverList != null) {
                for (int i = 0; i < service.serverList.size(); i++) {
                    ((ServerNode) service.serverList.get(i)).setBestPing(99999.0d);
                    ((ServerNode) service.serverList.get(i)).setReachable(false);
                }
            }
            // Sorted by ping result descending, then distance ascending, so the servers pinged
            // first are the ones already marked and the nearest.
            Collections.sort(service.serverList, new Comparator() {
                public int compareServers(ServerNode left, ServerNode right) {
                    int cmp = Double.compare(right.getPingResult(), left.getPingResult());
                    if (cmp == 0) {
                        cmp = Double.compare(left.getDistanceKm(), right.getDistanceKm());
                    }
                    return cmp;
                }

                @Override
                public int compare(Object left, Object right) {
                    return compareServers((ServerNode) left, (ServerNode) right);
                }
            });
            // At most 10 servers are pinged, unless more than 10 have ping result 1; then that
            // count is used. For example, 25 servers with 12 marked ping the first 12; with 3
            // marked, the first 10.
            int limit = service.serverList.size();
            List pingWorkers = new ArrayList();
            List pingThreads = new ArrayList();
            if (limit > 10) {
                limit = 10;
            }
            int selectedCount = service.countSelectedServers();
            if (selectedCount > 10) {
                limit = selectedCount;
            }
            for (int i = 0; i < limit; i++) {
                pingWorkers.add(new net.bradetec.android.ServerPingTask((ServerNode) service.serverList.get(i), service));
                pingThreads.add(new Thread((Runnable) pingWorkers.get(pingWorkers.size() - 1)));
            }
            for (int i = 0; i < pingThreads.size(); i++) {
                if (pingThreads.get(i) != null) {
                    ((Thread) pingThreads.get(i)).start();
                }
            }
            // give the pings up to 3 s
            long pingStart = System.currentTimeMillis();
            // Workers still running after 3 s are not stopped; whatever they have set by then is
            // used.
            while (!service.allPingsFinished(pingWorkers) && System.currentTimeMillis() - pingStart < 3000) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
            // Re-sorted by ping result, then best ping, then distance, so selectServer's preferred
            // list starts with the fastest servers.
            Collections.sort(service.serverList, new Comparator() {

                public int compareServers(ServerNode left, ServerNode right) {
                    int cmp = Double.compare(right.getPingResult(), left.getPingResult());
                    if (cmp == 0) {
                        cmp = Double.compare(left.getBestPing(), right.getBestPing());
                    }
                    if (cmp == 0) {
                        cmp = Double.compare(left.getDistanceKm(), right.getDistanceKm());
                    }
                    return cmp;
                }

                @Override
                public int compare(Object left, Object right) {
                    return compareServers((ServerNode) left, (ServerNode) right);
                }
            });
            BradeTecApp.serverCheckInProgress = false;
            if (BradeTecApp.verboseLogging) {
                for (int p = 0; p < service.serverList.size(); p++) {

                    ServerNode server = (ServerNode) service.serverList.get(p);
                    if (BradeTecApp.verboseLogging) {
                        Log.e("server", "server host: " + server.getEndpoint() + " dist: " + server.getDistanceKm() + " ping: " + server.getBestPing() + " assign: " + server.getPingResult());
                    }
                    if (p < 5 && BradeTecApp.verboseLogging) {
                        Log.e("TEST SERVER", "TEST SERVER: " + server.getCountry() + " " + server.getName());
                    }
                }
            }
            // Returns 1 when at least one server is reachable; the callback starts the test only
            // on 1.
            int reachable = 0;
            for (int i = 0; i < service.serverList.size(); i++) {
                if (((ServerNode) service.serverList.get(i)).isReachable()) {
                    reachable++;
                }
            }
            if (reachable > 0) {
                return 1;

            }
            return 0;
        }

        protected void onPingDone(Integer result) {
            callback.onResult(result);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return pingServers((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPingDone((Integer) result);
        }

    }

    /**
     * Callback through which ServerPingTask hands its Integer result to the code running on the
     * main thread.
     */
    public interface ResultCallback {
        void onResult(Object o);
    }

}
