// Stand-in for org.taptwo.android.widget.ViewFlow (android-viewflow, not served by Maven Central):
// a pager that shows one adapter page at a time, changed by a horizontal fling, with a page indicator.
// Written from the callers in this project.
package org.taptwo.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ViewFlow extends FrameLayout {
	private Adapter adapter;
	private int position;
	private CircleFlowIndicator indicator;
	private final GestureDetector detector;

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				setSelection(velocityX < 0 ? position + 1 : position - 1);
				return true;
			}
		});
	}

	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		this.adapter = adapter;
		position = -1;
		setSelection(initialPosition);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public int getSelectedItemPosition() {
		return position;
	}

	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	public void setSelection(int wanted) {
		int count = getCount();
		if (count == 0) {
			return;
		}
		int next = Math.max(0, Math.min(count - 1, wanted));
		if (next == position && getChildCount() > 0) {
			return;
		}
		position = next;
		removeAllViews();
		addView(adapter.getView(position, null, this));
		if (indicator != null) {
			indicator.invalidate();
		}
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		this.indicator = indicator;
		if (indicator != null) {
			indicator.setViewFlow(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int current = position;
		position = -1;
		setSelection(current);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event) && event.getAction() != MotionEvent.ACTION_DOWN;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
