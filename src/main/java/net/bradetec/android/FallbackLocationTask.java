package net.bradetec.android;

/**
 * Runs on the main looper and starts LocationFixer. startMillis is the time the fallback was
 * requested and is used for fixDelayMs.
 */
class FallbackLocationTask implements Runnable {
    final BackgroundTestJobSchedulerService service;
    final boolean hasPermission;
    final long startMillis;

    FallbackLocationTask(BackgroundTestJobSchedulerService service, boolean hasPermission, long startMillis) {
        this.service = service;
        this.hasPermission = hasPermission;
        this.startMillis = startMillis;
    }

    @Override
    public void run() {
        new LocationFixer(30000, 500, hasPermission, true).requestFix(service, new FallbackLocationCallback(this));
    }
}
