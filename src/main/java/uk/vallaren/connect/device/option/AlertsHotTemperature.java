/*
 * Offers 19 hot-alert temperature thresholds from -40C to +50C in 5-degree steps, declared in
 * ascending order.
 */
package uk.vallaren.connect.device.option;

public enum AlertsHotTemperature {

    /**
     * The ordinal follows (temperature + 40) / 5, so -40C is 0, 0C is 8 and +30C is 14. The
     * reverse is ordinal * 5 - 40.
     */
    R7GenericDeviceValueAlertsHotTemperatureMinus40, /* -40C */
    R7GenericDeviceValueAlertsHotTemperatureMinus35, /* -35C */
    R7GenericDeviceValueAlertsHotTemperatureMinus30, /* -30C */
    R7GenericDeviceValueAlertsHotTemperatureMinus25, /* -25C */
    R7GenericDeviceValueAlertsHotTemperatureMinus20, /* -20C */
    R7GenericDeviceValueAlertsHotTemperatureMinus15, /* -15C */
    R7GenericDeviceValueAlertsHotTemperatureMinus10, /* -10C */
    R7GenericDeviceValueAlertsHotTemperatureMinus5, /* -5C */
    R7GenericDeviceValueAlertsHotTemperatureZero, /* 0C */
    R7GenericDeviceValueAlertsHotTemperaturePlus5, /* +5C */
    R7GenericDeviceValueAlertsHotTemperaturePlus10, /* +10C */
    R7GenericDeviceValueAlertsHotTemperaturePlus15, /* +15C */
    R7GenericDeviceValueAlertsHotTemperaturePlus20, /* +20C */
    R7GenericDeviceValueAlertsHotTemperaturePlus25, /* +25C */
    R7GenericDeviceValueAlertsHotTemperaturePlus30, /* +30C */
    R7GenericDeviceValueAlertsHotTemperaturePlus35, /* +35C */
    R7GenericDeviceValueAlertsHotTemperaturePlus40, /* +40C */
    R7GenericDeviceValueAlertsHotTemperaturePlus45, /* +45C */
    /**
     * +50C is ordinal 18, the highest, and no constant lies above it or below -40C.
     */
    R7GenericDeviceValueAlertsHotTemperaturePlus50 /* +50C */
};
