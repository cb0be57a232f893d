/*
 * Five thresholds from 1000 to 3000 in steps of 500. Ordinal is (n − 1000) / 500, so 2500 gives 3.
 */
package uk.vallaren.connect.device.option;

public enum DescentAlertThreshold {
    R7GenericDeviceValueDescentAlertThreshold1000,
    R7GenericDeviceValueDescentAlertThreshold1500,
    R7GenericDeviceValueDescentAlertThreshold2000,
    R7GenericDeviceValueDescentAlertThreshold2500,
    R7GenericDeviceValueDescentAlertThreshold3000
}
