// Stand-in for the third-party star rating widget the app places as providerRatingBar (its library is not a dependency):
// a plain android.widget.RatingBar with the listener type, fill colours and indicator switch the app calls.
package net.bradetec.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * Fill colours reach the stock RatingBar only as its progress tint list: the pressed colour in the
 * pressed state, the fill colour otherwise; a colour never set stays 0, fully transparent.
 */
public class SimpleRatingBar extends RatingBar {

    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    private int fillColor, pressedFillColor;

    public SimpleRatingBar(Context context) {
        super(context);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRatingBarChangeListener(final OnRatingBarChangeListener listener) {
        if (listener == null) {
            super.setOnRatingBarChangeListener(null);
            return;
        }
        super.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                listener.onRatingChanged(SimpleRatingBar.this, rating, fromUser);
            }
        });
    }

    public void setFillColor(int color) {
        fillColor = color;
        applyFillColors();
    }

    public void setPressedFillColor(int color) {
        pressedFillColor = color;
        applyFillColors();
    }

    private void applyFillColors() {
        setProgressTintList(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{pressedFillColor, fillColor}));
    }

    public void setIndicator(boolean indicator) {
        setIsIndicator(indicator);
    }
}
