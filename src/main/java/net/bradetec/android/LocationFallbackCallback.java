/*
 * Receives the outcome of the fallback LocationFixer and writes it into the service's location
 * fields, then into its current resultJson when one exists. The delay is measured from the
 * fallback task's start time, which was taken before the task was posted. Speed and fix age are
 * never set here, only written again as they stand.
 */
package net.bradetec.android;

import android.util.Log;

import org.json.JSONException;

class LocationFallbackCallback implements LocationFixer.FixCallback {
    final LocationFallbackTask task;

    LocationFallbackCallback(LocationFallbackTask task) {
        this.task = task;
    }

    @Override
    public void onNoFix() {
        // No location restores the sentinels. Method and mock are both set to -2, so a failed
        // fallback can be told apart from a location never requested (-3 and -1).
        task.service.latitude = 91.0d;
        task.service.longitude = 181.0d;
        task.service.accuracy = 0.0d;
        task.service.locationAgeSeconds = -1.0d;
        task.service.altitude = -999.0d;
        task.service.locationProvider = 0;
        task.service.locationMethod = -2;
        task.service.mockLocation = -2;
        long now = System.currentTimeMillis();
        // For example, a task started at 1,000 ms and a result at 4,500 ms give a delay of 3500.
        task.service.locationDelayMs = now - task.startMillis;
        if (task.service.resultJson != null) {
            try {
                task.service.resultJson.put("36", task.service.locationDelayMs);
                task.service.resultJson.put("37", task.service.locationAgeSeconds);
                task.service.resultJson.put("53", task.service.locationMethod);
                task.service.resultJson.put("64", task.service.mockLocation);
                task.service.resultJson.put("308", task.service.altitude);
                task.service.resultJson.put("317", task.service.speedKmh);
                task.service.resultJson.put("319", task.service.speedAccuracy);
                task.service.resultJson.put("37b", task.service.fixAgeSeconds);
            } catch (JSONException ignored) {
            }
        }
        if (BradeTecApp.verboseLogging) {
            Log.e("background test", "background test fallback fix not ok");
        }
    }

    @Override
    public void onFix(double lat, double lng, float accuracyMeters, double altitudeMeters,
            double elapsedSeconds, int providerCode, boolean isCached, int mockValue) {
        // Every location field is replaced, so this result wins over any fused result that came
        // earlier.
        task.service.latitude = lat;
        task.service.longitude = lng;
        task.service.accuracy = accuracyMeters;
        task.service.locationAgeSeconds = elapsedSeconds;
        task.service.altitude = altitudeMeters;
        task.service.locationProvider = providerCode;
        // Method 1 for a cached fix, 0 for a fresh one.
        task.service.locationMethod = isCached ? 1 : 0;
        task.service.mockLocation = mockValue;
        long now = System.currentTimeMillis();
        // Measured like onNoFix, from the task's start time.
        task.service.locationDelayMs = now - task.startMillis;
        if (task.service.resultJson != null) {
            try {
                task.service.resultJson.put("36", task.service.locationDelayMs);
                task.service.resultJson.put("37", task.service.locationAgeSeconds);
                task.service.resultJson.put("53", task.service.locationMethod);
                task.service.resultJson.put("64", task.service.mockLocation);
                task.service.resultJson.put("308", task.service.altitude);
                task.service.resultJson.put("317", task.service.speedKmh);
                task.service.resultJson.put("319", task.service.speedAccuracy);
                task.service.resultJson.put("37b", task.service.fixAgeSeconds);
            } catch (JSONException ignored) {
            }
        }
        if (BradeTecApp.verboseLogging) {
            Log.e("background test", "background test fallback fix ok");
        }
    }
}
