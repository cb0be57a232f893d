package uk.vallaren.connect.type;

/**
 * Possible device lock states.
 */
public enum LockState {
    /**
     * Unknown is last at ordinal 3, whereas in ActivationState it comes first.
     */
    R7LockStateUnlocked,
    R7LockStateLocked,
    R7LockStateIncorrectPin,
    R7LockStateUnknown
}
