/*
 * Ten message states: six non-error states at ordinals 0 to 5, then four error constants at
 * ordinals 6 to 9, ending with the general Error.
 */
package uk.vallaren.connect.type;

/**
 * Possible message states.
 */
public enum MessageStatus {
    R7MessageStatusPending,
    R7MessageStatusReceivedByDevice,
    R7MessageStatusQueuedForTransmission,
    R7MessageStatusTransmitting,
    R7MessageStatusTransmitted,
    R7MessageStatusReceived,
    R7MessageStatusErrorToolong,
    R7MessageStatusErrorNoCredit,
    R7MessageStatusErrorCapability,
    R7MessageStatusError
}
