/*
 * Immutable snapshot of one voice call: its participants, permission and mute flags and last
 * invite result, plus a hand-built JSON form. Every construction replaces null strings with empty
 * ones, removes duplicate participants by case-insensitive uid, and clamps the participant count
 * and the revision. The with methods return new instances. Those that change state, participants,
 * mute or media flags go through transition, which can only keep or clear the two permission
 * flags. The sound owner and invite methods copy every flag unchanged.
 */
package com.lornevex.android.apps.lifering.voicecall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class VoiceCallState {
    /**
     * Immutable participant entry; null strings become empty, and the session value is kept as
     * given.
     */
    public static final class Participant {
        private final String uid;
        private final String displayName;
        private final String state;
        private final int mumbleSession;

        public Participant(String uid, String displayName, String state,
                           int mumbleSession) {
            this.uid = orEmpty(uid);
            this.displayName = orEmpty(displayName);
            this.state = orEmpty(state);
            this.mumbleSession = mumbleSession;
        }

        /**
         * Used when a call's list is built, so each call holds its own Participant instances.
         */
        private Participant copy() {
            return new Participant(uid, displayName, state, mumbleSession);
        }

        public String getUid() {
            return uid;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getState() {
            return state;
        }

        public int getMumbleSession() {
            return mumbleSession;
        }
    }

    private final String callId;
    private final String direction;
    private final String state;
    private final String kind;
    private final String organizerUid;
    private final List<Participant> participants;
    private final long membershipGeneration;
    /**
     * Never below the number of participants actually held.
     */
    private final int reportedParticipantCount;
    private final long startedAt;
    private final long expiresAt;
    private final boolean localMuted;
    private final boolean pttReceiveMuted;
    private final boolean mediaReady;
    private final boolean canAddParticipants;
    private final boolean canEndForEveryone;
    private final String soundOwner;
    private final String inviteUid;
    private final String inviteReason;
    /**
     * Zero or above; negative values passed in are clamped to 0.
     */
    private final long revision;

    public VoiceCallState(String callId, String direction, String state, String kind,
                          String organizerUid, List<Participant> participants,
                          long membershipGeneration, int reportedParticipantCount,
                          long startedAt, long expiresAt, boolean localMuted,
                          boolean pttReceiveMuted, boolean mediaReady,
                          boolean canAddParticipants, boolean canEndForEveryone,
                          String soundOwner) {
        // Public construction always starts with an empty invite uid and reason and a revision of
        // 0.
        this(callId, direction, state, kind, organizerUid, participants,
            membershipGeneration, reportedParticipantCount, startedAt, expiresAt,
            localMuted, pttReceiveMuted, mediaReady, canAddParticipants,
            canEndForEveryone, soundOwner, "", "", 0);
    }

    private VoiceCallState(String callId, String direction, String state, String kind,
                           String organizerUid, List<Participant> participants,
                           long membershipGeneration, int reportedParticipantCount,
                           long startedAt, long expiresAt, boolean localMuted,
                           boolean pttReceiveMuted, boolean mediaReady,
                           boolean canAddParticipants, boolean canEndForEveryone,
                           String soundOwner, String inviteUid,
                           String inviteReason, long revision) {
        this.callId = orEmpty(callId);
        this.direction = orEmpty(direction);
        this.state = orEmpty(state);
        this.kind = orEmpty(kind);
        this.organizerUid = orEmpty(organizerUid);
        this.participants = normalizeParticipants(participants);
        this.membershipGeneration = membershipGeneration;
        // Example: three distinct participants with a reported count of 1 give 3, and with a
        // reported count of 10 they give 10.
        this.reportedParticipantCount =
            Math.max(this.participants.size(), reportedParticipantCount);
        this.startedAt = startedAt;
        this.expiresAt = expiresAt;
        this.localMuted = localMuted;
        this.pttReceiveMuted = pttReceiveMuted;
        this.mediaReady = mediaReady;
        this.canAddParticipants = canAddParticipants;
        this.canEndForEveryone = canEndForEveryone;
        this.soundOwner = orEmpty(soundOwner);
        this.inviteUid = orEmpty(inviteUid);
        this.inviteReason = orEmpty(inviteReason);
        this.revision = Math.max(0, revision);
    }

    public VoiceCallState withParticipants(List<Participant> participants,
                                           long membershipGeneration,
                                           boolean mediaReady) {
        // Changing participants also goes through transition, so the permission flags are checked
        // again against the current state.
        return transition(state, participants, membershipGeneration, localMuted,
            pttReceiveMuted, mediaReady);
    }

    public VoiceCallState withLocalMuted(boolean localMuted) {
        // Even a mute change checks the permissions again. On an incoming call in the ringing
        // state, canAddParticipants becomes false here.
        return transition(state, participants, membershipGeneration,
            localMuted, pttReceiveMuted, mediaReady);
    }

    public VoiceCallState withPttReceiveMuted(boolean pttReceiveMuted) {
        return transition(state, participants, membershipGeneration,
            localMuted, pttReceiveMuted, mediaReady);
    }

    public VoiceCallState withState(String newState) {
        return transition(newState, participants, membershipGeneration,
            localMuted, pttReceiveMuted, mediaReady);
    }

    public VoiceCallState withMediaReady(boolean mediaReady) {
        return transition(state, participants, membershipGeneration,
            localMuted, pttReceiveMuted, mediaReady);
    }

    private VoiceCallState transition(String nextState, List<Participant> nextParticipants,
            long nextGeneration, boolean nextLocalMuted, boolean nextPttReceiveMuted,
            boolean nextMediaReady) {
        // Adding participants stays allowed only in the active state, or while an outgoing call is
        // connecting or ringing. Ending for everyone stays allowed only in the active state of a
        // group call.
        boolean participantCommand = "active".equals(nextState)
            || ("connecting".equals(nextState) && "outgoing".equals(direction))
            || ("ringing".equals(nextState) && "outgoing".equals(direction));
        boolean groupCommand = "active".equals(nextState) && "group".equals(kind);
        // Each flag is ANDed with its current value, so a flag cleared by one transition stays
        // false. An outgoing call moved to ended and then back to active no longer allows adding
        // participants. The reported count is carried over and raised by the constructor if the
        // new list is longer.
        return new VoiceCallState(callId, direction, nextState, kind, organizerUid,
            nextParticipants,
            nextGeneration, reportedParticipantCount, startedAt, expiresAt,
            nextLocalMuted, nextPttReceiveMuted, nextMediaReady,
            canAddParticipants && participantCommand,
            canEndForEveryone && groupCommand, soundOwner,
            inviteUid, inviteReason, revision);
    }

    public VoiceCallState withSoundOwner(String newSoundOwner) {
        // Skips transition, so the permission flags are copied as they are, whatever the state.
        return new VoiceCallState(callId, direction, state, kind, organizerUid,
            participants, membershipGeneration, reportedParticipantCount,
            startedAt, expiresAt, localMuted, pttReceiveMuted,
            mediaReady, canAddParticipants, canEndForEveryone, newSoundOwner,
            inviteUid, inviteReason, revision);
    }

    /** Returns a copy carrying the given invite result and revision. */
    public VoiceCallState withInviteResult(String invitedUid, String reason, long serverRevision) {
        // In the constructor, a null uid or reason becomes an empty string and a negative revision
        // becomes 0.
        return new VoiceCallState(callId, direction, state, kind, organizerUid,
            participants, membershipGeneration, reportedParticipantCount,
            startedAt, expiresAt, localMuted, pttReceiveMuted,
            mediaReady, canAddParticipants, canEndForEveryone, soundOwner,
            invitedUid, reason, serverRevision);
    }

    public VoiceCallState clearInvite() {
        // Gives the same invite fields as public construction: empty uid and reason, and revision
        // 0.
        return withInviteResult("", "", 0);
    }

    public String toJson() {
        // The initial capacity is only a sizing hint; the builder grows as needed.
        StringBuilder out = new StringBuilder(384);
        out.append('{');
        appendField(out, "callId", callId).append(',');
        appendField(out, "direction", direction).append(',');
        appendField(out, "state", state).append(',');
        appendField(out, "kind", kind).append(',');
        appendField(out, "organizerUid", organizerUid).append(',');
        // Participants are written in list order, which after normalization is the order in which
        // each uid was first seen.
        out.append("\"participants\":[");
        for (int i = 0; i < participants.size(); i++) {
            if (i > 0) out.append(',');
            Participant p = participants.get(i);
            out.append('{');
            appendField(out, "uid", p.uid).append(',');
            appendField(out, "displayName", p.displayName).append(',');
            appendField(out, "state", p.state).append(',');
            out.append("\"mumbleSession\":").append(p.mumbleSession);
            out.append('}');
        }
        out.append("],");
        // Numbers and booleans are written without quotes; every string field goes through
        // appendField and is quoted and escaped.
        out.append("\"membershipGeneration\":").append(membershipGeneration).append(',');
        out.append("\"reportedParticipantCount\":")
            .append(reportedParticipantCount).append(',');
        out.append("\"startedAt\":").append(startedAt).append(',');
        out.append("\"expiresAt\":").append(expiresAt).append(',');
        out.append("\"localMuted\":").append(localMuted).append(',');
        out.append("\"pttReceiveMuted\":").append(pttReceiveMuted).append(',');
        out.append("\"mediaReady\":").append(mediaReady).append(',');
        out.append("\"canAddParticipants\":")
            .append(canAddParticipants).append(',');
        out.append("\"canEndForEveryone\":")
            .append(canEndForEveryone).append(',');
        appendField(out, "soundOwner", soundOwner).append(',');
        // The invite uid, reason and revision are nested in their own inviteResult object.
        out.append("\"inviteResult\":{");
        appendField(out, "uid", inviteUid).append(',');
        appendField(out, "reason", inviteReason).append(',');
        out.append("\"revision\":").append(revision);
        out.append('}');
        return out.append('}').toString();
    }

    public String getCallId() { return callId; }
    public String getDirection() { return direction; }
    public String getState() { return state; }
    public String getKind() { return kind; }
    public String getOrganizerUid() { return organizerUid; }
    /**
     * The returned list is unmodifiable.
     */
    public List<Participant> getParticipants() { return participants; }
    /** A participant is matched by uid, ignoring case, as the session matches users. */
    public boolean hasParticipant(String uid) {
        // A null uid matches no participant, since equalsIgnoreCase returns false for null.
        for (Participant participant : participants) {
            if (participant.getUid().equalsIgnoreCase(uid)) return true;
        }
        return false;
    }
    public long getMembershipGeneration() { return membershipGeneration; }
    public int getReportedParticipantCount() {
        return reportedParticipantCount;
    }
    public long getStartedAt() { return startedAt; }
    public long getExpiresAt() { return expiresAt; }
    public boolean getLocalMuted() { return localMuted; }
    public boolean getPttReceiveMuted() { return pttReceiveMuted; }
    public boolean getMediaReady() { return mediaReady; }
    public boolean getCanAddParticipants() { return canAddParticipants; }
    public boolean getCanEndForEveryone() { return canEndForEveryone; }
    public String getSoundOwner() { return soundOwner; }
    public String getInviteUid() { return inviteUid; }
    public String getInviteReason() { return inviteReason; }
    public long getRevision() { return revision; }

    private static List<Participant> normalizeParticipants(List<Participant> input) {
        // An insertion-ordered map keyed by the lower-cased uid keeps the first entry for each uid
        // in its original order. Example: uids "A1", "a1", "" and "B2" give two participants, "A1"
        // and "B2".
        Map<String, Participant> byUid = new LinkedHashMap<String, Participant>();
        if (input != null) {
            for (Participant participant : input) {
                if (participant == null || participant.uid.isEmpty()) continue;
                String key = participant.uid.toLowerCase(Locale.US);
                if (!byUid.containsKey(key)) byUid.put(key, participant.copy());
            }
        }
        return Collections.unmodifiableList(
            new ArrayList<Participant>(byUid.values()));
    }

    private static StringBuilder appendField(StringBuilder out, String name, String value) {
        // Writes "name":"value" and returns the builder, so callers can chain the separator.
        out.append('"').append(name).append("\":\"");
        appendEscaped(out, value);
        return out.append('"');
    }

    private static void appendEscaped(StringBuilder out, String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The quote, the backslash and the five named control characters get short escapes.
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format(Locale.US, "\\u%04x", (int) c));
                    else out.append(c);
            }
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
