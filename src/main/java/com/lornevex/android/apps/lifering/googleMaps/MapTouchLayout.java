package com.lornevex.android.apps.lifering.googleMaps;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame around the map view that hands every raw touch to its listener before the map gets it.
 */
public class MapTouchLayout extends FrameLayout {

	public interface OnMapTouchListener {
		void onMapTouch(MotionEvent event);
	}

	private OnMapTouchListener listener;

	public MapTouchLayout(Context context) {
		super(context);
	}

	public void setOnMapTouchListener(OnMapTouchListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (listener != null) {
			listener.onMapTouch(event);
		}
		return super.dispatchTouchEvent(event);
	}
}
