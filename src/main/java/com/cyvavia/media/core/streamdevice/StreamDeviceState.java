package com.cyvavia.media.core.streamdevice;

/**
 * Defines the possible states of a StreamDevice
 */
public enum StreamDeviceState {
    /**
     * Every StreamDevice starts in CLOSED; open() accepts no other state.
     */
    CLOSED,
    CLOSING,
    DISCONNECTED,
    OPENED,
    OPENING,
    PAUSED,
    PAUSING,
    STREAMING
}
