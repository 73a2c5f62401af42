package net.bradetec.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity
        extends    Activity
{
    private static boolean activityVisible;
    static int initialProgress;
    private static int pendingSyncCount;
    Dialog dialogDisconnect;
    private MeasurementResult config = new MeasurementResult();
    /**
     * 181.0 is outside the valid longitude range of -180 to 180, so it cannot be mistaken for a
     * real coordinate.
     */
    double unsetCoordinate = 181.0, downloadSpeed = -1;
    private static String serverName;
    private int downloadKbps;
    private String networkType;
    private int lastStatus = -1;
    private String lastError = "";
    private static int connectionQuality;
    private String serverHost;
    private ResultsDatabase billingHelper;
    static long lastFixTimeMillis;
    private static int displayIndex;
    private static int downloadSamples;
    private static int lastJitterValue;
    private static int cellLac;
    private static int cellCid;
    private String adUnitId;

    /**
     * Holds the activity only weakly, so a pending request does not keep a finished activity in
     * memory.
     */
    private static class RatingLoadTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MainActivity> activityRef;
        private final double latitude;
        private final double longitude;
        private final double radius;
        private final int selectedCountId;
        private final int minDown;
        private final int maxDown;
        private final int filterId;
        private final String serverName;
        private final String operator;
        private final boolean checked;

        RatingLoadTask(MainActivity activity, double latitude, double longitude, double radius, int selectedCountId, int minDown, int maxDown, int filterId, String serverName, String operator, boolean checked) {
            this.activityRef = new WeakReference<>(activity);
            this.latitude = latitude; this.longitude = longitude; this.radius = radius;
            this.selectedCountId = selectedCountId; this.minDown = minDown; this.maxDown = maxDown; this.filterId = filterId;
            this.serverName = serverName; this.operator = operator; this.checked = checked;
        }

        @Override protected void onPreExecute() { }

        @Override
        protected Void doInBackground(Void... params) {
            final MainActivity activity = activityRef.get();
            if (activity == null) return null;
            String res = null;
            if (NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext()))
                res = BradetecApi.submitAndroidStats(latitude, longitude, radius, selectedCountId, 3, minDown, maxDown, filterId, serverName, operator, checked, 0, NetworkInfoCollector.getDeviceId(activity));
            // A null result (no network) and the literal "error" are both treated as failure and
            // show the summary views instead of the rating.
            if (res != null && !res.equals("error")) {
                int statId = BradetecApi.getStatId(res);
                String isp = BradetecApi.getIsp(res);
                activity.lastStatus = statId; activity.lastError = isp;
                // The rating prompt is shown only when a stat id other than -1 and a non-empty ISP
                // name both came back.
                if (statId != -1 && !TextUtils.isEmpty(isp)) {
                    // "0" and "8" are the numeric values of View.VISIBLE and View.GONE.
                    activity.postInfoText("summaryView2", "8");
                    activity.postInfoText("summaryView4", "8");
                    activity.postInfoText("rateProviderLayout", "0");
                    activity.postText("providerRatingTxt", activity.getResources().getString(R.string.rate_txt) + ":\n" + isp);
                } else {
                    activity.postInfoText("summaryView2", "0");
                    activity.postInfoText("summaryView4", "0");
                    activity.postInfoText("rateProviderLayout", "8");
                }
            } else {
                activity.postInfoText("summaryView2", "0");
                activity.postInfoText("summaryView4", "0");
                activity.postInfoText("rateProviderLayout", "8");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            final MainActivity activity = activityRef.get();
            if (activity == null) return;
            SimpleRatingBar textView = (SimpleRatingBar) activity.findViewById(R.id.providerRatingBar);
            if (textView == null) return;
            // Clears any earlier rating and re-enables input so a new vote can be given.
            textView.setRating(0f);
            textView.setIndicator(false);
        }
    }

    public class RatingSubmitTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MainActivity> activityRef;
        private final int rating; private final String serverName; private final int status;

        RatingSubmitTask(MainActivity activity, int r, String i, int s) {
            this.activityRef = new WeakReference<>(activity); this.rating = r; this.serverName = i; this.status = s;
        }

        @Override protected void onPreExecute() { }

        @Override
        protected Void doInBackground(Void... params) {
            // The vote is sent only when a network is connected, but the thank-you text is shown
            // either way.
            if (NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext()))
                BradetecApi.submitVote(this.rating, this.serverName, this.status);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            final MainActivity activity = activityRef.get();
            if (activity == null) return;
            activity.postText("providerRatingTxt", activity.getResources().getString(R.string.thank_you_txt));
            SimpleRatingBar ratingBar = (SimpleRatingBar) activity.findViewById(R.id.providerRatingBar);
            // Switching the bar to indicator mode makes it read-only after a vote.
            if (ratingBar != null) ratingBar.setIndicator(true);
        }
    }

    public interface ResultCallback { void onResult(Object result); }

    public class ServerSortTask extends
            AsyncTask<Void, Void, Integer> {
        private final WeakReference<MainActivity> activityRef;
        ResultCallback callback;

        public ServerSortTask(ResultCallback callback, MainActivity activity) {
            this.callback = callback;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(final Void... unused) {
            final MainActivity activity = activityRef.get();
            int status = 0;
            if (activity != null) {
                if (Main.history != null) {
                    for (int i = 0; i < Main.history.size(); i++) {
                        // Every entry is reset to an unreachable state with a 99999.0 best ping
                        // before pinging, so a server that does not answer in time sorts after
                        // those that did and is not counted as reachable.
                        Main.history.get(i).setBestPing(99999.0);
                        Main.history.get(i).setReachable(false);
                    }
                }
                // The first sort puts higher ping results first and breaks ties by nearer
                // distance, so the first ten entries are the candidates that get pinged.
                Collections.sort(Main.history,
                        new Comparator<ServerNode>() {
                            @Override
                            public int compare(ServerNode s1, ServerNode s2) {
                                return compareServers(s1, s2);
                            }

                            public int compareServers(ServerNode s1, ServerNode s2) {
                                int comparison = Double.compare(s2.getPingResult(),
                                        s1.getPingResult());
                                if (comparison == 0)
                                    comparison = Double.compare(s1.getDistanceKm(),
                                            s2.getDistanceKm());
                                return comparison;
                            }
                        });

                List<ServerPingTask> pingTasks = new ArrayList<ServerPingTask>();
                List<Thread> recentPingThreads = new ArrayList<Thread>();

                int count = Main.history.size();
                // At most the first ten sorted servers are pinged, unless countActiveServers()
                // reports more than ten, in which case that count is used instead.
                if (count > 10)
                    count = 10;
                int seeCount = countActiveServers();
                if (seeCount > 10) count = seeCount;
                for (int index = 0; index < count; index++) {
                    final ServerNode ping =
                            Main.history.get(index);
                    pingTasks.add(new ServerPingTask(ping, activity));
                    recentPingThreads.add(new Thread(pingTasks.get(pingTasks.size() - 1)));
                }
                // All threads are built before any is started, so the task list is complete when
                // the wait loop begins polling it.
                for (int index = 0; index < recentPingThreads.size(); index++)
                    if (recentPingThreads.get(index) != null)
                        recentPingThreads.get(index).start();
                // Polls every 100 ms and stops once allItemsDisabled() holds or 3000 ms have
                // passed; an interrupt is swallowed and waiting goes on until one of the two
                // holds.
                long start = System.currentTimeMillis();
                // wait for the ping tasks, at most 3 seconds
                while (!activity.allItemsDisabled(pingTasks)
                        && (System.currentTimeMillis() - start) < 3000) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {

                    }
                }

                // The second sort adds the measured best ping as a tie-breaker between ping result
                // and distance, so among equal results the fastest responder comes first.
                Collections.sort(Main.history,
                        new Comparator<ServerNode>() {

                            @Override
                            public int compare(ServerNode s1, ServerNode s2) {
                                return compareServers(s1, s2);
                            }

                            public int compareServers(ServerNode s1, ServerNode s2) {
                                int comparison = Double.compare(s2.getPingResult(),
                                        s1.getPingResult());
                                if (comparison == 0)
                                    comparison = Double.compare(s1.getBestPing(),
                                            s2.getBestPing());
                                if (comparison == 0)
                                    comparison = Double.compare(s1.getDistanceKm(),
                                            s2.getDistanceKm());
                                return comparison;
                            }
                        });

                // Only the first five entries after sorting are also logged as test servers.
                if (BradeTecApp.verboseLogging) {
                    for (int i = 0; i < Main.history.size(); i++) {
                        ServerNode serverPing = Main.history.get(i);
                        if (BradeTecApp.verboseLogging)
                            Log.e("server", "server host: "
                                    + serverPing.getEndpoint()
                                    + " dist: "
                                    + serverPing.getDistanceKm()
                                    + " ping: "
                                    + serverPing.getBestPing()
                                    + " assign: "
                                    + serverPing.getPingResult());
                        if (i < 5) {
                            if (BradeTecApp.verboseLogging)
                                Log.e("TEST SERVER", "TEST SERVER: "
                                        + serverPing.getCountry() + " "
                                        + serverPing.getName());
                        }
                    }
                }

                // The task returns 1 when at least one server answered and 0 otherwise, including
                // when the activity has already gone.
                int reachableCount = 0;
                for (int i = 0; i < Main.history.size(); i++) {
                    final ServerNode serverPing = Main.history.get(i);
                    if (serverPing.isReachable()) reachableCount++;
                }
                if (reachableCount > 0)
                    status = 1;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer l) {
            // socketOpen is cleared and the callback runs even if the activity has been destroyed;
            // only the header update needs the activity.
            BradeTecApp.socketOpen = false;
            callback.onResult(l);
            final MainActivity activity = activityRef.get();
            if (activity != null)
                activity.postHeaderText("start_values", "ready");
        }
    }
}
