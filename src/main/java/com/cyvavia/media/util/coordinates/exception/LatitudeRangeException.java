/*
 * Thrown when a latitude value falls outside -90 to 90 inclusive.
 */
package com.cyvavia.media.util.coordinates.exception;

public class LatitudeRangeException extends CoordinatesException {

  public LatitudeRangeException(String message) {
    super(message);
  }
}
