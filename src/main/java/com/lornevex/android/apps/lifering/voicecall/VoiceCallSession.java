/*
 * Runs the client side of a voice call signaling session. It sends a HELLO handshake and accepts
 * server events only after a matching HELLO_ACK enables the session, then folds ring, snapshot,
 * participant and terminal events into one VoiceCallState held in currentCall. User actions come
 * through handleCommand, which sends signals through EventSender and drives the MediaEngine. A
 * connection identity made of call id, membership generation and signature token ties media
 * readiness to one applied snapshot; mismatches, gaps and stale state lead to a RESYNC request.
 * Call changes are saved to the CallStore and reported to the CallHistoryObserver through
 * notifyCallChanged.
 */
package com.lornevex.android.apps.lifering.voicecall;

import com.lornevex.android.apps.lifering.voicecall.history.CallHistoryObserver;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Public methods synchronize on this instance, so event handling, commands and connection
 * refreshes cannot interleave; private helpers rely on being called under that lock.
 */
public final class VoiceCallSession {
    /**
     * Outcome of a media engine request: FAILED turns engine media off and clears readiness,
     * DEFERRED clears readiness but leaves the engine running, and READY lets readiness be
     * confirmed with a MEDIA_READY signal.
     */
    public enum MediaResult { FAILED, DEFERRED, READY }
    /**
     * Consulted before answering, starting an outgoing call and inviting; the default gate lets
     * all of these through.
     */
    public interface Gate { boolean isOpen(); }
    /**
     * Returns whether the message was handed off; callers treat false as the step not having
     * happened, e.g. startOutgoingCall then ends the new call with send_failed.
     */
    public interface EventSender { boolean send(CallMessage message, String endpoint); }
    /**
     * getGeneration serves as the session number sent in HELLO and matched against HELLO_ACK, and
     * getSessionId is the token carried in the HELLO note.
     */
    public interface MediaEngine {
        String getSessionId(); int getGeneration(); boolean isReady();
        MediaResult setMuted(boolean muted); MediaResult setPttReceiveMuted(boolean muted);
        MediaResult applyParticipants(List<VoiceCallState.Participant> participants);
        void setParticipants(List<VoiceCallState.Participant> participants); void setActive(boolean active);
    }
    /**
     * saveCallRecord receives the current call after changes, saveCallSnapshot each incoming
     * ringing call once before expiry, and clear runs when a held call ends for any reason but
     * busy.
     */
    public interface CallStore {
        void saveEvent(String callId, String result); void saveCallRecord(VoiceCallState state);
        void saveCallSnapshot(VoiceCallState state); void clear();
    }
    public interface Clock { long nowMillis(); }
    public interface SessionIdSource { String nextId(); }
    /**
     * resolveAddress returns null for input it cannot map; lookupDisplayName may return null or
     * blank, and resolveDisplayName then falls back to other sources.
     */
    public interface AddressResolver { String resolveAddress(String input); String lookupDisplayName(String uid); }

    /**
     * Protocol names advertised in the participants field of each HELLO.
     */
    private static final List<String> PROTOCOLS = Collections.unmodifiableList(Arrays.asList("VOICECALL/1"));
    /**
     * Collects a server snapshot between SNAPSHOT and SNAPSHOT_COMPLETE; participants are appended
     * by PARTICIPANT_STATE events while it is pending, and it becomes currentCall only if the
     * completion event matches its id, signature, generation and count.
     */
    private static final class CallSnapshot {
        private final String callId; private final String signature; private final String direction;
        private final String state; private final String kind; private final String organizerUid;
        private final long membershipGeneration; private final long startedAt; private final long expiresAt;
        /**
         * The count announced by SNAPSHOT in its retry count field; completion requires both this
         * value and the collected list size to equal the count in SNAPSHOT_COMPLETE.
         */
        private final int reportedParticipantCount;
        private final List<VoiceCallState.Participant> participants = new ArrayList<VoiceCallState.Participant>();
        private CallSnapshot(String callId, String signature, String direction, String state, String kind,
                             String organizerUid, long membershipGeneration, long startedAt, long expiresAt,
                             int reportedParticipantCount) {
            this.callId = callId; this.signature = signature; this.direction = direction; this.state = state;
            this.kind = kind; this.organizerUid = organizerUid; this.membershipGeneration = membershipGeneration;
            this.startedAt = startedAt; this.expiresAt = expiresAt; this.reportedParticipantCount = reportedParticipantCount;
        }
        /**
         * The call id comes from getCallId and the generation from getEndTime, the same fields
         * the event checks use.
         */
        private boolean matchesEvent(CallMessage message) {
            return callId.equals(message.getCallId()) && signature.equals(message.getSignature())
                    && membershipGeneration == message.getEndTime();
        }
    }
    /**
     * Readiness of media for the current connection identity: READY only after MEDIA_READY went
     * out for it, DEFERRED after the engine deferred, INCOMPLETE otherwise.
     */
    private enum ReadinessState { INCOMPLETE, DEFERRED, READY }

    private final String localUser; private final String endpoint; private final EventSender sender;
    private final MediaEngine engine; private final CallStore store; private final Clock clock;
    private final SessionIdSource sessionIds; private final AddressResolver resolver; private final CallHistoryObserver history;
    /**
     * signaling is set while the transport is up; enabled only after an accepted HELLO_ACK allows
     * it. lastSeq and lastGeneration hold the last accepted start time and end time values and are
     * the floors for dropping stale events.
     */
    private boolean signaling; private boolean enabled; private long lastSeq; private long lastGeneration;
    /**
     * Non-null between SNAPSHOT and SNAPSHOT_COMPLETE; while set, PARTICIPANT_STATE events feed
     * the snapshot instead of the live call.
     */
    private CallSnapshot pendingSnapshot;
    private Gate gate = new Gate() { public boolean isOpen() { return true; } }; private VoiceCallState currentCall;
    /**
     * Insertion order lets markEventSeen drop the oldest id first.
     */
    private final LinkedHashSet<String> seenEventIds = new LinkedHashSet<String>();
    /**
     * helloPending and pendingSession record the engine generation a HELLO was sent with;
     * acknowledgedSession is the generation of the last accepted HELLO_ACK, and canInvite requires
     * it to equal the engine's current generation.
     */
    private boolean helloPending; private int pendingSession; private int acknowledgedSession;
    /**
     * Set while a sent RESYNC awaits its snapshot so requestResync sends at most one at a time;
     * SNAPSHOT, a completed snapshot, a new hello ack, reconnecting, a new outgoing call and
     * endCall clear it.
     */
    private boolean resyncPending;
    /**
     * Call id, membership generation and signature token of the last applied snapshot;
     * matchesConnection needs all three set and equal to the values it is given.
     */
    private String connectionCallId = ""; private long connectionGeneration; private String connectionToken = "";
    private ReadinessState readiness = ReadinessState.INCOMPLETE;
    /**
     * Copy of the connection identity taken when MEDIA_READY was sent for it, so the same identity
     * is not confirmed twice.
     */
    private String mediaCallId = ""; private long mediaGeneration; private String mediaToken = "";
    /**
     * ringingCallId is the incoming ringing call already saved as a snapshot; lastReportedCallId
     * stops notifyCall from saving two events in a row for one call id; lastDecision records how
     * the last event was handled.
     */
    private String ringingCallId = ""; private String lastReportedCallId = ""; private String lastDecision = "none";

    public VoiceCallSession(String localUser, String endpoint, EventSender sender, MediaEngine engine, CallStore store,
                            Clock clock, SessionIdSource sessionIds, AddressResolver resolver, CallHistoryObserver history) {
        // Each collaborator is required, so a missing one fails at construction rather than on a
        // later call.
        if (localUser == null || endpoint == null || sender == null || engine == null || store == null
                || clock == null || sessionIds == null || resolver == null || history == null) {
            throw new IllegalArgumentException("voice call dependency");
        }
        this.localUser = localUser; this.endpoint = endpoint; this.sender = sender; this.engine = engine;
        this.store = store; this.clock = clock; this.sessionIds = sessionIds; this.resolver = resolver; this.history = history;
    }

