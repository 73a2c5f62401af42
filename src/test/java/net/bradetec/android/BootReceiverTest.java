/*
 * Robolectric tests that broadcast BOOT_COMPLETED to the application, then inspect what reached
 * JobScheduler and which service was started. Each test first sets the PrefsHelper values that act
 * as gates. boot() then sends the intent and lets the host run pending work. Only after that do
 * the assertions read pending jobs and the shadow application's started-service queue.
 */
package net.bradetec.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;

import net.bradetec.android.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BootCompletedIntentReceiver: the system's BOOT_COMPLETED reaches the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private Application app;
    private JobScheduler jobs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The test keeps this scheduler and reads from it the jobs that the boot work scheduled.
        jobs = app.getSystemService(JobScheduler.class);
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Called after every broadcast so that whatever the delivery queued has run before the
        // caller asserts.
        AppHost.idle(0);
    }

    @Test
    public void bootSchedulesBothJobsAndStartsTheScheduler() {
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);
        PrefsHelper.setTestSchedulerEnabled(app, true);
        PrefsHelper.setMeshInterval(app, 45);
        boot();

        // Job id 0 is the mesh job.
        assertEquals(MeshJobSchedulerService.class.getName(), jobs.getPendingJob(0).getService().getClassName());
        // Its minimum latency is the mesh interval in milliseconds: 45 → 45000.
        assertEquals(45000L, jobs.getPendingJob(0).getMinLatencyMillis());
        assertEquals(BackgroundTestJobSchedulerService.class.getName(), jobs.getPendingJob(1).getService().getClassName());
        // Job id 1 waits 172800 s, that is 48 hours, written in ms.
        assertEquals(172800L * 1000, jobs.getPendingJob(1).getMinLatencyMillis());
        // With the scheduler preference on, boot also starts SchedulerTestService directly rather
        // than through a job.
        assertEquals(SchedulerTestService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void eachBootTaskWaitsForItsGate() {
        PrefsHelper.setTestSchedulerEnabled(app, true);
        boot(); // privacy notice not accepted yet
        // While the privacy notice is unaccepted, the enabled scheduler is not enough: no job is
        // scheduled and no service is started.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        // With the privacy notice accepted but background monitoring off, a crowd interval of 0
        // and the scheduler off, the second boot still does nothing.
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);
        PrefsHelper.setBackgroundMonitoringNew(app, false);
        PrefsHelper.setCrowdInterval(app, 0);
        PrefsHelper.setTestSchedulerEnabled(app, false);
        boot();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
