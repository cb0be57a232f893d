/*
 * Declares the call lifecycle callbacks that CallHistoryStore implements to build its history from
 * calls in progress, ended calls, status changes and failed outgoing attempts.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;

/// CallHistoryObserver: receives call lifecycle events for the call history.
public interface CallHistoryObserver
{
    /// Called when a call's state changes.
    void onCallUpdated(VoiceCallState call, long timestamp);

    /// Called when a call ends (with the given reason).
    void onCallEnded(VoiceCallState call, String reason, long timestamp);

    /// Called when call status changes.
    void onCallStatusChanged(String callId, String status);

    /// Called when a local outgoing call failed.
    void onOutgoingCallFailed(String peerId, String peerName, long timestamp);

    /**
     * Interface fields are implicitly public static final, so initialize runs once when the
     * interface is initialized; the anonymous no-op instance it builds is not kept, and the field
     * is always true.
     */
    boolean initialized = initialize();

    /// Creates a no-op observer when the interface is initialized.
    static boolean initialize()
    {
        new CallHistoryObserver() {
            @Override
            public void onCallUpdated(final VoiceCallState call, final long timestamp) {}

            @Override
            public void onCallEnded(final VoiceCallState call, final String reason, final long timestamp) {}

            @Override
            public void onCallStatusChanged(final String callId, final String status) {}

            @Override
            public void onOutgoingCallFailed(final String peerId, final String peerName, final long timestamp) {}
        };
        return true;
    }
}
