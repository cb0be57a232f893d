/*
 * Thirty-three constants for the low threshold of activity sensing, laid out exactly like the high
 * threshold enum: a Z constant first, then numbers 1 to 32.
 */
package uk.vallaren.connect.device.option;

/**
 * Tracking Activity Sense Low Threshold option values for devices.
 */
public enum TrackingActivitySenseLowThreshold {
    /**
     * This Z constant has ordinal 0, and from here on each constant's ordinal equals its trailing
     * number; for example, Threshold12 has ordinal 12.
     */
    R7GenericDeviceValueTrackingActivitySenseLowThresholdZ,
    /**
     * Low and high constants with the same trailing number share an ordinal, so
     * TrackingActivitySenseHighThreshold.values()[x.ordinal()] gives the high constant with the
     * same number as x.
     */
    R7GenericDeviceValueTrackingActivitySenseLowThreshold1,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold2,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold3,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold4,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold5,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold6,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold7,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold8,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold9,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold10,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold11,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold12,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold13,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold14,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold15,
    /**
     * Reordering or inserting constants here changes the ordinals below and ends that alignment
     * with the high threshold enum, unless the same change is made there.
     */
    R7GenericDeviceValueTrackingActivitySenseLowThreshold16,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold17,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold18,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold19,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold20,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold21,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold22,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold23,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold24,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold25,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold26,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold27,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold28,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold29,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold30,
    R7GenericDeviceValueTrackingActivitySenseLowThreshold31,
    /**
     * Last constant, at ordinal 32; values().length is 33 because of the Z constant at ordinal 0.
     */
    R7GenericDeviceValueTrackingActivitySenseLowThreshold32
}
