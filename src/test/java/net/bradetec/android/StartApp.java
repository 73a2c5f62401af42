/*
 * Starts the app by hand under Robolectric. It asks the package manager for the activity that
 * answers a launcher intent, builds and sets it up, and lets it run. It then prints every visible
 * non-empty TextView in the window and draws the window into a PNG. The server is started first
 * and stopped after the screenshot step.
 */
package net.bradetec.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.bradetec.android.host.AppHost;

import standin.StandInServer;

/**
 * The start command (README): `mvn -q test -Dtest=StartApp`. Robolectric plays the Android host: it creates the
 * manifest's Application, and this launches the LAUNCHER activity with the stand-in server running, prints what the
 * screen shows and saves a screenshot. Not a test: its name matches none of surefire's default includes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = AppHost.startServer();

        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The launcher activity is resolved from the manifest rather than named; the first match
        // is used, and an empty result throws.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), 0);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(pkg, launchers.get(0).activityInfo.name);
        // The class is loaded by the resolved name and must be a subclass of Activity, or
        // asSubclass throws.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        AppHost.idle(3000);

        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + activity.getClass().getName() + "; the screen shows:");
        print(root);

        // The screenshot path can be set with -Dscreenshot; the default is target/screenshot.png.
        String path = System.getProperty("screenshot", "target/screenshot.png");
        try {
            // Both sizes are clamped to at least 1 because createBitmap rejects a zero size, which
            // a view that was never laid out reports.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + new File(path).getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No screenshot on this machine: " + e);
        }
        server.stop();
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped together with all its children, and
     * empty texts are not printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
