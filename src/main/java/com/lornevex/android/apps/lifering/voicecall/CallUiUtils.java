/*
 * Turns a VoiceCallState snapshot into the flags and strings a call screen shows, plus a few size
 * helpers in dp. buildViewModel is the main path: it classifies the state name and direction,
 * filters participants through ActiveCalls.filterActiveCalls, decides whether the call is a group,
 * then derives the title, initials, status label and elapsed time from those results. Every helper
 * is static and keeps no state, and a null state yields an all-false empty model.
 */
package com.lornevex.android.apps.lifering.voicecall;

import com.lornevex.android.apps.lifering.voicecall.history.ActiveCalls;

import java.util.List;
import java.util.Locale;

/**
 * Pure helpers that derive call UI sizes, labels and state flags.
 */
public final class CallUiUtils {

    /**
     * Example: 800 dp gives round(224.0) = 224. Results are clamped to 216..272, so 500 gives
     * 216 and 1000 gives 272.
     */
    public static int scaledSize(int screenHeightDp) {
        return Math.max(216, Math.min(272, Math.round(screenHeightDp * 0.28f)));
    }

    /**
     * Base is floored at 1 and the extras at 0, so the result is at least 1; e.g. (0, -4, 8) gives
     * 1 + 0 + 8 = 9.
     */
    public static int sumPadding(int base, int top, int bottom) {
        return Math.max(1, base) + Math.max(0, top) + Math.max(0, bottom);
    }

    public static int heightFor(boolean compact, int screenHeightDp) {
        // Compact height is fixed at 156 and ignores the screen height.
        return compact ? 156 : scaledSize(screenHeightDp);
    }

    /**
     * Immutable bundle of display fields; the constructor's parameter order differs from the field
     * declaration order, so positional arguments must follow the constructor, not the field list.
     */
    public static final class CallViewModel {
        public final boolean active;
        public final String title;
        public final String initials;
        public final String statusText;
        public final String elapsedText;
        public final boolean incoming;
        public final boolean outgoing;
        public final boolean connecting;
        public final boolean connected;
        public final boolean live;
        public final boolean group;
        public final boolean canAddParticipant;
        public final boolean canHangUp;
        public final boolean muteEnabled;
        public final boolean pttReceiveMuted;
        public final boolean foreground;
        public final int participantCount;

        private CallViewModel(
                boolean active,
                String title,
                String initials,
                String statusText,
                String elapsedText,
                boolean incoming,
                boolean outgoing,
                boolean connecting,
                boolean connected,
                boolean canHangUp,
                boolean muteEnabled,
                boolean pttReceiveMuted,
                boolean foreground,
                boolean live,
                boolean group,
                boolean canAddParticipant,
                int participantCount) {
            this.active = active;
            this.title = title;
            this.initials = initials;
            this.statusText = statusText;
            this.elapsedText = elapsedText;
            this.incoming = incoming;
            this.outgoing = outgoing;
            this.connecting = connecting;
            this.connected = connected;
            this.canHangUp = canHangUp;
            this.muteEnabled = muteEnabled;
            this.pttReceiveMuted = pttReceiveMuted;
            this.foreground = foreground;
            this.live = live;
            this.group = group;
            this.canAddParticipant = canAddParticipant;
            this.participantCount = participantCount;
        }

        /**
         * Used for a null state: every flag false, every string empty and zero participants.
         */
        private static CallViewModel empty() {
            return new CallViewModel(
                    false, "", "", "", "", false, false, false, false,
                    false, false, false, false, false, false, false, 0);
        }
    }

    public static CallViewModel buildViewModel(VoiceCallState state, boolean appForeground, long now) {
        if (state == null) return CallViewModel.empty();
        String stateName = state.getState();
        // Incoming and outgoing both require the ringing state, so at most one is true and both
        // are false in any other state.
        boolean incoming = "ringing".equals(stateName)
                && "incoming".equals(state.getDirection());
        boolean outgoing = "ringing".equals(stateName)
                && "outgoing".equals(state.getDirection());
        // Covers connecting, active and reconnecting, so it stays true once the call is up, and it
        // also feeds live, hang-up and add-participant below.
        boolean connecting = "connecting".equals(stateName)
                || "active".equals(stateName)
                || "reconnecting".equals(stateName);
        boolean connected = hasAudio(state);
        List<VoiceCallState.Participant> usableParticipants =
                ActiveCalls.filterActiveCalls(state.getParticipants());
        // Group if the kind says so or more than two participants are reported or usable; e.g. a
        // reported count of 3 makes a group even when only one usable participant remains.
        boolean group = "group".equals(state.getKind())
                || state.getReportedParticipantCount() > 2
                || usableParticipants.size() > 2;
        // The title uses the filtered list, whereas the busy status label goes through titleFor
        // with the unfiltered one.
        String title = resolveTitle(state, group, usableParticipants);

        // Elapsed text is only filled for the active state; hang-up needs a group that is at least
        // connecting and may be ended for everyone; adding participants is allowed when the state
        // permits it or for any connecting group.
        return new CallViewModel(
                true,
                title,
                initials(title),
                statusLabel(state),
                "active".equals(stateName)
                        ? formatElapsed(state.getStartedAt(), now) : "",
                incoming,
                outgoing,
                connecting,
                connected,
                connecting && group && state.getCanEndForEveryone(),
                state.getLocalMuted(),
                state.getPttReceiveMuted(),
                appForeground,
                connecting,
                group,
                state.getCanAddParticipants()
                        || group && connecting,
                usableParticipants.size());
    }

