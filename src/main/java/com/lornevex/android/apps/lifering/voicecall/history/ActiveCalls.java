/*
 * Filters VoiceCallState participants down to those whose state is one of six in-call or setup
 * states, returning an unmodifiable list in input order.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ActiveCalls {
    private static boolean isActiveState(final String state) {
        return "invited".equals(state)
                || "ringing".equals(state)
                || "accepted".equals(state)
                || "connecting".equals(state)
                || "active".equals(state)
                || "reconnecting".equals(state);
    }

    /**
     * Null input gives an empty list, and null entries or any other state, including null, are
     * skipped; the list holds the same participant objects.
     */
    public static List<VoiceCallState.Participant> filterActiveCalls(final List<VoiceCallState.Participant> participants) {
        final List<VoiceCallState.Participant> active = new ArrayList<>();
        if (participants != null) {
            for (final VoiceCallState.Participant participant : participants) {
                if ((participant != null) && isActiveState(participant.getState())) {
                    active.add(participant);
                }
            }
        }
        return Collections.unmodifiableList(active);
    }
}
