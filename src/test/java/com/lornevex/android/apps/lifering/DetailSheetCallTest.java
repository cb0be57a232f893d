package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.bottomsheet.QuickActionAdapter;
import com.lornevex.android.apps.lifering.bottomsheet.UnifiedBottomSheetFragment;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.mumble.MumbleLogin;
import com.lornevex.android.apps.lifering.voicecall.CallMessage;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallCodec;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.messages.AppPreferences;
import app.messages.TrackFile;
import app.messages.UpperKey;
import app.protocol.message.CommandMessage;
import app.protocol.message.MessageProtocol.MsgType;
import app.protocol.message.Packet;
import server.agis.AgisServer;
import server.mumble.MumblePeer;

/**
 * A voice call between two units logged in to the server and the voice server stand-ins: the
 * program calls BOB from the detail sheet; it rings at BOB, BOB answers, the call's audio becomes
 * ready, and the program's hang-up ends it at BOB. A call BOB places ends at the program when BOB's
 * link drops.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailSheetCallTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final VoiceCallCodec codec = new VoiceCallCodec();
	private int nextId;

	/** A VOICECALL command from the unit's endpoint to the call server (for the unit named, if any), as the program sends one. */
	private void call(PeerUnit unit, CallMessage.Builder message, String... to) throws Exception {
		String id = Integer.toString(++nextId);
		CommandMessage command = new CommandMessage();
		command.setFlagged(false);
		command.setNumber(-1);
		command.setCaller("VOICECALL");
		command.setPayloadText(codec.encode(message.withPeerId("BobEndpointBBBBBBBBBBB")
				.withRequestId("BobRequestCCCCCCCCCCCC".substring(id.length()) + id).build()));
		command.setPriority(0);
		command.setExtText("");
		command.setAuxText("");
		unit.send(command, to.length > 0 ? to[0] : "SERVER", false);
	}

	/** The first VOICECALL event of that type the unit received; null when none came. */
	private CallMessage await(PeerUnit unit, CallMessage.MessageType type) throws Exception {
		CallMessage[] found = new CallMessage[1];
		await(() -> {
			for (Packet frame : unit.frames()) {
				if (frame.getType() == MsgType.MSG_COMMAND && "VOICECALL".equals(((CommandMessage) frame.getPayload()).getCaller())) {
					CallMessage event = codec.decode(((CommandMessage) frame.getPayload()).getPayloadString(), false);
					if (event.getType() == type) {
						found[0] = event;
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void callFromTheDetailSheetRingsIsAnsweredAndEndsAtTheOtherUnit() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		// the unit's address on the server and its name (the voice server's user name)
		app.getConfig().setPrimaryAddressValue("UNIT7");
		AppPreferences.getInstance().setUserName("UNIT7");
		app.getConfig().setVoiceBackend(AppConstants.VoiceBackend.MUMBLE.ordinal());
		ServiceController<AgisMumbleService> mumble = Robolectric.buildService(AgisMumbleService.class).create();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0); MumblePeer voice = new MumblePeer();
				PeerUnit bob = new PeerUnit(server.getPort(), "BOB"); Socket bobVoice = MumbleLogin.logInOther(voice, "BOB")) {
			MumbleLogin.connect(voice, app, mumble);
			LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
			Thread link = LinkLogin.logIn(app, server);
			call(bob, CallMessage.newBuilder(CallMessage.MessageType.HELLO).withSequenceNumber(1));
			assertNotNull("BOB's HELLO was not answered", await(bob, CallMessage.MessageType.HELLO_ACK));
			await(() -> app.isCallable("BOB"));

			// BOB's unit selected on the map opens its detail sheet; the sheet offers its voice call (and no
			// call that nothing starts), and a tap on it calls BOB
			TrackFile track = new TrackFile();
			track.setKey(new UpperKey("BOB"));
			track.setOriginName("BOB");
			track.setOwnerKey(new UpperKey("BOB"));
			track.setLatitude(50.45);
			track.setLongitude(30.52);
			app.getSessionManager().addTrack(track);
			app.getRenderer().hookItem(track);
			// The pager lays its page out on the next frame.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			UnifiedBottomSheetFragment sheet = null;
			for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
				if (fragment instanceof UnifiedBottomSheetFragment) sheet = (UnifiedBottomSheetFragment) fragment;
			}
			assertNotNull("no detail sheet", sheet);
			RecyclerView actions = sheet.getView().findViewById(R.id.bottomsheet_quick_actions_recycler);
			List<QuickActionAdapter.QuickAction> shown = ReflectionHelpers.getField(actions.getAdapter(), "items");
			int call = -1;
			for (int i = 0; i < shown.size(); i++) {
				assertFalse("the sheet offers a call nothing starts", "CALL".equals(shown.get(i).key));
				if ("MUMBLE_CALL".equals(shown.get(i).key)) call = i;
			}
			assertTrue("the sheet offers no voice call", call >= 0);
			actions.measure(0, 0);
			actions.layout(0, 0, 1000, 2000);
			actions.findViewHolderForAdapterPosition(call).itemView.performClick();
			ShadowLooper.idleMainLooper();
			CallMessage ring = await(bob, CallMessage.MessageType.RING);
			assertNotNull("the call did not ring at BOB", ring);
			assertEquals("UNIT7", ring.getSessionToken());
			await(() -> app.getVoiceCallSession().getCall() != null && "ringing".equals(app.getVoiceCallSession().getCall().getState()));
			assertEquals("outgoing", app.getVoiceCallSession().getCall().getDirection());

			call(bob, CallMessage.newBuilder(CallMessage.MessageType.ACCEPT).withCallId(ring.getCallId()));
			assertNotNull("BOB's answer did not make the call active", await(bob, CallMessage.MessageType.ACTIVE));
			await(() -> "active".equals(app.getVoiceCallSession().getCall().getState()));
			assertEquals("active", app.getVoiceCallSession().getCall().getState());
			// the call's audio goes to BOB's voice session
			await(() -> app.getVoiceCallSession().getCall().getMediaReady());
			assertTrue("the call's audio did not become ready", app.getVoiceCallSession().getCall().getMediaReady());
			// the deck shows the call as it stands now: the program knows itself as the call's organizer, which may add people
			ShadowLooper.idleMainLooper();
			assertEquals(main.getString(R.string.voice_call_add_people),
					((TextView) main.findViewById(R.id.voice_call_deck_participants_label)).getText().toString());

			// the main screen's call deck hangs up
			main.findViewById(R.id.voice_call_deck_hangup).performClick();
			CallMessage ended = await(bob, CallMessage.MessageType.ENDED);
			assertNotNull("the call did not end at BOB", ended);
			assertEquals(ring.getCallId(), ended.getCallId());
			await(() -> app.getVoiceCallSession().getCall() == null);
			assertNull("the call stays at the caller", app.getVoiceCallSession().getCall());

			// BOB calls the program, and BOB's link drops: the call ends at the program, and BOB's next login finds none
			call(bob, CallMessage.newBuilder(CallMessage.MessageType.INVITE).withCallId("CallIdBBBBBBBBBBBBBBBB"), "UNIT7");
			await(() -> app.getVoiceCallSession().getCall() != null);
			assertNotNull("BOB's call did not ring", app.getVoiceCallSession().getCall());
			bob.close();
			await(() -> app.getVoiceCallSession().getCall() == null);
			assertNull("the call stays after BOB left", app.getVoiceCallSession().getCall());
			try (PeerUnit again = new PeerUnit(server.getPort(), "BOB")) {
				call(again, CallMessage.newBuilder(CallMessage.MessageType.RESYNC));
				assertEquals("no_call", await(again, CallMessage.MessageType.ENDED).getReason());
			}
			LongRunningService.requestClose();
			link.join(5000);
		} finally {
			mumble.destroy();
		}
	}
}