    /**
     * Treats the difference as seconds, so startedAt and now must share a seconds clock; a
     * non-positive startedAt or a future start gives 0:00. Example: a difference of 3725 gives
     * 1:02:05, and 125 gives 2:05.
     */
    public static String formatElapsed(long startedAt, long now) {
        long seconds = startedAt <= 0L ? 0L
                : Math.max(0L, now - startedAt);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        seconds %= 60L;
        return hours > 0L
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Falls back to the uid when the display name is empty.
     */
    private static String labelOf(VoiceCallState.Participant participant) {
        return participant.getDisplayName().isEmpty()
                ? participant.getUid() : participant.getDisplayName();
    }

    private static String titleFor(VoiceCallState state, boolean group) {
        return resolveTitle(state, group, state.getParticipants());
    }

    /**
     * Group titles show the size of the given list, e.g. three participants give "Group call · 3".
     * Otherwise an incoming call picks the participant whose uid matches the organizer ignoring
     * case, an outgoing call picks the first participant whose uid differs from it, and failing
     * both the first participant wins, then the organizer uid, then "Voice call".
     */
    private static String resolveTitle(VoiceCallState state,
                                       boolean group,
                                       List<VoiceCallState.Participant> participants) {
        if (group) {
            int remoteCount = participants.size();
            return remoteCount > 0 ? "Group call · " + remoteCount : "Group call";
        }
        VoiceCallState.Participant fallback = null;
        String organizer = state.getOrganizerUid();
        for (VoiceCallState.Participant participant : participants) {
            // Remembers the first participant so a list with no match still yields a name.
            if (fallback == null) fallback = participant;
            if ("incoming".equals(state.getDirection())
                    && !organizer.isEmpty()
                    && organizer.equalsIgnoreCase(participant.getUid())) {
                return labelOf(participant);
            }
            if ("outgoing".equals(state.getDirection())
                    && !participant.getUid().equalsIgnoreCase(organizer)) {
                return labelOf(participant);
            }
        }
        return fallback == null ? (organizer.isEmpty() ? "Voice call" : organizer)
                : labelOf(fallback);
    }

    /**
     * Takes the first character of up to two whitespace-separated words that start with a letter
     * or digit, uppercased; e.g. "group call · 3" gives "GC", and "· ·" gives "VC".
     */
    private static String initials(String title) {
        String value = title == null ? "" : title.trim();
        if (value.isEmpty()) return "VC";
        String[] parts = value.split("\\s+");
        StringBuilder builder = new StringBuilder(2);
        for (String part : parts) {
            if (!part.isEmpty() && Character.isLetterOrDigit(part.charAt(0))) {
                builder.append(Character.toUpperCase(part.charAt(0)));
                if (builder.length() == 2) break;
            }
        }
        return builder.length() == 0 ? "VC" : builder.toString();
    }

    public static boolean hasAudio(VoiceCallState state) {
        // Requires both the active state and mediaReady, so a connecting or reconnecting call
        // never counts as having audio.
        return state != null && "active".equals(state.getState())
                && state.getMediaReady();
    }

    /**
     * Requires the screen to be resumed as well as the active state.
     */
    public static boolean isActiveCall(boolean resumed, VoiceCallState state) {
        return resumed && state != null && "active".equals(state.getState());
    }

    /**
     * Maps known state names to fixed labels and returns any other name unchanged, e.g. "ended"
     * shows as "ended".
     */
    private static String statusLabel(VoiceCallState state) {
        String stateName = state.getState();
        if ("ringing".equals(stateName))
            return "incoming".equals(state.getDirection())
                    ? "Incoming voice call" : "Calling…";
        if ("connecting".equals(stateName)) return "Connecting…";
        if ("reconnecting".equals(stateName)) return "Reconnecting…";
        // Busy builds a one-to-one title from the unfiltered participants, even for a group call.
        if ("busy".equals(stateName))
            return titleFor(state, false) + " is on another call";
        if ("canceling".equals(stateName)) return "Canceling…";
        if ("declining".equals(stateName)) return "Declining…";
        if ("ending".equals(stateName)) return "Ending…";
        if ("active".equals(stateName))
            return state.getMediaReady() ? "Connected" : "Connecting audio…";
        return stateName;
    }
}