    public synchronized VoiceCallState getCall() { return currentCall; }
    /**
     * A null gate restores one that is always open; returns this so calls can be chained.
     */
    public synchronized VoiceCallSession setGate(Gate value) { gate = value == null ? new Gate() { public boolean isOpen() { return true; } } : value; return this; }

    /**
     * A media result only counts while the held call is connecting, active or reconnecting on a
     * complete connection identity; before any snapshot set that identity, or in ringing or
     * terminating states, the result is ignored.
     */
    public synchronized void onMediaResult(MediaResult status) {
        if (status == null || !matchesConnection(connectionCallId, connectionGeneration, connectionToken)) return;
        applyConnectResult(status); notifyCallChanged();
    }

    /**
     * Filters in a fixed order: null, other endpoint, missing id, duplicate id; HELLO_ACK is then
     * handled even while disabled, and every other event needs the session enabled, a server event
     * type and numbers that are not stale. lastDecision records where an event stopped.
     */
    public synchronized void onEvent(CallMessage msg) {
        if (msg == null) { lastDecision = "drop:null_event"; return; }
        if (!endpoint.equals(msg.getPeerId())) {
            lastDecision = "drop:endpoint_mismatch eventEndpoint=" + msg.getPeerId() + " endpoint=" + endpoint; return;
        }
        if (msg.getRequestId().isEmpty()) { lastDecision = "drop:missing_event_id"; return; }
        // The id is recorded before the later checks, so an event dropped further down is still
        // treated as a duplicate if it arrives again.
        if (markEventSeen(msg.getRequestId())) { lastDecision = "drop:duplicate_event"; return; }
        if (msg.getType() == CallMessage.MessageType.HELLO_ACK) { handleHelloAck(msg); return; }
        if (!enabled) { lastDecision = "drop:disabled"; return; }
        if (!isServerEvent(msg.getType())) {
            lastDecision = "drop:not_server_event:" + msg.getType().getWireName(); return;
        }
        // Zero means the event carries no sequence or generation and skips that half of the check;
        // e.g. with lastSeq 7 an event with start time 5 is dropped but one with 0 is not.
        if ((msg.getStartTime() != 0 && msg.getStartTime() < lastSeq)
                || (msg.getEndTime() != 0 && msg.getEndTime() < lastGeneration)) { lastDecision =
                "drop:stale_sequence eventSeq=" + msg.getStartTime() + " lastSeq=" + lastSeq
                        + " eventGeneration=" + msg.getEndTime() + " lastGeneration=" + lastGeneration;
                return; }
        // A gap in the sequence numbers drops the event and asks the server for a full resync.
        if (lastSeq != 0 && msg.getStartTime() != 0 && msg.getStartTime() > lastSeq + 1) { lastDecision =
                "drop:sequence_gap eventSeq=" + msg.getStartTime() + " lastSeq=" + lastSeq; requestResync(); return; }
        // Only events past the gap check move the counters; with lastSeq 7, start time 8 is
        // accepted while 9 was dropped above as a gap. A zero lastSeq disables the gap check.
        if (msg.getStartTime() != 0) lastSeq = msg.getStartTime();
        if (msg.getEndTime() != 0) lastGeneration = msg.getEndTime();
        lastDecision = "processing:" + msg.getType().getWireName();
        // While a local cancel, decline or leave is in flight, non-terminal events for that call
        // are accepted but not applied, so they cannot pull the call out of its terminating state.
        if (isTerminating() && isCurrentCall(msg.getCallId()) && !isTerminalEvent(msg.getType())) {
            lastDecision = "accepted:pending_local_termination:" + msg.getType().getWireName();
            return;
        }
        switch (msg.getType()) {
            case RING: case RINGING: handleRing(msg); break; case SNAPSHOT: handleSnapshot(msg); break;
            case PARTICIPANT_STATE:
                // PARTICIPANT_STATE belongs to the snapshot being collected if there is one,
                // otherwise it updates the live call.
                if (pendingSnapshot != null) handleParticipantAdded(msg);
                else handleParticipantState(msg);
                break;
            case SNAPSHOT_COMPLETE: handleSnapshotComplete(msg); break;
            case ACCEPTED: case CONNECTING: case ACTIVE: handleAcceptedState(msg); break;
            case PARTICIPANT_INVITED:
                // An invite at the exact generation of an active call with ready media only asks
                // for a refresh; otherwise media and the connection identity are dropped before
                // the resync.
                if (isMatchingActiveEvent(msg)) { requestResyncIfEnabled(); break; }
                resetSessionState(); requestResync(); notifyCallChanged(); break;
            // A join always drops media readiness and the connection identity and asks for a
            // resync, whatever its generation.
            case PARTICIPANT_JOINED: resetSessionState(); requestResync(); notifyCallChanged(); break;
            case PARTICIPANT_LEFT:
                if (isMatchingActiveEvent(msg)) { requestResyncIfEnabled(); break; }
                requestResync(); break;
            // During an active or reconnecting call a busy reply concerns a supplemental invite,
            // so it is stored as the invite result and the call goes on. Otherwise it ends the
            // current call, or only resets counters when neither a call nor a snapshot is held;
            // replies for another call are ignored.
            case BUSY:
                if (isCallActive() && isCurrentCall(msg.getCallId())) {
                    currentCall = currentCall.withInviteResult(msg.getSessionToken(), "busy", msg.getStartTime());
                    notifyCallChanged();
                    lastDecision = "accepted:supplemental_invite_rejected:" + msg.getReason();
                    break;
                }
                if (isCurrentCall(msg.getCallId())) {
                    currentCall = currentCall.withInviteResult(msg.getSessionToken(), "busy", msg.getStartTime());
                    endCall("busy");
                } else if (currentCall == null && pendingSnapshot == null) {
                    endCall("busy");
                }
                break;
            // Same rule as BUSY: stored as an invite result during an active call, ignored for
            // another call while a call or snapshot is held, otherwise ends the call.
            case UNAVAILABLE:
                if (isCallActive() && isCurrentCall(msg.getCallId())) {
                    currentCall = currentCall.withInviteResult(msg.getSessionToken(), "unavailable", msg.getStartTime());
                    notifyCallChanged();
                    lastDecision = "accepted:supplemental_invite_rejected:" + msg.getReason();
                    break;
                }
                if (!isCurrentCall(msg.getCallId()) && (currentCall != null || pendingSnapshot != null)) break;
                endCall("unavailable"); break;
            case DECLINED:
                if (isCallActive() && isCurrentCall(msg.getCallId())) {
                    currentCall = currentCall.withInviteResult(msg.getSessionToken(), "declined", msg.getStartTime());
                    notifyCallChanged();
                    lastDecision = "accepted:supplemental_invite_rejected:declined";
                    break;
                }
                if (!isCurrentCall(msg.getCallId()) && (currentCall != null || pendingSnapshot != null)) break;
                endCall("declined"); break;
            // Ends the call when the event names it or when nothing is held; the server's reason
            // goes to history and the store.
            case ANSWERED_ELSEWHERE: case ENDED:
                if (isCurrentCall(msg.getCallId()) || (currentCall == null && pendingSnapshot == null)) {
                    endCall(msg.getReason());
                }
                break;
            case ERROR:
                // A stale_generation error with a call held recovers through resync; listed
                // supplemental errors during an active call are only recorded; any other error
                // ends the call if it has no call id or names the current one.
                if ("stale_generation".equals(msg.getReason()) && currentCall != null) {
                    requestResync();
                    lastDecision = "accepted:error_recover_stale_generation";
                } else if (isCallActive() && isSupplementalError(msg.getReason())) {
                    lastDecision = "accepted:supplemental_invite_error:" + msg.getReason();
                } else if (msg.getCallId().isEmpty() || isCurrentCall(msg.getCallId())) {
                    endCall(msg.getReason());
                }
                break;
            default: break;
        }
        // Handlers that set no decision of their own leave the processing marker, which is turned
        // into a plain accepted decision.
        if (lastDecision.startsWith("processing:")) lastDecision = "accepted:" + msg.getType().getWireName();
    }

