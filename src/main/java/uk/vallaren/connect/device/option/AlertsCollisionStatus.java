/*
 * An on/off switch for the collision alert, with Off at ordinal 0.
 */
package uk.vallaren.connect.device.option;

public enum AlertsCollisionStatus {

    R7GenericDeviceValueAlertsCollisionStatusOff, /* Off */
    R7GenericDeviceValueAlertsCollisionStatusOn /* On */
};
