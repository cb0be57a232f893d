package uk.vallaren.connect.type;

/**
 * Types of errors that can happen when interacting with a device.
 */
public enum DeviceError {
    /**
     * Six constants, from FailedToConnect at ordinal 0 to StateError at ordinal 5.
     */
    R7DeviceErrorFailedToConnect,
    R7DeviceErrorWriteTimeout,
    R7DeviceErrorBluetoothError,
    R7DeviceErrorLostConnetion,
    R7DeviceErrorNoCredit,
    R7DeviceErrorStateError
}
