// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): a point on the earth in degrees, kept as doubles, read also in
// microdegrees (E6). Written from the callers in this project.
package org.velrolor.osm.util;

public class GeoPoint {
	/** Equatorial earth radius in metres. */
	public static final double RADIUS_EARTH_METERS = 6378137;

	private double latitude;
	private double longitude;

	/** A point in microdegrees. */
	public GeoPoint(final int aLatitudeE6, final int aLongitudeE6) {
		setCoordsE6(aLatitudeE6, aLongitudeE6);
	}

	/** A point in degrees. */
	public GeoPoint(final double aLatitude, final double aLongitude) {
		setCoordsDouble(aLatitude, aLongitude);
	}

	public int getLatitudeE6() {
		return (int) Math.round(latitude * 1E6);
	}

	public int getLongitudeE6() {
		return (int) Math.round(longitude * 1E6);
	}

	public double getLatitudeDouble() {
		return latitude;
	}

	public double getLongitudeDouble() {
		return longitude;
	}

	public void setLatitudeDouble(final double aLatitude) {
		latitude = aLatitude;
	}

	public void setLongitudeDouble(final double aLongitude) {
		longitude = aLongitude;
	}

	public void setCoordsE6(final int aLatitudeE6, final int aLongitudeE6) {
		latitude = aLatitudeE6 / 1E6;
		longitude = aLongitudeE6 / 1E6;
	}

	public void setCoordsDouble(final double aLatitude, final double aLongitude) {
		latitude = aLatitude;
		longitude = aLongitude;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof GeoPoint)) return false;
		final GeoPoint g = (GeoPoint) o;
		return g.latitude == latitude && g.longitude == longitude;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
