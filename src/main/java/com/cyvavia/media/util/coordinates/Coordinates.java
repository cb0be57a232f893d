/*
 * Validates and holds a latitude and longitude pair in degrees. The factories check latitude
 * before longitude, so when both are bad only the latitude exception is thrown. The numeric and
 * string paths share the same inclusive range checks, and the string path adds null and format
 * checks that map to separate exception types. Instances are immutable once built.
 */
package com.cyvavia.media.util.coordinates;

import com.cyvavia.media.util.coordinates.exception.LatitudeFormatException;
import com.cyvavia.media.util.coordinates.exception.LatitudeNullException;
import com.cyvavia.media.util.coordinates.exception.LatitudeRangeException;
import com.cyvavia.media.util.coordinates.exception.LongitudeFormatException;
import com.cyvavia.media.util.coordinates.exception.LongitudeNullException;
import com.cyvavia.media.util.coordinates.exception.LongitudeRangeException;

public class Coordinates {

  public static final double MIN_LATITUDE = -90.0d;
  public static final double MAX_LATITUDE = 90.0d;
  public static final double MIN_LONGITUDE = -180.0d;
  public static final double MAX_LONGITUDE = 180.0;

  /**
   * Both bounds are inclusive, so -90 and 90 pass; NaN fails every comparison and is rejected, as
   * are infinities.
   */
  public static boolean isLatitude(double latitude) {
    return MIN_LATITUDE <= latitude && latitude <= MAX_LATITUDE;
  }

  public static boolean isLongitude(double longitude) {
    return MIN_LONGITUDE <= longitude && longitude <= MAX_LONGITUDE;
  }

  public static Coordinates newCoordinates(double latitude, double longitude)
      throws LatitudeRangeException, LongitudeRangeException {
    verifyIsLatitude(latitude);
    verifyIsLongitude(longitude);
    return new Coordinates(latitude, longitude);
  }

  public static Coordinates newCoordinates(String latitude, String longitude)
      throws LatitudeFormatException, LatitudeNullException, LatitudeRangeException,
             LongitudeFormatException, LongitudeNullException, LongitudeRangeException {
    double latitudeD = parseLatitude(latitude);
    double longitudeD = parseLongitude(longitude);
    // No range check here because parseLatitude and parseLongitude already ran verifyIsLatitude
    // and verifyIsLongitude.
    return new Coordinates(latitudeD, longitudeD);
  }

  public static double parseLatitude(String latitude)
      throws LatitudeFormatException, LatitudeNullException, LatitudeRangeException {
    if (latitude == null) {
      throw new LatitudeNullException("Latitude cannot be null");
    }
    double latitudeD;
    try {
      // Double.parseDouble trims surrounding whitespace and accepts forms such as "1e1" and "NaN";
      // "NaN" therefore parses and then fails as a range error, while "abc" fails here as a format
      // error carrying the parser's message.
      latitudeD = Double.parseDouble(latitude);
    } catch (NumberFormatException e) {
      throw new LatitudeFormatException(e.getMessage());
    }
    // For example "91" parses to 91.0 and throws LatitudeRangeException.
    verifyIsLatitude(latitudeD);
    return latitudeD;
  }

  public static double parseLongitude(String longitude)
      throws LongitudeFormatException, LongitudeNullException, LongitudeRangeException {
    if (longitude == null) {
      throw new LongitudeNullException("Longitude cannot be null");
    }
    double longitudeD;
    try {
      longitudeD = Double.parseDouble(longitude);
    } catch (NumberFormatException e) {
      throw new LongitudeFormatException(e.getMessage());
    }
    verifyIsLongitude(longitudeD);
    return longitudeD;
  }

  public static void verifyIsLatitude(double latitude) throws LatitudeRangeException {
    if (!isLatitude(latitude)) {
      throw new LatitudeRangeException("Latitude is out of range");
    }
  }

  public static void verifyIsLongitude(double longitude) throws LongitudeRangeException {
    if (!isLongitude(longitude)) {
      throw new LongitudeRangeException("longitude is out of range");
    }
  }

  protected final double latitude;
  protected final double longitude;

  /**
   * Protected and unchecked, so only the static factories enforce the ranges.
   */
  protected Coordinates(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }
}
