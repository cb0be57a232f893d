/*
 * Plain image button that plays the rotate-video animation each time it is clicked.
 */
package com.cyvavia.media.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatImageButton;

import com.cyvavia.media.android.R;

public class RotateVideoButton extends AppCompatImageButton {

	private final Context context;

	public RotateVideoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	public boolean performClick() {
		// Click listeners run first, then the animation is loaded from resources again on every
		// click; the click result is returned unchanged.
		boolean b = super.performClick();
		Animation a = AnimationUtils.loadAnimation(context, R.anim.rotate_video_animation);
		this.startAnimation(a);
		return b;
	}

}
