/*
 * Thirty-three constants for the high threshold of activity sensing; values() returns them in
 * declaration order, so values().length is 33 and ordinals run from 0 to 32.
 */
package uk.vallaren.connect.device.option;

/**
 * Tracking Activity Sense High Threshold option values for devices.
 */
public enum TrackingActivitySenseHighThreshold {
    /**
     * Declared first, so this Z constant has ordinal 0, and each later constant's ordinal equals
     * its trailing number; for example, Threshold7 has ordinal 7.
     */
    R7GenericDeviceValueTrackingActivitySenseHighThresholdZ,
    /**
     * Java assigns ordinals by position, so adding a constant above the last line would shift
     * every ordinal below it and break the match between ordinal and trailing number.
     */
    R7GenericDeviceValueTrackingActivitySenseHighThreshold1,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold2,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold3,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold4,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold5,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold6,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold7,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold8,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold9,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold10,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold11,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold12,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold13,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold14,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold15,
    /**
     * Threshold16 sits at ordinal 16, the midpoint of the 0 to 32 range.
     */
    R7GenericDeviceValueTrackingActivitySenseHighThreshold16,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold17,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold18,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold19,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold20,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold21,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold22,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold23,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold24,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold25,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold26,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold27,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold28,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold29,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold30,
    R7GenericDeviceValueTrackingActivitySenseHighThreshold31,
    /**
     * This is the highest ordinal, 32; values()[32] returns this constant and values()[33] throws
     * ArrayIndexOutOfBoundsException.
     */
    R7GenericDeviceValueTrackingActivitySenseHighThreshold32
}
