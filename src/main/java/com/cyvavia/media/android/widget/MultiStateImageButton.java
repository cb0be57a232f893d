/*
 * Image button with an integer state that each click moves forward by step, wrapping back to
 * minimumState once it would pass maximumState. Setters neither clamp nor check each other, so
 * callers keep minimumState <= state <= maximumState themselves, for example with set(min, max,
 * state).
 */
package com.cyvavia.media.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

class MultiStateImageButton extends ImageButton {

	public static interface OnStateChangeListener {
		
		public void onStateChanged(MultiStateImageButton multiStateImageButton, int state);
		
	}
	
	/**
	 * With the defaults 0 and -1, every click wraps straight back to 0 until a maximum is set.
	 */
	private int maximumState = -1;;
	private int minimumState = 0;
	/**
	 * Evaluated at construction, so state starts at 0, and later setMinimumState calls do not move
	 * it.
	 */
	private int state = minimumState;
	private int step = 1;
	private OnStateChangeListener onStateChangeListener = null;
	
	public MultiStateImageButton(Context context) {
		super(context);
	}

	public MultiStateImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiStateImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private boolean isValidState(int state) {
		return minimumState <= state && state <= maximumState;
	}
	
	private void setNextState() {
		int s = state + step;
		// Wrapping goes to minimumState, not to the overshoot: with range 1..4 and step 2, state 3
		// gives 5 and becomes 1.
		setState(s > maximumState ? minimumState : s);
	}

	public int getMaximumState() {
		return maximumState;
	}

	public int getMinimumState() {
		return minimumState;
	}

	public int getState() {
		return state;
	}

	public int getStep() {
		return step;
	}

	@Override
	public boolean performClick() {
		setNextState();
		final boolean b = super.performClick();
		if (!b) {
			playSoundEffect(0);
		}
		return b;
	}

	public void set(int minimumState, int maximumState, int state) {
		setMinimumState(minimumState);
		setMaximumState(maximumState);
		setState(state);
	}
	
	public void setMaximumState(int maximumState) {
		this.maximumState = maximumState;
	}

	public void setMinimumState(int minimumState) {
		this.minimumState = minimumState;
	}

	public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
		this.onStateChangeListener = onStateChangeListener;
	}
	
	public void setState(int state) {
		this.state = state;
		refreshDrawableState();
		// Listeners hear every setState, including repeats of the same value and values outside
		// the range.
		if (onStateChangeListener != null) {
			onStateChangeListener.onStateChanged(this, this.state);
		}
	}

	public void setStep(int step) {
		this.step = step;
	}
	
}
