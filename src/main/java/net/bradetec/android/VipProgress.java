/*
 * Draws a horizontal VIP progress bar, with a "progress/max" count above it and an optional "VIP"
 * label underneath. The bar is a full-width coloured strip with an inset track painted over the
 * part past the current progress. The visible coloured area therefore grows with progress. Every
 * size is read from getLayoutParams() rather than the measured size, so the layout params must
 * hold pixel values, as VipActivity sets them. Paints are set up when the view is attached to a
 * window, text sizes are refreshed on size changes, and the setters trigger a redraw.
 */
package net.bradetec.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class VipProgress extends View
{
    private Paint countTextPaint;
    int progress;
    boolean belowTextVisibility;
    private Paint progressPaint;
    private Paint trackPaint;
    int maxProgress;
    private Paint vipTextPaint;

    public VipProgress(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.progressPaint = new Paint();
        this.trackPaint = new Paint();
        this.progress = 0;
        // The maximum is fixed at 15 with no setter, so VipActivity's remaining count is 15 minus
        // progress.
        this.maxProgress = 15;
        this.belowTextVisibility = true;
        this.countTextPaint = new Paint();
        this.vipTextPaint = new Paint();
    }

    /**
     * Colours follow the accent and dark-mode checks. The width and text sizes are taken from the
     * layout params height (1/6 and 1/3 of it), which must be set by the time the view is
     * attached.
     */
    private void setupPaints() {
        if (!ThemeUtils.isAccentTheme(getContext())) {
            this.progressPaint.setColor(Color.parseColor("#17337A"));
        } else {
            this.progressPaint.setColor(Color.parseColor("#FF6600"));
        }
        this.progressPaint.setAntiAlias(true);
        this.progressPaint.setStyle(Paint.Style.FILL);
        this.progressPaint.setStrokeWidth((float) (getLayoutParams().height / 6));
        this.progressPaint.setStrokeCap(Paint.Cap.BUTT);
        if (ThemeUtils.isDarkMode(getContext())) {
            this.trackPaint.setColor(Color.parseColor("#3A3A3A"));
        } else {
            this.trackPaint.setColor(Color.parseColor("#FFFFFF"));
        }
        this.trackPaint.setAntiAlias(true);
        this.trackPaint.setStyle(Paint.Style.FILL);
        this.trackPaint.setStrokeWidth((float) (getLayoutParams().height / 6));
        this.trackPaint.setStrokeCap(Paint.Cap.BUTT);
        this.countTextPaint.setStyle(Paint.Style.FILL);
        this.countTextPaint.setAntiAlias(true);
        this.countTextPaint.setTextSize((float) (getLayoutParams().height / 3));
        this.countTextPaint.setFakeBoldText(true);
        this.vipTextPaint.setStyle(Paint.Style.FILL);
        this.vipTextPaint.setAntiAlias(true);
        this.vipTextPaint.setTextSize((float) (getLayoutParams().height / 3));
        this.vipTextPaint.setFakeBoldText(true);
        if (ThemeUtils.isDarkMode(getContext())) {
            this.countTextPaint.setColor(Color.parseColor("#FFFFFF"));
            this.vipTextPaint.setColor(Color.parseColor("#FFFFFF"));
        } else {
            this.countTextPaint.setColor(Color.parseColor("#000000"));
            this.vipTextPaint.setColor(Color.parseColor("#000000"));
        }
        Paint countPaint = this.countTextPaint;
        countPaint.setFlags(countPaint.getFlags() + 64 + 128);
        Paint vipPaint = this.vipTextPaint;
        vipPaint.setFlags(vipPaint.getFlags() + 64 + 128);
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/exo2-regular.ttf");
        if (typeface != null) {
            this.countTextPaint.setTypeface(typeface);
            this.vipTextPaint.setTypeface(typeface);
        }
    }

    public boolean getBelowTextVisibility()
    {
        return belowTextVisibility;
    }

    public int getMaxProgress()
    {
        return maxProgress;
    }

    public int getProgress()
    {
        return progress;
    }

    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        setupPaints();
        invalidate();
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float offset;
        // The inner track is inset by 2px on bars of 8px or less and by 4px otherwise, e.g. height
        // 240 gives trackHeight 40 and inset 4.
        int trackHeight = getLayoutParams().height / 6;
        if (trackHeight <= 8) {
            offset = 2;
        } else {
            offset = 4;
        }
        // The bar is centred vertically, e.g. height 240 gives top 100 and bottom 140.
        float trackTop = ((float) (getLayoutParams().height / 2)) - ((float) (trackHeight / 2));
        float trackRight = (((float) getLayoutParams().width));
        float trackBottom = ((float) (getLayoutParams().height / 2)) + ((float) (trackHeight / 2));
        // The coloured strip spans the full width; the track drawn over it then leaves colour from
        // 0 to the progress point, plus a border of the inset around the track.
        canvas.drawRect(new RectF(0.0f, trackTop, trackRight, trackBottom), this.progressPaint);
        // Unfilled part of the bar, drawn from the current progress position to the end
        canvas.drawRect(new RectF((((float) progress) / (((float) maxProgress) * 1.0f)) * ((float) getLayoutParams().width) + offset, trackTop + offset, ((float) getLayoutParams().width) - offset, trackBottom - offset), this.trackPaint);
        String text = this.progress + "/" + this.maxProgress;
        if (text.length() > 0) {
            Rect rect = new Rect();
            this.countTextPaint.getTextBounds(text, 0, text.length(), rect);
            // The count is centred horizontally. Its baseline is the text height rounded down to
            // even by integer division, e.g. 27 becomes 26, which puts the text at the top of the
            // view.
            canvas.drawText(text, (((float) (getLayoutParams().width / 2)) - ((float) (rect.width() / 2))), (float) (rect.height() / 2 * 2), this.countTextPaint);
        }
        if (this.belowTextVisibility) {
            Rect vipRect = new Rect();
            this.vipTextPaint.getTextBounds("VIP", 0, 3, vipRect);
            // The "VIP" baseline sits at the bottom edge of the view; VipActivity switches this
            // label off.
            canvas.drawText("VIP", (((float) (getLayoutParams().width / 2)) - ((float) (vipRect.width() / 2))), (float) getLayoutParams().height, this.vipTextPaint);
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The new size comes from the layout params, not from w and h.
        this.progressPaint.setStrokeWidth((float)(getLayoutParams().height / 6));
        this.trackPaint.setStrokeWidth((float)(getLayoutParams().height / 6));
        this.countTextPaint.setTextSize((float)(getLayoutParams().height / 3));
        this.vipTextPaint.setTextSize((float)(getLayoutParams().height / 3));
    }

    public void setBelowTextVisibility(boolean visibility)
    {
        belowTextVisibility = visibility;
        invalidate();
    }

    /**
     * Progress isn't limited to the 0..max range; invalidate() schedules a redraw with the new
     * value.
     */
    public void setProgress(int progress)
    {
        this.progress = progress;
        invalidate();
    }
}
