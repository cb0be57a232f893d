// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): a frame that turns its child map by the heading, with the app-wide rotation
// modes. Written from the callers in this project.
package org.velrolor.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RotateView extends FrameLayout {
	/** Map turned so the travel heading points up. */
	public static boolean headingRotate = false;
	/** Map turned by the phone's compass. */
	public static boolean compassRotatePhone = false;
	/** Map kept north up. */
	public static boolean compassRotateNorthUp = false;

	private float mHeading = 0;

	public RotateView(final Context context) {
		super(context);
	}

	public RotateView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/** Degrees the map is turned (0 north up). */
	public float getHeading() {
		return mHeading;
	}

	public void setHeading(final float heading) {
		mHeading = heading;
		invalidate();
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		canvas.save();
		canvas.rotate(-mHeading, getWidth() * 0.5f, getHeight() * 0.5f);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
