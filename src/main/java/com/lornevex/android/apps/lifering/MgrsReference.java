package com.lornevex.android.apps.lifering;

import javax.measure.quantity.Length;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * An MGRS grid reference (zone, latitude band, 100 km square letters, easting and northing within
 * the square) on WGS84, and its conversion to latitude and longitude through UTM. The square
 * letters follow the same lettering as util.CoordinateConverter.toMgrs, which goes the other way.
 */
public final class MgrsReference {
	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257223563;
	private static final double K0 = 0.9996;
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
	private static final String[] COLUMN_SETS = { "STUVWXYZ", "ABCDEFGH", "JKLMNPQR" };
	private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";

	final int zone;
	final char band;
	final char column;
	final char row;
	final double easting;
	final double northing;

	/** Latitude (ordinate 0) and longitude (ordinate 1) in degrees. */
	public static final class Position {
		private final double latitude;
		private final double longitude;

		Position(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public double getOrdinate(int dimension) {
			if (dimension == 0) {
				return latitude;
			}
			if (dimension == 1) {
				return longitude;
			}
			throw new IndexOutOfBoundsException("dimension " + dimension);
		}
	}

	private MgrsReference(int zone, char band, char column, char row, double easting, double northing) {
		this.zone = zone;
		this.band = band;
		this.column = column;
		this.row = row;
		this.easting = easting;
		this.northing = northing;
	}

	/** square holds the column and row letters; easting and northing are within the square. */
	public static MgrsReference valueOf(int zone, char band, char[] square, double easting, double northing,
			Unit<Length> unit) {
		double toMetres = unit.getConverterTo(SI.METER).convert(1.0);
		return new MgrsReference(zone, Character.toUpperCase(band), Character.toUpperCase(square[0]),
				Character.toUpperCase(square[1]), easting * toMetres, northing * toMetres);
	}

	/** The point of the reference; null for letters outside the grid. */
	public static Position toLatLong(MgrsReference ref) {
		if (ref == null) {
			return null;
		}
		int col = COLUMN_SETS[ref.zone % 3].indexOf(ref.column);
		int row = ROWS.indexOf(ref.row);
		int bandIndex = BANDS.indexOf(ref.band);
		if (col < 0 || row < 0 || bandIndex < 0) {
			return null;
		}
		if (ref.zone % 2 == 0) {
			row = (row + 15) % 20;
		}
		double utmEasting = (col + 1) * 100000.0 + ref.easting;
		double base = row * 100000.0 + ref.northing;
		boolean south = ref.band < 'N';
		// The row letters repeat every 2000 km of northing: take the repeat that lands in the band.
		Position best = null;
		double bestMiss = Double.MAX_VALUE;
		double bandMiddle = -80 + 8 * bandIndex + 4;
		for (int k = 0; k < 5; k++) {
			Position p = utmToLatLong(ref.zone, south, utmEasting, base + k * 2000000.0);
			double miss = Math.abs(p.latitude - bandMiddle);
			if (miss < bestMiss) {
				bestMiss = miss;
				best = p;
			}
		}
		return best;
	}

	/** Inverse transverse Mercator on WGS84. */
	static Position utmToLatLong(int zone, boolean south, double easting, double northing) {
		double e2 = F * (2 - F);
		double ep2 = e2 / (1 - e2);
		double s = Math.sqrt(1 - e2);
		double e1 = (1 - s) / (1 + s);
		double x = easting - 500000.0;
		double y = south ? northing - 10000000.0 : northing;
		double m = y / K0;
		double mu = m / (A * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(phi1);
		double cos = Math.cos(phi1);
		double tan = Math.tan(phi1);
		double n1 = A / Math.sqrt(1 - e2 * sin * sin);
		double t1 = tan * tan;
		double c1 = ep2 * cos * cos;
		double r1 = A * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
		double d = x / (n1 * K0);
		double lat = phi1 - (n1 * tan / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lon = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
		double lon0 = (zone - 1) * 6 - 180 + 3;
		return new Position(Math.toDegrees(lat), lon0 + Math.toDegrees(lon));
	}
}
