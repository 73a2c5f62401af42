/*
 * Receives the outcome of a fallback location lookup through LocationFixer.FixCallback and copies
 * it into the fields of the SchedulerTestService that the task holds. When the service's params
 * JSON exists, the same location keys are written into it. Both callbacks compute the wait from
 * the task's startMillis to the moment of the callback. onFix takes its values from the fix and
 * onNoFix restores fixed values. A JSONException stops the puts at the failing key and leaves the
 * earlier keys written.
 */
package net.bradetec.android;

import android.util.Log;

import org.json.JSONException;

// Stores the result of the fallback location lookup in the scheduler service.
class FallbackLocationListener implements LocationFixer.FixCallback {
    /**
     * Links the listener to the service it writes into and to the start time of the lookup.
     */
    final SchedulerFallbackLocationTask task;

    FallbackLocationListener(SchedulerFallbackLocationTask task) {
        this.task = task;
    }
    /**
     * The fixAgeSec argument is stored in locationAgeSec and under key "37". The service's own
     * fixAgeSec, speedKmh and speedAccuracy are not changed here; they are copied into params as
     * they stand.
     */
    @Override public void onFix(double lat, double lon, float accuracy,
                                double altitude, double fixAgeSec, int providerCode,
                                boolean isCached, int mockProviderFlag) {
        task.service.latitude      = lat;
        task.service.longitude     = lon;
        task.service.accuracy      = accuracy;
        task.service.locationAgeSec     = fixAgeSec;
        task.service.altitude      = altitude;
        task.service.locationProvider      = providerCode;
        // A cached fix records method 1 and a fresh one records 0.
        task.service.locationMethod       = isCached ? 1 : 0;
        task.service.mockLocation  = mockProviderFlag;
        long endTime = System.currentTimeMillis();
        // For example, a start of 4,000 ms and a fix at 6,750 ms give a wait of 2750 ms.
        task.service.locationWaitMs = endTime - task.startMillis;
        if (task.service.params != null) {
            try {
                task.service.params.put("36",  task.service.locationWaitMs);
                task.service.params.put("37",  task.service.locationAgeSec);
                task.service.params.put("53",  task.service.locationMethod);
                task.service.params.put("64",  task.service.mockLocation);
                task.service.params.put("308", task.service.altitude);
                task.service.params.put("317", task.service.speedKmh);
                task.service.params.put("319", task.service.speedAccuracy);
                task.service.params.put("37b", task.service.fixAgeSec);
            } catch (JSONException ignored) {}
        }
        if (BradeTecApp.verboseLogging) Log.e("scheduler test", "scheduler test fallback fix ok");
    }
    /**
     * Restores the sentinels the service starts with, 91/181 and -999 altitude. It marks both
     * locationMethod and mockLocation -2 so a failed lookup is told apart from no lookup. The wait
     * is still recorded.
     */
    @Override public void onNoFix() {
        task.service.latitude       = 91.0;
        task.service.longitude      = 181.0;
        task.service.accuracy       = 0.0;
        task.service.locationAgeSec      = -1.0;
        task.service.altitude       = -999.0;
        task.service.locationProvider       = 0;
        task.service.locationMethod        = -2;
        task.service.mockLocation   = -2;
        long endTime = System.currentTimeMillis();
        task.service.locationWaitMs = endTime - task.startMillis;
        if (task.service.params != null) {
            try {
                task.service.params.put("36",  task.service.locationWaitMs);
                task.service.params.put("37",  task.service.locationAgeSec);
                task.service.params.put("53",  task.service.locationMethod);
                task.service.params.put("64",  task.service.mockLocation);
                task.service.params.put("308", task.service.altitude);
                task.service.params.put("317", task.service.speedKmh);
                task.service.params.put("319", task.service.speedAccuracy);
                task.service.params.put("37b", task.service.fixAgeSec);
            } catch (JSONException ignored) {}
        }
        if (BradeTecApp.verboseLogging) Log.e("scheduler test", "scheduler test fallback fix not ok");
    }
}
