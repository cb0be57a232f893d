package com.lornevex.android.apps.lifering.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.voicecall.history.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import app.protocol.message.CommandMessage;
import app.protocol.message.Packet;

/**
 * A RING from another unit arrives as a VOICECALL command through MessageProcessor, posts the
 * incoming-call notification, and the notification's Decline action sends DECLINE back through
 * MessageProcessor and leaves the call as declined in the call history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IncomingCallTest {

	private static final String CALL_ID = "CallIdBBBBBBBBBBBBBBBB";

	private final VoiceCallCodec codec = new VoiceCallCodec();
	private int nextId;

	private void deliver(LifeRingApplication app, CallMessage.Builder event) {
		CommandMessage command = new CommandMessage();
		command.setCaller("VOICECALL");
		command.setPayloadText(codec.encode(event.withRequestId(id()).build()));
		app.getMessageProcessor().handleCommand(new Packet(1, command));
	}

	private String id() {
		String n = Integer.toString(++nextId);
		return "RequestIdCCCCCCCCCCCCC".substring(0, 22 - n.length()) + n;
	}

	@Test
	public void ringPostsNotificationAndDeclineIsSentAndRecorded() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		// a logged-in responder unit keeps a call history
		app.getConfig().setPrimaryAddressValue("UNIT7");
		app.getConfig().setUserRole(2);
		VoiceCallSession session = app.getCallSession();
		AgisMumbleService mumble = Robolectric.setupService(AgisMumbleService.class);
		app.serviceConnection.onServiceConnected(null, mumble.onBind(new Intent()));
		String endpoint = new EndpointIdStore(app).getOrCreateId(app.getCallSign());
		session.startSignaling();

		deliver(app, CallMessage.newBuilder(CallMessage.MessageType.HELLO_ACK).withPeerId(endpoint)
				.withSequenceNumber(1).withMuted(true));
		assertTrue(session.getLastDecision(), session.isSignalingReady());

		deliver(app, CallMessage.newBuilder(CallMessage.MessageType.RING).withPeerId(endpoint)
				.withMediaUrl(CALL_ID).withSessionToken("BOB").withStartTime(1));
		ShadowLooper.idleMainLooper();
		assertEquals("ringing", session.getCall().getState());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, org.robolectric.Shadows.shadowOf(notifications).size());

		new VoiceCallActionReceiver().onReceive(app, new Intent(VoiceCallActionReceiver.DECLINE_ACTION)
				.putExtra("voiceCallId", CALL_ID));
		boolean sent = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			sent |= item.msg.contains("client_send result=queued op="
					+ CallMessage.MessageType.DECLINE.getWireName() + " callId=" + CALL_ID);
		}
		assertTrue("decline sent through MessageProcessor", sent);
		// the server's terminal event closes the call; the history keeps the local decline
		deliver(app, CallMessage.newBuilder(CallMessage.MessageType.ENDED).withPeerId(endpoint)
				.withMediaUrl(CALL_ID).withStartTime(2));
		String status = null;
		for (CallRecord record : app.getCallHistoryStore().getRecords()) {
			if (CALL_ID.equals(record.getCallId())) status = record.getStatus();
		}
		assertEquals("declined", status);
	}
}
