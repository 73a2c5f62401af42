/*
 * Runs scheduled network speed tests as a foreground service. onStartCommand shows the ongoing
 * notification, registers a SignalListener, takes a Wi-Fi lock and a partial wake lock, starts a
 * location lookup and starts a ScheduleTimer that ticks every 2 s. A tick that passes the limit,
 * interval and network-type checks calls runSpeedTest. A test then moves through the config and
 * server-list fetch, the server ping check, prepareTest, and the latency, download and upload
 * stages, ending in showFinalNotification, which submits and stores the result. Each stage
 * continues only while measuring is set and the scheduler stays enabled.
 */
package net.bradetec.android;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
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
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import usage.UsageTracker;

public class SchedulerTestService extends Service {

    /**
     * Set just before getCurrentLocation is called, and subtracted by its success listener to get
     * locationWaitMs. It is static, so only the start of the latest request is kept.
     */
    private static long locationRequestTime;
    private ScheduleTimer scheduleTimer = null;
    /**
     * Static flag set by prepareTest and cleared near the end of showFinalNotification. Each stage
     * checks it before starting the next one, and CPU samples are added to the sums only while it
     * is true.
     */
    static boolean measuring;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock fullWakeLock;
    NotificationCompat.Builder notificationBuilder;
    private int signal;
    private int fallbackNetworkType;
    private int connectionType;
    private boolean downloadWarmupRecorded;
    private boolean uploadWarmupRecorded;
    private String isp;
    private String organization;
    private String clientIp;
    private String serverResponse;
    private FusedLocationProviderClient locationClient;
    private ResultsDatabase resultUploader;
    private String carrier;
    private int retryCount = 0;
    /**
     * Filled by BradetecApi.parseServers in SpeedCheckTask and reordered in place by
     * ServerCheckTask. selectServer reads it for every connection, and an entry only becomes
     * selectable after a ping task marks it reachable.
     */
    private ArrayList<ServerNode> servers = new ArrayList<ServerNode>();
    /**
     * prepareTest sets latency, jitter and both speeds to -1. Submission and storage happen only
     * when latency, download and upload all differ from -1. runLatencyTest sets latency to -2 when
     * no positive minimum was measured, and -2 still passes that check.
     */
    private int latency;
    private int jitter;
    private int downloadSpeed;
    private long downloadBytes;
    private long startTime;
    private int uploadSpeed;
    private long uploadBytes;
    private String resultUrl;
    private String resultUrlPl;
    private String sessionId;
    /**
     * Snapshot taken in prepareTest and written to params with the prefix "b_". endNetworkInfo is
     * rebuilt in showFinalNotification and written with the prefix "a_".
     */
    private MeasurementResult startNetworkInfo = new MeasurementResult();
    private MeasurementResult endNetworkInfo = new MeasurementResult();
    private int downloadTimeMs;
    private int uploadTimeMs;
    private int uploadConnections;
    private int downloadConnections;
    public SignalListener signalListener;
    /**
     * 181 and 91 lie outside the valid longitude and latitude ranges, so they mark "no fix yet".
     * SpeedCheckTask polls until they change, and onNoFix puts them back.
     */
    double longitude = 181;
    double latitude = 91;
    double accuracy = 0;
    double altitude = -999;
    int locationProvider = 0;
    double speedKmh = -1.0;      // GPS speed at fix time; -1 when fix is too stale
    double speedAccuracy = -1.0; // API 26+; -1 when unavailable
    double fixAgeSec = -1.0;     // Age of the last known fix in seconds
    double locationAgeSec = -1.0;
    long locationWaitMs = 0;
    /**
     * Stays -3 until a lookup reports. Lookups set 2 for the last known location, -1 for a current
     * location, 1 or 0 for a cached or fresh fallback fix, and -2 when the fallback finds nothing.
     */
    int locationMethod = -3;
    /**
     * Stays -1 until a lookup reports. A fix sets 1 or 0 from isFromMockProvider or the callback
     * flag, and a failed fallback sets -2.
     */
    int mockLocation = -1;
    /**
     * Each fillParams call replaces this with a new object and rewrites the location keys from the
     * fields. Location callbacks also put their keys straight into whichever object is current
     * when they arrive.
     */
    JSONObject params = new JSONObject();

    /**
     * Passed into the NetworkInfoCollector calls; fillParams resets both to 0 before it uses them.
     */
    private int primaryCellId = 0;
    private int secondaryCellId = 0;
    /**
     * CPU usage × 100, rounded. initialSample is taken in prepareTest and latestSample in each
     * fillParams. sampleSum and sampleCount add up the samples taken during the stages, and their
     * integer mean goes under key "44".
     */
    private int initialSample = 0;
    private int latestSample = 0;
    private int sampleSum = 0;
    private int sampleCount = 0;
    private int serverPoints = 0;
    private int serverBonus = 0;
    /**
     * Counts selectServer picks whose host resolved to an IPv6 address. prepareTest resets it, and
     * fillParams reports only whether it is above zero.
     */
    private int ipv6Count = 0;
    /**
     * Static. Set by updateConnectionScore to a value from 0 to 5 and packed into the stored
     * network type by saveResult.
     */
    private static int qualityScore = 0;
    /**
     * Filled asynchronously by the CellInfoCallback registered in fillParams, so a collect call in
     * the same fillParams may still see an earlier list or null.
     */
    private List<android.telephony.CellInfo> cellInfoList = null;
    /**
     * Kept as a field so parseReferrer can query the client that fetchReferrer connected.
     */
    private InstallReferrerClient referrerClient;

    /**
     * Posts the waiting notification as a foreground service as soon as the service is created,
     * before any start command is handled. onStartCommand builds the same notification under ID 1,
     * so its call replaces this one.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if(BradeTecApp.verboseLogging)Log.e("scheduler","scheduler onCreate");

        wifiLock = null;
        wakeLock = null;
        fullWakeLock = null;

        // Two decimals with a comma as separator: 12.3456 MB is shown as 12,35.
        final java.text.DecimalFormat df = new java.text.DecimalFormat("0.00");
        final java.text.DecimalFormatSymbols otherSymbols = new java.text.DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(otherSymbols);

        final Uri ALARM_SOUND = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.flagraiser);

        Intent notificationIntent = new Intent(this, Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int notification_flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, notification_flag);

        String description = "";
        // With a positive test limit the text reads count/limit, such as 3/10; otherwise only the
        // count is shown. The data line is added only for a positive data limit. It divides the
        // stored byte count by 1024² to get MB, so 5,242,880 bytes show as 5,00, and sets it
        // against the limit, which is given in MB.
        if(PrefsHelper.getTestSchedulerTestsLimit(this) > 0) {
            description = getResources().getString(R.string.testCountTxt).toUpperCase(Locale.getDefault()) + ": " + PrefsHelper.getTestSchedulerRunCount(this) + "/" + PrefsHelper.getTestSchedulerTestsLimit(this);
        } else {
            description = getResources().getString(R.string.testCountTxt).toUpperCase(Locale.getDefault()) + ": " + PrefsHelper.getTestSchedulerRunCount(this);
        }

        if(PrefsHelper.getTestSchedulerDataLimit(this) > 0)
            description += "\n"+ getResources().getString(R.string.dataUsageTxt).toUpperCase(Locale.getDefault()) +": " + df.format(PrefsHelper.getTestSchedulerDataCount(this) / (1024.0d * 1024.0d)) + "/" + df.format(PrefsHelper.getTestSchedulerDataLimit(this)) + " " +
                    getResources().getString(R.string.mbTxt);

        // Stays empty below Android O, where notification channels do not exist.
        String NOTIFICATION_CHANNEL_ID = "";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createNotificationChannel(notificationManager);
        }

        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        Notification notification = notificationBuilder.setOngoing(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(ALARM_SOUND)
                .setCategory("service")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentTitle(getResources().getString(R.string.scheduledTestWaitingTxt))
                .setContentText(description)
                .build();

        // From Android S on, the notification is rebuilt with FOREGROUND_SERVICE_IMMEDIATE, so the
        // system shows it at once instead of deferring it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            notification = Notification.Builder.recoverBuilder(this, notification).setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE).build();
        }

        // From Android 14 on, startForeground also takes the foreground service type, which here
        // is special use.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, notification);
        }
    }

    /**
     * Releases only locks that are held, because releasing an unheld wake lock throws. The wake
     * locks are acquired without a timeout, so this is where they end, with the signal listener.
     */
    @Override
    public void onDestroy() {
        if(signalListener != null)
            NetworkInfoCollector.getTelephonyManager(this).listen(signalListener, PhoneStateListener.LISTEN_NONE);

        if(wifiLock != null && wifiLock.isHeld())
            wifiLock.release();

        if(wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        if(fullWakeLock != null && fullWakeLock.isHeld())
            fullWakeLock.release();

        super.onDestroy();
    }

    /**
     * Builds the channel and returns its ID. Its importance is low, so on Android O and later no
     * sound is played even though an alarm-usage sound is attached, and the lock screen shows only
     * the private form. Creating a channel again under an existing ID does not change its sound or
     * importance.
     */
    private String createNotificationChannel(NotificationManager notificationManager){
        String channelId = "scheduler_test_service_2019";
        String channelName = "Scheduler Test Foreground Service";
        AudioAttributes att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build();
        Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.flagraiser);
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_LOW);

