package com.cyvavia.media.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyvavia.media.android.R;

/**
 * State button that plays the camera-switch animation after each click.
 */
public class SwitchCameraButton extends MultiStateImageButton {

	private final Context context;

	public SwitchCameraButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	public boolean performClick() {
		// Without set or setMaximumState, the inherited range is 0 to -1, so every click leaves
		// the state at 0.
		boolean b = super.performClick();
		Animation a = AnimationUtils.loadAnimation(context, R.anim.switch_camera_animation);
		this.startAnimation(a);
		return b;
	}

}