    /**
     * START skips the checks below because it creates the call; each other action needs signaling
     * enabled and must name the held call. Returns true only when the action was applied.
     */
    public synchronized boolean handleCommand(VoiceCallAction action) {
        if (action == null) return false;
        if (action.getAction() == VoiceCallAction.ActionType.START) return startOutgoingCall(action.getRawCallId());
        if (!isSignalingReady() || currentCall == null || !currentCall.getCallId().equals(action.getCallId())) return false;
        // A ringing call is answerable or cancelable only until its expiry time; an expiry of 0
        // never times out.
        boolean incoming = "ringing".equals(currentCall.getState()) && "incoming".equals(currentCall.getDirection())
                && !isTimedOut(currentCall);
        boolean outgoingRinging = "ringing".equals(currentCall.getState()) && "outgoing".equals(currentCall.getDirection())
                && !isTimedOut(currentCall);
        boolean outgoingConnecting = "connecting".equals(currentCall.getState()) && "outgoing".equals(currentCall.getDirection());
        boolean active = "active".equals(currentCall.getState()); boolean reconnecting = "reconnecting".equals(currentCall.getState());
        // pendingOutgoing is the state set that permits inviting; pendingIncoming permits leaving
        // and covers active and reconnecting calls.
        boolean pendingOutgoing = active || outgoingRinging || outgoingConnecting;
        boolean pendingIncoming = reconnecting || active;
        switch (action.getAction()) {
            case ANSWER:
                // ACCEPT is sent before the state moves to connecting, so a failed send leaves the
                // call ringing and returns false.
                if (!gate.isOpen()) return false; if (!incoming || !sendSignal(CallMessage.MessageType.ACCEPT, currentCall.getCallId(), localUser, "", 0)) return false;
                notifyCall(currentCall.getCallId(), "accepted"); currentCall = currentCall.withState("connecting"); notifyCallChanged(); return true;
            case DECLINE:
                // Decline and cancel record their outcome in history inside terminateCall, and the
                // call then waits in declining or canceling for the server's terminal event.
                if (!incoming) return false; return terminateCall(CallMessage.MessageType.DECLINE, "declining", "declined", false);
            case CANCEL:
                if (!outgoingRinging && !outgoingConnecting) return false; return terminateCall(CallMessage.MessageType.CANCEL, "canceling", "cancelled", true);
            // Only reports whether the call can still be answered; nothing changes.
            case RINGING_PRESENTED: return incoming;
            case MUTE: {
                // The muted flag is stored whatever the engine returns, and the engine's result
                // then decides media readiness in applyMediaState.
                if (!active || currentCall.getLocalMuted()) return false; MediaResult muteResult = engine.setMuted(true); currentCall = currentCall.withLocalMuted(true); applyMediaState(muteResult); notifyCallChanged(); return true;
            }
            case UNMUTE: {
                if (!active || !currentCall.getLocalMuted()) return false; MediaResult unmuteResult = engine.setMuted(false); currentCall = currentCall.withLocalMuted(false); applyMediaState(unmuteResult); notifyCallChanged(); return true;
            }
            case MUTE_PTT_RECEIVE:
                // Unlike local mute, receive mute changes the stored flag only when the engine
                // returns READY.
                if (!active || currentCall.getPttReceiveMuted()) return false; if (engine.setPttReceiveMuted(true) != MediaResult.READY) return false; currentCall = currentCall.withPttReceiveMuted(true); notifyCallChanged(); return true;
            case UNMUTE_PTT_RECEIVE:
                if (!active || !currentCall.getPttReceiveMuted()) return false; if (engine.setPttReceiveMuted(false) != MediaResult.READY) return false; currentCall = currentCall.withPttReceiveMuted(false); notifyCallChanged(); return true;
            case LEAVE:
                if (!pendingIncoming) return false; return terminateCall(CallMessage.MessageType.LEAVE, "ending", "left", true);
            case END_ALL:
                // Only the local organizer of an active group call may end it for everyone.
                if (!active || !"group".equals(currentCall.getKind()) || !sameUser(currentCall.getOrganizerUid(), localUser)) return false; return terminateCall(CallMessage.MessageType.END_ALL, "ending", "ended", true);
            case INVITE_PARTICIPANTS: return handleInvite(action.getParticipants(), pendingOutgoing);
            default: return false;
        }
    }

    /**
     * True when normalizeRemote accepts the input, which covers all canInvite conditions and a
     * successful resolve, not just the address format.
     */
    public synchronized boolean isValidRemote(String raw) { return normalizeRemote(raw) != null; }
    /**
     * Requires an acknowledged handshake for the engine's current positive generation, no call or
     * snapshot held, and a well-formed address other than the local user; the resolver is not
     * consulted here.
     */
    public synchronized boolean canInvite(String raw) {
        String remote = raw == null ? "" : raw.trim();
        return isSignalingReady() && !helloPending && engine.isReady() && engine.getGeneration() > 0
                && acknowledgedSession == engine.getGeneration()
                && currentCall == null && pendingSnapshot == null && isValidAddress(remote)
                && !sameUser(remote, localUser);
    }
    /**
     * Reports the address to history as a failed outgoing call only when isStartable holds; the
     * result is false on every path, and observer exceptions are swallowed.
     */
    public synchronized boolean recordHistory(String raw, String peerName) {
        String remote = raw == null ? "" : raw.trim();
        if (!isStartable(remote)) return false;
        try { history.onOutgoingCallFailed(remote, peerName == null ? "" : peerName.trim(), clock.nowMillis()); } catch (RuntimeException ignored) {}
        return false;
    }
    /**
     * True only when canInvite accepts the address and the resolver returns null for it.
     */
    public synchronized boolean isStartable(String raw) {
        String remote = raw == null ? "" : raw.trim();
        return canInvite(remote) && resolver.resolveAddress(remote) == null;
    }
    /**
     * Diagnostic summary of handshake, sequence and call state; it reads the engine generation
     * each time it is called.
     */
    public synchronized String describe() {
        return "endpoint=" + endpoint + " signaling=" + signaling + " enabled=" + enabled
                + " helloPending=" + helloPending + " pendingSession=" + pendingSession
                + " acknowledgedSession=" + acknowledgedSession + " currentSession=" + engine.getGeneration() + " lastSeq="
                + lastSeq
                + " generation=" + lastGeneration + " callId=" + (currentCall == null ? "" : currentCall.getCallId())
                + " state=" + (currentCall == null ? "none" : currentCall.getState());
    }
    public synchronized String getLastDecision() { return lastDecision; }

    /**
     * A pending snapshot counts as a call here, matching the check in canInvite.
     */
    public synchronized boolean hasActiveCall() { return currentCall != null || pendingSnapshot != null; }

