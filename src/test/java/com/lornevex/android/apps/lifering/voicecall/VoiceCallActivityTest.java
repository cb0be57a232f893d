package com.lornevex.android.apps.lifering.voicecall;

import static org.junit.Assert.assertEquals;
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
 * The Answer action of the incoming-call notification opens VoiceCallActivity, which answers and
 * shows the call, follows it to active and ends it with its hang-up button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VoiceCallActivityTest {

	private static final String CALL_ID = "CallIdDDDDDDDDDDDDDDDD";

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
		return "RequestIdEEEEEEEEEEEEE".substring(0, 22 - n.length()) + n;
	}

	private static boolean sent(CallMessage.MessageType type) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains("client_send result=queued op=" + type.getWireName() + " callId=" + CALL_ID)) return true;
		}
		return false;
	}

	@Test
	public void answerFromTheNotificationShowsTheCallAndHangUpEndsIt() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.getConfig().setPrimaryAddressValue("UNIT7");
		app.getConfig().setUserRole(2);
		VoiceCallSession session = app.getCallSession();
		AgisMumbleService mumble = Robolectric.setupService(AgisMumbleService.class);
		app.serviceConnection.onServiceConnected(null, mumble.onBind(new Intent()));
		String endpoint = new EndpointIdStore(app).getOrCreateId(app.getCallSign());
		session.startSignaling();
		deliver(app, CallMessage.newBuilder(CallMessage.MessageType.HELLO_ACK).withPeerId(endpoint)
				.withSequenceNumber(1).withMuted(true));
		deliver(app, CallMessage.newBuilder(CallMessage.MessageType.RING).withPeerId(endpoint)
				.withMediaUrl(CALL_ID).withSessionToken("BOB").withStartTime(1));
		ShadowLooper.idleMainLooper();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification incoming = shadowOf(notifications).getAllNotifications().get(0);
		incoming.actions[0].actionIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		VoiceCallActivity activity = Robolectric.buildActivity(VoiceCallActivity.class, started).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue("accept sent", sent(CallMessage.MessageType.ACCEPT));
		ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		TextView party = (TextView) screen.getChildAt(0);
		TextView status = (TextView) screen.getChildAt(1);
		assertTrue(party.getText().toString(), party.getText().toString().contains("BOB"));
		assertEquals("connecting", status.getText().toString());

		// the server's ACTIVE reaches the open screen
		deliver(app, CallMessage.newBuilder(CallMessage.MessageType.ACTIVE).withPeerId(endpoint)
				.withMediaUrl(CALL_ID).withStartTime(2));
		ShadowLooper.idleMainLooper();
		assertEquals("active", status.getText().toString());

		screen.getChildAt(4).performClick();
		assertTrue("leave sent", sent(CallMessage.MessageType.LEAVE));
		assertTrue(activity.isFinishing());
	}
}
