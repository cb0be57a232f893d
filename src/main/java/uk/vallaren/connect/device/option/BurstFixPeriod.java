/*
 * Lists eleven burst fix periods in ascending order from 5 seconds to 20 minutes, so ordinal()
 * grows with the period length.
 */
package uk.vallaren.connect.device.option;

public enum BurstFixPeriod {
    R7GenericDeviceValueTrackingBurstFixPeriod5sec,
    R7GenericDeviceValueTrackingBurstFixPeriod10sec,
    R7GenericDeviceValueTrackingBurstFixPeriod15sec,
    R7GenericDeviceValueTrackingBurstFixPeriod20sec,
    R7GenericDeviceValueTrackingBurstFixPeriod30sec,
    /**
     * 1min is ordinal 5. The five constants before it are seconds, and the ones from here on are
     * minutes.
     */
    R7GenericDeviceValueTrackingBurstFixPeriod1min,
    R7GenericDeviceValueTrackingBurstFixPeriod2min,
    R7GenericDeviceValueTrackingBurstFixPeriod5min,
    R7GenericDeviceValueTrackingBurstFixPeriod10min,
    R7GenericDeviceValueTrackingBurstFixPeriod15min,
    R7GenericDeviceValueTrackingBurstFixPeriod20min
}
