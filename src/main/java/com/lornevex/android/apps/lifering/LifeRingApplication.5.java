package com.lornevex.android.apps.lifering;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.mbtiles.MbTilesHelper;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;
import com.lornevex.android.apps.lifering.ui.TimedMarker;
import com.lornevex.android.apps.lifering.util.BriarTekComm;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.apps.lifering.util.MapTileRequest;
import com.lornevex.android.apps.lifering.util.RangeFinderConnection;
import com.lornevex.android.apps.lifering.util.ReportStore;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallRegistry;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.lornevex.android.apps.lifering.voicecall.history.CallHistoryStore;
import app.protocol.message.DrawingSegmentMessage;
import app.protocol.message.OutgoingMessage;
import app.protocol.message.Packet;
import app.fields.MapRequestManager;
import app.fields.MessageProcessor;
import core.shared.common.base.client.maps.TimeConverter;
import app.messages.AcknowledgePool;
import app.messages.AddressBook;
import app.messages.AlertBook;
import app.messages.AppPreferences;
import app.messages.AppVersion;
import app.messages.ChatManager;
import core.shared.common.base.client.model.ClientConfig;
import app.messages.DBRecord;
import app.messages.DrawingSegmentQueue;
import app.messages.DxLog;
import app.messages.FileTransferQueue;
import app.messages.FreeTextMessageList;
import app.messages.SegmentList;
import app.messages.SessionEntry;
import app.messages.StatusReporter;
import app.messages.TrackRecordList;
import app.messages.TruncatedText2;
import app.messages.UpperKey;
import app.messages.UserLog;
import app.crypto.CryptoManager;
import core.text.parse.MessageParser;
import core.voice.client.VoiceClient;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import org.velrolor.osm.util.BoundingBoxE6;
import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.RotateView;
import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;

