// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): the canvas the map's overlays draw on, wrapping the view's Canvas.
package org.velrolor.osm.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class SafeCanvas extends Canvas {
	public SafeCanvas() {
	}

	public SafeCanvas(final Bitmap bitmap) {
		super(bitmap);
	}
}
