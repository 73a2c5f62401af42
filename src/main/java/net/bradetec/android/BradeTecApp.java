/*
 * Holds process-wide static state for the app and captures the application context in onCreate,
 * which every static helper here then uses to reach system services and preferences. That state
 * covers the network status fields, the upload packet buffers, the test and server flags, and the
 * theme colours. Two background jobs are scheduled and cancelled through JobScheduler: id 1 for
 * background tests and id 0 for mesh. Each outcome is logged through
 * NetworkInfoCollector.appendLog to a per-job log file, and cancelling also removes an
 * AlarmManager broadcast with the matching request code. The helpers rely on onCreate having run,
 * since appContext is null until then.
 */
package net.bradetec.android;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import androidx.multidex.MultiDex;

public class BradeTecApp extends Application {
    public static boolean testMinimized;

    /**
     * Stays null until onCreate runs. The schedule helpers swallow the resulting exception, while
     * the cancel helpers and getAppContext callers get no such protection.
     */
    private static Context appContext;
    /**
     * Used to turn preference values in seconds, and fixed minute counts, into the millisecond
     * values JobInfo expects.
     */
    private static int millisPerSecond = 1000;
    private static int millisPerMinute = 60000;

    /**
     * These defaults are overwritten in onCreate according to the dark-mode and alternative-colour
     * preferences.
     */
    public static int primaryColor = 0xff121212;
    public static int accentColor = 0xffff6600;

    public static int hwNetworkType;
    public static int nsaState;
    public static boolean nrConnected;
    public static boolean nrStateConnected;
    public static boolean carrierAggregation;
    public static int[] cellBandwidths;
    public static int overrideNetworkType;
    public static int unusedCounter;
    public static boolean verboseLogging;
    public static boolean uploadEnabled;

    public static byte[][] uploadPackets;
    public static boolean serverCheckInProgress;
    public static boolean testInProgress;
    public static boolean serverSelectionChanged;

    /**
     * Resets the network and test fields each time the process creates the Application.
     * verboseLogging, uploadEnabled, testInProgress and unusedCounter are not touched here.
     */
    public BradeTecApp() {
        uploadPackets = null;
        serverCheckInProgress = false;
        serverSelectionChanged = false;
        testMinimized = false;
        hwNetworkType = -100;
        nsaState = -100;
        nrConnected = false;
        nrStateConnected = false;
        carrierAggregation = false;
        cellBandwidths = null;
        overrideNetworkType = -1;
    }

