/*
 * Covers the gates and failure paths the background work rests on: switches that refuse or stop
 * jobs, an unreachable API with and without a stored server list, the API helpers' error answers
 * and parser defaults, TCP ping and latency probes against loopback sockets, and an init answer
 * that limits every connection type. setUp reserves a free port by opening and at once closing a
 * ServerSocket, so closedUrl points where connections are refused. The static verboseLogging flag
 * is reset in both setUp and tearDown so one test's setting does not reach another. totalsOf
 * condenses what the server received into one comparable string.
 */
package net.bradetec.android;

import static net.bradetec.android.BackgroundJobsTest.runPendingJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.graphics.Color;
import android.os.PowerManager;

import net.bradetec.android.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import standin.StandInServer;

/** The rules and error paths the background jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRulesTest {
    private Application app;
    private JobScheduler scheduler;
    private StandInServer server;
    private String closedUrl;
    /**
     * A port that had no listener when setUp ran; closedUrl is built from it.
     */
    private int closedPort;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        scheduler = app.getSystemService(JobScheduler.class);
        server = AppHost.startServer();
        AppHost.grantPermissions();
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);
        // Port 0 makes the system pick any free port; closing the socket right away leaves it
        // unbound.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        closedUrl = "http://127.0.0.1:" + closedPort + "/";
        BradeTecApp.verboseLogging = false;
    }

    @After
    public void tearDown() {
        BradeTecApp.verboseLogging = false;
        server.stop();
    }

    private static String totalsOf(StandInServer server) {
        // Counts as "mresult/stats/mesh", so "0/0/0" means no result, stats or mesh post reached
        // the server.
        return server.received("mresult").size() + "/" + server.received("stats").size() + "/" + server.received("mesh").size();
    }

    @Test
    public void gatesRefuseTheJobs() throws Exception {
        // Crowd job before the privacy dialog: cancelled, nothing scheduled in its place.
        PrefsHelper.setPrivacyPolicyDialogShown(app, false);
        // Job 1 must be scheduled first, because runPendingJob asserts that it is pending.
        BradeTecApp.scheduleBackgroundTestJobInterval();
        JobService job = runPendingJob(scheduler, 1, true);
        assertTrue(shadowOf(job).getIsJobFinished());
        // After the refusal neither job id is pending.
        assertNull(scheduler.getPendingJob(1));
        assertNull(scheduler.getPendingJob(0));

        // App working: the refusal hands over to the mesh job.
        PrefsHelper.setPrivacyPolicyDialogShown(app, true);
        PrefsHelper.setAppIsWorking(app, true);
        BradeTecApp.scheduleBackgroundTestJobInterval();
        job = runPendingJob(scheduler, 1, true);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertNull(scheduler.getPendingJob(1));
        assertEquals(MeshJobSchedulerService.class.getName(), scheduler.getPendingJob(0).getService().getClassName());

        // Mesh job with background monitoring off: not run, not re-armed.
        PrefsHelper.setBackgroundMonitoringNew(app, false);
        // onStartJob returns false here, so no work runs; the 300 ms idle gives any late
        // reschedule time to appear before the check.
        runPendingJob(scheduler, 0, false);
        AppHost.idle(300);
        assertNull(scheduler.getPendingJob(0));

        // Legacy service with crowd testing off: stops itself and cancels job 1.
        PrefsHelper.setCrowdTestingNew(app, false);
        BradeTecApp.scheduleBackgroundTestJobInterval();
        // The service is built with no intent and started with start id 1.
        BackgroundTestService service = Robolectric.buildService(BackgroundTestService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(scheduler.getPendingJob(1));
        // Across all four refusals no result, stats or mesh post reached the server.
        assertEquals("0/0/0", totalsOf(server));

        // A second start command before it ends takes no second wake lock; the end releases the one held.
        PowerManager.WakeLock held = ShadowPowerManager.getLatestWakeLock();
        // A null intent with start id 2 stands for a restart while the first start is still live.
        service.onStartCommand(null, 0, 2);
        service.onDestroy();
        // If the second start had taken another acquisition, or onDestroy released only one, the
        // lock would still be held here.
        assertFalse(held.isHeld());
    }

    @Test
    public void unreachableApiEndsTheJobAndTheStoredServerListStillServes() throws Exception {
        BradeTecApp.verboseLogging = true;
        // With verbose logging on, the assertions below read the job's messages from this file.
        File log = new File(app.getFilesDir(), "fp_background_tests_logfile.txt");
        // Every API call now meets a refused connection.
        BradetecApi.primaryApiUrl = closedUrl;

        // No stored list: no server, the job ends and waits for the next interval.
        BradeTecApp.scheduleBackgroundTestJobInterval();
        JobService job = runPendingJob(scheduler, 1, true);
        assertTrue(AppHost.idleUntil(() -> shadowOf(job).getIsJobFinished(), 20000));
        assertTrue(Files.readString(log.toPath()).contains("background test - no connection server"));
        // Even when no server was found, job 1 is re-armed at the full crowd interval.
        assertEquals(172800 * 1000L, scheduler.getPendingJob(1).getMinLatencyMillis());

        // The list an earlier online start stored (with that start's durations) serves the test offline.
        BradetecApi.primaryApiUrl = server.baseUrl();
        ArrayList<ServerNode> servers = new ArrayList<>();
        // Fetching from the live server and parsing stores the raw list in preferences, which the
        // offline run later reads.
        BradetecApi.parseServers(app, BradetecApi.fetchServerList("1", app.getPackageName()), servers, 0, 0);
        for (String key : new String[] {"crowd_warmup_dl", "crowd_warmup_ul", "crowd_time_dl", "crowd_time_ul"}) {
            // Warm-up keys get 1 and time keys get 4, keeping the offline test short.
            PrefsHelper.setIntPref(app, key.contains("warmup") ? 1 : 4, key);
        }
        // Switching back to the refused URL makes the second run offline.
        BradetecApi.primaryApiUrl = closedUrl;
        JobService offline = runPendingJob(scheduler, 1, true);
        assertTrue(AppHost.idleUntil(() -> shadowOf(offline).getIsJobFinished(), 60000));
        String text = Files.readString(log.toPath());
        Matcher latency = Pattern.compile("background test - latency: (-?\\d+)").matcher(text);
        // The latency group allows a minus sign, but the run must have logged a value above zero.
        assertTrue(text, latency.find() && Integer.parseInt(latency.group(1)) > 0);
        assertTrue(text.contains("background test - results sent"));
        // The log says results were sent, yet the server's counts stay at zero, so nothing from
        // the offline run reached it.
        assertEquals("0/0/0", totalsOf(server));
        // The offline run re-arms job 1 at the same 172800-second interval.
        assertEquals(172800 * 1000L, scheduler.getPendingJob(1).getMinLatencyMillis());
    }

    @Test
    public void apiAnswersErrorsAndParserDefaults() {
        String base = server.baseUrl();
        // fetchInit returns the raw answer, which the getters below parse.
        String init = BradetecApi.fetchInit(base, "pl", "1", app.getPackageName(), "dev");
        assertEquals(base + "partner", BradetecApi.getPostUrl(init));
        assertEquals(4, BradetecApi.getIntField(init, "crowd_time_dl"));
        // getStatId reads the id from the stats answer; the server gives id 1.
        assertEquals(1, BradetecApi.getStatId(BradetecApi.submitAndroidStats(0, 0, 0, 0, 3, 10, 20, 30, "{}", "pl", true, 1, "dev")));
        assertEquals("ok", BradetecApi.submitMesh("dev", "[]"));

        // Failures answer "error" ("" for a result id), whatever the cause.
        assertEquals("error", BradetecApi.fetchLocation(base + "nothing/"));
        assertEquals("error", BradetecApi.fetchInit(closedUrl, "pl", "1", "p", "dev"));
        BradetecApi.primaryApiUrl = closedUrl;
        // An unreachable primary URL makes submitMresult return an empty id.
        assertEquals("", BradetecApi.submitMresult("dev", "1", "1", "1", "1", false, true, 0, 0, 0, 0, "{}"));

        // Parsers give the documented defaults for an error answer.
        for (String bad : new String[] {"error", "", null}) {
            assertEquals(30, BradetecApi.getMeshInterval(bad));
            assertEquals(40, BradetecApi.getMeshThreshold(bad));
            assertEquals(172800, BradetecApi.getCrowdInterval(bad));
            assertEquals(1, BradetecApi.getCrowdNetType(bad));
            assertEquals(0, BradetecApi.getIntField(bad, "crowd_time_dl"));
            assertTrue(BradetecApi.getBgLimits(bad).isEmpty());
            assertEquals("", BradetecApi.getPostUrl(bad));
            assertEquals(-1, BradetecApi.getStatId(bad));
            assertEquals(91.0, BradetecApi.getLocationLatitude(bad, 91.0), 0);
            // Only checks that parseColor does not throw, so getFireBg must give a parseable
            // colour string.
            Color.parseColor(BradetecApi.getFireBg(bad));
        }
        assertEquals(app.getString(R.string.default_fire_msg), BradetecApi.getFireMsg("error", app));
        assertTrue(BradetecApi.isNumeric("12"));
        // isNumeric accepts digit strings only; a decimal point or null gives false.
        assertFalse(BradetecApi.isNumeric("1.5") || BradetecApi.isNumeric(null));

        // An empty list keeps the stored copy; a chosen server missing from the list is reported.
        ArrayList<ServerNode> servers = new ArrayList<>();
        // An empty answer makes parseServers return false and leaves the stored list as it was.
        assertFalse(BradetecApi.parseServers(app, "", servers, 0, 0));
        assertEquals("", PrefsHelper.getBradetecServersData(app));
        PrefsHelper.setTestsServer(app, "7");
        BradetecApi.primaryApiUrl = base;
        String list = BradetecApi.fetchServerList("1", app.getPackageName());
        // A successful parse fills the given list; the chosen server "7" is not among the three.
        assertTrue(BradetecApi.parseServers(app, list, servers, 21.0, 52.2));
        assertEquals(3, servers.size());
        // The first node must point at the server's TCP port.
        assertEquals(server.tcpPort(), servers.get(0).getEndpoint().getPort());
        // A successful parse stores the raw answer unchanged.
        assertEquals(list, PrefsHelper.getBradetecServersData(app));
    }

    /** A test server on this machine's loopback port. */
    private static ServerNode loopbackNode(int port) {
        // The port is passed both as the first constructor argument and as the endpoint port, so
        // nodes built for different ports differ in both.
        return new ServerNode(port, "n", "c", "PL", new ServerEndpoint("127.0.0.1", port), 21, 52, 1, false, 21, 52);
    }

    /** A loopback server that answers each line of its first connection with {@code reply}. */
    private static ServerSocket answering(String reply) throws IOException {
        // Port 0 gives a free loopback port; the caller closes the socket, which also ends a
        // pending accept.
        ServerSocket socket = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            // Only the first connection is accepted; later ones are never served.
            try (Socket peer = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                OutputStream out = peer.getOutputStream();
                // Replies once per line read, until the peer closes its side.
                while (in.readLine() != null) {
                    out.write((reply + "\n").getBytes());
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread cannot keep the JVM alive if no client ever connects.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    @Test
    public void pingAndLatencyProbes() throws Exception {
        ServerNode alive = loopbackNode(server.tcpPort());
        ServerNode dead = loopbackNode(closedPort);
        // run is called in this thread, so the node's results are ready on return.
        new ServerPingTask(alive, app).run();
        new ServerPingTask(dead, app).run();
        assertTrue(alive.isReachable() && alive.getBestPing() < 99999);
        assertFalse(dead.isReachable());
        // An unreachable node keeps bestPing 999999 and pingResult -1.
        assertEquals(999999, dead.getBestPing(), 0);
        assertEquals(-1, dead.getPingResult());

        ArrayList<ServerNode> hosts = new ArrayList<>();
        hosts.add(alive);
        new LatencyTest(hosts, 1, app).run();
        // LatencyStats is static, so each assertion reads what the most recent run left.
        assertTrue(LatencyTest.LatencyStats.getMinLatency() > 0);
        hosts.set(0, dead);
        LatencyTest nothing = new LatencyTest(hosts, 1, app);
        nothing.run();
        // With no reachable host the run ends with running false and a minimum latency of -1.
        assertFalse(nothing.running);
        assertEquals(-1, LatencyTest.LatencyStats.getMinLatency());

        // A host that answers no ping does not hide the others' latency.
        try (ServerSocket wrong = answering("B")) {
            hosts.set(0, loopbackNode(wrong.getLocalPort()));
            hosts.add(alive);
            new LatencyTest(hosts, 1, app).run();
            assertTrue(LatencyTest.LatencyStats.getMinLatency() > 0);
        }

        // A server that accepts the connection and never answers: the ping gives up after its timeout.
        PrefsHelper.setSocketTimeout(app, 0.1f);
        // The system completes the connection into the listen backlog although accept is never
        // called, so the ping connects and then waits for an answer that never comes.
        try (ServerSocket silent = new ServerSocket(0)) {
            ServerNode mute = loopbackNode(silent.getLocalPort());
            Thread ping = new Thread(new ServerPingTask(mute, app));
            ping.setDaemon(true);
            ping.start();
            ping.join(5000);
            // A dead thread means run returned, not that the join timed out.
            assertFalse(ping.isAlive());
            assertFalse(mute.isReachable());
        }
    }

    @Test
    public void limitedConnectionTypeEndsTheRunWithoutATest() throws Exception {
        // the init answer lists every connection type as limited
        JSONObject config = ((JSONObject) ReflectionHelpers.getField(server, "data")).getJSONObject("config");
        // The 22 values from -1 to 20 inclusive cover every connection type listed as limited.
        config.put("bg_limits", new JSONArray(IntStream.rangeClosed(-1, 20).toArray()));

        BradeTecApp.scheduleBackgroundTestJobInterval();
        JobService job = runPendingJob(scheduler, 1, true);
        assertTrue("job finished", AppHost.idleUntil(() -> shadowOf(job).getIsJobFinished(), 30000));
        // backgroundActive is a static flag the job leaves false once the run is over.
        assertFalse(BackgroundTestJobSchedulerService.backgroundActive);
        assertEquals(172800 * 1000L, scheduler.getPendingJob(1).getMinLatencyMillis());

        // The legacy service meets the same limit and stops itself without testing.
        BackgroundTestService service = Robolectric.buildService(BackgroundTestService.class).create().startCommand(0, 1).get();
        assertTrue("service stopped itself", AppHost.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 30000));
        assertEquals("0/0/0", totalsOf(server));
    }
}
