// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): a light map view in the Web Mercator tile scheme (256 px tiles). It draws the
// stored tiles (MAPNIK_TILE_BASE/zoom/x/y.png) around its centre, then its overlays, and gives the
// projection between points and view pixels. Written from the callers in this project.
package org.velrolor.osm.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.velrolor.osm.MapDirectories;
import org.velrolor.osm.ResourceProxy;
import org.velrolor.osm.util.BoundingBoxE6;
import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.overlay.OpenStreetMapViewOverlay;

public class OpenStreetMapView extends View {
	public static final int TILE_SIZE = 256;
	public static final int MAX_ZOOM = 20;
	private static final double MAX_LAT = 85.05112878;

	/** Set by the app around a centring call. */
	public boolean onCenter = false;
	/** When set, taps on the map are consumed. */
	public boolean isPhoneLocked = false;

	private int mZoomLevel = 0;
	private double mCenterLat = 0;
	private double mCenterLon = 0;
	private ResourceProxy mResourceProxy;
	private final List<OpenStreetMapViewOverlay> mOverlays = new ArrayList<OpenStreetMapViewOverlay>();
	private final OpenStreetMapViewController mController = new OpenStreetMapViewController();
	private final LruCache<String, Bitmap> mTiles = new LruCache<String, Bitmap>(40);
	private final GestureDetector mGestures;
	private String[] mDisplaySources = { "OS" };
	private String[] mOverlaySources = { "" };
	private BoundingBoxE6 mDrawnBox;

	public OpenStreetMapView(final Context context) {
		this(context, null);
	}

