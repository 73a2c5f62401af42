package usage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** UsageTracker.getDailyUsage (key "307"): today's bytes = uid rx + tx minus the day's base. */
@RunWith(RobolectricTestRunner.class)
public class UsageTrackerTest {

    /** Robolectric's TrafficStats shadow answers UNSUPPORTED for every uid; this one holds settable uid counters. */
    @Implements(TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        static long rx;
        static long tx;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return uid == Process.myUid() ? rx : TrafficStats.UNSUPPORTED;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return uid == Process.myUid() ? tx : TrafficStats.UNSUPPORTED;
        }
    }

    @Test
    @Config(shadows = UidTrafficStats.class)
    public void countsFromTheDaysFirstCallAndANewDayResetsTheBase() {
        Application app = RuntimeEnvironment.getApplication();
        UsageTracker tracker = new UsageTracker(app);
        // yesterday's first call stored its base
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 86400000L));
        app.getSharedPreferences("usage_prefs", Context.MODE_PRIVATE).edit()
                .putString("usage_day", yesterday).putLong("usage_base", 1000).commit();

        UidTrafficStats.rx = 50000;
        UidTrafficStats.tx = 7000;
        assertEquals(0, tracker.getDailyUsage());   // today's first call: the base moves to 57000
        UidTrafficStats.rx = 80000;
        UidTrafficStats.tx = 9000;
        assertEquals(32000, tracker.getDailyUsage());
        assertEquals(32000, new UsageTracker(app).getDailyUsage());   // the base is kept across instances

        UidTrafficStats.rx = 4000;   // counters restarted (reboot): counted from 0
        UidTrafficStats.tx = 500;
        assertEquals(4500, tracker.getDailyUsage());
    }

    @Test
    public void unsupportedTrafficStatsGiveZero() {
        assertEquals(0, new UsageTracker(RuntimeEnvironment.getApplication()).getDailyUsage());
    }
}
