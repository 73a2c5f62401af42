/*
 * Custom view that draws a round button in one colour: an outer stroked circle, an inner ring
 * whose radius grows while pressed, and centred text. Paints and the press animator are created
 * only on attach and are sized from the layout params height. onSizeChanged works out the centre
 * and the radii from the actual size. A press animates the animationProgress property up to one
 * stroke width, and its setter redraws on every frame. A release animates it from a full stroke
 * width back to zero.
 */
package net.bradetec.android;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class CircleButton extends View {
    private int centerX;
    private int centerY;
    /**
     * Applied to all three paints by setColor; circlePaint takes it again on every setPressed.
     */
    private int color;
    private int innerRadius;
    private Paint ringPaint;
    private Paint circlePaint;
    private ObjectAnimator animator;
    /**
     * Extra radius added to the inner ring, animated between 0 and strokeWidth.
     */
    private float animationProgress;
    private int outerRadius;
    private String text;
    private int textSize;
    private Paint textPaint;
    /**
     * Both ring thickness and animation range: one twentieth of the layout params height, so 200
     * px gives 10.
     */
    private int strokeWidth;

    public CircleButton(Context context) {
        super(context);
        color = Color.parseColor("#9B9A9A");
        textSize = 20;
        circlePaint = new Paint();
        ringPaint = new Paint();
        textPaint = new Paint();
        text = "";
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = Color.parseColor("#9B9A9A");
        textSize = 20;
        circlePaint = new Paint();
        ringPaint = new Paint();
        textPaint = new Paint();
        text = "";
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        color = Color.parseColor("#9b9a9a");
        textSize = 20;
        circlePaint = new Paint();
        ringPaint = new Paint();
        textPaint = new Paint();
        text = "";
    }

    private void animateRelease() {
        // Always starts from a full stroke width rather than the current progress.
        animator.setFloatValues(new float[]{strokeWidth, 0});
        animator.start();
    }

    private void initPaints() {
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        // Needs layout params, so it can only run once the view is attached. Integer division, so
        // 200 / 20 = 10.
        strokeWidth = getLayoutParams().height / 20;
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        // ObjectAnimator reaches getAnimationProgress and setAnimationProgress by name. The start
        // and end values are replaced before each start.
        animator = ObjectAnimator.ofFloat(this, "animationProgress", new float[]{0, 0});
        animator.setDuration(500);
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        // One seventh of the layout height, so 210 px gives a text size of 30.
        textSize = getLayoutParams().height / 7;
        textPaint.setTextSize(textSize);
        textPaint.setFlags(textPaint.getFlags() + 128 + 64);
        Typeface fpFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/exo2-regular.ttf");
        // A typeface set through setTypeface before attaching is kept instead of the asset font.
        if (fpFont != null && textPaint.getTypeface() == null) {
            textPaint.setTypeface(fpFont);
        }
    }

    private void animatePress() {
        // Starts from the current progress, so a press during a release animates on from where the
        // ring is.
        animator.setFloatValues(new float[]{animationProgress, strokeWidth});
        animator.start();
    }

    public float getAnimationProgress() {
        return animationProgress;
    }

    @Override // android.view.View
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        initPaints();
        invalidate();
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        // With outerRadius 100 and strokeWidth 10, innerRadius is 85 and grows to 95 at full
        // press. The ring then spans 90 to 100, reaching the view edge.
        canvas.drawCircle(centerX, centerY, (float) innerRadius + animationProgress, ringPaint);
        // Sits one stroke width inside the edge; with the numbers above its radius is 90.
        canvas.drawCircle(centerX, centerY, outerRadius - strokeWidth, circlePaint);



        float widthOfText = textPaint.measureText(text);
        Rect bounds = new Rect();


        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int heightOfText = bounds.height();

        float textWidthAdjustment = widthOfText / 2.0f;

        // x moves left by half the measured width and the baseline moves down by half the glyph
        // height. Width 60 and height 20 at centre (100,100) draw at (70,110).
        canvas.drawText(text, centerX - textWidthAdjustment, centerY + (heightOfText / 2), textPaint);
        super.onDraw(canvas);
    }

    @Override // android.view.View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        // Uses the smaller side, so the circle fits a non-square view.
        outerRadius = Math.min(w, h) / 2;
        // Uses the strokeWidth set in initPaints: 100 - 10 - 5 = 85.
        innerRadius = (outerRadius - strokeWidth) - (strokeWidth / 2);
    }

    public void setAnimationProgress(float progress) {
        animationProgress = progress;
        // Runs on every animator frame, so each frame triggers a redraw.
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        circlePaint.setColor(this.color);
        ringPaint.setColor(this.color);
        textPaint.setColor(this.color);
        invalidate();
    }

    @Override // android.view.View
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (circlePaint != null) {
            circlePaint.setColor(color);
        }
        // animator is created only in initPaints, so nothing animates before the view is attached.
        if (animator == null) {
            return;
        }
        if (pressed) {
            animatePress();
        } else {
            animateRelease();
        }
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /**
     * Called before attaching, it also stops initPaints from loading the asset font.
     */
    public void setTypeface(Typeface font) {
        textPaint.setTypeface(font);
        invalidate();
    }
}
