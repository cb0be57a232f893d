// Stand-in for the Nox library (com.github.pedrovgs.nox, not served by Maven Central): a view that
// lays its items' images out on a circle around its centre and reports taps on them.
package com.github.pedrovgs.nox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.pedrovgs.nox.h.Shape;
import com.github.pedrovgs.nox.h.f;

import java.util.ArrayList;
import java.util.List;

public class NoxView extends View {
	private final List<b> items = new ArrayList<b>();
	private e listener;

	public NoxView(Context context) {
		super(context);
	}

	public NoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private float itemSize() {
		return 48 * getResources().getDisplayMetrics().density;
	}

	private float margin() {
		return 8 * getResources().getDisplayMetrics().density;
	}

	public Shape getShape() {
		return new Shape(new f(margin(), itemSize(), getWidth(), getHeight()));
	}

	public void setOnNoxItemClickListener(e listener) {
		this.listener = listener;
	}

	/** Shows the items, replacing the ones shown. */
	public void a(List<b> newItems) {
		items.clear();
		items.addAll(newItems);
		invalidate();
	}

	/** Where item i sits: evenly on a circle, the first straight below the centre. */
	private RectF itemBounds(int i) {
		float size = itemSize();
		float radius = Math.max(0, Math.min(getWidth(), getHeight()) / 2f - size / 2f - margin());
		double angle = 2 * Math.PI / items.size() * i;
		float cx = getWidth() / 2f + (float) (Math.sin(angle) * radius);
		float cy = getHeight() / 2f + (float) (Math.cos(angle) * radius);
		return new RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < items.size(); i++) {
			b item = items.get(i);
			Bitmap bitmap = item.bitmap;
			if (bitmap == null && item.resourceId != 0) {
				bitmap = BitmapFactory.decodeResource(getResources(), item.resourceId);
			}
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, null, itemBounds(i), null);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
			for (int i = 0; i < items.size(); i++) {
				if (itemBounds(i).contains(event.getX(), event.getY())) {
					listener.a(i, items.get(i));
					return true;
				}
			}
		}
		return super.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN;
	}
}