	public OpenStreetMapView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(final MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(final MotionEvent e) {
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onSingleTapUp(e, OpenStreetMapView.this)) return true;
				}
				return false;
			}

			@Override
			public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float dx, final float dy) {
				final GeoPoint c = getProjection().fromPixelsExact(getWidth() / 2f + dx, getHeight() / 2f + dy);
				setCenter(c.getLatitudeDouble(), c.getLongitudeDouble());
				return true;
			}
		});
	}

	public class OpenStreetMapViewController {
		public void setCenter(final GeoPoint point) {
			OpenStreetMapView.this.setCenter(point.getLatitudeDouble(), point.getLongitudeDouble());
		}
	}

	/** Between points and view pixels at the current centre and zoom. */
	public class OpenStreetMapViewProjection {
		private final double worldSize = (double) TILE_SIZE * (1 << mZoomLevel);
		private final double centerX = lonToWorld(mCenterLon, worldSize);
		private final double centerY = latToWorld(mCenterLat, worldSize);
		private final double offsetX = getWidth() / 2.0;
		private final double offsetY = getHeight() / 2.0;

		/** The view pixel of a point (into reuse when given). */
		public Point toMapPixels(final GeoPoint in, final Point reuse) {
			final Point out = reuse != null ? reuse : new Point();
			out.set((int) Math.round(lonToWorld(in.getLongitudeDouble(), worldSize) - centerX + offsetX),
					(int) Math.round(latToWorld(in.getLatitudeDouble(), worldSize) - centerY + offsetY));
			return out;
		}

		/** The point under view pixel (x, y). */
		public GeoPoint fromPixelsExact(final float x, final float y) {
			return new GeoPoint(worldToLat(y - offsetY + centerY, worldSize), worldToLon(x - offsetX + centerX, worldSize));
		}

		/** Touch pixels to the pixels toMapPixels gives; the two are the same frame here. */
		public Point fromMapPixels(final int x, final int y, final Point reuse) {
			final Point out = reuse != null ? reuse : new Point();
			out.set(x, y);
			return out;
		}

		/** Pixels that a distance in metres covers at the equator. */
		public float metersToEquatorPixels(final float meters) {
			return (float) (meters / (2 * Math.PI * GeoPoint.RADIUS_EARTH_METERS) * worldSize);
		}
	}

	static double lonToWorld(final double lon, final double size) {
		return (lon + 180.0) / 360.0 * size;
	}

	static double latToWorld(final double lat, final double size) {
		final double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
	}

	static double worldToLon(final double x, final double size) {
		return x / size * 360.0 - 180.0;
	}

	static double worldToLat(final double y, final double size) {
		final double n = Math.PI - 2 * Math.PI * y / size;
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	public OpenStreetMapViewProjection getProjection() {
		return new OpenStreetMapViewProjection();
	}

	public OpenStreetMapViewController getController() {
		return mController;
	}

	public List<OpenStreetMapViewOverlay> getOverlays() {
		return mOverlays;
	}

	public void setResourceProxy(final ResourceProxy proxy) {
		mResourceProxy = proxy;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	/** Sets the zoom, kept in 0..MAX_ZOOM; returns the zoom set. */
	public int setZoomLevel(final int zoomLevel) {
		mZoomLevel = Math.max(0, Math.min(MAX_ZOOM, zoomLevel));
		postInvalidate();
		return mZoomLevel;
	}

	void setCenter(final double lat, final double lon) {
		mCenterLat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
		mCenterLon = ((lon + 540.0) % 360.0) - 180.0;
		postInvalidate();
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(mCenterLat, mCenterLon);
	}

	/** The box of points the view shows. */
	public BoundingBoxE6 getVisibleBoundingBoxE6() {
		final OpenStreetMapViewProjection pj = getProjection();
		final GeoPoint nw = pj.fromPixelsExact(0, 0);
		final GeoPoint se = pj.fromPixelsExact(getWidth(), getHeight());
		return new BoundingBoxE6(nw.getLatitudeDouble(), se.getLongitudeDouble(), se.getLatitudeDouble(),
				nw.getLongitudeDouble());
	}

	/** The box shown at the last draw, or null before the first draw. */
	public BoundingBoxE6 getDrawnBoundingBoxE6() {
		return mDrawnBox;
	}

	/**
	 * Sets the raster sources searched for each tile, first found wins ("OS" is the Mapnik tree,
	 * others TILE_BASE_AGIS/zoom/x/&lt;source&gt;y.png), and the overlay sources. A null list is left as is.
	 */
	public void setRasterSources(final String[] overlays, final String[] display) {
		if (display != null) mDisplaySources = display;
		if (overlays != null) mOverlaySources = overlays;
		mTiles.evictAll();
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final OpenStreetMapViewProjection pj = getProjection();
		final int tiles = 1 << mZoomLevel;
		final int left = (int) Math.floor((pj.centerX - pj.offsetX) / TILE_SIZE);
		final int top = (int) Math.floor((pj.centerY - pj.offsetY) / TILE_SIZE);
		final int right = (int) Math.floor((pj.centerX + pj.offsetX) / TILE_SIZE);
		final int bottom = (int) Math.floor((pj.centerY + pj.offsetY) / TILE_SIZE);
		for (int ty = Math.max(0, top); ty <= Math.min(tiles - 1, bottom); ty++) {
			for (int tx = left; tx <= right; tx++) {
				final android.graphics.Rect dst = new android.graphics.Rect(
						(int) Math.round(tx * TILE_SIZE - pj.centerX + pj.offsetX),
						(int) Math.round(ty * TILE_SIZE - pj.centerY + pj.offsetY),
						(int) Math.round((tx + 1) * TILE_SIZE - pj.centerX + pj.offsetX),
						(int) Math.round((ty + 1) * TILE_SIZE - pj.centerY + pj.offsetY));
				final int wx = ((tx % tiles) + tiles) % tiles;
				final Bitmap tile = tileBitmap(mDisplaySources, wx, ty);
				if (tile != null) canvas.drawBitmap(tile, null, dst, null);
				for (final String overlay : mOverlaySources) {
					if (overlay.length() == 0) continue;
					final Bitmap over = tileBitmap(new String[] { overlay }, wx, ty);
					if (over != null) canvas.drawBitmap(over, null, dst, null);
				}
			}
		}
		mDrawnBox = getVisibleBoundingBoxE6();
		for (final OpenStreetMapViewOverlay overlay : new ArrayList<OpenStreetMapViewOverlay>(mOverlays)) {
			overlay.onManagedDraw(canvas, this);
		}
	}

	/** The first stored tile of the sources, or null. */
	private Bitmap tileBitmap(final String[] sources, final int x, final int y) {
		final String key = mZoomLevel + "/" + x + "/" + y;
		for (final String source : sources) {
			Bitmap b = mTiles.get(source + key);
			if (b != null) return b;
			final File f = "OS".equalsIgnoreCase(source) ? new File(MapDirectories.MAPNIK_TILE_BASE, key + ".png")
					: new File(MapDirectories.TILE_BASE_AGIS, mZoomLevel + "/" + x + "/" + source + y + ".png");
			if (f.length() > 0 && (b = BitmapFactory.decodeFile(f.getPath())) != null) {
				mTiles.put(source + key, b);
				return b;
			}
		}
		return null;
	}
}
