/*
 * Offers 19 cold-alert temperature thresholds from -40C to +50C in 5-degree steps, declared in
 * ascending order.
 */
package uk.vallaren.connect.device.option;

public enum AlertsColdTemperature {

    /**
     * The ordinal follows (temperature + 40) / 5, so -40C is 0, 0C is 8 and +10C is 10. The
     * reverse is ordinal * 5 - 40.
     */
    R7GenericDeviceValueAlertsColdTemperatureMinus40, /* -40C */
    R7GenericDeviceValueAlertsColdTemperatureMinus35, /* -35C */
    R7GenericDeviceValueAlertsColdTemperatureMinus30, /* -30C */
    R7GenericDeviceValueAlertsColdTemperatureMinus25, /* -25C */
    R7GenericDeviceValueAlertsColdTemperatureMinus20, /* -20C */
    R7GenericDeviceValueAlertsColdTemperatureMinus15, /* -15C */
    R7GenericDeviceValueAlertsColdTemperatureMinus10, /* -10C */
    R7GenericDeviceValueAlertsColdTemperatureMinus5, /* -5C */
    R7GenericDeviceValueAlertsColdTemperatureZero, /* 0C */
    R7GenericDeviceValueAlertsColdTemperaturePlus5, /* +5C */
    R7GenericDeviceValueAlertsColdTemperaturePlus10, /* +10C */
    R7GenericDeviceValueAlertsColdTemperaturePlus15, /* +15C */
    R7GenericDeviceValueAlertsColdTemperaturePlus20, /* +20C */
    R7GenericDeviceValueAlertsColdTemperaturePlus25, /* +25C */
    R7GenericDeviceValueAlertsColdTemperaturePlus30, /* +30C */
    R7GenericDeviceValueAlertsColdTemperaturePlus35, /* +35C */
    R7GenericDeviceValueAlertsColdTemperaturePlus40, /* +40C */
    R7GenericDeviceValueAlertsColdTemperaturePlus45, /* +45C */
    /**
     * +50C is ordinal 18, the highest, and no constant lies above it or below -40C.
     */
    R7GenericDeviceValueAlertsColdTemperaturePlus50 /* +50C */
};
