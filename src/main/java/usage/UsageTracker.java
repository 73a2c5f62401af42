package usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bytes this app moved today (key "307"). The first call of a local day stores the app's traffic
 * counters as that day's base in "usage_prefs"; later calls return the growth since then.
 */
public class UsageTracker {
    private final Context context;

    public UsageTracker(Context context) {
        this.context = context;
    }

    /**
     * 0 when the device does not support per-uid traffic stats. Counters restart at boot, so a
     * total below the stored base counts from 0 for the rest of the day.
     */
    public long getDailyUsage() {
        int uid = Process.myUid();
        long rxBytes = TrafficStats.getUidRxBytes(uid);
        long txBytes = TrafficStats.getUidTxBytes(uid);
        if (rxBytes == TrafficStats.UNSUPPORTED || txBytes == TrafficStats.UNSUPPORTED) {
            return 0;
        }
        long total = rxBytes + txBytes;

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        SharedPreferences prefs = context.getSharedPreferences("usage_prefs", Context.MODE_PRIVATE);
        long base = prefs.getLong("usage_base", 0);
        if (!today.equals(prefs.getString("usage_day", ""))) {
            // first call of the day
            base = total;
            prefs.edit().putString("usage_day", today).putLong("usage_base", base).commit();
        } else if (total < base) {
            // counters restarted since the base was stored
            base = 0;
            prefs.edit().putLong("usage_base", base).commit();
        }

        return total - base;
    }
}
