/*
 * Six periods from 5 to 30 seconds in steps of 5. Ordinal is seconds / 5 − 1, so 20sec gives 3.
 */
package uk.vallaren.connect.device.option;

public enum DescentAlertTimePeriod {
    R7GenericDeviceValueDescentAlertTimePeriod5sec,
    R7GenericDeviceValueDescentAlertTimePeriod10sec,
    R7GenericDeviceValueDescentAlertTimePeriod15sec,
    R7GenericDeviceValueDescentAlertTimePeriod20sec,
    R7GenericDeviceValueDescentAlertTimePeriod25sec,
    R7GenericDeviceValueDescentAlertTimePeriod30sec
}
