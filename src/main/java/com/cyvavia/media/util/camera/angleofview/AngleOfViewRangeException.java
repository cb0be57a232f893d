/*
 * Thrown when an angle falls outside 0 to 360 inclusive.
 */
package com.cyvavia.media.util.camera.angleofview;

public class AngleOfViewRangeException extends AngleOfViewException {

    public AngleOfViewRangeException(String message, Type type) {
        super(message, type);
    }
    
}
