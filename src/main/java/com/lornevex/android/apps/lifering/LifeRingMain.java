package com.lornevex.android.apps.lifering;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lornevex.android.apps.lifering.bottomsheet.OverlapChooserSheet;
import com.lornevex.android.apps.lifering.bottomsheet.QuickActionsPagerAdapter;
import com.lornevex.android.apps.lifering.googleMaps.LifeRingMapController;
import com.lornevex.android.apps.lifering.googleMaps.MapItem;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallDeck;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.lornevex.android.apps.movement.CompassHeading;
import com.lornevex.android.apps.movement.TrackLogger;
import com.lornevex.android.widget.CommandTable;
import com.lornevex.android.widget.MenuGrid;
import com.lornevex.android.widget.SymbolCatalog;
import com.lornevex.android.widget.SymbolIcons;

import org.json.JSONObject;
import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.OpenStreetMapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.messages.AlertBook;
import app.messages.AlertEntry;
import app.messages.AppPreferences;
import app.messages.DBRecord;
import app.messages.SessionManager;
import app.messages.TrackFile;
import app.messages.TruncatedText;
import app.protocol.message.TrackAmplifyMessage;

/**
 * The main map screen. It shows the map page (the OpenLayers web view) with the command menu
 * (MenuGrid), runs the commands the menu broadcasts and opens the other screens, and hosts the
 * voice call deck, the range finder dialog and the overlap chooser.
 */
public class LifeRingMain extends AppCompatActivity {
	public static final String logTag = "LifeRingMain";

	public static final String ACTION_BUTTON_PRESS = "com.lornevex.android.private.ACTION_BUTTON_PRESS";
	public static final String ACTION_ALERT_RECEIVED = "com.lornevex.android.private.ALERT_RECEIVED";
	public static final String ACTION_RANGE_FINDER = "com.lornevex.android.private.ACTION_RANGE_FINDER";
	public static final String ACTION_UPDATE_BOTTOM_SHEET = "com.lornevex.android.private.ACTION_UPDATE_BOTTOM_SHEET";

	static final String PACKAGE = "com.lornevex.android.apps.lifering.";
	static final int REQUEST_SCREEN = 200;
	static final int REQUEST_CALL_FOR_FIRE = 201;
	static final int REQUEST_SETTINGS = 202;
	static final int REQUEST_WHITEBOARD_SAVE = 203;
	static final int REQUEST_WHITEBOARD_LOAD = 204;
	static final int REQUEST_IDENTITY = 205;
	static final int REQUEST_SYMBOL = 206;
	static final int REQUEST_MARKER = 207;
	static final int REQUEST_COMBO = 208;

	public static LifeRingApplication app;
	/** The names of the configured shortcut buttons. */
	public static List<String> deviceNames = new ArrayList<String>();
	public static BluetoothAdapter bluetoothAdapter;
	public static boolean bluetoothDeviceFound;
	public static String bluetoothAddress;

