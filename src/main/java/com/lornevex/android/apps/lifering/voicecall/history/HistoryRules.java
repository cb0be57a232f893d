/*
 * Holds the rules that build, update and check call history: buildDraft starts a CallHistoryRecord
 * from a VoiceCallState, applySnapshot merges later states into it, and buildRecord turns the
 * finished draft into a CallRecord with a derived outcome. Uids are compared after trimming and
 * lowercasing, and the local user is left out when remote participants are counted or listed.
 * Membership generations, state ranks and reported counts only grow, and participant dispositions
 * never drop to a lower rank. In these methods a kind or route is only ever switched to "group",
 * once more than two participants are reported or more than one remote uid is known.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HistoryRules {
    /**
     * Counts distinct normalized uids other than empty ones and the local user; for example uids
     * "A", "a " and "B" with local "b" give 1.
     */
    static int countOtherParticipants(List<CallRecord.Participant> participants, String localUid) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        String local = normalizeUid(localUid);
        if (participants != null) {
            for (CallRecord.Participant participant : participants) {
                String uid = normalizeUid(participant.getKey());
                if (!uid.isEmpty() && !uid.equals(local)) result.put(uid, true);
            }
        }
        return result.size();
    }

    /**
     * The kind is "group" only when the state says so; applySnapshot then merges the first
     * snapshot, and it alone may later promote the kind by counting participants.
     */
    static CallHistoryRecord buildDraft(VoiceCallState state, String profileKey, String selfUid,
            String recordId, long now) {
        CallHistoryRecord draft = new CallHistoryRecord();
        draft.recordId = orEmpty(recordId);
        draft.callId = state.getCallId();
        draft.profileKey = orEmpty(profileKey);
        draft.direction = state.getDirection();
        draft.kind = "group".equals(state.getKind()) ? "group" : "direct";
        draft.organizerUid = state.getOrganizerUid();
        draft.selfUid = orEmpty(selfUid);
        draft.createdAt = now;
        applySnapshot(state, draft, now);
        return draft;
    }

    /**
     * The local user is dropped from the participant list by normalized uid, the record is always
     * schema version 1, and seen is false only when the derived outcome is "missed".
     */
    static CallRecord buildRecord(CallHistoryRecord draft, String disconnectReason, long endedAt) {
        String reason = orEmpty(disconnectReason);
        List<CallRecord.Participant> participants = new ArrayList<>();
        String selfKey = normalizeUid(draft.selfUid);
        for (CallHistoryParticipant participant : draft.participants.values()) {
            if (normalizeUid(participant.uid).equals(selfKey)) continue;
            participants.add(new CallRecord.Participant(
                participant.uid, participant.displayNameSnapshot, participant.disposition));
        }
        String outcome = deriveOutcome(draft, reason);
        return new CallRecord(
            1, draft.recordId, draft.callId,
            draft.profileKey, draft.direction, draft.kind, draft.organizerUid, participants,
            draft.reportedParticipantCount, draft.createdAt, draft.connectedAt, endedAt,
            outcome, reason, !"missed".equals(outcome));
    }

    /**
     * Returns the same record unless it needs promoting; for example a reported count of 3, or two
     * distinct remote uids, gives a copy with route "group".
     */
    static CallRecord promoteToGroup(CallRecord record, String localUid) {
        if (record == null || "group".equals(record.getRoute())) return record;
        if (record.getParticipantCount() > 2
                || countOtherParticipants(record.getParticipants(), localUid) > 1) {
            return record.withRoute("group");
        }
        return record;
    }

    /**
     * Returns "" when either uid is blank or generation is not positive; for example ("G1 ", 4,
     * "Org") gives "v1|g1|4|org".
     */
    public static String buildKey(String groupId, int generation, String organizerUid) {
        String group = normalizeUid(groupId);
        String organizer = normalizeUid(organizerUid);
        if (group.isEmpty() || organizer.isEmpty() || generation <= 0) return "";
        return "v1|" + group + "|" + generation + "|" + organizer;
    }

    private static String normalizeUid(String value) {
        return orEmpty(value).trim().toLowerCase(Locale.US);
    }

    /**
     * Null arguments are ignored. A negative generation counts as 0, meaning unknown, and such
     * snapshots are always applied; a snapshot older than the draft's last generation is dropped
     * whole, for example state at 3 against a draft at 5.
     */
    static void applySnapshot(VoiceCallState state, CallHistoryRecord draft, long now) {
        if (state == null || draft == null) return;
        long generation = Math.max(0L, state.getMembershipGeneration());
        if (generation > 0L && generation < draft.lastMembershipGeneration) return;
        if (generation > 0L) {
            draft.lastMembershipGeneration =
                Math.max(draft.lastMembershipGeneration, generation);
        }
        draft.reportedParticipantCount =
            Math.max(draft.reportedParticipantCount, state.getReportedParticipantCount());
        if ("group".equals(state.getKind())) draft.kind = "group";
        int rank = stateRank(state.getState());
        draft.lastStateRank = Math.max(draft.lastStateRank, rank);
        // connectedAt is set only the first time "active" is seen, so a later reconnect keeps the
        // original connect time.
        if ("active".equals(state.getState()) && !draft.reachedActive) {
            draft.reachedActive = true;
            draft.connectedAt = now;
        }
        for (VoiceCallState.Participant participant : state.getParticipants()) {
            mergeParticipant(draft, participant.getUid(), participant.getDisplayName(),
                normalizeParticipantState(participant.getState()), generation);
        }
        markGroupIfNeeded(draft);
    }

    static void markGroupIfNeeded(CallHistoryRecord draft) {
        if ("group".equals(draft.kind)) return;
        if (draft.reportedParticipantCount > 2 || countRemoteParticipants(draft) > 1) {
            draft.kind = "group";
        }
    }

    /**
     * A blank or null disposition leaves the earlier one in place; the stored value is trimmed.
     */
    static void setLocalDisposition(CallHistoryRecord draft, String disposition) {
        if (draft == null || disposition == null || disposition.trim().isEmpty()) return;
        draft.localDisposition = disposition.trim();
    }

    /**
     * The map key is the normalized uid while the stored uid keeps its trimmed original case. A
     * new participant is added before the staleness check, so a stale snapshot can still introduce
     * a uid but not change a known one.
     */
    private static void mergeParticipant(CallHistoryRecord draft, String uid, String displayName,
            String disposition, long generation) {
        String key = normalizeUid(uid);
        if (key.isEmpty()) return;
        CallHistoryParticipant participant = draft.participants.get(key);
        if (participant == null) {
            participant = new CallHistoryParticipant();
            participant.uid = orEmpty(uid).trim();
            draft.participants.put(key, participant);
        }
        if (generation > 0L && generation < participant.lastMembershipGeneration) return;
        // Only the first non-blank display name is kept; later names do not overwrite it.
        if (participant.displayNameSnapshot.isEmpty()
                && displayName != null && !displayName.trim().isEmpty()) {
            participant.displayNameSnapshot = displayName.trim();
        }
        // Ranks are invited 1, joined 2, and declined, left or unavailable 3; a change of equal or
        // higher rank wins, so joined can become left but left cannot go back to joined.
        if (dispositionRank(disposition) >= dispositionRank(participant.disposition)) {
            participant.disposition = disposition;
        }
        participant.lastMembershipGeneration =
            Math.max(participant.lastMembershipGeneration, generation);
    }

    /**
     * callId, participant names and the participant list may all be empty; participant uids may
     * not, and every participant state must be one of the five known values.
     */
    static boolean isValidRecord(CallRecord record) {
        if (record == null
                || record.getVersion() != 1
                || record.getPeerId().isEmpty() || record.getOwnerId().isEmpty()
                || record.getGroupId().isEmpty()
                || record.getStartTime() <= 0L || record.getEndTime() <= 0L
                || !("incoming".equals(record.getDirection())
                    || "outgoing".equals(record.getDirection()))
                || !("direct".equals(record.getRoute()) || "group".equals(record.getRoute()))
                || !isTerminalOutcome(record.getStatus())) {
            return false;
        }
        for (CallRecord.Participant participant : record.getParticipants()) {
            if (participant.getKey().isEmpty()
                    || !isParticipantState(participant.getState())) return false;
        }
        return true;
    }

    private static int countRemoteParticipants(CallHistoryRecord draft) {
        String selfKey = normalizeUid(draft.selfUid);
        int result = 0;
        for (CallHistoryParticipant participant : draft.participants.values()) {
            if (!normalizeUid(participant.uid).equals(selfKey)) result++;
        }
        return result;
    }

    /**
     * Example traces: an active call ended by "shutdown" is "interrupted"; an incoming call never
     * answered is "missed" unless the user declined locally; an outgoing call ending with
     * "timeout" is "no_answer", and an unknown reason gives "failed".
     */
    private static String deriveOutcome(CallHistoryRecord draft, String disconnectReason) {
        if (draft.reachedActive) {
            return isDisconnectReason(disconnectReason) ? "interrupted" : "completed";
        }
        if ("incoming".equals(draft.direction)) {
            return "declined".equals(draft.localDisposition) ? "declined" : "missed";
        }
        if ("cancelled".equals(draft.localDisposition)) return "cancelled";
        if ("declined".equals(disconnectReason)) return "declined";
        if ("busy".equals(disconnectReason)) return "busy";
        if ("unavailable".equals(disconnectReason)) return "unavailable";
        if ("timeout".equals(disconnectReason) || "no_answer".equals(disconnectReason)
                || "unanswered".equals(disconnectReason) || "expired".equals(disconnectReason)) {
            return "no_answer";
        }
        return "failed";
    }

    /**
     * Maps call states to participant dispositions; null or an unknown state becomes "invited".
     */
    static String normalizeParticipantState(String state) {
        if ("active".equals(state) || "joined".equals(state)) return "joined";
        if ("declined".equals(state)) return "declined";
        if ("left".equals(state)) return "left";
        if ("unavailable".equals(state) || "busy".equals(state)) return "unavailable";
        return "invited";
    }

    private static int dispositionRank(String value) {
        if ("declined".equals(value) || "left".equals(value) || "unavailable".equals(value)) {
            return 3;
        }
        return "joined".equals(value) ? 2 : 1;
    }

    /**
     * Higher rank means further progress, and unknown states rank 0, so lastStateRank in
     * applySnapshot never moves backwards.
     */
    private static int stateRank(String state) {
        if ("active".equals(state)) return 3;
        if ("connecting".equals(state) || "reconnecting".equals(state)) return 2;
        if ("ringing".equals(state)) return 1;
        return 0;
    }

    private static boolean isParticipantState(String state) {
        return "invited".equals(state) || "joined".equals(state)
            || "declined".equals(state) || "left".equals(state)
            || "unavailable".equals(state);
    }

    private static boolean isDisconnectReason(String reason) {
        return "signaling_disconnected".equals(reason) || "shutdown".equals(reason)
            || "disabled".equals(reason) || "not_participant".equals(reason)
            || "authoritative_state_lost".equals(reason)
            || "mumble_disconnected".equals(reason);
    }

    private static boolean isTerminalOutcome(String outcome) {
        return "completed".equals(outcome) || "missed".equals(outcome)
            || "declined".equals(outcome) || "cancelled".equals(outcome)
            || "no_answer".equals(outcome) || "busy".equals(outcome)
            || "unavailable".equals(outcome) || "failed".equals(outcome)
            || "interrupted".equals(outcome);
    }

    private static String orEmpty(String value) { return value == null ? "" : value; }
}
