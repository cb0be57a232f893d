package com.lornevex.android.apps.lifering.util;

import java.util.Locale;

/**
 * Converts WGS84 latitude/longitude to an MGRS reference in the form the grid overlay parses:
 * "ZZ B CR EEEEE NNNNN" (two-digit zone, band, 100 km square letters, five-digit easting and
 * northing), 19 characters. Outside the UTM latitudes (80S to 84N) the result is empty.
 */
public class CoordinateConverter {

	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257223563;
	private static final double K0 = 0.9996;
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
	private static final String[] COLUMN_SETS = { "STUVWXYZ", "ABCDEFGH", "JKLMNPQR" };
	private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";

	public String toMgrs(double lat, double lon) {
		if (Double.isNaN(lat) || Double.isNaN(lon) || lat < -80 || lat > 84) {
			return "";
		}
		while (lon >= 180) {
			lon -= 360;
		}
		while (lon < -180) {
			lon += 360;
		}
		int zone = (int) Math.floor((lon + 180) / 6) + 1;
		if (zone > 60) {
			zone = 60;
		}
		// Norway and Svalbard exceptions
		if (lat >= 56 && lat < 64 && lon >= 3 && lon < 12) {
			zone = 32;
		}
		if (lat >= 72) {
			if (lon >= 0 && lon < 9) {
				zone = 31;
			} else if (lon >= 9 && lon < 21) {
				zone = 33;
			} else if (lon >= 21 && lon < 33) {
				zone = 35;
			} else if (lon >= 33 && lon < 42) {
				zone = 37;
			}
		}
		int bandIndex = (int) Math.floor((lat + 80) / 8);
		if (bandIndex > BANDS.length() - 1) {
			bandIndex = BANDS.length() - 1;
		}
		char band = BANDS.charAt(bandIndex);

		double[] en = toUtm(lat, lon, zone);
		double easting = en[0];
		double northing = en[1];

		int col = (int) Math.floor(easting / 100000);
		String colSet = COLUMN_SETS[zone % 3];
		if (col < 1 || col > colSet.length()) {
			return "";
		}
		char colLetter = colSet.charAt(col - 1);
		int row = (int) Math.floor(northing / 100000) % 20;
		if (zone % 2 == 0) {
			row = (row + 5) % 20;
		}
		char rowLetter = ROWS.charAt(row);

		int e = (int) Math.floor(easting % 100000);
		int n = (int) Math.floor(northing % 100000);
		return String.format(Locale.US, "%02d %c %c%c %05d %05d", zone, band, colLetter, rowLetter, e, n);
	}

	/** Transverse Mercator projection to the given zone: {easting, northing} in metres. */
	static double[] toUtm(double lat, double lon, int zone) {
		double e2 = F * (2 - F);
		double ep2 = e2 / (1 - e2);
		double phi = Math.toRadians(lat);
		double lambda0 = Math.toRadians((zone - 1) * 6 - 180 + 3);
		double lambda = Math.toRadians(lon);

		double sin = Math.sin(phi);
		double cos = Math.cos(phi);
		double tan = Math.tan(phi);
		double n = A / Math.sqrt(1 - e2 * sin * sin);
		double t = tan * tan;
		double c = ep2 * cos * cos;
		double a = cos * (lambda - lambda0);
		double e4 = e2 * e2;
		double e6 = e4 * e2;
		double m = A * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));

		double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120) + 500000.0;
		double northing = K0 * (m + n * tan * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720));
		if (lat < 0) {
			northing += 10000000.0;
		}
		return new double[] { easting, northing };
	}
}
