/*
 * Draws a round check box and animates between its two states. onLayout derives the ring, fill and
 * tick geometry from the view width. onDraw draws the box and then the tick from three fields:
 * sweepAngle, alpha and markLength. A click calls setChecked, which runs a 500 ms ValueAnimator
 * that rewrites those three fields and invalidates on every frame. All strokes and fills share one
 * Paint, and it is reconfigured before each draw call.
 */
package com.lornevex.android.apps.lifering.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lornevex.android.apps.lifering.R;

public class AnimCheckBox extends View{

	public AnimCheckBox(Context context) {
		this(context, null);
	}

	public AnimCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	/**
	 * Each draw step leaves this Paint with its own style, color and alpha, so every step must
	 * call its configure method first.
	 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF outerBounds = new RectF();
	private RectF innerBounds = new RectF();
	private Path path = new Path();
	/**
	 * Degrees of the full-strength ring arc: 0 when checked and 360 when unchecked once an
	 * animation or setCheckedAnimated settles.
	 */
	private float sweepAngle;
	private int radius;
	private float xOffset;
	private float inset;
	private float midLength;
	private float baseX;
	private float startOffset;
	private float lineLength;
	/**
	 * Horizontal extent of the tick drawn so far. Zero hides it; the full tick is lineLength +
	 * midLength - inset.
	 */
	private float markLength;
	private int viewSize;
	private final double sin27Deg = Math.sin(Math.toRadians(27));
	private final double sin63Deg = Math.sin(Math.toRadians(63));
	private OnCheckedChangeListener listener;
	private ValueAnimator animator;
	/**
	 * The view starts checked, which matches sweepAngle 0 and alpha 255; onLayout sets markLength
	 * to the full tick.
	 */
	private boolean checked = true;
	private int alpha = 255;
	/**
	 * Holds 2 until readAttributes turns it into pixels, either dp(2) or the XML dimension.
	 */
	private int strokeWidth = 2;
	private int strokeColor = Color.BLUE;
	private int fillColor = Color.WHITE;

	/**
	 * Density is multiplied before the cast truncates: at density 2.75, dp(40) is 110.
	 */
	private int dp(int n) {
		return (int) (getContext().getResources().getDisplayMetrics().density * n);
	}

	/**
	 * Two arcs start at 202 degrees on outerBounds. The first has sweep sweepAngle at full
	 * opacity; the second has sweep sweepAngle - 360 at alpha 64. The inner circle is then filled
	 * with fillColor at the current alpha.
	 */
	private void drawBox(Canvas canvas) {

		RectF gapArcRect = innerBounds;
		int gapArcStart = 202;
		float gapArcSweep = sweepAngle;
		boolean useCenter = false;

		// Draw shape - part 1
		configureOutlinePaint();
		canvas.drawArc(outerBounds, gapArcStart, gapArcSweep, useCenter, paint);

		// Draw shape - part 2
		configureInnerPaint();
		canvas.drawArc(outerBounds, gapArcStart, gapArcSweep - 360, useCenter, paint);

		// Draw shape - part 3
		configureFillPaint();
		canvas.drawArc(gapArcRect, 0, 360, useCenter, paint);
	}

