/*
 * Lists seven burst transmit periods from 1 to 60 minutes in ascending order, so 1min has ordinal
 * 0 and 60min has ordinal 6.
 */
package uk.vallaren.connect.device.option;

public enum BurstTransmitPeriod {
    R7GenericDeviceValueTrackingBurstTransmitPeriod1min,
    R7GenericDeviceValueTrackingBurstTransmitPeriod2min,
    R7GenericDeviceValueTrackingBurstTransmitPeriod5min,
    R7GenericDeviceValueTrackingBurstTransmitPeriod10min,
    R7GenericDeviceValueTrackingBurstTransmitPeriod15min,
    R7GenericDeviceValueTrackingBurstTransmitPeriod30min,
    R7GenericDeviceValueTrackingBurstTransmitPeriod60min
}
