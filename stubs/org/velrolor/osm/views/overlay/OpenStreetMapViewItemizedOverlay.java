// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): a layer of marked points. Each item is drawn at its point (a dot unless
// onDrawItem is overridden); a tap within the marker size of an item goes to the listener, any other
// tap to onMapTap. Written from the callers in this project.
package org.velrolor.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.velrolor.osm.ResourceProxy;
import org.velrolor.osm.views.OpenStreetMapView;
import org.velrolor.osm.views.SafeCanvas;

public class OpenStreetMapViewItemizedOverlay<T extends OpenStreetMapViewOverlayItem> extends OpenStreetMapViewOverlay {
	/** Half the side of the square a tap must fall in, in pixels. */
	protected static final int HIT_RADIUS = 24;

	protected final List<T> mItemList;
	protected final OnItemTapListener<T> mOnItemTapListener;
	protected final ResourceProxy mResourceProxy;
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface OnItemTapListener<T> {
		boolean onItemTap(int index, T item);
	}

	public OpenStreetMapViewItemizedOverlay(final Context ctx, final List<T> aList,
			final OnItemTapListener<T> aOnItemTapListener, final ResourceProxy pResourceProxy) {
		super(ctx);
		mItemList = aList;
		mOnItemTapListener = aOnItemTapListener;
		mResourceProxy = pResourceProxy;
		mDotPaint.setColor(Color.RED);
	}

	@Override
	protected void drawSafe(final SafeCanvas c, final OpenStreetMapView osmv) {
		final OpenStreetMapView.OpenStreetMapViewProjection pj = osmv.getProjection();
		final Point p = new Point();
		for (int i = 0; i < mItemList.size(); i++) {
			pj.toMapPixels(mItemList.get(i).mGeoPoint, p);
			onDrawItem(c, i, p, osmv);
		}
	}

	protected void onDrawItem(final Canvas c, final int index, final Point curScreenCoords, final View mapView) {
		c.drawCircle(curScreenCoords.x, curScreenCoords.y, HIT_RADIUS / 3f, mDotPaint);
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent event, final OpenStreetMapView mapView) {
		final OpenStreetMapView.OpenStreetMapViewProjection pj = mapView.getProjection();
		final Point p = new Point();
		for (int i = 0; i < mItemList.size(); i++) {
			final T item = mItemList.get(i);
			pj.toMapPixels(item.mGeoPoint, p);
			if (Math.abs(p.x - event.getX()) <= HIT_RADIUS && Math.abs(p.y - event.getY()) <= HIT_RADIUS
					&& onTap(i, new android.graphics.Rect(p.x - HIT_RADIUS, p.y - HIT_RADIUS, p.x + HIT_RADIUS,
							p.y + HIT_RADIUS), event, mapView)) {
				return true;
			}
		}
		return onMapTap(event, mapView, false);
	}

	/** A tap on the item at index, whose hit square on the screen is curScreenRect. */
	protected boolean onTap(final int index, final android.graphics.Rect curScreenRect, final MotionEvent event,
			final View mapView) {
		return mOnItemTapListener != null && mOnItemTapListener.onItemTap(index, mItemList.get(index));
	}

	/** A tap that hit no item; recursive when passed on from another layer. */
	protected boolean onMapTap(final MotionEvent event, final View mapView, final boolean recursive) {
		return false;
	}
}
