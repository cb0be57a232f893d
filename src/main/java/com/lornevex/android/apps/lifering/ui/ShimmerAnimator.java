/*
 * Draws a moving highlight across a view by setting a horizontal LinearGradient as the shader of
 * the view's fill Paint. The highlight colour comes from the view's XML attributes and defaults to
 * white. start builds the gradient across the view's current width and calls the start listener
 * only the first time. The owning view then sets offset, which invalidates it, and calls
 * updateMatrix, which either shifts the gradient or removes the shader, depending on enabled.
 */
package com.lornevex.android.apps.lifering.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lornevex.android.apps.lifering.R;

public class ShimmerAnimator {

    public interface ShimmerStartListener {
        void onShimmerStart(View shimmeredView);
    }

    private float offset;
    private int baseColor;
    private int highlightColor;
    private Matrix matrix;
    private View view;
    private LinearGradient gradient;
    private Paint paint;

    private boolean started;
    private boolean enabled;

    private ShimmerStartListener callback;

    public ShimmerAnimator(View view, Paint fillPaint, AttributeSet attrs) {
        this.view = view;
        this.paint = fillPaint;
        readAttributes(attrs);
    }

    /**
     * The TypedArray is recycled in finally even when reading fails. The matrix is created here
     * whether or not attrs were given.
     */
    private void readAttributes(AttributeSet attrs) {
        highlightColor = Color.WHITE;
        if (attrs != null) {
            Context context = view.getContext();
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.ShimmerView, 0, 0);
            if (typedArray != null) {
                try {
                    // White is kept when it is absent or unreadable.
                    highlightColor = typedArray.getColor(R.styleable.ShimmerView_reflectionColor, Color.WHITE);
                } catch (Exception e) {
                    Log.e("ShimmerTextView", "Error while creating the view:",
                            e);
                } finally {
                    typedArray.recycle();
                }
            }
        }
        matrix = new Matrix();
    }

    /**
     * The gradient spans x from -width to 0 with the highlight at -width/2, so at zero offset the
     * highlight sits just left of the view. CLAMP extends the base colour past both ends. The
     * width is read at each call, so the gradient follows the view's current size.
     */
    private void createGradient() {
        gradient = new LinearGradient(-view.getWidth(), 0, 0, 0, new int[] {
                baseColor, highlightColor, baseColor }, new float[] { 0, 0.5f,
                1 }, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
        view.invalidate();
    }

    public void setBaseColor(int color) {
        // Before start only the field changes. After start the gradient is rebuilt so the new
        // colour shows at once, which also replaces the paint's shader.
        baseColor = color;
        if (started) {
            createGradient();
        }
    }

    public int getBaseColor() {
        return baseColor;
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
        if (started) {
            createGradient();
        }
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Must not run while enabled before start, since gradient is only created in createGradient.
     * The offset is doubled, so the highlight centre sits at -w/2 + 2*offset. For example, an
     * offset of w/2 puts it at w/2, mid-view. When disabled, the shader is removed; re-enabling
     * puts the last gradient back.
     */
    public void updateMatrix() {
        if (enabled) {
            if (paint.getShader() == null) {
                paint.setShader(gradient);
            }
            matrix.setTranslate(2 * offset, 0);
            gradient.setLocalMatrix(matrix);
        } else {
            paint.setShader(null);
        }
    }

    /**
     * Rebuilds the gradient on every call, for example after a size change, but notifies the
     * callback only on the first call.
     */
    protected void start() {
        createGradient();
        if (!started) {
            started = true;
            if (callback != null) {
                callback.onShimmerStart(this.view);
            }
        }
    }

    /**
     * Takes effect at the next updateMatrix call.
     */
    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public void setCallback(ShimmerStartListener callback) {
        this.callback = callback;
    }
}
