/*
 * Reads stored preferences and, once the privacy policy dialog has been shown, schedules up to two
 * one-shot jobs and starts one foreground service. The two jobs are the mesh job with id 0 and the
 * background test job with id 1. Each job's minimum latency and override deadline are both the
 * stored interval converted to milliseconds, so the job runs once after that delay. The result of
 * each schedule call goes to a per-feature log file. Any exception while building or scheduling a
 * job is swallowed, so the later steps still run.
 */
package net.bradetec.android;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class BootCompletedIntentReceiver extends BroadcastReceiver {


    /**
     * Turns the stored intervals into the millisecond delays that JobInfo takes; an interval of
     * 900 gives 900000 ms.
     */
    private static int millisPerSecond = 1000;

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (PrefsHelper.getPrivacyPolicyDialogShown(context) && PrefsHelper.getBackgroundMonitoringNew(context) && PrefsHelper.getMeshInterval(context) > 0) {
            // Sets both stored mesh fix timestamps to -1 before the mesh job is queued.
            PrefsHelper.setMeshLastFixTime(context, -1L);
            PrefsHelper.setMeshLastFixTryTime(context, -1L);

            try {
                ComponentName scheduledJob = new ComponentName(context, MeshJobSchedulerService.class);
                // Job id 0 is reserved for the mesh job; scheduling again with the same id
                // replaces any pending job that has that id.
                JobInfo.Builder scheduleJobBuilder = new JobInfo.Builder(0, scheduledJob);
                // Latency equal to the deadline makes the job due as soon as the delay has passed.
                scheduleJobBuilder.setMinimumLatency(PrefsHelper.getMeshInterval(context) * BootCompletedIntentReceiver.millisPerSecond);
                scheduleJobBuilder.setOverrideDeadline(PrefsHelper.getMeshInterval(context) * BootCompletedIntentReceiver.millisPerSecond);

                JobScheduler scheduler =  context.getSystemService(JobScheduler.class);
                int scheduleResult = scheduler.schedule(scheduleJobBuilder.build());
                if (scheduleResult == JobScheduler.RESULT_SUCCESS) {
                    NetworkInfoCollector.appendLog(context, "mesh job scheduled", "fp_mesh_logfile.txt");
                }
                else {
                    NetworkInfoCollector.appendLog(context, "mesh job NOT scheduled", "fp_mesh_logfile.txt");
                }


            } catch (Exception e) {
            }

        }
        if (PrefsHelper.getPrivacyPolicyDialogShown(context) && PrefsHelper.getCrowdTestingNew(context) && PrefsHelper.getCrowdInterval(context) > 0) {
            try {
                ComponentName scheduledJob = new ComponentName(context, BackgroundTestJobSchedulerService.class);
                // Id 1 keeps the background test job apart from the mesh job, so scheduling one
                // never replaces the other.
                JobInfo.Builder scheduleJobBuilder = new JobInfo.Builder(1, scheduledJob);
                scheduleJobBuilder.setMinimumLatency(PrefsHelper.getCrowdInterval(context) * BootCompletedIntentReceiver.millisPerSecond);
                scheduleJobBuilder.setOverrideDeadline(PrefsHelper.getCrowdInterval(context) * BootCompletedIntentReceiver.millisPerSecond);

                JobScheduler scheduler =  context.getSystemService(JobScheduler.class);
                int scheduleResult = scheduler.schedule(scheduleJobBuilder.build());
                if (scheduleResult == JobScheduler.RESULT_SUCCESS) {
                    // The logged figure is the delay in milliseconds, not the stored interval.
                    NetworkInfoCollector.appendLog(context, "background test job scheduled in: " + PrefsHelper.getCrowdInterval(context) * BootCompletedIntentReceiver.millisPerSecond, "fp_background_tests_logfile.txt");
                } else {
                    NetworkInfoCollector.appendLog(context, "background test job NOT scheduled", "fp_background_tests_logfile.txt");
                }
            } catch (Exception e2) {
            }
        }
        // This step needs no interval. ContextCompat calls startForegroundService on platforms
        // that have it and startService on older ones.
        if (PrefsHelper.getPrivacyPolicyDialogShown(context) && PrefsHelper.getTestSchedulerEnabled(context)) {
            ContextCompat.startForegroundService(context, new Intent(context, SchedulerTestService.class));
        }
    }
}
