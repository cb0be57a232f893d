/*
 * An on/off switch for temperature alerts, with Off at ordinal 0.
 */
package uk.vallaren.connect.device.option;

public enum AlertsTemperatureStatus {

    R7GenericDeviceValueAlertsTemperatureStatusOff, /* Off */
    R7GenericDeviceValueAlertsTemperatureStatusOn /* On */
};
