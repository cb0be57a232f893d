package uk.vallaren.connect.device.option;

/**
 * Debug Logging option values for devices.
 */
public enum DebugLogging {
    /**
     * None is ordinal 0, Internal is 1 and External is 2.
     */
    R7GenericDeviceValueDebugLoggingNone,
    R7GenericDeviceValueDebugLoggingInternal,
    R7GenericDeviceValueDebugLoggingExternal
}
