/*
 * Six GPS early wakeup times, rising in 20-second steps from 20 to 60 seconds and then in
 * 60-second steps up to 240.
 */
package uk.vallaren.connect.device.option;

public enum GpsEarlyWakeup {

    R7GenericDeviceValueGPSEarlyWakeup20sec, /* 20secs */
    R7GenericDeviceValueGPSEarlyWakeup40sec, /* 40secs */
    R7GenericDeviceValueGPSEarlyWakeup60sec, /* 60secs */
    R7GenericDeviceValueGPSEarlyWakeup120sec, /* 120secs */
    R7GenericDeviceValueGPSEarlyWakeup180sec, /* 180secs */
    R7GenericDeviceValueGPSEarlyWakeup240sec /* 240secs */
};
