/*
 * Draws a speedometer gauge: a 240° background track with a filled part, 41 ticks labelled from 0
 * to 500 on a non-linear scale, a horizontal progress divider across the bottom gap, centred value
 * and unit text, and an icon with a two-line caption chosen by the mode. setSpeedAngle animates
 * the filled sweep through a ValueAnimator. Its update callback stores animatedAngle and requests
 * a redraw, so on each frame onDraw recolours the ticks and labels the sweep has passed.
 * onAttachedToWindow and onSizeChanged run computeArcBounds and then initPaints, which size the
 * arc, strokes and text from the current barWidth and view size and pick colours from stored
 * preferences. Most other setters only store their value and wait for a later redraw.
 */
package net.bradetec.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class SpeedIndicator extends View implements ValueAnimator.AnimatorUpdateListener {
    private int barWidth;
    private int bgWidth;
    /**
     * The padding that computeArcBounds uses and the getPadding* overrides return. It holds the
     * setter value until the first bounds computation, and after that the base value plus
     * barWidth.
     */
    private int paddingTop;
    private int paddingBottom;
    private int paddingLeft;
    private int paddingRight;
    /**
     * The values given to the setPadding* setters. computeArcBounds always starts again from
     * these, so repeated size changes do not keep adding barWidth.
     */
    private int basePaddingTop;
    private int basePaddingBottom;
    private int basePaddingLeft;
    private int basePaddingRight;

    private int barColor;
    private int bgColor;
    private Paint barPaint;
    private Paint bgPaint;
    /**
     * Ticks that the animated sweep has passed use the active paints and the rest use the inactive
     * ones. Major ticks, every 30°, are thicker and longer than the minor ticks every 6°.
     */
    private Paint activeMinorTickPaint;
    private Paint activeMajorTickPaint;
    private Paint inactiveMinorTickPaint;
    private Paint inactiveMajorTickPaint;
    private Paint progressPaint;
    private Paint dividerPaint;

    /**
     * Used only to draw the badge icons, so any colour filter set on it tints them.
     */
    private Paint bitmapPaint;

    private RectF arcBounds;
    /**
     * The current sweep of the filled arc, in degrees from its start, written only by the animator
     * callback. A tick at offset d from the start counts as active once this value exceeds d.
     */
    double animatedAngle;
    /**
     * The percentage of the divider line covered by the progress stroke; 40 fills the first 40%
     * from its left end.
     */
    int progress;

    private int valueTextSize;
    private Paint valuePaint;
    private String valueText;

    private int unitTextSize;
    private Paint unitPaint;
    private String unitText;

    private int labelTextSize;
    private Paint activeLabelPaint;
    private Paint inactiveLabelPaint;


    private int statusTextSize;
    private Paint statusPaint;
    private Paint captionPaint;

    private int statusLabelSize;
    private Paint statusLabelPaint;
    private Paint subtitlePaint;

    /**
     * When false, onDraw skips the track, ticks and divider but still draws the value text, the
     * unit text and the badge.
     */
    private boolean showCircle;
    /**
     * Selects the badge in onDraw. 0, 1 and 2 draw the latency, download and upload icon with its
     * caption; -1 and any other value draw no badge.
     */
    private int mode= -1;

    private ValueAnimator animator;

    public SpeedIndicator (Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        barWidth= 25;
        bgWidth= 25;
        paddingTop= 0;
        paddingBottom= 0;
        paddingLeft= 0;
        paddingRight= 0;

        barColor= 0xFFFF6600;
        bgColor= Color.WHITE;
        barPaint= new Paint();
        bgPaint= new Paint();
        activeMinorTickPaint= new Paint();
        activeMajorTickPaint= new Paint();
        inactiveMinorTickPaint= new Paint();
        inactiveMajorTickPaint= new Paint();

        progressPaint= new Paint();
        dividerPaint= new Paint();
        bitmapPaint= new Paint();

        arcBounds = new RectF();
        animatedAngle= 0;
        progress= 0;

        valuePaint = new Paint();
        valueText = "";
        valueTextSize = 20;

        unitPaint = new Paint();
        unitText = "";
        unitTextSize = 20;

        activeLabelPaint = new Paint();
        inactiveLabelPaint = new Paint();
        labelTextSize = 20;

        statusPaint = new Paint();
        captionPaint = new Paint();
        statusTextSize = 20;

        statusLabelPaint = new Paint();
        subtitlePaint = new Paint();
        statusLabelSize = 20;

        showCircle= false;

        // Attribute values from XML override the defaults set above, because readAttributes passes
        // the current fields as fallbacks.
        TypedArray styledAttr = context.obtainStyledAttributes(attributeSet, R.styleable.net_bradetec_android_SpeedIndicator);
        readAttributes(styledAttr);

        // One animator is reused for every setSpeedAngle call, and each 200 ms linear run drives
        // onAnimationUpdate.
        animator = new ValueAnimator();
        animator.setDuration(200);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
    }

    /**
     * Dimensions come back in pixels and are truncated to int, so 12.7 px becomes 12.
     */
    private void readAttributes(TypedArray styledAttributes) {
        barWidth = (int) styledAttributes.getDimension(R.styleable.net_bradetec_android_SpeedIndicator_barWidth, barWidth);
        bgWidth = (int) styledAttributes.getDimension(R.styleable.net_bradetec_android_SpeedIndicator_bgWidth, bgWidth);

        barColor = styledAttributes.getColor(R.styleable.net_bradetec_android_SpeedIndicator_barColor, barColor);
        bgColor = styledAttributes.getColor(R.styleable.net_bradetec_android_SpeedIndicator_bgColor, bgColor);
    }

    /**
     * The getPadding* methods are overridden below to return these fields. This starts from the
     * setter values, not padding from XML or setPadding, and adds barWidth to them once. With
     * zero padding, barWidth 25 and width 500, the bounds run from 37 to 463 (500 - 25 - 12). The
     * extra barWidth/2 keeps the centred stroke inside the view.
     */
    private void computeArcBounds() {
        paddingTop = basePaddingTop + barWidth;
        paddingBottom = basePaddingBottom + barWidth;
        paddingLeft = basePaddingLeft + barWidth;
        paddingRight = basePaddingRight + barWidth;

        // If the view has no size yet, getWidth and getHeight are 0 and the right and bottom edges
        // come out negative. onSizeChanged recomputes the bounds once a size is known.
        arcBounds = new RectF(
                paddingLeft+barWidth/2,
                paddingTop+barWidth/2,
                getWidth() - paddingRight-barWidth/2,
                getHeight() - paddingBottom-barWidth/2
        );
    }

    /**
     * Colours and widths are copied into the paints only here, so setBarColor, setBgColor and
     * setBgWidth take effect on the next attach or size change. The theme preference is also read
     * only here. Text sizes depend on the view height.
     */
    private void initPaints() {
        // When the dark-theme preference is off, the SRC_IN filter replaces each icon pixel's
        // colour with the one the blue palette uses for its active minor ticks and inactive
        // labels, keeping the icon's alpha. This preference is separate from the one that picks
        // the palette below.
        if (!PrefsHelper.getUseDarkTheme(getContext())) {
            bitmapPaint.setColorFilter(new PorterDuffColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN));
        }

        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setStrokeCap(Paint.Cap.BUTT);

        bgPaint.setColor(bgColor);
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(bgWidth);
        bgPaint.setStrokeCap(Paint.Cap.BUTT);

        activeMinorTickPaint.setAntiAlias(true);
        activeMinorTickPaint.setStyle(Paint.Style.STROKE);
        // These are integer divisions: a bgWidth of 25 gives 1 px minor ticks and 2 px major
        // ticks, and a barWidth of 25 gives 5 px divider and progress strokes.
        activeMinorTickPaint.setStrokeWidth(bgWidth / 20);
        activeMinorTickPaint.setStrokeCap(Paint.Cap.BUTT);

        // Only the active major ticks take the bar colour; every other tick colour comes from the
        // theme palette below.
        activeMajorTickPaint.setColor(barColor);
        activeMajorTickPaint.setAntiAlias(true);
        activeMajorTickPaint.setStyle(Paint.Style.STROKE);
        activeMajorTickPaint.setStrokeWidth(bgWidth / 10);
        activeMajorTickPaint.setStrokeCap(Paint.Cap.BUTT);

        inactiveMinorTickPaint.setAntiAlias(true);
        inactiveMinorTickPaint.setStyle(Paint.Style.STROKE);
        inactiveMinorTickPaint.setStrokeWidth(bgWidth / 20);
        inactiveMinorTickPaint.setStrokeCap(Paint.Cap.BUTT);

        inactiveMajorTickPaint.setAntiAlias(true);
        inactiveMajorTickPaint.setStyle(Paint.Style.STROKE);
        inactiveMajorTickPaint.setStrokeWidth(bgWidth / 10);
        inactiveMajorTickPaint.setStrokeCap(Paint.Cap.BUTT);

        progressPaint.setColor(barColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(barWidth/5);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        dividerPaint.setAntiAlias(true);
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeWidth(barWidth / 5);
        dividerPaint.setStrokeCap(Paint.Cap.ROUND);

        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setAntiAlias(true);
        // Text sizes follow the view height, so a height of 500 px gives 50 px value text and 20
        // px unit and label text.
        valueTextSize = getHeight() / 10;
        valuePaint.setTextSize(valueTextSize);
        valuePaint.setFakeBoldText(true);

        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setAntiAlias(true);
        unitTextSize = getHeight() / 25;
        unitPaint.setTextSize(unitTextSize);

        activeLabelPaint.setStyle(Paint.Style.FILL);
        activeLabelPaint.setAntiAlias(true);
        labelTextSize = getHeight() / 25;
        activeLabelPaint.setTextSize(labelTextSize);

        inactiveLabelPaint.setStyle(Paint.Style.FILL);
        inactiveLabelPaint.setAntiAlias(true);
        labelTextSize = getHeight() / 25;
        inactiveLabelPaint.setTextSize(labelTextSize);

        statusPaint.setStyle(Paint.Style.FILL);
        statusPaint.setAntiAlias(true);
        // The status sizes start equal to barWidth, but onDraw overwrites them from the icon size
        // whenever it draws a badge.
        statusTextSize = barWidth;
        statusPaint.setTextSize(statusTextSize);

        statusLabelPaint.setStyle(Paint.Style.FILL);
        statusLabelPaint.setAntiAlias(true);
        statusLabelSize = barWidth;
        statusLabelPaint.setTextSize(statusLabelSize);

        // ---------------------------------------------------------
        // Pick theme colors
        // ---------------------------------------------------------
        int dividerColor, activeMinorTickColor, inactiveMinorTickColor, inactiveMajorTickColor, inactiveLabelColor, mainTextColor, valueColor, unitColor, labelColor, captionColor, subtitleColor;

        // Dark mode takes precedence over the alternative-colours preference. The blue palette is
        // used only when dark mode is off and that preference is set.
        if (PrefsHelper.getDarkMode(getContext())) {
            // Dark theme
            dividerColor = 0xFF3A3A3A;
            activeMinorTickColor = 0xFFFFA163;
            inactiveMinorTickColor = 0xFFFFECE0;
            inactiveMajorTickColor = 0xFFFFECE0;
            inactiveLabelColor = 0xFF9B9A9A;
            mainTextColor = 0xFFFFFFFF;

            valueColor = mainTextColor;
            unitColor = mainTextColor;
            labelColor = mainTextColor;
            captionColor = mainTextColor;
            subtitleColor = mainTextColor;

        }else if (!PrefsHelper.getAlternativeInterfaceColorsUpdated(getContext())) {
            // Default theme
            dividerColor = 0xFFFFE0CC;
            activeMinorTickColor = 0xFFFFA163;
            inactiveMinorTickColor = 0xFFFFECE0;
            inactiveMajorTickColor = 0xFFFFECE0;
            inactiveLabelColor = 0xFF9B9A9A;
            mainTextColor = 0xFF121212;

            valueColor = mainTextColor;
            unitColor = mainTextColor;
            labelColor = mainTextColor;
            captionColor = mainTextColor;
            subtitleColor = mainTextColor;
        }else {
            // Blue theme
            dividerColor = 0xFFB2C6FC;
            activeMinorTickColor = 0xFF17337A;
            inactiveMinorTickColor = 0xFFB2C6FC;
            inactiveMajorTickColor = 0xFFB2C6FC;
            inactiveLabelColor = 0xFF17337A;
            mainTextColor = 0xFF121212;

            valueColor = mainTextColor;
            unitColor = mainTextColor;
            labelColor = mainTextColor;
            captionColor = mainTextColor;
            subtitleColor = mainTextColor;
        }

        // ---------------------------------------------------------
        // Set colors
        // ---------------------------------------------------------
        dividerPaint.setColor(dividerColor);
        activeMinorTickPaint.setColor(activeMinorTickColor);
        inactiveMinorTickPaint.setColor(inactiveMinorTickColor);
        inactiveMajorTickPaint.setColor(inactiveMajorTickColor);
        activeLabelPaint.setColor(labelColor);
        inactiveLabelPaint.setColor(inactiveLabelColor);
        valuePaint.setColor(valueColor);
        unitPaint.setColor(unitColor);
        statusPaint.setColor(captionColor);
        statusLabelPaint.setColor(subtitleColor);

        // ---------------------------------------------------------
        // Set typeface
        // ---------------------------------------------------------
        Typeface tf= Typeface.createFromAsset(getContext().getAssets(), "fonts/exo2-regular.ttf");

        // The font is loaded from assets again on every attach or size change, then applied to all
        // the text paints.
        if (tf != null) {
            valuePaint.setTypeface(tf);
            unitPaint.setTypeface(tf);
            activeLabelPaint.setTypeface(tf);
            statusPaint.setTypeface(tf);
            statusLabelPaint.setTypeface(tf);
            inactiveLabelPaint.setTypeface(tf);
            captionPaint.setTypeface(tf);
            subtitlePaint.setTypeface(tf);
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
     * Return the computed padding, which includes barWidth after the first computeArcBounds,
     * instead of View's own padding.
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
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value is a boxed Float, as set by setFloatValues, and is widened into the
        // double field.
        animatedAngle= (float) animator.getAnimatedValue();
        invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        computeArcBounds();
        initPaints();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view size is known here, so the arc bounds and the height-based text sizes are
        // recomputed for it.
        computeArcBounds();
        initPaints();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvas arc angles start at 3 o'clock and run clockwise. The track therefore starts at
        // 150°, about 8 o'clock, and sweeps 240° round to about 4 o'clock, leaving a gap at the
        // bottom. The filled arc starts at the same point and is skipped while the sweep is 0.
        if (showCircle) {
            canvas.drawArc(arcBounds, 150, 240, false, bgPaint);
            if (animatedAngle > 0) {
                canvas.drawArc(arcBounds, 150, (float)animatedAngle, false, barPaint);
            }

            int xOffset= barWidth/2;
            int yOffset= barWidth/2;

            float tickStartX;
            float tickStartY;
            float tickEndX;
            float tickEndY;

            // Ticks start outside the arc. barWidth*8/10 is integer arithmetic and gives 20 for
            // 25, so a 426 px wide arc gives a radius of 233, which is 7.5 px beyond the outer
            // edge of a 25 px stroke.
            float tickRadius= arcBounds.width()/2 + barWidth*8/10;
            float textStartX;
            float textStartY;

            String tickLabel;
            float labelShiftX= 0;
            float labelShiftY= 0;
            // Draw angular scale (speedometer ticks)

            float angle= 240;
            // The divider endpoints lie at 246°, 330° and 390° on the tick circle. They form a
            // horizontal line across the gap at cy + 0.41·tickRadius, from cx − tickRadius/2 to
            // cx + tickRadius/2; for 233 that is cy + 95 and ±116.5.
            float dividerStartY= (float) (arcBounds.centerY() - tickRadius * Math.cos(Math.toRadians(angle+6)));
            float dividerStartX= (float) (arcBounds.centerX() + tickRadius * Math.sin(Math.toRadians(angle+90)));
            float dividerEndX= (float) (arcBounds.centerX() + tickRadius * Math.sin(Math.toRadians(angle+150)));

            while (angle <= 480) {
                // Every fifth tick, at a multiple of 30°, is a major tick with a label. The float
                // test is exact because the angle only ever holds whole numbers.
                if ((angle%30) == 0) {
                    // Shifts are reset for each label. drawText anchors at the left end of the
                    // baseline, so labelShiftX moves the text left and labelShiftY moves it down,
                    // keeping each label clear of its tick.
                    labelShiftX = 0;
                    labelShiftY = 0;
                    // Labels on the left and at the top shift left by half or all of their width.
                    // Labels at the two ends drop by half the text size, and those at 9 and 3
                    // o'clock drop by half their glyph height so they centre on the tick. The
                    // right-hand labels extend away from the gauge with no horizontal shift.
                    if (angle == 240) {
                        tickLabel = "0";
                        labelShiftX = activeLabelPaint.measureText(tickLabel)/2;
                        labelShiftY = labelTextSize/2;
                    } else if (angle == 270) {
                        tickLabel = "2";
                        labelShiftX = activeLabelPaint.measureText(tickLabel)/2;

                        Rect bounds = new Rect();
                        activeLabelPaint.getTextBounds(tickLabel, 0, 1, bounds);

                        labelShiftY = bounds.height()/2;
                    } else if (angle == 300) {
                        tickLabel = "5";
                        labelShiftX = activeLabelPaint.measureText(tickLabel)/2;
                    } else if (angle == 330) {
                        tickLabel = "10";
                        labelShiftX = activeLabelPaint.measureText(tickLabel);
                    } else if (angle == 360) {
                        tickLabel = "25";
                        labelShiftX = activeLabelPaint.measureText(tickLabel)/2;
                    } else if (angle == 390) {
                        tickLabel = "50";

                    } else if (angle == 420) {
                        tickLabel = "100";

                    } else if (angle == 450) {
                        tickLabel = "250";

                        Rect bounds = new Rect();
                        activeLabelPaint.getTextBounds(tickLabel, 0, 3, bounds);

                        labelShiftY = bounds.height()/2;
                    } else if (angle == 480) {
                        tickLabel = "500";
                        labelShiftY = labelTextSize/2;
                    } else {
                        tickLabel = "";
                    }

                    // Major ticks run outward from tickRadius by barWidth, 233 to 258 for 25, and
                    // their labels start a further barWidth/2 out, at 270.
                    double angularPos= (float) Math.toRadians(angle);
                    tickStartX= (float) (arcBounds.centerX() + tickRadius * Math.sin(angularPos));
                    tickStartY= (float) (arcBounds.centerY() - tickRadius * Math.cos(angularPos));
                    tickEndX= (float) (arcBounds.centerX() + (tickRadius + barWidth)  * Math.sin(angularPos));
                    tickEndY= (float) (arcBounds.centerY() - (tickRadius + barWidth)  * Math.cos(angularPos));
                    textStartX= (float) ((arcBounds.centerX() - labelShiftX) + (tickRadius + barWidth + yOffset)  * Math.sin(angularPos));
                    textStartY= (float) ((arcBounds.centerY() + labelShiftY) - (tickRadius + barWidth + xOffset)  * Math.cos(angularPos));

                    // A tick is active once the sweep passes its offset from 240°. At a sweep of
                    // 100°, ticks up to 336° (offset 96) are active and those from 342° on are
                    // not.
                    if (animatedAngle > angle-240) {
                        canvas.drawLine(tickStartX, tickStartY, tickEndX, tickEndY, activeMajorTickPaint);
                        canvas.drawText(tickLabel, textStartX, textStartY, activeLabelPaint);
                    } else {
                        canvas.drawLine(tickStartX, tickStartY, tickEndX, tickEndY, inactiveMajorTickPaint);
                        canvas.drawText(tickLabel, textStartX, textStartY, inactiveLabelPaint);
                    }
                } else {
                    double angularPos= (float) Math.toRadians(angle);
                    tickStartX= (float) (arcBounds.centerX() + tickRadius * Math.sin(angularPos));
                    tickStartY= (float) (arcBounds.centerY() - tickRadius * Math.cos(angularPos));
                    // Minor ticks are half as long as major ones: barWidth/2, which is 12 px for
                    // 25.
                    tickEndX= (float) (arcBounds.centerX() + (tickRadius + xOffset)  * Math.sin(angularPos));
                    tickEndY= (float) (arcBounds.centerY() - (tickRadius + xOffset)  * Math.cos(angularPos));

                    if (animatedAngle > angle-240) {
                        canvas.drawLine(tickStartX, tickStartY, tickEndX, tickEndY, activeMinorTickPaint);
                    } else {
                        canvas.drawLine(tickStartX, tickStartY, tickEndX, tickEndY, inactiveMinorTickPaint);
                    }
                }

                angle= angle + 6;
            }

            canvas.drawLine(dividerStartX, dividerStartY, dividerEndX, dividerStartY, dividerPaint);
            // The progress stroke is laid over the full divider and covers progress percent of it,
            // using float arithmetic. On a 233 px divider, 40 ends 93.2 px from the left end.
            canvas.drawLine(dividerStartX, dividerStartY, (dividerStartX + (dividerEndX-dividerStartX) * progress/100), dividerStartY, progressPaint);
        }

        // ---------------------------------------------------------
        // Draw value text
        // ---------------------------------------------------------
        float textStartX;
        float textStartY;
        // This is recomputed because the earlier tickRadius exists only inside the showCircle
        // block. Value and unit text are drawn whether or not the track is shown.
        float tickRadius= arcBounds.width()/2 + barWidth*8/10;

        // The value is centred horizontally by half its measured width, and vertically by placing
        // the baseline half the glyph-box height below the arc centre. An empty value draws
        // nothing visible.
        textStartX= arcBounds.centerX() - valuePaint.measureText(valueText)/2;

        Rect valueBounds= new Rect();
        valuePaint.getTextBounds(valueText, 0, valueText.length(), valueBounds);

        textStartY= arcBounds.centerY() + valueBounds.height()/2;

        canvas.drawText(valueText, textStartX, textStartY, valuePaint);

        // ---------------------------------------------------------
        // Draw unit text
        // ---------------------------------------------------------
        textStartY= (float) (arcBounds.centerY() - (tickRadius) * Math.cos(Math.toRadians(252)));

        // The unit text is centred horizontally. Its baseline is cy + 0.31·tickRadius (cos 252° ≈
        // −0.31), about 72 px below centre for 233.
        textStartX= arcBounds.centerX() - unitPaint.measureText(unitText)/2;

        canvas.drawText(unitText, textStartX, textStartY, unitPaint);

        // The badge layout depends only on barWidth and tickRadius, so it keeps its place even
        // when showCircle is false. The bitmap is decoded and scaled again on every draw.
        switch (mode) {
            case 0:
                Bitmap latencyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.latency);
                // The icon is a square 1.5 barWidth wide (37 px for 25). Its top-left corner sits
                // at cx − 0.31·tickRadius, cy − 0.5·tickRadius (sin 342°, cos 300°). The caption
                // starts 1.5 icon widths to its right. Its two baselines sit 14 and 36 px below the
                // icon top, at sizes 14 and 18 for a 37 px icon.
                int iconWidth= barWidth*3/2;
                int iconHeight= barWidth*3/2;
                Bitmap scaledLatencyIcon = Bitmap.createScaledBitmap(latencyIcon, iconWidth, iconHeight, true);
                float iconStartX= (float) (arcBounds.centerX() + (tickRadius) * Math.sin(Math.toRadians(342)));
                float iconStartY= (float) (arcBounds.centerY() - (tickRadius) * Math.cos(Math.toRadians(300)));

                canvas.drawBitmap(
                        scaledLatencyIcon,
                        iconStartX,
                        iconStartY,
                        bitmapPaint
                );

                // Overwrites the sizes set in initPaints, so they stay icon-based until the next
                // initPaints.
                statusTextSize= iconHeight*4/10;
                statusPaint.setTextSize(statusTextSize);

                statusLabelSize= iconHeight/2;
                statusLabelPaint.setTextSize(statusLabelSize);

                String caption= getResources().getString(R.string.testingTxt)+":";
                float badgeTextStartX= iconStartX+iconWidth*3/2;

                canvas.drawText(caption, badgeTextStartX, statusTextSize + iconStartY, statusPaint);
                canvas.drawText(getResources().getString(R.string.latencyTxt), badgeTextStartX, statusLabelSize + iconStartY+statusLabelSize, statusLabelPaint);

                break;
            // Same layout as mode 0, with the download icon and caption.
            case 1:
                Bitmap downloadIcon = BitmapFactory.decodeResource(getResources(), R.drawable.download);
                iconWidth= barWidth*3/2;
                iconHeight= barWidth*3/2;
                Bitmap scaledDownloadIcon = Bitmap.createScaledBitmap(downloadIcon, iconWidth, iconHeight, true);

                iconStartX= (float) (arcBounds.centerX() + (tickRadius) * Math.sin(Math.toRadians(342)));
                iconStartY= (float) (arcBounds.centerY() - (tickRadius) * Math.cos(Math.toRadians(300)));

                canvas.drawBitmap(
                        scaledDownloadIcon,
                        iconStartX,
                        iconStartY,
                        bitmapPaint
                );

                statusTextSize= iconHeight*4/10;
                statusPaint.setTextSize(statusTextSize);

                statusLabelSize= iconHeight/2;
                statusLabelPaint.setTextSize(statusLabelSize);

                caption= getResources().getString(R.string.testingTxt)+":";
                badgeTextStartX= iconStartX+iconWidth*3/2;

                canvas.drawText(caption, badgeTextStartX, statusTextSize + iconStartY, statusPaint);
                canvas.drawText(getResources().getString(R.string.downloadTxt), badgeTextStartX, statusLabelSize + iconStartY+statusLabelSize, statusLabelPaint);

                break;
            // Same layout again, with the upload icon and caption.
            case 2:
                Bitmap uploadIcon = BitmapFactory.decodeResource(getResources(), R.drawable.upload);
                iconWidth= barWidth*3/2;
                iconHeight= barWidth*3/2;
                Bitmap scaledUploadIcon = Bitmap.createScaledBitmap(uploadIcon, iconWidth, iconHeight, true);

                iconStartX= (float) (arcBounds.centerX() + (tickRadius) * Math.sin(Math.toRadians(342)));
                iconStartY= (float) (arcBounds.centerY() - (tickRadius) * Math.cos(Math.toRadians(300)));

                canvas.drawBitmap(
                        scaledUploadIcon,
                        iconStartX,
                        iconStartY,
                        bitmapPaint
                );

                statusTextSize= iconHeight*4/10;
                statusPaint.setTextSize(statusTextSize);

                statusLabelSize= iconHeight/2;
                statusLabelPaint.setTextSize(statusLabelSize);

                caption= getResources().getString(R.string.testingTxt)+":";
                badgeTextStartX= iconStartX+iconWidth*3/2;

                canvas.drawText(caption, badgeTextStartX, statusTextSize + iconStartY, statusPaint);
                canvas.drawText(getResources().getString(R.string.uploadTxt), badgeTextStartX, statusLabelSize + iconStartY+statusLabelSize, statusLabelPaint);
                break;
        }
    }

    // ---------------------------------------------------------
    // Setters
    // ---------------------------------------------------------
    public void setBarColor(int barColor) {
        // Like the other colour and width setters, this requests no redraw, and the paints pick up
        // the value only in initPaints.
        this.barColor = barColor;
    }

    /**
     * onDraw reads barWidth directly for tick lengths, label offsets and badge size, so those
     * change on the next draw. The arc bounds and stroke widths wait for the next attach or size
     * change.
     */
    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setBgWidth(int bgWidth) {
        this.bgWidth = bgWidth;
    }

    /**
     * Requests a redraw so the new badge appears straight away.
     */
    public void setMode(int mode) {
        this.mode= mode;
        invalidate();
    }

    /**
     * Sets both the base and the current value. The current one is replaced by base plus barWidth
     * on the next computeArcBounds, and no redraw is requested.
     */
    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
        this.basePaddingBottom = paddingBottom;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
        this.basePaddingLeft = paddingLeft;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
        this.basePaddingRight = paddingRight;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
        this.basePaddingTop = paddingTop;
    }

    /**
     * No redraw is requested, so the new fill shows on the next draw, such as an animation frame.
     */
    public void setProgress(int progress) {
        this.progress= progress;
    }

    /**
     * Also stored without a redraw; it applies from the next onDraw.
     */
    public void setShowCircle(boolean showCircle) {
        this.showCircle= showCircle;
    }

    /**
     * The sweep is in degrees from the arc start, and 240 fills the whole track. The animation
     * starts from the current animatedAngle, so a call made mid-animation continues from where the
     * arc is rather than jumping back.
     */
    public void setSpeedAngle(double angle) {
        animator.setFloatValues((float) animatedAngle, (float) angle);
        animator.start();
    }

    /**
     * Not redrawn here; it appears with the next draw, for example after setValueText.
     */
    public void setUnitText(String unitText) {
        this.unitText = unitText;
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
        invalidate();
    }
}
