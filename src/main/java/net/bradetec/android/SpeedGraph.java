/*
 * Draws a row of 30 evenly spaced vertical bars whose heights show the recorded samples relative
 * to the largest one. addSample and clearSamples change the list and request a redraw, and onDraw
 * reads the list on each pass. initPaint runs on attach and copies the bar colour into the paint
 * before any bars are drawn.
 */
package net.bradetec.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class SpeedGraph extends View {
    /**
     * A raw list of boxed Double values appended by addSample. onDraw casts each element back to
     * double and draws only the first 30.
     */
    ArrayList samples;

    private int barColor;
    private int barWidth;
    private Paint barPaint;
    private Paint bgPaint;

    public SpeedGraph (Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        barWidth= 2;
        barColor= 0xFFFF6600;
        barPaint= new Paint();
        bgPaint= new Paint();

        samples= new ArrayList();
    }

    /**
     * Runs only from onAttachedToWindow, so a setBarColor made after attaching shows up on the
     * next attach. Butt caps without anti-aliasing make each bar a hard-edged rectangle that ends
     * exactly at its end points.
     */
    private void initPaint() {
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(false);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.BUTT);
    }



    public void addSample (double value) {
        samples.add(value);
        invalidate();
    }

    public void clearSamples () {
        samples.clear();
        invalidate();
    }

    /**
     * Scans the list passed in, not the field, and returns its largest element. onDraw divides
     * each sample by this value, so the largest sample reaches the top of the view.
     */
    public double maxSample (ArrayList samples) {
        double max= Double.MIN_VALUE;
        for (int i= 0; i < samples.size(); i++) {
            if ((double)samples.get(i) > max) {
                max= (double)samples.get(i);
            }
        }

        return max;
    }

    public int getBarColor() {
        return barColor;
    }

    public int getBarWidth() {
        return barWidth;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        initPaint();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = this.getMeasuredWidth();
        int viewHeight = this.getMeasuredHeight();
        int lineCount = 30;
        // An integer division of the measured width, so 600 px gives 10 px bars.
        barPaint.setStrokeWidth(viewWidth / 60);

        // The slot width is the view width split into 30 columns and floored, and the half-slot
        // padding centres each bar in its slot. With 600 px, slots are 20 px wide and bar i sits
        // at x = 20i + 10.
        int lineSpace= (int) Math.floor(viewWidth / (float) lineCount);
        int padding= lineSpace / 2;

        // When there are samples, slot i shows sample i scaled so that the maximum fills the view
        // height. For example, max 8, sample 2 and height 400 put the bar top at 300. Slots beyond
        // the sample count, and every slot when there are no samples, get a 2 px stub.
        if (samples.size() > 0) {
            double maxValue= maxSample(samples);
            for (int i= 0; i < lineCount; i++) {
                if (samples.size() > i) {
                    double sampleValue= (double) samples.get(i);
                    canvas.drawLine(
                            (lineSpace * i + padding),
                            viewHeight,
                            (lineSpace * i + padding),
                            viewHeight - (float) ((sampleValue / maxValue)) * (float)viewHeight,
                            barPaint
                    );
                } else {
                    canvas.drawLine(
                            (lineSpace * i + padding),
                            viewHeight,
                            (lineSpace * i + padding),
                            viewHeight - 2,
                            barPaint
                    );
                }
            }
        } else {
            for (int i= 0; i < lineCount; i++) {
                canvas.drawLine(
                        (lineSpace * i + padding),
                        viewHeight,
                        (lineSpace * i + padding),
                        viewHeight - 2,
                        barPaint
                );
            }

        }
    }

    // ---------------------------------------------------------
    // Setters
    // ---------------------------------------------------------
    public void setBarColor(int barColor) {
        this.barColor = barColor;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }
}
