/*
 * Eleven constants for the burst fix period setting, declared in ascending order of the period
 * their names carry.
 */
package uk.vallaren.connect.device.option;

/**
 * Cellular Burst Fix Period option values for devices.
 */
public enum CellularBurstFixPeriod {
    /**
     * Ordinals run from 0 here to 10 for the 20min constant, so ordinal order and compareTo follow
     * the period order.
     */
    R7GenericDeviceValueCellularBurstFixPeriod5sec,
    R7GenericDeviceValueCellularBurstFixPeriod10sec,
    R7GenericDeviceValueCellularBurstFixPeriod15sec,
    R7GenericDeviceValueCellularBurstFixPeriod20sec,
    R7GenericDeviceValueCellularBurstFixPeriod30sec,
    R7GenericDeviceValueCellularBurstFixPeriod1min,
    R7GenericDeviceValueCellularBurstFixPeriod2min,
    R7GenericDeviceValueCellularBurstFixPeriod5min,
    R7GenericDeviceValueCellularBurstFixPeriod10min,
    R7GenericDeviceValueCellularBurstFixPeriod15min,
    R7GenericDeviceValueCellularBurstFixPeriod20min
}
