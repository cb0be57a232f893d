/*
 * Thrown when parseLongitude receives a null longitude string.
 */
package com.cyvavia.media.util.coordinates.exception;

public class LongitudeNullException extends CoordinatesException {

  public LongitudeNullException(String message) {
    super(message);
  }
}
