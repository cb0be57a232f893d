/*
 * Twenty-five constants for the cellular frequency setting; declaration order, not period length,
 * fixes each ordinal and the order of values().
 */
package uk.vallaren.connect.device.option;

/**
 * Cellular Frequency option values for devices.
 */
public enum CellularFrequency {
    /**
     * Continuous takes ordinal 0, and the minute periods from 5min to 720min follow at ordinals 1
     * to 13.
     */
    R7GenericDeviceValueCellularFrequencyContinuous,
    R7GenericDeviceValueCellularFrequency5min,
    R7GenericDeviceValueCellularFrequency10min,
    R7GenericDeviceValueCellularFrequency15min,
    R7GenericDeviceValueCellularFrequency20min,
    R7GenericDeviceValueCellularFrequency30min,
    R7GenericDeviceValueCellularFrequency60min,
    R7GenericDeviceValueCellularFrequency90min,
    R7GenericDeviceValueCellularFrequency120min,
    R7GenericDeviceValueCellularFrequency180min,
    R7GenericDeviceValueCellularFrequency240min,
    R7GenericDeviceValueCellularFrequency360min,
    R7GenericDeviceValueCellularFrequency480min,
    R7GenericDeviceValueCellularFrequency720min,
    R7GenericDeviceValueCellularFrequencyBurst,
    /**
     * Shorter periods sit after Burst (ordinal 14): 1min is ordinal 15, so sorting by ordinal does
     * not sort by period.
     */
    R7GenericDeviceValueCellularFrequency1min,
    R7GenericDeviceValueCellularFrequency2min,
    R7GenericDeviceValueCellularFrequency3min,
    R7GenericDeviceValueCellularFrequency4min,
    R7GenericDeviceValueCellularFrequency1440min,
    R7GenericDeviceValueCellularFrequency6min,
    R7GenericDeviceValueCellularFrequency8min,
    R7GenericDeviceValueCellularFrequency12min,
    /**
     * The two second-based constants come last, at ordinals 23 and 24.
     */
    R7GenericDeviceValueCellularFrequency15sec,
    R7GenericDeviceValueCellularFrequency30sec
}