	/** Marks the configured Bluetooth device found once discovery reports its address. */
	public static BroadcastReceiver bluetoothFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				return;
			}
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null || device.getAddress() == null) {
				return;
			}
			String wanted = app == null ? null : app.getConfig().getBluetoothAddress();
			if (wanted == null || wanted.length() == 0 || wanted.equalsIgnoreCase(device.getAddress())) {
				bluetoothAddress = device.getAddress();
				bluetoothDeviceFound = true;
			}
		}
	};

	private static boolean chatPending;
	private static boolean mailPending;
	private static boolean reportPending;
	/** Track numbers shown (DISP_TN), and the friendly, hostile and unknown filters. */
	private static boolean trackNumbersShown;
	private static boolean friendlyFilter;
	private static boolean hostileFilter;
	private static boolean unknownFilter;

	private static LifeRingMain current;
	private static final MarkerOverlay markerOverlay = new MarkerOverlay();

	public View compassView;
	public TextView compassText;
	public TrackLogger movementController;
	public boolean pickingLocation;
	public boolean crossHairActive;

	public TextView statusText;
	private TextView coordinateText;
	private View mapToolFabs;
	private WebView mapView;
	private OpenStreetMapView offlineView;
	private MenuGrid menuGrid;
	private OpenLayerRenderer renderer;
	private LifeRingMapController mapController;
	/** A changed track (a unit's report, a move) is drawn again on both maps; a removed one leaves them. */
	private final SessionManager.Listener trackListener = track -> {
		boolean gone = app.getSessionManager().indexOf(track) < 0;
		if (mapController.getMap() != null) {
			if (gone) {
				mapController.removeObject(track);
			} else {
				mapController.updateObject(track);
			}
		}
		if (gone) {
			renderer.removeItem(track);
		} else {
			renderer.updateTrack(track);
		}
	};
	private VoiceCallDeck voiceCallDeck;
	private KeepAwakeController keepAwakeController;
	private RangeFinderReceiver rangeFinderReceiver;
	private OverlapChooserSheet overlapChooser;
	private ViewPager2 detailPager;
	private QuickActionsPagerAdapter detailSheet;
	private boolean driveMode;
	private boolean gpsDeniedActive;
	private boolean mainLayerEnabled = true;
	private boolean sheetCompassOn;
	private float bearing;
	private LatLng cameraTarget;
	private int page;

	/** The marker layer of the map: which track is selected. */
	public static class MarkerOverlay {
		private int selectedIndex = -1;

		public int getSelectedIndex() {
			return selectedIndex;
		}

		public void setSelectedIndex(int index) {
			selectedIndex = index;
		}
	}

	/** Takes the result of the profile sign-in page and stores it for the session. */
	public class AuthReceiver {
		private final LifeRingMain main;

		public AuthReceiver(LifeRingMain main) {
			this.main = main;
		}

		public void authResponse(String serverHost, String jwt, String session, String login,
				String accountName, String name, String guid, String wsHost) {
			PreferenceManager.getDefaultSharedPreferences(main).edit()
					.putString("auth_server_host", serverHost)
					.putString("auth_jwt", jwt)
					.putString("auth_session", session)
					.putString("auth_login", login)
					.putString("auth_account_name", accountName)
					.putString("auth_name", name)
					.putString("auth_guid", guid)
					.putString("auth_ws_host", wsHost)
					.commit();
			if (session != null) {
				app.setSessionId(session);
			}
			// a token signs the user in to GeoLens (its offline map downloads ask for it)
			if (jwt != null && jwt.length() > 0) {
				app.setGeoDataAuthenticated(true);
			}
			main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					main.refreshDetails();
				}
			});
		}
	}

	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String proc = intent.getStringExtra("proc");
			if (proc != null) {
				runCommand(proc, intent);
			}
		}
	};

	/** The detail sheet and the map redraw when their items change. */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_UPDATE_BOTTOM_SHEET.equals(intent.getAction())) {
				detailSheet.refresh();
			} else if (renderer != null) {
				renderer.refresh();
			}
		}
	};

	/** The settings' map renderer choice (ACTION_RENDERER_UPDATE): the map page it names is shown. */
	private final BroadcastReceiver rendererReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showPage(page);
		}
	};

	private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showLatestAlert();
		}
	};

	/** The server's version and licence notices (MessageProcessor): their message is shown. */
	private final BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DialogStyler.showStyledDialog(new android.app.AlertDialog.Builder(LifeRingMain.this)
					.setMessage(intent.getStringExtra("msg")).setPositiveButton(R.string.ok, null), LifeRingMain.this);
		}
	};

	/** Opens the order screen on the newest alert of the alert book (ALERT_RECEIVED). */
	void showLatestAlert() {
		AlertBook book = app.getAlertBook();
		AlertEntry alert = book == null ? null : book.getItem(book.getItemCount() - 1);
		if (alert == null) {
			return;
		}
		startActivity(new Intent().setClassName(this, PACKAGE + "AlertActivity")
				.putExtra("alertNumber", alert.getSequence())
				.putExtra("refNum", alert.getRefNum())
				.putExtra("from", alert.getCommand().getSender().getValue())
				.putExtra("time", alert.getTimestamp())
				.putExtra("phone", alert.getCommand().getSender().getValue())
				.putExtra("alertText", alert.getAlertText())
				.putExtra("subCommand", alert.getPayload())
				.putExtra("voiceAlert", alert.getMode()));
	}

	public static Intent createAgisReceiverIntent() {
		return new Intent().addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	}

	public static void setChatPending(boolean pending) {
		chatPending = pending;
		refreshCurrent();
	}

	public static void setMailPending(boolean pending) {
		mailPending = pending;
		refreshCurrent();
	}

	public static void setReportPending(boolean pending) {
		reportPending = pending;
		refreshCurrent();
	}

	public static boolean isTrackNumbersShown() {
		return trackNumbersShown;
	}

	public static boolean isFriendlyFilter() {
		return friendlyFilter;
	}

	public static boolean isHostileFilter() {
		return hostileFilter;
	}

	public static boolean isUnknownFilter() {
		return unknownFilter;
	}

	public static void setTrackNumbersShown(boolean shown) {
		trackNumbersShown = shown;
		refreshCurrent();
	}

	public static void setFriendlyFilter(boolean on) {
		friendlyFilter = on;
		refreshCurrent();
	}

	public static void setHostileFilter(boolean on) {
		hostileFilter = on;
		refreshCurrent();
	}

	public static void setUnknownFilter(boolean on) {
		unknownFilter = on;
		refreshCurrent();
	}

	public static MarkerOverlay getMapOverlay() {
		return markerOverlay;
	}

	/** Hands the signed-in login (stored by AuthReceiver) to the profile page once it has loaded. */
	public static void postEmailMessage(WebView webView) {
		if (webView == null) {
			return;
		}
		String email = PreferenceManager.getDefaultSharedPreferences(webView.getContext()).getString("auth_login", "");
		try {
			JSONObject message = new JSONObject().put("type", "email").put("email", email);
			webView.evaluateJavascript("window.postMessage(" + JSONObject.quote(message.toString()) + ", '*');", null);
		} catch (Exception e) {
			Log.w(logTag, "postEmailMessage", e);
		}
	}

	/**
	 * The range finder sends carriage-return separated fields; the one starting with 'd' is the
	 * distance in metres and the one starting with 'a' the azimuth in degrees. The point lies that
	 * far from the own position in that direction; null without an own position or a reading.
	 */
	public static GeoPoint parseRangePoint(LifeRingMain main, String[] fields) {
		double distance = Double.NaN;
		double azimuth = Double.NaN;
		for (String field : fields) {
			String f = field == null ? "" : field.trim();
			if (f.length() < 2) {
				continue;
			}
			double value = parseNumber(f.substring(1));
			char key = Character.toLowerCase(f.charAt(0));
			if (key == 'd') {
				distance = value;
			} else if (key == 'a') {
				azimuth = value;
			}
		}
		TrackFile own = AppPreferences.getOwnTrack();
		if (own == null || Double.isNaN(distance) || Double.isNaN(azimuth)) {
			return null;
		}
		double lat1 = Math.toRadians(own.getLatitude());
		double lon1 = Math.toRadians(own.getLongitude());
		double angular = distance / GeoPoint.RADIUS_EARTH_METERS;
		double course = Math.toRadians(azimuth);
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angular)
				+ Math.cos(lat1) * Math.sin(angular) * Math.cos(course));
		double lon2 = lon1 + Math.atan2(Math.sin(course) * Math.sin(angular) * Math.cos(lat1),
				Math.cos(angular) - Math.sin(lat1) * Math.sin(lat2));
		return new GeoPoint(Math.toDegrees(lat2), Math.toDegrees(lon2));
	}

	private static double parseNumber(String text) {
		StringBuilder number = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (Character.isDigit(c) || c == '.' || c == '-') {
				number.append(c);
			} else if (number.length() > 0) {
				break;
			}
		}
		try {
			return Double.parseDouble(number.toString());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	public static void showPointOnMap(LifeRingMain main, GeoPoint point) {
		if (main == null || point == null) {
			return;
		}
		if (main.renderer != null) {
			main.renderer.centerMapAt(point.getLatitudeDouble(), point.getLongitudeDouble());
		}
		main.showCoordinates(new LatLng(point.getLatitudeDouble(), point.getLongitudeDouble()));
	}

	private static void refreshCurrent() {
		final LifeRingMain main = current;
		if (main != null) {
			main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					main.refreshDetails();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = LifeRingApplication.getInstance();
		current = this;
		app.setMainActivity(this);
		setContentView(R.layout.lifering_main);
		setTitle(R.string.app_name);

		statusText = (TextView) findViewById(R.id.main_status);
		coordinateText = (TextView) findViewById(R.id.main_coordinates);
		compassView = findViewById(R.id.main_compass);
		// the dial and needle that the Google map's compass modes turn
		app.setCompassDial((ImageView) compassView);
		app.setCompassNeedle((ImageView) findViewById(R.id.main_compass_needle));
		compassText = (TextView) findViewById(R.id.main_compass_text);
		mapToolFabs = findViewById(R.id.main_map_tools);
		mapView = (WebView) findViewById(R.id.open_layer_web_view);
		offlineView = (OpenStreetMapView) findViewById(R.id.main_offline_map);
		app.setMapView(offlineView);
		// The PTT channel button steps through the PTT channels; the mic button talks while held.
		app.callButton = (CircleButton) findViewById(R.id.main_ptt_channel);
		app.floatingButton = (FloatingActionButton) findViewById(R.id.main_ptt);
		String pttGroup = PreferenceManager.getDefaultSharedPreferences(this).getString("ptt_group", app.getDefaultPttGroup());
		app.callButton.setText(pttGroup == null || pttGroup.trim().isEmpty() ? getString(R.string.no_ptt) : pttGroup.trim());
		app.callButton.setOnClickListener(v -> app.onPttPressed());
		app.floatingButton.setOnTouchListener((v, event) -> {
			if (app.mumbleService != null && event.getAction() == MotionEvent.ACTION_DOWN) {
				app.mumbleService.startPttFromHardware();
			} else if (app.mumbleService != null && (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL)) {
				app.mumbleService.stopPttFromHardware();
			}
			return true;
		});

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		ShortcutSelectActivity.loadShortcutsFromFile();
		menuGrid = new MenuGrid(this);
		((ViewGroup) findViewById(R.id.main_menu_area)).addView(menuGrid, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		renderer = new OpenLayerRenderer(this);
		app.setMapTask(renderer);
		mapController = new LifeRingMapController(this);
		app.mapController = mapController;
		app.getSessionManager().addListener(trackListener);
		mapController.initViews();
		detailPager = (ViewPager2) findViewById(R.id.main_detail_sheet);
		detailSheet = new QuickActionsPagerAdapter(this, null, this);
		detailPager.setAdapter(detailSheet);
		app.setBottomSheet(detailSheet);
		voiceCallDeck = new VoiceCallDeck(this);
		keepAwakeController = new KeepAwakeController(this);
		keepAwakeController.updateForLayer(renderer);

		rangeFinderReceiver = new RangeFinderReceiver(this);
		registerReceiver(rangeFinderReceiver, new IntentFilter(ACTION_RANGE_FINDER));
		registerReceiver(commandReceiver, new IntentFilter(ACTION_BUTTON_PRESS));
		registerReceiver(alertReceiver, new IntentFilter(ACTION_ALERT_RECEIVED));
		registerReceiver(rendererReceiver, new IntentFilter("ACTION_RENDERER_UPDATE"));
		IntentFilter refreshes = new IntentFilter(ACTION_UPDATE_BOTTOM_SHEET);
		refreshes.addAction("com.lornevex.android.private.ACTION_REFRESH_MAP");
		registerReceiver(refreshReceiver, refreshes);
		IntentFilter notices = new IntentFilter("com.lornevex.android.private.VERSION");
		notices.addAction("com.lornevex.android.private.LICENSE");
		registerReceiver(noticeReceiver, notices);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("startup.screens", true)) {
			startActivity(new Intent().setClassName(this, PACKAGE + "StartUpScreens"));
		} else if (prefs.getBoolean("assisted.gps.startup.screens", true)) {
			startActivity(new Intent().setClassName(this, PACKAGE + "AssistedGpsStartupActivity"));
		}
		showPage(0);
		handleVoiceCall(getIntent());
		if (!LongRunningService.isRunning()) {
			Intent link = new Intent(this, LongRunningService.class).setAction("STARTFOREGROUND_ACTION");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(link);
			} else {
				startService(link);
			}
		}
		// The movement tracker follows the own position (GPS, and steps when GPS is poor).
		if (app.getMovementTracker() == null) {
			app.setTrackLogger(new TrackLogger());
		}
		refreshDetails();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleVoiceCall(intent);
	}

	/** Opens the deck on the call named by the "voiceCallId" extra when it is the active call. */
	private void handleVoiceCall(Intent intent) {
		String callId = intent == null ? null : intent.getStringExtra("voiceCallId");
		if (callId == null || voiceCallDeck == null) {
			return;
		}
		VoiceCallState call = app.getActiveSession();
		if (call != null && callId.equals(call.getCallId())) {
			voiceCallDeck.bindCall(call);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		current = this;
		app.setCurrentActivity(this);
		if (voiceCallDeck != null) {
			voiceCallDeck.resume();
		}
		refreshDetails();
	}

	@Override
	protected void onPause() {
		if (voiceCallDeck != null) {
			voiceCallDeck.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(rangeFinderReceiver);
			unregisterReceiver(commandReceiver);
			unregisterReceiver(alertReceiver);
			unregisterReceiver(rendererReceiver);
			unregisterReceiver(refreshReceiver);
			unregisterReceiver(noticeReceiver);
		} catch (Exception e) {
			Log.w(logTag, "unregister", e);
		}
		app.dismissMapTask(this);
		if (voiceCallDeck != null) {
			voiceCallDeck.destroy();
		}
		if (keepAwakeController != null) {
			keepAwakeController.dispose();
		}
		if (current == this) {
			current = null;
			app.setMainActivity(null);
		}
		app.getSessionManager().removeListener(trackListener);
		if (app.mapController == mapController) {
			app.mapController = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String[][] entries = menuEntries();
		for (int i = 0; i < entries.length; i++) {
			menu.add(Menu.NONE, i, i, entries[i][1]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String[][] entries = menuEntries();
		if (item.getItemId() >= 0 && item.getItemId() < entries.length) {
			runCommand(entries[item.getItemId()][0], new Intent());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The menu's commands: MenuGrid command key and label. */
	static String[][] menuEntries() {
		return new String[][] {
				{"MSG_CHAT", "Chat"}, {"MSGLIST", "Messages"}, {"MSG_FREETEXT", "Text message"},
				{"MSG_PHOTO", "Photo"}, {"READ_REPORT", "Reports"}, {"REPORT_SPOT", "Spot report"},
				{"REPORT_MEDEVAC", "Medevac report"}, {"REPORT_UXO", "UXO report"},
				{"TRACK_TAMP", "Text AMP"}, {"CONTACT", "Contact"}, {"HISTORY", "Track history"},
				{"TRACK_ID", "Identity"}, {"MSG_WBORD", "Draw"}, {"MSG_WBCLR", "Clear whiteboard"}, {"MSG_WBSAV", "Save whiteboard"}, {"MSG_WBLOAD", "Load whiteboard"},
				{"NETS", "Nets"}, {"GROUP_ADHOC", "Groups"}, {"GROUP_ADMIN", "Group admin"},
				{"GROUP_MY_GROUPS", "My groups"}, {"GROUP_MAILBOX", "Group invites"},
				{"SERVER_SELECT", "Servers"}, {"DISPLAY_SETUP", "Display"}, {"PATH_SETUP", "Path"},
				{"SYSTEM_SETUP", "Settings"}, {"EMERGENCY", "Emergency"}, {"FTEXT_MENU", "Inbox"},
				{"DB_LIST", "DB records"}, {"DB_QUERY", "DB query"}, {"DB_FIXEDPT", "DB point"},
				{"SITE_AMP", "Site report"}, {"SERVER", "Server address"}, {"TRACK_COMBO", "Symbol and identity"},
				{"HELPTEXT", "Help"}};
	}

	/** The screen (class name in this package) a MenuGrid command opens; null for map commands.
	 * Screens are named, not referenced, so the main screen does not wait on each of them to build. */
	static String screenFor(String proc) {
		switch (proc) {
			case "MSG_CHAT": return "ChatActivity";
			case "MSGLIST": return "MessagesMain";
			case "MSG_FREETEXT": return "TextMsgActivity";
			case "MSG_PHOTO": return "PhotoActivity";
			case "READ_REPORT": return "ReadReportActivity";
			case "REPORT_SPOT": return "SpotActivity";
			case "REPORT_MEDEVAC": return "MedevacActivity";
			case "REPORT_UXO": return "UxoActivity";
			case "TRACK_TAMP": case "DB_TAMP": return "AmpActivity";
			case "CONTACT": return "ContactTrackActivity";
			case "HISTORY": case "HIST_SELECT": return "TrackHistoryActivity";
			case "TRACK_ID": return "TreeViewListIDActivity";
			case "TLEVEL": return "TreeViewList2525Activity";
			case "MSG_WBSAV": return "WhiteBoardSaveActivity";
			case "MSG_WBLOAD": return "WhiteBoardLoadActivity";
			case "NETS": return "NetsActivity";
			case "GROUP": case "GROUP_ADHOC": return "GroupDialogActivity";
			case "GROUP_ADMIN": return "GroupAdminActivity";
			case "GROUP_INVITE": return "GroupInviteActivity";
			case "GROUP_MY_GROUPS": return "GroupMyGroupsActivity";
			case "GROUP_MAILBOX": return "GroupMailBoxActivity";
			case "SERVER_SELECT": return "ServerSelectActivity";
			case "DISPLAY_SETUP": return "DisplayActivity";
			case "PATH_SETUP": return "PathActivity";
			case "SYSTEM_SETUP": return "LifeRingPreferences";
			case "EMERGENCY": return "DistressEmergencyActivity";
			case "LOGS": case "COMMAND_LIST": case "CANCEL": return "CommandListActivity";
			case "FTEXT_MENU": return "MailBoxActivity";
			case "DB_LIST": return "DBMailBoxActivity";
			case "DB_QUERY": return "DbQueryActivity";
			case "DB_FIXEDPT": return "DbPointEntryActivity";
			case "SITE_AMP": return "SiteAmpActivity";
			case "SERVER": return "ServerActivity";
			case "TRACK_COMBO": return "TreeViewListComboActivity";
			case "HELPTEXT": return "HelpActivity";
			case "MARKER": return "ui.sectionedgrid.MarkerCreationAndEdit";
			case "TRACK_VAMP": return "AgisMediaActivity";
			default: return null;
		}
	}

	/** Runs one MenuGrid command: map commands here, the others open their screen. */
	void runCommand(String proc, Intent command) {
		if ("zoom_in".equals(proc) || "ZOOM_IN".equals(proc) || "zoom_out".equals(proc) || "ZOOM_OUT".equals(proc)) {
			if (renderer != null) {
				renderer.zoomBy(proc.equalsIgnoreCase("zoom_in") ? 1 : -1);
			}
			return;
		}
		if ("HOME".equals(proc)) {
			if (renderer != null) {
				renderer.centerMap();
			}
			return;
		}
		if (CommandTable.firesKey.equals(proc)) {
			showLaserOverlay(proc, false, null);
			return;
		}
		// The whiteboard's draw command takes up the free-hand tool; its clear command erases the
		// board here (the others are told by the board) and on both maps.
		if ("MSG_WBORD".equals(proc)) {
			Whiteboard.drawingTool = Whiteboard.DrawingTool.drawing_wboard;
			app.setDrawingMode(1);
			return;
		}
		if ("MSG_WBCLR".equals(proc)) {
			app.getWhiteboard().clear();
			mapController.clearDrawings();
			if (renderer != null) {
				renderer.clearDrawings();
			}
			return;
		}
		// The grid's track and map commands: the selected unit dropped, directions to it and its
		// address (else the map centre's), and the map modes its MAPS page checks.
		TrackFile target = "DROPTRK".equals(proc) || "TRACK_NAVIGATE".equals(proc) || "ADDRESS_LOOKUP".equals(proc) ? selectedTrack() : null;
		if ("DROPTRK".equals(proc)) {
			if (target != null && !target.isOwnTrack()) {
				app.getSessionManager().removeUser(target.getOrigin());
			}
			return;
		}
		if ("TRACK_NAVIGATE".equals(proc) && target != null) {
			startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("google.navigation:q=" + target.getLatitude() + "," + target.getLongitude())));
			return;
		}
		if ("ADDRESS_LOOKUP".equals(proc)) {
			LatLng at = target != null ? new LatLng(target.getLatitude(), target.getLongitude()) : cameraTarget;
			String address = at == null ? null : app.reverseGeocode(at.latitude, at.longitude);
			DialogStyler.showStyledDialog(new android.app.AlertDialog.Builder(this).setMessage(address == null
					? getString(R.string.grid_no_address) : address.trim()).setPositiveButton(R.string.ok, null), this);
			return;
		}
		if ("MAPS_HEADING_UP".equals(proc)) {
			org.velrolor.osm.views.RotateView.headingRotate = !org.velrolor.osm.views.RotateView.headingRotate;
			if (mapController.getMap() != null) {
				mapController.refreshOrientation();
			}
			return;
		}
		if ("MAPS_OTHER".equals(proc)) {
			app.getConfig().setMapEnabled(4, !app.getConfig().isMapEnabled(4));
			renderer.setMapTypeOther(app.getConfig().isMapEnabled(4));
			return;
		}
		if ("MAPS_AVAIL".equals(proc)) {
			app.getConfig().setShowAvailable(!app.getConfig().isShowAvailable());
			if (app.getConfig().isShowAvailable()) {
				renderer.openOfflineMaps();
			}
			return;
		}
		// the grid's OFFSET turns offset mode (pttIndex 2) on or off: the map tiles come one zoom level up
		if ("offset".equals(proc)) {
			app.getConfig().setZoomOffset(app.pttIndex == 2 ? 1 : 0);
			renderer.refresh();
			return;
		}
		// The sheet's voice call calls the unit it shows.
		if ("MUMBLE_CALL".equals(proc) && detailSheet.getItem() instanceof TrackFile && app.getVoiceCallSession() != null) {
			app.getVoiceCallSession().startOutgoingCall(((TrackFile) detailSheet.getItem()).getOrigin().getId());
			return;
		}
		if ("DB_MIC_AMP".equals(proc) && detailSheet.getItem() instanceof DBRecord) {
			new MarkerAudioRecordDialog(this, (DBRecord) detailSheet.getItem(), AppPreferences.getInstance()).show();
			return;
		}
		// The sheet's stream action plays the shown track's stream.
		if (CommandTable.streamVideoLabel.equals(proc)) {
			playVideo(detailSheet.getItem());
			return;
		}
		String screen = screenFor(proc);
		if (screen == null) {
			refreshDetails();
			return;
		}
		Intent intent = new Intent().setClassName(this, PACKAGE + screen);
		int selected = markerOverlay.getSelectedIndex();
		switch (proc) {
			case "MSGLIST":
				intent.putExtra("type", AppConstants.inboxIndex);
				break;
			case "HISTORY": case "HIST_SELECT":
				intent.putExtra("trackNumber", selected);
				break;
			case "READ_REPORT":
				intent.putExtra("trackNum", selected).putExtra("hooked", selected >= 0);
				break;
			case "TRACK_ID":
				TrackFile track = selectedTrack();
				intent.putExtra("id", track == null ? null : track.getData().getStatus().getAffiliation());
				break;
			case "CANCEL":
				intent.putExtra("cancel", true);
				break;
			case "MSG_PHOTO":
				// As the mailbox's attach command: the gallery picks the image first, then the photo
				// screen shows it with its caption (onActivityResult).
				intent = new Intent(Intent.ACTION_PICK).setType("image/*");
				break;
			case "MSG_FREETEXT":
				// From a track's sheet the message goes to that unit.
				if (detailPager != null && detailPager.getVisibility() == View.VISIBLE && detailSheet.getItem() instanceof TrackFile) {
					TrackFile to = (TrackFile) detailSheet.getItem();
					intent.putExtra("phoneNum", to.getOrigin().getValue()).putExtra("name", to.getRoute().getName());
				}
				break;
			case "DB_TAMP":
				// A text note on the DB record shown in the sheet: stored as its child record.
				if (detailSheet.getItem() instanceof DBRecord) {
					DBRecord record = (DBRecord) detailSheet.getItem();
					intent.putExtra("db", true).putExtra("dbType", record.getTypeIndex()).putExtra("parentNum", record.getRecNum());
				}
				break;
			case "FTEXT_MENU": case "DB_LIST":
				intent.putExtra("type", AppConstants.inboxIndex);
				break;
			case "HELPTEXT":
				intent.putExtra("text", getString(R.string.main_help));
				break;
			case "TRACK_VAMP":
				// "stream video": the own stream, in the media screen's producer (action 0); without one (not
				// logged in to the media server, or not yet synchronized) nothing opens and the user is told.
				intent.putExtra("action", 0);
				try {
					List<com.cyvavia.media.core.pojo.stream.Stream> own = app.getClientModel().findStreamsByOwnerId(app.getClientModel().getUserId());
					intent.putExtra("streamId", own.get(0).getId());
				} catch (Exception e) {
					Log.w(logTag, "own stream", e);
					android.widget.Toast.makeText(this, R.string.grid_no_own_stream, android.widget.Toast.LENGTH_LONG).show();
					return;
				}
				break;
			case "REPORT_UXO": case "DB_FIXEDPT":
				if (cameraTarget != null) {
					intent.putExtra("lat", cameraTarget.latitude).putExtra("lon", cameraTarget.longitude);
				}
				break;
			default:
				break;
		}
		int request = "SYSTEM_SETUP".equals(proc) ? REQUEST_SETTINGS : "MSG_WBSAV".equals(proc) ? REQUEST_WHITEBOARD_SAVE
				: "MSG_WBLOAD".equals(proc) ? REQUEST_WHITEBOARD_LOAD : "TRACK_ID".equals(proc) ? REQUEST_IDENTITY
				: "TLEVEL".equals(proc) ? REQUEST_SYMBOL : "MARKER".equals(proc) ? REQUEST_MARKER
				: "TRACK_COMBO".equals(proc) ? REQUEST_COMBO : REQUEST_SCREEN;
		startActivityForResult(intent, request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SETTINGS) {
			app.saveSettings();
		}
		// The AIS-i choice the settings hand back: the own track carries the vessel (else the type) in its AISI spec.
		if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK && data != null && data.getStringExtra("type") != null) {
			String vessel = data.getStringExtra("vessel_id");
			SessionManager.getOwnTrack().getDetails().setAisi(vessel != null ? vessel : data.getStringExtra("type"));
		}
		if (resultCode == RESULT_OK && data != null && data.hasExtra("lat") && data.hasExtra("lon")) {
			showPointOnMap(this, new GeoPoint(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lon", 0)));
		}
		String whiteboardName = data == null ? null : data.getStringExtra("group_body");
		if (resultCode == RESULT_OK && whiteboardName != null && renderer != null) {
			if (requestCode == REQUEST_WHITEBOARD_SAVE) {
				renderer.saveDrawings(whiteboardName);
			} else if (requestCode == REQUEST_WHITEBOARD_LOAD) {
				renderer.loadDrawings(whiteboardName);
			}
		}
		// The text AMP is set on the selected track and sent.
		TrackFile selectedTrack = selectedTrack();
		if (requestCode == REQUEST_SCREEN && resultCode == RESULT_OK && whiteboardName != null && selectedTrack != null) {
			selectedTrack.getDetails().setTrackRecordInfo(new TruncatedText(whiteboardName, TrackAmplifyMessage.getMaxTrackLength()));
			app.getMessageProcessor().sendTrackUpdate(selectedTrack, null, false, false);
		}
		// The identity picker hands back the key of its item table: the selected track takes that
		// entry's affiliation, and its track report (which carries the identity) goes out.
		SymbolCatalog.SymbolEntry identity = requestCode == REQUEST_IDENTITY && resultCode == RESULT_OK && data != null
				? TreeViewListIDActivity.itemTable.get((int) data.getLongExtra("index", -1)) : null;
		if (identity != null && identity.affiliation != null && selectedTrack != null) {
			selectedTrack.getDetails().getSpecific().setAffiliation(identity.affiliation);
			app.getMessageProcessor().sendTrackReport(selectedTrack, null, false, false);
		}
		// The symbol pickers hand back the key of their table (the 2525 tree's items, the symbol and
		// identity tree's entries, the marker grid's catalog entries), the contact picker its category
		// (sniper, ambush, IED, contact, me): the selected track, else the own track, takes that symbol
		// or status, and its report goes out.
		TrackFile pickedTrack = selectedTrack != null ? selectedTrack : SessionManager.getOwnTrack();
		int index = resultCode != RESULT_OK || data == null ? -1 : requestCode == REQUEST_SYMBOL || requestCode == REQUEST_COMBO
				? (int) data.getLongExtra("index", -1) : data.getIntExtra(requestCode == REQUEST_MARKER ? "index" : "cat", -1);
		SymbolCatalog.SymbolEntry symbol = index < 0 ? null : requestCode == REQUEST_SYMBOL ? TreeViewList2525Activity.itemsByKey.get(index)
				: requestCode == REQUEST_COMBO ? TreeViewListComboActivity.entriesById.get(index)
				: requestCode == REQUEST_MARKER && index < SymbolIcons.catalog.getEntries().size() ? SymbolIcons.catalog.getEntries().get(index) : null;
		boolean contact = requestCode == REQUEST_SCREEN && index >= 0 && index < 5;
		if (symbol != null) {
			pickedTrack.getDetails().getSpecific().setAffiliation(symbol.affiliation);
			pickedTrack.getDetails().getSpecific().setTrackType(symbol.dimension);
			pickedTrack.getDetails().getSpecific().setShortCodeText(symbol.category == null ? "" : symbol.category);
		} else if (contact) {
			pickedTrack.getDetails().getSpecific().setStatusChar("SAICE".charAt(index));
		}
		if (symbol != null || contact) {
			app.getMessageProcessor().sendTrackReport(pickedTrack, null, false, false);
		}
		// The gallery's image goes to the photo screen, as a message photo.
		if (requestCode == REQUEST_SCREEN && resultCode == RESULT_OK && data != null && data.getData() != null) {
			startActivityForResult(new Intent().setClassName(this, PACKAGE + "PhotoActivity").putExtra("pathUri", data.getData())
					.putExtra("msg", true), REQUEST_SCREEN);
		}
		// The photo screen hands back the chosen photo and its caption: it is sent to everyone.
		String photoPath = data == null ? null : data.getStringExtra("path");
		if (requestCode == REQUEST_SCREEN && resultCode == RESULT_OK && photoPath != null && photoPath.length() > 0) {
			String caption = data.getStringExtra("caption");
			app.sendPhoto(photoPath, data.getLongExtra("size", 0), null, caption == null ? "" : caption);
		}
		// The DB list hands back the picked record: the map centres on it and selects it.
		DBRecord picked = resultCode == RESULT_OK && data != null && data.hasExtra("recNum")
				? DBLocal.getRecordByType(data.getStringExtra("type"), data.getStringExtra("recNum")) : null;
		if (picked != null && renderer != null) {
			showPointOnMap(this, new GeoPoint(picked.getLatitude(), picked.getLongitude()));
			renderer.hookItem(picked);
		}
		// The report forms in DB mode hand back their record: it is stored and marked for sending.
		Object report = data == null ? null : data.getSerializableExtra("report");
		if (resultCode == RESULT_OK && report instanceof DBRecord) {
			DBLocal.putRecord((DBRecord) report, true, true);
		}
		refreshDetails();
	}

	/** The selected track: the one the sheet shows (units' position tracks all have number 0), else the first of that number. */
	private TrackFile selectedTrack() {
		Object shown = detailSheet.getItem();
		int selected = markerOverlay.getSelectedIndex();
		return shown instanceof TrackFile && ((TrackFile) shown).getTrackNumber() == selected ? (TrackFile) shown
				: app.getTrackManager().getTrack(selected);
	}

	/** Shows the connection state, the pending chat, mail and report marks and the map modes. */
	public void refreshDetails() {
		if (statusText == null) {
			return;
		}
		StringBuilder status = new StringBuilder(LongRunningService.isConnected() ? "Connected" : "Not connected");
		if (chatPending) {
			status.append(" | chat");
		}
		if (mailPending) {
			status.append(" | mail");
		}
		if (reportPending) {
			status.append(" | report");
		}
		if (gpsDeniedActive) {
			status.append(" | GPS denied");
		}
		if (driveMode) {
			status.append(" | drive");
		}
		statusText.setText(status.toString());
	}

	public boolean supportsMap() {
		return mapView != null && mainLayerEnabled;
	}

	/**
	 * Page 0 is the map; the other pages are the bottom sheet's, shown over the map. The map is the one the
	 * renderer setting names (getMapMode): 0 the web map, 1 the offline view, 2 the Google map.
	 */
	public void showPage(int index) {
		page = index;
		int mode = app.getConfig().getMapMode();
		if (mapView != null) {
			mapView.setVisibility((index == 0 || supportsMap()) && mode == 0 ? View.VISIBLE : View.GONE);
		}
		offlineView.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
		View googleMap = getSupportFragmentManager().findFragmentById(R.id.map).getView();
		if (googleMap != null) {
			googleMap.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
		}
	}

	public void setMapToolFabsHidden(boolean hidden) {
		if (mapToolFabs != null) {
			mapToolFabs.setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}

	public void setNavigationEnabled(boolean enabled) {
		if (keepAwakeController != null) {
			if (enabled) {
				keepAwakeController.onLayerChanged(renderer);
			} else {
				keepAwakeController.onNavigationStopped();
			}
		}
	}

	public void setCompassRotation(float rotation) {
		bearing = rotation;
		if (compassView != null) {
			compassView.setRotation(-rotation);
		}
		if (compassText != null) {
			compassText.setText(new CompassHeading(this).format((rotation % 360 + 360) % 360));
		}
	}

	public float getBearing() {
		return bearing;
	}

	public void refreshSelectionPanel() {
		if (renderer != null && renderer.getSelectedItem() == null) {
			markerOverlay.setSelectedIndex(-1);
		}
		// The detail sheet shows the selected item, and hides without one.
		MapItem selected = renderer == null ? null : renderer.getSelectedItem();
		// a selection made on the Google map, which calls this panel refresh after it
		if (selected == null && mapController != null) {
			selected = mapController.getSelectedItem();
		}
		if (selected != null && selected.data instanceof TrackFile) {
			markerOverlay.setSelectedIndex(((TrackFile) selected.data).getTrackNumber());
		}
		detailPager.setVisibility(selected == null ? View.GONE : View.VISIBLE);
		if (selected != null && selected.data != detailSheet.getItem()) {
			detailSheet.setItem(selected.data);
			detailSheet.refresh();
		}
		refreshDetails();
	}

	public boolean canShowBottomSheet() {
		return sheetCompassOn;
	}

	public void refreshSheet(boolean compassOn) {
		sheetCompassOn = compassOn;
	}

	public void startTracking() {
		if (keepAwakeController != null) {
			keepAwakeController.setTrackingActive(true);
		}
	}

	/** Shows the call-for-fire screen at the range finder point (or the map centre). */
	public void showLaserOverlay(String key, boolean fromLaser, String data) {
		Intent intent = new Intent().setClassName(this, PACKAGE + "CallForFireActivity");
		GeoPoint point = data == null ? null : parseRangePoint(this, data.split("\r"));
		if (point != null) {
			intent.putExtra("lat", point.getLatitudeDouble()).putExtra("lon", point.getLongitudeDouble());
		} else if (cameraTarget != null) {
			intent.putExtra("lat", cameraTarget.latitude).putExtra("lon", cameraTarget.longitude);
		}
		// A laser reading also hands on its distance and azimuth, shown as range and bearing.
		for (String field : fromLaser && data != null ? data.split("\r") : new String[0]) {
			String f = field.trim();
			char kind = f.length() < 2 ? ' ' : Character.toLowerCase(f.charAt(0));
			if (kind == 'd' || kind == 'a') {
				intent.putExtra(kind == 'd' ? "range" : "bearing", String.valueOf(parseNumber(f.substring(1))));
			}
		}
		startActivityForResult(intent, REQUEST_CALL_FOR_FIRE);
	}

	public void setMapVisible(boolean visible) {
		if (mapView != null) {
			mapView.setVisibility(visible && app.getConfig().getMapMode() == 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void setMainLayerEnabled(boolean enabled) {
		mainLayerEnabled = enabled;
	}

	public void setGpsDeniedActive(boolean active) {
		gpsDeniedActive = active;
		refreshDetails();
	}

	public void setDriveMode(boolean follow) {
		driveMode = follow;
		if (keepAwakeController != null) {
			keepAwakeController.setTrackingActive(follow);
		}
	}

	/** Back to the plain map: no drive mode, no cross hair, no picking. */
	public void resetSettings() {
		driveMode = false;
		crossHairActive = false;
		pickingLocation = false;
		setMapToolFabsHidden(false);
	}

	public void onMapInitialized() {
		setMapVisible(true);
		refreshDetails();
	}

	public void onDrawingFinished() {
		setMapToolFabsHidden(false);
	}

	/** Opens the marker creation screen (the MIL-2525 symbol picker) for a new track. */
	public void onAdd2525Track(Object symbol) {
		startActivityForResult(new Intent().setClassName(this, PACKAGE + "TreeViewList2525Activity"), REQUEST_SYMBOL);
	}

	/** Fills the session's quick action keys for the subject shown in the bottom sheet. */
	public void buildMenuItems(Object subject) {
		AppPreferences session = AppPreferences.getInstance();
		session.activeKeys.clear();
		if (subject instanceof TrackFile) {
			// the actions the sheet shows for an active or a paused track (the call is the voice call runCommand starts)
			String[] keys = ((TrackFile) subject).isPaused()
					? new String[] {"TLEVEL", "TRACK_TAMP", CommandTable.streamVideoLabel}
					: new String[] {"MUMBLE_CALL", "MSG_FREETEXT", CommandTable.streamVideoLabel};
			for (String key : keys) {
				session.activeKeys.add(key);
			}
		} else if (subject instanceof DBRecord) {
			session.activeKeys.add("READ_REPORT");
			session.activeKeys.add("DB_TAMP");
			session.activeKeys.add("DB_MIC_AMP");
		} else {
			session.activeKeys.add("TRACK_TAMP");
			session.activeKeys.add("MSG_PHOTO");
		}
	}

	/** Gives the map the room the menu leaves. */
	public void applyLayoutParams() {
		View menuArea = findViewById(R.id.main_menu_area);
		if (mapView != null && menuArea != null) {
			mapView.setPadding(0, 0, 0, menuArea.getHeight());
		}
	}

	/** Live positions are shown for a fix of another user. */
	public boolean shouldShowOnMap(Object fix) {
		return fix != null && supportsMap();
	}

	public void playVideo(Object fix) {
		if (fix != null) {
			// The track's live stream plays in the media screen's consumer (action 1).
			String stream = fix instanceof TrackFile ? ((TrackFile) fix).getStreamId() : "";
			startActivity(new Intent().setClassName(this, PACKAGE + "AgisMediaActivity").putExtra("action", 1)
					.putExtra("streamId", stream.matches("\\d+") ? Long.parseLong(stream) : 0L));
		}
	}

	public void onLockedCameraMoved(LatLng target) {
		cameraTarget = target;
	}

	public void onPickCameraMoved(LatLng target) {
		cameraTarget = target;
		if (pickingLocation) {
			showCoordinates(target);
		}
	}

	public void showOverlapChooser(List<MapItem> items, LatLng center, OverlapChooserSheet.OnItemClickListener listener) {
		if (overlapChooser != null && overlapChooser.isShowing()) {
			overlapChooser.dismiss();
		}
		overlapChooser = new OverlapChooserSheet(this, items, center, listener);
		overlapChooser.show();
	}

	public void showCoordinates(LatLng position) {
		if (coordinateText != null && position != null) {
			coordinateText.setText(String.format(Locale.US, "%.5f, %.5f", position.latitude, position.longitude));
		}
	}

	public void moveCrossHair(LatLng position) {
		cameraTarget = position;
		crossHairActive = true;
		showCoordinates(position);
	}

	/** Frames the map on the marker that the chooser's live pill picked. */
	public void adjustMapPaddingForState(MapItem marker) {
		if (marker != null && marker.getPosition() != null) {
			moveCrossHair(marker.getPosition());
			if (renderer != null) {
				renderer.centerMapAt(marker.getPosition().latitude, marker.getPosition().longitude);
			}
		}
	}

	/** Shown in the launcher's log: what the screen shows. */
	public String describeScreen() {
		return getTitle() + " [" + (statusText == null ? "" : statusText.getText()) + "] map="
				+ (mapView != null && mapView.getVisibility() == View.VISIBLE) + " menu=" + (menuGrid != null);
	}
}
