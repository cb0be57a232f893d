package com.lornevex.android.apps.lifering.voicecall.history;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Calls back from the history: one person directly, or a group call with the chosen people (own
 * number left out, duplicates dropped, at most maxInvites).
 */
public final class CallStarter {

    public interface CallLookup {
        CallRecord findEntry(String number);
    }

    public interface CallDialer {
        boolean isBusy();

        boolean dial(String targetContactId);

        boolean dialWith(String targetContactId, List<String> groupIds);

        String getOwnNumber();
    }

    public static final class CallResult {
        private final boolean started;
        private final boolean reachedAll;
        private final String failureReason;

        private CallResult(boolean started, boolean reachedAll, String failureReason) {
            this.started = started;
            this.reachedAll = reachedAll;
            this.failureReason = failureReason;
        }

        static CallResult started(boolean reachedAll) {
            return new CallResult(true, reachedAll, null);
        }

        static CallResult failed(String reason) {
            return new CallResult(false, false, reason);
        }

        public boolean isStarted() {
            return started;
        }

        public boolean reachedAll() {
            return reachedAll;
        }

        public String getFailureReason() {
            return failureReason;
        }
    }

    private final String ownId;
    private final CallLookup lookup;
    private final CallAvailability.NameResolver resolver;
    private final CallDialer dialer;
    private final int maxInvites;

    public CallStarter(String ownId, CallLookup lookup, CallAvailability.NameResolver resolver, CallDialer dialer, int maxInvites) {
        this.ownId = ownId == null ? "" : ownId.trim();
        this.lookup = lookup;
        this.resolver = resolver;
        this.dialer = dialer;
        this.maxInvites = maxInvites;
    }

    /** Calls the peer of the history entry with this number. */
    public CallResult start(String number) {
        CallRecord record = lookup.findEntry(number);
        // The other person of the call is its first participant (the record's own id is not a person).
        String peer = record == null || record.getParticipants().isEmpty() ? "" : record.getParticipants().get(0).getKey().trim();
        if (peer.isEmpty()) {
            return CallResult.failed("unavailable");
        }
        if (dialer.isBusy()) {
            return CallResult.failed("busy");
        }
        return dialer.dial(peer) ? CallResult.started(true) : CallResult.failed("unavailable");
    }

    /** Starts a group call to the selected numbers; reachedAll is false when some were left out. */
    public CallResult startWithNumbers(String peerId, List<String> numbers) {
        if (dialer.isBusy()) {
            return CallResult.failed("busy");
        }
        Set<String> wanted = new LinkedHashSet<>();
        if (numbers != null) {
            for (String n : numbers) {
                String id = n == null ? "" : n.trim();
                if (!id.isEmpty() && !isOwn(id)) {
                    wanted.add(id);
                }
            }
        }
        if (wanted.isEmpty()) {
            return CallResult.failed("unavailable");
        }
        List<String> invite = new ArrayList<>(wanted);
        if (invite.size() > maxInvites) {
            invite = new ArrayList<>(invite.subList(0, maxInvites));
        }
        if (!dialer.dialWith(peerId, invite)) {
            return CallResult.failed(null);
        }
        return CallResult.started(invite.size() == wanted.size());
    }

    private boolean isOwn(String id) {
        String own = dialer.getOwnNumber();
        return id.equalsIgnoreCase(ownId) || (own != null && !own.isEmpty() && id.equalsIgnoreCase(own));
    }
}
