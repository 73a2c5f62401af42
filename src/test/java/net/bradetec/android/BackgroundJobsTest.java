/*
 * Runs the crowd-test job, the legacy alarm-started service and the mesh job end to end against a
 * local HTTP server started per test. The tests then check what the server received and how each
 * job re-armed itself. runPendingJob plays the system's part: it reads a pending JobInfo, builds
 * its service, drops the pending entry and calls onStartJob, after which a test idles the looper
 * until the job reports finished. setUp grants permissions and marks the privacy dialog shown,
 * without which the crowd job is refused; tearDown stops the server.
 */
package net.bradetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PersistableBundle;
import android.os.SystemClock;

import net.bradetec.android.host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

/** The background jobs run as the system runs them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private Application app;
    private JobScheduler scheduler;
    private StandInServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        scheduler = app.getSystemService(JobScheduler.class);
        server = AppHost.startServer();
        AppHost.grantPermissions();
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts pending job {@code id} as the system does: its service, then onStartJob with the job's parameters. */
    static JobService runPendingJob(JobScheduler scheduler, int id, boolean expectedStart) throws Exception {
        JobInfo info = scheduler.getPendingJob(id);
        assertNotNull("job " + id + " pending", info);
        // The class comes from the JobInfo, so the service built is whichever class the app
        // scheduled; asSubclass throws if it does not extend JobService.
        JobService service = Robolectric.buildService(Class.forName(info.getService().getClassName()).asSubclass(JobService.class))
                .create().get();
        // JobParameters has no public constructor, so this reflective call must match a
        // thirteen-argument constructor exactly; only the job id, extras and transient extras
        // carry data, and a platform level with another signature makes the call fail.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(android.os.IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, id), ClassParameter.from(PersistableBundle.class, info.getExtras()),
                ClassParameter.from(android.os.Bundle.class, info.getTransientExtras()),
                ClassParameter.from(android.content.ClipData.class, null), ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(android.net.Uri[].class, null),
                ClassParameter.from(String[].class, null), ClassParameter.from(android.net.Network.class, null));
        // Cancelling before onStartJob means any pending job 1 or 0 seen afterwards was scheduled
        // by the run itself.
        scheduler.cancel(id); // a one-shot job leaves the pending list when it starts
        // onStartJob returning true means the work goes on asynchronously and the job reports
        // completion later through jobFinished.
        assertEquals(expectedStart, service.onStartJob(params));
        return service;
    }

    @Test
    public void crowdJobMeasuresSubmitsAndReschedules() throws Exception {
        BradeTecApp.scheduleBackgroundTestJobInterval();
        JobService job = runPendingJob(scheduler, 1, true);

        // Waits up to 60000 ms for the job to call jobFinished; the uploads below are only
        // complete after that.
        assertTrue("job finished", AppHost.idleUntil(() -> shadowOf(job).getIsJobFinished(), 60000));
        // received returns request bodies per endpoint in arrival order; ping, download and upload
        // arrive as strings, hence parseInt.
        JSONObject mresult = new JSONObject(server.received("mresult").get(0));
        assertTrue(mresult.toString(), Integer.parseInt(mresult.getString("ping")) > 0);
        assertTrue(Integer.parseInt(mresult.getString("download")) > 0);
        assertTrue(Integer.parseInt(mresult.getString("upload")) > 0);
        // The stats post must carry source 1, as it also must from the legacy service below.
        assertEquals(1, new JSONObject(server.received("stats").get(0)).getInt("source"));
        assertEquals(1, server.received("partner").size());
        JobInfo next = scheduler.getPendingJob(1);
        assertEquals(BackgroundTestJobSchedulerService.class.getName(), next.getService().getClassName());
        // 172800 seconds (48 hours) expressed in milliseconds, the crowd interval the next run is
        // armed with.
        assertEquals(172800 * 1000L, next.getMinLatencyMillis());
    }

    @Test
    public void legacyServiceStartedByItsAlarmSubmitsAResult() throws Exception {
        // Calling onReceive directly needs no alarm; the receiver's only checked effect is
        // starting the service.
        new BackgroundTestServiceAlarmReceiver().onReceive(app, new Intent(app, BackgroundTestServiceAlarmReceiver.class));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundTestService.class.getName(), started.getComponent().getClassName());
        // Delivers the started intent with start id 1, as the system would after startService.
        BackgroundTestService service = Robolectric.buildService(BackgroundTestService.class, started).create().startCommand(0, 1).get();

        // isStoppedBySelf turns true once the service calls stopSelf, which follows its
        // submissions.
        assertTrue("service stopped itself", AppHost.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 60000));
        JSONObject mresult = new JSONObject(server.received("mresult").get(0));
        assertTrue(mresult.toString(), Integer.parseInt(mresult.getString("ping")) > 0);
        assertTrue(Integer.parseInt(mresult.getString("download")) > 0);
        assertTrue(Integer.parseInt(mresult.getString("upload")) > 0);
        assertEquals(1, new JSONObject(server.received("stats").get(0)).getInt("source"));
        // Only that job 1 exists is checked here, not its latency.
        assertNotNull("job 1 re-armed", scheduler.getPendingJob(1));
    }

    @Test
    public void meshJobStoresSnapshotsAndSendsThemAtTheThreshold() throws Exception {
        // With threshold 2 the first run stores one snapshot and sends nothing, and the second run
        // reaches two items and sends both.
        PrefsHelper.setMeshThreshold(app, 2);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // With the GPS provider enabled the simulated fix below can reach the job's listener.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BradeTecApp.scheduleMeshJob();

        JobService first = runPendingJob(scheduler, 0, true);
        // Gives the job 200 ms of looper time to register for updates before the fix is simulated.
        AppHost.idle(200);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.23);
        fix.setLongitude(21.01);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The fix carries the current wall-clock and elapsed-realtime times.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        assertTrue(AppHost.idleUntil(() -> shadowOf(first).getIsJobFinished(), 30000));
        // A separate handle reads the rows the job wrote; it is closed at the end of the test.
        MeshDatabase db = new MeshDatabase(app).open();
        assertEquals(1, db.countMeshItems());
        assertEquals(52.23, new JSONObject(PrefsHelper.getMeshLastItem(app)).getDouble("lat"), 1e-9);
        assertTrue(server.received("mesh").isEmpty());

        // This run gets no simulated fix, yet it adds the second item, whose latitude is 91.
        JobService second = runPendingJob(scheduler, 0, true);
        assertTrue(AppHost.idleUntil(() -> shadowOf(second).getIsJobFinished(), 30000));
        JSONObject sent = new JSONObject(server.received("mesh").get(0));
        assertEquals(2, sent.getJSONArray("items").length());
        assertEquals(52.23, sent.getJSONArray("items").getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals(91, sent.getJSONArray("items").getJSONObject(1).getDouble("lat"), 0);
        // After the send the stored snapshots are gone from the table.
        assertEquals(0, db.countMeshItems());
        db.closeDatabase();
        // The mesh job re-arms itself with a minimum latency of 30000 ms.
        assertEquals(30000L, scheduler.getPendingJob(0).getMinLatencyMillis());
    }
}
