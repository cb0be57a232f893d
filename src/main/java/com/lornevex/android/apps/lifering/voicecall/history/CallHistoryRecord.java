package com.lornevex.android.apps.lifering.voicecall.history;

import java.util.LinkedHashMap;

/**
 * A call in progress as the history keeps it (a draft) until it becomes a CallRecord. The field
 * names are those of the stored document (HistoryDocumentCodec).
 */
final class CallHistoryRecord {
    String recordId="";
    String callId="";
    String profileKey="";
    String direction="incoming";
    String kind="direct";
    String organizerUid="";
    String selfUid="";
    int reportedParticipantCount;
    long createdAt;
    long connectedAt;
    boolean reachedActive;
    String localDisposition="";
    int lastStateRank;
    long lastMembershipGeneration;
    /**
     * Insertion-ordered, so participants keep the order in which they were added, keyed by string.
     */
    final LinkedHashMap<String,CallHistoryParticipant> participants=new LinkedHashMap<String,CallHistoryParticipant>();
}
