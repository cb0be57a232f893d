/*
 * Base checked exception for angle-of-view errors; it carries which axis, vertical or horizontal,
 * caused the failure.
 */
package com.cyvavia.media.util.camera.angleofview;

public class AngleOfViewException extends Exception {

    protected final Type type;

    public AngleOfViewException(String message, Type type) {
        super(message);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        VERTICAL, HORIZONTAL      
    }
    
}
