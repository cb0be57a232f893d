/*
 * Checkable button whose checked flag means the microphone is muted. Clicks toggle the flag
 * through the superclass, and update swaps between the muted and unmuted microphone icons.
 */
package com.cyvavia.media.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.cyvavia.media.android.R;

public class StreamMuteButton extends CompoundImageButton {

	private final Context context;

	public StreamMuteButton(Context context) {
		super(context);
		this.context = context;
	}

	public StreamMuteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public boolean isStreamMuted() {
		return isChecked();
	}

	public boolean performClick() {
		boolean b = super.performClick();
		update();
		return b;
	}

	public void setStreamMuted(boolean streamMuted) {
		setChecked(streamMuted);
		// Redrawing after setChecked keeps the icon in step when the state is set from code rather
		// than by a click.
		update();
	}

	public void update() {
		int imageId;
		if (isChecked()) {
			setBackgroundResource(R.drawable.circle_button_56dp);
			imageId = R.drawable.microphone_muted;
		} else {
			setBackgroundResource(R.drawable.circle_button_56dp);
			imageId = R.drawable.microphone_unmuted;
		}
		setImageResource(imageId);
	}

}
