/*
 * Draws a row of five equal squares across the view. It fills the first waitingLevel + 1 squares,
 * up to five, with the bar color and the rest with the background color; setWaiting changes the
 * level and redraws.
 */
package net.bradetec.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class WaitingProgress extends View
{
    private int bgColor = 0xffffe0cc;
    private int barColor = 0xffff6600;
    private Paint bgPaint = new Paint();
    private Paint barPaint = new Paint();
    private int waitingLevel = -1; //index of the last highlighted slice, negative draws nothing

    public WaitingProgress(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (waitingLevel >= 0)
        {
            // The layout width is split into ten slices and every other one is drawn. Width 200
            // gives 20-pixel squares at x 0, 40, 80, 120 and 160, centered on half the layout
            // height.
            float sliceWidth = this.getLayoutParams().width / 10;
            float barY1 = this.getLayoutParams().height / 2;
            float barY2 = this.getLayoutParams().height / 2;

            for (int i = 0; i < 10; i=i+2)
            {
                // i / 2 is the square's index, 0 to 4, so level 2 fills three squares and level 4
                // or more fills all five.
                if (waitingLevel >= i / 2)
                    canvas.drawRect(new RectF(i * sliceWidth, barY1 - sliceWidth / 2, (i+1) * sliceWidth, barY2 + sliceWidth / 2), barPaint);
                else
                    canvas.drawRect(new RectF(i * sliceWidth, barY1 - sliceWidth / 2, (i+1) * sliceWidth, barY2 + sliceWidth / 2), bgPaint);
            }
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        applyPaints();
        invalidate();
    }

    private void applyPaints()
    {
        bgPaint.setColor(bgColor);
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);

        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.FILL);
    }

    public void setWaiting(int value)
    {
        this.waitingLevel = value;
        invalidate();
    }

    public int getBgColor()
    {
        return bgColor;
    }

    public void setBgColor(int value)
    {
        // Only applyPaints copies the colors into the paints, and it runs on attach, so a color
        // set after attaching shows only once the view is attached again.
        this.bgColor = value;
    }

    public int getBarColor()
    {
        return barColor;
    }

    public void setBarColor(int value)
    {
        this.barColor = value;
    }

}
