/*
 * Asks LocationFixer for one location and copies the outcome into the activity's fields: the real
 * readings on a fix, or out-of-range placeholders when there is none. Both callbacks end with
 * putLocationKeys, which copies those fields into deviceInfo when that object exists.
 */
package net.bradetec.android;

import org.json.JSONException;

/**
 * Runs on the main looper and asks LocationFixer for a fix when Play services cannot give one. The
 * result is written into the activity's location fields and re-put into deviceInfo. startMillis is
 * the base for the reported delay.
 */
class LocationTask implements Runnable {
    final MainActivity activity;
    final boolean granted;
    /**
     * Uses the System.currentTimeMillis clock: started at 1000 and finished at 3500 gives a
     * locationDelayMs of 2500.
     */
    final long startMillis;

    LocationTask(MainActivity activity, boolean granted, long startMillis) {
        this.activity = activity;
        this.granted = granted;
        this.startMillis = startMillis;
    }

    @Override
    public void run() {
        LocationFixer fixer = new LocationFixer(30000, 500, granted, true);
        fixer.requestFix(activity, new LocationFixer.FixCallback() {
            @Override
            public void onFix(double lat, double lon, float accuracyMeters, double altitudeMeters,
                    double ageSeconds, int source, boolean isCached, int mockValue) {
                activity.deviceLatitude = lat;
                activity.deviceLongitude = lon;
                activity.accuracy = accuracyMeters;
                activity.fixElapsedSeconds = ageSeconds;
                activity.altitude = altitudeMeters;
                activity.locationProvider = source;
                // A cached fix gives 1 and a fresh one 0; onNoFix writes -2 instead.
                activity.locationMethod = isCached ? 1 : 0;
                activity.mockLocation = mockValue;
                activity.locationDelayMs = System.currentTimeMillis() - startMillis;
                putLocationKeys();
            }

            @Override
            public void onNoFix() {
                // 91 and 181 lie outside the valid ±90 latitude and ±180 longitude, so they cannot
                // pass for a real position.
                activity.deviceLatitude = 91.0d;
                activity.deviceLongitude = 181.0d;
                activity.accuracy = 0.0d;
                activity.fixElapsedSeconds = -1.0d;
                activity.altitude = -999.0d;
                activity.locationProvider = 0;
                activity.locationMethod = -2;
                activity.mockLocation = -2;
                // The delay is recorded even when there is no fix, so it shows how long the failed
                // attempt took.
                activity.locationDelayMs = System.currentTimeMillis() - startMillis;
                putLocationKeys();
            }
        });
    }

    private void putLocationKeys() {
        if (activity.deviceInfo != null) {
            // A NaN or infinite double makes put throw, and the catch then skips every key after
            // it.
            try {
                activity.deviceInfo.put("36", activity.locationDelayMs);
                activity.deviceInfo.put("37", activity.fixElapsedSeconds);
                activity.deviceInfo.put("53", activity.locationMethod);
                activity.deviceInfo.put("64", activity.mockLocation);
                activity.deviceInfo.put("308", activity.altitude);
                // Neither callback sets the speed fields or fixAgeSeconds, so these keep whatever
                // values the activity already held.
                activity.deviceInfo.put("317", activity.speedKmh);
                activity.deviceInfo.put("319", activity.speedAccuracyKmh);
                activity.deviceInfo.put("37b", activity.fixAgeSeconds);
            } catch (JSONException ignored) {
            }
        }
    }
}