    /**
     * Builds the call locally as outgoing ringing with the remote as the only invited participant
     * and a reported count of 2, saves it, then sends INVITE to the resolved address; a failed
     * send ends the call with send_failed.
     */
    public synchronized boolean startOutgoingCall(String raw) {
        if (!gate.isOpen()) return false;
        String remote = normalizeRemote(raw); if (remote == null) return false;
        // Both ids must be 22-character tokens; a bad id returns before any state changes.
        String callId = sessionIds.nextId(); String requestId = sessionIds.nextId();
        if (!isValidSessionId(callId) || !isValidSessionId(requestId)) return false;
        List<VoiceCallState.Participant> participants = new ArrayList<VoiceCallState.Participant>();
        participants.add(new VoiceCallState.Participant(remote, resolveDisplayName(remote, remote), "invited", 0));
        currentCall = buildCallState(callId, "outgoing", "ringing", "direct", localUser, participants, 0, 2, 0, 0, false, false);
        // A new call restarts sequence and generation tracking, so the server's first events for
        // it are not dropped as stale.
        lastSeq = 0; lastGeneration = 0; resyncPending = false;
        notifyCallChanged();
        CallMessage.Builder invite = CallMessage.newBuilder(CallMessage.MessageType.INVITE);
        invite.withRequestId(requestId);
        invite.withPeerId(endpoint);
        invite.withCallId(callId);
        invite.withDisplayName("direct");
        if (!sender.send(invite.build(), remote)) { endCall("send_failed"); return false; }
        return true;
    }

    public synchronized boolean isSignalingReady() { return signaling && enabled; }

    /**
     * The session stays disabled until a HELLO_ACK enables it; sendHello records the engine
     * generation the hello went out with.
     */
    public synchronized void startSignaling() {
        signaling = true; enabled = false; helloPending = false; sendHello();
    }

    /**
     * Ends any call with signaling_disconnected and forgets seen ids, so events after a reconnect
     * are not taken for duplicates.
     */
    public synchronized void stopSignaling() {
        signaling = false; enabled = false; helloPending = false; pendingSession = 0; acknowledgedSession = 0;
        endCall("signaling_disconnected"); seenEventIds.clear();
    }

    /**
     * If a hello for the engine's current generation is in flight, or that generation is already
     * acknowledged and enabled, only participants are republished; otherwise the call is marked
     * reconnecting and a new hello is sent when signaling is up.
     */
    public synchronized void refreshConnection() {
        int currentSession = engine.getGeneration();
        if ((helloPending && pendingSession == currentSession) || (!helloPending && enabled
                && acknowledgedSession == currentSession)) { resyncParticipants(); return; }
        helloPending = false; pendingSession = 0;
        markReconnecting(); if (signaling) sendHello();
    }

    /**
     * Compares with zero instead of the engine generation: it returns early when a hello is
     * pending with session 0 or an enabled session was acknowledged as 0, and otherwise restarts
     * the handshake as refreshConnection does.
     */
    public synchronized void refreshConnectionIfStale() {
        if ((helloPending && pendingSession == 0) || (!helloPending && enabled && acknowledgedSession == 0)) return;
        helloPending = false; pendingSession = 0;
        markReconnecting(); if (signaling) sendHello();
    }

    /**
     * Always pushes the joined remote list to the engine, but reapplies media and saves the call
     * only while the connection identity still matches.
     */
    public synchronized void resyncParticipants() {
        publishParticipants();
        if (!matchesConnection(connectionCallId, connectionGeneration, connectionToken)) return;
        applyParticipantMedia();
        notifyCallChanged();
    }

    public synchronized void shutdown() {
        signaling = false; enabled = false; helloPending = false; pendingSession = 0; acknowledgedSession = 0;
        endCall("shutdown"); seenEventIds.clear();
    }

    /**
     * Gives the engine each joined participant except the local user, including those without a
     * media session yet.
     */
    private void publishParticipants() {
        if (currentCall == null) return;
        List<VoiceCallState.Participant> remote = new ArrayList<VoiceCallState.Participant>();
        for (VoiceCallState.Participant participant : currentCall.getParticipants()) {
            if (!sameUser(participant.getUid(), localUser) && isJoinedState(participant.getState())) remote.add(participant);
        }
        engine.setParticipants(Collections.unmodifiableList(remote));
    }

    /**
     * Clears the pending flags first, so a hello that cannot be built or sent leaves no
     * correlation pending. The engine generation goes in the sequence number and the engine
     * session id in the note; helloPending is set only when the sender accepts the message.
     */
    private void sendHello() {
        helloPending = false; pendingSession = 0;
        if (!signaling || endpoint.isEmpty()) return;
        String requestId = sessionIds.nextId(); String sessionToken = engine.getSessionId();
        if (!isValidSessionId(requestId) || sessionToken == null || sessionToken.isEmpty()) return;
        int session = engine.getGeneration();
        CallMessage.Builder hello = CallMessage.newBuilder(CallMessage.MessageType.HELLO);
        hello.withRequestId(requestId);
        hello.withPeerId(endpoint);
        hello.withCallerId("android");
        hello.withParticipants(PROTOCOLS);
        hello.withSequenceNumber(session);
        hello.withNote(sessionToken);
        if (sender.send(hello.build(), localUser)) { helloPending = true; pendingSession = session; }
    }

    /**
     * Accepts the ack only for the hello now pending and only if the engine generation has not
     * moved since; e.g. a hello sent at generation 3 is rejected once the engine reports 4.
     */
    private void handleHelloAck(CallMessage msg) {
        int session = engine.getGeneration();
        if (!helloPending || msg.getSequenceNumber() != pendingSession || session != pendingSession) {
            lastDecision = "drop:hello_ack_correlation eventSession=" + msg.getSequenceNumber()
                    + " pendingSession=" + pendingSession + " currentSession=" + session + " helloPending=" + helloPending;
            return;
        }
        helloPending = false; pendingSession = 0; acknowledgedSession = (int) msg.getSequenceNumber();
        // The ack's isMuted flag decides whether the session is enabled; counters reset so the
        // server's numbering starts over, and a disabled ack ends any call.
        enabled = msg.isMuted(); lastSeq = 0; lastGeneration = 0; resyncPending = false;
        if (!enabled) { lastDecision = "accepted:hello_ack_disabled"; endCall("disabled"); return; }
        lastDecision = "accepted:hello_ack";
        // An enabled ack starts with a resync to fetch the server's current call state.
        requestResync();
    }

    /**
     * Resets media and the connection identity before sending, even if RESYNC cannot be sent;
     * resyncPending then reflects whether the send worked, and while it is set this method does
     * nothing at all.
     */
    private void requestResync() {
        if (resyncPending) return;
        resetSessionState(); if (signaling && enabled) { resyncPending = sendSignal(CallMessage.MessageType.RESYNC, "", localUser, "", 0); }
    }

    /**
     * Asks for a resync without touching media, for events that leave the confirmed connection in
     * place.
     */
    private void requestResyncIfEnabled() {
        if (resyncPending || !signaling || !enabled) return;
        resyncPending = sendSignal(CallMessage.MessageType.RESYNC, "", localUser, "", 0);
    }

    // Returns true for an already seen event id; keeps only the most recent 256 ids.
    private boolean markEventSeen(String eventId) {
        // Removing the iterator's first element drops the oldest id, since LinkedHashSet iterates
        // in insertion order.
        if (seenEventIds.contains(eventId)) return true; seenEventIds.add(eventId);
        if (seenEventIds.size() > 256) { Iterator<String> it = seenEventIds.iterator(); it.next(); it.remove(); } return false;
    }

    /**
     * Updates or adds one participant in the live call and then always resyncs. Media is reset
     * first; an unknown call or a media session beyond int range only triggers the resync, and a
     * new participant is dropped once the list holds 16.
     */
    private void handleParticipantState(CallMessage msg) {
        resetSessionState();
        if (!isCurrentCall(msg.getCallId()) || msg.getSequenceNumber() > Integer.MAX_VALUE) {
            requestResync(); return;
        }
        List<VoiceCallState.Participant> participants =
                new ArrayList<VoiceCallState.Participant>(currentCall.getParticipants());
        boolean found = false;
        for (int i = 0; i < participants.size(); i++) {
            // The session token field carries the participant uid, the body its state and the
            // sequence number its media session.
            if (sameUser(participants.get(i).getUid(), msg.getSessionToken())) {
                participants.set(i, new VoiceCallState.Participant(msg.getSessionToken(),
                        resolveDisplayName(msg.getSessionToken(), msg.getGroupId()), msg.getBody(), (int) msg.getSequenceNumber()));
                found = true; break;
            }
        }
        if (!found && participants.size() < 16) {
            participants.add(new VoiceCallState.Participant(msg.getSessionToken(),
                    resolveDisplayName(msg.getSessionToken(), msg.getGroupId()), msg.getBody(), (int) msg.getSequenceNumber()));
        }
        // The event's end time becomes the call's membership generation.
        currentCall = currentCall.withParticipants(participants, msg.getEndTime(), false);
        publishParticipants();
        requestResync();
        notifyCallChanged();
    }

