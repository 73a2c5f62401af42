/*
 * Draws one summary row: a category icon on the left, a label "<category>: state/5" beside it, and
 * one colored bar per state point below the label. setTypeAndState stores the type and state and
 * requests a redraw. On every draw, onDraw derives the label, bar color and icon from that pair.
 * applyPaints runs when the view is attached and sets the text color from dark mode and the custom
 * font; onDraw then sizes the text from the measured width.
 */
package net.bradetec.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class SummaryView extends View
{
    private Paint bitmapPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint barPaint = new Paint();

    private int textSize = 20;

    private int type = -1;
    private int state = -1;
    private String label = "";

    public SummaryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void applyPaints()
    {
        if (PrefsHelper.getDarkMode(getContext()))
            textPaint.setColor(Color.parseColor("#FFFFFF"));
        else
            textPaint.setColor(Color.parseColor("#121212"));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        // The layout params must carry a pixel height here. onDraw replaces this size with width /
        // 21 before any text is drawn, so this value never reaches the screen.
        textSize = getLayoutParams().height / 10;
        textPaint.setTextSize(textSize);

        barPaint.setColor(Color.parseColor("#FFFFFF"));
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setAntiAlias(true);

        textPaint.setFlags(textPaint.getFlags() + (Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG));
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/exo2-regular.ttf");
        if (myTypeface != null)
            textPaint.setTypeface(myTypeface);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int measuredWidth = this.getMeasuredWidth();
        int measuredHeight = this.getMeasuredHeight();

        int resourceIdSummaryIcon = getIconResource();

        // The icon is decoded and rescaled on every draw; a pair with no matching icon draws
        // blank_img.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resourceIdSummaryIcon);
        //create a 80% as the icon bitmap size
        int iconSize = measuredHeight * 8 / 10;
        Bitmap myLogo = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true);
        // With integer division, height 100 gives an 80-pixel icon placed 10 pixels from the
        // top-left corner.
        float iconMargin = measuredHeight / 10;
        canvas.drawBitmap(myLogo, iconMargin, iconMargin, bitmapPaint);

        //set text size relative to width
        textSize = measuredWidth / 21;
        textPaint.setTextSize(textSize);

        // A type outside 1 to 5 leaves the label empty. state is printed as it is, with no check
        // against 1 to 5.
        switch (type)
        {
            case 1: label = getResources().getString(R.string.summaryCategoryTxt1) + ": " + state+"/5"; break;
            case 2: label = getResources().getString(R.string.summaryCategoryTxt2) + ": " + state+"/5"; break;
            case 3: label = getResources().getString(R.string.summaryCategoryTxt3) + ": " + state+"/5"; break;
            case 4: label = getResources().getString(R.string.summaryCategoryTxt4) + ": " + state+"/5"; break;
            case 5: label = getResources().getString(R.string.summaryCategoryTxt5) + ": " + state+"/5"; break;
            default: label = ""; break;
        }
        switch (type)
        {
            case 1: barPaint.setColor(Color.parseColor("#4BCE68")); break;
            case 2: barPaint.setColor(Color.parseColor("#7EE093")); break;
            case 3: barPaint.setColor(Color.parseColor("#FFB845")); break;
            case 4: barPaint.setColor(Color.parseColor("#FE7269")); break;
            case 5: barPaint.setColor(Color.parseColor("#FF1000")); break;
            default: barPaint.setColor(Color.parseColor("#FFFFFF")); break;
        }
        // Bar color by state: 1 and 2 use the colors of types 5 and 4, 3 matches type 3, and 4 and
        // 5 use those of types 2 and 1. Any other state is white.
        switch (state)
        {
            case 1: barPaint.setColor(Color.parseColor("#FF1000")); break;
            case 2: barPaint.setColor(Color.parseColor("#FE7269")); break;
            case 3: barPaint.setColor(Color.parseColor("#FFB845")); break;
            case 4: barPaint.setColor(Color.parseColor("#7EE093")); break;
            case 5: barPaint.setColor(Color.parseColor("#4BCE68")); break;
            default: barPaint.setColor(Color.parseColor("#FFFFFF")); break;
        }

        // Text and bars start at 1.1 × height: 110 for height 100, which is 20 pixels right of the
        // icon that ends at 90.
        float contentLeft = measuredHeight * 11/10;
        // Example with height 100 and width 420: textSize 20, label baseline at y 40, bars from y
        // 60 down to iconSize 80. Bars have height only while barTop < iconSize.
        float labelBaselineY = measuredHeight / 2 - textSize / 2;
        float barTop = measuredHeight / 2 + textSize / 2;

        canvas.drawText(label, contentLeft, labelBaselineY, textPaint);

        //match the space needed for text
        float maxBarSpanX = measuredWidth - contentLeft;
        // With width 420 and height 100 the span is 310, so bars are 51 wide with 10-pixel gaps;
        // five bars use 295 pixels and fit.
        int barWidth = (int) maxBarSpanX / 6;
        int barSpace = barWidth/5;

        // One bar per state point, none when state is 0 or negative. Each bar runs from barTop
        // down to iconSize pixels from the top.
        for (int i = 0; i < state; i++)
            canvas.drawRect(contentLeft + i*(barWidth+barSpace), barTop, contentLeft + i*(barWidth+barSpace) + barWidth, iconSize, barPaint);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Paints are set up on attach because applyPaints needs the context for dark mode and
        // assets, and the layout params for the height.
        applyPaints();
        invalidate();
    }

    /**
     * Maps type 1–5 and state 1–5 to summary_icon followed by the type digit and the state digit
     * (type 3, state 4 gives summary_icon34). Any other pair, including the initial -1/-1, returns
     * blank_img.
     */
    private int getIconResource()
    {
        if (type == 1 && state == 1) return R.drawable.summary_icon11;
        else if (type == 1 && state == 2) return R.drawable.summary_icon12;
        else if (type == 1 && state == 3) return R.drawable.summary_icon13;
        else if (type == 1 && state == 4) return R.drawable.summary_icon14;
        else if (type == 1 && state == 5) return R.drawable.summary_icon15;
        else if (type == 2 && state == 1) return R.drawable.summary_icon21;
        else if (type == 2 && state == 2) return R.drawable.summary_icon22;
        else if (type == 2 && state == 3) return R.drawable.summary_icon23;
        else if (type == 2 && state == 4) return R.drawable.summary_icon24;
        else if (type == 2 && state == 5) return R.drawable.summary_icon25;
        else if (type == 3 && state == 1) return R.drawable.summary_icon31;
        else if (type == 3 && state == 2) return R.drawable.summary_icon32;
        else if (type == 3 && state == 3) return R.drawable.summary_icon33;
        else if (type == 3 && state == 4) return R.drawable.summary_icon34;
        else if (type == 3 && state == 5) return R.drawable.summary_icon35;
        else if (type == 4 && state == 1) return R.drawable.summary_icon41;
        else if (type == 4 && state == 2) return R.drawable.summary_icon42;
        else if (type == 4 && state == 3) return R.drawable.summary_icon43;
        else if (type == 4 && state == 4) return R.drawable.summary_icon44;
        else if (type == 4 && state == 5) return R.drawable.summary_icon45;
        else if (type == 5 && state == 1) return R.drawable.summary_icon51;
        else if (type == 5 && state == 2) return R.drawable.summary_icon52;
        else if (type == 5 && state == 3) return R.drawable.summary_icon53;
        else if (type == 5 && state == 4) return R.drawable.summary_icon54;
        else if (type == 5 && state == 5) return R.drawable.summary_icon55;
        else return R.drawable.blank_img;
    }

    /**
     * There is no range check. A type outside 1–5 gives an empty label, and any pair outside 1–5
     * gives the blank icon.
     */
    public void setTypeAndState(int type, int state)
    {
        this.type = type;
        this.state = state;
        invalidate();
    }

}
