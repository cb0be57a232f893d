/*
 * Draws an image button over a filled circle, or a rounded rectangle once that mode is on, with an
 * optional border, a translucent halo that grows while pressed, and centred text that can shrink
 * to fit and carry a small triangular mark. init builds the paints and reads the colour and stroke
 * width from attributes, and onSizeChanged derives the centre and radii that onDraw uses.
 * setPressed swaps the fill colour and runs pressAnimator, which drives setAnimationProgress by
 * property name; each setter invalidates to redraw.
 */
package com.lornevex.android.apps.lifering.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.lornevex.android.apps.lifering.R;

public class CircleButton extends ImageView {

    private Paint strokePaint;
    private Paint fillPaint;
    private Paint shadowPaint;
    /**
     * Current halo thickness in pixels, from 0 (hidden) up to strokeWidth when fully pressed.
     */
    private float animationProgress;
    private int color;
    private int pressedColor;
    private ObjectAnimator pressAnimator;
    /**
     * Margin in pixels kept between the view edge and the fill for the halo; 4dp unless the
     * attribute sets it.
     */
    private int strokeWidth;
    /**
     * This and the next three fields are computed in onSizeChanged and stay 0 until the view is
     * first sized.
     */
    private int outerRadius;
    private int innerRadius;
    private int centerX;
    private int centerY;
    private Context context;

    private boolean roundedRectEnabled;
    private float cornerRadius;

    private float borderWidth;

    private Paint textPaint;
    private String text;
    private int textColor;
    private float textOffsetYPixels = 0f;
    private float minTextSize = 0f;
    private float textPaddingPixels = 0f;
    private float indicatorSize = 0f;
    private float indicatorGap = 0f;

    public CircleButton(Context context) {
        super(context);
        this.text = "";
        // -1 means no text colour was set, and onDraw then paints white; as a packed ARGB value -1
        // is opaque white anyway, so both paths give the same colour.
        this.textColor = -1;
        this.textOffsetYPixels = 0f;
        this.minTextSize = 0f;
        this.textPaddingPixels = 0f;
        this.roundedRectEnabled = false;
        this.cornerRadius = 0f;
        this.borderWidth = 0f;
        this.color = Color.WHITE;
        init(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.text = "";
        this.textColor = -1;
        this.textOffsetYPixels = 0f;
        this.minTextSize = 0f;
        this.textPaddingPixels = 0f;
        this.roundedRectEnabled = false;
        this.cornerRadius = 0f;
        this.borderWidth = 0f;
        this.color = Color.WHITE;
        init(context, attrs);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.text = "";
        this.textColor = -1;
        this.textOffsetYPixels = 0f;
        this.minTextSize = 0f;
        this.textPaddingPixels = 0f;
        this.roundedRectEnabled = false;
        this.cornerRadius = 0f;
        this.borderWidth = 0f;
        this.color = Color.WHITE;
        init(context, attrs);
    }

    /**
     * Adds fraction to each RGB channel, capped at 255, and keeps alpha; e.g. channels (248, 32,
     * 0) with fraction 10 give (255, 42, 10).
     */
    private int lightenColor(int color, int fraction) {
        return Color.argb(
                Math.min(255, Color.alpha(color)),
                Math.min(255, Color.red(color) + fraction),
                Math.min(255, Color.green(color) + fraction),
                Math.min(255, Color.blue(color) + fraction)
        );
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        setFocusable(false);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setClickable(true);

        // The paints must exist before setColor below, which writes to fillPaint and shadowPaint.
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "fonts/BlackOpsOne_Regular.ttf"));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(spToPixels(context, 9f));
        textPaint.setTextAlign(Paint.Align.CENTER);

