/*
 * Thrown when an angle string passed for parsing is null.
 */
package com.cyvavia.media.util.camera.angleofview;

public class AngleOfViewNullException extends AngleOfViewException {

    public AngleOfViewNullException(String message, Type type) {
        super(message, type);
    }
    
}
