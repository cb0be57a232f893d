/*
 * Thrown when a latitude string cannot be parsed as a double.
 */
package com.cyvavia.media.util.coordinates.exception;

public class LatitudeFormatException extends CoordinatesException {

  public LatitudeFormatException(String message) {
    super(message);
  }
}
