package net.bradetec.android.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for Main, a TabActivity whose tabs are activities (robolectric.properties lists these shadows).
 * Robolectric's built-in shadows of TabActivity, TabHost and TabSpec only record the tabs and start none of them;
 * these shadows replace them, so the framework's own code runs and LocalActivityManager starts each tab, and a tab
 * activity's getParent() is the parent that the framework attached (Robolectric's answers only its own setParent).
 */
public final class TabHostShadows {

    private TabHostShadows() {
    }

    @Implements(Activity.class)
    public static class AttachedParentActivity extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends AttachedParentActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** No SDK sandbox here: ActivityThread asks it with a system context that Robolectric does not set. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
