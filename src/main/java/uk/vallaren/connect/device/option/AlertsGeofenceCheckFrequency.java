/*
 * Seven geofence check intervals from 1 to 30 minutes in ascending order, followed by an Unknown
 * constant.
 */
package uk.vallaren.connect.device.option;

public enum AlertsGeofenceCheckFrequency {

    R7GenericDeviceValueAlertsGeofenceCheckFrequency1min, /* 1 min */
    R7GenericDeviceValueAlertsGeofenceCheckFrequency2min, /* 2 mins */
    R7GenericDeviceValueAlertsGeofenceCheckFrequency3min, /* 3 mins */
    R7GenericDeviceValueAlertsGeofenceCheckFrequency5min, /* 5 mins */
    R7GenericDeviceValueAlertsGeofenceCheckFrequency10min, /* 10 mins */
    R7GenericDeviceValueAlertsGeofenceCheckFrequency15min, /* 15 mins */
    R7GenericDeviceValueAlertsGeofenceCheckFrequency30min, /* 30 mins */
    /**
     * Unknown has no interval and sits last at ordinal 7, outside the ascending minute sequence
     * before it.
     */
    R7GenericDeviceValueAlertsGeofenceCheckFrequencyUnknown
};
