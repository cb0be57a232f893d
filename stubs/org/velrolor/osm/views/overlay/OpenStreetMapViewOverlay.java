// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): a layer drawn over the map. Subclasses draw on a SafeCanvas the size of the
// view, which is then laid over the map. Written from the callers in this project.
package org.velrolor.osm.views.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;

import org.velrolor.osm.views.OpenStreetMapView;
import org.velrolor.osm.views.SafeCanvas;

public abstract class OpenStreetMapViewOverlay {
	private final SafeCanvas mSafeCanvas = new SafeCanvas();
	private Bitmap mLayer;

	public OpenStreetMapViewOverlay(final Context ctx) {
	}

	/** Draws the layer over the map, unless the view has no size yet. */
	public void onManagedDraw(final Canvas c, final OpenStreetMapView osmv) {
		if (osmv.getWidth() <= 0 || osmv.getHeight() <= 0) return;
		if (mLayer == null || mLayer.getWidth() != osmv.getWidth() || mLayer.getHeight() != osmv.getHeight()) {
			mLayer = Bitmap.createBitmap(osmv.getWidth(), osmv.getHeight(), Bitmap.Config.ARGB_8888);
			mSafeCanvas.setBitmap(mLayer);
		}
		mSafeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		drawSafe(mSafeCanvas, osmv);
		c.drawBitmap(mLayer, 0, 0, null);
	}

	protected abstract void drawSafe(SafeCanvas c, OpenStreetMapView osmv);

	/** A tap on the map; true when the layer took it. */
	public boolean onSingleTapUp(final MotionEvent e, final OpenStreetMapView osmv) {
		return false;
	}
}
