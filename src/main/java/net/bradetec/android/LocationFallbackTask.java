/*
 * Runnable that startLocationFallback posts to the main looper. It builds a LocationFixer with the
 * captured permission flag and requests a location, and LocationFallbackCallback reads the service
 * and start time back from this task.
 */
package net.bradetec.android;

class LocationFallbackTask implements Runnable {
    final BackgroundTestService service;
    final boolean hasPermission;
    final long startMillis;

    LocationFallbackTask(BackgroundTestService service, boolean hasPermission, long startMillis) {
        this.service = service;
        this.hasPermission = hasPermission;
        this.startMillis = startMillis;
    }

    @Override
    public void run() {
        LocationFixer fixer = new LocationFixer(30000, 500, hasPermission, true);
        LocationFallbackCallback callback = new LocationFallbackCallback(this);
        fixer.requestFix(service, callback);
    }
}
