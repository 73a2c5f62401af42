/*
 * Checks under Robolectric that firing an alarm on a receiver starts the matching service or
 * re-arms the mesh job, and that the app's cancel methods remove both a job and its alarm. Alarms
 * are set through the real AlarmManager API, so the shadow keeps them as the system would. A
 * cancel only removes an alarm whose PendingIntent matches, so each alarm here uses the request
 * code the app cancels by. Each test uses the application and system services fetched in setUp.
 */
package net.bradetec.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Intent;

import net.bradetec.android.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The alarm receivers and the cancels of BradeTecApp, with alarms set as the system keeps them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiversTest {
    private Application app;
    private JobScheduler jobs;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        jobs = app.getSystemService(JobScheduler.class);
        alarms = app.getSystemService(AlarmManager.class);
    }

    /** An alarm on the receiver with the request code BradeTecApp cancels it by. */
    private ShadowAlarmManager.ScheduledAlarm setAlarm(Class<?> receiver, int requestCode) {
        // Request code plus target component identify the PendingIntent, so codes 0, 1 and 2 must
        // stay in step with those the app cancels; a different code would make a separate alarm
        // that no cancel matches. FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        PendingIntent pi = PendingIntent.getBroadcast(app, requestCode, new Intent(app, receiver), PendingIntent.FLAG_IMMUTABLE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, pi);
        // Returns the earliest pending alarm; this is the one just set only while no earlier alarm
        // is scheduled.
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    @Test
    public void alarmsStartTheSchedulerServiceAndReArmTheMeshJob() {
        shadowOf(alarms).fireAlarm(setAlarm(SchedulerTestServiceAlarmReceiver.class, 2));
        // Runs queued main-looper work so the receiver's effects exist before the assertions read
        // them.
        AppHost.idle(0);
        assertEquals(SchedulerTestService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A mesh interval of 45 must come back as a minimum latency of 45000 ms, that is seconds
        // times 1000.
        PrefsHelper.setMeshInterval(app, 45);
        shadowOf(alarms).fireAlarm(setAlarm(MeshServiceAlarmReceiver.class, 0));
        AppHost.idle(0);
        assertEquals(MeshJobSchedulerService.class.getName(), jobs.getPendingJob(0).getService().getClassName());
        assertEquals(45000L, jobs.getPendingJob(0).getMinLatencyMillis());
    }

    @Test
    public void cancelsRemoveEachJobAndItsAlarm() {
        BradeTecApp.scheduleMeshJob();
        BradeTecApp.scheduleBackgroundTestJob();
        setAlarm(MeshServiceAlarmReceiver.class, 0);
        setAlarm(BackgroundTestServiceAlarmReceiver.class, 1);

        BradeTecApp.cancelMeshJob();
        // Cancelling the mesh job must leave job 1 and the background receiver's alarm untouched.
        assertNull(jobs.getPendingJob(0));
        assertNotNull(jobs.getPendingJob(1));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(BackgroundTestServiceAlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm()
                .operation).getSavedIntent().getComponent().getClassName());

        BradeTecApp.cancelBackgroundTests();
        assertNull(jobs.getPendingJob(1));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
