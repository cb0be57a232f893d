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
import android.widget.Button;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRendererTest.PageWebView;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;
import com.lornevex.android.apps.lifering.ui.sectionedgrid.MarkerCreationAndEdit;
import com.lornevex.android.widget.MenuGrid;
import com.lornevex.android.widget.SymbolCatalog;

import org.json.JSONObject;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.velrolor.osm.views.RotateView;

import app.messages.AlertEntry;
import app.messages.AppPreferences;
import app.messages.GroupInfo;
import app.messages.SessionManager;
import app.messages.TrackFile;
import app.messages.UpperKey;
import app.protocol.message.LoginMessage;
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

	/** The main screen as the launcher starts it, and its menu grid. */
	private static MenuGrid gridFromLauncher() {
		LifeRingMain main = MenuStarts.mainFromLauncher();
		ShadowLooper.idleMainLooper();
		return (MenuGrid) ((android.view.ViewGroup) main.findViewById(R.id.main_menu_area)).getChildAt(0);
	}

	private static String labels(Button[] row) {
		StringBuilder text = new StringBuilder();
		for (Button b : row) text.append(text.length() == 0 ? "" : ",").append(b.getText());
		return text.toString();
	}

	private static void click(Button button) {
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The grid carries the design file's commands, and its buttons open, zoom and switch what they name. */
	@Test
	@Config(shadows = PageWebView.class)
	public void menuGridButtonsRunTheirCommands() throws Exception {
		MenuGrid grid = gridFromLauncher();
		LifeRingMain main = (LifeRingMain) grid.getContext();
		assertEquals("MAPS,CHAT,ZOOM IN,ZOOM OUT,SETUP", labels(grid.getMainButtons()));
		assertEquals("TRACK,DROP,PING,MSGS,SWITCH", labels(grid.getRow1Buttons()));
		assertEquals("TEXT,PHOTO,HOME,SOS,TN", labels(grid.getRow2Buttons()));

		click(grid.getMainButtons()[1]);
		assertNotNull("CHAT opened no chat screen", MenuStarts.started(main, ChatActivity.class));
		click(grid.getRow2Buttons()[0]);
		assertNotNull("TEXT opened no text screen", MenuStarts.started(main, TextMsgActivity.class));
		PageWebView.posted.clear();
		click(grid.getMainButtons()[2]);
		click(grid.getMainButtons()[3]);
		click(grid.getMainButtons()[3]);
		int zoom = 0;
		for (String message : PageWebView.posted) {
			JSONObject json = new JSONObject(message);
			if ("zoomBy".equals(json.optString("action"))) zoom += json.getInt("delta");
		}
		assertEquals("one level in, two out", -1, zoom);

		// the MAPS page: heading up and the other map are switched
		click(grid.getMainButtons()[0]);
		assertEquals("FRIEND,HOSTILE,UNKNOWN,HEAD UP,MAPS", labels(grid.getRow1Buttons()));
		boolean headingUp = RotateView.headingRotate;
		click(grid.getRow1Buttons()[3]);
		assertEquals(!headingUp, RotateView.headingRotate);
		boolean other = LifeRingApplication.getInstance().getConfig().isMapEnabled(4);
		click(grid.getRow2Buttons()[1]);
		assertEquals(!other, LifeRingApplication.getInstance().getConfig().isMapEnabled(4));

		// the SETUP page opens the group screen
		click(grid.getMainButtons()[4]);
		assertEquals("SYSTEM,DISPLAY,SERVER,LOGS,SETUP", labels(grid.getRow1Buttons()));
		click(grid.getRow2Buttons()[1]);
		assertNotNull("GROUP opened no group screen", MenuStarts.started(main, GroupDialogActivity.class));
	}

	/** The grid's buttons pass the account's feature gate: a restricted account opens chat but not SOS or TEXT. */
	@Test
	public void menuGridKeepsTheFeatureGate() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		GroupInfo group = new GroupInfo();
		group.setIdentity("ALPHA");
		app.getGroupBook().addGroup(group);
		MenuGrid grid = gridFromLauncher();
		LifeRingMain main = (LifeRingMain) grid.getContext();
		// with no entitlement every feature is open, groups too
		click(grid.getMainButtons()[4]);
		click(grid.getRow2Buttons()[1]);
		assertNotNull("GROUP opened no group screen", MenuStarts.started(main, GroupDialogActivity.class));

		// an event account entitled to chat only
		app.applyEntitlement(new JSONObject("{\"entitlement\":{\"accessMode\":\"event\",\"deploymentMode\":\"hosted_saas\","
				+ "\"entitlementMode\":\"event\",\"operationalAccess\":true,\"groupsAllowed\":[\"ALPHA\"],\"features\":[\"chat\"]}}"));
		// SETUP again goes back to the switches rows
		click(grid.getMainButtons()[4]);
		assertEquals("TEXT,PHOTO,HOME,SOS,TN", labels(grid.getRow2Buttons()));
		click(grid.getRow2Buttons()[3]);
		assertNull("SOS opened its screen", MenuStarts.started(main, DistressEmergencyActivity.class));
		assertEquals("Emergency is not available. Reach out to your administrator for access.", ShadowToast.getTextOfLatestToast());
		click(grid.getRow2Buttons()[0]);
		assertNull("TEXT opened its screen", MenuStarts.started(main, TextMsgActivity.class));
		click(grid.getMainButtons()[1]);
		assertNotNull("CHAT opened no chat screen", MenuStarts.started(main, ChatActivity.class));
	}

	/** DROP takes the hooked unit off the session; NAV asks for directions to the hooked unit. */
	@Test
	public void menuGridDropsAndNavigatesToTheHookedUnit() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		TrackFile[] units = new TrackFile[2];
		for (int i = 0; i < 2; i++) {
			units[i] = new TrackFile();
			units[i].setKey(new UpperKey("unit" + i));
			units[i].setOrigin(new UpperKey("unit" + i));
			units[i].setLatitude(50.45);
			units[i].setLongitude(30.52 + i);
			app.getSessionManager().addTrack(units[i]);
		}
		MenuGrid grid = gridFromLauncher();
		LifeRingMain main = (LifeRingMain) grid.getContext();
		app.getWebMap().hookItem(units[0]);
		ShadowLooper.idleMainLooper();
		click(grid.getRow1Buttons()[1]);
		assertTrue("the unit was not dropped", app.getSessionManager().indexOf(units[0]) < 0);

		app.getWebMap().hookItem(units[1]);
		ShadowLooper.idleMainLooper();
		click(grid.getMainButtons()[0]);
		click(grid.getRow2Buttons()[3]);
		Intent directions = shadowOf(main).getNextStartedActivity();
		assertEquals(Uri.parse("google.navigation:q=50.45,31.52"), directions.getData());
	}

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
		// the commercial level is shipped: the picker lists the library's symbols in one section, after its
		// header; the user taps the hostile aircraft
		int position = 0;
		for (SymbolCatalog.SymbolEntry entry : com.lornevex.android.widget.SymbolIcons.catalog.getEntries()) {
			if (entry.source != 0) continue;
			position++;
			if (entry.affiliation == AppConstants.AffiliationType.ID_HOSTILE && entry.dimension == AppConstants.TrackType.TT_AIR) break;
		}
		RecyclerView grid = picker.findViewById(com.cyvavia.media.android.R.id.recycler_view);
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 4000);
		grid.findViewHolderForAdapterPosition(position).itemView.performClick();
		assertTrue(picker.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// with no unit hooked, the own track takes the symbol
		shadowOf(main).receiveResult(opened, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		TrackFile own = SessionManager.getOwnTrack();
		assertEquals(AppConstants.AffiliationType.ID_HOSTILE, own.getDetails().getSpecific().getAffiliation());
		assertEquals(AppConstants.TrackType.TT_AIR, own.getDetails().getSpecific().getTrackType());
	}

	/** The screen that the main screen's options menu item of that title opened. */
	private static Intent fromMenu(LifeRingMain main, String title, Class<?> screen) {
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) main.onOptionsItemSelected(menu.getItem(i));
		}
		return MenuStarts.started(main, screen);
	}

	/** The symbol and identity tree, opened from the menu, lists the identities (its track levels are shipped); the
	 * entry chosen with OK is set on the own track (no unit hooked), and the track's report goes out. */
	@Test
	public void symbolAndIdentityChosenFromTheTreeIsSetOnTheOwnTrackAndSent() throws Exception {
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			LifeRingMain main = MenuStarts.mainFromLauncher();
			Thread link = LinkLogin.logIn(LifeRingApplication.getInstance(), server);
			LinkLogin.clearSent();
			Intent opened = fromMenu(main, "Symbol and identity", TreeViewListComboActivity.class);
			TreeViewListComboActivity tree = Robolectric.buildActivity(TreeViewListComboActivity.class, opened).setup().get();
			android.widget.ListView list = tree.findViewById(R.id.mainTreeView);
			assertTrue("the tree is empty", list.getAdapter() != null && list.getAdapter().getCount() > 0);
			// the user opens the hostile identity (third row) and checks its air symbol (third below it)
			for (int row : new int[] { 2, 5 }) list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
			tree.findViewById(R.id.ok).performClick();
			shadowOf(main).receiveResult(opened, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
			assertEquals(AppConstants.TrackType.TT_AIR, SessionManager.getOwnTrack().getDetails().getSpecific().getTrackType());
			TrackReport report = new TrackReport(LinkLogin.lastSent(MsgType.MSG_TRACK_POSITION).getPayload().toBytes());
			assertEquals(AppConstants.AffiliationType.ID_HOSTILE, report.getIdentity());
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	/** The 2525 tree, opened for a new track, hands back the key of its item: the own track takes that symbol. */
	@Test
	public void symbolPickedFromThe2525TreeIsSetOnTheOwnTrack() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.onAdd2525Track(null);
		Intent opened = MenuStarts.started(main, TreeViewList2525Activity.class);
		Robolectric.buildActivity(TreeViewList2525Activity.class, opened).setup();
		SymbolCatalog.SymbolEntry air = null;
		for (java.util.Map.Entry<Integer, SymbolCatalog.SymbolEntry> item : TreeViewList2525Activity.itemsByKey.entrySet()) {
			if (item.getValue().dimension == AppConstants.TrackType.TT_AIR) air = item.getValue();
		}
		assertNotNull("the tree holds no air symbol", air);
		shadowOf(main).receiveResult(opened, android.app.Activity.RESULT_OK, new Intent().putExtra("index", (long) air.flags));
		assertEquals(AppConstants.TrackType.TT_AIR, SessionManager.getOwnTrack().getDetails().getSpecific().getTrackType());
	}

	/** The contact picker, opened from the menu, sets its category on the own track. */
	@Test
	public void contactPickedFromTheMenuIsSetOnTheOwnTrack() {
		LifeRingMain main = MenuStarts.mainFromLauncher();
		Intent opened = fromMenu(main, "Contact", ContactTrackActivity.class);
		ContactTrackActivity picker = Robolectric.buildActivity(ContactTrackActivity.class, opened).setup().get();
		picker.findViewById(R.id.ambush).performClick();
		shadowOf(main).receiveResult(opened, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals('A', SessionManager.getOwnTrack().getDetails().getSpecific().getStatusChar());
	}

	@Test
	public void pickedIdentityIsSetOnTheSelectedTrack() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		TrackFile unit = new TrackFile();
		unit.setKey(new UpperKey("unit9"));
		unit.setOrigin(new UpperKey("unit9"));
		unit.setTrackNumber(9);
		app.getSessionManager().addTrack(unit);
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		LifeRingMain.getMapOverlay().setSelectedIndex(9);
		try {
			main.sendBroadcast(new Intent(LifeRingMain.ACTION_BUTTON_PRESS).putExtra("proc", "TRACK_ID"));
			ShadowLooper.idleMainLooper();
			Intent opened = MenuStarts.started(main, TreeViewListIDActivity.class);
			assertNotNull("TRACK_ID opened no identity tree", opened);
			org.robolectric.android.controller.ActivityController<TreeViewListIDActivity> screen = Robolectric.buildActivity(TreeViewListIDActivity.class, opened).setup();
			TreeViewListIDActivity picker = screen.get();
			// the identity tree lists the seven identities of the shipped symbols; the user checks hostile
			android.widget.ListView tree = picker.findViewById(R.id.mainTreeView);
			assertEquals(7, tree.getAdapter().getCount());
			int hostile = -1;
			for (int i = 0; i < tree.getAdapter().getCount(); i++) {
				if (TreeViewListIDActivity.itemTable.get((int) tree.getAdapter().getItemId(i)).affiliation == AppConstants.AffiliationType.ID_HOSTILE) hostile = i;
			}
			assertTrue("the identity tree lists no hostile", hostile >= 0);
			tree.performItemClick(tree.getAdapter().getView(hostile, null, tree), hostile, tree.getAdapter().getItemId(hostile));
			picker.findViewById(R.id.ok).performClick();
			assertEquals(android.app.Activity.RESULT_OK, shadowOf(picker).getResultCode());
			screen.destroy();
			shadowOf(main).receiveResult(opened, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());
			assertEquals(AppConstants.AffiliationType.ID_HOSTILE, unit.getDetails().getSpecific().getAffiliation());
		} finally {
			LifeRingMain.getMapOverlay().setSelectedIndex(-1);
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
			PeerUnit peer = new PeerUnit(server.getPort());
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
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		app.getWebMap().hookItem(unit);
		ShadowLooper.idleMainLooper();
		try {
			main.runCommand("TRACK_ID", new Intent());
			ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
			// the identity tree, opened, holds the identities; the hostile one's key is handed back
			Robolectric.buildActivity(TreeViewListIDActivity.class, open.intent).setup().destroy();
			long hostile = -1;
			for (java.util.Map.Entry<Integer, SymbolCatalog.SymbolEntry> item : TreeViewListIDActivity.itemTable.entrySet()) {
				if (item.getValue().affiliation == AppConstants.AffiliationType.ID_HOSTILE) hostile = item.getKey();
			}
			shadowOf(main).receiveResult(open.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("index", hostile));
			assertEquals(AppConstants.AffiliationType.ID_HOSTILE, unit.getDetails().getSpecific().getAffiliation());
		} finally {
			LifeRingMain.getMapOverlay().setSelectedIndex(-1);
		}
	}

	/** With binary frames off, the login and logout go out in the text form, under the own address: the other unit sees the logout. */
	@Test
	public void textFormLoginAndLogoutNameTheUnit() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.getConfig().setBinary("N");
		app.getConfig().setPrimaryAddressValue("UNIT7");
		try (AgisServer server = new AgisServer(tmp.newFolder("login"), 0, 0, 0)) {
			Thread link = LinkLogin.logIn(app, server);
			assertTrue("logged in under its address", server.users.containsKey("UNIT7"));
			PeerUnit peer = new PeerUnit(server.getPort());
			app.getMessageProcessor().sendPositionReport('X');
			PeerUnit.await(() -> ((LoginMessage) peer.last(MsgType.MSG_NETUSERS).getPayload()).getRequestType() == 'X');
			LoginMessage logout = (LoginMessage) peer.last(MsgType.MSG_NETUSERS).getPayload();
			assertEquals("the logout reaches the server", 'X', logout.getRequestType());
			assertEquals("UNIT7", logout.getHeader().getAddress().getValue());
			peer.close();
			LongRunningService.requestClose();
			link.join(5000);
		}
	}
}
