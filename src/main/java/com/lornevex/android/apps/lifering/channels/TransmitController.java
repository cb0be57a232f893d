/*
 * Runs at most one transmit session through a TransmitBackend, keyed by the trimmed, lower-cased
 * channel name. start acquires capture, resets any current session, saves the backend's mode,
 * prepares a new session and switches the mode to it. resetSession undoes this in reverse and
 * restores the saved mode. Backend exceptions during reset are swallowed, and the fields are
 * cleared first.
 */
package com.lornevex.android.apps.lifering.channels;

import java.util.Locale;

/** Tracks the active transmit session and restores the previous mode when it ends. */
public final class TransmitController {
    public interface TransmitBackend {
        int currentMode();
        boolean beginCapture(String name);
        int prepareSession(String name);
        void commitSession();
        void setMode(int mode);
        void stopSession();
        void releaseSession(int session);
    }

    private final TransmitBackend backend;
    private String channelName = "";
    private String channelKey = "";
    /**
     * Mode read before setMode, restored by resetSession.
     */
    private int previousMode;
    /**
     * Positive id from prepareSession; 0 means no session.
     */
    private int activeSession;
    /**
     * Set only after setMode and commitSession both succeed; it decides whether reset calls
     * stopSession.
     */
    private boolean started;

    public TransmitController(TransmitBackend backend) {
        if (backend == null) throw new IllegalArgumentException("backend is required");
        this.backend = backend;
    }

    public synchronized boolean start(String name) {
        String requested = name != null ? name.trim() : "";
        String key = normalizeName(requested);
        if (key.length() == 0) return false;
        // The same channel, in any case or spacing, returns true without touching the backend.
        if (key.equals(channelKey)) return true;
        // Capture is acquired before the current session is reset, so a refused capture leaves
        // that session running.
        if (!backend.beginCapture(requested)) return false;
        if (channelKey.length() > 0) resetSession("replaced");

        // Read after the reset, so it is the mode restored from any replaced session.
        int previous = backend.currentMode();
        int session = backend.prepareSession(requested);
        // On failure no session remains: the old one was already reset and nothing new is
        // recorded.
        if (session <= 0) return false;

        previousMode = previous;
        activeSession = session;
        channelName = requested;
        channelKey = key;
        try {
            // The session id itself is passed as the mode.
            backend.setMode(activeSession);
            backend.commitSession();
            started = true;
            return true;
        } catch (RuntimeException ignored) {
            // The fields are already set, so the reset releases the session and restores
            // previousMode; started is still false, so stopSession is not called.
            resetSession("start-failed");
            return false;
        }
    }

    public synchronized boolean stopIfCurrent(String name, String reason) {
        String key = normalizeName(name);
        // Stops only when the normalized name matches the current channel; an empty name never
        // matches.
        if (!key.equals(channelKey) || channelKey.length() == 0) return false;
        return resetSession(reason);
    }

    public synchronized boolean stop(String reason) {
        return resetSession(reason);
    }

    public synchronized String getChannelName() {
        return channelName;
    }

    private boolean resetSession(String reason) {
        // With no active session this returns false and leaves the backend untouched.
        if (channelKey.length() == 0) return false;
        boolean wasStarted = started;
        int session = activeSession;
        int previous = previousMode;
        // Fields are cleared before the backend calls, so the controller is idle even if those
        // calls throw.
        channelName = "";
        channelKey = "";
        previousMode = 0;
        activeSession = 0;
        started = false;

        if (wasStarted) {
            try { backend.stopSession(); } catch (RuntimeException ignored) {}
        }
        if (session > 0) {
            try { backend.releaseSession(session); } catch (RuntimeException ignored) {}
        }
        try { backend.setMode(previous); } catch (RuntimeException ignored) {}
        return true;
    }

    private static String normalizeName(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.US);
    }
}
