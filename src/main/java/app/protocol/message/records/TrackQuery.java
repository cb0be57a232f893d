package app.protocol.message.records;

import com.lornevex.android.apps.lifering.AppConstants.ServiceType;

/**
 * A local DB query around a map point: centre, radius, start time, the record types asked for
 * and the record number that prompted it.
 */
public class TrackQuery {
	private final double latitude;
	private final double longitude;
	private final int radius;
	private final long since;
	private final ServiceType[] types;
	private final String recordNumber;

	public TrackQuery(double latitude, double longitude, int radius, long since, ServiceType[] types, String recordNumber) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.since = since;
		this.types = types;
		this.recordNumber = recordNumber;
	}
}
