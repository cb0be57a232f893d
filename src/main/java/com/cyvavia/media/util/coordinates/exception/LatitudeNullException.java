/*
 * Thrown when parseLatitude receives a null latitude string.
 */
package com.cyvavia.media.util.coordinates.exception;

public class LatitudeNullException extends CoordinatesException {

  public LatitudeNullException(String message) {
    super(message);
  }
}
