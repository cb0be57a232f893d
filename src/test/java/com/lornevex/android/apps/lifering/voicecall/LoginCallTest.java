package com.lornevex.android.apps.lifering.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.mumble.MumbleLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.Socket;

import app.protocol.message.CommandMessage;
import app.protocol.message.Packet;
import server.mumble.MumblePeer;

/**
 * Logging in to the server gives the unit its voice call session; once Mumble connects the
 * session says HELLO for the own voice session, and after the answer a RING reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LoginCallTest {
	private final VoiceCallCodec codec = new VoiceCallCodec();
	private LifeRingApplication app;

	private void deliver(CallMessage.Builder event, String id) {
		CommandMessage command = new CommandMessage();
		command.setCaller("VOICECALL");
		command.setPayloadText(codec.encode(event.withRequestId(id).build()));
		app.getMessageProcessor().handleCommand(new Packet(1, command));
	}

	/** Logs in and connects Mumble in the given order, then answers HELLO and rings the unit. */
	private void ringAfter(boolean loginFirst) throws Exception {
		app = LifeRingApplication.getInstance();
		app.getConfig().setPrimaryAddressValue("UNIT7");
		// as the server's voice key message sets it
		app.getConfig().setVoiceBackend(AppConstants.VoiceBackend.MUMBLE.ordinal());
		ServiceController<AgisMumbleService> mumble = Robolectric.buildService(AgisMumbleService.class).create();
		try (MumblePeer voiceServer = new MumblePeer(); Socket bob = MumbleLogin.logInOther(voiceServer, "BOB")) {
			if (!loginFirst) MumbleLogin.connect(voiceServer, app, mumble);
			// the server accepted the login
			app.getMessageProcessor().processAuthentication();
			VoiceCallSession session = app.getVoiceCallSession();
			assertNotNull("no voice call session after login", session);
			if (loginFirst) MumbleLogin.connect(voiceServer, app, mumble);
			String endpoint = new EndpointIdStore(app).getOrCreateId(app.getCallSign());

			// the answer echoes the voice session HELLO carried, so it is taken only after a HELLO
			deliver(CallMessage.newBuilder(CallMessage.MessageType.HELLO_ACK).withPeerId(endpoint)
					.withSequenceNumber(mumble.get().getSessionId()).withMuted(true), "RequestIdCCCCCCCCCCCC1");
			assertTrue(session.getLastDecision(), session.isSignalingReady());
			// a unit on the voice server can be called (the detail sheet offers its voice call)
			assertTrue(app.isCallable("BOB"));
			deliver(CallMessage.newBuilder(CallMessage.MessageType.RING).withPeerId(endpoint)
					.withCallId("CallIdBBBBBBBBBBBBBBBB").withSessionToken("BOB").withStartTime(1),
					"RequestIdCCCCCCCCCCCC2");
			assertEquals("ringing", app.getVoiceCallSession().getCall().getState());
		} finally {
			mumble.destroy();
		}
	}

	@Test
	public void loginThenMumbleSaysHelloAndARingArrives() throws Exception {
		ringAfter(true);
	}

	@Test
	public void mumbleThenLoginSaysHelloAndARingArrives() throws Exception {
		ringAfter(false);
	}
}
