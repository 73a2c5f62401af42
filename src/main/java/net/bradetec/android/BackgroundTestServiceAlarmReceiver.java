/*
 * Reacts to any broadcast it receives by starting BackgroundTestService as a plain started
 * service; the wakeful base class's wake-lock helpers are not called here.
 */
package net.bradetec.android;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class BackgroundTestServiceAlarmReceiver extends WakefulBroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BackgroundTestService.class));
    }
}
