/*
 * Turns call id and status pairs into at most one CONNECTED or BUSY event per call id, and into
 * ENDED when a blank id follows a connected call.
 */
package com.lornevex.android.apps.lifering.voicecall;

/** 同一 callId 内で重複した状態遷移を抑止する。 */
public final class CallStatusParser {

    public enum Transition {
        NONE,
        CONNECTED,
        ENDED,
        BUSY
    }

    private String callId = "";
    private boolean seen;
    private boolean connected;
    private boolean busy;

    /**
     * Forgets the tracked call and returns ENDED only if it was connected, so a second blank id in
     * a row yields NONE.
     */
    public synchronized Transition consumeTransition() {
        if (!seen) {
            return Transition.NONE;
        }
        boolean wasConnected = connected;
        callId = "";
        connected = false;
        busy = false;
        seen = false;
        return wasConnected ? Transition.ENDED : Transition.NONE;
    }

    public synchronized Transition parse(String nativeId, String status) {
        String value = nativeId == null ? "" : nativeId.trim();
        String state = status == null ? "" : status.trim();
        if (value.length() == 0) {
            return consumeTransition();
        }
        // A new id starts fresh, so its first "active" reports CONNECTED.
        if (!value.equals(callId)) {
            callId = value;
            connected = false;
            busy = false;
        }
        seen = true;
        if ("active".equals(state) && !connected) {
            connected = true;
            return Transition.CONNECTED;
        }
        // busy clears connected, so a later "active" for the same id reports CONNECTED again;
        // statuses are trimmed but compared case-sensitively.
        if ("busy".equals(state) && !busy) {
            connected = false;
            busy = true;
            return Transition.BUSY;
        }
        return Transition.NONE;
    }
}
