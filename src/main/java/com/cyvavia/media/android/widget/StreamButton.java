/*
 * Checkable button whose checked flag means streaming. Each click toggles the flag through the
 * superclass, then update redraws the button. While streaming it shows an animated light button
 * with a square icon, otherwise a still dark button with a circle icon.
 */
package com.cyvavia.media.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyvavia.media.android.R;

public class StreamButton extends CompoundImageButton {

	private final Context context;

	public StreamButton(Context context) {
		super(context);
		this.context = context;
	}

	public StreamButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public boolean isStreaming() {
		return isChecked();
	}
	
	public boolean performClick() {
		boolean b = super.performClick();
		update();
		return b;
	}
	
	public void setStreaming(boolean streaming) {
		// The change listener runs inside setChecked, before update has redrawn the button.
		setChecked(streaming);
		update();
	}
	
	public void update() {
		Animation a = AnimationUtils.loadAnimation(context, R.anim.stream_camera_animation);
		int imageId;
		if (isChecked()) {
			startAnimation(a);
			setBackgroundResource(R.drawable.circle_button_light_72dp);
			imageId = R.drawable.small_square_24dp;
		} else {
			// Stops the animation started while streaming.
			clearAnimation();
			setBackgroundResource(R.drawable.circle_button_dark_72dp);
			imageId = R.drawable.small_circle_24dp;
		}
		setImageResource(imageId);
	}

}
