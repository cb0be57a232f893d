/*
 * 2D or 3D GPS mode, with Unknown last at ordinal 2.
 */
package uk.vallaren.connect.device.option;

public enum GpsMode {

    R7GenericDeviceValueGPSMode2D, /* 2D */
    R7GenericDeviceValueGPSMode3D, /* 3D */
    R7GenericDeviceValueGPSModeUnknown
};
