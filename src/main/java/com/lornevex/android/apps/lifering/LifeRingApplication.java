package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.mumble.ConnectTask;
import com.lornevex.android.apps.lifering.openLayer.NativeSessionState;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.util.MessageDatabase;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallActivity;
import com.lornevex.android.apps.lifering.voicecall.ForegroundTracker;
import com.lornevex.android.apps.lifering.voicecall.CallStateMachine;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallDeck;
import com.lornevex.android.widget.MenuGrid;
import com.lornevex.android.widget.MyHorizontalLayout;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mimerio.jumble.util.JumbleObserver;
import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.OpenStreetMapView;
import org.velrolor.osm.views.RotateView;
import org.json.JSONObject;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;

import lib.core.client.base.comms.records.ContactList;
import lib.core.client.base.comms.records.UserList;
import lib.core.client.base.comms.records.DeviceList;
import lib.core.client.base.comms.records.QueueState;
import com.lornevex.android.apps.lifering.MessageStore;
import lib.core.client.base.comms.storage.Database;
import lib.audio.buffer.FrameBuffer;

/**
 * One Application object exists per process and outlives every activity, so these fields persist
 * until the process dies. It implements the SharedPreferences change listener interface, which
 * lets it receive per-key change callbacks.
 */
public class LifeRingApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, b,
        g, a, f {
    /**
     * Static reference to the application object. It stays null until something assigns it.
     */
    private static LifeRingApplication instance;
    private Database database;
    /**
     * Hashtable synchronizes each call but throws NullPointerException on a null key or value.
     * Callers must filter nulls before put. A get followed by put is not atomic as a pair.
     */
    public Hashtable<String, Registry.Entry> registryEntries;
    private WebView webView;
    private lib.core.client.base.comms.storage.DatabaseHelper databaseHelper;
    private boolean registryLoaded;
    private WebView helpWebView;
    private OpenLayerRenderer openLayerRenderer;
    private boolean[] selectedFlags;
    private ArrayList<RingMember> members;
    private ArrayList<com.lornevex.android.apps.lifering.util.MenuEntry> menuEntries;
    private boolean[] checkedFlags;
    private com.lornevex.android.apps.lifering.voicecall.CallManager callManager;
    private AlertDialog alertDialog;
    boolean webViewReady;
    private CallEventHandler callEventHandler;
    private com.lornevex.android.apps.lifering.util.PermissionHelper permissionHelper;
    private ProgressDialog progressDialog;
    private SurfaceHolder surfaceHolder;
    private ProgressDialog loadingDialog;
    private com.lornevex.android.apps.lifering.voicecall.history.CallHistoryStore callHistory;
    private int volumeLevel;
    private MediaRecorder mediaRecorder;
    private Handler uiHandler;
    private AudioManager audioManager;
    private boolean recording;
    public boolean isOnline;
    double latitude;
    private ForegroundTracker audioController;
    private Vibrator vibrator;
    /**
     * Also a Hashtable, so the null-key and null-value rule applies to status records as well.
     */
    private Hashtable<String, lib.core.client.base.comms.records.StatusRecord> statusRecords;
    double longitude;
    private com.lornevex.android.apps.lifering.voicecall.CallSession callSession;
    public SessionManager sessionManager;
    private Hashtable<String, lib.core.client.base.comms.records.StatusRecord> pendingStatusRecords;
    private DatagramSocket audioSendSocket;
    private com.lornevex.android.apps.lifering.voicecall.CallSignaling callSignaling;
    public int pttIndex;
    private double heading;
    private DatagramSocket audioReceiveSocket;
    private VoiceCallActivity voiceCallActivity;
    public StringBuilder logBuilder;
    private GeoPoint lastPosition;
    private ServerSocket controlServerSocket;
    /**
     * Volatile makes each write visible to other threads without a lock. A read followed by a
     * write is still not atomic, so check-then-set sequences need their own guard.
     */
    private volatile String sessionToken;
    private VoiceCallDeck voiceCallDeck;
    /**
     * Iteration walks a snapshot, so listeners may add or remove themselves during a callback
     * without a ConcurrentModificationException. Every add or remove copies the whole array, which
     * suits a list that rarely changes.
     */
    private CopyOnWriteArrayList<StateListener> stateListeners;
    private Set<lib.core.client.base.comms.records.TrackPoint> trackPointSet;
    private ServerSocket dataServerSocket;
    boolean isCallInProgress;
    private long lastCallTime;
    private ArrayList<UpdateListener> updateListeners;
    private Hashtable<String, Cache.Item> cachedItems;
    private Socket controlSocket;
    Toolbar toolbar;
    /**
     * Volatile for the same cross-thread visibility. Callers should copy it into a local before
     * use, because another thread may replace or clear it between two reads.
     */
    private volatile com.lornevex.android.apps.lifering.voicecall.ActiveCall activeCall;
    private boolean locationEnabled;
    private long lastLocationTime;
    ServerSocket fileServerSocket;
    Toolbar mainToolbar;
    private boolean gpsEnabled;
    private com.lornevex.android.apps.lifering.googleMaps.MapLayerManager mapLayerManager;
    Toolbar secondaryToolbar;
    private int callState;
    private boolean networkEnabled;
    private com.lornevex.android.apps.lifering.googleMaps.OfflineTileProvider tileProvider;
    private Locale locale;
    TextView titleText;
    private int callType;
    public lib.maps.control.MapController mapController;
    private TileOverlay tileOverlay;
    private Socket dataSocket;
    TextView subtitleText;
    private long callStartTime;
    private boolean backgroundMode;
    private com.lornevex.android.apps.lifering.bottomsheet.BottomSheetController bottomSheet;
    TextView infoText;
    private MessageStore messageStore;
    private boolean foregroundMode;
    public CircleButton pttButton;
    private Queue<Intent> pendingIntents;
    private ContactList contactList;
    public FloatingActionButton actionButton;
    private lib.core.client.base.comms.records.AlertList alertList;
    public String[] userNames;
    private Tasks.Download downloadTask;
    private boolean intentPending;
    private lib.core.client.base.comms.records.BeaconList beaconList;
    public String[] userIds;
    private ImageView statusIcon;
    public LifeRingMain.MarkerOverlay mainActivityHandler;
    private lib.core.client.base.comms.records.ChatLog chatLog;
    public String[] groupNames;
    private ImageView signalIcon;
    public ReportOverlay contactSelector;
    private ArrayList<String> recentChannels;
    private lib.core.client.base.comms.records.GroupList groupList;
    public String[] groupIds;
    private ArrayList pendingIds;
    private String currentUser;
    private lib.core.client.base.comms.records.MapLayerList mapLayerList;
    public String[] channelNames;
    private Activity currentActivity;
    private UserList userList;
    public String[] channelIds;
    private Set<String> pendingIds2;
    boolean mapReady;
    Toolbar bottomToolbar;
    private DeviceList deviceList;
    private QueueState queueState;
    public String[] serverNames;
    public TextView statusText;
    private String pendingUrl;
    private lib.core.client.base.comms.records.NoteList noteList;
    private lib.core.client.base.comms.records.KeyRing keyRing;
    private boolean notesLoaded;
    private ProgressBar progressBar;
    ValueCallback<Uri[]> fileChooserCallback;
    private lib.core.client.base.comms.records.WaypointList waypointList;
    private lib.core.client.base.comms.records.OutboxList outbox;
    public boolean isPrimary;
    private Random random;
    private lib.core.client.base.comms.records.OutboxList outboxHistory;
    private lib.core.client.base.comms.ConnectionMonitor connectionMonitor;
    private long lastSyncTime;
    private lib.core.client.base.comms.records.RouteList routeList;
    private DataLoader dataLoader;
    private lib.core.client.base.comms.records.RouteList archivedRoutes;
    ArrayList<String> messageLines;
    private boolean audioStarted;
    public Tasks.Poll pollTask;
    private lib.core.client.base.comms.records.PositionLog positionLog;
    private boolean audioPaused;
    private int retryCount;
    private lib.core.client.base.comms.records.LinkList linkList;
    public AgisMumbleService mumbleService;
    private Tasks.Monitor monitorTask;
    private com.lornevex.android.apps.movement.TrackLogger movementTracker;
    private File logFile;
    private long lastMessageTime;
    private int messageCount;
    public boolean connected;
    public com.lornevex.android.apps.lifering.mumble.ChannelController channelController;
    private int unreadCount;
    private com.lornevex.android.apps.lifering.util.EventLogger eventLogger;
    public ArrayList<byte[]> audioFrames;
    public com.lornevex.android.apps.lifering.mumble.UserListAdapter userListAdapter;
    private AlertDialog confirmDialog;
    private lib.core.service.link.LinkClient linkClient;
    private boolean ringing;
    private AlertDialog errorDialog;
    private long startTime;
    private boolean started;
    private boolean bound;
    private String recordingPath;
    private AlertDialog infoDialog;
    private int screenWidth;
    private MessageDatabase messageDatabase;
    private ImageView avatarImage;
    boolean muted;
    private int screenHeight;
    private com.lornevex.android.apps.lifering.display.DisplayHelper displayHelper;
    Bitmap avatarBitmap;
    public BluetoothSocket bluetoothSocket;
    AlertDialog promptDialog;
    private boolean screenOn;
    private com.lornevex.android.apps.lifering.util.BatteryMonitor batteryMonitor;
    private MenuGrid menuGrid;
    private AudioTrack audioTrack;
    /**
     * A blocking queue lets producer threads add packets while a sender thread waits on take()
     * without extra locking.
     */
    LinkedBlockingQueue<lib.core.client.base.comms.OutgoingPacket> outgoingPackets;
    private HashMap<String, Context> contexts;
    private lib.core.service.data.DataStore dataStore;
    private TextView headerText;
    private MediaPlayer mediaPlayer;
    private int batteryLevel;
    private ArrayList<lib.core.client.base.comms.records.TrackPoint> trackPoints;
    private OpenStreetMapView mapView;
    private boolean speakerOn;
    private int signalLevel;
    private OpenStreetMapView miniMapView;
    private SessionManager.Listener sessionListener;
    private boolean initialized;
    private RotateView rotateView;
    private WebView aboutWebView;
    private lib.core.client.base.comms.records.NetworkInfo networkInfo;
    private ListView listView;
    private WebView profileWebView;
    private lib.core.client.base.comms.records.ChannelList channelList;
    private MyHorizontalLayout horizontalLayout;
    private WebView overlayWebView;
    private lib.core.client.base.comms.ClientConfig clientConfig;
    private lib.core.client.base.comms.records.UploadQueue uploadQueue;
    public Whiteboard displayMode;
    private WebView reportWebView;
    /**
     * True for a new application object. Nothing in this class resets it, so it marks only the
     * first pass after the process starts.
     */
    private boolean firstRun = true;
    /**
     * getSimpleName() gives "LifeRingApplication" without the package, so the value stays the same
     * if the package moves.
     */
    private final String tag = LifeRingApplication.class.getSimpleName();
    /**
     * The monitor object for synchronized blocks. It is final so that every thread locks the same
     * instance; swapping it would let two threads hold "the lock" at once.
     */
    private final Object lock = new Object();
    /**
     * Created once with the application object and never replaced, so all call transitions go
     * through this single machine.
     */
    private final CallStateMachine callStateMachine = new CallStateMachine();
    /**
     * Empty strings rather than null let string calls on these three fields run before any value
     * is loaded.
     */
    private String channel = "";
    private String server = "";
    private String userName = "";
    /**
     * Starts enabled, so incoming calls are answered automatically until something switches this
     * off.
     */
    private boolean autoAnswer = true;
    /**
     * These public fields stay null until assigned. Readers must handle null, because nothing here
     * gives them a default.
     */
    public String currentAddress = null;
    public String lastRequest = null;
    public String currentServer = null;
    public String currentChannel = null;
    public String channelName2 = null;
    public String pendingMessage = null;
    private String lastError = null;
    public String deviceId = null;
    public String deviceName = null;
    public boolean demoMode = false;
    public int frameCount = 0;
    public boolean soundEnabled = true;
    private String lastChannel = null;
    private boolean startupComplete = false;
    /**
     * These buffers are created during field initialization, before the constructor body runs.
     * They are never null, even before any audio setup.
     */
    private FrameBuffer frameBuffer = new FrameBuffer();
    private lib.audio.buffer.FrameQueue frameQueue = new lib.audio.buffer.FrameQueue();
    public int sampleRate;
    public int bufferSize;
    private lib.media.codec.Encoder encoder;
    private int frameSize;
    private int packetSize;
    private com.lornevex.android.apps.lifering.mumble.AudioSettings audioSettings;
    public boolean talking;
    /**
     * Declared final with no initializer, so every constructor must assign it exactly once. The
     * compiler rejects any constructor path that leaves it unset or sets it twice.
     */
    private final NativeSessionState locationLayer;
    private int level;
    private int baseLevel;
    /**
     * Hashtable again. A missing icon has to be left out, not stored as null.
     */
    public Hashtable<String, Drawable> icons;
    public Set<String> favorites;
    public Set<String> blockedUsers;
    private AudioRecord audioRecord;
    public int inputGain;
    public int outputGain;
    public int micVolume;
    public int speakerVolume;
    private int channelCount;
    byte[] recordBuffer;
    private Thread recordThread;
    public Thread playThread;
    private Thread sendThread;
    byte[] sendBuffer;
    String remoteAddress;
    byte[] receiveBuffer;
    private Thread receiveThread;
    byte[] playBuffer;
    private Thread serverThread;
    private ArrayList<ByteBuffer> bufferPool;
    public int port;
    /**
     * Same rule as the final field above: each constructor must assign this handler once, and it
     * can never be replaced afterwards.
     */
    public final Handler mainHandler;
    public boolean pttPressed;
    public boolean pttLocked;
    public boolean voiceActivated;
    RingMember selectedMember;
    /**
     * SimpleDateFormat keeps mutable state while formatting and parsing. One instance must only be
     * used by one thread at a time.
     */
    SimpleDateFormat dateFormat;
    public int currentRank;
    public boolean loggedIn;
    ConnectTask connectTask;
    com.lornevex.android.apps.lifering.mumble.ServerInfo serverInfo;
    public ServiceConnection serviceConnection;
    private JumbleObserver jumbleObserver;
    String mumbleHost;
    public boolean connected2;
    private String mumbleUser;
    private Set<String> mutedUsers;
    boolean reconnecting;
    int pageIndex;
    int zoomLevel;
    /**
     * Volatile reference, so a watcher assigned on one thread is seen fully by others. Read it
     * once into a local before calling into it.
     */
    private volatile LocationWatcher locationWatcher;
    private Intent lastIntent;
    int intentCount;
    private long lastPingTime;
    private long lastPongTime;
    boolean fileChooserOpen;
    public Hashtable<String, String> nameMap;
    public Hashtable<String, String> channelNames2;
    private String lastNotification;
    private boolean notificationShown;
    private Hashtable<Integer, String> errorMessages;
    private boolean activated;
    private String activationCode;
    long lastKeepAlive;
    Thread keepAliveThread;
    private int reconnectAttempts;
    boolean satelliteMode;
    private boolean satelliteConnected;
    long lastSatelliteTime;
    boolean satellitePending;
    private Set<String> acknowledgedIds;
    private HashMap<String, JSONObject> jsonCache;
    private long lastUpdateTime;
    private long lastRefreshTime;
}
