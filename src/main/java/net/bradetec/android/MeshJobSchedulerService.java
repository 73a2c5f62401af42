/*
 * Records one snapshot of the phone's network state per run of job 0 into the mesh database, and
 * uploads the stored batch once enough items have piled up. onStartJob first checks the stored
 * switches and cancels the job when any of them is off. Otherwise it decides whether a location
 * fix is due and allowed, and asks for one on the main looper when it is. The fix callbacks and
 * the no-fix branch all hand over to storeItem. On a new thread, storeItem builds the JSON item
 * and inserts it; when the count reaches the threshold while a network is connected, it posts all
 * stored items as one array and clears them only on an "ok" answer. It then closes the database,
 * re-arms the job and calls jobFinished, which is why onStartJob returns true.
 */
package net.bradetec.android;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mesh job (id 0): stores one network snapshot per run in mesh.db, sends the stored items once
 * there are mesh_threshold of them, then schedules itself again after mesh_interval seconds.
 */
public class MeshJobSchedulerService extends JobService {

    /**
     * Every log line of this job and of its worker thread goes to this one file through
     * NetworkInfoCollector.appendLog.
     */
    private static final String LOG_FILE = "fp_mesh_logfile.txt";

    /**
     * Same gate as every other scheduler of job 0. A position is requested at most once per
     * mesh_fix_interval seconds; items without one carry lat 91 and lon 181.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        // All three must hold: a mesh_interval of 0 or less counts as switched off, just like an
        // unshown privacy policy or disabled background monitoring.
        if (!(PrefsHelper.getPrivacyPolicyDialogShown(this) && PrefsHelper.getBackgroundMonitoringNew(this) && PrefsHelper.getMeshInterval(this) > 0)) {
            // Cancelling stops further runs, and returning false ends this run at once, so
            // jobFinished is not called on this path.
            BradeTecApp.cancelMeshJob();
            NetworkInfoCollector.appendLog(this, "mesh job off", LOG_FILE);
            return false;
        }

        long now = System.currentTimeMillis();
        long lastFixTime = PrefsHelper.getMeshLastFixTime(this);
        // -1 marks that no fix was ever stored. The interval is in seconds, hence the factor 1000:
        // with mesh_fix_interval 600 and the last fix 700000 ms ago, 700000 > 600000 and a fix is
        // due; at exactly 600000 ms it is not.
        boolean fixDue = lastFixTime == -1 || now - lastFixTime > PrefsHelper.getMeshFixInterval(this) * 1000L;
        // Either fine or coarse location permission is enough to try a fix.
        boolean locationGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (fixDue && locationGranted) {
            // The try time is stored before the request, while the fix time is stored only on
            // success, so a failed try leaves the fix due for the next run.
            PrefsHelper.setMeshLastFixTryTime(this, now);
            // LocationFixer needs a Looper thread for its timer and single updates.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new LocationFixer(30000, 500, true, true).requestFix(MeshJobSchedulerService.this, new LocationFixer.FixCallback() {
                        @Override
                        public void onFix(double latitude, double longitude, float accuracyMeters, double altitudeMeters, double ageSeconds, int source, boolean isCached, int mockProviderFlag) {
                            PrefsHelper.setMeshLastFixTime(MeshJobSchedulerService.this, System.currentTimeMillis());
                            // Both callbacks lead into storeItem, so whichever one is called, the
                            // job reaches jobFinished from there.
                            storeItem(params, latitude, longitude, accuracyMeters, source);
                        }

                        @Override
                        public void onNoFix() {
                            // With no fix, the item gets the same out-of-range position, accuracy
                            // 0 and provider 0 as when no fix was tried.
                            storeItem(params, 91.0d, 181.0d, 0.0d, 0);
                        }
                    });
                }
            });
        } else {
            // Reached when a fix is not yet due or no location permission is held.
            storeItem(params, 91.0d, 181.0d, 0.0d, 0);
        }

        // true tells the system that work goes on in the background; the worker thread in
        // storeItem ends it with jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The job re-arms itself when it finishes, so the system need not reschedule it.
        return false;
    }

    /**
     * Builds the item on a worker thread with the snapshot calls of the background test job,
     * stores it, sends the stored items when the threshold is reached, then re-arms the job.
     */
    private void storeItem(final JobParameters params, final double latitude, final double longitude, final double accuracy, final int provider) {
        // Captured so the anonymous Runnable can pass the service as a Context; inside it, this
        // would name the Runnable.
        final Context context = this;
        // JobService callbacks run on the main thread, so the telephony, database and HTTP work is
        // moved to a separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject item = new JSONObject();

                NetworkInfoCollector.getNetworkOperatorName(context, item);
                NetworkInfoCollector.getNetworkCountry(context, item);
                NetworkInfoCollector.getNetworkOperator(context, item);
                NetworkInfoCollector.getSimCountry(context, item);
                NetworkInfoCollector.getSimOperator(context, item);
                NetworkInfoCollector.getSimOperatorName(context, item);
                // The SIM MCC+MNC is kept for collectCellInfo below, besides being written into
                // the item.
                String simMccMnc = NetworkInfoCollector.getSimMccMnc(context, item);

                NetworkInfoCollector.putStringOrEmpty(Build.MANUFACTURER, item, "22");
                NetworkInfoCollector.putStringOrEmpty(Build.MODEL, item, "23");
                NetworkInfoCollector.putTrafficStats(item);

                NetworkInfoCollector.putCellLocation(context, item, 0, 0);
                NetworkInfoCollector.addNeighboringCellInfo(context, item, 0, 0);
                // The returned code is reused for key "25" and for the two codes put at the end.
                int networkType = NetworkInfoCollector.collectCellInfo(context, item, 0, 0, null, null, simMccMnc, null);

                // putNetworkType writes key "25".
                NetworkInfoCollector.putNetworkType(context, item, networkType);
                NetworkInfoCollector.getLocalIpAddress(item);
                NetworkInfoCollector.putOsVersion(item);
                NetworkInfoCollector.putRoaming(context, item);
                NetworkInfoCollector.putMemoryInfo(context, item);

                // A put that throws skips the keys after it, but the item is still stored with
                // whatever it already holds.
                try {
                    item.put("51", NetworkTypeUtil.getDataNetworkTypeCode(context, networkType));
                    item.put("300", NetworkTypeUtil.getActiveNetworkTypeCode(context, networkType));
                    item.put("lat", latitude);
                    item.put("lon", longitude);
                    item.put("acc", accuracy);
                    item.put("provider", provider);
                    // The timestamp is taken when the item is built, after any wait for a fix, not
                    // when the job started.
                    item.put("time", System.currentTimeMillis());
                } catch (JSONException ex) {
                }

                // Opened once per item and closed only after the optional upload, so the count,
                // the query and the clear all use this one handle.
                MeshDatabase db = new MeshDatabase(context).open();
                db.insertMeshItem(item.toString());
                PrefsHelper.setMeshLastItem(context, item.toString());
                // The count includes the item just inserted. With mesh_threshold 10, the tenth
                // item triggers the upload if a network is connected; without a connection items
                // keep piling up, and the next connected run sends them all.
                int count = db.countMeshItems();
                NetworkInfoCollector.appendLog(context, "mesh item stored: " + count, LOG_FILE);

                if (count >= PrefsHelper.getMeshThreshold(context) && NetworkTypeUtil.isNetworkConnected(context)) {
                    JSONArray items = new JSONArray();
                    Cursor cursor = db.queryMeshItems();
                    if (cursor != null) {
                        // Rows are read by position, and a row whose text does not parse as a JSON
                        // object is left out of the batch.
                        for (int index = 0; index < cursor.getCount(); index++) {
                            try {
                                items.put(new JSONObject(db.readMeshItem(cursor, index)));
                            } catch (JSONException ex) {
                            }
                        }
                        // Closed before the upload, so the cursor is not held open during the
                        // network call.
                        cursor.close();
                    }

                    // All items go in one request, as a JSON array string together with the device
                    // id.
                    String answer = BradetecApi.submitMesh(NetworkInfoCollector.getDeviceId(context), items.toString());
                    // Only the exact answer "ok" clears the table; any other answer, null
                    // included, keeps the items for the next try.
                    if ("ok".equals(answer)) {
                        db.clearMesh();
                        NetworkInfoCollector.appendLog(context, "mesh items sent: " + items.length(), LOG_FILE);
                    } else {
                        NetworkInfoCollector.appendLog(context, "mesh items NOT sent: " + answer, LOG_FILE);
                    }
                }

                db.closeDatabase();
                // Re-armed before jobFinished, and passing false there leaves the next run to this
                // schedule alone.
                BradeTecApp.scheduleMeshJob();
                jobFinished(params, false);
            }
        }).start();
    }
}
