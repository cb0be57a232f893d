/*
 * Eleven GPX logging periods ascending from 1 second to 60 minutes, followed by an Unknown
 * constant.
 */
package uk.vallaren.connect.device.option;

public enum GpxLoggingPeriod {

    R7GenericDeviceValueGpxLoggingPeriod1Sec, /* 1 Sec */
    R7GenericDeviceValueGpxLoggingPeriod5Sec, /* 5 Sec */
    R7GenericDeviceValueGpxLoggingPeriod10Sec, /* 10 Sec */
    R7GenericDeviceValueGpxLoggingPeriod30Sec, /* 30 Sec */
    R7GenericDeviceValueGpxLoggingPeriod1Min, /* 1 Min */
    R7GenericDeviceValueGpxLoggingPeriod5Min, /* 5 Min */
    R7GenericDeviceValueGpxLoggingPeriod10Min, /* 10 Min */
    R7GenericDeviceValueGpxLoggingPeriod15Min, /* 15 Min */
    R7GenericDeviceValueGpxLoggingPeriod20Min, /* 20 Min */
    R7GenericDeviceValueGpxLoggingPeriod30Min, /* 30 Min */
    R7GenericDeviceValueGpxLoggingPeriod60Min, /* 60 Min */
    /**
     * Unknown is ordinal 11 and carries no period, so code that maps ordinals to durations must
     * handle it separately from the eleven timed values before it.
     */
    R7GenericDeviceValueGpxLoggingPeriodUnknown
};
