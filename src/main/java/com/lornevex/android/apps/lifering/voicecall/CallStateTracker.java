/*
 * Decides when an active-duration timer starts for a call, keyed by the observed call id so that a
 * repeated "active" report does not restart it. transition adopts a new id and resets the timer
 * and ended flag, except when an ending state arrives with a null id. It hands out timer ids from
 * generation, and confirmTimer, markEnded and forceEnd close the timer and set ended. The class
 * has no synchronization of its own.
 */
package com.lornevex.android.apps.lifering.voicecall;

/** active 経過計測は status の単なる再送では開始せず、観測 callId 単位で進める。 */
public final class CallStateTracker {

    public static final class Result {
        public final boolean shouldStartTimer;
        public final long timerId;

        private Result(boolean dirty, boolean shouldStartTimer, long timerId) {
            this.shouldStartTimer = shouldStartTimer;
            this.timerId = timerId;
        }
    }

    private String callId;
    private String state;
    private boolean timerActive;
    private boolean dirty;
    private boolean ended;
    private long timerId = -1L;
    private long generation;

    private static boolean isEndingState(String candidate) {
        return "ending".equals(candidate) || "ended".equals(candidate);
    }

    private boolean sameCallId(String candidate) {
        return callId == null ? candidate == null : callId.equals(candidate);
    }

    private void clearTimer() {
        if (timerActive) {
            generation++;
        }
        timerActive = false;
        timerId = -1L;
    }

    public Result transition(String nativeId, String nextState) {
        // callId なしで終了状態が届いた場合は、既存の callId 文脈を維持する。
        boolean staleCleanup = isEndingState(nextState) && nativeId == null
                && callId != null;
        if (!sameCallId(nativeId) && !staleCleanup) {
            callId = nativeId;
            clearTimer();
            dirty = true;
            ended = false;
        }
        boolean wasActive = "active".equals(state);
        boolean isActive = "active".equals(nextState);
        if (!isActive) {
            boolean recordWasDirty = dirty;
            if (!isEndingState(nextState)) {
                dirty = true;
            }
            // Example: after confirmTimer, a move to "held" clears the timer and resets ended, so
            // a later "active" starts timing again.
            if (wasActive) {
                clearTimer();
                // 直前まで dirty でなく、終了状態でもなければ再計測を許可する。
                if (!recordWasDirty && !isEndingState(nextState)) {
                    ended = false;
                }
            }
        }
        state = nextState;

        // Example: on a fresh tracker the first "active" gets timer id 1, and a repeated "active"
        // sees timerActive and returns shouldStartTimer false with timerId -1.
        boolean startTimer = isActive && !ended && !timerActive;
        long startedTimerId = -1L;
        if (startTimer) {
            timerActive = true;
            startedTimerId = ++generation;
            timerId = startedTimerId;
        }
        return new Result(dirty, startTimer, startedTimerId);
    }

    public void markEnded() {
        // Ignored unless the state is "active"; afterwards no "active" report starts a timer until
        // ended is reset.
        if (!"active".equals(state)) {
            return;
        }
        dirty = false;
        clearTimer();
        ended = true;
    }

    public boolean confirmTimer(String nativeId, long confirmedTimerId) {
        // Succeeds only for the latest timer id of the same call while it is still active; a stale
        // or repeated confirmation returns false.
        if (!sameCallId(nativeId) || !"active".equals(state)
                || !timerActive || timerId != confirmedTimerId || ended) {
            return false;
        }
        dirty = false;
        clearTimer();
        ended = true;
        return true;
    }

    /**
     * Unlike markEnded, this applies in any state and leaves dirty set.
     */
    public void forceEnd() {
        dirty = true;
        clearTimer();
        ended = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