	private void readAttributes(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray array = getContext().obtainStyledAttributes(attrs,
					R.styleable.AnimCheckBox);
			// getDimension returns pixels, and the cast truncates; the default is dp(2), so at
			// density 3 it is 6.
			strokeWidth = (int)array.getDimension(R.styleable.AnimCheckBox_strokeWidth, dp(strokeWidth));
			strokeColor = array.getColor(R.styleable.AnimCheckBox_strokeColor, strokeColor);
			fillColor = array.getColor(R.styleable.AnimCheckBox_fillColor, fillColor);
			array.recycle();
		} else {
			strokeWidth = dp(strokeWidth);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(strokeColor);

		// Every click flips the state through setChecked, so a tap always animates and notifies
		// the listener.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setChecked(!checked);
			}
		});
	}

	private void configureInnerPaint() {
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(strokeColor);
		paint.setAlpha(64);
	}

	/**
	 * The tick corner is at (viewSize*2/3 - xOffset, viewSize*2/3), using integer division, so
	 * width 110 puts it at y 73. Both legs run at 45 degrees, so markLength advances x one for
	 * one. First the short leg grows. Then the long leg rises toward the upper right. Once
	 * markLength passes lineLength, the tail slides along the short leg by markLength -
	 * lineLength.
	 */
	private void drawTick(Canvas canvas) {
		if (markLength == 0) {
			return;
		}
		configureTickPaint();
		path.reset();

		if (markLength <= viewSize * 2 / 3 - xOffset - inset) {
			path.moveTo(inset, inset + xOffset);
			path.lineTo(inset + markLength, inset + xOffset + markLength);
		} else if (markLength <= lineLength) {
			path.moveTo(inset, inset + xOffset);
			path.lineTo(viewSize * 2 / 3 - xOffset, viewSize * 2 / 3);
			path.lineTo(markLength + inset,viewSize * 2 / 3 - (markLength - (viewSize * 2 / 3 - xOffset - inset)));
		} else {
			float start = (markLength - lineLength);
			path.moveTo(inset + start, inset + xOffset + start);
			path.lineTo(viewSize * 2 / 3 - xOffset, viewSize * 2 / 3);
			path.lineTo(lineLength + inset + start, viewSize * 2 / 3 - (lineLength - (viewSize * 2 / 3 - xOffset - inset) + start));
		}

		canvas.drawPath(path, paint);
	}

	private void configureTickPaint() {
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(strokeColor);
	}

	private void configureFillPaint() {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);
		paint.setAlpha(alpha);
	}

	private void configureOutlinePaint() {
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(strokeColor);
	}

	/**
	 * Cancels any running animator first so two animators never write the same fields. checked has
	 * already been updated, so its value picks the direction.
	 */
	private void animateToggle() {
		this.clearAnimation();
		if (animator != null) {
			animator.cancel();
		}
		if (checked) {
			animateCheck();
		} else {
			animateUncheck();
		}
	}

	/**
	 * markLength grows to the full tick. Over the first fraction ratio of the run, sweepAngle
	 * falls from 360 to 0: with ratio 0.6 and fraction 0.3, (0.6 - 0.3) * 600 gives 180. Meanwhile
	 * the fill alpha rises from 0 to 255.
	 */
	private void animateCheck() {
		ValueAnimator animation = animator = new ValueAnimator();
		final float travel = lineLength + midLength - inset;
		final float ratio = lineLength / travel;
		final float degreesPerFraction = (360f / ratio);
		animation.setFloatValues(0, 1);
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float value = (Float) animation.getAnimatedFraction();
				markLength = travel * value;

				if (value <= ratio) {
					float degree = (ratio - value);
					sweepAngle = (int) (degree * degreesPerFraction);
				} else {
					sweepAngle = 0;
				}

				alpha = (int) ((float) value * 255);
				invalidate();
			}
		});
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setDuration(500).start();
	}

	/**
	 * The reverse of animateCheck. markLength shrinks to zero and the fill alpha falls. sweepAngle
	 * stays 0 until the fraction reaches ratio, then climbs to 360 at the end, because (1 - ratio)
	 * * 360 / (1 - ratio) is 360.
	 */
	private void animateUncheck() {
		ValueAnimator animation = animator = new ValueAnimator();
		final float travel = lineLength + midLength - inset;
		final float ratio = (midLength - inset) / travel;
		final float degreesPerFraction = 360f / (1 - ratio);
		animation.setFloatValues(0, 1);
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float value = (Float) animation.getAnimatedFraction();
				markLength = travel * (1 - value);

				if (value >= ratio) {
					float degree = (value - ratio);
					sweepAngle = (int) (degree * degreesPerFraction);
				} else {
					sweepAngle = 0;
				}

				alpha = (int) ((1 - value) * 255);
				invalidate();
			}
		});
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setDuration(500).start();
	}

	/**
	 * Does nothing, and does not notify the listener, when the state is unchanged. Without
	 * animation it jumps straight to the end values the animators reach. The listener is called
	 * right away, before any animation finishes.
	 */
	public void setCheckedAnimated(boolean checked, boolean animate) {
		if (checked == this.checked) {
			return;
		}
		this.checked = checked;
		if (animate) {
			animateToggle();
		} else {
			if (this.checked) {
				alpha = 255;
				sweepAngle = 0;
				markLength = lineLength + midLength - inset;
			} else {
				alpha = 0;
				sweepAngle = 360;
				markLength = 0;
			}
			invalidate();
		}
		if (listener != null) {
			listener.onCheckedChanged(this.checked);
		}
	}

	public boolean isChecked() {
		return checked;
	}

	public interface OnCheckedChangeListener {
		void onCheckedChanged(boolean isChecked);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBox(canvas);
		drawTick(canvas);
	}

	/**
	 * With width 110 and stroke 6, radius is (110 - 12) / 2 = 49. xOffset is 55 - (49*sin27 +
	 * 49*(1 - sin63)), about 27.4. inset is about 5.3 + 3 = 8.3. These give midLength about 23.4
	 * and lineLength about 62.5.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		viewSize = getWidth();
		radius = (getWidth() - 2 * strokeWidth) / 2;
		outerBounds.set(strokeWidth, strokeWidth, viewSize - strokeWidth, viewSize - strokeWidth);
		innerBounds.set(outerBounds);
		innerBounds.inset(strokeWidth / 2, strokeWidth / 2);

		xOffset = (float) ((viewSize / 2) - (radius * sin27Deg + (radius - radius * sin63Deg)));
		inset = (float) (radius * (1 - sin63Deg)) + strokeWidth / 2;

		baseX = 0;
		midLength = inset + (((viewSize * 2 / 3) - xOffset) * 0.33f);
		startOffset = baseX + (((viewSize / 3) + xOffset) * 0.38f);
		lineLength = viewSize - (startOffset + midLength);
		// markLength is reset to match checked on every layout; sweepAngle and alpha are left
		// unchanged.
		markLength = checked ? lineLength + midLength - inset : 0;
	}

	/**
	 * When both specs are AT_MOST, the side becomes 40 dp minus the larger pair of margins. This
	 * requires the layout params to be MarginLayoutParams, because of the cast. Padding is then
	 * removed, and the smaller side is used for both dimensions. At density 2.75 with no margins
	 * or padding, this gives 110 by 110.
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = MeasureSpec.getSize(widthSpec);
		int h = MeasureSpec.getSize(heightSpec);
		if ((MeasureSpec.getMode(widthSpec) == MeasureSpec.AT_MOST)
				&& (MeasureSpec.getMode(heightSpec) == MeasureSpec.AT_MOST)) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
			w = Math.min(dp(40) - params.leftMargin - params.rightMargin, dp(40) - params.bottomMargin - params.topMargin);
			h = w;
		}
		int dim = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingBottom() - getPaddingTop());
		setMeasuredDimension(dim, dim);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public void setChecked(boolean checked) {
		setCheckedAnimated(checked, true);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}
}
