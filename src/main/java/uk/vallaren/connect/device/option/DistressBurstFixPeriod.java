/*
 * Lists the same eleven periods in the same order as BurstFixPeriod, from 5 seconds to 20 minutes.
 * Each period therefore has the same ordinal in both enums.
 */
package uk.vallaren.connect.device.option;

public enum DistressBurstFixPeriod {
    R7GenericDeviceValueDistressBurstFixPeriod5sec,
    R7GenericDeviceValueDistressBurstFixPeriod10sec,
    R7GenericDeviceValueDistressBurstFixPeriod15sec,
    R7GenericDeviceValueDistressBurstFixPeriod20sec,
    R7GenericDeviceValueDistressBurstFixPeriod30sec,
    /**
     * 1min is ordinal 5, just as in BurstFixPeriod.
     */
    R7GenericDeviceValueDistressBurstFixPeriod1min,
    R7GenericDeviceValueDistressBurstFixPeriod2min,
    R7GenericDeviceValueDistressBurstFixPeriod5min,
    R7GenericDeviceValueDistressBurstFixPeriod10min,
    R7GenericDeviceValueDistressBurstFixPeriod15min,
    R7GenericDeviceValueDistressBurstFixPeriod20min
}
