/*
 * Receives a broadcast and starts SchedulerTestService as a foreground service through
 * ContextCompat, which falls back to a plain service start on Android versions before 8.0.
 */
package net.bradetec.android;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

public class SchedulerTestServiceAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, SchedulerTestService.class);
        ContextCompat.startForegroundService(context, service);
    }
}
