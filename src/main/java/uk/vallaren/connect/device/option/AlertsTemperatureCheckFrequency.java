/*
 * Seven temperature check intervals ascending from 1 to 30 minutes, followed by an Unknown
 * constant that has no interval.
 */
package uk.vallaren.connect.device.option;

public enum AlertsTemperatureCheckFrequency {

    R7GenericDeviceValueAlertsTemperatureCheckFrequency1min, /* 1 min */
    R7GenericDeviceValueAlertsTemperatureCheckFrequency2min, /* 2 mins */
    R7GenericDeviceValueAlertsTemperatureCheckFrequency3min, /* 3 mins */
    R7GenericDeviceValueAlertsTemperatureCheckFrequency5min, /* 5 mins */
    R7GenericDeviceValueAlertsTemperatureCheckFrequency10min, /* 10 mins */
    R7GenericDeviceValueAlertsTemperatureCheckFrequency15min, /* 15 mins */
    R7GenericDeviceValueAlertsTemperatureCheckFrequency30min, /* 30 mins */
    /**
     * Unknown sits last at ordinal 7, so it does not continue the ascending minute sequence
     * declared before it.
     */
    R7GenericDeviceValueAlertsTemperatureCheckFrequencyUnknown
};
