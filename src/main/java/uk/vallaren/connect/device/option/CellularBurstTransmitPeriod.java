/*
 * Seven constants for the burst transmit period, from the 1min constant at ordinal 0 to the 60min
 * constant at ordinal 6, so ordinal order follows period length.
 */
package uk.vallaren.connect.device.option;

/**
 * Cellular Burst Transmit Period option values for devices.
 */
public enum CellularBurstTransmitPeriod {
    R7GenericDeviceValueCellularBurstTransmitPeriod1min,
    R7GenericDeviceValueCellularBurstTransmitPeriod2min,
    R7GenericDeviceValueCellularBurstTransmitPeriod5min,
    R7GenericDeviceValueCellularBurstTransmitPeriod10min,
    R7GenericDeviceValueCellularBurstTransmitPeriod15min,
    R7GenericDeviceValueCellularBurstTransmitPeriod30min,
    R7GenericDeviceValueCellularBurstTransmitPeriod60min
}
