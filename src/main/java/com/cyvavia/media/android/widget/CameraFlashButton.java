/*
 * Image button that steps through flash-mode values on each click and shows the matching flash
 * icon.
 */
package com.cyvavia.media.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.cyvavia.media.android.R;

public class CameraFlashButton extends CollectionImageButton {

	private final Context context;

	public CameraFlashButton(Context context) {
		super(context);
		this.context = context;
	}

	public CameraFlashButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	public boolean performClick() {
		int flash;
		// The superclass advances to the next collection value first, so getObject returns the
		// newly selected mode; the collection must hold Integer values.
		boolean imageClick = super.performClick();
		flash = (Integer) getObject();
		int imageId;
		// Flash modes: 0 off, -1 auto, 2 on.
		switch (flash) {
			case 0:
				imageId = R.drawable.ic_flash_off_white_36dp;
				break;
			case -1:
				imageId = R.drawable.ic_flash_auto_white_36dp;
				break;
			case 2:
				imageId = R.drawable.ic_flash_on_white_36dp;
				break;
			// Any other value leaves the current image as it is.
			default:
				return imageClick;
		}
		this.setImageResource(imageId);
		return imageClick;
	}

}
