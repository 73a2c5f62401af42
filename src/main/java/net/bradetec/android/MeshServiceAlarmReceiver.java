package net.bradetec.android;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class MeshServiceAlarmReceiver extends WakefulBroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // Re-arms mesh job 0; BradeTecApp.cancelMeshJob cancels this receiver's alarm with
        // request code 0.
        BradeTecApp.scheduleMeshJob();
    }
}
