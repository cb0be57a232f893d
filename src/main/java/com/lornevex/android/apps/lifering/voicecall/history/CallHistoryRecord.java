package com.lornevex.android.apps.lifering.voicecall.history;

import java.util.LinkedHashMap;

final class CallHistoryRecord {
    String id="";
    String title="";
    String remoteId="";
    String direction="incoming";
    String mode="direct";
    long startedAt;
    long endedAt;
    int outcome;
    long durationSeconds;
    String localId="";
    String kind="";
    int participantCount;
    boolean complete;
    /**
     * Insertion-ordered, so participants keep the order in which they were added, keyed by string.
     */
    final LinkedHashMap<String,CallHistoryParticipant> participants=new LinkedHashMap<String,CallHistoryParticipant>();
    String summary="";
}
