/*
 * Five external sample intervals: 5, 10, 20 and 40 seconds, each double the last, then 60 seconds
 * as the final step.
 */
package uk.vallaren.connect.device.option;

public enum ExternalSampleRate {

    R7GenericDeviceValueExternalSampleRate5sec, /* 5 sec */
    R7GenericDeviceValueExternalSampleRate10sec, /* 10 sec */
    R7GenericDeviceValueExternalSampleRate20sec, /* 20 sec */
    R7GenericDeviceValueExternalSampleRate40sec, /* 40 sec */
    R7GenericDeviceValueExternalSampleRate60sec /* 60 sec */
};
