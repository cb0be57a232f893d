/*
 * Thrown when a longitude string cannot be parsed as a double.
 */
package com.cyvavia.media.util.coordinates.exception;

public class LongitudeFormatException extends CoordinatesException {

  public LongitudeFormatException(String message) {
    super(message);
  }
}
