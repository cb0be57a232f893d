package com.cyvavia.media.core.camera;

/**
 * The CameraType enumeration identifies different camera types.
 * 
 */
public enum CameraType {
    /**
     * Specifies that the device is connected to the Android device.
     */
    ANDROID,

    /**
     * Specifies that the device is connected to the Android device through a bluetooth connection.
     */
    BLUETOOTH,

    /**
     * Specifies that the device is connected over an ip link.
     */
    IP,

    /**
     * Specifies that the device is a USB Video Class (UVC) device.
     */
    UVC
}