public class LifeRingApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, b,
		g, a, f {

	private MessageProcessor messageProcessor;
	public Hashtable<String, GroupListAdapter.GroupViewHolder> pendingNotices;
	private WebView mapWebView;
	private MapRequestManager cachedStorage;
	private boolean busy;
	private WebView helpWebView;
	private OpenLayerRenderer mapLayer;
	private boolean[] flags;
	private ArrayList<SortKey> listeners;
	private ArrayList<MapTileRequest> downloadQueue;
	private MumbleServiceBridge callListener;
	private RangeFinderConnection eventListener;
	private ProgressDialog progressDialog;
	private SurfaceHolder surfaceHolder;
	private CallHistoryStore callHistory;
	private int currentState;
	private Handler uiHandler;
	private Hashtable<String, DBRecord> channelMap;
	double downloadedTiles;
	public Whiteboard displayMode;
	private Hashtable<String, DBRecord> channelCache;
	private DatagramSocket controlSocket;
	public StringBuilder logBuffer;
	private GeoPoint lastGeoPoint;
	private CopyOnWriteArrayList<MapMarker> listeners2;
	private Set<SessionEntry> activeSet;
	private ArrayList<StateEntry> pendingCalls;
	private Hashtable<String, ConferenceAlertTask.ConferenceAlertState> cachedEntries;
	private boolean isPaused;
	private Locale locale;
	private AppPreferences audioCodec;
	private Queue<Intent> intentQueue;
	private AddressBook connection;
	private TrackRecordList channelInfo;
	private AppConstants.EncodingMode contextMenu;
	private boolean isLocked;
	private AcknowledgePool eventBuffer;
	private ImageView avatarView;
	private AlertBook channelConfig;
	private StatusReporter audioPlayer;
	public String[] navStatusNames;
	private ArrayList pendingIds;
	private String logTag;
	private DxLog contactState;
	private UserLog dataManager;
	private Set<String> groupNames;
	private AppVersion hostStatus;
	private ChatManager contactList;
	public String[] statusNames;
	public TextView statusText2;
	private UpperKey statusText;
	private DrawingSegmentQueue lastAction;
	private boolean started;
	private TruncatedText2 ioHandler;
	private FileTransferQueue dataManager2;
	private Random random;
	private FileTransferQueue audioRouter;
	private DrawingSegmentMessage clusterState;
	private long randomSeed;
	private FreeTextMessageList encoder;
	private SessionMonitor sessionMonitor;
	private FreeTextMessageList dataStore;
	ArrayList<String> pendingFiles;
	private SegmentList routeState;
	private int lastStatus;
	private AppConstants.SourceStatus serverConfig;
	private File storageDir;
	private long idleTime;
	public boolean connected2;
	private int retryLimit;
	public ArrayList<byte[]> audioChunks;
	private CryptoManager httpClient;
	private boolean isMapReady;
	private long idleTime2;
	private boolean isConnecting;
	private int batteryLevel;
	private int callCount;
	private MbTilesHelper accountStore;
	private boolean isDisplayed;
	private ReportStore bookmarkStore;
	private AudioTrack audioTrack;
	LinkedBlockingQueue<Packet> messageQueue;
	private HashMap<String, Context> contextMap;
	private int audioMode;
	private ArrayList<SessionEntry> receivedMessages;
	private int connectionState;
	private boolean active;
	private RotateView rotateView;
	private ClientConfig deviceInfo;
	private OutgoingMessage commandHandler;
	private boolean appVisible = true;
	private final Object lock = new Object();
	private final VoiceCallRegistry voiceCalls = new VoiceCallRegistry();
	private String currentCallHash = "";
	private boolean reportEnabled = true;
	public String currentAddress = null;
	public String currentDeviceId = null;
	private String currentServer = null;
	public String currentToken = null;
	public String currentUserName = null;
	private VoiceClient voiceClient = new VoiceClient();
	private MessageParser messageParser;
	private int bufferIndex;
	public int bytesPerSample;
	private int retryCount;
	private Thread audioThread;
	public Thread broadcastThread;
	private Thread captureThread;
	SimpleDateFormat dateFormat;
	int downloadAttempts;
	boolean captureRunning;
	private Set<String> pendingNames;

	private void initFields() {
		isConnecting = false;
		logTag = AppConstants.appTag;
		hostStatus = new AppVersion();
		statusText = new UpperKey();
		ioHandler = new TruncatedText2();
		this.random = new Random();
		Random random = this.random;
		// Seed lies in 0..65535.
		randomSeed = random == null ? 65536L : random.nextInt(65536);
		AppConstants.LocationSource locationSource = AppConstants.LocationSource.GPS;
		lastStatus = -1;
		serverConfig = AppConstants.SourceStatus.OFF;

		idleTime = 0L;
		retryLimit = 0;
		idleTime2 = 0L;

		batteryLevel = 0;
		callCount = 0;
		isDisplayed = false;
		contextMap = new HashMap<>();
		audioMode = 1;
		connectionState = 0;
		active = false;
		connection = new AddressBook();
		channelInfo = new TrackRecordList();
		eventBuffer = new AcknowledgePool();
		channelConfig = new AlertBook();
		audioPlayer = new StatusReporter();
		contactState = new DxLog();
		dataManager = new UserLog();
		contactList = new ChatManager();
		lastAction = new DrawingSegmentQueue();
		dataManager2 = new FileTransferQueue('F');
		audioRouter = new FileTransferQueue('M');
		encoder = new FreeTextMessageList();
		dataStore = new FreeTextMessageList();
		routeState = new SegmentList();
		httpClient = new CryptoManager();
		receivedMessages = new ArrayList<>();
		displayMode = new Whiteboard();
		logBuffer = new StringBuilder();

		listeners2 = new CopyOnWriteArrayList<>();
		new ArrayList<>();
		new ArrayList<>();
		pendingCalls = new ArrayList<>();
		pendingFiles = new ArrayList<>();
		audioChunks = new ArrayList<>();
		new ArrayList<>();
		new ArrayList<>();

		connected2 = false;
		isMapReady = false;

		new Hashtable<>();
		pendingNotices = new Hashtable<>();
		listeners = new ArrayList<>();
		locale = Locale.US;
		channelMap = new Hashtable<>();
		channelCache = new Hashtable<>();
		lastGeoPoint = new GeoPoint(0, 0);
		activeSet = new HashSet<>();
		new HashSet<>();
		cachedEntries = new Hashtable<>();
		groupNames = new HashSet<>();
		new HashMap<>();
		clusterState = new DrawingSegmentMessage();
		Locale currentLocale = Locale.getDefault();
		// Only an exact en_US default gets NORMAL. Any other locale, including en_GB or Ukrainian,
		// gets EXTENDED.
		if (currentLocale.getLanguage().equals(
				new Locale("uk").getLanguage())
				|| !currentLocale.equals(Locale.US)) {
			contextMenu = AppConstants.EncodingMode.EXTENDED;
		} else {
			contextMenu = AppConstants.EncodingMode.NORMAL;
		}

		intentQueue = new LinkedList<>();
		pendingIds = new ArrayList<>();
		messageQueue = new LinkedBlockingQueue<>();
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					// A String obj relabels the dialog with the zoom level. A negative arg1 or
					// arg2 leaves that bar unchanged, so callers pass -1 to update only one bar.
					// Exceptions, including a null dialog, are caught so the main thread keeps
					// running.
					if (msg.obj instanceof String) {
						progressDialog.setMessage(getString(R.string.loading_zoom_level) + " " + msg.obj);
					}
					if (msg.arg1 >= 0) {
						progressDialog.setProgress(msg.arg1);
					}
					if (msg.arg2 >= 0) {
						progressDialog.setSecondaryProgress(msg.arg2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		if (Build.VERSION.SDK_INT >= 24) {
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Maps a navigation status code to its name. */
	private String navStatusName(int status) {
		switch (status) {
			case 0:
				return "UNDER_WAY_ENGINE";
			case 1:
				return "AT_ANCHOR";
			case 2:
				return "NOT_UNDER_COMMAND";
			case 3:
				return "RESTRICTED_MANOEUVRABILITY";
			case 4:
				return "DRAUGHT_CONSTRAINED";
			case 5:
				return "MOORED";
			case 6:
				return "AGROUND";
			case 7:
				return "FISHING";
			case 8:
				return "UNDER_WAY_SAILING";
			default:
				return "Action " + status;
		}
	}

	private void resetCallState() {
		// Recipients, count and text are cleared under one lock so other holders of commandHandler
		// never see a half-reset transport. commandHandler must already be set.
		synchronized (commandHandler) {
			commandHandler.getTransport().getRecipients().clear();
			commandHandler.getTransport().setCount(0);
			commandHandler.getTransport().setText("");
		}
	}

	public void clearSession() {
		audioCodec = null;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public boolean openVoiceCall(String callId) {
		// A null id is treated as empty, and surrounding whitespace is dropped before matching.
		if (callId == null) {
			callId = "";
		} else {
			callId = callId.trim();
		}
		VoiceCallState active = getActiveSession();
		// Only the id of the current active session opens the screen. Any other id, an empty id,
		// or no active call returns false without side effects.
		if (active == null || callId.length() == 0
				|| !callId.equals(active.getCallId())) {
			return false;
		}
		// NEW_TASK is required when starting an activity from the application context. CLEAR_TOP
		// with SINGLE_TOP reuses a running LifeRingMain and hands it the id through onNewIntent.
		startActivity(new Intent(this, LifeRingMain.class)
				.putExtra("voiceCallId", callId).addFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP));
		return true;
	}

	public int getTrackedCount() {
		return contextMap.size();
	}

	public double getSpeedLimit() {
		ClientConfig deviceInfo = this.deviceInfo;
		if (deviceInfo != null) {
			return deviceInfo.getSpeedLimit();
		}
		// Fallback used while no client config is loaded.
		return 27.0;
	}

	public RangeFinderConnection getRouteStore() {
		return eventListener;
	}

	public void refreshClustering() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean flag = preferences.getBoolean("clustering_pref", false);
		// Clustering applies only with map provider 2. The map refresh runs for every provider,
		// and its failures are only logged.
		if (getMapController() != null && getInstance().getConfig().getMapProvider() == 2) {
			getMapController().setClustering(flag);
			getMapController().clearOverlaysOnStop();
		}
		try {
			getInstance().getMapController().refreshMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void periodicUpdate() {
		// The check command and status query go out only in sync mode 2 while iridiumSessionIndex
		// is 0.
		if (getSyncMode() == 2 &&
				BriarTekComm.iridiumSessionIndex == 0) {
			BriarTekComm.sendMessage(
					BriarTekComm.irdCheckCommand, true);
			BriarTekComm.sendCommand(BriarTekComm.statusQuery);
		}

		updateSyncState();
		getChannelConfig().resendStaleSent();
		if (getConfig().isLocalDbEnabled()) {
			DBLocal.unusedHookE(true);
		}
		if (getConfig().getVoiceBackend() == AppConstants.VoiceBackend.MUMBLE) {
			selectMumbleUser();
		}
		refreshMarkers();
		refreshMarkerBadges();

		// after a few ticks in the background the app is treated as visible again
		if (!appVisible) {
			bufferIndex++;
			// The counter advances only while the app is hidden. On the fifth such tick it exceeds
			// 4, the app counts as visible again, and the count restarts at zero.
			if (bufferIndex > 4) {
				appVisible = true;
				bufferIndex = 0;
			}
		}
	}

	/** Parses "lat,lon,alt,speed,bearing,time" into a location. */
	public Location parseLocation(String str) {
		try {
			if (str != null && str.length() > 0 && str.indexOf(",") >= 0) {
				String[] npos = str.split(",");
				// Needs at least six comma-separated fields; extra fields are ignored.
				// "1.5,2.5,10,3,90,0" yields lat 1.5, lon 2.5, altitude 10 m, speed 3 m/s, bearing
				// 90 degrees and time 0. Any field that fails to parse makes the result null.
				if (npos != null && npos.length > 5) {
					Location retVal = new Location("me");
					retVal.setLatitude(Double.parseDouble(npos[0]));
					retVal.setLongitude(Double.parseDouble(npos[1]));
					retVal.setAltitude(Double.parseDouble(npos[2]));
					retVal.setSpeed(Float.parseFloat(npos[3]));
					retVal.setBearing(Float.parseFloat(npos[4]));
					retVal.setTime(Long.parseLong(npos[5]));
					return retVal;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	public void setSyncEnabled(boolean mPauseScheduler) {
		this.isPaused = mPauseScheduler;
	}

	public boolean isRunning() {
		return active;
	}

	public int getSyncMode() {
		return currentState;
	}

	public TrackRecordList getCurrentSession() {
		return this.channelInfo;
	}

	public RotateView getRotateView() {
		return rotateView;
	}

	/** Starts downloading the first area that is not complete yet. */
	public void startNextTileDownload() {
		try {
			// Counted on every call, even when no area is left to fetch.
			downloadAttempts++;
			for (MapTileRequest area : getDownloadAreas()) {
				if (area.isComplete()) {
					continue;
				}
				setDownloading(true);
				updateProgress("" + area.getZoom(), -1, 0);
				if (progressDialog != null) {
					progressDialog.setSecondaryProgress(0);
				}
				String mapSource = getConfig().getMapSource();
				// These sources take a bounds request: the full area when unpartitioned, otherwise
				// the current partition box. A null box sends nothing. Either way the method
				// returns after the first incomplete area.
				if (mapSource.equals("UI;") || mapSource.equals("CM;") || mapSource.equals("MM;")) {
					if (!area.isPartitioned()) {
						getMapRequestManager().requestTiles(area.getZoom(), area.getBounds(), false, true, -1);
						return;
					}
					BoundingBoxE6 box = getBoundingBox(area);
					if (box != null) {
						getMapRequestManager().requestTiles(area.getZoom(), box, false, true, -1);
					}
					return;
				}
				if (getConfig().getMapSource().equals("OS;")) {
					// OS; tiles are fetched one by one on a separate thread so the caller is not
					// blocked. The first failure ends the whole sweep silently.
					new Thread() {
						@Override
						public void run() {
							try {
								for (int x = area.getSouthWest().x; x <= area.getNorthEast().x; x++) {
									// Rows run from the northeast corner down to the southwest
									// corner, because the northern edge has the smaller row index.
									for (int y = area.getNorthEast().y; y <= area.getSouthWest().y; y++) {
										LifeRingApplication.this.getMapController().getTileProvider().getTile(x, y, area.getZoom());
									}
								}
							} catch (Exception e) {
							}
						}
					}.start();
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void onTimerTick() {
		updateTimers();
		checkTimers();
		sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_CHECK_REFRESH"));
	}

	/** Copies an asset into the data directory; returns null on failure. */
	public File copyAsset(String name) {
		byte[] buffer = new byte[1024];
		OutputStream out = null;
		InputStream in = null;
		File file;
		try {
			in = getResources().getAssets().open(name);
			// An existing file of the same name is overwritten. Any failure while opening, reading
			// or writing returns null.
			file = new File(AppConstants.dataDir.getPath() + "/" + name);
			out = new FileOutputStream(file);
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (out != null) {
				try {
					// Flush runs before close. Errors while closing are ignored and do not change
					// the returned file.
					out.flush();
					out.close();
				} catch (Exception e) {
				}
			}
		}
		return file;
	}

	public void enableSpeakerphone() {
		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Communication mode with SCO turned off routes audio to the built-in speaker instead
			// of a Bluetooth headset. Music volume is raised to its maximum, and any failure is
			// ignored.
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			audioManager.setSpeakerphoneOn(true);
			audioManager.setMicrophoneMute(false);
		} catch (Exception e) {
		}
	}

	public void setVerbose(boolean enabled) {
	}

	public ArrayList<String> getPendingIds() {
		return pendingIds;
	}

	public int getAudioMode() {
		return audioMode;
	}

	public String getSvnVersion() {
		return getString(R.string.svn_version);
	}

	/** Removes expired markers from the map collections. */
	public void refreshMarkerBadges() {
		if (getInstance().getConfig().getMapProvider() == 2 && getInstance().getMapController() != null
				&& getCurrentActivity() != null) {
			// Marker objects are touched on the UI thread, so the work is posted to the current
			// activity. Nothing happens without a current activity or with a map provider other
			// than 2.
			getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (String key : LifeRingApplication.getInstance().getMapController().getMarkerCollections().keySet()) {
						if (LifeRingApplication.getInstance().getMapController().getTimedMarkers().containsKey(key)) {
							ArrayList<TimedMarker> list = (ArrayList) LifeRingApplication.getInstance()
									.getMapController().getTimedMarkers().get(key);
							if (list != null && list.size() > 0) {
								Iterator<TimedMarker> iterator = list.iterator();
								com.google.maps.android.c.j.d collection = (com.google.maps.android.c.j.d) LifeRingApplication
										.getInstance().getMapController().getMarkerCollections().get(key);
								while (collection != null && iterator.hasNext()) {
									TimedMarker marker = iterator.next();
									if (marker != null) {
										long expiry = TimeConverter.toLocalTime(marker.getTime());
										LifeRingApplication.getInstance().getServerTime();
										// A time of 0 means the marker never expires. Otherwise it
										// is removed once its local expiry is at or before server
										// time. Iterator.remove keeps the loop valid while the
										// list shrinks.
										if (marker.getTime() != 0L && expiry <= LifeRingApplication.getInstance().getServerTime()) {
											collection.b(marker.getMarker());
											iterator.remove();
											list.remove(collection);
										}
									}
								}
							}
						}
					}
				}
			});
		}
	}

	void onSync() {
		// Mode 2 also sends a status query on each sync. The toast appears only when the DEBUG
		// flag is enabled.
		if (getSyncMode() == 2) {
			BriarTekComm.sendCommand(BriarTekComm.statusQuery);
		}
		if (getConfig().isEnabled(AppConstants.BuildFlags.DEBUG)) {
			Toast.makeText(this, "Sync()", Toast.LENGTH_SHORT).show();
		}
	}

	public void reloadActivity() {
		try {
			// Nothing is reloaded until helpWebView exists. A failure shows an error toast.
			if (helpWebView != null) {
				injectLoginScript(helpWebView);
				bindLoginWebView(helpWebView);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getInstance(),
					R.string.error_creating_login, Toast.LENGTH_SHORT).show();
		}
	}

	/** Counts a downloaded tile against the area that contains it. */
	public void onTileDownloaded(String tileKey) {
		int[] tile = MapRequestManager.parseTileKey(tileKey);
		int i = 0;
		while (i < downloadQueue.size()) {
			MapTileRequest area = downloadQueue.get(i);
			// Tile key parts are zoom, x and y. A tile counts only toward the first incomplete
			// area at its zoom whose box holds it: x from the southwest to the northeast edge, y
			// from the northeast to the southwest edge. A tile that matches no area changes
			// nothing.
			if (area.isComplete() || area.getZoom() != tile[0] || tile[1] > area.getNorthEast().x
					|| tile[1] < area.getSouthWest().x || tile[2] < area.getNorthEast().y
					|| tile[2] > area.getSouthWest().y) {
				i++;
				continue;
			}
			downloadedTiles += 1.0;
			area.setDownloaded(area.getDownloaded() + 1.0);
			area.setBatchDownloaded(area.getBatchDownloaded() + 1.0);
			// Overall percent uses the running total, so 30 of 120 tiles gives 25. The -1 leaves
			// the secondary bar as it is.
			updateProgress(area.getZoom() + " (" + (int) area.getDownloaded() + "/" + (int) area.getTotal() + ")",
					(int) (downloadedTiles / getTotalTiles() * 100.0), -1);
			setAreaProgress((int) (area.getDownloaded() / area.getTotal() * 100.0));
			// Return while the area still has tiles left and, for sources other than OS;, the
			// current batch is not full yet. OS; areas ignore batches and finish only when their
			// total is reached.
			if ((getConfig().getMapSource().equals("OS;") || !(area.getBatchDownloaded() >= area.getBatchSize()))
					&& !(area.getDownloaded() >= area.getTotal())) {
				return;
			}
			// A partitioned area moves on to its next partition with fresh batch counters. It is
			// marked complete only once every tile of the whole area has arrived.
			if (area.isPartitioned() && !getConfig().getMapSource().equals("OS;")) {
				area.setBatchDownloaded(0.0);
				area.setBatchSize(0.0);
				fetchTiles(area);
				fetchTileCache(area);
				if (area.getDownloaded() >= area.getTotal()) {
					area.setComplete(true);
					setDownloading(false);
				}
			} else {
				area.setComplete(true);
				setDownloading(false);
			}
			// Once an area finishes, the next incomplete one is started and the scan stops.
			startNextTileDownload();
			break;
		}
	}

	public void setLocked(boolean locked) {
		isLocked = locked;
	}

	public ImageView getAvatarView() {
		return avatarView;
	}

	public LinkedBlockingQueue<Packet> getMessageQueue() {
		return messageQueue;
	}

}