    /**
     * Starts collecting a snapshot, replacing any pending one. Media is kept only when the
     * snapshot is for the connected active call at the same generation; a count outside 0 to 16
     * discards it and resyncs.
     */
    private void handleSnapshot(CallMessage msg) {
        if (!isConnectedSnapshot(msg)) resetSessionState();
        resyncPending = false;
        if (msg.getRetryCount() < 0 || msg.getRetryCount() > 16) {
            pendingSnapshot = null;
            requestResync();
            return;
        }
        // A call already held keeps its direction; otherwise the organizer in the note decides,
        // and the local user as organizer means outgoing.
        String direction = isCurrentCall(msg.getCallId()) ? currentCall.getDirection()
                : (sameUser(msg.getNote(), localUser) ? "outgoing" : "incoming");
        pendingSnapshot = new CallSnapshot(msg.getCallId(), msg.getSignature(), direction, msg.getTitle(),
                msg.getDisplayName(), msg.getNote(), msg.getEndTime(), msg.getDurationMs(), msg.getTimeoutMs(), msg.getRetryCount());
    }

    /**
     * Any mismatch, overflow or repeated uid discards the whole snapshot and resyncs, since a
     * partial snapshot can no longer pass completion.
     */
    private void handleParticipantAdded(CallMessage msg) {
        if (!pendingSnapshot.matchesEvent(msg) || pendingSnapshot.participants.size() >= 16
                || msg.getSequenceNumber() > Integer.MAX_VALUE || containsParticipant(pendingSnapshot.participants,
                msg.getSessionToken())) {
            pendingSnapshot = null;
            requestResync();
            return;
        }
        pendingSnapshot.participants.add(new VoiceCallState.Participant(msg.getSessionToken(),
                resolveDisplayName(msg.getSessionToken(), msg.getGroupId()), msg.getBody(), (int) msg.getSequenceNumber()));
    }

    /**
     * Commits the snapshot only if id, signature, generation and count all agree; e.g. a SNAPSHOT
     * announcing 3 followed by only 2 PARTICIPANT_STATE events fails the size check and triggers a
     * resync.
     */
    private void handleSnapshotComplete(CallMessage msg) {
        CallSnapshot snapshot = pendingSnapshot;
        boolean valid = snapshot != null && snapshot.callId.equals(msg.getCallId()) && snapshot.signature.equals(msg.getSignature())
                && snapshot.membershipGeneration == msg.getEndTime()
                && snapshot.reportedParticipantCount == msg.getRetryCount() && snapshot.participants.size() == msg.getRetryCount()
                && msg.getRetryCount() <= 16;
        if (!valid) { pendingSnapshot = null; requestResync(); return; }
        VoiceCallState current = isCurrentCall(snapshot.callId) ? currentCall : null;
        // Mute flags survive only when the snapshot is for the call already held; another call
        // starts unmuted.
        boolean muted = current != null && currentCall.getLocalMuted();
        boolean receiveMuted = current != null && currentCall.getPttReceiveMuted();
        // Computed before pendingSnapshot is cleared below, because isSnapshotUnchanged reads it.
        boolean connectedIdentityUnchanged = isSnapshotUnchanged();
        currentCall = buildCallState(snapshot.callId, snapshot.direction, snapshot.state, snapshot.kind, snapshot.organizerUid,
                snapshot.participants, snapshot.membershipGeneration, snapshot.reportedParticipantCount,
                snapshot.startedAt, snapshot.expiresAt, muted, receiveMuted).withMediaReady(connectedIdentityUnchanged);
        // An invite result with a positive revision carries over into the rebuilt state.
        if (current != null && current.getRevision() > 0) {
            currentCall = currentCall.withInviteResult(current.getInviteUid(), current.getInviteReason(), current.getRevision());
        }
        publishParticipants(); pendingSnapshot = null;
        // The snapshot's generation becomes the floor for stale events, and the resync it answered
        // is done.
        lastGeneration = currentCall.getMembershipGeneration(); resyncPending = false;
        // An incoming ringing call needs no media; it is saved as a snapshot once per call id and
        // only before it expires.
        if ("ringing".equals(currentCall.getState()) && "incoming".equals(currentCall.getDirection())) {
            notifyCallChanged();
            if (!currentCall.getCallId().equals(ringingCallId) && !isTimedOut(currentCall)) {
                ringingCallId = currentCall.getCallId(); lastReportedCallId = ""; store.saveCallSnapshot(currentCall);
            }
            return;
        }
        // An unchanged connected snapshot keeps its connection identity and media as they are.
        if (connectedIdentityUnchanged) {
            notifyCallChanged();
            return;
        }
        notifyCall(currentCall.getCallId(), "snapshot");
        // The signature becomes the connection token that later media results and MEDIA_READY are
        // matched against.
        setConnectionIdentity(currentCall.getCallId(), currentCall.getMembershipGeneration(), snapshot.signature);
        applyParticipantMedia();
        notifyCallChanged();
    }

    private static boolean containsParticipant(List<VoiceCallState.Participant> participants, String uid) {
        for (VoiceCallState.Participant participant : participants) {
            if (sameUser(participant.getUid(), uid)) return true;
        }
        return false;
    }

    /**
     * True only for an active snapshot of the active, media-ready held call at the same
     * generation, on a matching connection, with the same joined participants.
     */
    private boolean isSnapshotUnchanged() {
        CallSnapshot snapshot = pendingSnapshot;
        return snapshot != null && isCurrentCall(snapshot.callId) && "active".equals(currentCall.getState()) && "active".equals(snapshot.state)
                && currentCall.getMediaReady() && snapshot.membershipGeneration == currentCall.getMembershipGeneration()
                && matchesConnection(connectionCallId, connectionGeneration, connectionToken)
                && participantsMatch(currentCall.getParticipants(), snapshot.participants);
    }

    // True when both lists hold the same joined participants with the same media sessions.
    private static boolean participantsMatch(List<VoiceCallState.Participant> current,
                                             List<VoiceCallState.Participant> snapshot) {
        // Counts joined snapshot entries, then checks each joined current entry has a joined
        // snapshot entry with the same uid and media session; equal counts rule out extra snapshot
        // entries. E.g. current {a:5} against snapshot {a:5, b:7} finds a but counts 1 against 2,
        // so false.
        int currentCount = 0; for (VoiceCallState.Participant participant : snapshot) {
            if (isJoinedState(participant.getState())) currentCount++;
        } int matched = 0;
        for (VoiceCallState.Participant participant : current) {
            if (!isJoinedState(participant.getState())) continue; matched++; boolean found = false;
            for (VoiceCallState.Participant other : snapshot) {
                if (isJoinedState(other.getState()) && sameUser(participant.getUid(), other.getUid())
                        && participant.getMumbleSession() == other.getMumbleSession()) { found = true; break; }
            }
            if (!found) return false;
        } return matched == currentCount;
    }

