package net.bradetec.android;

// Starts the location lookup that does not depend on Play Services; posted to the main thread.
class SchedulerFallbackLocationTask implements Runnable {
    final SchedulerTestService service;
    final boolean hasPermission;
    /**
     * Wall-clock time taken in requestLocationFallback; the listener subtracts it to report the
     * wait in milliseconds.
     */
    final long startMillis;
    SchedulerFallbackLocationTask(SchedulerTestService service, boolean hasPermission, long startMillis) {
        this.service     = service;
        this.hasPermission = hasPermission;
        this.startMillis = startMillis;
    }
    @Override
    public void run() {
        new LocationFixer(30_000, 500, hasPermission, true).requestFix(service, new FallbackLocationListener(this));
    }
}
