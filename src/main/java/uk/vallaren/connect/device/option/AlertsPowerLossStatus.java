/*
 * An on/off switch for the power-loss alert, with Off at ordinal 0 and On at 1.
 */
package uk.vallaren.connect.device.option;

public enum AlertsPowerLossStatus {

    R7GenericDeviceValueAlertsPowerLossStatusOff, /* Off */
    R7GenericDeviceValueAlertsPowerLossStatusOn /* On */
};
