/*
 * Six ascent alert time periods from 5 to 30 seconds in 5-second steps, so ordinal = seconds / 5 -
 * 1; for example, 20 sec is ordinal 3.
 */
package uk.vallaren.connect.device.option;

public enum AscentAlertTimePeriod {

    R7GenericDeviceValueAscentAlertTimePeriod5sec, /* 5 sec */
    R7GenericDeviceValueAscentAlertTimePeriod10sec, /* 10 sec */
    R7GenericDeviceValueAscentAlertTimePeriod15sec, /* 15 sec */
    R7GenericDeviceValueAscentAlertTimePeriod20sec, /* 20 sec */
    R7GenericDeviceValueAscentAlertTimePeriod25sec, /* 25 sec */
    R7GenericDeviceValueAscentAlertTimePeriod30sec /* 30 sec */
};