    /**
     * Job id 1 and request code 1 must match the ids used when the job and alarm were registered.
     * PendingIntent matching compares the request code and an equal intent, so a different code or
     * receiver class would cancel nothing.
     */
    public static void cancelBackgroundTests() {
        final JobScheduler jobScheduler = appContext.getSystemService(JobScheduler.class);
        jobScheduler.cancel(1);
        NetworkInfoCollector.appendLog(getAppContext(), "background test job cancelled", "fp_background_tests_logfile.txt");

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(appContext, BackgroundTestServiceAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Mirrors cancelBackgroundTests for the mesh work, using job id 0 and request code 0.
     */
    public static void cancelMeshJob() {
        final JobScheduler jobScheduler = appContext.getSystemService(JobScheduler.class);
        jobScheduler.cancel(0);
        NetworkInfoCollector.appendLog(getAppContext(), "mesh job cancelled", "fp_mesh_logfile.txt");

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(appContext, MeshServiceAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }

    public static void clearUploadPackets() {
        uploadPackets = null;
        if (BradeTecApp.verboseLogging) {
            Log.e("socket upload", "socket upload packets clear");
        }
    }

    /**
     * Multiplies by the system display density and truncates toward zero. For example, 10 dp at
     * density 2.75 gives 27.5, which becomes 27 px.
     */
    public static int dpToPx(int v) {
        return (int) (v * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Builds 10 buffers, each double the size of the one before, by writing the previous buffer
     * twice end to end. All of them repeat the same random text. Starting from 16384 bytes, the
     * last buffer is 16384 × 2^9 = 8,388,608 bytes, and the set totals 16384 × 1023 = 16,760,832
     * bytes. Call clearUploadPackets to drop them.
     */
    public static void createUploadPackets() {
        int packetsNum = 10;
        uploadPackets = new byte[packetsNum][];
        for (int index = 0; index < uploadPackets.length; index++) {
            if (index == 0) {
                // This array serves only to supply its length. It is replaced at once by the bytes
                // of a random 16384-character string.
                uploadPackets[index] = new byte[16384];
                uploadPackets[index] = TextUtilities.randomAlphanumeric(uploadPackets[index].length).getBytes();
            } else {
                // Each size comes from the previous entry's actual length, so the doubling follows
                // whatever getBytes produced for the first packet.
                uploadPackets[index] = new byte[uploadPackets[index - 1].length * 2];
                System.arraycopy(uploadPackets[index - 1], 0, uploadPackets[index], 0, uploadPackets[index - 1].length);
                System.arraycopy(uploadPackets[index - 1], 0, uploadPackets[index], uploadPackets[index - 1].length, uploadPackets[index - 1].length);
            }
        }
        if (BradeTecApp.verboseLogging) {
            Log.e("socket upload", "socket upload packets created");
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Minimum latency and override deadline are both 600000 ms, which pins the run to about ten
     * minutes out. Scheduling job id 1 again replaces any pending job with that id, so repeated
     * calls never stack.
     */
    public static void scheduleBackgroundTestJob() {
        // schedule to run in ten minutes
        try {
            ComponentName componentName = new ComponentName(appContext, BackgroundTestJobSchedulerService.class);
            JobInfo.Builder builder = new JobInfo.Builder(1, componentName);
            builder.setMinimumLatency(millisPerMinute * 10);
            builder.setOverrideDeadline(millisPerMinute * 10);
            final JobScheduler jobScheduler = appContext.getSystemService(JobScheduler.class);
            int result = jobScheduler.schedule(builder.build());
            if (result == JobScheduler.RESULT_SUCCESS) {
                NetworkInfoCollector.appendLog(getAppContext(), "background test job scheduled in: " + millisPerMinute * 10, "fp_background_tests_logfile.txt");
            } else {
                NetworkInfoCollector.appendLog(getAppContext(), "background test job NOT scheduled", "fp_background_tests_logfile.txt");
            }
        } catch (Exception e) {
            // any exception, just don't schedule the job
        }
    }

    /**
     * The delay is the crowd interval preference in seconds times 1000; for example, 300 becomes
     * 300000 ms. Because the job shares id 1 with scheduleBackgroundTestJob, whichever call comes
     * last wins.
     */
    public static void scheduleBackgroundTestJobInterval() {
        try {
            ComponentName componentName = new ComponentName(appContext, BackgroundTestJobSchedulerService.class);
            JobInfo.Builder builder = new JobInfo.Builder(1, componentName);
            builder.setMinimumLatency(PrefsHelper.getCrowdInterval(appContext) * millisPerSecond);
            builder.setOverrideDeadline(PrefsHelper.getCrowdInterval(appContext) * millisPerSecond);
            final JobScheduler jobScheduler = appContext.getSystemService(JobScheduler.class);
            int result = jobScheduler.schedule(builder.build());
            if (result == JobScheduler.RESULT_SUCCESS) {
                NetworkInfoCollector.appendLog(getAppContext(), "background test job scheduled in: " + PrefsHelper.getCrowdInterval(appContext) * millisPerSecond, "fp_background_tests_logfile.txt");
            } else {
                NetworkInfoCollector.appendLog(getAppContext(), "background test job NOT scheduled", "fp_background_tests_logfile.txt");
            }
        } catch (Exception e) {
            // any exception, just don't schedule the job
        }
    }

    /**
     * Uses the mesh interval preference, converted from seconds the same way. It shares job id 0
     * with cancelMeshJob.
     */
    public static void scheduleMeshJob() {
        try {
            ComponentName componentName = new ComponentName(appContext, MeshJobSchedulerService.class);
            JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
            builder.setMinimumLatency(PrefsHelper.getMeshInterval(appContext) * millisPerSecond);
            builder.setOverrideDeadline(PrefsHelper.getMeshInterval(appContext) * millisPerSecond);
            final JobScheduler jobScheduler = appContext.getSystemService(JobScheduler.class);
            int result = jobScheduler.schedule(builder.build());
            if (result == JobScheduler.RESULT_SUCCESS) {
                NetworkInfoCollector.appendLog(getAppContext(), "mesh job scheduled", "fp_mesh_logfile.txt");
            } else {
                NetworkInfoCollector.appendLog(getAppContext(), "mesh job NOT scheduled", "fp_mesh_logfile.txt");
            }
        } catch (Exception e) {
            // any exception, just don't schedule the job
        }
    }

    /**
     * MultiDex is installed here, before onCreate, so classes stored in secondary dex files can
     * load once application code starts.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run first, because the preference reads below and every static helper depend
        // on appContext.
        appContext = getApplicationContext();

        verboseLogging = PrefsHelper.getGlobalDebug(getApplicationContext());

        // Registers the Calligraphy interceptor globally. Views inflated through ViewPump then get
        // the bundled default font unless their fontPath attribute names another.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/exo2-regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .setPrivateFactoryInjectionEnabled(false)
                .build());

        // Only the alternative light branch changes the accent colour. Both other branches keep
        // the same accent, and only dark mode changes the primary colour.
        if (PrefsHelper.getDarkMode(appContext)) {
            // dark theme
            primaryColor = 0xffffffff;
            accentColor = 0xffff6600;
        } else {
            // light theme - is user alternative interface selected?
            if (!PrefsHelper.getAlternativeInterfaceColorsUpdated(getApplicationContext())) {
                // original fp primary color
                primaryColor = 0xff121212;
                accentColor = 0xffff6600;
            } else {
                // alternative
                primaryColor = 0xff121212;
                accentColor = 0xff17337a;
            }
        }
    }
}
