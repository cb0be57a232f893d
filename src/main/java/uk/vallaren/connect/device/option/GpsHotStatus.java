/*
 * An on/off switch for GPS hot status, with Off at ordinal 0.
 */
package uk.vallaren.connect.device.option;

public enum GpsHotStatus {

    R7GenericDeviceValueGPSHotStatusOff, /* Off */
    R7GenericDeviceValueGPSHotStatusOn /* On */
};
