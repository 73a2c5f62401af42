/*
 * Custom view that draws a round button: a filled disc, a thin outline ring around it, and centred
 * text whose colour changes while pressed. The default colours are only applied to the fill and
 * outline paints when setColors is called; the text paint gets the normal text colour on attach.
 * Text size is set to half the height on attach and again on every size change. onSizeChanged also
 * places the centre and the radius.
 */
package net.bradetec.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class CloseFireButton extends View {
    private int centerX;
    private int centerY;
    private Paint fillPaint;    // wnetrze kola
    private Paint strokePaint;  // okrag obwiedni kola
    private int radius;
    private String text;
    private int textSize;
    private Paint textPaint;    // tekst w srodku kola

    private int pressedTextColor;   // kolor tekstu i wypelnienia kola gdy nacisniety
    private int strokeColor;     // kolor obwiedni kola
    private int textColor;    // kolor tekstu gdy po przyciśnięciu znika

    public CloseFireButton(Context context) {
        super(context);
        pressedTextColor = Color.parseColor("#01875f");
        strokeColor = Color.parseColor("#FFFFFFFF");
        textColor = Color.parseColor("#FFFFFFFF");
        textSize = 20;
        fillPaint = new Paint();
        strokePaint = new Paint();
        textPaint = new Paint();
        text = "";
    }

    public CloseFireButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        pressedTextColor = Color.parseColor("#01875f");
        strokeColor = Color.parseColor("#FFFFFFFF");
        textColor = Color.parseColor("#FFFFFFFF");
        textSize = 20;
        fillPaint = new Paint();
        strokePaint = new Paint();
        textPaint = new Paint();
        text = "";
    }

    public CloseFireButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pressedTextColor = Color.parseColor("#01875f");
        strokeColor = Color.parseColor("#FFFFFFFF");
        textColor = Color.parseColor("#FFFFFFFF");
        textSize = 20;
        fillPaint = new Paint();
        strokePaint = new Paint();
        textPaint = new Paint();
        text = "";
    }


    private void initPaints() {
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The fixed 2 px outline matches the 2 taken off the fill radius in onDraw.
        strokePaint.setStrokeWidth(2.0f);


        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        // Half the view's height; before the first layout half the layout params height, which
        // onSizeChanged then replaces.
        textSize = getHeight() > 0 ? getHeight() / 2 : getLayoutParams().height / 2;
        textPaint.setTextSize(textSize);
        textPaint.setFlags(textPaint.getFlags() + 128 + 64);
        Typeface fpFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/exo2-regular.ttf");
        // The asset font replaces any typeface already on the text paint.
        if (fpFont != null) {
            textPaint.setTypeface(fpFont);
        }

    }

    @Override // android.view.View
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        initPaints();
        invalidate();
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        // The disc is 2 px smaller than the outline; an 80x60 view gives radius 30 and fill radius
        // 28.
        canvas.drawCircle(centerX, centerY, (float) radius-2, fillPaint);
        canvas.drawCircle(centerX, centerY, radius, strokePaint);


        float widthOfText = textPaint.measureText(text);
        Rect bounds = new Rect();


        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int heightOfText = bounds.height();

        float textWidthAdjustment = widthOfText / 2.0f;

        // Centres the text: width 40 and glyph height 16 at centre (40,30) draw at (20,38).
        canvas.drawText(text, centerX - textWidthAdjustment, centerY + (heightOfText / 2), textPaint);
        super.onDraw(canvas);
    }

    @Override // android.view.View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        radius = Math.min(w, h) / 2;
        // Overrides the size from initPaints with half the new height, so a height of 60 gives 30.
        textSize = h/2;
        textPaint.setTextSize(textSize);
    }


    /**
     * Keeps all three colours so setPressed can switch between them. The disc is filled with the
     * pressed text colour, so pressed text takes the disc's colour.
     */
    public void setColors(int pressedTextColor, int strokeColor, int textColor) {
        this.pressedTextColor = pressedTextColor;
        this.strokeColor = strokeColor;
        this.textColor = textColor;
        fillPaint.setColor(pressedTextColor);
        strokePaint.setColor(this.strokeColor);
        textPaint.setColor(this.textColor);
        invalidate();
    }

    @Override // android.view.View
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            // Text now has the fill colour and blends into the disc.
            textPaint.setColor(pressedTextColor);
            invalidate();
        }
        else {
            // Restores the normal text colour on release.
            textPaint.setColor(textColor);
            invalidate();
        }
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }



}
