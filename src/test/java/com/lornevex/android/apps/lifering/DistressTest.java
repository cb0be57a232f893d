package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.messages.DxLog;
import app.messages.LogEntry;
import app.messages.UpperKey;
import app.protocol.message.LoginMessage;
import app.protocol.message.MessageProtocol.MsgType;
import app.protocol.message.OwnPositionMessage;
import app.protocol.message.Packet;
import server.agis.AgisServer;

/**
 * An emergency declared on the emergency screen (opened from the main screen's SOS command) is a
 * pending alert: the periodic task sends the own position to the server stand-in, which relays it
 * to another client, and resolving the distress sends the last report and ends the repeats.
 */
@RunWith(RobolectricTestRunner.class)
public class DistressTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	/** Starts the link service against the server and logs the program in. */
	private static Thread logIn(LifeRingApplication app, AgisServer server) throws Exception {
		app.getConfig().setRenderer(2);
		return LinkLogin.logIn(app, server);
	}

	private static DistressEmergencyActivity emergencyScreen() {
		return Robolectric.buildActivity(DistressEmergencyActivity.class, MenuStarts.opened("EMERGENCY")).setup().get();
	}

	@Test
	public void declaredEmergencyIsRepeatedUntilResolved() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			DistressEmergencyActivity screen = emergencyScreen();
			Thread link = logIn(app, server);
			Peer peer = new Peer(server.getPort());
			await(() -> peer.count(MsgType.MSG_NETUSERS) > 0);
			assertFalse(app.hasPendingAlert());

			screen.findViewById(R.id.group_distress_emergency_fire).performClick();
			assertTrue("the declared emergency is no pending alert", app.hasPendingAlert());
			// the screen logs in again at once ('J'); the server's answer reconnects
			await(() -> app.getMessageProcessor().isConnected());
			// the screen restarts the timers from the 250 ms tick; the 2 s one runs the periodic task
			ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
			await(() -> peer.count(MsgType.MSG_OWN_POSITION) >= 1);
			assertEquals(1, peer.count(MsgType.MSG_OWN_POSITION));
			ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
			await(() -> peer.count(MsgType.MSG_OWN_POSITION) >= 2);
			assertEquals("the periodic task repeats the report", 2, peer.count(MsgType.MSG_OWN_POSITION));

			app.resolveDistress();
			assertFalse(app.hasPendingAlert());
			await(() -> peer.count(MsgType.MSG_OWN_POSITION) >= 3);
			ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
			Thread.sleep(500);
			assertEquals("the resolve report, then no more repeats", 3, peer.count(MsgType.MSG_OWN_POSITION));
			peer.socket.close();
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	/** The server answers each own-position report, so a long run of reports keeps the link up. */
	@Test
	public void repeatedReportsKeepTheLinkUp() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			emergencyScreen();
			Thread link = logIn(app, server);
			Peer peer = new Peer(server.getPort());
			await(() -> peer.count(MsgType.MSG_NETUSERS) > 0);
			for (int i = 0; i < 10; i++) {
				app.getMessageProcessor().sendOwnPosition('F', null);
				Thread.sleep(150);
			}
			await(() -> peer.count(MsgType.MSG_OWN_POSITION) >= 10);
			assertEquals(10, peer.count(MsgType.MSG_OWN_POSITION));
			peer.socket.close();
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	/**
	 * The report the declaring client sends, received as from another unit (PEER), marks that
	 * unit's track in emergency.
	 */
	@Test
	public void relayedDistressReportMarksTheSendersTrack() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			DistressEmergencyActivity screen = emergencyScreen();
			Thread link = logIn(app, server);
			Peer peer = new Peer(server.getPort());
			await(() -> peer.count(MsgType.MSG_NETUSERS) > 0);
			screen.findViewById(R.id.group_distress_emergency_medic).performClick();
			await(() -> app.getMessageProcessor().isConnected());
			ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
			await(() -> peer.count(MsgType.MSG_OWN_POSITION) >= 1);
			Packet report = null;
			for (Packet p : peer.frames()) {
				report = p.getType() == MsgType.MSG_OWN_POSITION ? p : report;
			}
			report.getPayload().getHeader().setAddressText("PEER");
			// received positions go to the map the renderer names; the web map (0) is always there
			app.getConfig().setRenderer(0);
			app.getMessageProcessor().routeMessage(report);
			assertTrue(app.getSessionManager().findTrack(new UpperKey("PEER")).isEmergency());
			peer.socket.close();
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	@Test
	public void cancelledEmergencyIsReportedAndNoLongerPending() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			DistressEmergencyActivity screen = emergencyScreen();
			Thread link = logIn(app, server);
			List<LogEntry> sent = ReflectionHelpers.getStaticField(DxLog.class, "entries");
			sent.clear();
			screen.findViewById(R.id.group_distress_emergency_kidnap).performClick();
			assertTrue(app.hasPendingAlert());
			await(() -> app.getMessageProcessor().isConnected());

			screen.findViewById(R.id.group_distress_cancel_emergency).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(app.hasPendingAlert());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.group_distress_emergency_button).getVisibility());
			// the declaration logs in again at once ('J'); the cancel hands the link an own-position report
			// out of emergency, then the cancel report ('X')
			List<String> reports = new ArrayList<>();
			for (LogEntry e : sent) {
				Packet p = ReflectionHelpers.getField(e, "message");
				if ((char) ReflectionHelpers.getField(e, "destChar") != 'X') {
					continue; // received
				} else if (p.getType() == MsgType.MSG_OWN_POSITION) {
					reports.add("emergency " + ((OwnPositionMessage) p.getPayload()).isEmergency());
				} else if (p.getType() == MsgType.MSG_NETUSERS) {
					reports.add("login " + ((LoginMessage) p.getPayload()).getRequestType());
				}
			}
			assertEquals(Arrays.asList("login J", "emergency false", "login X"), reports);
			LongRunningService.requestClose();
			link.join(5000);
		}
	}
}
