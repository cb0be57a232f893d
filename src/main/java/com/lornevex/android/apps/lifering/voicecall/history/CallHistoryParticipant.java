/*
 * Holds one call participant's uid, name snapshot, disposition and membership generation.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

final class CallHistoryParticipant {
    String uid="";
    String displayNameSnapshot="";
    String disposition="invited";
    long lastMembershipGeneration;
}
