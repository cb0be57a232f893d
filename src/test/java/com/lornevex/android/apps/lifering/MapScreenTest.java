package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.graphics.Rect;
import android.media.AudioManager;

import androidx.viewpager2.widget.ViewPager2;

import com.lornevex.android.apps.lifering.bottomsheet.QuickActionsPagerAdapter;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.widget.CommandTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.velrolor.osm.util.GeoPoint;

import com.lornevex.android.apps.lifering.openLayer.OpenLayerRendererTest.PageWebView;

import app.messages.AppPreferences;
import app.messages.DBRecord;
import app.messages.TrackFile;
import app.messages.UserId;
import app.protocol.message.MessageHeader;
import app.protocol.message.OwnPositionMessage;

/** The map screen's MGRS grid, shared whiteboard and keep-awake prompt during navigation. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
	@Test
	public void gridLabelsTheZonesAndBandsOfTheView() {
		GridOverlay grid = new GridOverlay();
		grid.paint = new Paint();
		grid.clipBounds = new Rect(0, 0, 800, 800);
		grid.bottomLeft = new GeoPoint(33.0, -79.0);
		grid.topRight = new GeoPoint(44.0, -70.0);
		GridOverlay.MgrsRef start = grid.new MgrsRef();
		GridOverlay.MgrsRef end = grid.new MgrsRef();
		// Washington Monument and a point off Cape Cod
		grid.parseRefInto(grid.converter.toMgrs(38.8895, -77.0353), start);
		grid.parseRefInto(grid.converter.toMgrs(42.0, -69.5), end);
		assertEquals(18, start.zone);
		assertEquals('S', start.band);
		assertEquals("UJ", new String(start.square, 0, 2));
		assertEquals(19, end.zone);
		assertEquals('T', end.band);

		assertTrue(grid.drawGrid(start, end, true));
		List<String> labels = new ArrayList<>();
		for (GridOverlay.GridLine line : grid.getLines()) {
			labels.add(line.label);
		}
		// each zone once along the bottom (first band), each band once along the right edge (last zone)
		assertEquals(List.of("18S", "19S", "19S", "19T"), labels);

		GeoPoint sw = new GeoPoint(0, 0);
		GeoPoint ne = new GeoPoint(0, 0);
		assertTrue(grid.computeCell(18, 'S', sw, ne));
		assertEquals(32.0, sw.getLatitudeDouble(), 1e-6);
		assertEquals(-78.0, sw.getLongitudeDouble(), 1e-6);
		assertEquals(40.0, ne.getLatitudeDouble(), 1e-6);
		assertEquals(-72.0, ne.getLongitudeDouble(), 1e-6);
		assertTrue(grid.computeCell(33, 'X', sw, ne));
		assertEquals("band X spans 12 degrees", 84.0, ne.getLatitudeDouble(), 1e-6);
	}

	@Test
	public void ownStrokeIsDrawnInItsColourUntilTheBoardIsCleared() {
		Whiteboard board = new Whiteboard();
		UserId me = new UserId("ME");
		Whiteboard.setCurrentUser(me);
		Whiteboard.mainSegment.user = me;
		Whiteboard.mainSegment.red = 255;
		Whiteboard.addMainSegment(Whiteboard.mainSegment);
		for (int i = 1; i <= 5; i++) {
			board.addPoint(new Point(10 * i, 10 * i), false);
		}
		assertTrue(Whiteboard.hasUserSegments());

		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		Whiteboard.drawWhiteboard(new Paint(), canvas, false);
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
		assertTrue(drawn.getLinePaintHistoryCount() > 0);
		ShadowCanvas.LinePaintHistoryEvent first = drawn.getDrawnLine(0);
		assertEquals(10f, first.startX, 0f);
		assertEquals(20f, first.stopX, 0f);
		assertEquals(Color.RED, first.paint.getColor());

		Whiteboard.resetBoard();
		assertFalse(Whiteboard.hasUserSegments());
		drawn.resetCanvasHistory();
		Whiteboard.drawWhiteboard(new Paint(), canvas, false);
		assertEquals(0, drawn.getLinePaintHistoryCount());
	}

	@Test
	public void navigatingOnTheWebMapOffersToKeepTheScreenOn() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		ShadowAlertDialog.reset();
		main.setNavigationEnabled(true);
		main.setDriveMode(true);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no keep-awake prompt", prompt != null && prompt.isShowing());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals(keepOn, main.getWindow().getAttributes().flags & keepOn);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("keep_screen_awake_navigation", false));

		main.setNavigationEnabled(false);
		assertEquals(0, main.getWindow().getAttributes().flags & keepOn);
	}

	@Test
	public void micQuickActionRecordsAVoiceNoteForTheShownRecord() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		DBRecord record = new DBRecord();
		record.setDbRecordNumber("R42");
		QuickActionsPagerAdapter sheet = (QuickActionsPagerAdapter) ((ViewPager2) main.findViewById(R.id.main_detail_sheet)).getAdapter();
		sheet.setItem(record);
		main.buildMenuItems(record);
		assertTrue(AppPreferences.getInstance().activeKeys.contains("DB_MIC_AMP"));
		sheet.performAction("DB_MIC_AMP");
		shadowOf(Looper.getMainLooper()).idle();

		MarkerAudioRecordDialog recorder = (MarkerAudioRecordDialog) ShadowDialog.getLatestDialog();
		assertTrue(recorder.isShowing());
		recorder.recordButton.performClick();
		assertEquals(new File(AppConstants.audioDir, "R42"), new File(recorder.audioPath).getParentFile());
		recorder.findViewById(R.id.cancel).performClick();
		assertFalse(recorder.isShowing());
	}

	/** A new take the busy microphone refuses leaves nothing to play or attach. */
	@Test
	public void refusedRetakeLeavesNothingToAttach() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		DBRecord record = new DBRecord();
		record.setDbRecordNumber("R44");
		QuickActionsPagerAdapter sheet = (QuickActionsPagerAdapter) ((ViewPager2) main.findViewById(R.id.main_detail_sheet)).getAdapter();
		sheet.setItem(record);
		main.buildMenuItems(record);
		sheet.performAction("DB_MIC_AMP");
		shadowOf(Looper.getMainLooper()).idle();
		MarkerAudioRecordDialog recorder = (MarkerAudioRecordDialog) ShadowDialog.getLatestDialog();
		recorder.recordButton.performClick();
		recorder.recordButton.performClick();
		assertTrue(recorder.attachButton.isEnabled());
		((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
		recorder.recordButton.performClick();
		assertFalse(recorder.attachButton.isEnabled());
	}

	@Test
	public void textQuickActionStoresANoteUnderTheShownRecord() {
		app.messages.AppPreferences.getInstance().setUserName("BRAVO");
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		DBRecord record = new DBRecord(AppConstants.ServiceType.REPORTS);
		record.setDbRecordNumber("R43");
		QuickActionsPagerAdapter sheet = (QuickActionsPagerAdapter) ((ViewPager2) main.findViewById(R.id.main_detail_sheet)).getAdapter();
		sheet.setItem(record);
		main.buildMenuItems(record);
		sheet.performAction("DB_TAMP");
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = MenuStarts.started(main, AmpActivity.class);
		assertNotNull("AmpActivity did not open", opened);
		AmpActivity amp = Robolectric.buildActivity(AmpActivity.class, opened).setup().get();
		((EditText) amp.findViewById(R.id.amp_msg_body)).setText("GATE LOCKED");
		amp.findViewById(R.id.ok).performClick();
		boolean stored = false;
		for (DBRecord note : DBLocal.getAllRecords()) {
			stored |= "R43".equals(note.getParentRecordNumber()) && "GATE LOCKED".equals(note.getText())
					&& note.getServiceType() == AppConstants.ServiceType.REPORTS && "BRAVO".equals(note.getName());
		}
		assertTrue("no note stored under R43", stored);
	}

	@Test
	public void streamActionAsksTheMediaScreenForTheTracksStream() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		TrackFile track = new TrackFile();
		track.setStreamId("7");
		QuickActionsPagerAdapter sheet = (QuickActionsPagerAdapter) ((ViewPager2) main.findViewById(R.id.main_detail_sheet)).getAdapter();
		sheet.setItem(track);
		sheet.performAction(CommandTable.streamVideoLabel);
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = MenuStarts.started(main, AgisMediaActivity.class);
		assertNotNull("AgisMediaActivity did not open", opened);
		assertEquals(1, opened.getIntExtra("action", -1));
		assertEquals(7L, opened.getLongExtra("streamId", 0));
	}

	@Test
	public void anEndedStreamRefreshesTheDetailSheet() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		TrackFile track = new TrackFile();
		track.setAlias("cam1");
		LifeRingApplication.getInstance().getTrackFiles().addTrack(track);
		ViewPager2 pager = main.findViewById(R.id.main_detail_sheet);
		long shown = pager.getAdapter().getItemId(0);
		LifeRingApplication.getInstance().removeUserByName("cam1");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the sheet was not refreshed", pager.getAdapter().getItemId(0) != shown);
	}

	@Test
	@Config(sdk = 35, shadows = PageWebView.class)
	public void receivedUnitReportIsDrawnOnTheWebMapWithItsEmergency() throws Exception {
		Robolectric.buildActivity(LifeRingMain.class).setup();
		OwnPositionMessage report = new OwnPositionMessage();
		report.setHeader(new MessageHeader());
		report.getHeader().setAddressText("PEER5");
		report.setLatitude(50.45);
		report.setLongitude(30.52);
		report.setEmergency(true);
		PageWebView.posted.clear();
		LifeRingApplication.getInstance().getMessageProcessor().handleOwnPosition(report, AppConstants.MessageOrigin.MSG_SRC_SERVER);
		ShadowLooper.idleMainLooper();
		JSONObject drawn = null;
		for (String message : PageWebView.posted) {
			JSONObject json = new JSONObject(message);
			if ("updateTrack".equals(json.optString("action")) && "PEER5-0".equals(json.optString("tf_index"))) drawn = json;
		}
		assertNotNull("PEER5 not drawn: " + PageWebView.posted, drawn);
		assertTrue(drawn.getJSONArray("data").getJSONObject(0).optBoolean("emergency"));
		// the unit logs out: its track leaves the page
		LifeRingApplication.getInstance().getSessionManager().removeUser(new app.messages.UpperKey("PEER5"));
		ShadowLooper.idleMainLooper();
		assertTrue(PageWebView.posted.get(PageWebView.posted.size() - 1).contains("\"removeTrack\""));
	}

	@Test
	public void recordPickedFromTheDbListIsSelectedOnTheMap() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		DBRecord point = new DBRecord(AppConstants.ServiceType.FIXEDPT);
		point.setDbRecordNumber("R44");
		point.setLatitude(50.45);
		point.setLongitude(30.52);
		DBLocal.putRecord(point, false);
		main.runCommand("DB_LIST", new Intent());
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DBMailBoxActivity.class.getName(), open.intent.getComponent().getClassName());
		shadowOf(main).receiveResult(open.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra("recNum", point.getRecNum()).putExtra("type", point.getDbName()));
		ShadowLooper.idleMainLooper();
		assertEquals(point, LifeRingApplication.getInstance().getWebMap().getSelectedItem().data);
		assertEquals(point, ((QuickActionsPagerAdapter) ((ViewPager2) main.findViewById(R.id.main_detail_sheet)).getAdapter()).getItem());
	}

	/** The whiteboard's draw command takes up the free-hand tool; its clear command erases the board. */
	@Test
	public void whiteboardDrawAndClearCommands() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.runCommand("MSG_WBORD", new Intent());
		assertEquals(Whiteboard.DrawingTool.drawing_wboard, Whiteboard.drawingTool);
		Whiteboard.objects.add(new Whiteboard.FreehandObject());
		main.runCommand("MSG_WBCLR", new Intent());
		assertTrue(Whiteboard.objects.isEmpty());
	}

	/** Removing the other users' objects from the whiteboard keeps the user's own. */
	@Test
	public void removingOthersObjectsKeepsOwn() {
		Whiteboard board = new Whiteboard();
		Whiteboard.objects.clear();
		Whiteboard.FreehandObject mine = new Whiteboard.FreehandObject();
		mine.setUser(new UserId("ME"));
		Whiteboard.FreehandObject theirs = new Whiteboard.FreehandObject();
		theirs.setUser(new UserId("YOU"));
		Whiteboard.objects.add(mine);
		Whiteboard.objects.add(theirs);
		board.removeObjects(new UserId("ME"), -1, true);
		assertEquals(1, Whiteboard.objects.size());
		assertSame(mine, Whiteboard.objects.get(0));
	}

	/** A text label made from its screen position draws its text there. */
	@Test
	public void textLabelDrawsItsText() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		new Whiteboard.TextLabelObject(5, 6, "Hi", 255, 0, 0, 10.0, 20.0, 0.001, 1).draw(canvas, null);
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
		assertEquals(1, drawn.getTextHistoryCount());
		assertEquals("Hi", drawn.getDrawnTextEvent(0).text);
	}

	/** On the offline map a line still waiting for its end point draws nothing until it has one. */
	@Test
	public void unfinishedLineDrawsNothingOnTheOfflineMap() {
		LifeRingApplication.getInstance().getConfig().setRenderer(1);
		Whiteboard.mapView = new org.velrolor.osm.views.OpenStreetMapView(LifeRingApplication.getInstance());
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		new Whiteboard.GeoLineObject(5, 6, 255, 0, 0, 10.0, 20.0, 0.001, 1).draw(canvas, null);
		Whiteboard.mapView = null;
		assertEquals(0, ((ShadowLegacyCanvas) shadowOf(canvas)).getLinePaintHistoryCount());
	}

	/** On the offline map a circle drawn with a radius shows that radius (10 degrees at the equator, 7 pixels at zoom 0). */
	@Test
	public void circleKeepsItsRadiusOnTheOfflineMap() {
		LifeRingApplication.getInstance().getConfig().setRenderer(1);
		Whiteboard.mapView = new org.velrolor.osm.views.OpenStreetMapView(LifeRingApplication.getInstance());
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		new Whiteboard.CircleObject(0, 0, 10, 255, 0, 0, 0.0, 0.0, 1.0, 0, 1).draw(canvas, null);
		Whiteboard.mapView = null;
		assertEquals(7f, ((ShadowLegacyCanvas) shadowOf(canvas)).getDrawnCircle(0).radius, 0f);
	}

	/** The map page is the one the renderer setting names: after a change on the settings screen, and at start. */
	@Test
	public void rendererSettingShowsItsMapPage() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		android.view.View web = main.findViewById(R.id.open_layer_web_view);
		android.view.View offline = main.findViewById(R.id.main_offline_map);
		android.view.View google = main.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		assertEquals(android.view.View.VISIBLE, web.getVisibility());
		assertEquals(android.view.View.GONE, google.getVisibility());

		LifeRingPreferences screen = Robolectric.buildActivity(LifeRingPreferences.class, MenuStarts.opened("SYSTEM_SETUP")).setup().get();
		android.preference.Preference renderer = ((android.preference.PreferenceScreen) screen.findPreference("display_pref"))
				.findPreference("renderer_preference");
		screen.onPreferenceChange(renderer, "2");
		ShadowLooper.idleMainLooper();
		assertEquals(android.view.View.VISIBLE, google.getVisibility());
		assertEquals(android.view.View.GONE, web.getVisibility());
		screen.onPreferenceChange(renderer, "1");
		ShadowLooper.idleMainLooper();
		assertEquals(android.view.View.VISIBLE, offline.getVisibility());
		assertEquals(android.view.View.GONE, google.getVisibility());

		LifeRingMain next = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		assertEquals(android.view.View.VISIBLE, next.findViewById(R.id.main_offline_map).getVisibility());
		assertEquals(android.view.View.GONE, next.findViewById(R.id.open_layer_web_view).getVisibility());
	}

	/** A record selected on the Google map shows in the detail sheet. */
	@Test
	public void recordSelectedOnTheGoogleMapShowsInTheSheet() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		DBRecord record = new DBRecord(AppConstants.ServiceType.REPORTS);
		record.setDbRecordNumber("R44");
		LifeRingApplication.getInstance().mapController.selectItem(
				new com.lornevex.android.apps.lifering.googleMaps.MapItem(new com.google.android.gms.maps.model.LatLng(10, 20), "R44", null, false, true, record));
		main.refreshSelectionPanel();
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.main_detail_sheet).getVisibility());
	}
}
