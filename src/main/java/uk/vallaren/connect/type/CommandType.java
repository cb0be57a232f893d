/*
 * Nineteen command type constants, with Unknown first at ordinal 0 and GetLogIndex last at ordinal
 * 18; moving one changes the ordinal of every constant after it.
 */
package uk.vallaren.connect.type;

/**
 * Enumeration of device command types.
 */
public enum CommandType {
    R7CommandTypeUnknown,
    R7CommandTypeSendMessage,
    R7CommandTypeGetNextMessage,
    R7CommandTypeDeleteMessage,
    R7CommandTypeAcknowledgeMessageStatus,
    R7CommandTypeInternal,
    R7CommandTypeSendFileSegment,
    R7CommandTypePin,
    R7CommandTypeActionRequest,
    R7CommandTypeGenericAlert,
    R7CommandTypeSerialDump,
    R7CommandTypeSetGprsConfig,
    R7CommandTypeGetGprsConfig,
    R7CommandTypeTrackerStatus,
    R7CommandTypeSetParameter,
    R7CommandTypeGetParameter,
    R7CommandTypeGetLogSegment,
    R7CommandTypeGetLogListing,
    R7CommandTypeGetLogIndex
}