    /**
     * Moves the held call to connecting, or to active for ACTIVE; another call id only resyncs.
     * The connection counts as unchanged only with ready media and an event generation equal to
     * the connection generation, otherwise a resync follows.
     */
    private void handleAcceptedState(CallMessage msg) {
        if (!isCurrentCall(msg.getCallId())) { requestResync(); return; }
        notifyCall(currentCall.getCallId(), msg.getType().getWireName());
        boolean sameConnection = currentCall.getMediaReady() && msg.getEndTime() == connectionGeneration
                && matchesConnection(connectionCallId, connectionGeneration, connectionToken);
        String targetState = msg.getType() == CallMessage.MessageType.ACTIVE ? "active" : "connecting";
        List<VoiceCallState.Participant> participants = currentCall.getParticipants();
        // In a direct call of at most two people every joined participant shows as active once the
        // call is active.
        if ("active".equals(targetState) && "direct".equals(currentCall.getKind()) && participants.size() <= 2) {
            List<VoiceCallState.Participant> transitioned = new ArrayList<VoiceCallState.Participant>();
            for (VoiceCallState.Participant participant : participants) {
                transitioned.add(new VoiceCallState.Participant(participant.getUid(), participant.getDisplayName(),
                        isJoinedState(participant.getState()) ? "active" : participant.getState(), participant.getMumbleSession()));
            }
            participants = transitioned;
        }
        boolean receiveMuted = currentCall.getPttReceiveMuted();
        currentCall = buildCallState(currentCall.getCallId(), currentCall.getDirection(), targetState, currentCall.getKind(),
                currentCall.getOrganizerUid(), participants, currentCall.getMembershipGeneration(),
                Math.max(currentCall.getReportedParticipantCount(), msg.getRetryCount()),
                currentCall.getStartedAt(), currentCall.getExpiresAt(), currentCall.getLocalMuted(), receiveMuted)
                .withMediaReady(currentCall.getMediaReady());
        if (!sameConnection) requestResync();
        notifyCallChanged();
    }

    /**
     * Works only in connecting, active or reconnecting with a ready engine; it gives the engine
     * only remote joined participants that have a media session, and a null engine result counts
     * as FAILED.
     */
    private void applyParticipantMedia() {
        if (currentCall == null || (!"connecting".equals(currentCall.getState()) && !"active".equals(currentCall.getState())
                && !"reconnecting".equals(currentCall.getState())) || !engine.isReady()) return;
        List<VoiceCallState.Participant> remote = new ArrayList<VoiceCallState.Participant>();
        for (VoiceCallState.Participant participant : currentCall.getParticipants()) {
            if (!sameUser(participant.getUid(), localUser) && participant.getMumbleSession() > 0
                    && isJoinedState(participant.getState())) remote.add(participant);
        }
        // With no remote media session yet, readiness stays as it is.
        if (remote.isEmpty()) return;
        MediaResult status = engine.applyParticipants(Collections.unmodifiableList(remote));
        applyConnectResult(status == null ? MediaResult.FAILED : status);
    }

    /**
     * A ring for another call while one is held is dropped with a resync; a repeat for the held
     * call is ignored once it has left ringing.
     */
    private void handleRing(CallMessage msg) {
        if (currentCall != null && !isCurrentCall(msg.getCallId())) {
            lastDecision = "drop:ring_call_mismatch eventCallId=" + msg.getCallId()
                    + " currentCallId=" + currentCall.getCallId();
            requestResync();
            return;
        }
        if (isCurrentCall(msg.getCallId()) && !"ringing".equals(currentCall.getState())) return;
        resetSessionState();
        // RING marks an incoming call and RINGING an outgoing one.
        String direction = msg.getType() == CallMessage.MessageType.RING ? "incoming" : "outgoing";
        String organizer = msg.getNote().isEmpty() ? msg.getSessionToken() : msg.getNote();
        List<VoiceCallState.Participant> participants = isCurrentCall(msg.getCallId())
                ? new ArrayList<VoiceCallState.Participant>(currentCall.getParticipants())
                : new ArrayList<VoiceCallState.Participant>();
        // For an outgoing call the invited party comes from the session token; for an incoming one
        // the organizer is shown as accepted.
        String ringUid = "outgoing".equals(direction) ? msg.getSessionToken() : organizer;
        String ringState = "outgoing".equals(direction) ? "invited" : "accepted";
        upsertParticipant(participants, ringUid, resolveDisplayName(ringUid, msg.getGroupId()), ringState);
        // An empty display name field makes the kind direct.
        currentCall = buildCallState(msg.getCallId(), direction, "ringing", msg.getDisplayName().isEmpty()
                ? "direct" : msg.getDisplayName(), organizer, participants, msg.getEndTime(),
                msg.getRetryCount(), msg.getDurationMs(), msg.getTimeoutMs(), false, false);
        publishParticipants();
        notifyCallChanged();
        if ("incoming".equals(direction) && !msg.getCallId().equals(ringingCallId) && !isTimedOut(currentCall)) {
            ringingCallId = msg.getCallId(); lastReportedCallId = ""; store.saveCallSnapshot(currentCall);
        }
    }

    /**
     * Only the local organizer may invite, and only in the states handleCommand passes as allowed.
     * Each resolved address gets its own INVITE of kind group; the result is true only if every
     * send worked, and earlier sends stand if a later one fails.
     */
    private boolean handleInvite(List<String> participants, boolean allowedState) {
        if (!gate.isOpen() || !allowedState || !sameUser(currentCall.getOrganizerUid(), localUser)) return false;
        InviteResult invitees = resolveInvitees(participants); if (!invitees.valid) return false;
        // Inviting the participant of the stored invite result again clears that result.
        for (String remote : invitees.addresses) {
            if (sameUser(remote, currentCall.getInviteUid())) { currentCall = currentCall.clearInvite(); break; }
        }
        boolean allSent = true;
        for (String remote : invitees.addresses) {
            if (!sendSignal(CallMessage.MessageType.INVITE, currentCall.getCallId(), remote, "group", 0)) allSent = false;
        }
        return allSent;
    }
    /**
     * Returns an invalid result on any malformed or unresolvable entry, or when the call would
     * exceed 16 people. Keys are lower-cased, and addresses already in the call or repeated in the
     * batch are skipped. E.g. with 14 existing keys two new addresses fit, and a third finds 14 +
     * 2 = 16 and fails.
     */
    private InviteResult resolveInvitees(List<String> participants) {
        InviteResult result = new InviteResult();
        if (participants == null || participants.isEmpty() || participants.size() > 16) return result;
        Set<String> batchKeys = new LinkedHashSet<String>(); batchKeys.add(normalizeKey(localUser));
        for (VoiceCallState.Participant participant : currentCall.getParticipants()) batchKeys.add(normalizeKey(participant.getUid()));
        // A call that already holds 16 distinct users, local user included, takes no invites.
        if (batchKeys.size() >= 16) return result;
        Set<String> pendingKeys = new LinkedHashSet<String>();
        for (String rawValue : participants) {
            String raw = rawValue == null ? "" : rawValue.trim();
            if (!isValidAddress(raw)) return new InviteResult();
            // The raw entry is checked against current members before resolving, and the resolved
            // form is checked again after.
            if (batchKeys.contains(normalizeKey(raw))) continue;
            String resolved = resolver.resolveAddress(raw); if (resolved == null) return new InviteResult();
            String remote = resolved.trim(); if (!isValidAddress(remote)) return new InviteResult();
            String key = normalizeKey(remote); if (batchKeys.contains(key) || pendingKeys.contains(key)) continue;
            if (batchKeys.size() + pendingKeys.size() >= 16) return new InviteResult();
            pendingKeys.add(key); result.addresses.add(remote);
        }
        result.valid = !result.addresses.isEmpty();
        return result;
    }
    /**
     * valid stays false unless at least one new address was collected.
     */
    private static final class InviteResult { private boolean valid; private final List<String> addresses = new ArrayList<String>(); }

