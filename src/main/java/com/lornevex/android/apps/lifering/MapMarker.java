package com.lornevex.android.apps.lifering;

import org.velrolor.osm.util.GeoPoint;

/**
 * Class for storing map data items with title, description, type, location
 * and time.
 */
public class MapMarker {
	public String title = "";
	public String description = "";
	public GeoPoint point;
	public long time;
	public int type;

	public MapMarker(String title, String description, int type,
			GeoPoint point, long time) {
		this.title = title;
		this.description = description;
		this.type = type;
		this.point = point;
		this.time = time;
	}

	public int getType() {
		return this.type;
	}

	public int compareByTime(MapMarker d) {

		String a = this.getTime() + "";

		// edge case
		if (d == null) {
			return 0;
		}
		String b = d.getTime() + "";

		// edge case
		if ((a == null) || (b == null)) {
			return 0;
		}

		// compares the times numerically
		return this.getTime() < d.getTime() ? -1
				: (this.getTime() == d.getTime() ? 0 : 1);

	}

	public GeoPoint getPoint() {
		return this.point;
	}

	public long getTime() {
		return this.time;
	}

	public String getDescription() {
		return this.description;
	}
}
