/*
 * Six connection states; Idle is declared first, so it has ordinal 0, and Connected has ordinal 5.
 */
package uk.vallaren.connect.type;

/**
 * Possible device connection states.
 */
public enum ConnectionState {
    R7ConnectionStateIdle,
    R7ConnectionStateOff,
    R7ConnectionStateReady,
    R7ConnectionStateDiscovering,
    R7ConnectionStateConnecting,
    R7ConnectionStateConnected
}
