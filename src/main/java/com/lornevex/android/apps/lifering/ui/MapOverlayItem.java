package com.lornevex.android.apps.lifering.ui;

/**
 * A map item (marker or feature) cached per group on the map, with the times that decide when
 * it leaves the map: startTime and time (the end; 0 means it does not expire).
 */
public class MapOverlayItem {

	private final Object item;
	private final long startTime;
	private final long time;

	public MapOverlayItem(Object item, long startTime, long time) {
		this.item = item;
		this.startTime = startTime;
		this.time = time;
	}

	public Object getItem() {
		return item;
	}

	public Object getMarker() {
		return item;
	}

	public long getStartTime() {
		return startTime;
	}

	/** The end (expiry) time; 0 when the item does not expire. */
	public long getTime() {
		return time;
	}

	/** End minus start, or 0 for an item that does not expire. */
	public long getLifetime() {
		return time == 0 ? 0 : time - startTime;
	}
}
