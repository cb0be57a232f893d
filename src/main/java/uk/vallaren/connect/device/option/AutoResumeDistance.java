/*
 * Four auto-resume distances (2, 3, 5 and 10 km), ascending but unevenly spaced.
 */
package uk.vallaren.connect.device.option;

public enum AutoResumeDistance {

    R7GenericDeviceValueAutoResumeDistance2km, /* 2km */
    R7GenericDeviceValueAutoResumeDistance3km, /* 3km */
    R7GenericDeviceValueAutoResumeDistance5km, /* 5km */
    R7GenericDeviceValueAutoResumeDistance10km /* 10km */
};