    /**
     * Sends the terminating signal first; if that fails nothing changes. On success the call moves
     * to the pending state to wait for the server's terminal event, and deactivate stops engine
     * media right away.
     */
    private boolean terminateCall(CallMessage.MessageType type, String pendingState, String reason, boolean deactivate) {
        String callId = currentCall.getCallId();
        if (!sendSignal(type, callId, localUser, "", 0)) return false;
        if (type == CallMessage.MessageType.DECLINE) {
            recordOutcome(callId, "declined");
        } else if (type == CallMessage.MessageType.CANCEL) {
            recordOutcome(callId, "cancelled");
        }
        notifyCall(callId, reason);
        currentCall = currentCall.withState(pendingState);
        notifyCallChanged();
        if (deactivate) engine.setActive(false);
        return true;
    }

    /**
     * History failures are swallowed so they cannot stop the termination.
     */
    private void recordOutcome(String callId, String outcome) {
        try { history.onCallStatusChanged(callId, outcome); } catch (RuntimeException ignored) { }
    }

    /**
     * FAILED stops the engine and clears readiness; DEFERRED clears readiness but leaves the
     * engine running. READY returns early if this identity is already confirmed, otherwise it
     * sends MEDIA_READY and marks the call ready only if that send worked.
     */
    private void applyConnectResult(MediaResult status) {
        if (currentCall == null) return;
        if (status == MediaResult.FAILED) { engine.setActive(false); currentCall = currentCall.withMediaReady(false);
            readiness = ReadinessState.INCOMPLETE; clearMediaIdentity(); return; }
        if (status == MediaResult.DEFERRED) {
            currentCall = currentCall.withMediaReady(false); readiness = ReadinessState.DEFERRED; clearMediaIdentity();
            return;
        }
        if (readiness == ReadinessState.READY && currentCall.getMediaReady() && isMediaIdentityCurrent()) return;
        if (!ensureMediaReady()) { engine.setActive(false); currentCall = currentCall.withMediaReady(false);
            readiness = ReadinessState.INCOMPLETE; clearMediaIdentity(); return; }
        currentCall = currentCall.withMediaReady(true); readiness = ReadinessState.READY;
    }

    /**
     * A READY result after a mute change confirms readiness only while the connection identity
     * matches; any other result drops readiness, and FAILED also stops the engine.
     */
    private void applyMediaState(MediaResult status) {
        MediaResult resolved = status == null ? MediaResult.FAILED : status;
        if (resolved == MediaResult.READY) {
            if (matchesConnection(connectionCallId, connectionGeneration, connectionToken)) applyConnectResult(resolved);
            return;
        }
        currentCall = currentCall.withMediaReady(false); clearMediaIdentity();
        if (resolved == MediaResult.FAILED) engine.setActive(false);
        readiness = resolved == MediaResult.FAILED ? ReadinessState.INCOMPLETE : ReadinessState.DEFERRED;
    }

    /**
     * Sends MEDIA_READY with the connection's call id and generation once per identity, then
     * records that identity as confirmed.
     */
    private boolean ensureMediaReady() {
        if (isMediaIdentityCurrent()) return true;
        if (!sendSignal(CallMessage.MessageType.MEDIA_READY, connectionCallId, localUser, "", connectionGeneration)) return false;
        mediaCallId = connectionCallId; mediaGeneration = connectionGeneration; mediaToken = connectionToken; return true;
    }

    /**
     * Always resets counters, the resync flag and the connection identity. With a call or snapshot
     * held it also reports the reason, passes the call to history, drops both and clears the
     * store, except busy with a call held, where the call is saved in state busy instead.
     */
    private void endCall(String reason) {
        VoiceCallState declined = "busy".equals(reason) && currentCall != null
                ? currentCall.withState("busy") : null;
        // With nothing held, no history or store call is made.
        if (currentCall == null && pendingSnapshot == null) { lastSeq = 0; lastGeneration = 0; resyncPending = false; resetCallState(); return; }
        if (currentCall != null) notifyCall(currentCall.getCallId(), reason);
        saveCall(currentCall, reason); engine.setActive(true); currentCall = null; pendingSnapshot = null;
        lastSeq = 0; lastGeneration = 0; resyncPending = false; resetCallState();
        ringingCallId = "";
        if (declined == null) store.clear(); else store.saveCallRecord(declined);
    }

    /**
     * Nothing is sent unless signaling is on and enabled. An empty kind and a zero generation are
     * left out of the message.
     */
    private boolean sendSignal(CallMessage.MessageType type, String callId, String remote, String kind, long generation) {
        if (!signaling || !enabled) return false; String requestId = sessionIds.nextId();
        if (!isValidSessionId(requestId)) return false;
        CallMessage.Builder builder = CallMessage.newBuilder(type);
        builder.withRequestId(requestId);
        builder.withPeerId(endpoint);
        builder.withCallId(callId);
        if (!kind.isEmpty()) builder.withDisplayName(kind); if (generation != 0) builder.withEndTime(generation);
        // remote picks the recipient given to the sender, while the session's endpoint goes in the
        // peer id field.
        return sender.send(builder.build(), remote);
    }

    private VoiceCallState buildCallState(String callId, String direction, String state, String kind, String organizer, List<VoiceCallState.Participant> participants,
                                           long membershipGeneration, int reportedParticipantCount, long startedAt, long expiresAt,
                                           boolean localMuted, boolean pttReceiveMuted) {
        // Invite and end-all permissions follow from the organizer, the call state and the direction.
        boolean organizerLocal = sameUser(organizer, localUser);
        // E.g. a local organizer may invite from an outgoing ringing or connecting call or from
        // any active call, but not while an incoming call rings.
        boolean canInvite = organizerLocal && ("active".equals(state)
                || ("connecting".equals(state) && "outgoing".equals(direction))
                || ("ringing".equals(state) && "outgoing".equals(direction)));
        boolean canEndAll = organizerLocal && "group".equals(kind) && "active".equals(state);
        return new VoiceCallState(callId, direction, state, kind, organizer, participants,
                membershipGeneration, reportedParticipantCount, startedAt, expiresAt,
                localMuted, false, pttReceiveMuted, canInvite, canEndAll, "none");
    }

    /**
     * A null call is skipped and a null reason becomes empty; observer exceptions are swallowed.
     */
    private void saveCall(VoiceCallState call, String reason) {
        if (call == null) return; try { history.onCallEnded(call, reason == null ? "" : reason, clock.nowMillis()); } catch (RuntimeException ignored) { }
    }

    /**
     * Applies canInvite to the trimmed input, then requires the resolved address to be well-formed
     * and not the local user; null means rejected.
     */
    private String normalizeRemote(String raw) {
        String remote = raw == null ? "" : raw.trim(); if (!canInvite(remote)) return null;
        String resolved = resolver.resolveAddress(remote);
        if (resolved == null) return null;
        String canonical = resolved.trim(); return isValidAddress(canonical) && !sameUser(canonical, localUser) ? canonical : null;
    }

    /**
     * Updates the name and state of a matching uid while keeping its stored uid and media session;
     * a new uid is added with media session 0 only while the list holds fewer than 16. Blank uids
     * are ignored.
     */
    private static void upsertParticipant(List<VoiceCallState.Participant> participants, String uid, String display, String state) {
        if (uid == null || uid.trim().isEmpty()) return;
        for (int i=0;i<participants.size();i++) {
            VoiceCallState.Participant current = participants.get(i);
            if (sameUser(current.getUid(), uid)) {
                participants.set(i, new VoiceCallState.Participant(current.getUid(), display, state, current.getMumbleSession()));
                return;
            }
        }
        if (participants.size() < 16) participants.add(new VoiceCallState.Participant(uid, display, state, 0));
    }

