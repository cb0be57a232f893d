/*
 * An on/off switch for GPX logging, with Off at ordinal 0.
 */
package uk.vallaren.connect.device.option;

public enum GpxLoggingStatus {

    R7GenericDeviceValueGpxLoggingStatusOff, /* Off */
    R7GenericDeviceValueGpxLoggingStatusOn /* On */
};
