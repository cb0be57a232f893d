// Stand-in for org.taptwo.android.widget.CircleFlowIndicator (android-viewflow, not served by Maven
// Central): a row of circles, the one of the ViewFlow's current page filled. Written from the callers.
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleFlowIndicator extends View {
	private final Paint active = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewFlow viewFlow;

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		active.setColor(Color.WHITE);
		inactive.setColor(Color.GRAY);
		setMinimumHeight((int) (16 * getResources().getDisplayMetrics().density));
	}

	void setViewFlow(ViewFlow flow) {
		viewFlow = flow;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = viewFlow == null ? 0 : viewFlow.getCount();
		float radius = 4 * getResources().getDisplayMetrics().density;
		float step = radius * 4;
		float start = (getWidth() - step * (count - 1)) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(start + i * step, getHeight() / 2f, radius,
					i == viewFlow.getSelectedItemPosition() ? active : inactive);
		}
	}
}
