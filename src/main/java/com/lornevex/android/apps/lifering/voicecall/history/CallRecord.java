/*
 * Holds one call-history entry as an immutable value. Every string field is stored non-null, and
 * participants are deduplicated by normalized key into an unmodifiable list. The participant count
 * is never below that list's size. Changes go through withRoute and withSeen, which rebuild the
 * whole record via copyWith and the constructor, so the same normalization runs again. The nested
 * Participant carries a trimmed key and name plus a raw state string.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class CallRecord {
    private final int version;
    private final String peerId;
    private final String callId;
    private final String ownerId;
    private final String direction;
    private final String route;
    private final String groupId;
    private final List<Participant> participants;
    /**
     * Never smaller than the deduplicated participant list: a list of 2 with a passed count of 5
     * keeps 5, while a passed count of 0 becomes 2.
     */
    private final int participantCount;
    private final long startTime;
    private final long connectTime;
    private final long endTime;
    private final String status;
    private final String reason;
    private final boolean seen;

    /**
     * Null strings become empty strings, so getters never return null, and the participant list is
     * rebuilt from copies, so later changes to the caller's list do not reach this record.
     */
    public CallRecord(int version, String peerId, String callId, String ownerId, String direction, String route, String groupId, List<Participant> participants, int participantCount, long startTime, long connectTime, long endTime, String status, String reason, boolean seen) {
        this.version = version;
        this.peerId = nullToEmpty(peerId);
        this.callId = nullToEmpty(callId);
        this.ownerId = nullToEmpty(ownerId);
        this.direction = nullToEmpty(direction);
        this.route = nullToEmpty(route);
        this.groupId = nullToEmpty(groupId);
        this.participants = dedupeParticipants(participants);
        this.participantCount = Math.max(this.participants.size(), participantCount);
        this.startTime = startTime;
        this.connectTime = connectTime;
        this.endTime = endTime;
        this.status = nullToEmpty(status);
        this.reason = nullToEmpty(reason);
        this.seen = seen;
    }

    /**
     * Passes the already deduplicated participants back through the constructor, which copies each
     * Participant again and recomputes participantCount as the same maximum, so only route and
     * seen differ.
     */
    private CallRecord copyWith(String route, boolean seen) {
        return new CallRecord(
                this.version,
                this.peerId,
                this.callId,
                this.ownerId,
                this.direction,
                route,
                this.groupId,
                this.participants,
                this.participantCount,
                this.startTime,
                this.connectTime,
                this.endTime,
                this.status,
                this.reason,
                seen
        );
    }

    /**
     * Skips null participants and empty keys, then keeps the first participant per trimmed,
     * lower-cased key in input order; keys "Ann" and "ann" collapse to the first, which keeps its
     * casing. Null input yields an empty unmodifiable list.
     */
    private static List<Participant> dedupeParticipants(List<Participant> participants) {
        LinkedHashMap<String, Participant> byKey = new LinkedHashMap<>();
        if (participants != null) {
            for (Participant participant : participants) {
                if (participant == null || participant.getKey().isEmpty()) {
                    continue;
                }
                String key = normalizeKey(participant.getKey());
                if (!byKey.containsKey(key)) {
                    byKey.put(key, participant.copy());
                }
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(byKey.values()));
    }

    static String normalizeKey(String value) {
        // Lower-casing with Locale.US keeps the result independent of the device locale.
        return nullToEmpty(value).trim().toLowerCase(Locale.US);
    }

    static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public CallRecord withRoute(String route) {
        return copyWith(route, this.seen);
    }

    public CallRecord withSeen(boolean seen) {
        return copyWith(this.route, seen);
    }

    public String getCallId() {
        return this.callId;
    }

    public long getConnectTime() {
        return this.connectTime;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public String getDirection() {
        return this.direction;
    }

    /**
     * Counts only from connectTime: returns 0 when the call never connected (connectTime 0 or
     * less) or endTime precedes it; connect 1000 and end 4500 give 3500, in the stored times'
     * unit.
     */
    public long getDuration() {
        long connectedAt = this.connectTime;
        if (connectedAt > 0 && this.endTime >= connectedAt) {
            return this.endTime - connectedAt;
        }
        return 0;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public String getRoute() {
        return this.route;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getStatus() {
        return this.status;
    }

    public List<Participant> getParticipants() {
        return this.participants;
    }

    public String getOwnerId() {
        return this.ownerId;
    }

    public String getPeerId() {
        return this.peerId;
    }

    public int getParticipantCount() {
        return this.participantCount;
    }

    public int getVersion() {
        return this.version;
    }

    public String getReason() {
        return this.reason;
    }

    public boolean isSeen() {
        return this.seen;
    }

    /**
     * Key and name are trimmed on construction while state is kept as given; the key alone decides
     * identity in CallRecord's deduplication.
     */
    public static final class Participant {
        private final String key;
        private final String name;
        private final String state;

        public Participant(String key, String name, String state) {
            this.key = nullToEmpty(key).trim();
            this.name = nullToEmpty(name).trim();
            this.state = nullToEmpty(state);
        }

        private Participant copy() {
            return new Participant(this.key, this.name, this.state);
        }

        public String getName() {
            return this.name;
        }

        public String getState() {
            return this.state;
        }

        public String getKey() {
            return this.key;
        }
    }
}
