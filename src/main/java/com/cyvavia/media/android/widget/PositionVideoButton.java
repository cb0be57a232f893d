/*
 * State button that cycles from 1 to 4 on clicks and plays the camera-switch animation after each
 * one.
 */
package com.cyvavia.media.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyvavia.media.android.R;

public class PositionVideoButton extends MultiStateImageButton {

	private final Context context;

	public PositionVideoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The state field is still 0 here, so the first click moves it to 1, and 4 wraps back to
		// 1.
		setMinimumState(1);
		setMaximumState(4);
	}
	
	@Override
	public boolean performClick() {
		boolean b = super.performClick();
		Animation a = AnimationUtils.loadAnimation(context, R.anim.switch_camera_animation);
		this.startAnimation(a);
		return b;
	}

}
