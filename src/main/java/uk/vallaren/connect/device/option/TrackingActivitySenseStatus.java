/*
 * Six activity sense status constants; Off is ordinal 0 and On ordinal 1, followed by Bump, Sog,
 * BumpAndSog and AwayFromHome at ordinals 2 to 5.
 */
package uk.vallaren.connect.device.option;

/**
 * Tracking Activity Sense Status option values for devices.
 */
public enum TrackingActivitySenseStatus {
    R7GenericDeviceValueTrackingActivitySenseStatusOff,
    R7GenericDeviceValueTrackingActivitySenseStatusOn,
    R7GenericDeviceValueTrackingActivitySenseStatusBump,
    R7GenericDeviceValueTrackingActivitySenseStatusSog,
    R7GenericDeviceValueTrackingActivitySenseStatusBumpAndSog,
    R7GenericDeviceValueTrackingActivitySenseStatusAwayFromHome
}