        int shadowColor = Color.BLACK;
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics());
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);
            // The first styleable attribute (default black) becomes the button's own fill colour
            // through setColor, not only the halo's.
            shadowColor = typedArray.getColor(0, Color.BLACK);
            // The second attribute, a dimension in pixels, overrides the 4dp default and is
            // truncated to int.
            strokeWidth = (int) typedArray.getDimension(1, strokeWidth);
            typedArray.recycle();
        }

        setColor(shadowColor);

        shadowPaint.setStrokeWidth(strokeWidth);

        int animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The property name resolves to getAnimationProgress/setAnimationProgress; the 0-to-0
        // range is replaced before each start.
        pressAnimator = ObjectAnimator.ofFloat(this, "animationProgress", 0.0f, 0.0f);
        pressAnimator.setDuration(animDuration);
    }

    /**
     * Shrink the press halo from the stroke width back to zero
     */
    private void animatePressOut() {
        pressAnimator.setFloatValues(strokeWidth, 0f);
        pressAnimator.start();
    }

    /**
     * Grow the press halo from its current size to the stroke width
     */
    private void animatePressIn() {
        // Starting from the current progress avoids a jump when the button is pressed again while
        // the halo is still shrinking.
        pressAnimator.setFloatValues(animationProgress, strokeWidth);
        pressAnimator.start();
    }

    public float spToPixels(Context ctx, float sp) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return sp * dm.scaledDensity;
    }

    public void clearRoundedRectBackground() {
        this.roundedRectEnabled = false;
        invalidate();
    }

    public void setAutoSizeLimits(float minSizeSp, float paddingPixels) {
        // A zero minimum leaves auto-sizing off in onDraw.
        this.minTextSize = Math.max(0, spToPixels(getContext(), minSizeSp));
        this.textPaddingPixels = Math.max(0, paddingPixels);
        invalidate();
    }

    /** Shows a drop-down mark of half-width size, gap pixels under the text; 0 hides it. */
    public void setIndicatorSize(float size, float gap) {
        this.indicatorSize = size;
        this.indicatorGap = gap;
        invalidate();
    }

    public void setStroke(int color, float widthDp) {
        strokePaint.setColor(color);
        // The value goes to the paint unconverted, so it acts in pixels; a borderWidth above 0
        // also turns the border on in onDraw and pulls it inward.
        strokePaint.setStrokeWidth(widthDp);
        this.borderWidth = widthDp;
        invalidate();
    }

    public void setTextSizeSp(Context ctx, int sp) {
        textPaint.setTextSize(spToPixels(ctx, sp));
        invalidate();
    }

    public float getAnimationProgress() {
        return this.animationProgress;
    }

    public int getTextSize() {
        // Returns the number of characters of the text, not a font size.
        return this.text.length();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (roundedRectEnabled) {
            if (animationProgress > 0f) {
                // With strokeWidth 12 the inset runs from 18 at progress 0 to 6 at full progress,
                // where a 12-pixel stroke centred 6 pixels in reaches exactly the view edge.
                float haloInset = strokeWidth + strokeWidth / 2 - animationProgress;
                RectF shadowRect = new RectF(
                        haloInset,
                        haloInset,
                        getWidth() - haloInset,
                        getHeight() - haloInset
                );
                canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint);
            }
            // The fill sits strokeWidth in plus half the border, so the border stroke, centred on
            // the same rectangle, stays inside the halo margin.
            float inset = strokeWidth + borderWidth / 2f;
            RectF baseRect = new RectF(
                    inset,
                    inset,
                    getWidth() - inset,
                    getHeight() - inset
            );
            canvas.drawRoundRect(baseRect, cornerRadius, cornerRadius, fillPaint);
            if (borderWidth > 0f) {
                canvas.drawRoundRect(baseRect, cornerRadius, cornerRadius, strokePaint);
            }
        } else {
            if (animationProgress > 0f) {
                // With outerRadius 60 and strokeWidth 12, innerRadius is 42, so at full progress
                // the 12-pixel halo stroke is centred on 54 and spans 48 to 60, from the fill's
                // edge to the view edge.
                canvas.drawCircle(centerX, centerY, innerRadius + animationProgress, shadowPaint);
            }
            canvas.drawCircle(centerX, centerY, outerRadius - strokeWidth, fillPaint);
            if (borderWidth > 0f) {
                canvas.drawCircle(centerX, centerY, outerRadius - strokeWidth - borderWidth / 2f, strokePaint);
            }
        }
        // The image is drawn over the shapes and under the text.
        super.onDraw(canvas);

        if (textColor != -1) {
            textPaint.setColor(textColor);
        } else {
            textPaint.setColor(Color.WHITE);
        }
        // The size is saved so shrink-to-fit affects only this frame; it is restored at the end.
        float baseTextSize = textPaint.getTextSize();
        if (minTextSize > 0f && text.length() > 0) {
            float maxWidth = getWidth() - (textPaddingPixels * 2f);
            float textWidth = textPaint.measureText(text);
            if (maxWidth > 0f && textWidth > maxWidth) {
                // Scales by the width ratio, floored at the minimum: width 200 with padding 10
                // leaves 180, and a 240-pixel run at size 30 becomes 180 × 30 / 240 = 22.5.
                float scaled = maxWidth * baseTextSize / textWidth;
                textPaint.setTextSize(Math.max(minTextSize, scaled));
            }
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their mean centres the glyphs on
        // centerY; ascent −30 and descent 8 put the baseline 11 pixels below the centre.
        float textY = centerY - ((fm.ascent + fm.descent) / 2f) + textOffsetYPixels;
        canvas.drawText(text, centerX, textY, textPaint);
        // The drop-down mark: a small downward triangle under the text, in the text colour.
        if (indicatorSize > 0f) {
            // The triangle's top edge, 2 × indicatorSize wide, sits the gap below the text's
            // descent, and its apex points down a further indicatorSize.
            float top = textY + fm.descent + indicatorGap;
            Path mark = new Path();
            mark.moveTo(centerX - indicatorSize, top);
            mark.lineTo(centerX + indicatorSize, top);
            mark.lineTo(centerX, top + indicatorSize);
            mark.close();
            canvas.drawPath(mark, textPaint);
        }
        textPaint.setTextSize(baseTextSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.centerX = w / 2;
        this.centerY = h / 2;
        // The circle fits the shorter side; innerRadius halves strokeWidth by integer division.
        this.outerRadius = Math.min(w, h) / 2;

        this.innerRadius = outerRadius - strokeWidth - strokeWidth / 2;
    }

    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }

    /**
     * Set the background color of the button.
     *
     * @param color new color of the button as packed int
     */
    public void setColor(int color) {
        this.color = color;
        this.pressedColor = lightenColor(this.color, 10);
        this.fillPaint.setColor(this.color);
        this.shadowPaint.setColor(this.color);
        // Alpha is set after setColor, which replaces it; 75 of 255 is about 29 % opacity.
        this.shadowPaint.setAlpha(75);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (fillPaint != null) {
            fillPaint.setColor(pressed ? pressedColor : color);
        }
        // The halo grows on press and shrinks on release.
        if (pressed) {
            animatePressIn();
        } else {
            animatePressOut();
        }
    }

    public void setRoundedRectBackground(float cornerRadius) {
        // The corner radius is in pixels; onDraw uses the rectangle branch until
        // clearRoundedRectBackground.
        this.roundedRectEnabled = true;
        this.cornerRadius = cornerRadius;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    public void setTextOffsetYPixels(float offsetYPixels) {
        this.textOffsetYPixels = offsetYPixels;
        invalidate();
    }

    public void setTextTypeface(Typeface typeface) {
        // A null typeface is ignored and the current one kept.
        if (typeface != null) {
            textPaint.setTypeface(typeface);
            invalidate();
        }
    }
}
