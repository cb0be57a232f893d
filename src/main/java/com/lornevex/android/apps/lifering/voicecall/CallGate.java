/*
 * Serializes call operations on this object's monitor: an owning Ticket from acquire or
 * acquireClosing makes other threads wait until that ticket is released. nextToken arms a numbered
 * token that isCurrent and startArbitrated must match, and every token and start method refuses
 * while a ticket is held or closing is set. start sets started, retained and pending,
 * startArbitrated hands pending to the Arbiter, and the owning release clears all three and wakes
 * waiters.
 */
package com.lornevex.android.apps.lifering.voicecall;

/**
 * 通話操作の ownership を同じ monitor で直列化する。
 *
 * <p>同じスレッドからの再入では、解放処理だけを行う入れ子の {@link Ticket} を返す。</p>
 */
public final class CallGate {

    /**
     * Holds the gate's started and retained flags as they were when the ticket was issued;
     * ticketId ties it to one acquisition, and only an owning ticket ends that acquisition on
     * release.
     */
    public static final class Ticket {
        private final long ticketId;
        private final boolean started;
        private final boolean retained;
        private final boolean owning;

        private Ticket(long ticketId, boolean started, boolean retained, boolean owning) {
            this.ticketId = ticketId;
            this.started = started;
            this.retained = retained;
            this.owning = owning;
        }

        public boolean isRetained() {
            return retained;
        }

        public boolean isStarted() {
            return started;
        }
    }

    public enum ArbitrationResult {
        REJECTED,
        STARTED_LEGACY,
        STARTED_WITH_ARBITER
    }

    /** gate lock 内で同期的に呼ばれる判定。 */
    public interface Arbiter {
        /**
         * wasIdle is the pending flag, which is true after a successful start() until
         * startArbitrated gets a non-rejected result or an owning release clears it.
         */
        ArbitrationResult arbitrate(boolean wasIdle);
    }

    /**
     * Feeds token values and is also advanced by each resetState; e.g. nextToken at counter 3
     * returns 4, reset moves counter to 5, and the next token is 6, so 4 never matches again.
     */
    private long counter;
    private long token;
    private long ticketSeq;
    private long activeTicketId;
    private Thread owner;
    private Ticket current;
    private boolean armed;
    private boolean closing;
    private boolean inProgress;
    private boolean started;
    private boolean retained;
    private boolean pending;

    public CallGate() {
    }

    /**
     * An interrupt does not end the wait; it is recorded and raised again on the thread once
     * inProgress is false.
     */
    private void waitWhileBusy() {
        boolean interrupted = false;
        while (inProgress) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private Ticket acquireTicket() {
        resetState();
        inProgress = true;
        activeTicketId = ++ticketSeq;
        owner = Thread.currentThread();
        current = new Ticket(activeTicketId, started, retained, true);
        return current;
    }

    private void resetState() {
        armed = false;
        token = 0L;
        ++counter;
    }

    private Ticket nestedTicket() {
        return new Ticket(activeTicketId, started, retained, false);
    }

    /**
     * The owning thread gets a non-owning ticket here because waiting would never end, since only
     * its own release clears inProgress.
     */
    public synchronized Ticket acquire() {
        if (inProgress && owner == Thread.currentThread()) {
            return nestedTicket();
        }
        waitWhileBusy();
        return acquireTicket();
    }

    public synchronized void release(Ticket ticket, Runnable releaseAction) {
        // A ticket from an earlier acquisition, or a second release of the same one, finds a
        // different id or no acquisition and is ignored without running releaseAction.
        if (ticket == null || !inProgress || ticket.ticketId != activeTicketId) {
            return;
        }
        if (!ticket.owning) {
            if (releaseAction != null) {
                releaseAction.run();
            }
            return;
        }
        try {
            if (releaseAction != null) {
                releaseAction.run();
            }
        } finally {
            started = false;
            retained = false;
            pending = false;
            inProgress = false;
            activeTicketId = 0L;
            owner = null;
            current = null;
            notifyAll();
        }
    }

    public synchronized boolean isCurrent(long token) {
        return !closing && !inProgress && armed && token != 0L && token == this.token;
    }

    public synchronized boolean startArbitrated(long token, Arbiter arbiter) {
        if (arbiter == null || closing || inProgress || !armed || token == 0L || token != this.token) {
            return false;
        }
        ArbitrationResult result = arbiter.arbitrate(pending);
        // Null counts as rejection; resetState disarms and zeroes the token, so the same token
        // cannot be tried again.
        if (result == null || result == ArbitrationResult.REJECTED) {
            resetState();
            return false;
        }
        // STARTED_LEGACY also returns true but leaves started as it was.
        if (result == ArbitrationResult.STARTED_WITH_ARBITER) {
            started = true;
        }
        pending = false;
        return true;
    }

    public synchronized boolean start(boolean removeTokenAfterStart, Runnable startAction) {
        if (startAction == null || closing || inProgress || !armed || started) {
            return false;
        }
        // The action runs under the monitor before any flag changes, so if it throws the flags
        // stay as they were.
        startAction.run();
        started = true;
        retained = removeTokenAfterStart;
        pending = true;
        return true;
    }

    public synchronized long nextToken() {
        if (closing || inProgress) {
            return 0L;
        }
        armed = true;
        token = ++counter;
        return token;
    }

    /**
     * Waits for the gate to be free but takes no ticket; the action runs while the monitor is
     * held, and passing false reopens the gate without disarming it.
     */
    public synchronized void beginExclusive(boolean closingValue, Runnable action) {
        waitWhileBusy();
        closing = closingValue;
        if (closingValue) {
            resetState();
        }
        if (action != null) {
            action.run();
        }
    }

    public synchronized Ticket acquireClosing() {
        // Closing is set before waiting, so token and start calls fail even while the current
        // holder finishes; release does not clear it, and only beginExclusive(false, ...) does.
        closing = true;
        if (inProgress && owner == Thread.currentThread()) {
            return nestedTicket();
        }
        waitWhileBusy();
        return acquireTicket();
    }

    public synchronized void reset() {
        resetState();
    }

    public synchronized boolean isRetained() {
        return retained;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isArmed() {
        return armed;
    }

    public synchronized boolean isClosing() {
        return closing;
    }
}
