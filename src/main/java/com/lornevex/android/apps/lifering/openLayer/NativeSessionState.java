/*
 * Tracks the current native session and a generation counter that rises on each real change or
 * clear. Keys from scopedKey therefore differ after every session change; owner "map" at
 * generation 2 gives "map:native:2". Repeating the same session or clearing an empty one returns
 * false and leaves the counter alone.
 */
package com.lornevex.android.apps.lifering.openLayer;

public final class NativeSessionState {
    private String session;
    private long generation;

    public synchronized boolean clearSession() {
        if (session == null) {
            return false;
        }
        session = null;
        generation++;
        return true;
    }

    public synchronized boolean updateSession(String nextSession) {
        if (nextSession == null || nextSession.equals(session)) {
            return false;
        }
        session = nextSession;
        generation++;
        return true;
    }

    public synchronized String scopedKey(String ownerKey) {
        String owner = ownerKey == null ? "" : ownerKey;
        return owner + ":native:" + generation;
    }

    public synchronized boolean matchesSession(String candidate) {
        return session != null && session.equals(candidate);
    }
}
