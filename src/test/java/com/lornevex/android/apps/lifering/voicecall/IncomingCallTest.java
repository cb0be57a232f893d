package com.lornevex.android.apps.lifering.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.mumble.MumbleLogin;
import com.lornevex.android.apps.lifering.voicecall.history.CallRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import app.protocol.message.CommandMessage;
import app.protocol.message.Packet;
import server.mumble.MumblePeer;

/**
 * A RING from another unit arrives as a VOICECALL command through MessageProcessor and posts the
 * incoming-call notification. Its Decline action sends DECLINE back through MessageProcessor and
 * leaves the call as declined in the call history; its Answer action opens VoiceCallActivity,
 * which answers and shows the call, follows it to active and ends it with its hang-up button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IncomingCallTest {

	private static final String CALL_ID = "CallIdBBBBBBBBBBBBBBBB";

	private final VoiceCallCodec codec = new VoiceCallCodec();
	private int nextId;
	private LifeRingApplication app;
	private String endpoint;
	private ServiceController<AgisMumbleService> mumble;
	private MumblePeer voiceServer;

	@After
	public void closeVoiceServer() throws Exception {
		mumble.destroy();
		voiceServer.close();
	}

	private void deliver(CallMessage.Builder event) {
		CommandMessage command = new CommandMessage();
		command.setCaller("VOICECALL");
		command.setPayloadText(codec.encode(event.withRequestId(id()).build()));
		app.getMessageProcessor().handleCommand(new Packet(1, command));
	}

	private String id() {
		String n = Integer.toString(++nextId);
		return "RequestIdCCCCCCCCCCCCC".substring(0, 22 - n.length()) + n;
	}

	private static boolean sent(CallMessage.MessageType type) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains("client_send result=queued op=" + type.getWireName() + " callId=" + CALL_ID)) return true;
		}
		return false;
	}

	/** A logged-in responder unit (which keeps a call history) with Mumble bound, rung by BOB. */
	private VoiceCallSession ring() throws Exception {
		app = LifeRingApplication.getInstance();
		app.getConfig().setPrimaryAddressValue("UNIT7");
		app.getConfig().setUserRole(2);
		VoiceCallSession session = app.getCallSession();
		mumble = Robolectric.buildService(AgisMumbleService.class).create();
		voiceServer = new MumblePeer();
		MumbleLogin.logInOther(voiceServer, "BOB");
		MumbleLogin.connect(voiceServer, app, mumble);
		endpoint = new EndpointIdStore(app).getOrCreateId(app.getCallSign());
		session.startSignaling();

		// the answer echoes the own voice session that HELLO carried
		deliver(CallMessage.newBuilder(CallMessage.MessageType.HELLO_ACK).withPeerId(endpoint)
				.withSequenceNumber(mumble.get().getSessionId()).withMuted(true));
		assertTrue(session.getLastDecision(), session.isSignalingReady());

		deliver(CallMessage.newBuilder(CallMessage.MessageType.RING).withPeerId(endpoint)
				.withCallId(CALL_ID).withSessionToken("BOB").withStartTime(1));
		ShadowLooper.idleMainLooper();
		return session;
	}

	private Notification incoming() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	@Test
	public void ringPostsNotificationAndDeclineIsSentAndRecorded() throws Exception {
		VoiceCallSession session = ring();
		assertEquals("ringing", session.getCall().getState());
		incoming();

		new VoiceCallActionReceiver().onReceive(app, new Intent(VoiceCallActionReceiver.DECLINE_ACTION)
				.putExtra("voiceCallId", CALL_ID));
		assertTrue("decline sent through MessageProcessor", sent(CallMessage.MessageType.DECLINE));
		// the server's terminal event closes the call; the history keeps the local decline
		deliver(CallMessage.newBuilder(CallMessage.MessageType.ENDED).withPeerId(endpoint)
				.withCallId(CALL_ID).withStartTime(2));
		String status = null;
		for (CallRecord record : app.getCallHistoryStore().getRecords()) {
			if (CALL_ID.equals(record.getCallId())) status = record.getStatus();
		}
		assertEquals("declined", status);
	}

	@Test
	public void answerFromTheNotificationShowsTheCallAndHangUpEndsIt() throws Exception {
		ring();
		incoming().actions[0].actionIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		VoiceCallActivity activity = Robolectric.buildActivity(VoiceCallActivity.class, started).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue("accept sent", sent(CallMessage.MessageType.ACCEPT));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("the ringing notification ends on answer", 0, shadowOf(notifications).size());
		ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		TextView party = (TextView) screen.getChildAt(0);
		TextView status = (TextView) screen.getChildAt(1);
		assertTrue(party.getText().toString(), party.getText().toString().contains("BOB"));
		assertEquals("connecting", status.getText().toString());

		// the server's ACTIVE reaches the open screen
		deliver(CallMessage.newBuilder(CallMessage.MessageType.ACTIVE).withPeerId(endpoint)
				.withCallId(CALL_ID).withStartTime(2));
		ShadowLooper.idleMainLooper();
		assertEquals("active", status.getText().toString());

		screen.getChildAt(4).performClick();
		assertTrue("leave sent", sent(CallMessage.MessageType.LEAVE));
		assertTrue(activity.isFinishing());
		// the call's end stops its media and leaves the microphone closed
		deliver(CallMessage.newBuilder(CallMessage.MessageType.ENDED).withPeerId(endpoint)
				.withCallId(CALL_ID).withStartTime(3));
		ShadowLooper.idleMainLooper();
		assertFalse("talking after the call", mumble.get().isTalking());
	}
}
