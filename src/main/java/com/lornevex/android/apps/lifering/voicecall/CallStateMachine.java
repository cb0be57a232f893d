/*
 * Tracks one remote endpoint's reported status together with a short-lived active timer, and hands
 * out ids that decide which caller may act on that state. Callers take an id from nextId, feed
 * status updates through registerEndpoint, then query or end the call; describeStatus, tryEnd and
 * confirm first check that the id is current and that the endpoint and status match the last
 * registration, while tryRelease checks the id and asks the tracker to confirm the timer. The
 * timer is armed for 2000 ms when the tracker's transition asks for it and is cleared once its
 * deadline passes and the tracker confirms it. Every public method of the outer class is
 * synchronized on the instance; the nested CompactionGate is independent of that state and has no
 * locking.
 */
package com.lornevex.android.apps.lifering.voicecall;

public final class CallStateMachine {

    public enum ExpansionState {
        NONE,
        EXPANDED,
        COMPACT
    }

    /**
     * Carries only whether the tracker is dirty after a registration, as returned by
     * registerEndpoint.
     */
    public static final class ExpandResult {
        public final boolean expanded;

        private ExpandResult(boolean expanded) {
            this.expanded = expanded;
        }
    }

    /**
     * Generation number issued by CompactionGate.start plus the initial expansion state; callbacks
     * pass the number back so stale ones are ignored.
     */
    public static final class Token {
        public final long token;
        public final ExpansionState state;

        private Token(long token, ExpansionState state) {
            this.token = token;
            this.state = state;
        }
    }

    /**
     * Switches to COMPACT at most once per generation, and only after both a compact request and a
     * square size report (width equals height) while not pinned; start begins a generation, cancel
     * ends it, and callbacks carrying another generation return NONE.
     */
    public static final class CompactionGate {
        private long generation;
        private boolean pinned;
        private boolean finished;
        private boolean sizesMatch;
        private boolean requested;

        private ExpansionState decide() {
            // All three conditions must hold; e.g. a request before any size report returns NONE,
            // and a later onSizeChanged(gen, 300, 300) then yields COMPACT.
            if (pinned || !sizesMatch || !requested) {
                return ExpansionState.NONE;
            }
            // Latching finished makes every later callback in this generation return NONE, so
            // COMPACT is reported once.
            finished = true;
            return ExpansionState.COMPACT;
        }

        public ExpansionState requestCompact(long callbackGeneration) {
            if (callbackGeneration != generation || finished) {
                return ExpansionState.NONE;
            }
            requested = true;
            return decide();
        }

        public ExpansionState onSizeChanged(long callbackGeneration, int width, int height) {
            if (callbackGeneration != generation || finished) {
                return ExpansionState.NONE;
            }
            // Each size report overwrites the previous one, so a later non-square size undoes an
            // earlier match.
            sizesMatch = width == height;
            return decide();
        }

        /**
         * Resets all flags and bumps the generation, invalidating callbacks from the previous run;
         * a pinned start reports EXPANDED and cannot reach COMPACT before the next start.
         */
        public Token start(boolean shouldPin) {
            pinned = shouldPin;
            finished = false;
            sizesMatch = false;
            requested = false;
            generation++;
            return new Token(generation, shouldPin ? ExpansionState.EXPANDED : ExpansionState.NONE);
        }

        public void cancel() {
            // Incrementing the generation rejects callbacks holding the old token, and finished
            // blocks any further decision until the next start.
            generation++;
            finished = true;
        }
    }

    /**
     * Supplies dirty state, timer ids and end handling; every access to it happens inside a
     * synchronized method.
     */
    private final CallStateTracker store = new CallStateTracker();

    /**
     * Absolute time, on the same clock as the now arguments, when the active timer lapses; 0 when
     * no timer is armed.
     */
    private long deadline;
    /**
     * -1 marks that no timer is armed.
     */
    private long activeToken = -1L;
    private String remoteId;
    private String state;
    private String activeEndpoint;
    private long issueCounter;
    /**
     * 0 means no holder, since isCurrent rejects 0; ids from nextId start at 1.
     */
    private long currentId;

    public static final class ActiveStatus {
        public final boolean found;
        public final boolean persistent;
        public final boolean wasActive;
        public final long activeId;
        public final long remainingMs;

        private ActiveStatus(boolean found,
                             boolean persistent,
                             boolean wasActive,
                             long activeId,
                             long remainingMs) {
            this.found = found;
            this.persistent = persistent;
            this.wasActive = wasActive;
            this.activeId = activeId;
            this.remainingMs = remainingMs;
        }

