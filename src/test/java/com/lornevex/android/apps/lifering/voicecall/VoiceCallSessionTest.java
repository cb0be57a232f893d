package com.lornevex.android.apps.lifering.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lornevex.android.apps.lifering.voicecall.history.CallHistoryObserver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The call protocol over the VOICECALL text form: HELLO, HELLO_ACK, an incoming RING answered with
 * ACCEPT, and the event checks (duplicate ids, stale sequence).
 */
public class VoiceCallSessionTest {

	private static final String ENDPOINT = "EndpointAAAAAAAAAAAAAA";
	private static final String CALL_ID = "CallIdBBBBBBBBBBBBBBBB";

	private final VoiceCallCodec codec = new VoiceCallCodec();
	private final List<CallMessage> sent = new ArrayList<>();
	private VoiceCallSession session;
	private int nextId;

	@Before
	public void setUp() {
		VoiceCallSession.MediaEngine engine = new VoiceCallSession.MediaEngine() {
			public String getSessionId() { return "mumble-token"; }
			public int getGeneration() { return 7; }
			public boolean isReady() { return true; }
			public VoiceCallSession.MediaResult setMuted(boolean muted) { return VoiceCallSession.MediaResult.READY; }
			public VoiceCallSession.MediaResult setPttReceiveMuted(boolean muted) { return VoiceCallSession.MediaResult.READY; }
			public VoiceCallSession.MediaResult applyParticipants(List<VoiceCallState.Participant> p) { return VoiceCallSession.MediaResult.READY; }
			public void setParticipants(List<VoiceCallState.Participant> p) { }
			public void setActive(boolean active) { }
		};
		VoiceCallSession.CallStore store = new VoiceCallSession.CallStore() {
			public void saveEvent(String callId, String result) { }
			public void saveCallRecord(VoiceCallState state) { }
			public void saveCallSnapshot(VoiceCallState state) { }
			public void clear() { }
		};
		CallHistoryObserver history = new CallHistoryObserver() {
			public void onCallUpdated(VoiceCallState call, long timestamp) { }
			public void onCallEnded(VoiceCallState call, String reason, long timestamp) { }
			public void onCallStatusChanged(String callId, String status) { }
			public void onOutgoingCallFailed(String peerId, String peerName, long timestamp) { }
		};
		session = new VoiceCallSession("alice", ENDPOINT,
				new VoiceCallSession.EventSender() {
					public boolean send(CallMessage message, String target) {
						// every message goes through the wire form, as on the server link
						sent.add(codec.decode(codec.encode(message), true));
						return true;
					}
				}, engine, store,
				new VoiceCallSession.Clock() { public long nowMillis() { return 1000L; } },
				new VoiceCallSession.SessionIdSource() { public String nextId() { return id(); } },
				new VoiceCallSession.AddressResolver() {
					public String resolveAddress(String input) { return input; }
					public String lookupDisplayName(String uid) { return uid; }
				}, history);
	}

	private String id() {
		String n = Integer.toString(++nextId);
		return "RequestIdCCCCCCCCCCCCC".substring(0, 22 - n.length()) + n;
	}

	private void deliver(CallMessage.Builder event) {
		session.onEvent(codec.decode(codec.encode(event.build()), false));
	}

	private CallMessage.Builder event(CallMessage.MessageType type, String requestId) {
		return CallMessage.newBuilder(type).withPeerId(ENDPOINT).withRequestId(requestId);
	}

	@Test
	public void helloAckMustEchoThePendingGeneration() {
		session.startSignaling();
		deliver(event(CallMessage.MessageType.HELLO_ACK, id()).withSequenceNumber(6).withMuted(true));
		assertFalse(session.isSignalingReady());
		assertTrue(session.getLastDecision().startsWith("drop:hello_ack_correlation"));
	}

	@Test
	public void duplicateAndStaleEventsAreDropped() {
		session.startSignaling();
		deliver(event(CallMessage.MessageType.HELLO_ACK, id()).withSequenceNumber(7).withMuted(true));
		String ringId = id();
		deliver(event(CallMessage.MessageType.RING, ringId).withCallId(CALL_ID).withSessionToken("bob").withStartTime(5));

		deliver(event(CallMessage.MessageType.RING, ringId).withCallId(CALL_ID).withSessionToken("bob").withStartTime(6));
		assertEquals("drop:duplicate_event", session.getLastDecision());

		deliver(event(CallMessage.MessageType.ENDED, id()).withCallId(CALL_ID).withStartTime(4));
		assertTrue(session.getLastDecision().startsWith("drop:stale_sequence"));
		assertEquals("ringing", session.getCall().getState());
	}
}
