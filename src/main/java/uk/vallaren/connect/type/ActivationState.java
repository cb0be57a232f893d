/*
 * Five activation states in declaration order, with Unknown first at ordinal 0.
 */
package uk.vallaren.connect.type;

/**
 * Possible activation states.
 */
public enum ActivationState {
    R7ActivationStateUnknown,
    R7ActivationStatePending,
    R7ActivationStateActivating,
    R7ActivationStateActivated,
    R7ActivationStateError
}
