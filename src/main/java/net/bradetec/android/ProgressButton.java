/*
 * Draws a custom View showing a circular progress ring, up to three centred text lines and an
 * optional row of five waiting segments. The constructor copies the layout padding.
 * onAttachedToWindow then computes the ring rectangle and sets up every Paint from the current
 * fields, the layout size and PrefsHelper settings. onDraw reads that shared state on each frame.
 * Most setters only store values; colours and widths reach the paints only on the next attach.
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

public class ProgressButton extends View {
    /**
     * Stroke width of the progress arc in pixels. It also insets arcBounds and sizes the waiting
     * segments, so changing it moves the ring as well as thickening it.
     */
    private int barWidth = 25;
    private int bgWidth = 25;

    private int paddingTop = 0;
    private int paddingBottom = 0;
    private int paddingLeft = 0;
    private int paddingRight = 0;

    private int barColor = 0xFFFF6600;
    private int bgColor = 0xFFFFE0CC;

    private Paint barPaint = new Paint();
    private Paint bgPaint = new Paint();

    private Paint segmentBgPaint = new Paint();
    private Paint segmentBarPaint = new Paint();

    private RectF arcBounds = new RectF();

    /**
     * Percent of the ring to fill: 100 gives 360 degrees. The field is package-private, so writing
     * it directly skips the invalidate that setProgress does.
     */
    int progress = 0;

    private int valueTextSize = 20;
    private Paint valueTextPaint = new Paint();
    private String valueText = "";

    private int aboveTextSize = 20;
    private Paint aboveTextPaint = new Paint();
    private String aboveText = "";

    private int belowTextSize = 20;
    private Paint belowTextPaint = new Paint();
    private String belowText = "";

    /**
     * Read only inside setMode; only the values 0 and 1 change the value text colour.
     */
    private int mode = -1;
    /**
     * Index of the last lit waiting segment, or -1 to hide the row. For example, 2 lights the
     * first three of five segments.
     */
    private int waiting = -1;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses super explicitly because this class overrides these getters to return the fields,
        // which are still zero at this point.
        paddingTop = super.getPaddingTop();
        paddingBottom = super.getPaddingBottom();
        paddingLeft = super.getPaddingLeft();
        paddingRight = super.getPaddingRight();
    }

    /**
     * Insets the padding fields (the layout's padding or the setters' values) by barWidth. The
     * fields themselves stay as they are, so each attach starts again from them.
     */
    private void computeBounds() {
        int insetTop = paddingTop+barWidth;
        int insetBottom = paddingBottom+barWidth;
        int insetLeft = paddingLeft+barWidth;
        int insetRight = paddingRight+barWidth;

        // Each edge sits barWidth plus half a stroke inside the padding, so the stroke stays
        // inside the view. With width 200, no padding and barWidth 25, left is 25+12=37 and right
        // is 200-25-12=163.
        arcBounds = new RectF(
                insetLeft+barWidth/2,
                insetTop+barWidth/2,
                getLayoutParams().width-insetRight-barWidth/2,
                getLayoutParams().height-insetBottom-barWidth/2
        );
    }

    private void initPaints() {
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setStrokeCap(Paint.Cap.BUTT);

        // When dark mode is on, the fixed dark colour replaces bgColor for the ring only; the
        // segment background below still uses bgColor.
        if(PrefsHelper.getDarkMode(getContext())) {
            bgPaint.setColor(Color.parseColor("#3A3A3A"));
        }
        else {
            bgPaint.setColor(bgColor);
        }

        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(bgWidth);
        bgPaint.setStrokeCap(Paint.Cap.BUTT);

        valueTextPaint.setStyle(Paint.Style.FILL);
        valueTextPaint.setAntiAlias(true);
        // Text sizes follow the layout height. With height 200, the value text is 25px and the
        // above and below texts are 200/14=14px.
        valueTextSize = getLayoutParams().height / 8;
        valueTextPaint.setTextSize(valueTextSize);

        aboveTextPaint.setStyle(Paint.Style.FILL);
        aboveTextPaint.setAntiAlias(true);
        aboveTextSize = getLayoutParams().height / 14;
        aboveTextPaint.setTextSize(aboveTextSize);

        belowTextPaint.setStyle(Paint.Style.FILL);
        belowTextPaint.setAntiAlias(true);
        belowTextSize = getLayoutParams().height / 14;
        belowTextPaint.setTextSize(belowTextSize);

        // All three text paints share one colour, picked in this order: dark mode first, then the
        // alternative-colours preference.
        if(PrefsHelper.getDarkMode(getContext())) {
            valueTextPaint.setColor(Color.parseColor("#FFFFFF"));
            aboveTextPaint.setColor(Color.parseColor("#FFFFFF"));
            belowTextPaint.setColor(Color.parseColor("#FFFFFF"));
        }
        else if(!PrefsHelper.getAlternativeInterfaceColorsUpdated(getContext())) {
            valueTextPaint.setColor(Color.parseColor("#FF6600"));
            aboveTextPaint.setColor(Color.parseColor("#FF6600"));
            belowTextPaint.setColor(Color.parseColor("#FF6600"));
        }
        else {
            valueTextPaint.setColor(Color.parseColor("#17337A"));
            aboveTextPaint.setColor(Color.parseColor("#17337A"));
            belowTextPaint.setColor(Color.parseColor("#17337A"));
        }

        segmentBgPaint.setColor(bgColor);
        segmentBgPaint.setAntiAlias(true);
        segmentBgPaint.setStyle(Paint.Style.FILL);

        segmentBarPaint.setColor(barColor);
        segmentBarPaint.setAntiAlias(true);
        segmentBarPaint.setStyle(Paint.Style.FILL);

        // ORs the flags in so that anti-aliasing, set earlier, is kept.
        valueTextPaint.setFlags(valueTextPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
        aboveTextPaint.setFlags(aboveTextPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
        belowTextPaint.setFlags(belowTextPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);

        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/exo2-regular.ttf");
        if(font != null) {
            valueTextPaint.setTypeface(font);
            aboveTextPaint.setTypeface(font);
            belowTextPaint.setTypeface(font);
        }
    }

    public int getBarColor() {
        return barColor;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getBgWidth() {
        return bgWidth;
    }

    /**
     * Returning the fields keeps the padding set with the setters visible to any code calling the
     * View getters.
     */
    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so it resets valueTextPaint's colour and undoes any earlier
        // setMode call.
        computeBounds();
        initPaints();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A full 360-degree background ring drawn first, so the progress arc paints over it.
        canvas.drawArc(arcBounds, 0, 360, false, bgPaint);

        if(progress > 0) {
            // Starts at 270 degrees, the top of the circle, and sweeps clockwise. For example,
            // progress 25 gives a 90-degree sweep, ending at the right side.
            canvas.drawArc(arcBounds, 270, 3.6f * progress, false, barPaint);
        }

        float halfTextWidth;
        float halfTextHeight;

        Rect textBounds;

        halfTextWidth = valueTextPaint.measureText(valueText) / 2f;
        textBounds = new Rect();
        valueTextPaint.getTextBounds(valueText, 0, valueText.length(), textBounds);
        // Integer division, so a bounds height of 15 gives 7.
        halfTextHeight = textBounds.height() / 2;

        // drawText takes a baseline, so adding half the glyph height roughly centres the text
        // vertically on the ring's centre.
        canvas.drawText(valueText, arcBounds.centerX()-halfTextWidth, arcBounds.centerY()+halfTextHeight, valueTextPaint);

        // Above and below texts are offset by three half-heights of the value text
        float textOffset = 3 * halfTextHeight;

        halfTextWidth = belowTextPaint.measureText(belowText) / 2f;
        textBounds = new Rect();
        belowTextPaint.getTextBounds(belowText, 0, belowText.length(), textBounds);
        halfTextHeight = textBounds.height() / 2;

        // Placed three value-text half-heights below centre, then shifted by its own half-height
        // in the same way as the value text.
        canvas.drawText(belowText, arcBounds.centerX()-halfTextWidth, arcBounds.centerY()+textOffset+halfTextHeight, belowTextPaint);


        halfTextWidth = aboveTextPaint.measureText(aboveText) / 2f;
        textBounds = new Rect();
        aboveTextPaint.getTextBounds(aboveText, 0, aboveText.length(), textBounds);
        halfTextHeight = textBounds.height() / 2;

        canvas.drawText(aboveText, arcBounds.centerX()-halfTextWidth, arcBounds.centerY()-textOffset+halfTextHeight, aboveTextPaint);

        if(waiting >= 0) {
            // barWidth/2 is integer division before widening to float, so barWidth 25 gives
            // 12-pixel squares.
            float segHeight = barWidth/2;
            float segWidth = barWidth/2;

            // Five segments with four equal gaps span nine segment widths, so subtracting half of
            // that centres the row.
            float leftPos = arcBounds.centerX() - 9f * segWidth / 2f;
            float topPos = arcBounds.bottom - barWidth;

            // Scales the absolute y coordinate rather than an offset from the top. With bottom 163
            // and barWidth 25, topPos becomes 138*9/10=124.2.
            topPos = topPos*9/10;

            // Only even i draw a segment, and the odd slots between them stay empty as gaps; i/2
            // gives the segment index 0 to 4.
            for(int i = 0; i < 10; i+=2) {
                if(waiting >= i/2) {
                    canvas.drawRect(new RectF(leftPos+(i*segWidth), topPos, leftPos+(i+1)*segWidth, topPos+segHeight), segmentBarPaint);
                }
                else {
                    canvas.drawRect(new RectF(leftPos+(i*segWidth), topPos, leftPos+(i+1)*segWidth, topPos+segHeight), segmentBgPaint);
                }
            }
        }
    }

    public void setAboveText(String text) {
        aboveText = text;
    }

    public void setBarColor(int color) {
        this.barColor = color;
    }

    public void setBarWidth(int width)
    {
        this.barWidth = width;
    }

    public void setBelowText(String text) {
        belowText = text;
    }

    public void setBgColor(int color) {
        this.bgColor = color;
    }

    public void setBgWidth(int width)
    {
        this.bgWidth = width;
    }

    /**
     * Changes only valueTextPaint, and only for mode 0 or 1. Call it after attach, because
     * initPaints overwrites the colour.
     */
    public void setMode(int mode) {
        this.mode = mode;

        if(PrefsHelper.getDarkMode(getContext())) {
            if(mode == 0) {
                valueTextPaint.setColor(Color.parseColor("#FF6600"));
            }
            else if(mode == 1) {
                valueTextPaint.setColor(Color.parseColor("#FFFFFF"));
            }
        }
        else if(!PrefsHelper.getAlternativeInterfaceColorsUpdated(getContext())) {
            if (mode == 0) {
                valueTextPaint.setColor(Color.parseColor("#FF6600"));
            }
            else if(mode == 1) {
                valueTextPaint.setColor(Color.parseColor("#121212"));
            }
        }
        else {
            if(mode == 0) {
                valueTextPaint.setColor(Color.parseColor("#17337A"));
            }
            else if(mode == 1) {
                valueTextPaint.setColor(Color.parseColor("#121212"));
            }
        }
    }

    /**
     * Padding setters take effect only on the next attach, when computeBounds reads them again.
     */
    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(int padding_right) {
        this.paddingRight = padding_right;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    /**
     * Redraws at once; the value is not clamped, so values over 100 sweep past a full circle.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setValueText(String text) {
        valueText = text;
    }

    /**
     * Also redraws at once; any negative value hides the segment row.
     */
    public void setWaiting(int value) {
        this.waiting = value;
        invalidate();
    }
}
