/*
 * Six context mode constants, from Off at ordinal 0 to SatelliteDistress at ordinal 5, in
 * declaration order.
 */
package uk.vallaren.connect.device.option;

/**
 * Context Mode option values for devices.
 */
public enum ContextMode {
    R7GenericDeviceValueContextOff,
    R7GenericDeviceValueContextDistress,
    R7GenericDeviceValueContextCellular,
    R7GenericDeviceValueContextSatellite,
    R7GenericDeviceValueContextCellularDistress,
    R7GenericDeviceValueContextSatelliteDistress
}
