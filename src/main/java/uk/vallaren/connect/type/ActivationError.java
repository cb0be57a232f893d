package uk.vallaren.connect.type;

/**
 * Enumeration of errors possible during activation.
 */
public enum ActivationError {
    /**
     * Six constants, from Timeout at ordinal 0 to Capability at ordinal 5.
     */
    R7ActivationErrorTimeout,
    R7ActivationErrorAuthentication,
    R7ActivationErrorCommunication,
    R7ActivationErrorState,
    R7ActivationErrorDeviceNotReady,
    R7ActivationErrorCapability
}
