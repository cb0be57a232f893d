/*
 * Six collision thresholds in g, declared in ascending order; they double up to 8g and then grow
 * by 4g to 12g and 16g.
 */
package uk.vallaren.connect.device.option;

public enum AlertsCollisionThreshold {

    R7GenericDeviceValueAlertsCollisionThreshold1g, /* 1g */
    R7GenericDeviceValueAlertsCollisionThreshold2g, /* 2g */
    R7GenericDeviceValueAlertsCollisionThreshold4g, /* 4g */
    R7GenericDeviceValueAlertsCollisionThreshold8g, /* 8g */
    R7GenericDeviceValueAlertsCollisionThreshold12g, /* 12g */
    R7GenericDeviceValueAlertsCollisionThreshold16g /* 16g */
};
