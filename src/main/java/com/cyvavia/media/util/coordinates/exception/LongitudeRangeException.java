/*
 * Thrown when a longitude value falls outside -180 to 180 inclusive.
 */
package com.cyvavia.media.util.coordinates.exception;

public class LongitudeRangeException extends CoordinatesException {

  public LongitudeRangeException(String message) {
    super(message);
  }
}