        private static ActiveStatus idle(boolean persistent) {
            return new ActiveStatus(false, persistent, false, -1L, 0L);
        }
    }

    /**
     * Each call supersedes the previous id, so an older holder's later calls fail isCurrent.
     */
    public synchronized long nextId() {
        currentId = ++issueCounter;
        return currentId;
    }

    /**
     * Returns an idle result if the id is stale or the endpoint or status differ from the last
     * registration; otherwise it first expires a lapsed timer, then reports it. Example: an active
     * endpoint armed at now=1000 and queried at 1500 gives remainingMs 1500; queried at 3200 the
     * timer expires if the tracker confirms it, and wasActive is false.
     */
    public synchronized ActiveStatus describeStatus(long id, String endpoint, String status, long now) {
        if (!isCurrent(id) || !same(remoteId, endpoint) || !same(state, status)) {
            return ActiveStatus.idle(store.isDirty());
        }
        expireIfStale(now);
        boolean active = "active".equals(state)
                && same(activeEndpoint, endpoint)
                && activeToken != -1L;
        return new ActiveStatus(
                true,
                store.isDirty(),
                active,
                active ? activeToken : -1L,
                active ? Math.max(0L, deadline - now) : 0L);
    }

    public synchronized ExpandResult registerEndpoint(String endpointId, String status, long now) {
        // Endpoint and status are recorded before the tracker is consulted, so later matches
        // checks compare against this call's values even when no timer starts.
        remoteId = endpointId;
        state = status;
        CallStateTracker.Result result = store.transition(endpointId, status);
        if (result.shouldStartTimer) {
            activeEndpoint = endpointId;
            activeToken = result.timerId;
            // Timer window is 2000 ms from now, e.g. now=5000 sets deadline 7000.
            deadline = now + 2_000L;
        } else if (!"active".equals(status)) {
            // A non-active status with no timer request drops any armed timer; an active status
            // without a request keeps the existing one.
            reset();
        }
        // A timer armed just above has deadline now+2000 and survives this check, so only an older
        // timer can lapse here.
        expireIfStale(now);
        return new ExpandResult(store.isDirty());
    }

    private void reset() {
        activeEndpoint = null;
        activeToken = -1L;
        deadline = 0L;
    }

    /**
     * Null-aware equality: two nulls match, and null never matches a non-null string.
     */
    private static boolean same(String firstText, String secondText) {
        return firstText == null ? secondText == null : firstText.equals(secondText);
    }

    /**
     * Clears the current id only if the caller still holds it, so releasing a superseded id does
     * nothing.
     */
    public synchronized void release(long id) {
        if (currentId == id) currentId = 0L;
    }

    /**
     * Clears the timer only when the id is current and the tracker confirms the given endpoint and
     * timer id; the last registered status is not compared here.
     */
    public synchronized boolean tryRelease(long id, String endpointId, long timeoutId) {
        if (!isCurrent(id)) return false;
        if (!store.confirmTimer(endpointId, timeoutId)) return false;
        reset();
        return true;
    }

    private void expireIfStale(long now) {
        // Does nothing when no timer is armed or the deadline is still ahead; a deadline equal to
        // now counts as lapsed.
        if (activeToken == -1L || deadline > now) return;
        if (!store.confirmTimer(activeEndpoint, activeToken)) return;
        reset();
    }

    public synchronized boolean tryEnd(long id, String endpointId, String endpointState) {
        if (!isCurrent(id)) return false;
        if (!matches(endpointId, endpointState)) return false;
        // Returns true only when the tracker was dirty before markEnded and clean after it.
        boolean wasDirty = store.isDirty();
        store.markEnded();
        reset();
        return wasDirty && !store.isDirty();
    }

    public synchronized boolean matches(String endpointId, String endpointState) {
        return same(remoteId, endpointId) && same(state, endpointState);
    }

    public synchronized boolean isCurrent(long id) {
        // Id 0 is never current, so a released holder or a default id cannot pass.
        return id != 0L && id == currentId;
    }

    public synchronized boolean confirm(long id, String endpointId, String endpointState) {
        if (!isCurrent(id) || !matches(endpointId, endpointState)) return false;
        // Unlike tryEnd, reports success whenever the guards pass, regardless of the tracker's
        // dirty state.
        store.forceEnd();
        reset();
        return true;
    }

    public synchronized boolean isActiveCurrent(long id) {
        return isCurrent(id) && store.isDirty();
    }
}
