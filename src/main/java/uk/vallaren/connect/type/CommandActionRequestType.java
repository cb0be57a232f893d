/*
 * Seventeen action request constants, from SendAlert at ordinal 0 to ToggleWatchState at ordinal
 * 16.
 */
package uk.vallaren.connect.type;

/**
 * Enumeration of supported action request commands.
 */
public enum CommandActionRequestType {
    R7CommandActionRequestTypeSendAlert,
    R7CommandActionRequestTypeSendManual,
    R7CommandActionRequestTypeInstallUpdates,
    R7CommandActionRequestTypeMailboxCheck,
    R7CommandActionRequestTypeUpdateMessageStatus,
    /**
     * Names mix two prefixes, with and without Type: this one lacks it, while BatteryUpdate below
     * has it. valueOf matches full names exactly and throws IllegalArgumentException on the wrong
     * form.
     */
    R7CommandActionRequestPositionUpdateLastKnown,
    R7CommandActionRequestPositionUpdate,
    R7CommandActionRequestTypeBatteryUpdate,
    R7CommandActionRequestShippingMode,
    R7CommandActionRequestActivation,
    R7CommandActionRequestBeep,
    R7CommandActionRequestFactoryReset,
    R7CommandActionRequestGeofenceCentre,
    R7CommandActionRequestGprsUpdate,
    R7CommandActionRequestCancelAlertMode,
    R7CommandActionRequestSelfTest,
    R7CommandActionRequestTypeToggleWatchState
}
