/*
 * Image button that holds a checked flag. Each click flips the flag unless checkableOnClick is
 * false, and an OnCheckedChangeListener is told on every set.
 */
package com.cyvavia.media.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.Checkable;
import android.widget.ImageButton;

class CompoundImageButton extends ImageButton implements Checkable {

	public static interface OnCheckedChangeListener {
		
		public void onCheckedChanged(CompoundImageButton compoundImageButton, boolean isChecked);
		
	}
	
	private boolean checked = false;
	/**
	 * When false, clicks leave the checked state alone, and only setChecked or toggle change it.
	 */
	private boolean checkableOnClick = true;
	private Animation animation = null;
	private OnCheckedChangeListener onCheckedChangeListener = null;
	
	public CompoundImageButton(Context context) {
		super(context);
	}

	public CompoundImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CompoundImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public boolean isCheckableOnClick() {
		return this.checkableOnClick;
	}
	
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public boolean performClick() {
		if (checkableOnClick) {
			// Toggling before super.performClick means click listeners already see the new state.
			toggle();
		}
		final boolean b = super.performClick();
		if (!b) {
			// super.performClick returns false and plays no sound when no OnClickListener is set,
			// so the click sound is played here.
			playSoundEffect(0);
		}
		return b;
	}

	public void setCheckableOnClick(boolean checkableOnClick) {
		this.checkableOnClick = checkableOnClick;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		// The listener is called even when the value did not change, such as setChecked(true) on a
		// checked button.
		refreshDrawableState();
		if (onCheckedChangeListener != null) {
			onCheckedChangeListener.onCheckedChanged(this, this.checked);
		}
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
		this.onCheckedChangeListener = onCheckedChangeListener;
	}
	
	public void toggle() {
		setChecked(! checked);
	}
	
}
