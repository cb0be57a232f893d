// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): one marked point with a title and description. Written from the callers.
package org.velrolor.osm.views.overlay;

import org.velrolor.osm.util.GeoPoint;

public class OpenStreetMapViewOverlayItem {
	public String mTitle;
	public String mDescription;
	public GeoPoint mGeoPoint;

	public OpenStreetMapViewOverlayItem(final String aTitle, final String aDescription, final GeoPoint aGeoPoint) {
		mTitle = aTitle;
		mDescription = aDescription;
		mGeoPoint = aGeoPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public GeoPoint getPoint() {
		return mGeoPoint;
	}
}
