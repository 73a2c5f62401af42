/*
 * Receives LocationFixer results for the fallback path. It copies them into the service's location
 * fields and the current resultJson, measuring fixDelayMs from the time the fallback was
 * requested.
 */
package net.bradetec.android;

import org.json.JSONException;

class FallbackLocationCallback implements LocationFixer.FixCallback {
    final FallbackLocationTask task;

    FallbackLocationCallback(FallbackLocationTask task) {
        this.task = task;
    }

    /**
     * With no fix, the position fields return to their no-fix defaults and locationMethod and
     * mockLocation become -2. The speed and fix-age values are written as they stand, since this
     * callback does not set them.
     */
    @Override
    public void onNoFix() {
        task.service.latitude = 91D;
        task.service.longitude = 181D;
        task.service.accuracy = 0D;
        task.service.locationAgeSeconds = -1D;
        task.service.altitude = -999D;
        task.service.locationProviderCode = 0;
        task.service.locationMethod = -2;
        task.service.mockLocation = -2;
        // Example: a request at 10 000 ms and a callback at 12 500 ms give a delay of 2 500 ms.
        long now = System.currentTimeMillis();
        task.service.fixDelayMs = now - task.startMillis;
        if (task.service.resultJson != null) {
            try {
                task.service.resultJson.put("36", task.service.fixDelayMs);
                task.service.resultJson.put("37", task.service.locationAgeSeconds);
                task.service.resultJson.put("53", task.service.locationMethod);
                task.service.resultJson.put("64", task.service.mockLocation);
                task.service.resultJson.put("308", task.service.altitude);
                task.service.resultJson.put("317", task.service.speedKmh);
                task.service.resultJson.put("319", task.service.speedAccuracyKmh);
                task.service.resultJson.put("37b", task.service.fixAgeSeconds);
            } catch (JSONException e) { }
        }
        NetworkInfoCollector.appendLog(task.service, "background test - fallback fix not ok", "fp_background_tests_logfile.txt");
    }

    /**
     * fromCache gives locationMethod 1, and a fresh fix gives 0. Speed and fix age are written
     * unchanged because LocationFixer does not supply them.
     */
    @Override
    public void onFix(double lat, double lon, float accuracy, double altitude, double ageSeconds, int locationProviderCode, boolean fromCache, int mockLocation) {
        task.service.latitude = lat;
        task.service.longitude = lon;
        task.service.accuracy = accuracy;
        task.service.locationAgeSeconds = ageSeconds;
        task.service.altitude = altitude;
        task.service.locationProviderCode = locationProviderCode;
        task.service.locationMethod = fromCache ? 1 : 0;
        task.service.mockLocation = mockLocation;
        long now = System.currentTimeMillis();
        task.service.fixDelayMs = now - task.startMillis;
        if (task.service.resultJson != null) {
            try {
                task.service.resultJson.put("36", task.service.fixDelayMs);
                task.service.resultJson.put("37", task.service.locationAgeSeconds);
                task.service.resultJson.put("53", task.service.locationMethod);
                task.service.resultJson.put("64", task.service.mockLocation);
                task.service.resultJson.put("308", task.service.altitude);
                task.service.resultJson.put("317", task.service.speedKmh);
                task.service.resultJson.put("319", task.service.speedAccuracyKmh);
                task.service.resultJson.put("37b", task.service.fixAgeSeconds);
            } catch (JSONException e) { }
        }
        NetworkInfoCollector.appendLog(task.service, "background test - fallback fix ok", "fp_background_tests_logfile.txt");
    }
}
