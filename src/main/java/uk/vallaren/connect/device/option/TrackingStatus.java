/*
 * An on/off switch for tracking, with Off at ordinal 0.
 */
package uk.vallaren.connect.device.option;

public enum TrackingStatus {

    R7GenericDeviceValueTrackingStatusOff, /* Off */
    R7GenericDeviceValueTrackingStatusOn /* On */
};
