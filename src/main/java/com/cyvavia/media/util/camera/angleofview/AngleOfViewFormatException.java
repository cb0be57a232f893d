/*
 * Thrown when an angle string cannot be parsed as a float.
 */
package com.cyvavia.media.util.camera.angleofview;

public class AngleOfViewFormatException extends AngleOfViewException {

    public AngleOfViewFormatException(String message, Type type) {
        super(message, type);
    }
    
}
