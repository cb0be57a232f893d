/*
 * Lists activity sense thresholds from 18 to 54, one constant per step, in ascending order.
 * ordinal() of each constant equals its suffix minus 18.
 */
package uk.vallaren.connect.device.option;

public enum ActivitySenseThreshold {
    /**
     * The lowest threshold is ordinal 0.
     */
    R7GenericDeviceValueTrackingActivitySenseThreshold18,
    R7GenericDeviceValueTrackingActivitySenseThreshold19,
    R7GenericDeviceValueTrackingActivitySenseThreshold20,
    R7GenericDeviceValueTrackingActivitySenseThreshold21,
    R7GenericDeviceValueTrackingActivitySenseThreshold22,
    R7GenericDeviceValueTrackingActivitySenseThreshold23,
    R7GenericDeviceValueTrackingActivitySenseThreshold24,
    R7GenericDeviceValueTrackingActivitySenseThreshold25,
    R7GenericDeviceValueTrackingActivitySenseThreshold26,
    R7GenericDeviceValueTrackingActivitySenseThreshold27,
    R7GenericDeviceValueTrackingActivitySenseThreshold28,
    R7GenericDeviceValueTrackingActivitySenseThreshold29,
    /**
     * Threshold30 has ordinal 12, which is 30 minus 18. Inserting, removing or reordering any
     * constant shifts the ordinal of every later one and breaks this rule.
     */
    R7GenericDeviceValueTrackingActivitySenseThreshold30,
    R7GenericDeviceValueTrackingActivitySenseThreshold31,
    R7GenericDeviceValueTrackingActivitySenseThreshold32,
    R7GenericDeviceValueTrackingActivitySenseThreshold33,
    R7GenericDeviceValueTrackingActivitySenseThreshold34,
    R7GenericDeviceValueTrackingActivitySenseThreshold35,
    R7GenericDeviceValueTrackingActivitySenseThreshold36,
    R7GenericDeviceValueTrackingActivitySenseThreshold37,
    R7GenericDeviceValueTrackingActivitySenseThreshold38,
    R7GenericDeviceValueTrackingActivitySenseThreshold39,
    R7GenericDeviceValueTrackingActivitySenseThreshold40,
    R7GenericDeviceValueTrackingActivitySenseThreshold41,
    R7GenericDeviceValueTrackingActivitySenseThreshold42,
    R7GenericDeviceValueTrackingActivitySenseThreshold43,
    R7GenericDeviceValueTrackingActivitySenseThreshold44,
    R7GenericDeviceValueTrackingActivitySenseThreshold45,
    R7GenericDeviceValueTrackingActivitySenseThreshold46,
    R7GenericDeviceValueTrackingActivitySenseThreshold47,
    R7GenericDeviceValueTrackingActivitySenseThreshold48,
    R7GenericDeviceValueTrackingActivitySenseThreshold49,
    R7GenericDeviceValueTrackingActivitySenseThreshold50,
    R7GenericDeviceValueTrackingActivitySenseThreshold51,
    R7GenericDeviceValueTrackingActivitySenseThreshold52,
    R7GenericDeviceValueTrackingActivitySenseThreshold53,
    /**
     * The highest threshold is ordinal 36, so values() holds 37 entries. A new constant added
     * after this one would keep the rule only if it is named Threshold55.
     */
    R7GenericDeviceValueTrackingActivitySenseThreshold54
}
