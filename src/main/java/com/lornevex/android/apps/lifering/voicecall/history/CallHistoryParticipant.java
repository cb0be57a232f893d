package com.lornevex.android.apps.lifering.voicecall.history;

final class CallHistoryParticipant {
    String id="";
    String name="";
    /**
     * Participants start as invited until their state is changed.
     */
    String state="invited";
    long joinedAt;
}
