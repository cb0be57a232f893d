package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;
import com.lornevex.android.apps.lifering.ui.sectionedgrid.MarkerCreationAndEdit;
import com.lornevex.android.widget.SymbolCatalog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.messages.AlertEntry;
import app.messages.GroupInfo;
import app.messages.SessionManager;
import app.messages.TrackFile;
import app.messages.UpperKey;
import app.protocol.message.DrawingSegmentMessage;
import app.protocol.message.MessageProtocol.MsgType;
import app.protocol.message.OwnPositionMessage;
import app.protocol.message.Packet;
import app.protocol.message.TrackReport;


import server.agis.AgisServer;

/** The main screen runs the menu's commands and the range finder's readings. */
@RunWith(RobolectricTestRunner.class)
public class LifeRingMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void menuCommandOpensItsScreen() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.sendBroadcast(new Intent(LifeRingMain.ACTION_BUTTON_PRESS).putExtra("proc", "MSG_CHAT"));
		ShadowLooper.idleMainLooper();
		assertNotNull("MSG_CHAT opened no chat screen", MenuStarts.started(main, ChatActivity.class));
	}

	@Test
	public void readingWithoutDistanceAndAzimuthIsAnError() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		ShadowAlertDialog.reset();
		main.sendBroadcast(new Intent(LifeRingMain.ACTION_RANGE_FINDER).putExtra("data", "xyz"));
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Laser Range Finder measurement error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pttChannelButtonStepsToTheNextChannel() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		for (String name : new String[] {"ALPHA", "BRAVO"}) {
			GroupInfo group = new GroupInfo();
			group.setIdentity(name);
			app.getGroupBook().addGroup(group);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("ptt_group", "ALPHA").commit();
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.findViewById(R.id.main_ptt_channel).performClick();
		assertEquals("BRAVO", prefs.getString("ptt_group", null));
		assertTrue(main.findViewById(R.id.main_ptt).isEnabled());
	}

	@Test
	public void markerToolOpensThePickerWhichReturnsTheChosenSymbol() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.sendBroadcast(new Intent(LifeRingMain.ACTION_BUTTON_PRESS).putExtra("proc", "MARKER"));
		ShadowLooper.idleMainLooper();
		Intent opened = MenuStarts.started(main, MarkerCreationAndEdit.class);
		assertNotNull("MARKER opened no marker picker", opened);
		MarkerCreationAndEdit picker = Robolectric.buildActivity(MarkerCreationAndEdit.class, opened).setup().get();
		((EditText) picker.findViewById(R.id.marker_search_input)).setText("Ground unit");
		RecyclerView grid = picker.findViewById(com.cyvavia.media.android.R.id.recycler_view);
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 2000);
		grid.getChildAt(0).performClick();
		picker.findViewById(R.id.action_button_accept_marker).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertTrue(shadowOf(picker).getResultIntent().getIntExtra("index", -1) >= 0);
	}

	@Test
	public void pickedIdentityIsSetOnTheSelectedTrack() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		TrackFile unit = new TrackFile();
		unit.setKey(new UpperKey("unit9"));
		unit.setOrigin(new UpperKey("unit9"));
		unit.setTrackNumber(9);
		app.getSessionManager().addTrack(unit);
		// the picker's table (its raw symbol lists are not packaged): key 2 is hostile
		SymbolCatalog.SymbolEntry hostile = new SymbolCatalog.SymbolEntry();
		hostile.affiliation = AppConstants.AffiliationType.ID_HOSTILE;
		TreeViewListIDActivity.itemTable.put(2, hostile);
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		LifeRingMain.getMapOverlay().setSelectedIndex(9);
		try {
			main.runCommand("TRACK_ID", new Intent());
			ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(TreeViewListIDActivity.class.getName(), open.intent.getComponent().getClassName());
			shadowOf(main).receiveResult(open.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("index", 2L));
			assertEquals(AppConstants.AffiliationType.ID_HOSTILE, unit.getDetails().getSpecific().getAffiliation());
		} finally {
			LifeRingMain.getMapOverlay().setSelectedIndex(-1);
			TreeViewListIDActivity.itemTable.remove(2);
		}
	}

	@Test
	public void answerToTheNewestAlertCarriesItsReference() {
		AlertEntry alert = new AlertEntry();
		alert.setSequence(6);
		alert.setTarget("5551234");
		alert.setDestination("HOLD");
		LifeRingApplication.getInstance().getAlertBook().addAlertItem(alert);
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.sendBroadcast(new Intent(LifeRingMain.ACTION_ALERT_RECEIVED));
		ShadowLooper.idleMainLooper();
		AlertActivity screen = Robolectric.buildActivity(AlertActivity.class, MenuStarts.started(main, AlertActivity.class)).setup().get();
		screen.findViewById(R.id.cantco).performClick();
		Intent answer = null;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.lornevex.android.private.ACTION_ORDER_COMPLETED".equals(sent.getAction())) {
				answer = sent;
			}
		}
		assertEquals("CANTCO", answer.getStringExtra("respCommand"));
		assertEquals(6, answer.getIntExtra("refNum", -1));
	}

	@Test
	public void photoCommandShowsTheGalleryImageAsAMessagePhoto() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.runCommand("MSG_PHOTO", new Intent());
		ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/12");
		shadowOf(main).receiveResult(gallery.intent, android.app.Activity.RESULT_OK, new Intent().setData(picked));
		Intent photo = MenuStarts.started(main, PhotoActivity.class);
		assertNotNull("the photo screen did not open", photo);
		assertEquals(picked, photo.getParcelableExtra("pathUri"));
		assertTrue(photo.getBooleanExtra("msg", false));
	}

	/** A gallery photo larger than a photo may be sent is not accepted on the photo screen. */
	@Test
	public void photoTooLargeToSendIsNotAccepted() throws Exception {
		Gallery.picked = tmp.newFile("big.jpg");
		Files.write(Gallery.picked.toPath(), new byte[1536001]);
		Robolectric.setupContentProvider(Gallery.class, "media");
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.runCommand("MSG_PHOTO", new Intent());
		ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(gallery.intent, android.app.Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/12")));
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, MenuStarts.started(main, PhotoActivity.class)).setup().get();
		assertFalse(photo.isFinishing());
		photo.findViewById(R.id.photo_select_button).performClick();
		assertEquals("Too large to xmit", ShadowToast.getTextOfLatestToast());
		assertFalse(photo.isFinishing());
	}

	/** A free-hand stroke finished on the map (the Draw command) reaches another unit logged in to the server. */
	@Test
	public void strokeDrawnOnTheMapReachesAnotherUnit() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		Whiteboard.DrawingTool tool = Whiteboard.drawingTool;
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
			Thread link = LinkLogin.logIn(app, server);
			Peer peer = new Peer(server.getPort());
			for (int i = 0; i < 100 && peer.count(MsgType.MSG_NETUSERS) == 0; i++) Thread.sleep(50);
			main.runCommand("MSG_WBORD", new Intent());
			OpenLayerRenderer.JsBridge bridge = (OpenLayerRenderer.JsBridge) shadowOf((WebView) main.findViewById(R.id.open_layer_web_view))
					.getJavascriptInterface("androidInterface");
			bridge.sendCompletedWB("30.52,50.45,30.53,50.46");
			for (int i = 0; i < 100 && peer.count(MsgType.MSG_WHITEBOARD) == 0; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			Packet got = null;
			for (Packet p : peer.frames()) {
				got = p.getType() == MsgType.MSG_WHITEBOARD ? p : got;
			}
			assertNotNull("the other unit got no drawing", got);
			assertEquals(2, new DrawingSegmentMessage(got.getPayload().toBytes()).getPointCount());
			peer.socket.close();
			LongRunningService.requestClose();
			link.join(5000);
		} finally {
			// the drawing tool is kept in a static
			Whiteboard.drawingTool = tool;
		}
	}

	/** The own report carries the position provider's state and the report interval as the receiver reads them. */
	@Test
	public void ownReportSendsTheProvidersSyncStateAndTheInterval() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			Robolectric.buildActivity(LifeRingMain.class).setup();
			app.getConfig().setRenderer(2);
			Thread link = LinkLogin.logIn(app, server);
			app.getSettings().setUpdateRate(300);
			SessionManager.getOwnTrack().setProvider(AppConstants.SourceStatus.SYNC);
			LinkLogin.clearSent();
			app.getMessageProcessor().sendOwnPosition('F', null);
			OwnPositionMessage report = new OwnPositionMessage(LinkLogin.lastSent(MsgType.MSG_OWN_POSITION).getPayload().toBytes());
			assertEquals('Y', report.getClassCode());
			assertEquals(300, report.getSerialNumber());
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	/** A track's report goes out with its name and identity. */
	@Test
	public void trackReportGoesOutWithTheTracksName() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			Thread link = LinkLogin.logIn(app, server);
			TrackFile unit = new TrackFile();
			unit.setName(new UpperKey("ALPHA"));
			unit.setTrackNumber(3);
			unit.getDetails().getSpecific().setAffiliation(AppConstants.AffiliationType.ID_HOSTILE);
			LinkLogin.clearSent();
			app.getMessageProcessor().sendTrackReport(unit, null, false, false);
			TrackReport report = new TrackReport(LinkLogin.lastSent(MsgType.MSG_TRACK_POSITION).getPayload().toBytes());
			assertEquals("ALPHA", report.getUnitName().getValue().trim());
			assertEquals(AppConstants.AffiliationType.ID_HOSTILE, report.getIdentity());
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	/** Every unit's position track is number 0, as the own track: the identity goes to the unit hooked on the map. */
	@Test
	public void pickedIdentityGoesToTheHookedUnitNotTheOwnTrack() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		TrackFile unit = new TrackFile();
		unit.setKey(new UpperKey("unit4"));
		unit.setOrigin(new UpperKey("unit4"));
		app.getSessionManager().addTrack(unit);
		SymbolCatalog.SymbolEntry hostile = new SymbolCatalog.SymbolEntry();
		hostile.affiliation = AppConstants.AffiliationType.ID_HOSTILE;
		TreeViewListIDActivity.itemTable.put(2, hostile);
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		app.getWebMap().hookItem(unit);
		ShadowLooper.idleMainLooper();
		try {
			main.runCommand("TRACK_ID", new Intent());
			ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
			shadowOf(main).receiveResult(open.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("index", 2L));
			assertEquals(AppConstants.AffiliationType.ID_HOSTILE, unit.getDetails().getSpecific().getAffiliation());
		} finally {
			LifeRingMain.getMapOverlay().setSelectedIndex(-1);
			TreeViewListIDActivity.itemTable.remove(2);
		}
	}
}
