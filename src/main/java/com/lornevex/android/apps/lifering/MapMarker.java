/*
 * Holds one item for a map: its text, a numeric type, a GeoPoint location and a timestamp.
 * compareByTime orders markers by that timestamp.
 */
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

	/**
	 * Returns -1 if this marker is earlier, 0 if the times are equal or other is null, and 1 if it
	 * is later. For example, times 5 and 9 give -1.
	 */
	public int compareByTime(MapMarker other) {

		String thisTime = this.getTime() + "";

		// edge case
		if (other == null) {
			return 0;
		}
		String otherTime = other.getTime() + "";

		// edge case
		if ((thisTime == null) || (otherTime == null)) {
			return 0;
		}

		// compares the times numerically
		return this.getTime() < other.getTime() ? -1
				: (this.getTime() == other.getTime() ? 0 : 1);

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
