/*
 * Five collision durations in milliseconds (1, 2, 5, 10 and 20 ms), ascending but not evenly
 * spaced.
 */
package uk.vallaren.connect.device.option;

public enum AlertsCollisionDuration {

    R7GenericDeviceValueAlertsCollisionDuration1ms, /* 1 ms */
    R7GenericDeviceValueAlertsCollisionDuration2ms, /* 2 ms */
    R7GenericDeviceValueAlertsCollisionDuration5ms, /* 5 ms */
    R7GenericDeviceValueAlertsCollisionDuration10ms, /* 10 ms */
    R7GenericDeviceValueAlertsCollisionDuration20ms /* 20 ms */
};
