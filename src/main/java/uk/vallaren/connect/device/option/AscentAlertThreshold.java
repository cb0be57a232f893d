/*
 * Five ascent alert thresholds from 1000m to 3000m in 500m steps, so ordinal = (metres - 1000) /
 * 500.
 */
package uk.vallaren.connect.device.option;

public enum AscentAlertThreshold {

    R7GenericDeviceValueAscentAlertThreshold1000, /* 1000m */
    R7GenericDeviceValueAscentAlertThreshold1500, /* 1500m */
    R7GenericDeviceValueAscentAlertThreshold2000, /* 2000m */
    R7GenericDeviceValueAscentAlertThreshold2500, /* 2500m */
    R7GenericDeviceValueAscentAlertThreshold3000 /* 3000m */
};