    /**
     * Prefers an incoming name that is not just the uid, then the resolver's name, then a name
     * stored for that uid in the held call, finally the incoming value or the uid. E.g. uid bob
     * with incoming BOB skips the incoming name, since the comparison ignores case.
     */
    private String resolveDisplayName(String uid, String incoming) {
        String value = incoming == null ? "" : incoming.trim(); if (!value.isEmpty() && !sameUser(value, uid)) return value;
        String resolved = resolver.lookupDisplayName(uid); if (resolved != null && !resolved.trim().isEmpty()) return resolved.trim();
        if (currentCall != null) for (VoiceCallState.Participant participant : currentCall.getParticipants()) {
            if (sameUser(participant.getUid(), uid)) { String name = participant.getDisplayName() == null ? "" : participant.getDisplayName().trim();
                if (!name.isEmpty() && !sameUser(name, uid)) return name; }
        }
        return value.isEmpty() ? uid : value;
    }
    /**
     * True only when the stored identity is complete, the held call is connecting, active or
     * reconnecting, and all three stored values equal the arguments.
     */
    private boolean matchesConnection(String callId, long generation, String token) {
        return currentCall != null && !connectionCallId.isEmpty() && !connectionToken.isEmpty() && connectionGeneration > 0
                && ("connecting".equals(currentCall.getState()) || "active".equals(currentCall.getState())
                || "reconnecting".equals(currentCall.getState()))
                && connectionCallId.equals(callId) && connectionGeneration == generation && connectionToken.equals(token);
    }
    /**
     * An expiry of 0 means the call never times out.
     */
    private boolean isTimedOut(VoiceCallState call) { return call.getExpiresAt() != 0 && clock.nowMillis() >= call.getExpiresAt(); }
    private boolean isCallActive() { return currentCall != null && ("active".equals(currentCall.getState()) || "reconnecting".equals(currentCall.getState())); }
    /**
     * These are the three pending states that terminateCall sets.
     */
    private boolean isTerminating() { return currentCall != null && ("canceling".equals(currentCall.getState()) || "declining".equals(currentCall.getState()) || "ending".equals(currentCall.getState())); }

    /**
     * True for an event at the exact generation of an active call with ready media; such events
     * only refresh instead of resetting media.
     */
    private boolean isMatchingActiveEvent(CallMessage message) {
        return isCurrentCall(message.getCallId()) && "active".equals(currentCall.getState())
                && currentCall.getMediaReady() && currentCall.getMembershipGeneration() > 0
                && message.getEndTime() == currentCall.getMembershipGeneration();
    }

    /**
     * True when a snapshot repeats the connected active call at its generation, so handleSnapshot
     * can keep media running.
     */
    private boolean isConnectedSnapshot(CallMessage message) {
        return isCurrentCall(message.getCallId()) && "active".equals(currentCall.getState())
                && "active".equals(message.getTitle()) && currentCall.getMediaReady()
                && currentCall.getMembershipGeneration() > 0
                && message.getEndTime() == currentCall.getMembershipGeneration()
                && matchesConnection(connectionCallId, connectionGeneration, connectionToken);
    }

    private boolean isCurrentCall(String callId) { return currentCall != null && currentCall.getCallId().equals(callId); }
    /**
     * HELLO_ACK is listed too, though onEvent handles it before this check.
     */
    private static boolean isServerEvent(CallMessage.MessageType type) {
        switch (type) { case RING: case RINGING: case SNAPSHOT: case PARTICIPANT_STATE: case SNAPSHOT_COMPLETE:
            case ACCEPTED: case CONNECTING: case ACTIVE: case PARTICIPANT_INVITED: case PARTICIPANT_JOINED:
            case PARTICIPANT_LEFT: case BUSY: case UNAVAILABLE: case DECLINED: case ANSWERED_ELSEWHERE:
            case ENDED: case ERROR: case HELLO_ACK: return true; default: return false; }
    }
    /**
     * Events let through while a local termination is pending.
     */
    private static boolean isTerminalEvent(CallMessage.MessageType type) {
        return type == CallMessage.MessageType.DECLINED
                || type == CallMessage.MessageType.BUSY
                || type == CallMessage.MessageType.UNAVAILABLE
                || type == CallMessage.MessageType.ANSWERED_ELSEWHERE
                || type == CallMessage.MessageType.ENDED
                || type == CallMessage.MessageType.ERROR;
    }
    /**
     * Errors about a supplemental invite that leave an active call running.
     */
    private static boolean isSupplementalError(String reason) {
        return "media_unavailable".equals(reason) || "media_incompatible".equals(reason)
                || "participant_limit".equals(reason) || "rate_limited".equals(reason)
                || "not_organizer".equals(reason) || "call_id_in_use".equals(reason);
    }

    /**
     * States counted as being in the call for media and matching; invited and other states are
     * not.
     */
    private static boolean isJoinedState(String state) {
        return "accepted".equals(state) || "connecting".equals(state) || "active".equals(state)
                || "reconnecting".equals(state);
    }
    /**
     * Case-insensitive, and false if either side is null.
     */
    private static boolean sameUser(String left, String right) { return left != null && right != null && left.equalsIgnoreCase(right); }
    /**
     * A new identity resets readiness, so MEDIA_READY is sent again for it.
     */
    private void setConnectionIdentity(String callId, long generation, String token) {
        connectionCallId = callId == null ? "" : callId; connectionGeneration = generation;
        connectionToken = token == null ? "" : token; readiness = ReadinessState.INCOMPLETE; clearMediaIdentity();
    }
    /**
     * Stops engine media, clears the call's media flag and forgets the connection identity.
     */
    private void resetSessionState() {
        engine.setActive(false); if (currentCall != null && currentCall.getMediaReady()) currentCall = currentCall.withMediaReady(false);
        resetCallState();
    }
    private boolean isMediaIdentityCurrent() {
        return mediaCallId.equals(connectionCallId) && mediaGeneration == connectionGeneration && mediaToken.equals(connectionToken);
    }
    private void resetCallState() {
        connectionCallId = ""; connectionGeneration = 0; connectionToken = ""; readiness = ReadinessState.INCOMPLETE; clearMediaIdentity();
    }
    private void clearMediaIdentity() { mediaCallId = ""; mediaGeneration = 0; mediaToken = ""; }
    /**
     * Also discards any pending snapshot and resync, so the next hello ack can start a fresh
     * resync.
     */
    private void markReconnecting() { resetSessionState(); pendingSnapshot = null; resyncPending = false; if (currentCall == null) return;
        currentCall = currentCall.withState("reconnecting").withMediaReady(false); notifyCallChanged(); }
    /**
     * Skips empty ids and the id reported last, so repeated notifications for one call save only
     * the first reason until another id is reported or a new ringing call clears it.
     */
    private void notifyCall(String callId, String reason) {
        if (callId == null || callId.isEmpty() || callId.equals(lastReportedCallId)) return; lastReportedCallId = callId; store.saveEvent(callId, reason == null ? "" : reason);
    }
    private void persistCall(VoiceCallState call) {
        try { history.onCallUpdated(call, clock.nowMillis()); } catch (RuntimeException ignored) { }
    }
    /**
     * Passes the held call to history, then saves it in the store; does nothing without a call.
     */
    private void notifyCallChanged() { if (currentCall != null) { persistCall(currentCall); store.saveCallRecord(currentCall); } }
    /**
     * Locale.US keeps lower-casing independent of the device locale.
     */
    private static String normalizeKey(String value) { return value == null ? "" : value.toLowerCase(Locale.US); }

    /**
     * Exactly 22 characters drawn from letters, digits, underscore and hyphen.
     */
    private static boolean isValidSessionId(String value) {
        return value != null && value.length() == 22 && value.matches("[A-Za-z0-9_-]{22}");
    }
    /**
     * At most 19 UTF-8 bytes with no space, control character or DEL; e.g. a 10-character address
     * with one two-byte letter counts as 11 bytes.
     */
    private static boolean isValidAddress(String value) {
        if (value == null || value.isEmpty()) return false;
        if (value.getBytes(StandardCharsets.UTF_8).length > 19) return false;
        for (int i=0;i<value.length();i++) { char ch=value.charAt(i); if (ch <= 0x20 || ch == 0x7f) return false; }
        return true;
    }
}
