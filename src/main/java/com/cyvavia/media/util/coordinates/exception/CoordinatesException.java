/*
 * Checked base type extended by the six latitude and longitude exceptions.
 */
package com.cyvavia.media.util.coordinates.exception;

public class CoordinatesException extends Exception {

  public CoordinatesException(String message) {
    super(message);
  }
}
