// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): marks the device's last known location on the map. Written from the callers.
package org.velrolor.osm.views.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

import org.velrolor.osm.ResourceProxy;
import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.OpenStreetMapView;
import org.velrolor.osm.views.SafeCanvas;

public class MyLocationOverlay extends OpenStreetMapViewOverlay {
	private final LocationManager mLocationManager;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLocationOverlay(final Context ctx, final OpenStreetMapView mapView, final ResourceProxy pResourceProxy) {
		super(ctx);
		mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		mPaint.setColor(Color.BLUE);
	}

	/** The newest fix of any provider, or null. */
	private Location getLastFix() {
		Location best = null;
		if (mLocationManager == null) return null;
		try {
			for (final String provider : mLocationManager.getProviders(true)) {
				final Location l = mLocationManager.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
			}
		} catch (final SecurityException e) {
			return null;
		}
		return best;
	}

	@Override
	protected void drawSafe(final SafeCanvas c, final OpenStreetMapView osmv) {
		final Location fix = getLastFix();
		if (fix == null) return;
		final Point p = osmv.getProjection().toMapPixels(new GeoPoint(fix.getLatitude(), fix.getLongitude()), null);
		mPaint.setAlpha(60);
		c.drawCircle(p.x, p.y, Math.max(4f, osmv.getProjection().metersToEquatorPixels(fix.getAccuracy())), mPaint);
		mPaint.setAlpha(255);
		c.drawCircle(p.x, p.y, 8f, mPaint);
	}
}