        notificationChannel.setSound(soundUri, att);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);

        return channelId;
    }

    /**
     * The service is started, never bound; returning null refuses binding.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Can run many times on the same instance. Each call rebuilds the notification, registers a
     * new signal listener and reuses the locks. START_STICKY asks the system to recreate the
     * service after it is killed and to call this again with a null intent, which is not read
     * here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(BradeTecApp.verboseLogging)Log.e("scheduler","scheduler onStartCommand");

        final java.text.DecimalFormat df = new java.text.DecimalFormat("0.00");
        final java.text.DecimalFormatSymbols otherSymbols = new java.text.DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(otherSymbols);

        final Uri ALARM_SOUND = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.flagraiser);

        Intent notificationIntent = new Intent(this, Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int notification_flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, notification_flag);

        String description = "";
        if(PrefsHelper.getTestSchedulerTestsLimit(this) > 0) {
            description = getResources().getString(R.string.testCountTxt).toUpperCase(Locale.getDefault()) + ": " + PrefsHelper.getTestSchedulerRunCount(this) + "/" + PrefsHelper.getTestSchedulerTestsLimit(this);
        } else {
            description = getResources().getString(R.string.testCountTxt).toUpperCase(Locale.getDefault()) + ": " + PrefsHelper.getTestSchedulerRunCount(this);
        }

        if(PrefsHelper.getTestSchedulerDataLimit(this) > 0)
            description += "\n"+ getResources().getString(R.string.dataUsageTxt).toUpperCase(Locale.getDefault()) +": " + df.format(PrefsHelper.getTestSchedulerDataCount(this) / (1024.0d * 1024.0d)) + "/" + df.format(PrefsHelper.getTestSchedulerDataLimit(this)) + " " +
                    getResources().getString(R.string.mbTxt);

        String NOTIFICATION_CHANNEL_ID = "";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createNotificationChannel(notificationManager);
        }

        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        Notification notification = notificationBuilder.setOngoing(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(ALARM_SOUND)
                .setCategory("service")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentTitle(getResources().getString(R.string.scheduledTestWaitingTxt))
                .setContentText(description)
                .build();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            notification = Notification.Builder.recoverBuilder(this, notification).setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE).build();
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1,notification);
        }

        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(this);
        // Unregisters the earlier listener before replacing it, so repeated start commands do not
        // leave several listeners registered.
        if (signalListener != null) {
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        }
        signalListener = new SignalListener();

        int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE;

        // Display-info events are added only when READ_PHONE_STATE is granted, which matches the
        // check made again in onDisplayInfoChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            events |= PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
        }
        telephonyManager.listen(signalListener, events);

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Each lock is created once and acquired only when it is not already held, so repeated
        // start commands keep a single hold. The holds last until onDestroy.
        if (wifiLock == null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "BradeTec:WifiLockSchedulerTest");
        }
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BradeTec:WakeLockSchedulerTest");
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Without Play Services, locationClient stays null and only the fallback lookup is used,
        // both here and in later requestLocation calls.
        if(hasPlayServices()) {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            requestLocation();
        } else {
            requestLocationFallback();
        }

        // Once parseReferrer has stored a source, including "-", later start commands skip this
        // lookup.
        if(TextUtils.isEmpty(PrefsHelper.getInstallUtmSource(this)))
            fetchReferrer();

        // Ticks start at once (delay 0) and repeat at a fixed rate every 2000 ms. Both the
        // privacy-policy flag and the scheduler switch must be on.
        if(PrefsHelper.getPrivacyPolicyDialogShown(this) && PrefsHelper.getTestSchedulerEnabled(this)) {
            scheduleTimer = new ScheduleTimer(0, 2000, this);
        } else {
            // Cancel existing timer if one was running
            if (scheduleTimer != null) scheduleTimer.timer.cancel();
            stopSelf();
        }

        return START_STICKY;
    }

    /**
     * Holds the service only through a weak reference, so the timer thread does not keep a
     * destroyed service reachable. A tick that finds the reference cleared cancels the timer.
     */
    private static class ScheduleTimer {
        Timer timer;
        private final WeakReference<SchedulerTestService> serviceRef;
        public ScheduleTimer(int delay, int interval, SchedulerTestService service) {
            timer = new Timer();
            serviceRef = new WeakReference<>(service);
            timer.scheduleAtFixedRate(new ScheduleTask(), delay, interval);
        }

        private class ScheduleTask extends TimerTask {
            @Override
            public void run() {
                if(BradeTecApp.verboseLogging)Log.e("scheduler","scheduler run");
                if(serviceRef != null) {
                    SchedulerTestService service = serviceRef.get();
                    if(service != null) {
                        // Both switches are checked again on every tick, so turning the scheduler
                        // off stops the timer and the service within about 2 s.
                        if (PrefsHelper.getPrivacyPolicyDialogShown(service) && PrefsHelper.getTestSchedulerEnabled(service)) {
                            long endTime = 0L;

                            // Reads as (data limit not -1 and byte count ≥ limit × 1 MiB) or
                            // ((test limit not -1 or at least 100 runs) and runs ≥ test limit). A
                            // 100 MB limit trips at 104,857,600 bytes. With a test limit of -1 and
                            // 100 runs the second part is (false or true) and 100 ≥ -1, so the
                            // scheduler finishes; at 99 runs it continues. Finishing resets both
                            // counters and switches the scheduler off.
                            if (PrefsHelper.getTestSchedulerDataLimit(service) != -1 && PrefsHelper.getTestSchedulerDataCount(service) >= PrefsHelper.getTestSchedulerDataLimit(service) * (1024 * 1024) ||
                                    (PrefsHelper.getTestSchedulerTestsLimit(service) != -1 || PrefsHelper.getTestSchedulerRunCount(service) >= 100)
                                            && PrefsHelper.getTestSchedulerRunCount(service) >= PrefsHelper.getTestSchedulerTestsLimit(service)) {
                                if(BradeTecApp.verboseLogging)Log.e("scheduler", "scheduler finished");
                                PrefsHelper.setTestSchedulerRunCount(service, 0);
                                PrefsHelper.setTestSchedulerDataCount(service, 0L);
                                PrefsHelper.setTestSchedulerEnabled(service, false);
                                timer.cancel();
                                service.stopSelf();
                            } else {
                                // Times here are in seconds and the interval preference is in
                                // minutes. With an interval of 30 the gap must exceed 1800 s: last
                                // run 1000 and now 2801 give 1801 and start a test, while now 2800
                                // does not.
                                endTime = System.currentTimeMillis() / 1000L;
                                if (endTime - PrefsHelper.getTestSchedulerLastRun(service) > PrefsHelper.getTestSchedulerInterval(service) * 60) {
                                    if(BradeTecApp.verboseLogging)Log.e("scheduler", "scheduler start time: " + (endTime - PrefsHelper.getTestSchedulerLastRun(service)));
                                    // The run is stamped before the network check and the test. A
                                    // tick rejected for network type therefore still waits a full
                                    // interval, and ticks during a running test fail the time
                                    // check.
                                    PrefsHelper.setTestSchedulerLastRun(service, endTime);
                                    String simMccMnc = NetworkInfoCollector.getSimMccMnc(service, null);

                                    JSONObject paramsJSO = new JSONObject();

                                    CellSignalStrength cellSignalStrength = null;
                                    List<CellSignalStrength> cellSignalStrengths = null;
                                    if (service.signalListener != null) {
                                        cellSignalStrength = service.signalListener.cellSignal;
                                        cellSignalStrengths = service.signalListener.cellSignals;
                                    }

                                    // A throwaway JSON object is filled; only the returned network
                                    // ID is used here.
                                    int networkId = NetworkInfoCollector.collectCellInfo(service, paramsJSO, service.primaryCellId, service.secondaryCellId, cellSignalStrength, null, simMccMnc, cellSignalStrengths);
                                    int networkType = NetworkTypeUtil.getFallbackNetworkTypeCode(service, networkId);

                                    // Codes from getFallbackNetworkTypeCode are checked against
                                    // four preferences: -1 against Wi-Fi, 20 against 5G, 13 or 19
                                    // against LTE, and 1 to 18 other than 13 against mobile. Any
                                    // other code, such as 0, skips this tick.
                                    if ((networkType == -1 && PrefsHelper.getTestSchedulerWifi(service)) ||
                                            (networkType == 20 && PrefsHelper.getTestScheduler5g(service)) ||
                                            ((networkType == 13 || networkType == 19) && PrefsHelper.getTestSchedulerLte(service)) ||
                                            (networkType > 0 && networkType < 19 && (networkType != 13) && PrefsHelper.getTestSchedulerMobile(service))) {


                                        // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the
                                        // screen on when acquired. It is released again right
                                        // after the keyguard calls, before the test starts.
                                        PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                                        service.fullWakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
                                                "BradeTec:FullWakeLockSchedulerTest");
                                        if (service.fullWakeLock != null && !service.fullWakeLock.isHeld()) {
                                            service.fullWakeLock.acquire();
                                        }

                                        KeyguardManager keyguardManager = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
                                        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("BradeTec:KeyguardLockSchedulerTest");
                                        keyguardLock.disableKeyguard();
                                        keyguardLock.reenableKeyguard();

                                        if (service.fullWakeLock != null && service.fullWakeLock.isHeld()) {
                                            service.fullWakeLock.release();
                                        }

                                        if(BradeTecApp.verboseLogging)Log.e("scheduler test","scheduler test started");

                                        // Runs on the Timer's own thread, not the main thread.
                                        service.runSpeedTest();
                                    } else {
                                        if(BradeTecApp.verboseLogging)Log.e("scheduler","scheduler connection type not ok");
                                    }
                                } else {
                                    if(BradeTecApp.verboseLogging)Log.e("scheduler","scheduler time not ok");
                                }
                            }
                        } else {
                            timer.cancel();
                            service.stopSelf();
                        }
                    } else {
                        // The service has been collected, so only the timer can be stopped.
                        timer.cancel();
                    }

                } else {
                    timer.cancel();
                }
            }
        }
    }

    /**
     * Only SUCCESS counts as available.
     */
    private boolean hasPlayServices() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Starts a fresh location lookup and switches the notification to an indeterminate in-progress
     * bar. SpeedCheckTask starts only if a network is connected. With no network nothing more
     * happens this round, and the notification keeps the in-progress text until a later test
     * completes.
     */
    private void runSpeedTest()  {
        requestLocation();

        if(BradeTecApp.verboseLogging)Log.e("scheduler test","scheduler test begin");

        final java.text.DecimalFormat df = new java.text.DecimalFormat("0.00");
        final java.text.DecimalFormatSymbols otherSymbols = new java.text.DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(otherSymbols);

        notificationBuilder.setContentTitle(getResources().getString(R.string.scheduledTestInProgressTxt));
        // A maximum of 0 with indeterminate true shows a moving bar; showFinalNotification clears
        // it with (0, 0, false).
        notificationBuilder.setProgress(0, 100, true);

        NotificationManager mNotificationManagerTest =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Reuses ID 1, so the foreground notification is updated in place rather than a second one
        // being posted.
        mNotificationManagerTest.notify(1, notificationBuilder.build());

        if (NetworkTypeUtil.isNetworkConnected(this)) {
            new SpeedCheckTask(this).execute();
        } else {
            if(BradeTecApp.verboseLogging)Log.e("scheduler test","scheduler test no connection device");
        }
    }

    /**
     * Background step that refreshes the config and the server list, waits briefly for a location
     * and parses the servers. onPostExecute then chains into ServerCheckTask, which calls
     * prepareTest when the check succeeds.
     */
    private static class SpeedCheckTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<SchedulerTestService> serviceRef;

        public SpeedCheckTask(SchedulerTestService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... params) {
            if(serviceRef != null) {
                SchedulerTestService service = serviceRef.get();
                if(service != null) {
                    String json = null;
                    String jsonString = null;
                    if (NetworkTypeUtil.isNetworkConnected(service)) {
                        // Both requests go out only while a network is connected. Otherwise json
                        // and jsonString stay null and take the same branches as an "error"
                        // response.
                        json = BradetecApi.fetchInit(BradetecApi.primaryApiUrl, NetworkInfoCollector.getCountryOrLanguage(service), NetworkInfoCollector.getVersionCode(service), NetworkInfoCollector.getPackageName(service), NetworkInfoCollector.getDeviceId(service));
                        jsonString = BradetecApi.fetchServerList(NetworkInfoCollector.getVersionCode(service), NetworkInfoCollector.getPackageName(service));
                    }

                    // The API returns the string "error" on failure; then isp, organization and
                    // clientIp fall back to "-".
                    if (json != null && !json.equals("error")) {
                        service.serverResponse = json;
                        service.isp = BradetecApi.getIsp(json);
                        service.organization = BradetecApi.getOrg(json);
                        service.clientIp = BradetecApi.getIp(json);

                        PrefsHelper.setMeshInterval(service, BradetecApi.getMeshInterval(json));
                        PrefsHelper.setMeshThreshold(service, BradetecApi.getMeshThreshold(json));
                        PrefsHelper.setMeshFixInterval(service, BradetecApi.getMeshFixInterval(json));
                        PrefsHelper.setCrowdInterval(service, BradetecApi.getCrowdInterval(json));
                        PrefsHelper.setCrowdNetType(service, BradetecApi.getCrowdNetType(json));
                        PrefsHelper.setCrowdState(service, BradetecApi.getCrowdState(json));

                        service.serverPoints = BradetecApi.getPort(json);
                        service.serverBonus = BradetecApi.getPort(json);

                        // A non-empty post URL stored here makes showFinalNotification also submit
                        // the result to that URL with the stored key.
                        PrefsHelper.setPostUrl(service, BradetecApi.getPostUrl(json));
                        PrefsHelper.setPostKey(service, BradetecApi.getPostKey(json));
                        PrefsHelper.setMapPrefix(service, BradetecApi.getMapPrefix(json));
                        PrefsHelper.setTilesUrl(service, BradetecApi.getTilesUrl(json));
                        // The crowd_* values are stored under the same names that prepareTest
                        // reads back, with defaults of 11, 7, 2 and 2. The user_* values are only
                        // stored here.
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(json, "crowd_warmup_dl"), "crowd_warmup_dl");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(json, "crowd_warmup_ul"), "crowd_warmup_ul");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(json, "crowd_time_dl"), "crowd_time_dl");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(json, "crowd_time_ul"), "crowd_time_ul");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(json, "user_warmup_dl"), "user_warmup_dl");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(json, "user_warmup_ul"), "user_warmup_ul");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(json, "user_time_dl"), "user_time_dl");
                        PrefsHelper.setIntPref(service, BradetecApi.getIntField(json, "user_time_ul"), "user_time_ul");
                    } else {
                        service.isp = "-";
                        service.organization = "-";
                        service.clientIp = "-";
                    }

                    // Waits at most 10 × 200 ms = 2 s for a location callback to replace the
                    // 181/91 values. An interrupt only cuts one sleep short.
                    int j = 0;
                    while (j < 10 && service.longitude == 181 && service.latitude == 91) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                        j++;
                    }

                    // Network state is read again after the wait, so the category check below
                    // reflects the moment the servers are parsed.
                    String simMccMnc = NetworkInfoCollector.getSimMccMnc(service, null);

                    JSONObject paramsJSO = new JSONObject();

                    CellSignalStrength cellSignalStrength = null;
                    List<CellSignalStrength> cellSignalStrengths = null;
                    if (service.signalListener != null) {
                        cellSignalStrength = service.signalListener.cellSignal;
                        cellSignalStrengths = service.signalListener.cellSignals;
                    }

                    int networkId = NetworkInfoCollector.collectCellInfo(service, paramsJSO, service.primaryCellId, service.secondaryCellId, cellSignalStrength, null, simMccMnc, cellSignalStrengths);
                    double lon, lat;

                    // For network categories 2 and 3, the 181/91 values take the place of the
                    // device location before it is passed to the location parsers. Other
                    // categories pass the current coordinates.
                    if (NetworkTypeUtil.resolveNetworkCategory(service, networkId) != 2 &&
                            NetworkTypeUtil.resolveNetworkCategory(service, networkId) != 3) {
                        lon = service.longitude;
                        lat = service.latitude;
                    } else {
                        lon = 181;
                        lat = 91;
                    }

                    // Without a fresh list, the service's own coordinates are used whatever the
                    // category, and parseServers receives them for the cached list.
                    if (jsonString != null && !jsonString.equals("error")) {
                        lat = BradetecApi.getLocationLatitude(jsonString, lat);
                        lon = BradetecApi.getLocationLongitude(jsonString, lon);
                    } else {
                        lon = service.longitude;
                        lat = service.latitude;
                    }

                    // A fresh list also overwrites the isp, clientIp and organization taken from
                    // the config. On failure the cached list is parsed instead and retryCount
                    // becomes 1, which fillParams writes under key "83".
                    if (jsonString != null && !jsonString.equals("error")) {
                        BradetecApi.parseServers(service, jsonString, service.servers, lon, lat);
                        service.retryCount = 0;
                        service.isp = BradetecApi.getIsp(jsonString);
                        service.clientIp = BradetecApi.getIp(jsonString);
                        service.organization = BradetecApi.getOrganization(jsonString);
                    } else {
                        if (service.servers != null)
                            BradetecApi.parseServers(service, PrefsHelper.getBradetecServersData(service), service.servers, lon, lat);
                        service.retryCount = 1;
                    }
                }
            }

            return null;
        }

        /**
         * Runs after doInBackground. The anonymous callback captures the strong service reference,
         * which is therefore held until ServerCheckTask delivers its result.
         */
        protected void onPostExecute(Void v) {
            if(serviceRef != null) {
                SchedulerTestService service = serviceRef.get();
                if(service != null) {
                    new ServerCheckTask(new ServerCheckCallback() {
                        @Override
                        public void onResult(Object result) {
                            // ServerCheckTask returns the Integer 1 only when at least one server
                            // is reachable; any other value ends this round without a test.
                            if (result != null && result.equals(1)) {
                                service.prepareTest();
                            } else {
                                if(BradeTecApp.verboseLogging)Log.e("scheduler test", "scheduler test no connection server");
                            }
                        }
                    }, service).execute();
                }
            }
        }
    }

    /**
     * Receives ServerCheckTask's Integer result as an Object.
     */
    public interface ServerCheckCallback {
        void onResult(Object result);
    }

    /**
     * Pings the servers, reorders the list by the results and returns 1 if any server answered,
     * otherwise 0.
     */
    private static class ServerCheckTask extends AsyncTask<Void, Void, Integer> {
        ServerCheckCallback callback;
        private final WeakReference<SchedulerTestService> serviceRef;
        public ServerCheckTask(ServerCheckCallback callback, SchedulerTestService service) {
            this.callback = callback;
            serviceRef = new WeakReference<>(service);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer doInBackground(Void... params) {
            int check = 0;

            if(serviceRef != null) {
                SchedulerTestService service = serviceRef.get();
                if(service != null) {
                    // Global flag raised for the ping phase and lowered after the final sort.
                    BradeTecApp.serverCheckInProgress = true;
                    if (service.servers != null) {
                        // Each server starts unreachable with a bestPing of 99999, so only the
                        // ping tasks can make a server selectable.
                        for (int i = 0; i < service.servers.size(); i++) {
                            service.servers.get(i).setBestPing(99999);
                            service.servers.get(i).setReachable(false);
                        }
                    }

                    // First sort: higher pingResult first, then shorter distance, so the servers
                    // pinged below are taken from the front of this order. For example, A
                    // (pingResult 1, 500 km), B (1, 50 km) and C (0, 10 km) sort as B, A, C.
                    Collections.sort(service.servers, new Comparator<ServerNode>() {
                        @Override
                        public int compare(ServerNode server1, ServerNode server2) {
                            int result = Double.compare(server2.getPingResult(), server1.getPingResult());
                            if (result == 0) {
                                result = Double.compare(server1.getDistanceKm(), server2.getDistanceKm());
                            }
                            return result;
                        }
                    });

                    ArrayList<ServerPingTask> pingThreads = new ArrayList<ServerPingTask>();
                    ArrayList<Thread> threads = new ArrayList<Thread>();

                    // Pings the first min(size, 10) servers, but when more than 10 servers have
                    // pingResult 1 that count is used instead. Twenty-five servers with fourteen
                    // at 1 start 14 threads, and six servers start 6. The count never exceeds the
                    // list size, so the indexes below stay in range.
                    int threadsCount = service.servers.size();

                    if (threadsCount > 10) {
                        threadsCount = 10;
                    }

                    int activeServers = service.countActiveServers();
                    if (activeServers > 10) {
                        threadsCount = activeServers;
                    }

                    for (int i = 0; i < threadsCount; i++) {
                        pingThreads.add(new ServerPingTask(service.servers.get(i), service));
                        threads.add(new Thread(pingThreads.get(pingThreads.size() - 1)));
                    }

                    for (int i = 0; i < threads.size(); i++) {
                        if (threads.get(i) != null)
                            threads.get(i).start();
                    }

                    // Polls every 100 ms until no ping task reports running or 3000 ms have
                    // passed. Tasks still running at that point are not waited for.
                    long startTime = System.currentTimeMillis();
                    long waitTime = 3000;

                    while (!service.allThreadsFinished(pingThreads)
                            && System.currentTimeMillis() - startTime < waitTime) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }

                    // Final order: pingResult descending, then best ping ascending, then distance.
                    // Within a pingResult group, servers that never got a ping keep 99999 and fall
                    // behind those that did.
                    Collections.sort(service.servers, new Comparator<ServerNode>() {
                        @Override
                        public int compare(ServerNode server1, ServerNode server2) {
                            int result = Double.compare(server2.getPingResult(), server1.getPingResult());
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
                            ServerNode node = service.servers.get(i);
                            if (BradeTecApp.verboseLogging)
                                Log.e("server", "server host: " + node.getEndpoint() + " dist: " + node.getDistanceKm() + " ping: " + node.getBestPing()
                                        + " assign: " + node.getPingResult());
                            if (i < 5) {
                                if (BradeTecApp.verboseLogging)
                                    Log.e("TEST SERVER", "TEST SERVER: " + node.getCountry() + " " + node.getName());

                            }
                        }
                    }

                    // Gives 1 if any server is reachable and 0 otherwise, including for an empty
                    // list or a collected service.
                    int serverCheck = 0;
                    for (int i = 0; i < service.servers.size(); i++) {
                        if (service.servers.get(i).isReachable())
                            serverCheck++;
                    }

                    if (serverCheck > 0)
                        check = 1;
                }
            }

            return check;
        }

        protected void onPostExecute(Integer check) {
            callback.onResult(check);
        }
    }

    /**
     * True only when no task reports running; an empty list counts as finished.
     */
    private boolean allThreadsFinished(ArrayList<ServerPingTask> threads) {
        for (int i = 0; i < threads.size(); i++) {
            if(threads.get(i).running) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies every value at construction, so the background send uses this test's numbers even if
     * the service fields change in the meantime. The service itself is only used for the
     * connectivity check and the device ID.
     */
    private static class ResultSendTask extends AsyncTask<Void, Void, Void> {
        private final double longitude;
        private final double latitude;
        private final double accuracy;
        private final int locationProvider;
        private final int latencyMs;
        private final int downloadSpeed;
        private final int uploadSpeed;
        private final String paramsJson;
        private final String deviceId;
        private final boolean sendOnline;
        private final WeakReference<SchedulerTestService> serviceRef;

        ResultSendTask(SchedulerTestService service, double longitude, double latitude, double accuracy, int locationProvider,
                       int latencyMs, int downloadSpeed, int uploadSpeed, String paramsJson,
                       String deviceId, boolean sendOnline) {
            serviceRef = new WeakReference<>(service);
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.locationProvider = locationProvider;
            this.latencyMs = latencyMs;
            this.downloadSpeed = downloadSpeed;
            this.uploadSpeed = uploadSpeed;
            this.paramsJson = paramsJson;
            this.deviceId = deviceId;
            this.sendOnline = sendOnline;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... params) {
            SchedulerTestService service = serviceRef != null ? serviceRef.get() : null;
            // Sends only while a network is connected; otherwise nothing is sent for this test.
            if (service != null && NetworkTypeUtil.isNetworkConnected(service)) {
                BradetecApi.submitAndroidStats(longitude, latitude, accuracy, locationProvider, 3, latencyMs,
                        downloadSpeed, uploadSpeed, paramsJson, deviceId, sendOnline, 1, NetworkInfoCollector.getDeviceId(service));
            }

            return null;
        }

        protected void onPostExecute(Void v) {}
    }

    /**
     * Starts two lookups side by side: the last known location (locationMethod 2, no wait) and a
     * current one (locationMethod -1, with the wait measured). Whichever arrives last sets the
     * coordinates. A null current location or a failed request falls back to
     * requestLocationFallback while a location permission is still granted. Without permission
     * nothing is requested and the sentinels stay.
     */
    private void requestLocation() {
        boolean hasLocationPerm =
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Resets speed and fix age so that values from an earlier test are not reported when the
        // last-known lookup returns null.
        fixAgeSec = -1.0;
        speedKmh = -1.0;
        speedAccuracy = -1.0;
        // Take the last known fix first, then ask Play Services for a current one.
        if (hasLocationPerm && locationClient != null) {
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        accuracy = location.getAccuracy();
                        // Age from the monotonic elapsed-realtime clock: a difference of
                        // 7,500,000,000 ns gives 7.5 s. fixAgeSec is computed the same way a
                        // moment later.
                        locationAgeSec = (android.os.SystemClock.elapsedRealtimeNanos()
                                - location.getElapsedRealtimeNanos()) / 1_000_000_000.0;
                        altitude = location.getAltitude();
                        locationProvider = providerCode(location.getProvider());
                        locationMethod = 2;
                        mockLocation = location.isFromMockProvider() ? 1 : 0;
                        fixAgeSec = (android.os.SystemClock.elapsedRealtimeNanos()
                                - location.getElapsedRealtimeNanos()) / 1_000_000_000.0;
                        // Speed is reported only for fixes younger than 60 s. getSpeed is in m/s,
                        // so 10 m/s × 3.6 gives 36 km/h. speedAccuracy needs Android O and
                        // otherwise stays -1.
                        if (fixAgeSec < 60) {
                            speedKmh = location.getSpeed() * 3.6;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                speedAccuracy = location.getSpeedAccuracyMetersPerSecond() * 3.6;
                            }
                        } else {
                            speedKmh = -1.0;
                            speedAccuracy = -1.0;
                        }
                        // A last known fix involves no waiting, so its wait is 0.
                        locationWaitMs = 0;
                        if (params != null) {
                            try {
                                params.put("36", locationWaitMs);
                                params.put("37", locationAgeSec);
                                params.put("53", locationMethod);
                                params.put("64", mockLocation);
                                params.put("308", altitude);
                                params.put("317", speedKmh);
                                params.put("319", speedAccuracy);
                                params.put("37b", fixAgeSec);
                            } catch (JSONException ignored) {}
                        }
                        if (BradeTecApp.verboseLogging) Log.e("scheduler test", "scheduler test last location not null");
                    }
                }
            });
        }

        if (hasLocationPerm && locationClient != null) {
            final OnSuccessListener<Location> locationSuccessListener = new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if(BradeTecApp.verboseLogging)Log.e("scheduler test","scheduler test location changed");
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        accuracy = location.getAccuracy();
                        locationAgeSec = (android.os.SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000_000.0;
                        altitude = location.getAltitude();
                        locationProvider = providerCode(location.getProvider());
                        // Speed and fix age are not read from this location. Keys 317, 319 and 37b
                        // get whatever the last-known lookup left, or -1.
                        locationMethod = -1;
                        mockLocation = location.isFromMockProvider() ? 1 : 0;
                        long endTime = System.currentTimeMillis();
                        // A request at 10,000 ms and a result at 13,200 ms give a wait of 3200 ms.
                        locationWaitMs = endTime - locationRequestTime;

                        if (params != null) {
                            try {
                                params.put("36", locationWaitMs);
                                params.put("37", locationAgeSec);
                                params.put("53", locationMethod);
                                params.put("64", mockLocation);
                                params.put("308", altitude);
                                params.put("317", speedKmh);
                                params.put("319", speedAccuracy);
                                params.put("37b", fixAgeSec);
                            } catch (JSONException e) { }
                        }
                        if(BradeTecApp.verboseLogging)Log.e("scheduler test","scheduler test location not null");
                    } else {
                        // A null result means no current fix within the request window. The
                        // fallback runs if a location permission is still granted at that moment.
                        boolean hasLocationPerm = ContextCompat.checkSelfPermission(SchedulerTestService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(SchedulerTestService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                        if (hasLocationPerm) {
                            requestLocationFallback();
                        }
                    }
                }
            };

            // Waits up to 15000 ms for a fix at the accuracy the granted permission allows, fine
            // or coarse.
            final CurrentLocationRequest locationRequest = new CurrentLocationRequest.Builder()
                    .setDurationMillis(15000L)
                    .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                    .build();

            final long startTime = System.currentTimeMillis();
            locationRequestTime = startTime;

            // The token never reports cancellation, so the request runs until a fix arrives or the
            // duration ends.
            locationClient.getCurrentLocation(locationRequest, new CancellationToken() {
                @Override
                public boolean isCancellationRequested() {
                    return false;
                }

                @Override
                public CancellationToken onCanceledRequested(OnTokenCanceledListener tokenListener) {
                    return null;
                }
            }).addOnSuccessListener(locationSuccessListener).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    boolean hasLocationPerm = ContextCompat.checkSelfPermission(SchedulerTestService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(SchedulerTestService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    if (hasLocationPerm) {
                        requestLocationFallback();
                    }
                }
            });
        } else if (hasLocationPerm) {
            // A permission is granted but there is no Play Services client, so only the fallback
            // lookup runs.
            requestLocationFallback();
        }
    }

    /**
     * gps gives 1, network 2 and passive 3. fused gives 4 to 7 according to which system providers
     * are enabled: both 4, GPS only 5, network only 6, and neither, or no LocationManager, 7. Any
     * other name gives 0.
     */
    private int providerCode(String provider) {
        if      (provider.equals("gps"))     return 1;
        else if (provider.equals("network")) return 2;
        else if (provider.equals("passive")) return 3;
        else if (provider.equals("fused")) {
            android.location.LocationManager lm =
                (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps = false, net = false;
            if (lm != null) {
                gps = lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
                net = lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
            }
            if      ( gps &&  net) return 4;
            else if ( gps && !net) return 5;
            else if (!gps &&  net) return 6;
            else                   return 7;
        }
        return 0;
    }

    /**
     * Checks the permission now and passes the result, with the start time, to the fallback task.
     */
    private void requestLocationFallback() {
        boolean hasLocationPerm =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        final long startTime = System.currentTimeMillis();
        // Posting to the main looper makes the fallback task run on the main thread, even when
        // this is called from a background callback.
        new Handler(Looper.getMainLooper()).post(new SchedulerFallbackLocationTask(this, hasLocationPerm, startTime));
    }

    /**
     * Runs the download stage on a new thread. It opens DownloadTask.threadCount connections,
     * waits up to 15 s for the first bytes, then adds connections and updates the rates every 250
     * ms while DownloadTask reports progress. It stores the result and rebuilds params. After a 2
     * s pause the upload stage starts if measuring is set and the scheduler is still enabled.
     */
    private void runDownloadTest() {

        Runnable dlTestRun = new Runnable() {
            @Override
            public void run() {
                final List<DownloadTask> usedServers = new ArrayList<DownloadTask>();
                List<Thread> threads = new ArrayList<Thread>();


                // Cleared here and set again when the stage ends. If it is set true while the
                // stage runs, the result handling below is skipped and the chain stops.
                DownloadTask.stopped = false;
                DownloadTask.resetStats();


                for (int i = 0; i < DownloadTask.threadCount; i++) {
                    // downloadConnections both picks the server, folded to 0 to 2 in selectServer,
                    // and numbers the connection from 1. It grows only when a connection is
                    // actually started.
                    ServerNode server = selectServer(downloadConnections);

                    if(server != null && !TextUtils.isEmpty(server.getEndpoint().getHost())) {
                        usedServers.add(new DownloadTask(server, downloadConnections + 1, getApplicationContext()));
                        threads.add(new Thread(usedServers.get(usedServers.size() - 1)));
                        threads.get(threads.size() - 1).start();
                        downloadConnections++;
                    }
                }

                // Waits at most 15e9 ns (15 s) for any bytes, calling resetStats on each 100 ms
                // poll. If none arrive, the measurement loop is skipped and the speed is stored as
                // 0.
                double start = System.nanoTime();

                double waitUntil = Math.pow(10, 9) * 15;

                while (DownloadTask.bytesTotal == 0 && (System.nanoTime() - start) < waitUntil) {
                    try {
                        DownloadTask.resetStats();
                        Thread.sleep(100);
                    } catch (InterruptedException e) { }
                }

                if (DownloadTask.bytesTotal > 0) {
                    // Reset again once data is flowing, so the measurement counts from here and
                    // not from connection setup.
                    DownloadTask.resetStats();

                    int finishStages = 10;

                    while (DownloadTask.isInProgress()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) { }

                        // The CPU usage fraction × 100, rounded: 0.374 gives 37.
                        int sample = Math.round(NetworkInfoCollector.getCpuUsage() * 100.0f);
                        if (measuring) {
                            sampleSum += sample;
                            sampleCount++;
                        }

                        // Estimate of data in flight, in KiB. measuredRate is bits per ns × 1000,
                        // that is Mbit/s; × 1000 / 8 gives kB/s, which is multiplied by the
                        // latency in ms, capped at 100 and taken as 20 when unknown, then divided
                        // by 1024. At 80 Mbit/s and 40 ms: 80 × 1000 / 8 × 40 / 1024 ≈ 390.6.
                        DownloadTask.bandwidthDelayKb = DownloadTask.measuredRate * Math.pow(10, 3) / 8.0 * Math.min(latency <= 0 ? 20 : latency, 100) / 1024.0;

                        // One extra connection for each full bufferKb of the estimate, on top of
                        // threadCount and capped at maxThreads. With 390.6 KiB, a bufferKb of 64
                        // and a threadCount of 4, floor(6.1) = 6 gives a target of 10.
                        DownloadTask.targetThreads = DownloadTask.threadCount + Math.min((int) Math.floor(DownloadTask.bandwidthDelayKb / DownloadTask.bufferKb), DownloadTask.maxThreads - DownloadTask.threadCount);

                        // Connections are only ever added; a lower target does not close any.
                        if (DownloadTask.targetThreads > downloadConnections) {
                            DownloadTask.threadsToAdd = DownloadTask.targetThreads - downloadConnections;
                            for (int i = 0; i < DownloadTask.threadsToAdd; i++) {
                                ServerNode server = selectServer(downloadConnections);

                                if(server != null && !TextUtils.isEmpty(server.getEndpoint().getHost())) {
                                    usedServers.add(new DownloadTask(server, downloadConnections + 1, getApplicationContext()));
                                    threads.add(new Thread(usedServers.get(usedServers.size() - 1)));
                                    threads.get(threads.size() - 1).start();
                                    downloadConnections++;
                                }
                            }
                        }

                        // totalRate covers everything since startNanos, warm-up included, in the
                        // same units as measuredRate. addTransferStats later reports it as dl_old.
                        DownloadTask.totalRate = DownloadTask.bytesTotal * 8L / (System.nanoTime() - DownloadTask.startNanos) * Math.pow(10, 3);

                        // After the warm-up snapshot, each of ten ticks removes a tenth of the
                        // warm-up bytes and moves the start forward by a tenth of the warm-up
                        // time. After about 2.5 s (10 × 250 ms) the warm-up is fully excluded. A
                        // warm-up of 5,000,000 bytes over 2e9 ns means −500,000 bytes and +2e8 ns
                        // per tick.
                        if (downloadWarmupRecorded && finishStages > 0) {
                            --finishStages;
                            DownloadTask.measuredBytes -= DownloadTask.warmupBytes / 10L;
                            DownloadTask.measureStartNanos += DownloadTask.warmupNanos / 10.0;
                            DownloadTask.measuredRate = DownloadTask.measuredBytes * 8L / (System.nanoTime() - DownloadTask.measureStartNanos) * Math.pow(10, 3);
                        } else {
                            DownloadTask.measuredRate = DownloadTask.measuredBytes * 8L / (System.nanoTime() - DownloadTask.measureStartNanos) * Math.pow(10, 3);
                        }

                        // The snapshot is taken once, on the first tick after the warm-up.
                        // downloadWarmupRecorded then stays true until prepareTest clears it.
                        if (!downloadWarmupRecorded && DownloadTask.isWarmupOver()) {
                            DownloadTask.recordWarmup();
                            downloadWarmupRecorded = true;
                        }
                    }
                }

                // Closes all sockets before the stage's numbers are read.
                finishDownloads(usedServers);

                if (!DownloadTask.stopped) {
                    // Stage duration in ms from startNanos: 11.2e9 ns gives 11200.
                    downloadTimeMs = (int)((System.nanoTime() - DownloadTask.startNanos) / (Math.pow(10, 6)));

                    // Mbit/s × 1000 gives kbit/s, truncated to int when stored: 45.678 becomes
                    // 45678.
                    double dlRate = DownloadTask.measuredRate * Math.pow(10, 3);

                    if (DownloadTask.bytesTotal > 0) {
                        // Each run's bytes are added to the scheduler's data counter, which the
                        // timer compares with the data limit.
                        long totalBytesRead = PrefsHelper.getTestSchedulerDataCount(getApplicationContext()) + DownloadTask.bytesTotal;
                        PrefsHelper.setTestSchedulerDataCount(getApplicationContext(), totalBytesRead);

                        downloadSpeed = Double.valueOf(dlRate).intValue();
                        downloadBytes = DownloadTask.bytesTotal;
                    } else {
                        downloadSpeed = 0;
                        downloadBytes = DownloadTask.bytesTotal;
                    }

                    DownloadTask.stopped = true;

                    // Rebuilds params after the download, so the JSON holds the CPU, signal and
                    // location state at this point.
                    fillParams(true);

                    if(BradeTecApp.verboseLogging)Log.e("scheduler test", "scheduler test download: " + downloadSpeed);

                    // A 2 s pause between the download and upload stages.
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) { }

                    if (measuring) {
                        if (PrefsHelper.getTestSchedulerEnabled(SchedulerTestService.this))
                            runUploadTest();
                        else {
                            if (scheduleTimer != null) scheduleTimer.timer.cancel();
                            stopSelf();
                        }
                    }
                }
            }
        };

        new Thread(dlTestRun).start();
    }

    /**
     * Same scheme as the download stage, using UploadWorker's own counters.
     */
    private void runUploadTest() {
        Runnable ulTestRun = new Runnable() {
            @Override
            public void run() {
                final List<UploadWorker> usedServers = new ArrayList<UploadWorker>();
                List<Thread> threads = new ArrayList<Thread>();

                // Same role as DownloadTask.stopped: cleared here, set at the end. If it is set
                // during the stage, the result handling is skipped.
                UploadWorker.stopRequested = false;
                UploadWorker.resetStats();

                // Starts maxThreads connections up front. sampleCount below never exceeds
                // maxThreads, so more are added later only for slots skipped here for an empty
                // host.
                for (int i = 0; i < UploadWorker.maxThreads; i++) {
                    ServerNode server = selectServer(uploadConnections);

                    if(server != null && !TextUtils.isEmpty(server.getEndpoint().getHost())) {
                        usedServers.add(new UploadWorker(server, uploadConnections + 1, getApplicationContext(), 0));
                        threads.add(new Thread(usedServers.get(usedServers.size() - 1)));
                        threads.get(threads.size() - 1).start();
                        uploadConnections++;
                    }
                }

                double start = System.nanoTime();

                double waitUntil = Math.pow(10, 9) * 15;

                // Waits at most 15 s for the first bytes sent. If none are sent, the speed is
                // stored as 0.
                while (UploadWorker.bytesSent == 0 && (System.nanoTime() - start) < waitUntil) {
                    try {
                        UploadWorker.resetStats();
                        Thread.sleep(100);
                    } catch (InterruptedException e) { }
                }

                if (UploadWorker.bytesSent > 0) {
                    UploadWorker.resetStats();

                    int finishStages = 10;

                    while (UploadWorker.isActive()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) { }

                        int sample = Math.round(NetworkInfoCollector.getCpuUsage() * 100.0f);
                        if (measuring) {
                            sampleSum += sample;
                            sampleCount++;
                        }

                        // Same in-flight estimate as the download stage, based on measuredRate.
                        UploadWorker.bandwidthDelayKb = UploadWorker.measuredRate * Math.pow(10, 3) / 8.0 * Math.min(latency <= 0 ? 20 : latency, 100) / 1024.0;

                        UploadWorker.targetThreads = UploadWorker.threadCount + Math.min((int) Math.floor(UploadWorker.bandwidthDelayKb / UploadWorker.bufferKb), UploadWorker.maxThreads - UploadWorker.threadCount);

                        if (UploadWorker.targetThreads > uploadConnections) {
                            UploadWorker.threadsToAdd = UploadWorker.targetThreads - uploadConnections;
                            for (int i = 0; i < UploadWorker.threadsToAdd; i++) {
                                ServerNode server = selectServer(uploadConnections);

                                if(server != null && !TextUtils.isEmpty(server.getEndpoint().getHost())) {
                                    usedServers.add(new UploadWorker(server, uploadConnections + 1, getApplicationContext(), 0));
                                    threads.add(new Thread(usedServers.get(usedServers.size() - 1)));
                                    threads.get(threads.size() - 1).start();
                                    uploadConnections++;
                                }
                            }
                        }

                        // Full-run upload rate, warm-up included, reported later as ul_old.
                        UploadWorker.totalRate = UploadWorker.bytesSent * 8L / (System.nanoTime() - UploadWorker.startNanos) * Math.pow(10, 3);

                        // Same ten-tick removal of the warm-up bytes and time as in the download
                        // stage.
                        if (uploadWarmupRecorded && finishStages > 0) {
                            --finishStages;
                            UploadWorker.measuredBytes -= UploadWorker.warmupBytes / 10L;
                            UploadWorker.measureStartNanos += UploadWorker.warmupNanos / 10.0;
                            UploadWorker.measuredRate = UploadWorker.measuredBytes * 8L / (System.nanoTime() - UploadWorker.measureStartNanos) * Math.pow(10, 3);
                        } else {
                            UploadWorker.measuredRate = UploadWorker.measuredBytes * 8L / (System.nanoTime() - UploadWorker.measureStartNanos) * Math.pow(10, 3);
                        }

                        // The snapshot is taken once, on the first tick after UploadWorker's
                        // warm-up. uploadWarmupRecorded stays true until prepareTest clears it.
                        if (!uploadWarmupRecorded && UploadWorker.isWarmupOver()) {
                            UploadWorker.recordWarmup();
                            uploadWarmupRecorded = true;
                        }
                    }
                }

                // Sockets are closed before the upload figures are read.
                finishUploads(usedServers);
                if (!UploadWorker.stopRequested) {
                    uploadTimeMs = (int)((System.nanoTime() - UploadWorker.startNanos) / (Math.pow(10, 6)));

                    double ulRate = UploadWorker.measuredRate * Math.pow(10, 3);

                    // Upload bytes are also added to the scheduler's data counter.
                    if (UploadWorker.bytesSent > 0) {
                        long totalBytesSent = PrefsHelper.getTestSchedulerDataCount(getApplicationContext()) + UploadWorker.bytesSent;
                        PrefsHelper.setTestSchedulerDataCount(getApplicationContext(), totalBytesSent);

                        // kbit/s, truncated to int, as for the download.
                        uploadSpeed = Double.valueOf(ulRate).intValue();
                        uploadBytes = UploadWorker.bytesSent;
                    } else {
                        uploadSpeed = 0;
                        uploadBytes = UploadWorker.bytesSent;
                    }

                    UploadWorker.stopRequested = true;

                    if(BradeTecApp.verboseLogging)Log.e("scheduler test", "scheduler test upload: " + uploadSpeed);

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) { }

                    // showFinalNotification runs on this upload thread, network submissions
                    // included.
                    if (measuring) {
                        if (PrefsHelper.getTestSchedulerEnabled(SchedulerTestService.this))
                            showFinalNotification();
                        else {
                            if (scheduleTimer != null) scheduleTimer.timer.cancel();
                            stopSelf();
                        }
                    }
                }
            }
        };

        new Thread(ulTestRun).start();
    }

    /**
     * Closes the socket of each task in the list.
     */
    private boolean finishDownloads(List<DownloadTask> usedServers) {
        for (int i = 0; i < usedServers.size(); i++) {
            DownloadTask dlTask = usedServers.get(i);
            dlTask.closeSocket();
        }

        return true;
    }

    private boolean finishUploads(List<UploadWorker> usedServers) {
        for (int i = 0; i < usedServers.size(); i++) {
            UploadWorker ulTest = usedServers.get(i);
            ulTest.closeSocket();
        }

        return true;
    }

    /**
     * Runs on the upload thread. Adds the transfer stats and records the end network state, then
     * fetches a session ID. It submits the result to the main endpoint, to the mobile endpoint
     * when the language resource is "pl", and to the stored post URL when one is set. It then
     * saves and sends the result and restores the waiting notification.
     */
    private void showFinalNotification() {
        addTransferStats();

        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);

        JSONObject paramsJSO = new JSONObject();

        CellSignalStrength cellSignalStrength = null;
        List<CellSignalStrength> cellSignalStrengths = null;
        if (signalListener != null) {
            cellSignalStrength = signalListener.cellSignal;
            cellSignalStrengths = signalListener.cellSignals;
        }

        int networkId = NetworkInfoCollector.collectCellInfo(this, paramsJSO, primaryCellId, secondaryCellId, cellSignalStrength, null, simMccMnc, cellSignalStrengths);

        // The end state goes under the prefix a_, next to the start state from prepareTest under
        // b_.
        endNetworkInfo = new MeasurementResult();

        endNetworkInfo.setFallbackNetworkTypeCode(NetworkTypeUtil.getFallbackNetworkTypeCode(this, networkId));
        endNetworkInfo.setDataNetworkTypeCode(NetworkTypeUtil.getDataNetworkTypeCode(this, networkId));
        endNetworkInfo.setActiveNetworkTypeCode(NetworkTypeUtil.getActiveNetworkTypeCode(this, networkId));
        endNetworkInfo.setActiveNetworkInfoTypeCode(NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
        endNetworkInfo.setRawNetworkType(NetworkTypeUtil.getRawNetworkType(this));
        endNetworkInfo.setNrStateConnected(BradeTecApp.nrStateConnected);

        //network info
        startNetworkInfo.writeTo(params, "b_");
        endNetworkInfo.writeTo(params, "a_");

        connectionType = NetworkTypeUtil.resolveNetworkCategory(getApplicationContext(), networkId);
        fallbackNetworkType = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkId);
        carrier = NetworkTypeUtil.getNetworkOperatorLabel(getApplicationContext());
        sessionId = "";

        if (NetworkTypeUtil.isNetworkConnected(getApplicationContext())) {
            sessionId = BradetecApi.fetchAddress();
        }

        // The submissions need all three values to differ from -1. sendResults below runs either
        // way, and saveResult makes the same check itself.
        if (downloadSpeed != -1 && uploadSpeed != -1 && latency != -1) {
            resultUrl = BradetecApi.submitMresult(NetworkInfoCollector.getDeviceId(getApplicationContext()), Integer.valueOf(latency).toString(),
                    Integer.valueOf(jitter).toString(), Integer.valueOf(downloadSpeed).toString(),
                    Integer.valueOf(uploadSpeed).toString(), false, true, longitude, latitude, accuracy, locationProvider, params.toString()
            );

            String language = getResources().getString(R.string.language);

            if (language.equals("pl")) {
                String mobile = "";
                String login = PrefsHelper.getLoginPreference(this);

                if (!TextUtils.isEmpty(login)) {
                    // The login is stored as fields separated by ";". Only a first field that
                    // passes isNumeric is sent; otherwise an empty string is sent.
                    String[] loginSplit = login.split(";");
                    if (loginSplit.length > 0 && !TextUtils.isEmpty(loginSplit[0]) && BradetecApi.isNumeric(loginSplit[0]))
                        mobile = loginSplit[0];
                }

                resultUrlPl = BradetecApi.submitMobileResult(mobile, Integer.valueOf(latency).toString(),
                        Integer.valueOf(jitter).toString(), Integer.valueOf(downloadSpeed).toString(),
                        Integer.valueOf(uploadSpeed).toString(), buildDeviceJson(this));
            }

            // Uses the post URL and key stored from the config in SpeedCheckTask; an empty URL
            // skips this submission.
            if (!TextUtils.isEmpty(PrefsHelper.getPostUrl(getApplicationContext()))) {
                BradetecApi.submitResult(PrefsHelper.getPostUrl(getApplicationContext()), NetworkInfoCollector.getDeviceId(getApplicationContext()), Integer.valueOf(latency).toString(),
                        Integer.valueOf(jitter).toString(), Integer.valueOf(downloadSpeed).toString(),
                        Integer.valueOf(uploadSpeed).toString(), Integer.valueOf(3).toString(), this.isp, organization, longitude, latitude, accuracy, locationProvider, params.toString(), "", PrefsHelper.getPostKey(getApplicationContext()));
            }
        }

        // Clears the shared upload packets; prepareTest creates them again when they are null.
        BradeTecApp.clearUploadPackets();

        sendResults(latency, jitter, downloadSpeed, uploadSpeed, connectionType, carrier);

        // Ends the test. A later ScheduleTimer tick can start another one once the interval has
        // passed.
        measuring = false;

        final java.text.DecimalFormat df = new java.text.DecimalFormat("0.00");
        final java.text.DecimalFormatSymbols otherSymbols = new java.text.DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(otherSymbols);

        // The counts now include this run and its bytes.
        String description = "";
        if(PrefsHelper.getTestSchedulerTestsLimit(this) > 0) {
            description = getResources().getString(R.string.testCountTxt).toUpperCase(Locale.getDefault()) + ": " + PrefsHelper.getTestSchedulerRunCount(this) + "/" + PrefsHelper.getTestSchedulerTestsLimit(this);
        } else {
            description = getResources().getString(R.string.testCountTxt).toUpperCase(Locale.getDefault()) + ": " + PrefsHelper.getTestSchedulerRunCount(this);
        }

        if(PrefsHelper.getTestSchedulerDataLimit(this) > 0)
            description += "\n"+ getResources().getString(R.string.dataUsageTxt).toUpperCase(Locale.getDefault()) +": " + df.format(PrefsHelper.getTestSchedulerDataCount(this) / (1024.0d * 1024.0d)) + "/" + df.format(PrefsHelper.getTestSchedulerDataLimit(this)) + " " +
                    getResources().getString(R.string.mbTxt);

        notificationBuilder.setContentTitle(getResources().getString(R.string.scheduledTestWaitingTxt));
        notificationBuilder.setContentText(description);
        notificationBuilder.setProgress(0, 0 , false);

        NotificationManager mNotificationManagerTest =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManagerTest.notify(1, notificationBuilder.build());
    }

    /**
     * Runs from the ServerCheckTask callback. Resets the result fields to -1, loads the stage
     * durations and warm-ups, sets the download connection cap by network type, counts the run,
     * builds the first params and the start snapshot, then starts the latency stage.
     */
    private void prepareTest() {
        measuring = true;

        if (BradeTecApp.uploadPackets == null) {
            BradeTecApp.createUploadPackets();
        }

        initialSample = Math.round(NetworkInfoCollector.getCpuUsage() * 100.0f);
        latestSample = 0;
        sampleSum = 0;
        sampleCount = 0;

        // Read from the values stored by SpeedCheckTask, with defaults of 11 and 7 for the
        // durations and 2 and 2 for the warm-ups.
        DownloadTask.durationSec = PrefsHelper.getIntOrDefault(this, "crowd_time_dl", 11);
        UploadWorker.durationSec = PrefsHelper.getIntOrDefault(this, "crowd_time_ul", 7);

        DownloadTask.warmupSec = PrefsHelper.getIntOrDefault(this, "crowd_warmup_dl", 2);
        UploadWorker.warmupSec = PrefsHelper.getIntOrDefault(this, "crowd_warmup_ul", 2);

        // Download connections are capped at 64, or at 16 below when the fallback network code is
        // -1, the code the timer checks against the Wi-Fi preference.
        DownloadTask.maxThreads = 64;

        downloadSpeed = -1;
        uploadSpeed = -1;
        latency = -1;
        jitter = -1;

        downloadBytes = -1;
        uploadBytes = -1;

        startTime = System.currentTimeMillis() / 1000L;

        resultUrl = "";
        resultUrlPl = "";

        uploadConnections = 0;
        downloadConnections = 0;
        ipv6Count = 0;

        // Both stop flags start true; each stage clears its own flag when it begins.
        DownloadTask.stopped = true;
        UploadWorker.stopRequested = true;
        LatencyTest.cancelled = false;

        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);

        JSONObject paramsJSO = new JSONObject();

        CellSignalStrength cellSignalStrength = null;
        List<CellSignalStrength> cellSignalStrengths = null;
        if (signalListener != null) {
            cellSignalStrength = signalListener.cellSignal;
            cellSignalStrengths = signalListener.cellSignals;
        }

        int networkId = NetworkInfoCollector.collectCellInfo(this, paramsJSO, primaryCellId, secondaryCellId, cellSignalStrength, null, simMccMnc, cellSignalStrengths);

        connectionType = NetworkTypeUtil.resolveNetworkCategory(getApplicationContext(), networkId);
        fallbackNetworkType = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkId);
        carrier = NetworkTypeUtil.getNetworkOperatorLabel(getApplicationContext());
        signal = NetworkTypeUtil.getFallbackNetworkTypeCode(getApplicationContext(), networkId);

        if (fallbackNetworkType == -1)
            DownloadTask.maxThreads = 16;

        // The run is counted here, before any stage runs, so a test that fails later still counts
        // toward the test limit.
        PrefsHelper.setTestSchedulerRunCount(this, (PrefsHelper.getTestSchedulerRunCount(this) + 1));
        fillParams(false);

        startNetworkInfo = new MeasurementResult();

        startNetworkInfo.setFallbackNetworkTypeCode(NetworkTypeUtil.getFallbackNetworkTypeCode(this, networkId));
        startNetworkInfo.setDataNetworkTypeCode(NetworkTypeUtil.getDataNetworkTypeCode(this, networkId));
        startNetworkInfo.setActiveNetworkTypeCode(NetworkTypeUtil.getActiveNetworkTypeCode(this, networkId));
        startNetworkInfo.setActiveNetworkInfoTypeCode(NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
        startNetworkInfo.setRawNetworkType(NetworkTypeUtil.getRawNetworkType(this));
        startNetworkInfo.setNrStateConnected(BradeTecApp.nrStateConnected);

        downloadWarmupRecorded = false;
        uploadWarmupRecorded = false;
        downloadTimeMs = -1;
        uploadTimeMs = -1;

        // The switch is checked once more before the first network stage.
        if (PrefsHelper.getTestSchedulerEnabled(this))
            runLatencyTest();
        else {
            if (scheduleTimer != null) scheduleTimer.timer.cancel();
            stopSelf();
        }
    }

    /**
     * Latency stage on a new thread. pingTest.run() is called directly, so it blocks here. The
     * wait loop only runs when run() returns with running still true, and it is bounded by
     * LatencyTest.maxWaitMs milliseconds.
     */
    private void runLatencyTest() {
        Runnable pingTestRun = new Runnable() {
            @Override
            public void run() {
                LatencyTest.cancelled = false;
                long startTime = System.currentTimeMillis();
                // pickServers(false) gives three picks from selectServer iterations 0 to 2, with
                // duplicates allowed.
                LatencyTest pingTest = new LatencyTest(pickServers(false), connectionType,
						getApplicationContext());
                pingTest.run();

                // Samples CPU every 100 ms while waiting, like the 250 ms ticks in the transfer
                // stages.
                while (pingTest.running
                    && (System.currentTimeMillis() - startTime) < LatencyTest.maxWaitMs) {
                    try {
                        int sample = Math.round(NetworkInfoCollector.getCpuUsage() * 100.0f);
                        if (measuring) {
                            sampleSum += sample;
                            sampleCount++;
                        }
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }

                // If LatencyTest.cancelled is set, latency stays -1 and no further stage starts.
                if (!LatencyTest.cancelled) {
                    // The minimum latency and best jitter are truncated to int. Without a positive
                    // minimum, latency is -2 and jitter -1.
                    if (LatencyTest.LatencyStats.getMinLatency() > 0) {
                        latency = (int) LatencyTest.LatencyStats.getMinLatency();
                        jitter = (int) LatencyTest.LatencyStats.getBestJitter();
                    } else {
                        latency = -2;
                        jitter = -1;
                    }


                    LatencyTest.LatencyStats.setCancelled(true);

                    if(BradeTecApp.verboseLogging)Log.e("scheduler test","scheduler test latency: " + latency);

                    if (measuring) {
                        if (PrefsHelper.getTestSchedulerEnabled(SchedulerTestService.this))
                            runDownloadTest();
                        else {
                            if (scheduleTimer != null) scheduleTimer.timer.cancel();
                            stopSelf();
                        }
                    }
                }
            }
        };

        new Thread(pingTestRun).start();
    }

    /**
     * Builds a new params object from SIM, network, Wi-Fi, device, cell, signal, CPU, location and
     * server data. It runs once before the latency stage and again after the download. A
     * JSONException in the final block skips every put after the failing one.
     */
    private void fillParams(boolean isUpdate) {
        primaryCellId = 0;
        secondaryCellId = 0;
        latestSample = Math.round(NetworkInfoCollector.getCpuUsage() * 100.0f);
        params = new JSONObject();

        NetworkInfoCollector.getSimOperatorName(this, params);
        NetworkInfoCollector.getSimOperator(this, params);
        NetworkInfoCollector.getSimCountry(this, params);
        NetworkInfoCollector.getNetworkOperatorName(this, params);
        NetworkInfoCollector.getNetworkOperator(this, params);
        NetworkInfoCollector.getNetworkCountry(this, params);

        String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, params);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Wi-Fi details are added only while Wi-Fi is enabled: frequency and link speed under keys
        // 58 and 59, and the Wi-Fi standard from Android R on.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfoCollector.getWifiSignal(this, wifiInfo, 0, params);
                NetworkInfoCollector.getWifiSignal(this, wifiInfo, 1, params);
                NetworkInfoCollector.getWifiSignal(this, wifiInfo, 2, params);
                if (params != null) {
                    try {
                        params.put("58", wifiInfo.getFrequency());
                        params.put("59", wifiInfo.getLinkSpeed());
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            params.put("316", wifiInfo.getWifiStandard());
                        }
                    } catch (JSONException e) { }
                }
            }
        }
        NetworkInfoCollector.putStringOrEmpty(android.os.Build.MANUFACTURER, params, "22");
        NetworkInfoCollector.putStringOrEmpty(android.os.Build.MODEL,        params, "23");

        NetworkInfoCollector.putTrafficStats(params);

        // From Android Q, with fine location granted, a cell info refresh is requested. Its
        // callback fills cellInfoList later on the main executor, so the collect call below may
        // use the previous list, or null on the first pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager.CellInfoCallback cellInfoCallback = new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(List<android.telephony.CellInfo> cellInfo) {
                    cellInfoList = cellInfo;
                }
            };

            TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(this);
            if (telephonyManager != null) {
                try {
                    telephonyManager.requestCellInfoUpdate(this.getMainExecutor(), cellInfoCallback);
                } catch (Exception e) { }
            }
        }

        NetworkInfoCollector.putCellLocation(this, params, primaryCellId, secondaryCellId);
        NetworkInfoCollector.addNeighboringCellInfo(this, params, primaryCellId, secondaryCellId);

        CellSignalStrength cellSignalStrength = null;
        List<CellSignalStrength> cellSignalStrengths = null;
        if (signalListener != null) {
            cellSignalStrength = signalListener.cellSignal;
            cellSignalStrengths = signalListener.cellSignals;
        }

        int networkId = NetworkInfoCollector.collectCellInfo(this, params, primaryCellId, secondaryCellId, cellSignalStrength, cellInfoList, simMccMnc, cellSignalStrengths);
        // A three-character flag string under key 309. The characters record whether a cell info
        // list was present, whether the listener had a cell signal, and whether a parsed value
        // replaced the dBm. "110" means both were present and nothing was replaced.
        String fields31 = "";

        if (cellInfoList != null)
            fields31 += "1";
        else
            fields31 += "0";

        if (signalListener == null || signalListener.cellSignal == null)
            fields31 += "0";
        else
            fields31 += "1";

        if (signalListener != null) {
            NetworkInfoCollector.putSignalDbm(params, signalListener.signalDbm);
            NetworkInfoCollector.putSignalAsu(params, signalListener.signalAsu);

            // For data network codes 13 and 19, a listener dBm outside -150 to -10 is replaced by
            // the value getSignalValue returns for selector 4.
            if (((NetworkTypeUtil.getDataNetworkTypeCode(this, networkId)) == 13 || (NetworkTypeUtil.getDataNetworkTypeCode(this, networkId)) == 19)
                    && (signalListener.signalDbm < -150 || signalListener.signalDbm > -10)) {
                try {
                    String rsrp = NetworkInfoCollector.getSignalValue(this, primaryCellId, secondaryCellId, 4, signalListener != null ? signalListener.cellSignal : null, cellInfoList);

                    // An empty or missing value fails to parse and is recorded as "0".
                    NetworkInfoCollector.putSignalDbm(params, Integer.parseInt(rsrp));
                    fields31 += "1";
                } catch (Exception e) {
                    fields31 += "0";
                }
            } else {
                fields31 += "0";
            }
        } else {
            fields31 += "0";
        }

        NetworkInfoCollector.putNetworkType(this, params, networkId);
        NetworkInfoCollector.putOsVersion(params);
        NetworkInfoCollector.putRoaming(this, params);
        NetworkInfoCollector.putMemoryInfo(this, params);
        NetworkInfoCollector.getLocalIpAddress(params);

        if (params != null) {
            try {
                params.put("42", initialSample);
                params.put("43", latestSample);
                // Integer mean of the CPU samples: 125 over 3 samples gives 41, and no samples
                // give 0.
                if (sampleCount != 0)
                    params.put("44", sampleSum / sampleCount);
                else
                    params.put("44", 0);
                params.put("48", NetworkInfoCollector.getAppVersionName(getApplicationContext()));
                params.put("50", "Auto");
                params.put("51", NetworkTypeUtil.getDataNetworkTypeCode(this, networkId));
                params.put("36", locationWaitMs);
                params.put("37", locationAgeSec);
                params.put("53", locationMethod);
                params.put("64", mockLocation);
                params.put("56", serverPoints);
                params.put("57", serverBonus);
                params.put("61", 1);
                params.put("62", jitter);
                params.put("63", NetworkInfoCollector.getPhoneCount(this));
                params.put("65", NetworkInfoCollector.isNeverUpdated(this));
                params.put("66", NetworkInfoCollector.getPermissionFlags(this));
                params.put("68", NetworkInfoCollector.getOrCreateUuid(this));
                // Only whether any IPv6 host was picked is sent, not the count.
                params.put("69", ipv6Count > 0);
                params.put("70", sessionId);
                params.put("79", NetworkInfoCollector.getBatteryLevel(this));
                params.put("80", NetworkInfoCollector.isPowerSaveOn(this));
                params.put("82", NetworkInfoCollector.isScreenOn(this));

                params.put("83", retryCount);

                if (signalListener != null) {
                    params.put("239", signalListener.isManualSelection);
                    params.put("240", signalListener.isRoaming);
                    params.put("241", signalListener.serviceState);
                    params.put("242", signalListener.operatorNumeric);
                }
                params.put("appid", Integer.valueOf(3).toString());
                // Unique server IDs from pickServers(true), as a bracketed list string.
                params.put("servers_list", serversJson());

                // networkId 1 or 11 report a fixed 20 under "300"; "301" always holds the width
                // NetworkTypeUtil returns.
                if (networkId == 1 || networkId == 11) {
                    params.put("300", 20);
                } else {
                    params.put("300", NetworkTypeUtil.getActiveNetworkTypeCode(this, networkId));
                }
                params.put("301", NetworkTypeUtil.getActiveNetworkTypeCode(this, networkId));
                params.put("302", BradeTecApp.hwNetworkType);
                params.put("303", BradeTecApp.nsaState);
                params.put("304", BradeTecApp.nrConnected);
                params.put("305", BradeTecApp.nrStateConnected);
                params.put("306", signal);

                // The daily usage figure comes from a new UsageTracker created on each call.
                UsageTracker usageTracker = new UsageTracker(this);

                params.put("307", usageTracker.getDailyUsage());
                params.put("308", altitude);

                params.put("309", fields31);

                params.put("310", BradeTecApp.overrideNetworkType);

                params.put("311", networkId);

                params.put("312", Build.VERSION.SDK_INT);

                params.put("317", speedKmh);
                params.put("319", speedAccuracy);
                params.put("37b", fixAgeSec);

                params.put("325", NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
                params.put("351", NetworkTypeUtil.getRawNetworkType(this));
                params.put("ps", NetworkInfoCollector.getPageSize());
                params.put("vpn1", NetworkInfoCollector.isVpnConnected(this));
                params.put("vpn2", NetworkInfoCollector.isVpnInterfacePresent());
                params.put("utm_source", PrefsHelper.getInstallUtmSource(this));
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Adds the connection counts, the stage durations in ms and the full-run rates in kbit/s,
     * warm-up included, just before the final submissions.
     */
    private void addTransferStats() {
        if (params != null) {
            try {
                params.put("320", downloadConnections);
                params.put("321", uploadConnections);
                params.put("dtl", downloadTimeMs);
                params.put("utl", uploadTimeMs);
                // totalRate × 1000, truncated: 52.3 becomes 52300.
                params.put("dl_old", Double.valueOf(DownloadTask.totalRate * Math.pow(10, 3)).intValue());
                params.put("ul_old", Double.valueOf(UploadWorker.totalRate * Math.pow(10, 3)).intValue());
            } catch (JSONException e) { }
        }
    }

    /**
     * Saves the row locally first, then posts the values in the background with the
     * country-or-language string and the current params.
     */
    private void sendResults(int latency, int jitter, int downloadSpeed, int uploadSpeed, int connectionType, String carrier) {
        saveResult(latency, jitter, downloadSpeed, uploadSpeed, connectionType, carrier);

        ResultSendTask requestTask = new ResultSendTask(this, longitude, latitude, accuracy,
                locationProvider, latency, downloadSpeed, uploadSpeed, params.toString(),
                NetworkInfoCollector.getCountryOrLanguage(getApplicationContext()), true);

        requestTask.execute();
    }

    /**
     * Only complete results, with no -1 among latency, download and upload, are stored.
     */
    private void saveResult(int latency, int jitter, int downloadSpeed, int uploadSpeed, int connectionType, String carrier) {
        if (downloadSpeed != -1 && uploadSpeed != -1 && latency != -1) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
            String formattedDate = df.format(c.getTime());

            updateConnectionScore();

            // The packed type is qualityScore × 10 + connectionType, plus the fallback code × 100
            // when that code is positive. A score of 3, category 1 and code 13 give 30 + 1 + 1300
            // = 1331.
            int networkType = (qualityScore * 10) + connectionType;
            if (fallbackNetworkType > 0) networkType += (fallbackNetworkType * 100);

            // Opens and closes the database around a single insert.
            resultUploader = new ResultsDatabase(this.getApplicationContext());
            resultUploader.open();

            resultUploader.insertResult(resultUrl,
                    downloadSpeed,
                    uploadSpeed,
                    latency,
                    jitter,
                    formattedDate,
                    carrier,
                    networkType,
                    latitude,
                    longitude,
                    clientIp,
                    isp,
                    true,
                    false,
                    "Auto", downloadBytes,
                    uploadBytes, true, resultUrlPl);
            resultUploader.closeDatabase();
        }
    }

    /**
     * Sets the static qualityScore. For network categories 2 and 3 it uses the cellular level from
     * the listener, from 0 to 5; otherwise it uses a band from 0 to 3 derived from the Wi-Fi
     * signal. With no network connected nothing is assigned and the previous score stays.
     */
    private void updateConnectionScore() {
        int wifiSignal = -1;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                wifiSignal = NetworkInfoCollector.getWifiSignal(getApplicationContext(), wifiInfo, 1, null);
            }
        }

        int fieldSignal = 0;

        if (signalListener != null) {
            int signalPercent = NetworkInfoCollector.computeSignalPercent(signalListener.signalAsu, BradeTecApp.getAppContext());
            fieldSignal = signalListener.signalLevel;

            // Levels above 5 are clamped to 5 and negatives become 0. A level of 4 is raised to 5
            // when the ASU-based percent is at least 40.
            if (fieldSignal > 5) fieldSignal = 5;

            if (fieldSignal < 0 || fieldSignal > 5)
                fieldSignal = 0;

            if (fieldSignal == 4) {
                if (signalPercent >= 40)
                    fieldSignal = 5;
            }
        }

        int connType;

        // Wi-Fi bands: below 0 (Wi-Fi off or unknown) gives 0, 0 to 49 gives 1, 50 to 79 gives 2,
        // and 80 and above gives 3. For example, 65 gives 2.
        if (wifiSignal < 0) {
            connType = 0;
        } else if (wifiSignal < 50) {
            connType = 1;
        } else if (wifiSignal < 80) {
            connType = 2;
        } else {
            connType = 3;
        }

        if (NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())) {

            String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, null);

            JSONObject paramsJSO = new JSONObject();

            CellSignalStrength cellSignalStrength = null;
            List<CellSignalStrength> cellSignalStrengths = null;
            if (signalListener != null) {
                cellSignalStrength = signalListener.cellSignal;
                cellSignalStrengths = signalListener.cellSignals;
            }

            int networkId = NetworkInfoCollector.collectCellInfo(this, paramsJSO, primaryCellId, secondaryCellId, cellSignalStrength, null, simMccMnc, cellSignalStrengths);

            // For categories 2 and 3 the cellular level counts; for every other category the Wi-Fi
            // band counts.
            if (NetworkTypeUtil.resolveNetworkCategory(BradeTecApp.getAppContext(), networkId) == 3 || NetworkTypeUtil.resolveNetworkCategory(BradeTecApp.getAppContext(), networkId) == 2) {
                qualityScore = fieldSignal;
            } else {
                qualityScore = connType;
            }
        }
    }

    /**
     * Holds the latest telephony state for the timer, the stages and fillParams. signalDbm and
     * signalAsu stay at 99 until the first signal update.
     */
    public static class SignalListener extends PhoneStateListener {
        public int signalLevel = 0;
        public int signalDbm = 99;
        public int signalAsu = 99;
        public boolean isManualSelection;
        public boolean isRoaming;
        public String operatorNumeric;
        public int serviceState;

        public CellSignalStrength cellSignal = null;
        public List<CellSignalStrength> cellSignals = null;

        @Override
        @RequiresApi(api = Build.VERSION_CODES.R)
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && ContextCompat.checkSelfPermission(BradeTecApp.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                super.onDisplayInfoChanged(telephonyDisplayInfo);
                BradeTecApp.overrideNetworkType = telephonyDisplayInfo.getOverrideNetworkType();
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            isManualSelection = serviceState.getIsManualSelection();
            isRoaming = serviceState.getRoaming();
            this.serviceState = serviceState.getState();

            // The operator numeric is read only while a location permission is granted; otherwise
            // the earlier value, or null, stays.
            if (ContextCompat.checkSelfPermission(BradeTecApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(BradeTecApp.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                operatorNumeric = serviceState.getOperatorNumeric();
            }

            // From Android P the NR and NSA details are stored in app-wide statics, which
            // fillParams and the start and end snapshots read.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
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

            // From Android Q the loop leaves the values of the last entry in the list. A null or
            // empty list keeps the previous values.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                List<CellSignalStrength> cellSignalStrengths = signalStrength.getCellSignalStrengths();
                if (cellSignalStrengths != null && !cellSignalStrengths.isEmpty()) {
                    cellSignals = cellSignalStrengths;
                    for (CellSignalStrength cellSignalStrength : cellSignalStrengths) {
                        signalLevel = cellSignalStrength.getLevel();
                        signalDbm = cellSignalStrength.getDbm();
                        signalAsu = cellSignalStrength.getAsuLevel();
                        cellSignal = cellSignalStrength;
                    }
                }
            } else {
                // Before Android Q only the level, dBm and ASU are updated; cellSignal and
                // cellSignals keep their earlier values.
                signalLevel = NetworkInfoCollector.getSignalLevel(signalStrength);
                signalDbm = NetworkInfoCollector.getSignalDbm(signalStrength);
                signalAsu = NetworkInfoCollector.getAsuLevel(signalStrength);
            }
        }
    }

    /**
     * Connects asynchronously. parseReferrer runs from the setup callback only for response code
     * 0, and a disconnect is ignored.
     */
    public void fetchReferrer() {
        referrerClient = InstallReferrerClient.newBuilder(this).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == 0) {
                    // Connection established.
                    parseReferrer();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * URL-decodes the referrer once, splits it on "&" and uses the first field that contains
     * utm_source. Both an encoded "utm_source%3D" and a plain "utm_source=" are handled:
     * "utm_source=news" stores "news" after stripUnsafeChars. A matching field in neither form
     * stores "-", as does an empty referrer. If no field mentions utm_source, nothing is stored.
     * Remote and encoding errors are ignored.
     */
    public void parseReferrer() {
        try {
            ReferrerDetails response = referrerClient.getInstallReferrer();
            if (response != null) {
                String referrer = response.getInstallReferrer();

                if (!TextUtils.isEmpty(referrer)) {
                    referrer = URLDecoder.decode(referrer, "UTF-8");
                    String[] hashes = referrer.split("&");

                    if (hashes.length > 0) {
                        for (String cryteria : hashes) {
                            if (cryteria.contains("utm_source")) {
                                if (cryteria.contains("utm_source%3D")) {
                                    // 13 and 11 are the lengths of "utm_source%3D" and
                                    // "utm_source=", so the substring starts right after the
                                    // marker.
                                    int index = cryteria.indexOf("utm_source%3D") + 13;
                                    String utm_source = TextUtilities.stripUnsafeChars(cryteria.substring(index));
                                    PrefsHelper.setInstallUtmSource(this, utm_source);
                                } else if (cryteria.contains("utm_source=")) {
                                    int index = cryteria.indexOf("utm_source=") + 11;
                                    String utm_source = TextUtilities.stripUnsafeChars(cryteria.substring(index));
                                    PrefsHelper.setInstallUtmSource(this, utm_source);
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

        } catch (UnsupportedEncodingException e) {

        }
    }

    /**
     * Counts servers whose pingResult is exactly 1; a null or empty list gives 0.
     */
    private int countActiveServers() {
        int count = 0;

        if (servers != null && servers.size() > 0) {
            for (int i = 0; i < servers.size(); i++) {
                if (servers.get(i).getPingResult() == 1) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Joins the IDs with commas inside brackets: IDs 12 and 7 give "[12,7]".
     */
    private String serversJson() {
        List<ServerNode> filteredServers = pickServers(true);
        String serversId = "[";
        for (int i = 0; i < filteredServers.size(); i++) {
            if (i == 0)
                serversId += filteredServers.get(i).getServerId();
            else
                serversId += "," + filteredServers.get(i).getServerId();
        }
        serversId += "]";

        return serversId;
    }

    /**
     * Three picks, for iterations 0, 1 and 2. With selectUnique, a pick already in the list by
     * equals is skipped, leaving one to three servers. Each selectServer call repeats the DNS
     * lookup and can add to ipv6Count.
     */
    private ArrayList<ServerNode> pickServers(boolean selectUnique) {
        final ArrayList<ServerNode> selected = new ArrayList<ServerNode>();
        for (int i = 0; i < 3; i++) {
            if (selectUnique) {
                if (!selected.contains(this.selectServer(i)))
                    selected.add(this.selectServer(i));
            } else {
                selected.add(this.selectServer(i));
            }
        }

        return selected;
    }

    /**
     * A small JSON for the mobile-result submission holding manufacturer, model, fallback network
     * code, platform and mode.
     */
    private String buildDeviceJson(Context context) {
        JSONObject json = new JSONObject();
        NetworkInfoCollector.putStringOrEmpty(android.os.Build.MANUFACTURER, json, "22");
        NetworkInfoCollector.putStringOrEmpty(android.os.Build.MODEL,        json, "23");

        try {
            json.put("25", fallbackNetworkType);
            json.put("100", "Android");
            json.put("50", "Auto");
        } catch (JSONException e) { }

        return json.toString();
    }

    /**
     * Chooses among reachable servers, preferring those with pingResult 1.0, by the iteration
     * modulo the list size. With no reachable server it returns the new, empty ServerNode built
     * above.
     */
    private ServerNode selectServer(int iteration) {
        ArrayList<ServerNode> availableServers = new ArrayList<ServerNode>();
        ArrayList<ServerNode> nearbyServers = new ArrayList<ServerNode>();
        ServerNode selectedServer = new ServerNode();

        // Iterations of 3 and above wrap into 0 to 2. For example, iteration 7 becomes 1, and with
        // two preferred servers 1 % 2 picks the second one.
        if (iteration > 2) {
            iteration = (iteration % 3);
        }

        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).isReachable())
                availableServers.add(servers.get(i));
        }

        if (availableServers.size() > 0) {
            for (int i = 0; i < availableServers.size(); i++) {
                if (availableServers.get(i).getPingResult() == 1.0)
                    nearbyServers.add(availableServers.get(i));
            }
        }

        if (nearbyServers.size() > 0)
            selectedServer = nearbyServers.get(iteration % nearbyServers.size());
        else if (availableServers.size() > 0)
            selectedServer = availableServers.get(iteration % availableServers.size());

        // Resolves the host only to count IPv6 results. Any failure, including a missing endpoint,
        // is caught and ignored.
        try {
            java.net.InetAddress address = java.net.InetAddress.getByName(selectedServer.getEndpoint().getHost());
            if (address instanceof java.net.Inet6Address) {
                ipv6Count++;
            }
        } catch (Exception e) { }

        if (BradeTecApp.verboseLogging)
            Log.e("SERVER", "SELECTED SERVER: " + selectedServer.getCountry() + " " + selectedServer.getName());

        return selectedServer;
    }
}
