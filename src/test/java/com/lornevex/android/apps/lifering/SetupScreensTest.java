package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

import com.lornevex.android.apps.lifering.bottomsheet.QuickActionsPagerAdapter;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.widget.SymbolIcons;
import com.lornevex.android.widget.TreeViewList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.messages.AlertEntry;
import app.messages.AppPreferences;
import app.messages.DBRecord;
import app.messages.DxLog;
import app.messages.LogEntry;
import app.messages.NamedRef;
import app.messages.NetInfoBook;
import app.messages.TrackFile;
import app.messages.UpperKey;
import app.protocol.message.DrawingSegmentMessage;
import app.protocol.message.CommandMessage;
import app.protocol.message.MessageProtocol.MsgType;
import app.protocol.message.Packet;

import server.agis.AgisServer;

/** The setup screens opened from the main screen's menu take their input. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void displaySetupAnswersOk() {
		DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class, MenuStarts.opened("DISPLAY_SETUP")).setup().get();
		display.findViewById(R.id.ok).performClick();
		assertTrue(display.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(display).getResultCode());
	}

	/** At the first start the settings the program ships give the server list and the server address (127.0.0.1). */
	@Test
	public void tappedServerShowsItsAddress() {
		Robolectric.buildActivity(StartupActivity.class).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("127.0.0.1", LifeRingApplication.getInstance().getConfig().getServerHost());
		ServerSelectActivity select = Robolectric.buildActivity(ServerSelectActivity.class, MenuStarts.opened("SERVER_SELECT")).setup().get();
		ListView list = select.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		assertEquals("IP 127.0.0.1", ((TextView) select.findViewById(R.id.ip)).getText().toString());
		assertEquals("Port " + AppConstants.defaultPort, ((TextView) select.findViewById(R.id.port)).getText().toString());
	}

	private static void saveWhiteboard(LifeRingMain main, String name) {
		main.runCommand("MSG_WBSAV", new Intent());
		ShadowActivity.IntentForResult save = shadowOf(main).getNextStartedActivityForResult();
		WhiteBoardSaveActivity saver = Robolectric.buildActivity(WhiteBoardSaveActivity.class, save.intent).setup().get();
		((EditText) saver.findViewById(R.id.wb_sav_name)).setText(name);
		saver.findViewById(R.id.ok).performClick();
		shadowOf(main).receiveResult(save.intent, shadowOf(saver).getResultCode(), shadowOf(saver).getResultIntent());
	}

	/** The whiteboard load screen opened from the menu, with that board picked (none when not listed). */
	private static WhiteBoardLoadActivity pickWhiteboard(LifeRingMain main, String name) {
		main.runCommand("MSG_WBLOAD", new Intent());
		Intent load = shadowOf(main).getNextStartedActivityForResult().intent;
		WhiteBoardLoadActivity loader = Robolectric.buildActivity(WhiteBoardLoadActivity.class, load).setup().get();
		ListView list = loader.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) shadowOf(list).performItemClick(i);
		}
		return loader;
	}

	/** A saved whiteboard is loaded, saved again under another name, and stays gone once deleted. */
	@Test
	public void savedWhiteboardCanBeLoaded() throws Exception {
		LifeRingApplication.getInstance().getConfig().setPrimaryAddressValue("unit1");
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		// one stroke of the user's own on the board
		DrawingSegmentMessage stroke = new DrawingSegmentMessage();
		stroke.setOwner(new UpperKey("UNIT1"));
		LifeRingApplication.getInstance().getRenderer().getDrawings().add(stroke);
		saveWhiteboard(main, "PLAN7");

		WhiteBoardLoadActivity loader = pickWhiteboard(main, "PLAN7");
		loader.findViewById(R.id.ok).performClick();
		assertEquals("PLAN7", shadowOf(loader).getResultIntent().getStringExtra("group_body"));
		shadowOf(main).receiveResult(loader.getIntent(), shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
		saveWhiteboard(main, "PLAN8");
		try (java.io.ObjectInputStream saved = new java.io.ObjectInputStream(new java.io.FileInputStream(new java.io.File(AppConstants.drawingsDir, "PLAN8")))) {
			assertEquals("the loaded stroke is saved again", 1, saved.readInt());
			assertTrue(saved.readObject() instanceof DrawingSegmentMessage);
		}

		pickWhiteboard(main, "PLAN7").findViewById(R.id.delete).performClick();
		WhiteBoardLoadActivity reopened = pickWhiteboard(main, "PLAN7");
		reopened.findViewById(R.id.ok).performClick();
		assertNull("a deleted whiteboard is listed again", shadowOf(reopened).getResultIntent().getStringExtra("group_body"));
	}

	/** The reports another unit sends of its track make the track's history, held to the max points set on the history screen. */
	@Test
	public void trackHistoryShowsAndKeepsSelectedTrackLimits() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			Robolectric.buildActivity(LifeRingMain.class).setup();
			Thread link = LinkLogin.logIn(app, server);
			receiveTrackReport(app, 50.1);
			TrackFile unit = app.getSessionManager().find(new UpperKey("PEER"), 7);
			LifeRingMain.getMapOverlay().setSelectedIndex(7);
			try {
				TrackHistoryActivity history = Robolectric.buildActivity(TrackHistoryActivity.class, MenuStarts.opened("HISTORY")).setup().get();
				EditText points = history.findViewById(R.id.max_points);
				assertEquals("0", points.getText().toString());
				points.setText("2");
				history.findViewById(R.id.ok).performClick();
				assertTrue(history.isFinishing());
			} finally {
				LifeRingMain.getMapOverlay().setSelectedIndex(-1);
			}
			receiveTrackReport(app, 50.2);
			receiveTrackReport(app, 50.3);
			assertEquals(2, unit.getHistoryCount());
			assertEquals(50.2, unit.getHistory().get(0).getLatitude(), 1e-6);
			assertEquals(50.3, unit.getHistory().get(1).getLatitude(), 1e-6);
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	/** A report of track 7 at that latitude, in the form a unit sends it, received from PEER. */
	private static void receiveTrackReport(LifeRingApplication app, double lat) {
		TrackFile track = new TrackFile();
		track.setName(new UpperKey("ALPHA"));
		track.setTrackNumber(7);
		track.setLatitude(lat);
		LinkLogin.clearSent();
		app.getMessageProcessor().sendTrackReport(track, null, false, false);
		Packet report = LinkLogin.lastSent(MsgType.MSG_TRACK_POSITION);
		report.getPayload().getHeader().setAddressText("PEER");
		app.getMessageProcessor().routeMessage(report);
	}

	/** A note written on a DB record from the detail sheet is listed in the DB list, opens with its text and author, and is the pick. */
	@Test
	public void dbListShowsStoredRecordAndReturnsThePick() {
		AppPreferences.getInstance().setUserName("BRAVO");
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		DBRecord point = new DBRecord(AppConstants.ServiceType.FIXEDPT);
		point.setDbRecordNumber("P7");
		QuickActionsPagerAdapter sheet = (QuickActionsPagerAdapter) ((ViewPager2) main.findViewById(R.id.main_detail_sheet)).getAdapter();
		sheet.setItem(point);
		main.buildMenuItems(point);
		sheet.performAction("DB_TAMP");
		ShadowLooper.idleMainLooper();
		AmpActivity amp = Robolectric.buildActivity(AmpActivity.class, MenuStarts.started(main, AmpActivity.class)).setup().get();
		((EditText) amp.findViewById(R.id.amp_msg_body)).setText("PUMP DRY");
		amp.findViewById(R.id.ok).performClick();

		DBMailBoxActivity box = Robolectric.buildActivity(DBMailBoxActivity.class, MenuStarts.opened("DB_LIST")).setup().get();
		ListView list = box.findViewById(android.R.id.list);
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("P7".equals(((DBRecord) list.getAdapter().getItem(i)).getParentRecordNumber())) row = i;
		}
		assertTrue("the note is not listed", row >= 0);
		DBRecord note = (DBRecord) list.getAdapter().getItem(row);
		shadowOf(list).performItemClick(row);
		String shown = box.freeTextView.getText().toString();
		assertTrue(shown, shown.contains("PUMP DRY") && shown.contains("User: BRAVO"));
		box.findViewById(R.id.ok).performClick();
		assertEquals(note.getRecNum(), shadowOf(box).getResultIntent().getStringExtra("recNum"));
	}

	/** A point entered on its screen is kept by the server; OK on the DB query screen keeps its choices and sends the DB request, and the server's answer brings back its records of the chosen type. */
	@Test
	public void dbQueryFetchesTheServersRecords() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			server.dbRecords.add(new String[] { "102", "REPORTS", "10.5", "20.25", "SPOT", "", "" });
			Thread link = LinkLogin.logIn(app, server);
			DbPointEntryActivity entry = Robolectric.buildActivity(DbPointEntryActivity.class,
					MenuStarts.opened("DB_FIXEDPT").putExtra("lat", 10.5).putExtra("lon", 20.25)).setup().get();
			((EditText) entry.findViewById(R.id.label)).setText("well");
			entry.findViewById(R.id.ok).performClick();
			// the unit's store forgets the point, so only the server's answer can bring it back
			DBLocal.clearAll();
			DbQueryActivity query = Robolectric.buildActivity(DbQueryActivity.class, MenuStarts.opened("DB_QUERY")).setup().get();
			query.fixedPointsBox.setChecked(true);
			query.reportsBox.setChecked(false);
			query.findViewById(R.id.ok).performClick();
			assertTrue(query.isFinishing());
			assertTrue("the chosen type is kept", app.getLocationInit().isFixedPoints());
			DBRecord[] point = new DBRecord[1];
			PeerUnit.await(() -> {
				for (DBRecord r : DBLocal.getAllRecords()) point[0] = "WELL".equals(r.getLabel()) ? r : point[0];
				return point[0] != null;
			});
			LongRunningService.requestClose();
			link.join(5000);
			assertTrue("the entered point did not come back from the server", point[0] != null);
			assertEquals("FIXEDPT", point[0].getType());
			assertEquals(10.5, point[0].getLatitude(), 0);
			assertTrue("a report was not asked for", DBLocal.getRecordByType("REPORTS", "102") == null);
		}
	}

	@Test
	public void netsScreenListsTheShippedNets() {
		LifeRingApplication.getInstance().setNetInfoBook(new NetInfoBook()).init();
		NetsActivity nets = Robolectric.buildActivity(NetsActivity.class, MenuStarts.opened("NETS")).setup().get();
		assertEquals("Command", ((EditText) nets.findViewById(R.id.name_net_1)).getText().toString());
		assertEquals("2", ((TextView) nets.findViewById(R.id.net_2)).getText().toString());
		assertEquals("Logistics", ((EditText) nets.findViewById(R.id.name_net_3)).getText().toString());
		assertTrue(((CheckBox) nets.findViewById(R.id.cb_net_1)).isChecked());
	}

	@Test
	public void cancelCommandCancelsThePickedAlert() {
		// the link service keeps the application of the first test that loaded it
		ReflectionHelpers.setStaticField(LongRunningService.class, "app", LifeRingApplication.getInstance());
		LifeRingApplication.getInstance().setConnectionMode(1);
		// an order sent to unit7 as number 7
		AlertEntry alert = new AlertEntry();
		alert.setSequence(7);
		alert.setTarget("unit7");
		alert.setStatus("MOVE");
		LifeRingApplication.getInstance().getAlertBook().addAlertRecord(new NamedRef(alert, "unit7"));
		CommandListActivity list = Robolectric.buildActivity(CommandListActivity.class, MenuStarts.opened("CANCEL")).setup().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.ok).getVisibility());
		ListView rows = list.findViewById(android.R.id.list);
		int row = -1;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (((NamedRef) rows.getAdapter().getItem(i)).target == alert) row = i;
		}
		shadowOf(rows).performItemClick(row);
		list.findViewById(R.id.ok).performClick();
		assertTrue(alert.isSilent());
		assertTrue(list.isFinishing());
		// the cancel goes out with the order's number and target, which the receiver's AlertBook.cancel matches
		List<LogEntry> sent = ReflectionHelpers.getStaticField(DxLog.class, "entries");
		CommandMessage cancel = (CommandMessage) ((Packet) ReflectionHelpers.getField(sent.get(sent.size() - 1), "message")).getPayload();
		assertEquals("TALERT CANCEL 7 unit7", cancel.getCaller() + " " + cancel.getAuxText() + " " + cancel.getNumberInt() + " " + cancel.getExtText());
	}

	@Test
	public void symbolPickerListsTheShippedSymbolsAndReturnsThePick() {
		TreeViewList2525Activity picker = Robolectric.buildActivity(TreeViewList2525Activity.class, MenuStarts.opened("TLEVEL")).setup().get();
		TreeViewList tree = picker.findViewById(R.id.mainTreeView);
		assertTrue(tree.getAdapter().getCount() > 1);
		tree.performItemClick(tree.getAdapter().getView(1, null, tree), 1, tree.getAdapter().getItemId(1));
		picker.findViewById(R.id.ok).performClick();
		long index = shadowOf(picker).getResultIntent().getLongExtra("index", -1);
		assertEquals(1, index);
		assertEquals("UNIT", SymbolIcons.catalog.entries.get((int) index).label);
	}
}
