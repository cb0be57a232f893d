package com.lornevex.android.apps.lifering.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.graphics.Canvas;
import android.widget.TextView;

/**
 * A TextView whose text is drawn with a moving highlight (ShimmerAnimator); RecordPulse drives
 * the highlight across the text.
 */
public class ShimmerTextView extends TextView implements ShimmerTarget {

	private ShimmerAnimator shimmer;

	public ShimmerTextView(Context context) {
		this(context, null);
	}

	public ShimmerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shimmer = new ShimmerAnimator(this, getPaint(), attrs);
		shimmer.setBaseColor(getCurrentTextColor());
	}

	public ShimmerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		shimmer = new ShimmerAnimator(this, getPaint(), attrs);
		shimmer.setBaseColor(getCurrentTextColor());
	}

	public float getOffset() {
		return shimmer.getOffset();
	}

	public void setOffset(float offset) {
		shimmer.setOffset(offset);
	}

	public boolean isStarted() {
		return shimmer.isStarted();
	}

	@Override
	public boolean isShimmering() {
		return shimmer.isStarted();
	}

	@Override
	public void setShimmering(boolean isAnimating) {
		shimmer.setEnabled(isAnimating);
	}

	@Override
	public void setAnimationSetupCallback(ShimmerAnimator.ShimmerStartListener callback) {
		shimmer.setCallback(callback);
	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		if (shimmer != null) {
			shimmer.setBaseColor(getCurrentTextColor());
		}
	}

	@Override
	public void setTextColor(ColorStateList colors) {
		super.setTextColor(colors);
		if (shimmer != null) {
			shimmer.setBaseColor(getCurrentTextColor());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (shimmer != null && w > 0) {
			shimmer.start();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (shimmer != null && shimmer.isStarted()) {
			shimmer.updateMatrix();
		}
		super.onDraw(canvas);
	}
}
