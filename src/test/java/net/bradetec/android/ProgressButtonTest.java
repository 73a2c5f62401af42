/*
 * Robolectric test that ProgressButton's private arcBounds, read by reflection, comes out as the
 * same rectangle on each of two attaches to a 400 × 400 FrameLayout, with 10px padding given
 * through the attribute set.
 */
package net.bradetec.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.RectF;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The ring's bounds: the layout's padding plus the bar, the same on every attach. */
@RunWith(RobolectricTestRunner.class)
public class ProgressButtonTest {

    @Test
    public void attachingAgainKeepsTheRingWhereTheLayoutPaddingPutsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressButton button = new ProgressButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.padding, "10px").build());
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(400, 400);
        for (int attach = 0; attach < 2; attach++) {
            parent.addView(button, params);
            // The near edges sit at 47. The far edges are 400 − 47 = 353.
            RectF ring = ReflectionHelpers.getField(button, "arcBounds");
            // 10 padding + 25 bar + 12 half a stroke on each side
            assertEquals(new RectF(47, 47, 353, 353), ring);
            // Detaching lets the second round attach the same button again.
            parent.removeView(button);
        }
    }
}
