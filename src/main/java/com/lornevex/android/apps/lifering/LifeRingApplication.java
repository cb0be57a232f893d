package com.lornevex.android.apps.lifering;
import app.messages.GroupInfo;
import app.protocol.message.PointerMessage;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallController;
import shared.app.domain.core.model.entity.HomeState;
import shared.app.domain.core.model.link.LinkBroker;
import shared.lib.comm.data.messages.model.Subscription;
import shared.lib.comm.data.messages.model.SubscriptionList;
import shared.voice.grammar.GrammarClient;
import app.satellite.SatelliteClient;
import presence.PresenceStatus;
import presence.PresenceState;
import presence.ContactStatus;
import presence.ContactList;
import presence.ContactBook;
import presence.Contact;
import app.messages.FilePath;
import java.net.SocketTimeoutException;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import app.messages.TrackDetails;
import android.location.GpsSatellite;
import app.messages.GroupManager;
import app.license.AccountStore;
import app.messages.SessionManager;
import uk.vallaren.connect.type.MessageStatus;
import uk.vallaren.connect.type.DeviceError;
import uk.vallaren.connect.type.ConnectionState;
import uk.vallaren.connect.type.CommandType;
import uk.vallaren.connect.type.ActivationError;
import uk.vallaren.connect.type.ActivationDesistStatus;
import uk.vallaren.connect.type.LockState;
import uk.vallaren.connect.type.ActivationState;
import uk.vallaren.connect.device.DeviceSession;
import uk.vallaren.connect.listener.ActivationListener;
import uk.vallaren.connect.listener.MessageListener2;
import uk.vallaren.connect.listener.ConnectionListener;
import uk.vallaren.connect.listener.MessageListener;
import uk.vallaren.connect.R7DeviceManager;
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
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.lornevex.android.apps.lifering.googleMaps.LifeRingMapController;
import com.lornevex.android.apps.lifering.mumble.FloatingPttButton;
import com.lornevex.android.apps.lifering.mumble.KeyStoreHelper;
import com.lornevex.android.apps.lifering.mumble.MumbleFileTask;
import com.lornevex.android.apps.lifering.mumble.ServerStore;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.util.RangeFinderConnection;
import com.lornevex.android.apps.lifering.util.ReportStore;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.mimerio.jumble.JumbleService;
import com.mimerio.jumble.model.Channel;
import com.mimerio.jumble.model.IChannel;
import com.mimerio.jumble.model.IUser;
import com.mimerio.jumble.model.Server;
import com.mimerio.jumble.model.TalkState;
import com.mimerio.jumble.util.JumbleException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import app.fields.MapRequestManager;
import app.fields.MessageProcessor;
import app.messages.AddressBook;
import app.messages.AppPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.os.Build;
import android.util.TypedValue;
import androidx.core.content.ContextCompat;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.lornevex.android.apps.lifering.voicecall.history.CallHistoryStore;
import com.lornevex.android.widget.CommandTable;
import app.net.Connection2;
import app.messages.AcknowledgePool;
import app.messages.AlertBook;
import app.messages.LocationInit;
import app.messages.TrackFile;
import app.messages.TrackRecordList;
import app.messages.UpperKey;
import app.messages.UserLog;
import app.protocol.message.Packet;
import com.lornevex.android.apps.lifering.voicecall.history.HistoryRules;
import com.lornevex.android.apps.lifering.voicecall.CallMessage;
import app.protocol.message.MessageProtocol;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.apps.lifering.util.MapTileRequest;
import com.lornevex.android.apps.lifering.voicecall.CallCuePlayer;
import com.lornevex.android.apps.lifering.voicecall.EndpointIdStore;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallAction;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallNotifier;
import com.lornevex.android.apps.lifering.voicecall.history.FileHistoryStore;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.List;
import org.velrolor.osm.util.BoundingBoxE6;
import app.messages.DBRecord;
import app.messages.StatusReporter;
import app.transfer.Transfer;
import android.location.Location;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import com.lornevex.android.apps.lifering.mbtiles.MbTilesHelper;
import com.lornevex.android.apps.lifering.ui.MapOverlayItem;
import com.lornevex.android.apps.lifering.util.BriarTekComm;
import app.protocol.message.DrawingSegmentMessage;
import app.protocol.message.OutgoingMessage;
import app.messages.AppVersion;
import app.messages.ChatManager;
import app.messages.DrawingSegmentQueue;
import app.messages.DxLog;
import app.messages.FileTransferQueue;
import app.messages.FreeTextMessageList;
import app.messages.SegmentList;
import app.messages.SessionEntry;
import app.messages.TruncatedText2;
import app.crypto.CryptoManager;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.LinkedList;
import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import com.lornevex.android.apps.lifering.util.RidCommListener;
import com.cyvavia.media.android.AgisMediaClientLibrary;
import com.cyvavia.media.android.capture.MediaCapture;
import com.cyvavia.media.core.api.ApplicationPath;
import com.mimerio.jumble.model.User;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import media.client.MediaClientListener;
import com.lornevex.android.apps.filetransfer.service.FileTransferService;
import com.lornevex.android.apps.lifering.mumble.CertificateStore;
import com.lornevex.android.apps.lifering.mumble.LocalServerStore;
import com.lornevex.android.apps.lifering.mumble.MumbleSettings;
import com.lornevex.android.apps.lifering.openLayer.ServiceUrls;
import java.net.DatagramPacket;
import java.net.UnknownHostException;
import app.messages.GroupBook;
import app.messages.ServerDefinition;
import app.messages.ServerDefinitionStore;
import app.transfer.UdtLoader;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import com.lornevex.android.apps.lifering.bottomsheet.QuickActionsPagerAdapter;
import com.lornevex.android.apps.lifering.googleMaps.StreetViewFactory;
import com.lornevex.android.apps.movement.TrackLogger;
import java.net.InetSocketAddress;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import app.messages.AlertEntry;
import com.lornevex.android.apps.movement.PositionRecord;
import app.messages.ShortCode2;
import com.lornevex.android.apps.service.util.JavascriptBackgroundService;
import com.lornevex.android.widget.SymbolTable;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import androidx.core.content.FileProvider;
import com.lornevex.android.apps.lifering.voicecall.history.CallAvailability;
import com.lornevex.android.apps.lifering.voicecall.history.CallRecord;
import com.lornevex.android.widget.SymbolCatalog;
import com.lornevex.android.widget.SymbolIcons;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;
import javax.crypto.SecretKey;
import app.protocol.message.FileTransferMessage;
import app.messages.AddressRecord;
import app.messages.BoundedName;
import app.messages.Label2;
import app.messages.LogHeader;
import app.messages.NameRecord;
import app.messages.NetInfoBook;
import app.messages.NoteRecord;
import app.messages.RawRecord;
import app.messages.ShortText;
import app.messages.TrackSpecific;
import app.transfer.Kind;
import android.content.DialogInterface;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import com.lornevex.android.apps.lifering.util.MapDataManager;
import app.fields.ServiceBridge;
import app.messages.BuildInfo;
import android.content.ContentValues;
import android.provider.MediaStore;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import org.velrolor.osm.tileprovider.StreamUtils;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.FrameLayout;
import java.io.FileInputStream;
import java.util.ConcurrentModificationException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.location.Address;
import android.location.Geocoder;
import java.text.DecimalFormat;
import org.json.JSONArray;
import app.protocol.message.ByteCodec;
import com.lornevex.android.apps.lifering.util.ShapeRecord;
import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import app.fields.FieldParser;
import android.media.AudioFormat;
import com.lornevex.android.apps.service.util.P25Service;
import com.cyvavia.media.core.network.client.NetworkClient;
import java.util.Arrays;
import app.protocol.message.EntityRecord;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import uk.vallaren.connect.device.DeviceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.lornevex.android.apps.lifering.voicecall.CandidateSelector;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import java.util.Collections;
import android.telephony.TelephonyManager;
import com.cyvavia.media.core.model.main.client.ClientModel;

/**
 * One Application object exists per process and outlives every activity, so these fields persist
 * until the process dies. It implements the SharedPreferences change listener interface, which
 * lets it receive per-key change callbacks.
 */
public class LifeRingApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, MessageListener,
        ConnectionListener, MessageListener2, ActivationListener {
    private static LifeRingApplication instance;
    private MapRequestManager mapRequestManager;
    private MessageProcessor messageProcessor;
    private LinkBroker linkBroker;
    private NetworkDisplay networkDisplay;
    private boolean[] flags;
    private boolean[] disabledFlags;
    private MumbleServiceBridge callListener;
    private SurfaceHolder surfaceHolder;
    private VoiceCallDeck voiceCallDeck;
    private volatile VoiceCallState voiceCallState;
    public LifeRingMapController mapController;
    private AddressBook addressBook;
    public FloatingActionButton floatingButton;
    private String logTag;
    private boolean debugMode = false;
    private boolean debugEnabled;
    private ProgressBar progressBar;
    private boolean binding;
    private boolean bound;
    public AgisMumbleService mumbleService;
    public ServerStore serverStore;
    public BluetoothSocket bluetoothSocket;
    private ReportStore reportStore;
    private AudioTrack audioTrack;
    private final Object lock = new Object();
    public boolean blocked = false;
    public int retryCount;
    public int attemptCount;
    private int lastMessageCode;
    private int lastSeverity;
    private FloatingPttButton floatingPttButton;
    public boolean debugLogging;
    private final NativeSessionState nativeSessionState;
    private int errorRetryCounter;
    private int errorGiveupCounter;
    public Hashtable<String, Drawable> drawableCache;
    public Set<String> allowedNames;
    public Set<String> blockedUsers;
    private AudioRecord audioRecord;
    public int recordBufferSize;
    public int playBufferSize;
    public int frameSamples;
    public int bytesPerSample;
    private int maxAudioBytes;
    byte[] recordBuffer;
    private Thread recordThread;
    public Thread playbackThread;
    private Thread encodeThread;
    byte[] playbackBuffer;
    String audioFileName;
    byte[] streamBuffer;
    private Thread streamThread;
    byte[] packetBuffer;
    private Thread packetThread;
    private ArrayList<ByteBuffer> audioQueue;
    public int counter;
    public final Handler timerHandler;
    public boolean recordingEnabled;
    public boolean playbackEnabled;
    public boolean streamingEnabled;
    SimpleDateFormat timeFormat;
    public int displayMode;
    public boolean callActive;
    ConnectTask connectTask;
    MumbleFileTask fileLoadTask;
    public ServiceConnection serviceConnection;
    private JumbleObserver jumbleObserver;
    String channelName;
    public boolean channelSet;
    private String activeGroup;
    private Set<String> pendingNames;
    boolean lastMapState;
    int updateCounter;
    int serviceFailureCount;
    private volatile FeatureGate callStateHolder;
    private Intent launchIntent;
    int retryCount2;
    private long lastRefresh;
    private long endTimeMillis;
    boolean isConnected;
    public Hashtable<String, String> nameMap;
    public Hashtable<String, String> linkByText;
    private String currentText;
    private boolean inCall;
    private Hashtable<Integer, String> codeNames;
    private boolean alarmPlaying;
    private String broadcastCallback;
    long idMask;
    Thread listenerThread;
    private int pollCount;
    boolean started;
    private boolean barred;
    long lastTickTime;
    boolean isLinked;
    private Set<String> knownIds;
    private HashMap<String, JSONObject> jsonCache;
    private long lastSyncTime;
    private long lastPollTime;
    private SubscriptionClient subscriptionClient;
    private SubscriptionList subscriptions;
    private AlertDialog currentDialog;
    private ProgressDialog progressDialog;
    private int mediaTrigger;
    private AudioManager buttonFadeHandler;
    private boolean isOnline;
    public boolean isOnlineSecondary;
    private ForegroundTracker foregroundTracker;
    private Vibrator vibrator;
    private com.lornevex.android.apps.lifering.voicecall.VoiceCallNotifier callNotifier;
    private com.lornevex.android.apps.lifering.voicecall.CallCuePlayer callCuePlayer;
    private volatile String entitlementKey;
    boolean isPaused2;
    private boolean isRunning;
    private boolean distressActive;
    private boolean pttReady;
    private BottomSheetController bottomSheetController;
    public CircleButton callButton;
    private AppVersion appVersion;
    ArrayList<String> names;
    private AppConstants.SourceStatus motionState;
    private File storageDirectory;
    public ArrayList<byte[]> audioChunks;
    private long timestamp;
    private boolean enabled = true;
    private int batteryLevel;
    private ImageView avatarImage;
    private AccountStore accountStore;
    Bitmap bitmap;
    private MenuGrid menuGrid;
    private TextView textView;
    private MediaPlayer mediaPlayer;
    private OpenStreetMapView mapView;
    private int connectionMode;
    private OpenStreetMapView mapView2;
    private ListView listView;
    private WebView webView;
    private boolean appVisibleFlag = true;
    private String hostOverride = null;
    public int primaryIndex;
    public int secondaryIndex;
    public int mode;
    private int activeCallCount;
    public boolean active;
    private int currentStep;
    public boolean isSyncPending;
    public boolean isLinkedBlocked;
    public boolean isRecordingBlocked;
    SimpleDateFormat dateFormat;
    private String statusText;
    public Hashtable<String, String> shareLinks;
    boolean stopped;
    private WebView helpWebView;
    private OpenLayerRenderer openLayerRenderer;
    private AlertDialog alertDialog;
    private com.lornevex.android.apps.lifering.voicecall.history.CallHistoryStore callHistoryStore;
    private int volumeLevel;
    private MediaRecorder mediaRecorder;
    private Handler uiHandler;
    private AudioManager audioManager;
    private boolean recording;
    double latitude;
    double longitude;
    public SessionManager sessionManager;
    public int pttIndex;
    private VoiceCallActivity voiceCallActivity;
    private GeoPoint lastGeoPoint;
    /**
     * Volatile makes each write visible to other threads without a lock. A read followed by a
     * write is still not atomic, so check-then-set sequences need their own guard.
     */
    private volatile String sessionToken;
    boolean isCallInProgress;
    Toolbar toolbar;
    /**
     * Volatile for the same cross-thread visibility. Callers should copy it into a local before
     * use, because another thread may replace or clear it between two reads.
     */
    ServerSocket fileServerSocket;
    private int callState;
    private Locale locale;
    private TileOverlay tileOverlay;
    TextView infoText;
    public LifeRingMain.MarkerOverlay markerOverlay;
    public ReportOverlay reportOverlay;
    private ArrayList pendingIds;
    private String currentUser;
    private Activity currentActivity;
    boolean mapReady;
    ValueCallback<Uri[]> fileChooserCallback;
    private Random random;
    private com.lornevex.android.apps.movement.TrackLogger movementTracker;
    private int messageCount;
    public boolean connected;
    private AlertDialog confirmDialog;
    private AlertDialog errorDialog;
    private MessageDatabase messageDatabase;
    public boolean muted;
    private TextView headerText;
    private boolean speakerOn;
    private RotateView rotateView;
    private WebView aboutWebView;
    private WebView profileWebView;
    private MyHorizontalLayout horizontalLayout;
    private WebView overlayWebView;
    private LocationInit locationInit;
    public Whiteboard whiteboard;
    /**
     * getSimpleName() gives "LifeRingApplication" without the package, so the value stays the same
     * if the package moves.
     */
    private final String tag = LifeRingApplication.class.getSimpleName();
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
     * These public fields stay null until assigned. Readers must handle null, because nothing here
     * gives them a default.
     */
    public String currentAddress = null;
    public String lastRequest = null;
    public String currentChannel = null;
    public String channelName2 = null;
    public String pendingMessage = null;
    public String deviceId = null;
    public int frameCount = 0;
    private MediaCapture encoder;
    public boolean talking;
    private int level;
    private int baseLevel;
    public Thread playThread;
    private Thread sendThread;
    public int port;
    /**
     * Same rule as the final field above: each constructor must assign this handler once, and it
     * can never be replaced afterwards.
     */
    /** The master timer handler, also used by screens to post work on the main thread. */
    public final Handler mainHandler;
  public String mumbleAddress = null;
    public boolean connected2;
    int zoomLevel;
	private VoiceCallSession voiceCallSession;
	public StringBuilder debugLog;
	private long activeCallId;
	private AppPreferences appPreferences;
	private TrackRecordList trackRecordList;
	private AcknowledgePool acknowledgePool;
	private UpperKey upperKey;
	private AlertBook alertBook;
	public BluetoothSocket deviceSocket;
	LinkedBlockingQueue<Packet> queue;
	private final String className = LifeRingApplication.class.getSimpleName();
	/**
	 * Guards callManager, callListener, currentInput and trackInputType as one unit;
	 * updateVoiceSession reads and swaps them only while holding it.
	 */
	private final Object sessionLock = new Object();
	private String currentInput = "";
	private String trackInputType = "";
	private Connection2 radioConnection;
	public boolean floatingButtonEnabled;
	byte[] buffer;
	private Thread audioThread;
	private WebView mapWebView;
	private ArrayList<MapTileRequest> downloadQueue;
	private int lastSignal;
	private long sequenceNumber;
	private StatusReporter statusReporter;
	ArrayList<String> pendingFiles;
	private File storageDir;
	LinkedBlockingQueue<Packet> messageQueueLinkedBlockingQueue;
	private boolean foregroundExpanded = true;
	public String currentToken = null;
	public String currentDeviceId = null;
	public MessageListAdapter mailboxAdapter;
	private long lastAlertTime;
	private long lastSendTime;
	public Hashtable<String, GroupListAdapter.GroupViewHolder> pendingNotices;
	private boolean busy;
	private ArrayList<SortKey> listeners;
	private RangeFinderConnection rangeFinderConnection;
	private int currentState;
	private Hashtable<String, DBRecord> pendingAttachments;
	double downloadedTiles;
	private Hashtable<String, DBRecord> channelCache;
	private DatagramSocket controlSocket;
	private CopyOnWriteArrayList<MapMarker> listeners2;
	private Set<SessionEntry> activeSet;
	private ArrayList<StateEntry> pendingCalls;
	private Hashtable<String, ConferenceAlertTask.ConferenceAlertState> cachedEntries;
	private boolean isPaused;
	private Queue<Intent> intentQueue;
	private AppConstants.EncodingMode encodingMode;
	private boolean isLocked;
	private ImageView avatarView;
	private DxLog dxLog;
	private UserLog userLog;
	private Set<String> groupNames;
	private ChatManager chatManager;
	public TextView statusLabel;
	private DrawingSegmentQueue drawingQueue;
	private TruncatedText2 ioHandler;
	private FileTransferQueue fileTransferQueue;
	private FileTransferQueue mailboxQueue;
	private DrawingSegmentMessage paletteDrawing;
	private long randomSeed;
	private FreeTextMessageList freeTextMessages;
	private FreeTextMessageList dataStoreFreeTextMessageList;
	private SegmentList statusMessages;
	private int lastStatus;
	private AppConstants.SourceStatus serverConfigSourceStatus;
	private VoiceCallController.ActiveMode activeMode;
	private long idleTime;
	private int retryLimit;
	private CryptoManager cryptoManager;
	private boolean isMapReady;
	private long idleTime2;
	private boolean isConnecting;
	private int callCount;
	private MbTilesHelper mbTilesHelper;
	private boolean isDisplayed;
	private HashMap<String, Context> contextMap;
	private int audioMode;
	private ArrayList<SessionEntry> receivedMessages;
	private int connectionState;
	private OutgoingMessage outgoingMessage;
	public boolean appVisible = true;
	private int bufferIndex;
	private Thread captureThread;
	int downloadAttempts;
    private ProgressDialog archiveProgressDialog;
    private double currentRange;
    private CopyOnWriteArrayList<MapMarker> pendingItemsCopyOnWriteArrayList = new CopyOnWriteArrayList<MapMarker>();
    private ImageView signalImage;
    private boolean paused;
    private boolean micEnabled;
    private String currentCallSign = "";
    public int statusCode = 0;
    private String lastAddress = null;
    private int errorCode;
    public boolean tracksChanged;
    private Set<String> ignoredNames;
    private HashMap<String, JSONObject> cachedJson;
  private ArrayList<SortKey> liveStreams = new ArrayList<SortKey>();
  private Hashtable<String, DBRecord> channelGroups;
  private DatagramSocket audioSocket;
  public int lastConnectionCode;
  private double lastDistance;
  ServerSocket serverSocket;
  ArrayList<String> availableContacts = new ArrayList<String>();
  public MumbleSettings mumbleSettings;
  private int pttShape;
  public LoudtalksClient loudtalksClient;
  public String serverAddress = null;
  public String currentGroup = null;
  public String mumblePort = null;
  public String mumbleKey = null;
  String targetHost;
  private ArrayList<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
  private String preferredChannel;
  private boolean pttDisabled;
  long heartbeatTime;
    private boolean inBackground;
    /**
     * One flag governs the record, data and send threads together. Setting it false ends all three
     * loops, and each start method sets it back to true.
     */
    public boolean audioRunning;
    private Hashtable<String, DBRecord> map;
    private AppRegistry registry;
    private StreetViewFactory streetViewFactory;
    TextView subtitleView;
    private boolean uiVisible;
    private QuickActionsPagerAdapter quickActionsPagerAdapter;
    private boolean tracking;
    private Set<String> activeUsers;
    Toolbar topToolbar;
    private String currentTitle;
    private HomeState homeState;
    private AppRegistry.Entry registryEntry;
    private boolean registered;
    private AlertDialog progressDialogAlertDialog;
    private NetworkClient networkClient;
    private String lastServer;
    boolean connecting;
    private String lastCommand = null;
    private String lastReply = null;
    public Set<String> subscribedChannelsSet;
    String radioHost;
    private Thread dataThread;
    public boolean nameChanged;
    public boolean foreground;
    public boolean servicesStarted;
    private String sessionId;
    private long lastSeen;
    private boolean autoConnect;
    private boolean alarmActive;
    private int selectedIndex;
    boolean fullScreen;
    private long maxFileSize;
    private long transferredBytes;
    private long lastRefresh2;
    private ArrayList<String> history;
    private MapSettings mapSettings = new MapSettings() {
        public boolean isEnabled() { return getConfig().isOfflineMode(); }
        public boolean isRestricted() { return getConfig().isLoginRequired(); }
        public boolean isAirplaneMode() { return Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1; }
        public boolean isConfigured() { return getConfig().hasHosts(); }
        public boolean isReady() { return LifeRingApplication.this.isReady(); }
        public boolean isSuspended() { return isTrackingPaused(); }
    };
    private boolean useMilSymbols;
    private boolean isFirstLaunch = false;
    private String baseUrl;
	private NetInfoBook netInfoBook;
	// HMAC key used to sign stream tokens
	private String streamTokenSecret = null;
	private String storeTag;
	private MapDataManager mapDataManager;
	
	private BuildInfo buildInfo;
		
	private MediaPlayer audioPlayer;

    private Socket clientSocket;

    boolean ready;

    private int status;

    public boolean streamsChanged;

    public boolean isRefreshing;

    int deviceUpdateCount;
    private boolean[] tileSourceFlags;
    private ServerDefinitionStore serverDefinitionStore;
    public int retryCount3;
    private String group;
    private boolean isLoggedIn;
	private boolean[] optionFlags;
	private Socket tcpSocket;
	private boolean validateCall = true;
	public int currentIndex;
	private ServerSocket serverSocket2;
	private long lastTimestamp;
	private String streamServer;
	private boolean transmitting;
	public int frameCount2;
	private int levelBase;
	String audioFormat;
    private WebView mainWebView;
    Bitmap photoBitmap;
    private boolean inCall2 = false;
    public int displayWidth;
    public int displayHeight;
    public boolean voiceEnabled;
    private int ringCount;
    boolean debugToasts;
    private boolean primary;
    private boolean vibrating;
    private int stage;
    boolean running;
    private Whiteboard.DrawingState drawingState;
    public boolean syncing;
    private int baseWidth;
    public boolean mapNeedsRefresh;
	private boolean hasForegroundService;


    public LifeRingApplication() {
        new ArrayList<>();
        retryCount = 0;
        attemptCount = 0;
        lastMessageCode = 0;
        lastSeverity = 0;
        floatingPttButton = null;
        debugLogging = false;
        nativeSessionState = new NativeSessionState();
        errorRetryCounter = 0;
        errorGiveupCounter = 0;
        drawableCache = new Hashtable<String, Drawable>();
        allowedNames = new HashSet<String>();
        blockedUsers = new HashSet<String>();
        audioRecord = null;
        recordBufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        playBufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        frameSamples = 1280;
        bytesPerSample = 2;
        maxAudioBytes = 50000;
        recordBuffer = new byte[frameSamples * bytesPerSample];
        recordThread = null;
        playbackThread = null;
        encodeThread = null;
        playbackBuffer = new byte[frameSamples * bytesPerSample];
        audioFileName = null;
        streamBuffer = new byte[16384];
        streamThread = null;
        packetBuffer = new byte[136];
        packetThread = null;
        audioQueue = new ArrayList<ByteBuffer>();
        counter = 0;
        timerHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int what = msg.what;
                // 0 connects the range finder, 1 stops it, 2500 polls it; the other codes are
                // periodic timers whose code is also their repeat period in milliseconds
                boolean handled = what == 250 || what == 1000 || what == 2000 || what == 10000 || what == 30000
                        || what == 60000 || what == 120000;
                long period = 0L;
                switch (what) {
                    case 0: {
                        if (getRangeFinderConnection() == null) {
                            setRangeFinderConnection(new RangeFinderConnection());
                        }
                        BluetoothSocket socket = bluetoothSocket;
                        if (socket != null && socket.isConnected()) {
                            getDataManager().log('N', logTag, "Range Finder already connected");
                            setRangeFinderConnected(true);
                            LifeRingApplication.this.timerHandler.sendEmptyMessageDelayed(2500, 1000L);
                        } else if ((bluetoothSocket = getRangeFinderConnection().connectAsClient()) != null
                                || (bluetoothSocket = getRangeFinderConnection().acceptConnection()) != null) {
                            LifeRingApplication.this.timerHandler.sendEmptyMessageDelayed(2500, 100L);
                            setRangeFinderConnected(true);
                        } else if (!shouldStopRangeFinder()) {
                            if (getConfig().isLogEnabled(AppConstants.LogLevel2.DEBUG)) {
                                getDataManager().log('N', logTag, "Range Finder retrying connection");
                            }
                            LifeRingApplication.this.timerHandler.sendEmptyMessageDelayed(0, 11500L);
                        } else {
                            getDataManager().log('N', logTag, "RangeFinder exiting");
                            stopRangeFinder(false);
                            setRangeFinderConnected(false);
                        }
                        break;
                    }
                    case 1:
                        stopRangeFinder(true);
                        setRangeFinderConnected(false);
                        break;
                    case 250:
                        // the fastest tick (re)starts itself and any timer a screen has stopped:
                        // the emergency screen stops them all and posts this one
                        startTimers();
                        break;
                    case 1000:
                        period = 1000L;
                        break;
                    case 2000:
                        period = 2000L;
                        if (getConfig().isLogEnabled(AppConstants.LogLevel2.VERBOSE)) {
                            Logger2.debug(logTag, " 2 sec periodic [" + System.currentTimeMillis() + "]");
                        }
                        onTick2s();
                        break;
                    case 2500:
                        pollRangeFinder();
                        break;
                    case 10000:
                        period = 10000L;
                        onTick10s();
                        sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_REFRESH"));
                        break;
                    case 20000:
                        period = 20000L;
                        onTick20s();
                        break;
                    case 30000:
                        period = 30000L;
                        onTick30s();
                        break;
                    case 60000:
                        period = 60000L;
                        break;
                    case 120000:
                        period = 120000L;
                        onTick120s();
                        break;
                    default:
                        break;
                }
                if (period >= 250L) {
                    LifeRingApplication.this.timerHandler.sendEmptyMessageDelayed(what, period);
                }
                return handled;
            }
        });
        mainHandler = timerHandler;
        recordingEnabled = false;
        playbackEnabled = false;
        streamingEnabled = false;
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        displayMode = 0;
        callActive = false;
        connectTask = null;
        fileLoadTask = null;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                AgisMumbleService jumbleService =
                        (AgisMumbleService) ((JumbleService.JumbleBinder) service).getService();
                MumbleServiceBridge listener;
                synchronized (lock) {
                    mumbleService = jumbleService;
                    binding = false;
                    bound = true;
                    listener = callListener;
                }
                if (listener != null) {
                    listener.bindService2(jumbleService);
                }
                releaseVoiceCall();
                try {
                    jumbleService.registerObserver(jumbleObserver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                MumbleServiceBridge listener;
                synchronized (lock) {
                    listener = callListener;
                    mumbleService = null;
                    binding = false;
                    bound = false;
                }
                setServiceConnected(false);
                if (listener != null) {
                    listener.bindService2((AgisMumbleService) null);
                }
                processPendingItems();
            }
        };
        jumbleObserver = new JumbleObserver()
        {
            @Override
            public void onConnected() {
                sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_SUPPORT_INV"));
                if (getConfig().getVoiceBackend() == AppConstants.VoiceBackend.MUMBLE)
                {
                    startListener();
                    // A new Mumble session needs a new HELLO; the PTT group's channel is joined.
                    VoiceCallSession session = getVoiceCallSession();
                    if (session != null) session.refreshConnection();
                    refreshPttGroup();
                    AppPreferences.getInstance().setConnected(true);
                    if ( mapController!= null &&
                            !(getConfig().getFlavor() == AppConstants.AppFlavor.DISTRESS &&
                                    getConfig().getUserRole() == AppConstants.UserRole.LITE) )
                    {
                        mapController.updateObject(AppPreferences.getInstance());

                    }
                } else if (getConfig().getVoiceBackend() == AppConstants.VoiceBackend.NONE) {
                    AppPreferences.getInstance().setConnected(false);
                    if ( mapController!= null &&
                            !(getConfig().getFlavor() == AppConstants.AppFlavor.DISTRESS &&
                                    getConfig().getUserRole() == AppConstants.UserRole.LITE))
                    {
                        mapController.updateObject(AppPreferences.getInstance());
                        mumbleService.disconnect();
                    }
                }
            }

            @Override
            public void onConnecting() {
            }

            @Override
            public void onDisconnected(JumbleException e) {

                sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_SUPPORT_INV"));
                if (!(getConfig().getVoiceBackend() == AppConstants.VoiceBackend.MUMBLE))
                {
                    return;
                }

                // stand-in for the local user so the talk state is refreshed after disconnecting
                IUser u =  new IUser() {
                    @Override
                    public Channel getChannel() {

                        return null;
                    }

                    @Override
                    public int getSession() {
                        return 0;
                    }

                    @Override
                    public String getName() {
                        return AppPreferences.getInstance().getUserSettings().getName();
                    }

                    @Override
                    public int getUserId() {
                        return 0;
                    }

                    public String getHash() {
                        return null;
                    }

                    public String getComment() {
                        return null;
                    }

                    public byte[] getCommentHash() {
                        return new byte[0];
                    }

                    @Override
                    public byte[] getTexture() {
                        return new byte[0];
                    }

                    @Override
                    public byte[] getTextureHash() {
                        return new byte[0];
                    }

                    @Override
                    public boolean isSuppressed() {
                        return false;
                    }

                    @Override
                    public boolean isMuted() {
                        return false;
                    }

                    @Override
                    public boolean isSelfMuted() {
                        return false;
                    }

                    @Override
                    public boolean isDeafened() {
                        return false;
                    }

                    @Override
                    public boolean isSelfDeafened() {
                        return false;
                    }

                    public boolean isRecording() {
                        return false;
                    }

                    public boolean isPrioritySpeaker() {
                        return false;
                    }

                    @Override
                    public TalkState getTalkState() {
                        return null;
                    }

                    public boolean isLocalMuted() {
                        return false;
                    }

                    public boolean isLocalIgnored() {
                        return false;
                    }

                    public void setLocalMuted(boolean b) {

                    }

                    public void setLocalIgnored(boolean b) {

                    }
                };
                updateUserTalkState(u);

            }

            public void onTLSHandshakeFailed(final X509Certificate[] chain) {

                final Server server = getMumbleConnection().getTargetServer();
                final X509Certificate cert;
                String fingerprint = "";
                try {
                    CertificateFactory.getInstance("X.509");
                    cert = chain[0];
                    try {
                        fingerprint = toHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                } catch (CertificateException e) {
                    e.printStackTrace();
                    return;
                }

                // store the server's certificate and reconnect, once the user accepts its fingerprint
                Activity activity = getCurrentActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(server.getHost())
                        .setMessage("Trust this voice server certificate?\nSHA-1: " + fingerprint)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                try {
                    String host = server.getHost();
                    KeyStore ks = KeyStoreHelper.loadKeyStore(LifeRingApplication.this);
                    ks.setCertificateEntry(host, cert);
                    KeyStoreHelper.saveKeyStore(LifeRingApplication.this, ks);
                    connectTask = new ConnectTask(LifeRingApplication.this, serverStore);
                    connectTask.execute(new Server[]{getServerConfig()});
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LifeRingApplication.this, "Add Failed", Toast.LENGTH_LONG).show();
                }
                    }
                }).show();

            }

            @Override
            public void onPermissionDenied(String reason) {
                reason.equals("Permission denied.");
            }

            @Override
            public void onUserConnected(IUser user) {
                updateUserTalkState(user);

            }

            @Override
            public void onUserJoinedChannel(IUser user, IChannel newChannel,
                    IChannel oldChannel) {
                updateUserTalkState(user);

            }

            @Override
            public void onUserRemoved(IUser user, String reason) {
                updateUserTalkState(user);
            }

            @Override
            public void onUserStateUpdated(IUser user) {
                updateUserTalkState(user);

            }

            @Override
            public void onUserTalkStateUpdated(IUser user) {
            }

        };
        channelName = "Root";
        channelSet = false;
        activeGroup = "UNKNOWN";
        pendingNames = new HashSet<String>();
        new Hashtable<>();
        lastMapState = false;
        updateCounter = 0;
        serviceFailureCount = 0;
        callStateHolder = FeatureGate.unrestrictedGate();
        launchIntent = null;
        retryCount2 = 0;
        lastRefresh = 0L;
        endTimeMillis = 0L;
        isConnected = false;
        nameMap = new Hashtable<String, String>();
        linkByText = new Hashtable<String, String>();
        currentText = "";
        inCall = false;
        codeNames = new Hashtable<Integer, String>();
        alarmPlaying = false;
        broadcastCallback = "";
        idMask = 524287L;
        listenerThread = null;
        pollCount = 0;
        started = false;
        barred = false;
        lastTickTime = 0L;
        isLinked = false;
        knownIds = new HashSet<String>();
        ignoredNames = new HashSet<>();
        jsonCache = new HashMap<String, JSONObject>();
        lastSyncTime = 0L;
        lastPollTime = 0L;
        instance = this;
    }


    private String describeShipType(int code) {
        switch (code) {
            case 11: return "Carrying DG,HS or MP(A)";
            case 12: return "Carrying DG,HS or MP(B)";
            case 13: return "Carrying DG,HS or MP(C)";
            case 14: return "Carrying DG,HS or MP(D)";
            case 20: case 25: case 26: case 27: case 28: case 29: return "WIG";
            case 21: return "WIG Carrying DG,HS or MP(A)";
            case 22: return "WIG Carrying DG,HS or MP(B)";
            case 23: return "WIG Carrying DG,HS or MP(C)";
            case 24: return "WIG Carrying DG,HS or MP(D)";
            case 30: return "Fishing";
            case 31: return "Towing";
            case 32: return "Length of tow exceeeds 200M or breadth exceeds 25M";
            case 33: return "Engaged in dreading or underwater operations";
            case 34: return "Engaged in diving operations";
            case 35: return "Engaged in military operations";
            case 36: return "Sailing";
            case 37: return "Pleasure Craft";
            case 40: case 45: case 46: case 47: case 48: case 49: return "HSC";
            case 41: return "HSC Carrying DG,HS or MP(A)";
            case 42: return "HSC Carrying DG,HS or MP(B)";
            case 43: return "HSC Carrying DG,HS or MP(C)";
            case 44: return "HSC Carrying DG,HS or MP(D)";
            case 50: return "Pilot vessel";
            case 51: return "Search and rescue vessel";
            case 52: return "Tugs";
            case 53: return "Port tenders";
            case 54: return "Vessel with anti_pollution facilities";
            case 55: return "Law Enforcement Vessels";
            case 58: return "Medical Transport";
            case 59: return "Mob-83";
            case 60: case 65: case 66: case 67: case 68: case 69: return "Passenger Ship";
            case 61: return "Passenger Ship Carrying DG,HS or MP(A)";
            case 62: return "Passenger Ship Carrying DG,HS or MP(B)";
            case 63: return "Passenger Ship Carrying DG,HS or MP(C)";
            case 64: return "Passenger Ship Carrying DG,HS or MP(D)";
            case 70: case 75: case 76: case 77: case 78: case 79: return "Cargo Ship";
            case 71: return "Cargo Ship Carrying DG,HS or MP(A)";
            case 72: return "Cargo Ship Carrying DG,HS or MP(B)";
            case 73: return "Cargo Ship Carrying DG,HS or MP(C)";
            case 74: return "Cargo Ship Carrying DG,HS or MP(D)";
            case 80: case 85: case 86: case 87: case 88: case 89: return "Tanker";
            case 81: return "Tanker Carrying DG,HS or MP(A)";
            case 82: return "Tanker Carrying DG,HS or MP(B)";
            case 83: return "Tanker Carrying DG,HS or MP(C)";
            case 84: return "Tanker Carrying DG,HS or MP(D)";
            case 91: return "Carrying DG,HS or MP(A)";
            case 92: return "Carrying DG,HS or MP(B)";
            case 93: return "Carrying DG,HS or MP(C)";
            case 94: return "Carrying DG,HS or MP(D)";
            default: return "Type " + code;
        }
    }


    private void clearState() {
        updateServiceState(false);
    }


    private AppConstants.MediaType toMediaType(int type)
    {
        switch(type)
        {
            case 12:
                return AppConstants.MediaType.PHOTO;
            case 15:
                return AppConstants.MediaType.AUDIO;
            case 16:
                return AppConstants.MediaType.VIDEO;
            default:
                return AppConstants.MediaType.GENERAL;

        }
    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
    }


    @Override
    public void onCreate() {
        super.onCreate();
        initFields();
        registerReceiver(new FileTransferQueue.Receiver(), FileTransferQueue.createIntentFilter());
        // The link's restart (MessageProcessor.restartService) asks for the link service again.
        registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startLongRunningService();
            }
        }, new android.content.IntentFilter("com.lornevex.android.private.START_LONG_RUNNING_SERVICE"));
        // Runs before the logger, bootstrap and voice call objects below are created.
        currentCallStateHolder();

        new Logger2();
        // Bootstraps the configuration (licence, config files, groups) before anything reads it.
        getConfig();
        startSatelliteTracker();
        loadFonts();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        this.foregroundTracker = new ForegroundTracker();
        // The tracker is registered for lifecycle callbacks before the call state monitor gets it,
        // so the monitor sees activity changes from the first activity onward.
        registerActivityLifecycleCallbacks(this.foregroundTracker);
        this.callCuePlayer = new com.lornevex.android.apps.lifering.voicecall.CallCuePlayer(this);
        this.callNotifier = new com.lornevex.android.apps.lifering.voicecall.VoiceCallNotifier(this, this.foregroundTracker);
        this.callNotifier.setListener(new com.lornevex.android.apps.lifering.voicecall.VoiceCallNotifier.CallUpdateListener() {
            @Override
            public void onCallUpdated(com.lornevex.android.apps.lifering.voicecall.VoiceCallState call) {
                LifeRingApplication.this.onCallStateChanged(call);
            }
        });

        // If the package lookup throws, a fixed debug version string is stored instead.
        try {
            appVersion.setVersionString(getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName);
        } catch (Exception e) {
            appVersion.setVersionString("5.00001 Dbg");
        }


        // Voice state is reset before the connection, storage and track managers are built.
        resetVoiceState();
        messageProcessor = new MessageProcessor();
        mapRequestManager = new MapRequestManager();
        sessionManager = SessionManager.getInstance();
        appPreferences = AppPreferences.getInstance();

        this.mediaTrigger = 1;

        this.buttonFadeHandler = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // An existing SessionManager is kept; one is only created when none is set.
        if (this.sessionManager == null) {
            this.sessionManager = SessionManager.getInstance();
        }

        this.isRunning = false;

        // A voice session is started at launch only when a server host is configured.
        if (hasServerHost()) {
            startVoiceSession();
        }
        startTimers();

    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The trim level is forwarded to Rock connect only when a config exists and Rock connect
        // is enabled.
        if (getConfig() != null && getConfig().isRockConnectEnabled()) {
            R7DeviceManager.getInstance().disconnectOnThreshold(level);
        }
    }




    public void setPrimaryIndex(int primaryIndex) {
        this.primaryIndex = primaryIndex;
    }


    public void setPttReady(boolean ready) {
        this.pttReady = ready;
    }


    /**
     * Expects text of the form "<share prefix> <lat label><lat> <lon label><lon>", split on single
     * spaces. Returns true only when the map was centred.
     */
    public boolean showSharedLocation(String text) {
        try {
            double latitude;
            double longitude;
            if (text != null
                    && (text.startsWith(getString(R.string.share_user))
                    || text.startsWith(getString(R.string.share_track))
                    || text.startsWith(getString(R.string.share_marker))
                    || text.startsWith(getString(R.string.share_report)))) {
                String[] parts = text.split(" ");
                String latPrefix = getString(R.string.lat_colon);
                String lonPrefix = getString(R.string.lon_colon);
                latitude = Double.parseDouble(parts[1].substring(parts[1].indexOf(latPrefix) + latPrefix.length()));
                longitude = Double.parseDouble(parts[2].substring(parts[2].indexOf(lonPrefix) + lonPrefix.length()));
            } else {
                latitude = 0.0;
                longitude = 0.0;
            }
            // A coordinate of exactly 0.0 on either axis is treated as no location, so nothing is
            // centred and false is returned. A parse failure also ends in false.
            if (latitude != 0.0 && longitude != 0.0) {
                getMapController().centerOn(latitude, longitude);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public int getConnectionMode() {
        return connectionMode;
    }


    /**
     * The fix source takes precedence over the motion state: 'D' for dead reckoning, 'N' for
     * network, 'G' for stationary, coast or sync, and a space otherwise.
     */
    public char trackCodeForMode() {
        char speedCode = ' ';
        if (LifeRingApplication.app().getLocationSource() == AppConstants.LocationSource.DEADRECKONING) {
            speedCode = 'D';
        } else if (LifeRingApplication.app().getLocationSource() == AppConstants.LocationSource.NETWORK) {
            speedCode = 'N';
        } else if (LifeRingApplication.app().getMotionState() == AppConstants.SourceStatus.STATIONARY || LifeRingApplication.app().getMotionState() == AppConstants.SourceStatus.COAST || LifeRingApplication.app().getMotionState() == AppConstants.SourceStatus.SYNC) {
            speedCode = 'G';
        }
        return speedCode;
    }






    public boolean isLargeScreen() {
        // The low four bits of screenLayout hold the screen size class.
        int sizeClass = getResources().getConfiguration().screenLayout & 0xf;
        // 4 is the extra large and 3 the large screen size class
        return sizeClass == 4 || sizeClass == 3;
    }




    public void setSecondaryIndex(int secondaryIndex) {
        this.secondaryIndex = secondaryIndex;
    }




    public void setServerWatch(boolean toggle) {
        this.stopped = toggle;
    }


    public int getDisplayMode() {
        return displayMode;
    }


    public AppConstants.SourceStatus getMotionState() {
        return motionState;
    }




    public File getStorageDirectory() {

        return storageDirectory;
    }


    public boolean isUkrainianLocale() {
        return Locale.getDefault().getLanguage().equals(new Locale("uk").getLanguage());
    }




    public void setMapOrientation(int orientation) {
        getConfig().setMapOrientation(orientation);
        int current = getConfig().getMapOrientation();
        String proc;
        // The value read back from the config is used, so the broadcast matches what was stored.
        // Values outside 0 to 3 send no broadcast.
        switch (current) {
            case 0:
                proc = "MAPS_NORTH_UP";
                break;
            case 1:
                proc = "MAPS_COMPASS_NORTH_UP";
                break;
            case 2:
                proc = "MAPS_COMPASS_PHONE";
                break;
            case 3:
                proc = "MAPS_HEADING_UP";
                break;
            default:
                proc = null;
                break;
        }
        if (proc != null) {
            Intent intent = new Intent("com.lornevex.android.private.ACTION_BUTTON_PRESS");
            intent.putExtra("proc", proc);
            sendBroadcast(intent);
        }
        if (getMapController() != null) {
            getMapController().refreshOrientation();
        }
    }




    public void setOnline(boolean online) {
        isOnline = online;
    }


    /**
     * Priority is the host override, then the configured server URL, then host plus port. The port
     * is offset by 8: host "h" with port 100 gives "h:108". A port of 0 or less returns the bare
     * host, which may itself be null or empty.
     */
    public String getServerAddress() {
        String override = hostOverride;
        if (override != null && override.length() > 0) {
            return hostOverride;
        }
        String url = getConfig().getServerUrl();
        if (url != null && url.length() > 0) {
            return url;
        }
        String host = getConfig().getHost();
        if (host != null && host.length() > 0) {
            int port = getConfig().getPort();
            if (port > 0) {
                port += 8;
                host = host + ":" + port;
            }
        }
        return host;
    }


    public AlertDialog getCurrentDialog() {
        return currentDialog;
    }




    public ImageView getAvatarImage() {
        return avatarImage;
    }


    public boolean isPhoneBusy() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Ringing and off-hook both count as busy.
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }


    /**
     * When recording is blocked, the flag is cleared and a sync is requested even with an empty
     * call queue. In that case the queue is not read, so isLinkedBlocked is left as it is.
     */
    public void checkCallState() {
        int i = 0;
        if (!isRecordingBlocked) {
            i = app().getCallQueue().size();
            if (i <= 0) {
                return;
            }
        }
        if (isRecordingBlocked) {
            isRecordingBlocked = false;
        }
        if (i > 0) {
            isLinkedBlocked = false;
        }
        isSyncPending = true;
    }


    public void setCallStep(int step) {
        this.currentStep = step;
    }


    public void setSecondary(boolean isOnlineSecondary) {
        this.isOnlineSecondary = isOnlineSecondary;
    }


    /**
     * A null key is always available. A stored entitlement key that differs from the current call
     * sign forces the entitlements to reload before the check.
     */
    public boolean isFeatureAvailable(String key) {
        String ck = entitlementKey;
        if (ck != null && !ck.equals(currentCallSign())) {
            callStateHolder = currentCallStateHolder();
            entitlementKey = null;
        }

        boolean valid = key == null || (callStateHolder.isAccessible() && callStateHolder.isFeatureAvailable(key));
        return valid;
    }

    public void refreshEntitlementKey() {
        entitlementKey = currentCallSign();
    }


    public BottomSheetController getBottomSheet() {
        return bottomSheetController;
    }


    public GroupBook getGroupBook() {
        return LocationInit.getGroupBook();
    }

    /**
     * Every name, including the last, is followed by "!@~". ["A","B"] gives "A!@~B!@~", and an
     * empty list gives "".
     */
    public String getEncodedNames() {
        ArrayList<String> list = getGroupBook().getGroupNames(true);
        StringBuilder builder = new StringBuilder();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            builder.append((String) iterator.next() + "!@~");
        }
        builder.toString();
        return builder.toString();
    }




    public OpenStreetMapView getMapView() {
        return mapView;
    }




    public void stopSomething() {
    }


    public void setMode(int mode) {
        this.mode = mode;
    }


    void installPackage(String AppPath) {
        File toInstall = new File(AppPath);
        if (toInstall.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri path = openFile(getApplicationContext(), toInstall);
            intent.setDataAndType(path, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the activity is started from the application context. The
            // read grant lets the installer open the file URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                getApplicationContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Log.e("TAG", "Error in opening the file!");
            }
        }
        else {
            Toast.makeText(getApplicationContext(),"installing",Toast.LENGTH_LONG).show();
        }


    }


    public void clearCounters(TrackFile contact) {
        contact.getStatistics().setUnread(false);
        // The unseen count is cleared only when alert settings are enabled; the unread count
        // always is.
        if (getInstance().getConfig().getVoiceAlertEnabled()) {
            contact.setNewMessage(false);
        }
    }

    public void setDistressActive(boolean isActive) {
        distressActive = isActive;
    }

	/**
	 * After 3 seconds, if the pending queue is empty, sends the distress cancel report,
	 * resets the distress state and stops the distress timers.
	 */
	private void scheduleDistressClear() {
		// Handler() binds to the calling thread's looper, so this must be called on a looper
		// thread. If the pending queue is not empty after 3 seconds, nothing is cleared and no
		// retry is scheduled.
		new Handler().postDelayed(new Runnable() {
    		@Override
    		public void run() {
    	    	 if(DBLocal.isPendingQueueEmpty()) {
    	    		 getInstance().getMessageProcessor().sendPositionReport('X');
    	    		 setDistressActive(false);
    	    		 getInstance().getMessageProcessor().setLastMessageTime(0L);
    	    		 sendBroadcast(new Intent("DISTRESS_STOP_TIMERS"));
    	    	 }
    		 }
		}, 3000L);
	}








    public OpenStreetMapView getMapView2() {
        return mapView2;
    }


    public void refreshPttGroup() {

        // The preference is upper-cased before matching, so channel names are compared against the
        // upper-case form.
        String newPttGroup = PreferenceManager.getDefaultSharedPreferences(this).
                getString("ptt_group", LifeRingApplication.app().getDefaultPttGroup()).toUpperCase();

        try {
            // An empty group name joins channel 0.
            if (newPttGroup.equals("")) {
                getMumbleService().joinChannel(0);
            } else {
                getMumbleService().getModelChannels();
                // Every channel whose name matches exactly is joined.
                for (Map.Entry<Integer, Channel> channel : getMumbleService().getModelChannels().entrySet()) {
                    if (channel.getValue().getName().equals(newPttGroup)) {
                        getMumbleService().joinChannel(channel.getValue().getId());
                    }
                }
                int parentChannelId = getMumbleService().getChannel(0).getId();

                getMumbleService().createChannel(parentChannelId, newPttGroup,
                        "", 0, false);
            }
        } catch (Exception e) {
            // On any failure above, the app still tries to create the group channel under channel
            // 0's id. A second failure is only printed.
            try {
                int parentChannelId = getMumbleService().getChannel(0).getId();

                getMumbleService().createChannel(parentChannelId, newPttGroup,
                        "", 0, false);
            }  catch (Exception e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
        }

    }


    public void flushTrackUpdates() {
        // The track message counter is shared and static; it is reset only after a display sync
        // has been requested.
        if (SessionManager.trackMsgCount > 0) {
            this.isSyncPending = true;
            if (getConfig().isLogEnabled(AppConstants.LogLevel2.VERBOSE)) {
                Logger2.debug(this.logTag, "       ********** Updating display - Number of trackMsgs = " + SessionManager.trackMsgCount);
            }
            SessionManager.trackMsgCount = 0;
        }
    }


    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }


    public void setLinkedFlag(boolean flag) {
        enabled = flag;
    }









    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }


    public Bitmap getBitmap() {
        return bitmap;
    }




    public void setActiveCallCount(int count) {
        this.activeCallCount = count;
    }


    public void setFlagNotify(boolean isPaused) {
        isPaused2 = isPaused;
        // Resuming (false) reloads the entitlements and clears the stored entitlement key.
        if (!isPaused) {
            callStateHolder = currentCallStateHolder();
            entitlementKey = null;
        }
    }




    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }


    public ArrayList<byte[]> getAudioChunks() {
        return audioChunks;
    }


    public ListView getListView() {
        return listView;
    }




	/**
	 * Page offsets 9 to 12 map to "1;" to "4;", so 11 gives "3;". Anything else returns null.
	 */
	private String toCommandCode(int pageOffset)
	{
		switch (pageOffset)
		{
		case 9:
			return "1;";
		case 10:
			return "2;";
		case 11:
			return "3;";
		case 12:
			return "4;";
		default:
			return null;
		}
	}


	/**
	 * The renderer refreshes only when clearSession reports true and a renderer exists.
	 */
	private void refreshStatus() {
		if (nativeSessionState.clearSession()) {
			final OpenLayerRenderer r = getOpenLayerRenderer();
			if (r != null) {
				r.refresh();
			}
		}
	}


	/**
	 * Format is ownerId|ownerType|label. The label is empty without current preferences or a
	 * record, so owner 42 of type 3 gives "42|3|".
	 */
	private String buildStatusSummary() {
		final StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(getConfig().getOwnerId()));
		sb.append("|");
		sb.append(getConfig().getUserRole());
		sb.append("|");
		sb.append(
				(AppPreferences.current() == null || AppPreferences.current().getRecord() == null)
						? ""
						: AppPreferences.current().getRecord().getLabel());
		return sb.toString();
	}


	/**
	 * Needs both the route store and a socket. The socket is set before the running flag and
	 * thread start.
	 */
	private void startRecordingSession()
	{
		if (getRangeFinderConnection() == null || deviceSocket == null)
			return;
		getRangeFinderConnection().setSocket(deviceSocket);
		getRangeFinderConnection().setRunning(true);
		getRangeFinderConnection().startThread();
	}


	/**
	 * Acts only when an alert is pending and the service is running and connected, or when the
	 * transport mode is UDP_RECEIVE. The listener thread starts only while client count is above
	 * zero and no thread exists yet. Any Throwable is swallowed.
	 */
	private void monitorServiceHealth() {
		try {
		if ((hasPendingAlert() && LongRunningService.isRunning() && LongRunningService.isConnected()) || (getConfig().getTransportMode().equals(AppConstants.NetworkRole.UDP_RECEIVE.name().trim())))
		{
			int i = LongRunningService.getClientCount();
			if (i > 0)
			{
				if (getConfig().isLevelEnabled(AppConstants.LogLevel2.DEBUG)) {
					try {
						Logger2.error(logTag, "Processing "+i+" msgs this second");
						LifeRingApplication lr = getInstance();
						UserLog buffer = lr.getDataManager();
						buffer.logEntryToLevel('N', logTag, "Processing "+i+" msgs this second", UserLog.LEVEL_TWO);
						// Reads back the last LEVEL_TWO entry, index count - 1, into debugLog.
						debugLog.append(buffer.getEntry(buffer.getCount(UserLog.LEVEL_TWO) - 1, UserLog.LEVEL_TWO).toText() + "\n");
					} catch (Exception ex) {

					}
				}
				if (this.listenerThread == null)
				{
					this.startListenerThread();
				}
			}
		}
		} catch (Throwable t) {

		}
	}


	private void processPendingItems()
	{
		if (getSessionManager() == null)
			return;
		Iterator<TrackFile> iterator = getSessionManager().all().iterator();
		while (iterator.hasNext())
			applyTrack((TrackFile)iterator.next());
	}


	private void flushAudioBuffer()
	{
		if (!this.floatingButtonEnabled || floatingPttButton == null)
			return;
		floatingPttButton.refreshState();
	}


	private void startLogLoadTask()
	{

		// Runs the load at most once while fileLoadTask stays set.
		if (this.fileLoadTask == null) {
			this.fileLoadTask = new MumbleFileTask(this) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					return;
				}
			};
			this.fileLoadTask.execute(new Void[0]);
		}
	}




	/**
	 * Light or compact themes use surface, text and accent colours. Otherwise the alternate
	 * surface, muted text and white at alpha 209 (about 82%) are used. A disabled toolbar dims to
	 * 0.76 and its icon to 0.66.
	 */
	private void applyToolbarStyle(boolean loginEnabled) {
		if (this.toolbar == null) {
			return;
		}

		ThemeSettings locationInit = ThemeSettings.from(this);
		boolean lightMode = locationInit.isLightTheme() || locationInit.isCompactTheme();
		int background = lightMode ? locationInit.surfaceColor : locationInit.surfaceColorAlt;
		int chrome = lightMode ? locationInit.textColor : locationInit.mutedTextColor;
		int subtitle = lightMode ? locationInit.accentColor : Color.argb(209, 255, 255, 255);

		GradientDrawable chromeBackground = new GradientDrawable();
		chromeBackground.setColor(background);
		chromeBackground.setCornerRadius(dpToPx(locationInit.isCompactTheme() ? 14f : 28f));
		// Stroke width never drops below 1 px on low-density screens.
		chromeBackground.setStroke(Math.max(1, Math.round(dpToPx(1f))), Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.toolbar.setBackground(chromeBackground);
		} else {
			this.toolbar.setBackgroundDrawable(chromeBackground);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.toolbar.setElevation(dpToPx(locationInit.isCompactTheme() ? 8f : 10f));
			this.toolbar.setTranslationZ(dpToPx(locationInit.isCompactTheme() ? 4f : 5f));
		}
		this.toolbar.setEnabled(loginEnabled);
		this.toolbar.setAlpha(loginEnabled ? 1f : 0.76f);

		ImageView icon = this.toolbar.findViewById(R.id.login_toolbar_icon);
		if (icon != null) {
			Drawable drawable = ContextCompat.getDrawable(
					this,
					R.drawable.lr_sign_in_account_check
			);
			if (drawable != null) {
				// Drawables loaded from one resource share state; mutate keeps this tint from
				// changing other users.
				drawable = drawable.mutate();
				drawable.setColorFilter(chrome, PorterDuff.Mode.SRC_IN);
				icon.setImageDrawable(drawable);
			}
			icon.setAlpha(loginEnabled ? 1f : 0.66f);
		}

		TextView title = this.toolbar.findViewById(R.id.login_toolbar_title);
		if (title != null) {
			title.setText(R.string.sign_in_title);
			title.setTextColor(chrome);
			// Compact themes take sizes from settings; others use 17sp title and 13sp subtitle.
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, locationInit.isCompactTheme() ? locationInit.titleSize : 17f);
			title.setTypeface(locationInit.isCompactTheme() ? locationInit.titleTypeface(this) : Typeface.create("sans-serif-medium", Typeface.NORMAL));
			title.setIncludeFontPadding(false);
		}

		TextView subtitleView = this.toolbar.findViewById(R.id.login_toolbar_subtitle);
		if (subtitleView != null) {
			subtitleView.setText(loginEnabled ? R.string.sign_in_subtitle : R.string.login_unavailable);
			subtitleView.setTextColor(subtitle);
			subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, locationInit.isCompactTheme() ? locationInit.subtitleSize : 13f);
			subtitleView.setTypeface(locationInit.isCompactTheme() ? locationInit.subtitleTypeface(this) : Typeface.create("sans-serif-medium", Typeface.NORMAL));
			subtitleView.setIncludeFontPadding(false);
		}
	}


    public void handleMenuKey(char key) {
    	// Menu keys are ignored while audio is blocked.
    	if (getInstance().isRecordingBlocked) return;
    				
		if (isInCall()) { // show the toolbar
			if (!toolbar.isShown()) {
				toolbar.setVisibility(View.VISIBLE);        					
			}                  				
			
			applyToolbarStyle(true);

			getConfig().getVoiceBackend();
		} else if (getRetryCount() != 0 && getRetryCount() != 2 &&
				(key == ' ' || key == 'A' || key == 'J')) {
			sendBroadcast(new Intent("RED_MENU_BAR"));
		} else {
			// A hidden toolbar ends here with no change. A shown one stops Mumble transmission
			// (only for 'S' or 'C' on Mumble) before being hidden.
			if (toolbar.isShown() && (key == 'S' || key == 'C')) {
				if (getConfig().getVoiceBackend() == AppConstants.VoiceBackend.MUMBLE) {
					try {
		    			if (mumbleService != null) {   				
		    				setMumbleTalking(false);
		    			}
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
			} else if (toolbar.isShown() && getConfig().getVoiceBackend() == AppConstants.VoiceBackend.MUMBLE) {
				try {
	    			if (mumbleService != null) {
	    				setMumbleTalking(false);     					
	    			}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				return;
			}

			toolbar.setVisibility(View.GONE);
		}
    }


	/**
	 * Modes 5 and 7 start the service unless it is already running and connected. Mode 3 and
	 * unlisted modes do nothing. Mode 1 acts only with a pending alert. Any exception is
	 * swallowed.
	 */
	void ensureServiceRunning(boolean strictMode) {
		try {
			int mode = getSyncMode();
			switch (mode) {
				case 3:
					break;
				case 5: {
					if (LongRunningService.isRunning() && LongRunningService.isConnected())
						break;
					// From Android 8 a background app must use startForegroundService to launch a
					// service.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService((new Intent(this.getContext(), LongRunningService.class)).setAction("STARTFOREGROUND_ACTION"));
					} else {
						startService((new Intent(this.getContext(), LongRunningService.class)).setAction("STARTFOREGROUND_ACTION"));
					}
					break;
				}
				case 1: {
					if (!hasPendingAlert())
						break;
					// This counts a failure rather than restarting. displayMode climbs 0 to 6 over
					// six hits, and the seventh hit resets it to 0 and requests close. Passing
					// strictMode=true ignores foreground activity.
					if (LongRunningService.isRunning() || LongRunningService.getReceivedCount() > 5 || ((!strictMode) && isForegroundActive()))
					{
						setAudioMode(1);
						setConnectionState(0);
						if (displayMode > 5)
						{
							displayMode = 0;
							LongRunningService.requestClose();
						} else {
							displayMode++;
						}
						Logger2.error(logTag,
								String.format("%s - Error - ongoing exceptions encountered in communications service...unable to continue %b %b %d", this.className, LongRunningService.isSocketOpen(), LongRunningService.isConnected(), getRetryCount()));
					}
					else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							startForegroundService((new Intent(this.getContext(), LongRunningService.class)).setAction("STARTFOREGROUND_ACTION"));
						} else {
							startService((new Intent(this.getContext(), LongRunningService.class)).setAction("STARTFOREGROUND_ACTION"));
						}
					}
					break;
				}
				case 7: {
					if (LongRunningService.isRunning() && LongRunningService.isConnected())
						break;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService((new Intent(this.getContext(), LongRunningService.class)).setAction("STARTFOREGROUND_ACTION"));
					} else {
						startService((new Intent(this.getContext(), LongRunningService.class)).setAction("STARTFOREGROUND_ACTION"));
					}
					break;
				}
			}
		} catch (Exception ex) {

		}
	}

    public void startLongRunningService() {
        try {
            // From API 26 a background start must go through startForegroundService, and the
            // service then has to call startForeground within a few seconds.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(new Intent(getContext(), LongRunningService.class).setAction("STARTFOREGROUND_ACTION"));
            } else {
                startService(new Intent(getContext(), LongRunningService.class).setAction("STARTFOREGROUND_ACTION"));
            }
            // lastSeen is updated only if starting the service did not throw.
            SessionManager.getOwnTrack().setUpdateTime(getInstance().currentTimeMillis());
        } catch (Exception e) {}
    }




	/**
	 * Returns null for null or empty input. Unmatched phrases go out unchanged as "proc" on
	 * ACTION_BUTTON_PRESS. Branches that return early replace the action or extras instead.
	 */
	private Intent buildCommandIntent(String cmdName)
	{
		String cmdNameLC;
		Intent intent = new Intent("com.lornevex.android.private.ACTION_BUTTON_PRESS");
		if ((cmdName != null) && (cmdName.length() != 0))
		{
			// Holds the spoken phrase as given, because cmdName is overwritten below.
			cmdNameLC = cmdName;
			if(cmdName.equals("zoom in")) {
				cmdName = "ZOOM_IN";
			} else if(cmdName.equals("zoom out")) {
				cmdName = "ZOOM_OUT";
			} else if(cmdName.equals("zoom center")) {
				cmdName = "HOME";
			} else if(cmdName.equals("pan left")) {
				// Pan directions: 1 up, 2 down, 3 left, 4 right.
				intent.setAction("com.lornevex.android.private.MAP_PAN");
				intent.putExtra("direction", 3);
				return intent;
			} else if(cmdName.equals("pan right")) {
				intent.setAction("com.lornevex.android.private.MAP_PAN");
				intent.putExtra("direction", 4);
				return intent;
			} else if(cmdName.equals("pan up")) {
				intent.setAction("com.lornevex.android.private.MAP_PAN");
				intent.putExtra("direction", 1);
				return intent;
			} else if(cmdName.equals("pan down")) {
				intent.setAction("com.lornevex.android.private.MAP_PAN");
				intent.putExtra("direction", 2);
				return intent;
			} else if(cmdName.equals("report emergency")) {
				cmdName = "com.lornevex.android.private.EMERGENCY_ME";
				intent.setAction(cmdName);
				return intent;
			} else if(cmdName.equals("wilco") || cmdName.equals("cantco") ||
										cmdName.equals("haveco") || cmdName.equals("acknowledge") ||
										cmdName.equals("start text") || cmdName.equals("okay") ||
										cmdName.equals("delete text") || cmdName.equals("cancel") ||
										cmdName.equals("start text") || cmdName.equals("okay") ||
										cmdName.equals("delete text") || cmdName.equals("cancel") ||
										cmdName.equals("start text") || cmdName.equals("cancel") ||
										cmdName.equals("okay") || cmdName.equals("delete text")) {
				// Acknowledgement and text phrases become the intent action itself, with no "proc"
				// extra.
				intent.setAction(cmdNameLC);
				return intent;
			} else if(cmdName.equals("toggle readout")) {
				// Readout also resets the command page to -1 before sending.
				CommandTable.currentPage = -1;
				cmdName = "READOUT_SCREEN";
			} else if(cmdName.equals("show chat")) {
				cmdName = "MSG_CHAT";
				intent.putExtra("proc", cmdName);
				intent.putExtra("goldeni", true);
				return intent;
			} else if(cmdName.equals("record audio")) {
				cmdName = "MIC";
				intent.putExtra("proc", cmdName);
				intent.putExtra("goldeni", true);
				return intent;
			} else if(cmdName.contains("create") && cmdName.contains("track")) {
				cmdName = "create !optional(friendly|hostile|unknown) track";
				intent.putExtra("proc", cmdName);
				intent.putExtra("cmd", cmdNameLC);
				return intent;
			} else if(cmdName.equals("hook me")) {
				intent.setAction("com.lornevex.android.private.ACTION_CENTER_TRACK");
				intent.putExtra("idx", AppPreferences.currentIndex());
				return intent;
			} else if(cmdName.startsWith("hook track")) {
				cmdName = "hook track";
				intent.putExtra("proc", cmdName);
				// The part after the 10-character prefix, trimmed; "hook track alpha 1" gives
				// "alpha 1".
				cmdName = cmdNameLC.substring(cmdName.length(), cmdNameLC.length()).trim();
				intent.putExtra("name", cmdName);
				return intent;
			} else if(cmdName.equals("exit lifering")) {
				intent.setAction("com.lornevex.android.private.SMS_SHUTDOWN");
				intent.putExtra("shutdown", true);
				return intent;
			} else if(cmdName.equals("internet maps")) {
				// The map branches dereference userInfo without a null check, so it must be set.
				// Name and path are cleared before switching.
				this.locationInit.resetMapState();
				this.locationInit.setMapName("");
				this.locationInit.setMapPath("");
				cmdName = "MAPS_IMAP";
			} else if(cmdName.equals("military maps")) {
				this.locationInit.resetMapState();
				this.locationInit.setMapName("");
				this.locationInit.setMapPath("");
				cmdName = "MAPS_MMAP";
			} else if(cmdName.equals("commercial maps")) {
				this.locationInit.resetMapState();
				this.locationInit.setMapName("");
				this.locationInit.setMapPath("");
				cmdName = "MAPS_CMAP";
			} else if(cmdName.equals("satellite maps")) {
				this.locationInit.resetMapState();
				this.locationInit.setMapName("");
				this.locationInit.setMapPath("");
				cmdName = "MAPS_IMAGE";
			} else if(cmdName.equals("stream video")) {
				cmdName = "TRACK_VAMP";
			}
			intent.putExtra("proc", cmdName);
			return intent;
		}
		return null;
	}


	// Accepts 1 to 19 UTF-8 bytes without spaces or control characters.
	private static boolean isValidIdentifier(String value)
	{
		// The limit counts UTF-8 bytes, so 7 characters of 3 bytes each (21 bytes) fail although
		// the string is short.
		if ((value == null) || (value.length() == 0) || (value.getBytes(StandardCharsets.UTF_8).length > 19))
			return false;
		int i = 0;
		while (i < value.length())
		{
			char ch = value.charAt(i);
			if ((ch <= 32) || (ch == 127))
				return false;
			i++;
		}
		return true;
	}


	/**
	 * Checks run in order and the first match wins, so "cancel_declined" gives "cancel". Null,
	 * empty or unrecognised text gives "teardown". Locale.US keeps lowercasing independent of the
	 * device language.
	 */
	private static String mapCallStatus(String status)
	{
		String s = status == null ? "" : status.toLowerCase(Locale.US);
		if (s.contains("answer") && !s.contains("no_answer"))
			return "answered_elsewhere";
		if (s.contains("timeout") || s.contains("expired") || s.contains("no_answer"))
			return "timeout";
		if (s.contains("cancel"))
			return "cancel";
		if (s.contains("declin"))
			return "decline";
		if (s.contains("active") || s.contains("accept") || s.contains("snapshot"))
			return "active";
		return "teardown";
	}


	private float dpToPx(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}


	/**
	 * Returns a prepared player, or null on any failure. Without attributes it defers to
	 * MediaPlayer.create on the application instance.
	 */
	private MediaPlayer createMediaPlayer(int resId, boolean useAttributes, int legacyAudioStreamType) {
		if (!useAttributes) {
			return MediaPlayer.create(instance, resId);
		}

		AssetFileDescriptor descriptor = null;
		MediaPlayer player = null;
		try {
			descriptor = instance.getResources().openRawResourceFd(resId);
			if (descriptor == null) {
				return null;
			}
			player = new MediaPlayer();
			// Attributes or stream type must be set before prepare. API 21+ uses
			// voice-communication speech, and older devices use the given legacy stream type.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
				attrBuilder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
				player.setAudioAttributes(attrBuilder.build());
			} else {
				player.setAudioStreamType(legacyAudioStreamType);
			}
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			player.prepare();
			return player;
		} catch (Exception err) {
			// A half-built player is released; the prepared one is handed to the caller.
			if (player != null) {
				try { player.release(); } catch (Exception ignored) {}
			}
			return null;
		} finally {
			// The player does not need the descriptor once setDataSource returns, so it is closed
			// on every path.
			if (descriptor != null) {
				try { descriptor.close(); } catch (Exception ignored) {}
			}
		}
	}




	/**
	 * One history store is kept per wire id. A repeat call with the same id reuses it even if type
	 * differs, and a new id replaces it. The lock stops two threads from building two stores.
	 */
	private CallHistoryStore getCallHistory(String type, String wireId) {
		synchronized (this.lock) {
			if (this.callHistoryStore != null && this.channel.equals(wireId)) {
				return this.callHistoryStore;
			}
			this.callHistoryStore = new CallHistoryStore(wireId, type,
					new FileHistoryStore(new File(this.getNoBackupFilesDir(), "voice-call-history")), new CallHistoryStore.Clock() {
				@Override
				public long currentTime() {
					return System.currentTimeMillis() / 1000L;
				}
			},
			new CallHistoryStore.LocalNumberSource() {
				@Override
				public String getLocalNumber() {
					return EndpointIdStore.randomToken();
				}
			}
			);
			this.channel = wireId;
			return this.callHistoryStore;
		}
	}


	// Records the new call state and hands a snapshot to every attached listener.
	private void publishCall(final VoiceCallState state) {
		final VoiceCallActivity activity;
		final VoiceCallDeck deck;
		final boolean expanded;
		final int deckHeight;
		final long sequence;
		// Every value used below is read under the lock and paired with its own sequence number.
		// The callbacks then run outside the lock, and the renderer can still order the snapshots.
		synchronized (lock) {
			if (state != null) {
				state.getCallId();
			}
			// A null state is registered as "ended".
			CallStateMachine.ExpandResult foreground = callStateMachine.registerEndpoint(
					state == null ? null : state.getCallId(),
					state == null ? "ended" : state.getState(),
					SystemClock.elapsedRealtime());
			foregroundExpanded = foreground.expanded;
			// The deck height is recorded only for a live call that is expanded; otherwise the
			// previous value stays.
			if (state != null && foreground.expanded) {
				lastSignal = counter;
			}

			voiceCallState = state;
			activity = voiceCallActivity;
			deck = voiceCallDeck;
			expanded = foregroundExpanded;
			deckHeight = lastSignal;
			sequence = ++sequenceNumber;
		}
		AgisMumbleService service = mumbleService;
		if (service != null) {
			service.onCallStateChanged(state);
		}
		Log.i(logTag, "VC_TRACE side=android phase=snapshot_publish callId="
				+ (state == null ? "" : state.getCallId())
				+ " state=" + (state == null ? "none" : state.getState())
				+ " direction=" + (state == null ? "none" : state.getDirection())
				+ " foregroundExpanded=" + expanded
				+ " foregroundDeckHeight=" + deckHeight
				+ " activityAttached=" + (activity != null)
				+ " deckAttached=" + (deck != null));
		CallCuePlayer cuePlayer = callCuePlayer;
		if (cuePlayer != null) {
			cuePlayer.onCallStateChanged(state);
		}
		if (activity != null) {
			// The activity and the deck are only touched on the main thread, and both are posted
			// the same state object.
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					activity.onCallUpdated(state);
				}
			});
		}
		if (deck != null) {
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					deck.bindCall(state);
				}
			});
		}
		sendVoiceSnapshot(state, expanded, deckHeight, sequence);
		// A busy call stays visible for 3 seconds and is then cleared.
		if (state != null && "busy".equals(state.getState())) {
			clearBusyCallAfterDelay(state.getCallId());
		}
	}


	private void sendVoiceSnapshot(VoiceCallState state, boolean expanded, int deckHeight, long sequence) {
		OpenLayerRenderer renderer = getRenderer();
		if (renderer != null) {
			renderer.sendVoiceCallSnapshot(state, expanded, deckHeight, sequence);
		}
	}


	/**
	 * True only for the Mumble backend with the service flag set. With positioned set, or no
	 * Jumble service yet, it starts at once. Otherwise it starts only if the service is not
	 * connected, connecting or reconnecting, so a live link is never started twice.
	 */
	static boolean canStartMumble(AppConstants.VoiceBackend backend, boolean service, JumbleService malformed, boolean positioned) {
		if (backend != AppConstants.VoiceBackend.MUMBLE || !service) {
			return false;
		}
		if (positioned || malformed == null) {
			return true;
		}
		JumbleService.ConnectionState state = malformed.getConnectionState();
		return state != JumbleService.ConnectionState.CONNECTED
				&& state != JumbleService.ConnectionState.CONNECTING
				&& !malformed.isReconnecting();
	}


	private void storeKeyValue(final UpperKey key, final String value) {
		AppPreferences preferences = this.getPreferences();
		preferences.putValue(key.getValue(), value);
	}




	private void clearBusyCallAfterDelay(final String callId) {
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean clear;
				// Clears only if the same call is still busy after the delay. A newer call, or any
				// state change in the meantime, is left alone.
				synchronized (lock) {
					clear = voiceCallState != null
							&& callId.equals(voiceCallState.getCallId())
							&& "busy".equals(voiceCallState.getState());
				}
				if (clear) {
					publishCall(null);
				}
			}
		}, 3000L);
	}


	/**
	 * Scale 1 walks whole rows, using margin as the row index. Any other scale splits a row into
	 * columns picked by rotation.
	 */
	private BoundingBoxE6 getBoundingBox(MapTileRequest tileInProgress) {
        double ne_lat, ne_lon, sw_lat, sw_lon;

        if(tileInProgress.getScale()==1) {

            sw_lon = MapRequestManager.tileToLongitude(tileInProgress.getTopLeft().x, tileInProgress.getZoom());
            sw_lat = MapRequestManager.tileToLatitude(tileInProgress.getTopLeft().y+(int)(tileInProgress.getLonSpan()*(tileInProgress.getMargin()-1)),tileInProgress.getZoom());
            LatLng southwest = new LatLng(sw_lat, sw_lon);

            ne_lon = MapRequestManager.tileToLongitude(tileInProgress.getBottomRight().x, tileInProgress.getZoom());
            int height = (int)(tileInProgress.getLonSpan()*tileInProgress.getMargin());
            int temp = tileInProgress.getTopLeft().y+height;
            int bottom = tileInProgress.getBottomRight().y;

            // Clamp the height so the tile does not extend past the bottom edge.
            if(temp>bottom) {
                height = Math.abs(bottom-tileInProgress.getTopLeft().y);
            }
            ne_lat = MapRequestManager.tileToLatitude(tileInProgress.getTopLeft().y+height,tileInProgress.getZoom());
            LatLng northeast = new LatLng(ne_lat, ne_lon);

            LatLngBounds bounds =  new LatLngBounds(northeast, southwest);

            return new BoundingBoxE6(bounds.northeast.latitude,
                    bounds.northeast.longitude,
                    bounds.southwest.latitude,
                    bounds.southwest.longitude);
        }
        else {

            // Column width in tile units, rounded up: tile size 256 at scale 3 gives 86.
            int width = (int)(Math.ceil((double)tileInProgress.getTileSize()/(double)tileInProgress.getScale()));
            int tx = tileInProgress.getBottomRight().x;
            // Column number rotation spans x from bottomRight.x + width*(rotation-1) to
            // bottomRight.x + width*rotation.
            ne_lon = MapRequestManager.tileToLongitude(tx+(int)((double)width*(double)tileInProgress.getRotation()),tileInProgress.getZoom());
            ne_lat = MapRequestManager.tileToLatitude(tileInProgress.getTopLeft().y+(int)(tileInProgress.getMargin()),tileInProgress.getZoom());
            LatLng northeast = new LatLng(ne_lat, ne_lon);

            sw_lon = MapRequestManager.tileToLongitude(tileInProgress.getBottomRight().x+(int)((double)width*(double)(tileInProgress.getRotation()-1)),tileInProgress.getZoom());
            sw_lat = MapRequestManager.tileToLatitude(tileInProgress.getTopLeft().y+(int)(tileInProgress.getMargin()),tileInProgress.getZoom());
            LatLng southwest = new LatLng(sw_lat, sw_lon);

            LatLngBounds bounds = new LatLngBounds(southwest, northeast);

            return new BoundingBoxE6(bounds.northeast.latitude,
                    bounds.northeast.longitude,
                    bounds.southwest.latitude,
                    bounds.southwest.longitude);
        }
    }


    /**
     * Sets the visibility of the WebView's parent when that parent is the
     * ant_video_web_view_container.
     */
    private void setWebContainerVisibility(WebView webView, int vState) {
    	if (webView == null) {
    		return;
    	}
    	// Layout lookup errors here are only logged and never passed on.
    	try {
    		if (webView.getParent() instanceof View) {
    			View parent = (View) webView.getParent();
    			if (parent.getId() == com.lornevex.android.apps.lifering.groupdistress.R.id.ant_video_web_view_container) {
    				parent.setVisibility(vState);
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }




	private void toggleMapRefresh() {
		if(AppPreferences.mapRefreshRequested) {
			AppPreferences.mapRefreshToggle = !AppPreferences.mapRefreshToggle;
			this.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_REFRESH_MAP"));
		}
	}








	private void broadcastSpiral() {
		ArrayList<MapTileRequest> queue = downloadQueue;
		if(queue != null && queue.size() > 0) {
			this.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_SPIRAL"));
		}
	}

    public int getMaxZoomLevel(int zoomStart,BoundingBoxE6 reg) {

        int mxLevel = 18;

        // Scans zoom levels upward from zoomStart. If zoomStart is above 18 the loop does not run
        // and 18 is returned.
        for(int inx=zoomStart;inx<=mxLevel;inx++) {

            Point pt1 = toTilePoint(inx,reg);
            Point pt2 = getTileCoordinate(inx,reg);

            int dw = Math.abs(pt1.x - pt2.x) + 1;

            if(dw>500) {
                // This expression reduces to min(inx, 18). If the box is 300 pixels wide at zoom
                // 12 and 600 at zoom 13, the result is 13.
                return (zoomStart + (inx - zoomStart)) >= mxLevel ? mxLevel : (zoomStart + (inx - zoomStart));
            }
        }

        return mxLevel;
    }

    public int findSymbolIndex(int affCode,int domain,String markLabel) {

        try {

            for(int inx=0;inx<SymbolIcons.catalog.entries.size();inx++) {

                SymbolCatalog.SymbolEntry entry = SymbolIcons.catalog.entries.get(inx);

                // Returns the first entry whose affiliation and dimension ordinals and trimmed
                // category match. A null markLabel throws inside the try, so the result is -1.
                if(affCode==entry.affiliation.ordinal() &&
                        domain==entry.dimension.ordinal() &&
                        markLabel.trim().equals(entry.category.trim())) {
                    return inx;
                }
            }

        } catch (Exception e) {
        }

        return -1;
    }

	/**
	 * Loads tile range.
	 * 
	 * @param zoomLevel the zoom level
	 * @param latLngBounds the lat lng bounds
	 * @param maxZoom the max zoom
	 */
	public void startSpiralDownload(int zoomLevel, final LatLngBounds latLngBounds, final int maxZoom) {

		// The queue is reused and cleared, so each call replaces the requests of the previous one
		// instead of adding to them.
		if (downloadQueue == null)
			downloadQueue = new ArrayList<>();
		else
			downloadQueue.clear();
		
		//break up the bounding box into tile ranges
		lastDistance = 0;
		downloadedTiles = 0;

		Point nw, se;
		LatLng northeast = latLngBounds.northeast;
		LatLng southwest = latLngBounds.southwest;
		BoundingBoxE6 boundingBox = new BoundingBoxE6(northeast.latitude, northeast.longitude, southwest.latitude,
				southwest.longitude);
		
		// One request per zoom level, with both ends included. When zoomLevel is greater than
		// maxZoom the loop never runs, the queue stays empty and no download starts.
		for (int zoom = zoomLevel; zoom <= maxZoom; zoom++) {
			
			nw = toTilePoint(zoom, boundingBox);
			se = getTileCoordinate(zoom, boundingBox);
			
			MapTileRequest tile = new MapTileRequest(nw, se, zoom);
			// The +1 counts both corner tiles, e.g. nw.x = 10 and se.x = 12 give 3 columns.
			// Math.abs makes the order of the corners irrelevant.
			tile.setTileSize(Math.abs(nw.x - se.x) + 1);
			tile.setLatSpan(Math.abs(nw.y - se.y) + 1);
			
			// West holds the tile count for this zoom, columns times rows, e.g. 3 × 4 = 12.
			tile.setWest(tile.getTileSize() * tile.getLatSpan());
			tile.setBoundingBox(boundingBox);
			
			// Both running totals start from zero on every call, because lastDistance adds up the
			// tile counts of every zoom level queued below.
			if (tile.getWest() > 500.0) { //extract tiles
				
				tile.setCached(true);
				if (tile.getTileSize() > 500.0) {
					// For example, 1200 columns give scale = ceil(1200 / 500) = 3, tilt =
					// ceil(west / 1200), which is the row count, and north = ceil(1200 / 3) = 400.
					tile.setScale((int) Math.ceil(tile.getTileSize() / 500.0));
					tile.setTilt((int) Math.ceil(tile.getWest() / tile.getTileSize()));
					tile.setNorth((int) Math.ceil(tile.getTileSize() / tile.getScale()));
					tile.setLonSpan(1.0);
				} else {
					tile.setScale(1.0);
					tile.setTilt((int) Math.ceil(tile.getWest() / tile.getTileSize()));
					// For example, 120 columns give lonSpan = floor(500 / 120) = 4 and north = 4 ×
					// 120 = 480, which stays at or below 500.
					tile.setLonSpan((int) Math.floor(500.0 / tile.getTileSize()));
					tile.setNorth(tile.getLonSpan() * tile.getTileSize());
				}
				tile.setBearing(1.0);
				tile.setMargin(1.0);
				tile.setRotation(1.0);
			} else { //just download the tile
				
				tile.setCached(false);
				// On the direct path, north is the whole tile count of this zoom.
				tile.setNorth(tile.getWest());
				toSouthEastTilePoint(zoom, boundingBox);
			}
			
			downloadQueue.add(tile);
			lastDistance += tile.getWest();
		}
		// Downloads start only when at least one zoom level was queued.
		if (downloadQueue.size() > 0) {
			//start download here
			inCall = true;
			startNextTileDownload();
			
			//progressbar info here
			String prefix = null;
			// The progress broadcast names the first zoom whose request is not tiled. If every
			// request is tiled, nothing is sent.
			for (MapTileRequest tile : downloadQueue) {
				if (!tile.isTiled()) {
					prefix = "" + tile.getZoom();
					break;
				}
			}
			
			if (prefix != null) {
				Intent intent = new Intent("com.lornevex.android.private.ACTION_PROGRESSBAR");
				intent.putExtra("zoom", prefix);
				sendBroadcast(intent);
			}
		}
	}






	public static LifeRingApplication getInstance() {
		return instance;
	}




	// Steps to the next tile: across the row when scaled, then down one row.
	private void advanceTile(MapTileRequest tileInProgress) {

        // With scale 3, rotation runs 0, 1, 2, 3. After 3 it returns to 0 and margin moves on to
        // the next row. Scale 1 always moves down one row.
        if(tileInProgress.getScale()!=1) {
            if(tileInProgress.getRotation()<tileInProgress.getScale()) {
                tileInProgress.setRotation(tileInProgress.getRotation()+1);
                return;
            }
            if(tileInProgress.getRotation()!=tileInProgress.getScale()) {
                return;
            }
            tileInProgress.setRotation(0);
        }
        tileInProgress.setMargin(tileInProgress.getMargin()+1);
    }


	/**
	 * A record whose text starts with "checksum;size" matching the transfer is stored, its media
	 * copied to cache, and it is dropped from the channel groups. The map's own lock is held while
	 * walking it.
	 */
	void removeMatchingRecord(Transfer tileInProgress) {
		if (!getInstance().getChannelGroups().isEmpty()) {
			synchronized (getInstance().getChannelGroups()) {
				for (String dKey : new ArrayList<>(getInstance().getChannelGroups().keySet())) {
					try {
						DBRecord record = (DBRecord) getInstance().getChannelGroups().get(dKey);
						if(record==null) continue;
						String[] tokens = record.getText().split(";");
						if (tokens == null || tokens.length <= 1) {
							continue;
						}
						if ((tokens[0].trim().equals(tileInProgress.getChecksum().trim())) &&
								(tokens[1].trim().equals("" + tileInProgress.getSize()))) {
							DBLocal.putRecord(record, true, true);
							getInstance().copyMediaToCache(record, dKey);
							getInstance().getChannelGroups().remove(dKey);
						}
					} catch (Exception ignore) {

					}
				}
			}
		}
	}


	/**
	 * Sets the north span. For tile sizes over 500 it is a column width. Otherwise it is the row
	 * height times the tile size, with the last row shortened so it stops at bottomRight.y.
	 */
	private void fitTileSpan(MapTileRequest tileInProgress) {
		double width = 0;
		if(tileInProgress.getTileSize()>500) {
			width = (int)(Math.ceil((double)tileInProgress.getTileSize()/(double)tileInProgress.getScale()));
		}
		else {
			if(tileInProgress.getTopLeft().y+(int)(tileInProgress.getMargin()*tileInProgress.getLonSpan())
					>tileInProgress.getBottomRight().y) {
				if(tileInProgress.getMargin()>0) {
					int adj = 0;
					double mw = Math.ceil(tileInProgress.getWest()/tileInProgress.getLonSpan());

					// Example: top 0, bottom 10, span 4, margin 3. Row 3 would end at 12 and row 2
					// ends at 8, so the span becomes 2 and north becomes 2 times the tile size.
					if(tileInProgress.getTopLeft().y+(int)((tileInProgress.getMargin()-1)*tileInProgress.getLonSpan())
							<tileInProgress.getBottomRight().y)
						adj=tileInProgress.getBottomRight().y-
								(tileInProgress.getTopLeft().y+(int)((tileInProgress.getMargin()-1)*tileInProgress.getLonSpan()));
					if(adj>0) {
						tileInProgress.setLonSpan(adj);
					}

					tileInProgress.setNorth(tileInProgress.getLonSpan()*tileInProgress.getTileSize());
					width = tileInProgress.getLonSpan()*tileInProgress.getTileSize();
				}
				else {
					// With margin 0 and an overflowing row, north is left unchanged.
					return;
				}
			}
			else
				width = tileInProgress.getLonSpan()*tileInProgress.getTileSize();
		}
		tileInProgress.setNorth(width);
	}




	/**
	 * Hides the overlay WebViews except {@code except}.
	 */
	private void hideAllExcept(WebView except) {
		hideOtherWebViews(webView, except);
		hideOtherWebViews(helpWebView, except);
		hideOtherWebViews(mapWebView, except);
	}


	private void hideOtherWebViews(WebView v, WebView except) {
		// Null views and the kept view are skipped. Only visible views are hidden, together with
		// their container.
		if (v == null || v == except) return;
		if (v.getVisibility() == View.VISIBLE) {
			v.setVisibility(View.GONE);
			setWebContainerVisibility(v, View.GONE);
		}
	}


	private void showWebView(WebView v) {
		// The page and its timers are resumed before focus is taken, so a paused view comes back
		// live when shown.
		v.setVisibility(View.VISIBLE);
		setWebContainerVisibility(v, View.VISIBLE);
		v.onResume();
		v.resumeTimers();
		v.requestFocus(View.FOCUS_DOWN);
		v.requestFocusFromTouch();
		v.requestLayout();
		v.invalidate();
	}


    public void reloadConferenceView() {
        try {
            if (mapWebView != null) {
                hideAllExcept(mapWebView);
                showWebView(mapWebView);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getInstance(), R.string.error_conference_call, Toast.LENGTH_SHORT).show();
        }
    }


    public void reloadArchiveView() {
        try {
            if (webView != null) {
                hideAllExcept(webView);
                showWebView(webView);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getInstance(), R.string.error_archive_webview, Toast.LENGTH_SHORT).show();
        }
    }


	public void reloadActivity() {
		try {
			// Nothing is reloaded until helpWebView exists. A failure shows an error toast.
			if (helpWebView != null) {
				hideAllExcept(helpWebView);
				showWebView(helpWebView);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getInstance(),
					R.string.error_creating_login, Toast.LENGTH_SHORT).show();
		}
	}




	private View getWebViewContainer() {
		WebView view = this.overlayWebView;
		if (view != null && view.getParent() instanceof View) {
			return (View) this.overlayWebView.getParent();
		}
		// With no View parent this falls back to the overlay itself, which may be null.
		return this.overlayWebView;
	}

    public void showOverlayView() {
        try {

            View wrap_ptt_overlay = getWebViewContainer();
            // The overlay is animated in only when both views exist and the PTT view is not
            // already showing, so repeated calls do not restart the animation.
            if (overlayWebView != null && wrap_ptt_overlay != null && !wrap_ptt_overlay.isShown()) {

                // Any running animation is cleared first so the grow animation starts from its
                // beginning.
                wrap_ptt_overlay.clearAnimation();

                overlayWebView.setVisibility(View.VISIBLE);
                wrap_ptt_overlay.setVisibility(View.VISIBLE);
                wrap_ptt_overlay.startAnimation(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom));

                // The floating PTT controller also needs the user preference and the permission to
                // draw overlays.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ptt_overlay_pref", false) && Settings.canDrawOverlays(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getInstance().getFloatingPtt().show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getInstance(), R.string.error_creating_login, Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * If the overlay is missing or not shown, everything is hidden at once with no animation.
	 * Otherwise the web view is hidden only when the shrink animation ends.
	 */
	public void hideWebView(final boolean clear) {
		try {
			if (overlayWebView == null) {
				return;
			}
			final View layout = getWebViewContainer();

			if (layout == null || !layout.isShown()) {
				if (layout != null) {
					layout.setVisibility(View.GONE);
				}
				overlayWebView.setVisibility(View.GONE);
				if (clear) {
					overlayWebView.loadUrl("");
				}
				return;
			}

			// Shrink the overlay away before hiding the web view
			layout.clearAnimation();
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.shrink_to_bottom);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}

				public void onAnimationEnd(Animation animation) {
					layout.clearAnimation();
					layout.setVisibility(View.GONE);
					overlayWebView.setVisibility(View.GONE);
					if (clear) {
						overlayWebView.loadUrl("");
					}
					// The floating PTT button is shown again only after the animated hide, and
					// only when muted.
					if (getInstance().muted) {
						LifeRingApplication.getInstance().getFloatingPttButton().show();
					}
				}

				public void onAnimationRepeat(Animation animation) {}
			});
			layout.startAnimation(animation);

		} catch (Exception aEx) {
			aEx.printStackTrace();
			if (overlayWebView != null) {
				overlayWebView.setVisibility(View.GONE);
			}
		}
	}

    // entries have the form "<x>:<kind>:<id>:<index>:<lat>:<lon>"
    public void showSharedItem(String key) {
        // Nothing happens unless the entry splits into exactly six fields.
        String[] parts = shareLinks.get(key).split(":");
        if (parts != null && parts.length == 6) {
            try {
                int kind = Integer.parseInt(parts[1]);
                String id = parts[2];
                int index = Integer.parseInt(parts[3]);
                double latitude = Double.parseDouble(parts[4]);
                double longitude = Double.parseDouble(parts[5]);
                // Kinds 0 and 1 are looked up as contacts by call sign and index. Kind 2 is a
                // fixed point marker and kind 3 a report marker. Any other kind returns without
                // moving the map.
                if (id != null && (kind == 0 || kind == 1)) {
                    Object item = getTrackFiles().find(new UpperKey(id), index);
                    if (item != null) {
                        getMapController().focus(item);
                        return;
                    }
                } else {
                    if (id == null || kind != 2 && kind != 3) {
                        return;
                    }
                    Object item = DBLocal.find(kind == 2 ? AppConstants.ServiceType.FIXEDPT
                            : AppConstants.ServiceType.REPORTS, id);
                    if (item != null) {
                        getMapController().focus(item);
                        return;
                    }
                }
                // When the item cannot be found, the map falls back to the coordinates stored in
                // the entry.
                getMapController().centerOn(latitude, longitude);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }




	private void initFields() {
		isConnecting = false;
		logTag = AppConstants.appTag;
		appVersion = new AppVersion();
		upperKey = new UpperKey();
		ioHandler = new TruncatedText2();
		this.random = new Random();
		Random random = this.random;
		// Seed lies in 0..65535.
		randomSeed = random == null ? 65536L : random.nextInt(65536);
		AppConstants.LocationSource locationSource = AppConstants.LocationSource.GPS;
		lastStatus = -1;
		serverConfigSourceStatus = AppConstants.SourceStatus.OFF;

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
		addressBook = new AddressBook();
		trackRecordList = new TrackRecordList();
		acknowledgePool = new AcknowledgePool();
		alertBook = new AlertBook();
		cryptoManager = new CryptoManager();
		statusReporter = new StatusReporter();
		dxLog = new DxLog();
		userLog = new UserLog();
		chatManager = new ChatManager();
		drawingQueue = new DrawingSegmentQueue();
		fileTransferQueue = new FileTransferQueue('F');
		mailboxQueue = new FileTransferQueue('M');
		freeTextMessages = new FreeTextMessageList();
		dataStoreFreeTextMessageList = new FreeTextMessageList();
		statusMessages = new SegmentList();
		receivedMessages = new ArrayList<>();
		whiteboard = new Whiteboard();
		debugLog = new StringBuilder();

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

		channelGroups = new Hashtable<>();
		pendingNotices = new Hashtable<>();
		listeners = new ArrayList<>();
		locale = Locale.US;
		pendingAttachments = new Hashtable<>();
		channelCache = new Hashtable<>();
		lastGeoPoint = new GeoPoint(0, 0);
		activeSet = new HashSet<>();
		new HashSet<>();
		cachedEntries = new Hashtable<>();
		groupNames = new HashSet<>();
		new HashMap<>();
		paletteDrawing = new DrawingSegmentMessage();
		Locale currentLocale = Locale.getDefault();
		// Only an exact en_US default gets NORMAL. Any other locale, including en_GB or Ukrainian,
		// gets EXTENDED.
		if (currentLocale.getLanguage().equals(
				new Locale("uk").getLanguage())
				|| !currentLocale.equals(Locale.US)) {
			encodingMode = AppConstants.EncodingMode.EXTENDED;
		} else {
			encodingMode = AppConstants.EncodingMode.NORMAL;
		}

		intentQueue = new LinkedList<>();
		pendingIds = new ArrayList<>();
		messageQueueLinkedBlockingQueue = new LinkedBlockingQueue<>();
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
		synchronized (outgoingMessage) {
			outgoingMessage.getTransport().setRecipients("");
			outgoingMessage.getTransport().setCount(0);
			outgoingMessage.getTransport().setLength(0);
		}
	}


	public void clearSession() {
		appPreferences = null;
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
		LocationInit locationInit = this.locationInit;
		if (locationInit != null) {
			return locationInit.getSpeedLimit();
		}
		// Fallback latitude used while no client config is loaded.
		return 27.0;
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
				String[] fields = str.split(",");
				// Needs at least six comma-separated fields; extra fields are ignored.
				// "1.5,2.5,10,3,90,0" yields lat 1.5, lon 2.5, altitude 10 m, speed 3 m/s, bearing
				// 90 degrees and time 0. Any field that fails to parse makes the result null.
				if (fields != null && fields.length > 5) {
					Location location = new Location("me");
					location.setLatitude(Double.parseDouble(fields[0]));
					location.setLongitude(Double.parseDouble(fields[1]));
					location.setAltitude(Double.parseDouble(fields[2]));
					location.setSpeed(Float.parseFloat(fields[3]));
					location.setBearing(Float.parseFloat(fields[4]));
					location.setTime(Long.parseLong(fields[5]));
					return location;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}


	public void setSyncEnabled(boolean paused) {
		this.isPaused = paused;
	}


	public boolean isRunning() {
		return active;
	}


	public int getSyncMode() {
		return connectionMode;
	}


	public TrackRecordList getCurrentSession() {
		return this.trackRecordList;
	}

    public Set<SessionEntry> getActiveSet() {
        return activeSet;
    }

    public ArrayList<SessionEntry> getReceivedMessages() {
        return this.receivedMessages;
    }


	public RotateView getRotateView() {
		return rotateView;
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
							ArrayList<MapOverlayItem> list = (ArrayList) LifeRingApplication.getInstance()
									.getMapController().getTimedMarkers().get(key);
							if (list != null && list.size() > 0) {
								Iterator<MapOverlayItem> iterator = list.iterator();
								com.google.maps.android.MarkerManager.Collection collection = (com.google.maps.android.MarkerManager.Collection) LifeRingApplication
										.getInstance().getMapController().getMarkerCollections().get(key);
								while (collection != null && iterator.hasNext()) {
									MapOverlayItem marker = iterator.next();
									if (marker != null) {
										long expiry = marker.getTime();
										LifeRingApplication.getInstance().getServerTime();
										// A time of 0 means the marker never expires. Otherwise it
										// is removed once its local expiry is at or before server
										// time. Iterator.remove keeps the loop valid while the
										// list shrinks.
										if (marker.getTime() != 0L && expiry <= LifeRingApplication.getInstance().getServerTime()) {
											collection.remove((com.google.android.gms.maps.model.Marker) marker.getMarker());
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
		if (getConfig().isEnabled(AppConstants.LogLevel2.DEBUG)) {
			Toast.makeText(this, "Sync()", Toast.LENGTH_SHORT).show();
		}
	}






	public void setLocked(boolean locked) {
		isLocked = locked;
	}


	public ImageView getAvatarView() {
		return avatarView;
	}


	public LinkedBlockingQueue<Packet> getMessageQueue() {
		return messageQueueLinkedBlockingQueue;
	}


    public void copyToClipboard(String text) {
        // Below API 11 only the text clipboard exists. From 11 on, ClipData with a plain-text
        // label is used.
        if (Build.VERSION.SDK_INT < 11) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("simple text", text);
            clipboard.setPrimaryClip(clip);
        }
    }




    public void refreshMarkers() {

        // The sweep applies only to map type 2, and needs both a map controller and an activity
        // whose UI thread can run it.
        if (getInstance().getConfig().getMapType() != 2 || getInstance().getMapController() == null || getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only routes that also have a cached group list are swept. A route with no group
                // entry is left as it is.
                for (String key : getInstance().getMapController().getCachedRoutes().keySet()) {

                    if (getInstance().getMapController().getCachedGroups().containsKey(key)) {
                        ArrayList<MapOverlayItem> myItemList = getInstance().getMapController().getCachedGroups().get(key);

                        // Locks are taken list first, then route data. Any other code that holds
                        // both should take them in the same order, or the two threads can
                        // deadlock.
                        synchronized (myItemList) {

                            if (myItemList != null && myItemList.size() > 0) {
                                Iterator<MapOverlayItem> iterator = myItemList.iterator();

                                com.google.maps.android.data.geojson.GeoJsonLayer routeZoneData = getInstance().getMapController().getCachedRoutes().get(key);

                                synchronized (routeZoneData) {
                                    while (routeZoneData != null && iterator.hasNext()) {
                                        MapOverlayItem row = iterator.next();

                                        if (row != null) {
                                            // Marker times are in seconds and are turned into
                                            // milliseconds before they are compared with
                                            // getLastGpsTime(). For example, 1500 s becomes
                                            // 1500000 ms.
                                            long loc = row.getTime() * 1000L;

                                            if (loc < getInstance().getLastGpsTime()) {
                                                // expired entries leave the map; those without a lifetime leave the list too
                                                routeZoneData.removeFeature((com.google.maps.android.data.geojson.GeoJsonFeature) row.getItem());
                                                if (row.getLifetime() == 0) {
                                                    iterator.remove();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }






    public void clearFlag(boolean c) {
    }


    public ImageView getSignalImageView() {
        return signalImage;
    }


    @SuppressLint("NewApi")
    public String getLocalIpAddress() {
        try {
            // Sync mode 4 takes its address from the last RidComm reply and mode 7 always reports
            // loopback. In both cases no interface is scanned.
            if (getSyncMode() == 4) {
                return RidCommListener.getLastReply();
            }
            if (getSyncMode() == 7) {
                return "127.0.0.1";
            }

            LocationInit props = getInstance().getConfig();

            for (Enumeration<NetworkInterface> enNetI = NetworkInterface
                    .getNetworkInterfaces(); enNetI.hasMoreElements(); ) {

                NetworkInterface netI = enNetI.nextElement();

                try {
                    Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses();

                    // Interfaces that are down or have no addresses are passed over.
                    if (netI == null || !netI.isUp() || !enumIpAddr.hasMoreElements()) {
                        continue;
                    }
                    // An interface whose display name is in the pinned list is skipped. When the
                    // pinned list is empty, every live interface is considered.
                    if (!props.getPinnedNetworks().isEmpty()) {
                        boolean match = false;

                        Iterator<String> iterator = props.getPinnedNetworks().iterator();

                        while (iterator.hasNext() && !match) {
                            if (iterator.next().equals(netI.getDisplayName())) {
                                match = true;
                            }
                        }
                        if (match) {
                            continue;
                        }
                    }

                } catch (Throwable e) {
                    // A failure in the interface checks above is only logged. This interface is
                    // still scanned for an address below.
                    getInstance().getDataManager().logEntry('N', logTag, "Current Network Interface cannot be detected: " + e.getMessage());
                }

                Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses();

                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        String host = inetAddress.getHostAddress().toString();

                        // Any address containing a colon is treated as IPv6 and ignored, so only
                        // IPv4 text is ever returned.
                        if (host.contains(":")) {
                            if (getConfig().isLogLevelEnabled(AppConstants.LogLevel2.DEBUG)) {
                                Logger2.info(logTag, String.format("getLocalIpAddress ignore ipv6 addr %s", host));
                            }
                            continue;
                        }

                        if (getConfig().isLogLevelEnabled(AppConstants.LogLevel2.DEBUG)) {
                            Logger2.info(logTag,
                                    String.format("getLocalIpAddress found ipv4 addr %s, name=%s", host, netI.getDisplayName()));
                        }

                        // The first non-loopback IPv4 address wins, so the order in which the
                        // system lists interfaces decides the result.
                        return host;
                    }
                }
            }
        } catch (SocketException ex) {
            if (getConfig().isLogLevelEnabled(AppConstants.LogLevel2.DEBUG)) {
                Logger2.error(logTag, ex.toString());
            }
            getInstance().getDataManager().logEntryToLevel('N', logTag,
                    "LongRunningService::getLocalIpAddress() -- SocketException = " + ex.toString(), UserLog.LEVEL_TWO);
        } catch (Throwable t) {
        }

        // This returns null when no interface yields an IPv4 address, or when any error is caught
        // above.
        return null;
    }


    public int getErrorCode() {
        return errorCode;
    }








    public void removeUserByName(String name) {
        boolean saveFlag = false;

        // A null or empty name changes nothing and sends no broadcast.
        if (name != null && name.length() > 0) {

            for (TrackFile t : getInstance().getTrackFiles().all()) {
                if (t != null) {
                    // The stream name is the alias addVideoStream gives the track, matched ignoring
                    // case. Every matching track is cleared, not just the first one.
                    if (name.equalsIgnoreCase(t.getAlias())) {
                        t.setLabel("");
                        t.setDescription("");
                        tracksChanged = true;
                        saveFlag = true;
                        try {
                            // A render failure for one track is ignored so the remaining tracks
                            // are still processed.
                            getOpenLayerRenderer().updateItem(t);
                        } catch (Exception ex) {
                        }
                        // A track is made visible again only if no track exists under the UpperKey
                        // form of the name, it is not at index 0, and its source is manual.
                        if (getInstance().getTrackFiles().find(new UpperKey(name)) == null) {
                            int pos = getInstance().getTrackFiles().indexOf(t);
                            if (pos > 0) {
                                if (t.getDetails().getSymbol().getSource() == AppConstants.SourceType.SRC_MANUAL) {
                                    getInstance().getTrackFiles().setVisibleAt(pos, true);
                                }
                            }
                        }
                    }
                }
            }

            // The bottom sheet and the map are told to refresh only when at least one track was
            // changed.
            if (saveFlag) {
                Intent intent = new Intent("com.lornevex.android.private.ACTION_UPDATE_BOTTOM_SHEET");
                sendBroadcast(intent);

                intent = new Intent("com.lornevex.android.private.ACTION_REFRESH_MAP");
                sendBroadcast(intent);
            }
        }
    }


    public void setBooleanFlag(boolean c) {
    }


    public AlertDialog getErrorDialog() {
        return errorDialog;
    }


    public Locale getLocale() {
        return locale;
    }


    public boolean[] getDisabledFlags() {
        return disabledFlags;
    }


    public boolean isLinkConnected() {
        return connected;
    }


    void runPeriodicUpdate() {
        // Errors in this first block are swallowed, so the location, session, alert and profile
        // steps below still run on every tick.
        try {
            if (!getInstance().getMapSettings().isReady()) {
                getInstance().getTrackFiles().unmarkOld();
            }
            if (getSyncMode() == 4 && isNavMode()) {
                Intent intent = new Intent("com.lornevex.android.private.ACTION_TIMER_NAVBAR");
                sendBroadcast(intent);
            }
            refreshNetworkState();

            // Only while debugLogging is set, the Jumble user list is mirrored into pendingFiles,
            // or a reconnect is attempted when the observer asks for one.
            if (debugLogging) {
                if (getJumbleService() != null && !getJumbleService().isConnected()) {
                    reconnect();
                } else {
                    if (getJumbleService() != null
                            && getJumbleService().getConnectionState() == JumbleService.ConnectionState.CONNECTED) {
                        // The list is rebuilt from scratch, so a user who has left drops out on
                        // the next tick.
                        pendingFiles.clear();
                        for (Map.Entry<Integer, User> entry : getJumbleService().getModelUsers().entrySet()) {
                            pendingFiles.add(entry.getValue().getName());
                        }
                    }
                }
            }

            if (getSyncMode() == 2) {
                BriarTekComm.sendCommand(BriarTekComm.statusQueryHold);
            }

        } catch (Exception ex) {
        }

        refreshLocation();
        refreshSession();

        // Conference alerts are checked only when a stream server is configured and is not empty.
        if (getInstance().getStreamServer() != null && getInstance().getStreamServer().length() > 0) {
            try {
                ConferenceAlertTask task = new ConferenceAlertTask();
                // The serial executor queues alert tasks one after another, so a slow check is
                // never overlapped by the next tick's task.
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } catch (Exception ex) {
            }
        }

        if (getConfig().isAutoStart()) {
            refreshProfile();
        }
    }

	void runPeriodicTasks() {

		// Sync mode 4 skips the location update. Otherwise the navbar broadcast is sent once more
		// when a location is obtained.
		if (getSyncMode() != 4) {

			boolean gotLoc = updateLocation();

			if (gotLoc) {

				sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_NAVBAR"));

			}

		}

		// Checked on every tick, so a missing or stopped file transfer service is restarted on the
		// next tick.
		if (FileTransferService.getInstance() == null
				|| !FileTransferService.getInstance().isRunning()) {

			startFileTransferService();

		}

		updateStatus();

		sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_NAVBAR"));

		if(!getMapSettings().isSuspended() && AppPreferences.getInstance().isTrackingEnabled()) {

			if (hasPendingAlert() && getRetryCount() == 0 && getConfig().getMapMode() == 2) {


				try {

					final int mode = getSyncMode();

					// Mode 2 only flags a queue check, and mode 3 sends nothing. Every other mode
					// sends an 'F' message unless the track mode is "NONE". A null track mode
					// throws, and the catch below logs it.
					if (mode == 2) {
						com.lornevex.android.apps.lifering.util.BriarTekComm.setQueueCheckPending(true);
					} else if (mode != 3 && !getConfig().getReportMode().equalsIgnoreCase("NONE")) {

						if (getConfig().getReportMode().equalsIgnoreCase("IMMEDIATE")) {
							getMessageProcessor().sendOwnPosition('F', null);
						} else if (getConfig().getReportMode().equalsIgnoreCase("ITERATIVE")) {
							getMessageProcessor().sendOwnPosition('F', null);
						} else if (getConfig().getReportMode().equalsIgnoreCase("PERIODIC")) {

							final ArrayList<AppPreferences.QueuedMessage> alerts = appPreferences.getQueuedMessages();

							// The message queue is fetched on the calling thread before this thread
							// starts. The thread sends the track message, then the queued messages
							// (chat lines through sendTo, free text through sendFreeText).
							// Consecutive sends are spaced about 200 ms apart. Each item is removed through its iterator only after its
							// send returns. An exception ends the whole thread silently, and items
							// not yet reached stay in their lists.
							Thread thread = new Thread() {
								@Override
								public void run() {
									try {
										getMessageProcessor().sendOwnPosition('F', null);
										try {
											Thread.sleep(200);
										} catch (Exception ex) {
										}
										try {
											Thread.sleep(200);
										} catch (Exception ex) {
										}

										if (alerts != null && !alerts.isEmpty()) {

											Iterator<AppPreferences.QueuedMessage> it = alerts.iterator();
											while (it != null && it.hasNext()) {
												AppPreferences.QueuedMessage req = it.next();
												if (req != null) {
													if ("CHAT".equals(req.getType())) {
														getMessageProcessor().sendTo(req.getBody());
													} else {
														getMessageProcessor().sendFreeText(req.isUnformatted(), req.getConversationState(), req.getMessageCode(), req.getBody(), req.getTarget(), req.getTaskId());
													}
													it.remove();
													try {
														Thread.sleep(200);
													} catch (Exception ex) {
													}
												}
											}

										}

									} catch (Exception e2) {

									}

								}
							};
							thread.start();
						} else {
							getMessageProcessor().sendOwnPosition('F', null);
						}
					}


				} catch (Exception ex) {

					com.lornevex.android.apps.lifering.util.Logger2.error(logTag, "exception " + ex.toString());
					ex.printStackTrace();

				}

			} else if (!LongRunningService.isRunning()) {

				try {

					// From API 26 a background start must use startForegroundService. Older
					// releases use startService.
					if (Build.VERSION.SDK_INT >= 26) {
						startForegroundService(new Intent(getCurrentActivity(),
								LongRunningService.class).setAction(
								"STARTFOREGROUND_ACTION"));
					} else
						startService(new Intent(getCurrentActivity(),
								LongRunningService.class).setAction(
								"STARTFOREGROUND_ACTION"));

				} catch (Exception e2) {

				}

			} else if (getConfig().getAppFlavor() == AppConstants.AppFlavor.DISTRESS
					&& getConfig().getRole() == AppConstants.UserRole.LITE) {

				clearState();

			}

		}

		if (!started) {
			sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_INIT_COMPASS"));

		}


		// With a foreground service and an open media model, the media client is synced. Without a
		// foreground service, a non-empty pending id starts a sync task on the serial executor, so
		// these tasks run one after another.
		if (!getConfig().isOfflineMode() && hasForegroundService && getMediaModel() != null && getMediaModel().isOpen()) {


		} else if (!getConfig().isOfflineMode() && !hasForegroundService && getCurrentToken() != null
				&& getCurrentToken().length() > 0) {

			new BroadcastSyncTask().executeOnExecutor(
					AsyncTask.SERIAL_EXECUTOR);
		}


	}

	/** Runs the movement tracker's periodic check; true when the GPS has a fix. */
	private boolean updateLocation() {
		refreshLocation();
		return isGpsLocked();
	}


    public void refreshOverlay() {
        if (getConfig() != null) {

            // Display setup is resent only when updateSession reports that the status summary
            // changed, which avoids redundant pushes each time.
            if (nativeSessionState.updateSession(buildStatusSummary())) {
                OpenLayerRenderer controller = getOpenLayerRenderer();
                if (controller != null) {
                    controller.refreshDisplaySetup();
                }
            }
        }
    }




    public void removeIgnoredName(String name) {
        if (ignoredNames.contains(name)) {
            ignoredNames.remove(name);
        }
    }


    public void setActive(boolean active) {
        this.active = active;

        // Only activation reaches the distress monitor, and a failure there is ignored. Setting
        // false just records the flag.
        if (this.active) {
            try {
                setDistressActive(true);
            } catch (Exception ex) {
            }
        }
    }


    public Hashtable<String, ConferenceAlertTask.ConferenceAlertState> getCachedEntries() {
        return cachedEntries;
    }


    public TrackLogger getMovementTracker() {
        return movementTracker;
    }


    public boolean[] getSelectedFlags() {
        return flags;
    }


    public boolean hasServerHost() {
        return getConfig().getServerAddress() != null && getConfig().getServerAddress().length() > 0;
    }


    public void startMediaLibrary() {
        try {
            MediaClientListener agisMediaCallback = new MediaClientListener();

            File extDir = Environment.getExternalStorageDirectory();

            // The media library is rooted at external storage with an empty sub-path. IO and SQL
            // startup errors are only printed, so startup continues without it.
            AgisMediaClientLibrary.startup(this, agisMediaCallback, new ApplicationPath(extDir, ""));
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (SQLException ex1) {
            ex1.printStackTrace();
        }
    }


    public void showProfileView() {
        try {

            if (profileWebView != null && !profileWebView.isShown()) {
                profileWebView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getInstance(), R.string.error_updating_profile, Toast.LENGTH_SHORT).show();
        }
    }

    public void showManualUpdateNotice() {
        try {
            // An update interval of 0 is treated as manual update mode.
            if (getConfig().getUpdateInterval() == 0 || isManualTransmit()) {
                Toast.makeText(this, getString(com.lornevex.android.apps.lifering.groupdistress.R.string.manual_update_mode), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setInCall(boolean state) {
        inCall = state;
    }


    public boolean validateInput(String feature) {
        if (isFeatureAvailable(feature)) {
            return true;
        }

        // The toast is posted to the main looper so this may be called from any thread. It returns
        // false at once without waiting for the toast.
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = () -> {
            Toast.makeText(this, FeatureGate.unavailableMessage(feature),
                    Toast.LENGTH_LONG).show();
        };

        handler.post(runnable);

        return false;
    }


    public WebView getConferenceView() {
        return mapWebView;
    }


    public LocationInit getConfig() {
        if (locationInit == null) {
            locationInit = new LocationInit();
        }
        return locationInit;
    }




    public void loadArchiveUrl() {
        try {
            if (webView != null) {
                String host = getConfig().getServerHost() != null && getConfig().getServerHost().length() > 0 ? getConfig().getServerHost() : "127.0.0.1";
                webView.loadUrl("https://" + host + "/archive");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getInstance(), R.string.error_creating_Archive_webview, Toast.LENGTH_SHORT).show();
        }
    }




    public String findUserName(String targetUserName) {

        if (targetUserName == null) {
            targetUserName = "";
        } else {
            targetUserName = targetUserName.trim();
        }

        JumbleService service = this.mumbleService;

        //Return early guards.
        if (targetUserName.length() == 0 //Incomplete specifier.
                || service == null //Jumble service not yet bound.
                || service.getConnectionState()
                != JumbleService.ConnectionState.CONNECTED //Jumble service not in a connected state.
                || service.getModelUsers() == null) { //Jumble service has no user model.
            return null;
        }

        // The users are copied into a new list first, so changes to the service's user map during
        // the loop do not affect this iteration.
        final ArrayList<User> users =
                new ArrayList<>(service.getModelUsers().values());

        for (User user : users) {
            //Skip invalid user data.
            if (user == null || user.getName() == null) {
                continue;
            }

            String name = user.getName().trim();

            // The match ignores case and surrounding spaces, and the stored name is returned
            // trimmed. For example, " ops1 " finds "OPS1" and returns "OPS1".
            if (targetUserName.equalsIgnoreCase(name)) {
                return name;
            }
        }

        return null;
    }


    public void startBluetoothAudio() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Communication mode is set before Bluetooth SCO is started, and the microphone is
            // unmuted explicitly. Any failure is ignored.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            audioManager.setMicrophoneMute(false);

        } catch (Exception ex) {
        }
    }


    public void setPaused(boolean mute) {
        paused = mute;
    }


    public AppConstants.SourceStatus getSyncState() {
        return serverConfigSourceStatus;
    }


    public WebView getOverlayWebView() {
        return overlayWebView;
    }


    public GeoPoint getLastGeoPoint() {
        return lastGeoPoint;
    }


    public void loadConferenceUrl() {
        try {
            if (mapWebView != null) {
                String host = getConfig().getServerHost() != null && getConfig().getServerHost().length() > 0 ? getConfig().getServerHost() : "127.0.0.1";
                mapWebView.loadUrl("https://" + host + "/conference");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getInstance(), R.string.error_creating_login, Toast.LENGTH_SHORT).show();
        }
    }


    public synchronized void bindMumbleService() {
        // This does nothing if the service is already held, a bind already succeeded, or a bind is
        // in progress. Being synchronized, two callers cannot both start a bind.
        if (mumbleService == null && !bound && !binding) {
            // bound records whether bindService accepted the request, not whether the connection
            // has arrived. mumbleService stays null until then.
            bound = bindService(
                    new Intent(this, AgisMumbleService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            return;
        }
    }


    public void setChannelName(String channelName) {
        this.channelName2 = channelName;
    }


    public void setMicEnabled(boolean state) {
        micEnabled = state;
    }


    public CopyOnWriteArrayList<MapMarker> getPendingItems() {
        return pendingItemsCopyOnWriteArrayList;
    }


    public double getSignalLevel() {
        LocationInit locationInit = this.locationInit;
        // Without a config this reports -80.0 in place of the published longitude.
        return locationInit != null ? locationInit.getNoiseFloor() : -80.0;
    }

	public double getThreshold() {
		// The field is read once so the null check and the read use the same object. With no
		// configuration the threshold is 0.0.
		LocationInit current = this.locationInit;
		if (current != null) {
			return current.getThreshold();
		}
		return 0.0;
	}


    public double getDistance() {
        return currentRange;
    }


  public void startFileTransferService() {
    int protocol = getSyncMode();
    // No transfer service runs in sync mode 4, in sync mode 5 when the network role is BROADCAST,
    // or while transfers are blocked. Each of these returns before UDT is set up.
    if ((protocol == 5 && getConfig().getNetworkRole().equals(AppConstants.NetworkRole.BROADCAST.toString())) || (protocol == 4) || isTransferBlocked()) {
      return;
    }
    if (protocol == 5) {
      // Sync mode 5 sets up UDT here, before the server and link checks. It does so even when
      // those checks later keep the service from starting.
      UdtLoader.initUdt();
    }
    // The service starts only with a server present, link status 0 and authentication status 2.
    // Any other state is only logged, and the caller is not told.
    if (hasServer() && getLinkStatus() == 0 && getAuthStatus() == 2) {
      if ((hasServer() && getLinkStatus() == 0 && getAuthStatus() == 2)) {
        if (getConfig() != null) {
          // Transfer server host must be configured; a transfer port of 0 means the server's port
          if ((getConfig().getServerAddress() != null) && (getConfig().getTransferPort() >= 0)) {
            // From API 26 on, a background app may not use startService() for this, so the service
            // is started as a foreground service. It must then call startForeground() soon after
            // it starts, or the system stops the app.
            if (Build.VERSION.SDK_INT >= 26) {
              startForegroundService(new Intent(this, FileTransferService.class));
            }
            else {
              startService(new Intent(this, FileTransferService.class));
            }
          }
          else {
            Logger2.debug(this.logTag, String.format("%s - initFileTransferService failed - missing or invalid xfer server:port - [%s:%d]", this.className, getConfig().getServerAddress(), getConfig().getTransferPort()));
          }
        }
        else {
          Logger2.debug(this.logTag, String.format("%s - initFileTransferService failed - missing or invalid app or locinit instance", this.className));
        }
      }
      else {
        Logger2.debug(this.logTag, "Can't start FileTransferService... GotServer = " + hasServer() + "LinkOperational = " + getLinkStatus() + "Authentication status = " + getAuthStatus());
      }
    }
    else {
      Logger2.debug(this.logTag, "Can't start FileTransferService... GotServer = " + hasServer() + " LinkOperational = " + getLinkStatus() + " Authentication status = " + getAuthStatus());
    }
  }


  public void releaseVoiceCall() {
    VoiceCallSession activeCall = null;
    CallHistoryStore historyMgr = null;

    // Both references are read under the lock, but the calls on them are made after it is
    // released. Resync and listener callbacks therefore never run while lock is held, and cannot
    // block other users of it.
    synchronized (lock) {
      activeCall = this.voiceCallSession;
      historyMgr = this.callHistoryStore;
    }

    if (activeCall != null) {
      activeCall.resyncParticipants();
    }

    if (historyMgr != null) {
      historyMgr.refreshListeners();
    }
  }


  public void setVoiceCallActive(boolean active) {
    ForegroundTracker tracker = this.foregroundTracker;
    if (tracker != null) {
      tracker.setVisible(active);
    }

    // The tracker follows both values, but the call UI is refreshed only when the flag becomes
    // true.
    if (active) {
      VoiceCallSession activeCall = this.voiceCallSession;

      if (activeCall != null) {
        VoiceCallState callFromService = activeCall.getCall();

        VoiceCallNotifier ln = this.callNotifier;
        if (ln != null) {
          // The notifier may return a different call object, and that one is the object shown.
          callFromService = ln.updateCall(callFromService);
        }

        onCallStateChanged(callFromService);
      }
    }
  }


    /**
     * The manager is read under the lock but called outside it, matching setConnectionState.
     * onVoiceActivated runs even when no manager exists.
     */
    public void setVoiceActive(boolean active) {
        VoiceCallSession manager;
        synchronized (lock) {
            manager = voiceCallSession;
        }
        if (manager != null) {
            if (active) {
                manager.startSignaling();
            } else {
                manager.stopSignaling();
            }
        }
        if (active) {
            onVoiceActivated();
        }
    }

    /** The call views are given the session's current call, or none, once voice is active. */
    private void onVoiceActivated() {
        VoiceCallSession manager;
        synchronized (lock) {
            manager = voiceCallSession;
        }
        publishCall(manager == null ? null : manager.getCall());
    }


  /**
   * Sends the pending command bytes only when the transport reports pending entries. Any
   * exception, including one from the send, is swallowed, so the caller gets no failure signal.
   */
  public void stopLongRunningService() {
    try {
      synchronized (outgoingMessage) {
        if (outgoingMessage != null) {
          if (outgoingMessage.getTransport().getCount() != 0) {
            LongRunningService.sendData(this.outgoingMessage.toBytes());
            // Call state is reset only after sendData returns. If the send throws, the reset is
            // skipped.
            resetCallState();
          }
        }
      }
    }
    catch (Exception e) {
    }
  }


  public void setServerAddress(String address) {
    this.serverAddress = address;
  }


  public void setAutoConnect(boolean visible) {
    this.appVisible = visible;
  }


  public ArrayList<StateEntry> getTaskList() {
    return this.pendingCalls;
  }

  public NetworkDisplay getNetworkDisplay() {
    return this.networkDisplay;
  }




  public int getPttShape() {
    return this.pttShape;
  }


  public void loadLoginPage() {
    try {
      if (this.overlayWebView != null) {
        String fileHost = null;
        String localhost = "127.0.0.1";
        // An empty or missing server address falls back to the loopback host.
        if (getConfig().getServerAddress() != null && (getConfig().getServerAddress().length() > 0)) {
          fileHost = getConfig().getServerAddress();
        } else {
          fileHost = localhost;
        }
        String urlToCall = ServiceUrls.nativeLoginUrl(fileHost, this.getString(R.string.login_endpoint));
        this.overlayWebView.loadUrl(urlToCall);
      }

    }
    catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(getInstance(), R.string.error_creating_login, Toast.LENGTH_SHORT).show();
    }
  }

	public void loadWebPage(String url) {
		try {
			getWebView().loadUrl(url);
			loadLoginPage();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}


  public void saveSettings() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    // Fill in a known server definition when no server address is set
    if (locationInit.getServerAddress() == null || locationInit.getServerAddress().equals("")) {
      ServerDefinition svrInfo = null;
      if (locationInit.getServerName() != null) {
        svrInfo = ServerDefinitionStore.findByName(locationInit.getServerName());
      }
      if (svrInfo == null) {
        svrInfo = ServerDefinitionStore.getDefinition(0);
      }
      if (svrInfo != null) {
        locationInit.setExtraInfo(svrInfo.getExtraInfo());
        locationInit.setPriority(svrInfo.getPriority());
        locationInit.setServer(svrInfo.getName(), locationInit.getServerOption());
      }
    }
    // Port and distance filter are stored as strings, so whoever reads them must parse them back
    // to numbers.
    editor.putString("server_address", locationInit.getServerAddress());
    editor.putString("listen_port", String.valueOf(locationInit.getListenPort()));
    editor.putString("handset_name", locationInit.getHandsetName().getText());
    editor.putString("handset_number", locationInit.getHandsetNumber().getValue());
    editor.putString("photo_path", locationInit.getPhotoPath());
    editor.putString("video_path", locationInit.getVideoPath());
    editor.putString("player_path", locationInit.getPhotoPath());
    editor.putString("audio_path", locationInit.getAudioPath());
    editor.putString("camera_path", locationInit.getCameraPath());
    editor.putBoolean("voice_alert", locationInit.isVoiceAlert());
    editor.putString("distance_filter", String.valueOf(locationInit.getDistanceFilter()));
    editor.putBoolean("override_xfer_limit", locationInit.isOverrideXferLimit());

    // commit() writes to storage before it returns, so it blocks the calling thread. It is used
    // rather than apply() because of that guarantee.
    editor.commit();
  }




  public void setPendingMessage(String message) {
    this.pendingMessage = message;
  }




  /**
   * For example, a baseLevel of 2 gives 3. The field itself is not changed.
   */
  public int getNextAttempt() {
    return this.baseLevel + 1;
  }


  public MbTilesHelper getActiveMapLayer() { return this.mbTilesHelper; }


  public Set<String> getAllowedUsers()
  {
    return this.allowedNames;
  }


  public void connectMumble() {
    bindMumbleService();

    if (this.serverStore == null) {
      this.serverStore = new LocalServerStore(this);
    }

    this.serverStore.clearServers();

    if (this.mumbleSettings == null) {
      this.mumbleSettings = MumbleSettings.getInstance(this);
    }

    // The input mode is forced to push-to-talk on every connect. This overrides any value stored
    // in the settings.
    this.mumbleSettings.setInputMode("ptt");
    try {
      // Without any certificate file no connection is tried; only startLogLoadTask runs.
      if (CertificateStore.listCertificateFiles(getApplicationContext()).size() == 0) {
        startLogLoadTask();
        return;
      }
      // When several certificate files exist, the first one listed is always used.
      this.mumbleSettings.setCertificatePath(((File) CertificateStore.listCertificateFiles(this).get(0)).getAbsolutePath());

      // Not connected and not connecting: start a new connection
      if ((this.mumbleService == null) ||
        ((this.mumbleService.getConnectionState() != JumbleService.ConnectionState.CONNECTED) && (!this.mumbleService.isReconnecting())
          && (this.mumbleService.getConnectionState() != JumbleService.ConnectionState.CONNECTING)
          && (this.mumbleAddress != null) && (this.mumblePort != null) && (this.mumbleKey != null))) {
        // Each attempt builds a new ConnectTask. If getMumbleServer() returns null, the task is
        // made but never executed.
        if (this.connectTask != null) this.connectTask = null;
        this.connectTask = new ConnectTask(this, this.serverStore);
        if (getMumbleServer() != null)
          this.connectTask.execute(new Server[]{getMumbleServer()});
        return;
      }
      if (this.mumbleService == null) {
        return;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
    }

    try {
      // Reconnect when the configured server differs from the current one
      Server service = this.mumbleService.getTargetServer();
      // Reconnects only when host, port and password are all set and one of them differs from the
      // current target server. A port that does not parse as an integer throws here, and the catch
      // below drops it, so no reconnect happens.
      if ((this.mumbleAddress != null) && (this.mumblePort != null) && (this.mumbleKey != null)
        && ((!service.getHost().equals(this.mumbleAddress)) || (!service.getPassword().equals(this.mumbleKey)) || (service.getPort() != Integer.parseInt(getInstance().mumblePort)))) {
        // The old session is disconnected before the new ConnectTask is built, so the two
        // connections never overlap.
        this.mumbleService.disconnect();
        if (this.connectTask != null) this.connectTask = null;
        this.connectTask = new ConnectTask(this, this.serverStore);
        if (getMumbleServer() != null)
          this.connectTask.execute(new Server[]{getMumbleServer()});
      }
    }
    catch (Exception e) {
    }
  }




  public String getCurrentGroup() {
    return this.currentGroup;
  }


  public void setPreferredChannel(String channelName) {

    this.preferredChannel = channelName;
  }


  public boolean setMumbleTransmitting(boolean transmitting) {
    boolean isTransmitting = false;
    // Without a bound service this returns false and nothing is changed.
    AgisMumbleService service = this.mumbleService;
    if (service != null) {
      isTransmitting = service.switchSpeaker(transmitting);
      if (isTransmitting) {
        speakerOn = transmitting;
      }
    }
    return isTransmitting;
  }

	public void setMumbleTalking(boolean talking) {
		try {
			// No-op until mumbleService is set; errors are only logged.
			if(mumbleService==null) {
				return;
			}
			if(talking) {
				mumbleService.setTalkingState(true);
			}else {
				mumbleService.setTalkingState(false);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setMumbleListening(boolean listening) {
		try {
			if(mumbleService==null) {
				return;
			}
			if(listening) {
				mumbleService.selfUnmuteAll();
			}else {
				mumbleService.selfMuteDeafen();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

    public boolean isMumbleConnected() {
        AgisMumbleService service = this.mumbleService;
        // The service is read once into a local so the null check and isReady use the same
        // instance.
        return service != null && service.isConnected();
    }


  public DatagramSocket getControlSocket() {
    return this.controlSocket;
  }


  public boolean isPttDisabled() {
    return this.pttDisabled;
  }


  public ArrayList<MapTileRequest> getDownloadQueue() {
    return this.downloadQueue;
  }


  public void loadProfilePage() {
    try {
      if (this.profileWebView != null) {
        String fileHost = "";
        String localhost = "127.0.0.1";
        if (getConfig().getServerAddress() != null && (getConfig().getServerAddress().length() > 0)) {
          fileHost = getConfig().getServerAddress();
        } else {
          fileHost = localhost;
        }
        // The profile URL is always built as https. The login URL instead comes from ServiceUrls.
        String urlToCall = "https://" + fileHost + "/" + this.getString(R.string.update_profile_endpoint);
        this.profileWebView.loadUrl(urlToCall);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(getInstance(), R.string.error_creating_login, Toast.LENGTH_SHORT).show();
    }
  }


  public void selectMumbleUser() {
    try {
      Iterator<User> userIterator = getMumbleService().getModelUsers().values().iterator();
      boolean foundUser = false;
      User user;
      // The search stops at the first user whose trimmed name matches the current user's trimmed
      // name.
      while ((userIterator != null) && (!foundUser)) {
        user = userIterator.next();
        if ((user != null) && (user.getName().trim().equals(AppPreferences.getInstance().getCurrentUser().getName().trim()))) {
          foundUser = true;
          setLocalUser(user);
        }
      }
    }
    catch (Exception e) {

    }
  }


  public String getStoredServerAddress()
  {
    return this.serverAddress;
  }


  public void setUserName(String userName) {
    this.userName = userName;
  }


  public void setPacketData(boolean paramBoolean)
  {
  }


  public Hashtable<String, DBRecord> getChannelGroups() {
    return this.channelGroups;
  }


  public long getLastUpdateTime() {
    return this.heartbeatTime;
  }


  public ArrayList<SortKey> getLiveStreams() {
    return this.liveStreams;
  }


  public void resetVoiceState() {
    // The gate is replaced before refreshStatus(), so the refresh sees the unrestricted gate.
    this.callStateHolder = FeatureGate.unrestrictedGate();
    refreshStatus();
    // The session, flag, target and fullscreen reset runs only when config exists and asks for
    // reset on start.
    if ((getConfig() != null) && (getConfig().isResetOnStart())) {
      setSessionActive(false);
      clearFlag(true);
      setSelectedTarget(null);
      setFullscreen(false);
      if (getMapRenderer() != null) {
        getMapRenderer().refreshDisplaySetup();
      }
    }
  }


  /** Whether the voice side is held idle; leaveIdleMode clears it. */
  private boolean idleMode;

  public void setIdleMode(boolean idleMode) {
    this.idleMode = idleMode;
  }

    public void leaveIdleMode() {
        setIdleMode(false);
    }


  public void startAudioRecorder() {
    try {
      // The host is taken from config only when none is set yet, so a later config change is not
      // seen once a host is cached.
      if (this.targetHost == null) {
        this.targetHost = getConfig().getAudioHost();
      }

      if (!this.recording) {
        this.recording = true;
      }
      this.captureThread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            DatagramSocket sendSocket = new DatagramSocket();

            // An empty or unresolvable host leaves hostAddress null. Captured audio is then played
            // back locally instead of being sent over UDP.
            InetAddress hostAddress = null;
            if ((targetHost != null) && (targetHost.length() > 0)) {
              try {
                hostAddress = InetAddress.getByName(targetHost);
              }
              catch (UnknownHostException e) {
              }
            }
            // The port is read once per thread, so a changed port takes effect only on the next
            // start.
            int port = getAudioPort();

            // The loop runs until recording is set false, and the socket is closed after it exits.
            while (recording) {
              try {
                if ((audioRecord == null) || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                  continue;
                }
                try {
                  audioRecord.read(recordBuffer, 0, recordBuffer.length);
                  if (hostAddress != null) {
                    // Send it via UDP
                    DatagramPacket packet = new DatagramPacket(recordBuffer, recordBuffer.length, hostAddress, port);
                    sendSocket.send(packet);
                  }
                  else {
                    playAudio(recordBuffer);
                  }
                }
                catch (Exception e) {
                }
              }
              catch (Exception e) {
                // Only errors outside the read/send step are logged, and they end the capture
                // thread.
                Logger2.error(logTag, "P25 Record error: " + e.getMessage());
                break;
              }
            }
            sendSocket.close();
          }
          catch (Exception e) {
          }
        }
      }, "AudioRecorder Thread");
      this.captureThread.start();
    }
    catch (Exception e) {
    }
  }


    public int getSelectedIndex() {
        return selectedIndex;
    }




    /**
     * Only API levels below 17 write the setting. From 17 on the system setting cannot be written
     * here, so the settings screen is opened instead.
     */
    public void setAirplaneMode(boolean enabled) {
        if (Build.VERSION.SDK_INT < 17) {
            // Older releases let apps switch airplane mode directly
            try {
                ContentResolver contentResolver = getContentResolver();
                // A missing setting reads as 0 (off). The write and broadcast happen only when the
                // current state differs from the requested one.
                if ((Settings.System.getInt(contentResolver, "airplane_mode_on", 0) == 1) != enabled) {
                    Settings.System.putInt(getContentResolver(), "airplane_mode_on", enabled ? 1 : 0);
                    Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
                    // Listeners of the airplane mode broadcast read the new state from the "state"
                    // extra.
                    intent.putExtra("state", enabled);
                    sendBroadcast(intent);
                }
            } catch (ActivityNotFoundException e) {
                Log.e(tag, e.getMessage());
            }
        } else {
            // Newer releases only allow opening the settings screen
            try {
                Intent intent = new Intent("android.settings.AIRPLANE_MODE_SETTINGS");
                // NEW_TASK is required because the activity is started from the Application
                // context, not from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // This falls back to the wireless settings screen when the airplane mode screen is
                // absent. If neither exists, nothing is shown.
                try {
                    Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {}
            }
        }
    }


    public Hashtable<String, DBRecord> getRecordTable() {
        return map;
    }


    public boolean isFullScreen() {
        return fullScreen;
    }


    /**
     * Returns 0 when the platform has no such dimension or the status bar is hidden.
     */
    public int getStatusBarHeight() {
        int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return identifier > 0 && !hidesStatusBar() ? getResources().getDimensionPixelSize(identifier) : 0;
    }


    public void clearPendingRequest() {
    }




    public AlertDialog getAlertDialog() {
        return alertDialog;
    }


    public void setLastReply(String reply) {
        lastReply = reply;
    }


    /**
     * Whitespace is trimmed after the length test. " ab1 " gives "AB1", but "  " gives "". An
     * empty setting or a config error gives "TEST".
     */
    public String getCallSign() {
        try {
            String callSign = getConfig().getCallSign();
            if (callSign != null && callSign.length() > 0) {
                return callSign.toUpperCase().trim();
            }
        } catch (Exception ignored) {}
        return "TEST";
    }

    /** The call sign as it is set, without the case change and default of getCallSign. */
    public String getCallSignText() {
        return getConfig().getCallSign();
    }

    /** The own unit's symbol as it is set. */
    public String getSymbolText() {
        return getConfig().getStartingSymbol();
    }

    private lib.session.SessionInfo sessionInfo = new lib.session.SessionInfo();

    public lib.session.SessionInfo getConnectionIdentity() {
        return sessionInfo;
    }

    public lib.session.SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public String lookupCode(String name) {
        if (name != null && name.length() != 0) {
            // statusNames and statusAbbreviations are parallel arrays read at the same index. Only the
            // input is trimmed. The first match wins, and null means no match.
            for (int i = 0; i < AppConstants.statusNames.length; i++) {
                if (name.trim().equals(AppConstants.statusNames[i])) {
                    return AppConstants.statusAbbreviations[i];
                }
            }
        }
        return null;
    }

    /**
     * The first group whose trimmed name equals the configured group name wins. Returns -1 when no
     * group matches or there is no group list.
     */
    public int currentGroupIndex() {
        GroupBook groups = app().getGroups();

        int gIndex = -1;

        if (groups != null) {

            int gCount = groups.size();

            for (int g = 0; g < gCount; g++) {

                GroupInfo group = groups.get(g);
                if (group != null && group.getName().trim().equals(getConfig().getGroupName().trim())) {
                    gIndex = g;
                    break;
                }
            }
        }

        if (gIndex == -1) {
            return -1;
        } else {
            return (int) groups.get(gIndex).getSequence();
        }
    }

    /**
     * Uses the same name matching as currentGroupIndex. Returns null when no group matches,
     * otherwise the trimmed call id.
     */
    public String currentCallId() {
        GroupBook groups = app().getGroups();

        int gIndex = -1;

        if (groups != null) {

            int gCount = groups.size();

            for (int g = 0; g < gCount; g++) {

                GroupInfo group = groups.get(g);
                if (group != null && group.getName().trim().equals(getConfig().getGroupName().trim())) {
                    gIndex = g;
                    break;
                }
            }
        }

        if (gIndex == -1) {
            return null;
        } else {
            return groups.get(gIndex).getPhone().trim();
        }
    }

    public void joinGroup(GroupInfo group) {
        // The active group is set in the settings first; the own position report then carries it.
        getSettings().setDefaultGroup(group.getName());
        getMessageProcessor().sendOwnPosition('F', null);
    }

    /**
     * State is reset only when the group left is the active one, compared after trimming both
     * keys. activeUid is captured before the reset so the PTT check below sees the old group.
     */
    public void leaveGroup(GroupInfo group) {
        UpperKey activeUid = getSettings().getGroupUid();
        if (activeUid != null && activeUid.getValue().trim().equals(new UpperKey(group.getName()).getValue().trim())) {
            getSettings().setDefaultGroup("TEST");
            getMessageProcessor().sendOwnPosition('F', null);
            String pttGroup = PreferenceManager.getDefaultSharedPreferences(this).getString("ptt_group", getInstance().getDefaultPttGroup());
            if (pttGroup != null && pttGroup.equals(activeUid.getValue())) {
                sendBroadcast(new Intent("com.lornevex.android.private.ACTION_PTT_BUTTON_UPDATE"));
                CircleButton button;
                int textSize;
                // A text size above 6 becomes 7; otherwise it becomes 12.
                if (callButton.getTextSize() > 6) {
                    button = callButton;
                    textSize = 7;
                } else {
                    button = callButton;
                    textSize = 12;
                }
                button.setTextSizeSp(this, textSize);
                if (getSettings().getVoiceProtocol() == AppConstants.VoiceBackend.MUMBLE) {
                    reconnectMumble();
                }
            }
        }
        // The group is removed in every case, even when it was not the active group.
        getGroupBook().removeGroup(getGroupBook().findGroupByName(group.getName().trim(), (int) group.getType()));
    }

    private app.messages.MessageSettings messageSettings = new app.messages.MessageSettings();

    public app.messages.MessageSettings getMessageSettings() {
        return messageSettings;
    }




    public LinkBroker getLinkBroker() {
        return linkBroker;
    }

    public Set<String> getSubscribedChannels() {
        return subscribedChannelsSet;
    }


    public void disconnectMumble() {
        try {
            if (mumbleService == null) {
                return;
            }
            mumbleService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the Mumble service, clears the connection details and unbinds
     * from the service if it was bound.
     */
    public void disconnectMumbleService() {
        AgisMumbleService service;
        boolean wasBound;
        // Reads and clears the service and its binding flags in one step under this object's
        // monitor, so only one concurrent caller gets the service to stop. A bind still in
        // progress also counts as bound and is undone below.
        synchronized (this) {
            service = this.mumbleService;
            wasBound = bound || binding;
            this.mumbleService = null;
            bound = false;
            binding = false;
        }
        try {
            if (service != null) {
                try {
                    SessionManager.getOwnTrack().setVoiceConnected(false);
                    // The own track is marked voice-disconnected on the map unless the app is in
                    // distress alert mode with lite updates.
                    if (mapController != null && (getConfig().getFlavor() != AppConstants.AppFlavor.DISTRESS
                            || getConfig().getUserRole() != AppConstants.UserRole.LITE)) {
                        mapController.updateObject((Object) SessionManager.getOwnTrack());
                    }
                    service.disconnect();
                    service.stopForeground(true);
                    service.stopSelf();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Runs even if disconnect or stop throws, so connection details never outlive the
            // service.
            currentAddress = null;
            currentToken = null;
            currentDeviceId = null;
            if (wasBound) {
                try {
                    // unbindService throws IllegalArgumentException for a connection that is not
                    // registered. That case is ignored, so repeated calls are harmless.
                    unbindService(serviceConnection);
                } catch (IllegalArgumentException e) {}
            }
        }
    }






    /**
     * A null or non-numeric value falls back to 1536000 (1500 × 1024). Negative numbers are taken
     * as parsed.
     */
    public void setMaxFileSize(long value) {
        maxFileSize = value;
    }


    public HashMap<String, JSONObject> getCachedJson() {
        return cachedJson;
    }




    public int getVolumeLevel() {
        return volumeLevel;
    }






    public Set<String> getActiveUsers() {
        return activeUsers;
    }


    public void setLastCommand(String command) {
        lastCommand = command;
    }


    public AlertDialog getConfirmDialog() {
        return confirmDialog;
    }


    public long getTransferredBytes() {
        return transferredBytes;
    }


    public Toolbar getTopToolbar() {
        return topToolbar;
    }


    public boolean isAlarmActive() {
        return alarmActive;
    }


    public void clearMainActivity() {
        setMainActivity((LifeRingMain) null);
    }


    public String getStatusTextValue() {
        return statusText;
    }


    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Created on first use, so this never returns null.
     */
    public AppRegistry getRegistry() {
        AppRegistry current = registry;
        if (current == null) {
            current = new AppRegistry();
            registry = current;
        }
        return current;
    }




    public long getMaxFileSize() {
        return maxFileSize;
    }


    public Set<String> getBlockedUsers() {
        return blockedUsers;
    }


    public boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * A stored manual position for the owner is re-sent as a new report marked manual. Only
     * latitude and longitude are copied.
     */
    public void restoreManualPosition() {
        PointerMessage stored = getPositionManager().getPointer(SessionManager.getOwnTrack().getAddress());
        if (stored != null) {
            PointerMessage report = new PointerMessage();
            report.setOwner(getInstance().getSettings().getOwnAddress());
            report.setLatitude(stored.getLatitude());
            report.setLongitude(stored.getLongitude());
            report.setSource(AppConstants.SourceType.SRC_MANUAL);
            getMessageProcessor().sendMessage(report);
            // Clearing the entry after sending means each stored position is sent only once.
            getPositionManager().setPointer(SessionManager.getOwnTrack().getAddress(), null);
        }
    }






    public void setCurrentTitle(String currentTitle) {
        this.currentTitle = currentTitle;
    }




    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }


    public Queue<Intent> getIntentQueue() {
        return intentQueue;
    }


    public boolean isMuted() {
        return muted;
    }






    /**
     * A null key is ignored.
     */
    public void removeContext(String key) {
        if (key != null) {
            contextMap.remove(key);
        }
    }

    public AppRegistry.Entry getRegistryEntry() {
        return registryEntry;
    }




    public MenuGrid getMenuGrid() {
        return menuGrid;
    }

	// Unchecks every menu toggle except the given one
	public void uncheckOtherToggles(View view) {
		// There are exactly ten toggles, compared by identity, so a view outside the grid unchecks
		// all ten. Each must be a ToggleButton for the cast.
		View[] views = new View[10];
		MenuGrid grid = menuGrid;
		views[0] = grid.row1Buttons[0];
		views[1] = grid.row1Buttons[1];
		views[2] = grid.row1Buttons[2];
		views[3] = grid.row1Buttons[3];
		views[4] = grid.row1Buttons[4];
		views[5] = grid.row2Buttons[0];
		views[6] = grid.row2Buttons[1];
		views[7] = grid.row2Buttons[2];
		views[8] = grid.row2Buttons[3];
		views[9] = grid.row2Buttons[4];
		for (View other : views) {
			if (view != other) {
				((ToggleButton) other).setChecked(false);
			}
		}
	}


    public TileOverlay getTileOverlay() {
        return tileOverlay;
    }


    public boolean isConnecting() {
        return connecting;
    }




    public Activity getCurrentActivity() {
        return currentActivity;
    }


    public CryptoManager getCryptoManager() {
        return cryptoManager;
    }


    public long getLastSeen() {
        return lastSeen;
    }


    public boolean isTracking() {
        return tracking;
    }






    public NetworkClient getNetworkClient() {
        return networkClient;
    }


    public AgisMumbleService getMumbleService() {
        return mumbleService;
    }

    /** The external push-to-talk button device. */
    private ptt.device.PttDevice configStore = new ptt.device.PttDevice();

    public void startPttTimerIfReady() {
        // For the LOUDTALKS backend, the timer starts when PTT is enabled and any of these holds:
        // the device is disconnected, its button is pressed, the user is not talking, or blocked
        // is set. Other backends go through canStartMumble.
        boolean loudTalksReady = getConfig().getVoiceBackend() == AppConstants.VoiceBackend.LOUDTALKS
                && isPttEnabled()
                && (!getConfigStore().isConnected() || getConfigStore().isPressed() || !talking || blocked);
        if (!loudTalksReady && !canStartMumble(getConfig().getVoiceBackend(), isPttEnabled(), getMumbleService(), blocked)) {
            return;
        }
        try {
            sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_INIT_PTT"));

            // A successful start consumes the blocked flag.
            if (blocked)
                blocked = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ptt.device.PttDevice getConfigStore() {
        return configStore;
    }

    private com.lornevex.android.apps.lifering.util.PttBluetoothManager pttButtonManager;
    private com.lornevex.android.apps.lifering.util.ZeemoteAdapter zeemoteAdapter;

    /**
     * Links the PTT button device that the settings name (HANDSFREE_BTDEVICE_NAME): the Connector
     * service, the Bluetooth button manager and the Zeemote controller. Their button broadcasts
     * talk through AgisMumbleService's TALK receiver. Once per process.
     */
    public void startPttDevices() {
        String name = getConfig().getPttDeviceName();
        if (name == null || name.length() == 0 || pttButtonManager != null) {
            return;
        }
        startService(new Intent(this, Connector.class).putExtra("ID", name).putExtra("turnOn", true));
        pttButtonManager = new com.lornevex.android.apps.lifering.util.PttBluetoothManager();
        zeemoteAdapter = new com.lornevex.android.apps.lifering.util.ZeemoteAdapter();
    }




    public boolean isUiVisible() {
        return uiVisible;
    }


    /**
     * Does nothing on a locked account. Local request, tracking, cache and history state is
     * cleared before any reconnect, so the new session starts from empty.
     */
    public void resetSession() {
        if (isLocked()) {
            return;
        }
        clearPendingRequest();
        resetTracking();
        getMessageCache().clear();
        clearHistory();
        sendBroadcast(new Intent("com.lornevex.android.private.ACTION_DB_RESET_QUERY_TIME"));
        if (hasServer()) {
            // Host and port are handed to the service before restartConnection, so the restart
            // uses the current config.
            LongRunningService.setAddress(getConfig().getServerHost());
            LongRunningService.setPort(getConfig().getServerPort());
            LongRunningService.closeConnection();
            if (LongRunningService.isRunning() && FileTransferService.getInstance() != null
                    && FileTransferService.getInstance().isRunning()) {
                FileTransferService.getInstance().setActive(false);
                messageProcessor.setConnected(false);
                // Reconnect the file transfer service off the main thread
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            FileTransferService.getInstance()
                                    .configure(new InetSocketAddress(getConfig().getServerHost(),
                                    getConfig().getFileTransferPort()));
                        } catch (Exception ignored) {}
                    }
                }.start();
            }
        }
        // The session always ends offline and unregistered, whether or not a server is configured.
        registered = false;
        setOnline(false);
        getMessageProcessor().setConnected(false);
    }


    /**
     * The group settings are saved with the config.
     */
    public SettingsStore getSettingsStore() {
        SettingsStore store = getConfig();
        if (store != null) {
            return store;
        }
        return null;
    }


    public String getLastServer() {
        return lastServer;
    }




    public long getLastSyncTime() {
        return idleTime;
    }


    public boolean isInBackground() {
        return inBackground;
    }








    public MyHorizontalLayout getHorizontalLayout() {
        return horizontalLayout;
    }


    public AlertDialog getProgressAlertDialog() {
        return progressDialogAlertDialog;
    }


    /**
     * Always false.
     */
    public boolean isDemoMode() {
        return false;
    }




    public AlertBook getChannelConfig() {
        return alertBook;
    }


    public com.lornevex.android.apps.lifering.mumble.FloatingPttButton getFloatingPtt() {
        return floatingPttButton;
    }


    public String getScopedCallKey() {
        // With no active track or origin, an empty user id is scoped instead.
        String userId = (AppPreferences.getActiveTrack() != null && AppPreferences.getActiveTrack().getOrigin() != null) ? AppPreferences.getActiveTrack().getOrigin().getValue() : "";
        return nativeSessionState.scopedKey(userId);
    }


    public android.app.ProgressDialog getArchiveProgressDialog() {
        return this.archiveProgressDialog;
    }


    public boolean isFirstLaunch() {
        return this.isFirstLaunch;
    }


    public void broadcastOwnPosition() {

        TrackFile t = AppPreferences.getActiveTrack();

        if(t!=null) {

            Intent e = new Intent("com.lornevex.android.gotenna.GT_OWN_POS");
            e.putExtra("lat",t.getAvgSpeed());
            e.putExtra("lon",t.getPeakSpeed());

            try {
                // The phone number must parse as a long. If it is missing or holds other
                // characters, nothing is broadcast.
                e.putExtra("phone", Long.parseLong(getConfig().getOwnUser().getPhoneNumber()));
            } catch (Exception ee) {
                return;
            }

            e.putExtra("groups",getGroupManager().getGroupIds());

            sendBroadcast(e);
        }
    }


    public double distanceKm(double lat1,double lat2,double lon1,double lon2) {

        double dLat = lat1 - lat2;
        double dLon = lon1 - lon2;

        // This is a flat distance with no latitude correction, scaled by 60. For example, (10, 9,
        // 5, 5) gives sqrt(1*1 + 0*0) * 60 = 60.
        return Math.sqrt(dLat*dLat + dLon*dLon) * 60.0;
    }






    public long setSyncState(VoiceCallDeck call) {

        // A null call returns 0 and leaves the stored call and id unchanged.
        if(call==null) {
            return 0;
        }

        // The id and the call are assigned under the same lock, so readers holding lock never see
        // one without the other.
        synchronized (lock) {
            long nextId = callStateMachine.nextId();
            voiceCallDeck = call;
            activeCallId = nextId;
            return nextId;
        }
    }


    public Bitmap duplicateBitmap(Context context,Bitmap bmpSrc) {
        return duplicateBitmap(context, bmpSrc, true);
    }


    public Bitmap duplicateBitmap(Context context,Bitmap bmpSrc, boolean b) {

        int width = bmpSrc.getWidth();
        int height = bmpSrc.getHeight();
        Bitmap.Config config = bmpSrc.getConfig();

        File cacheDir = context.getCacheDir();
        File temp = null;

        try {
            // Create a temporary file that will not live beyond this app.
            temp = File.createTempFile(Long.toString(System.currentTimeMillis()), null, cacheDir);
            // The file lives in the cache directory. It is deleted on the success path, in
            // finally, and again at exit.
            temp.deleteOnExit();
            // Get a file channel to write data and read data from.
            RandomAccessFile rndBitmap = new RandomAccessFile(temp, "rw");

            FileChannel chan = rndBitmap.getChannel();
            // Map the whole bitmap into memory as a readable and writable region.
            MappedByteBuffer mapBmp = chan.map(FileChannel.MapMode.READ_WRITE, 0, bmpSrc.getRowBytes()*height);
            // Store the bitmap data from the Bitmap to the Buffer which is written to the file.
            bmpSrc.copyPixelsToBuffer(mapBmp);
            // Copy the Bitmap data to the screenCap bitmap
            Bitmap screenCap = Bitmap.createBitmap(width, height, config);
            ((Buffer) mapBmp).position(0);
            // copyPixelsToBuffer leaves the position at the end, so it is rewound to 0 above
            // before the pixels are read back.
            screenCap.copyPixelsFromBuffer(mapBmp);
            chan.close();
            rndBitmap.close();

            temp.delete();
            return screenCap;
        } catch (Exception e) {
            // Any failure, including a bitmap config that createBitmap rejects, returns null to
            // the caller.
            return null;
        } finally {
            if(temp!=null) {
                temp.delete();
            }
        }
    }


    public android.graphics.drawable.Drawable loadSymbolDrawable(int slice, String iconFileName) {

        android.graphics.drawable.Drawable icon = null;

        // A cached drawable for this slice is returned even when iconFileName differs from the one
        // first used.
        if(SymbolCatalog.drawableCache!=null && SymbolCatalog.drawableCache.containsKey(slice)) {
            icon = SymbolCatalog.drawableCache.get(slice);
            return icon;
        }

        // Only names containing ".png" are loaded. Any other name returns null.
        if(iconFileName!=null && iconFileName.indexOf(".png")>=0) {

            if(SymbolCatalog.useFontFiles==true) {

                File file = new File(AppConstants.appDir.getPath() + "/font/" + iconFileName);

                if (file.exists()==true) {
                    icon = android.graphics.drawable.Drawable.createFromPath(file.getPath());
                }

            } else {
                // The resource name is the part before ".png", so "abc.png" looks up drawable
                // "abc".
                int resourceId = getResources().getIdentifier(iconFileName.substring(0, iconFileName.indexOf(".png")), "drawable", getPackageName());

                if (resourceId > 0) {
                    icon = getResources().getDrawable(resourceId);
                }
            }
        }

        // Only successful loads are cached, so a missing icon is searched for again on every call.
        if(icon!=null && SymbolCatalog.drawableCache!=null) {
            SymbolCatalog.drawableCache.put(slice,icon);
        }

        return icon;
    }


    public android.graphics.drawable.Drawable resolveSymbolDrawable(int id, TrackFile f) {
        return resolveSymbolDrawable(id, f, false, (PositionRecord) null);
    }


    public android.graphics.drawable.Drawable resolveSymbolDrawable(int track,TrackFile key,boolean useCache,PositionRecord posEntry) {
        return resolveSymbolDrawable(track,key,useCache,posEntry,false);
    }


    /**
     * Resolves the map icon for a track. The order is: paused icon, then the explicit symbol, then
     * a generated or looked-up symbol, then a table entry, then a fixed icon chosen by affiliation
     * and track type. Any other desc value gets defaultIcon.
     */
    public android.graphics.drawable.Drawable resolveSymbolDrawable(int desc,TrackFile rec,boolean oper,PositionRecord loc,boolean hit) {

        try {

            String filename = null;

            if(rec.isPaused()==true) {
                return SymbolIcons.pausedIcon;
            }

            if(desc==0) { // track

                if(rec.getRadioMode()==AppConstants.RadioMode.XMIT_ONLY) {
                    return SymbolIcons.transmitOnlyIcon;
                }

                // The explicit-symbol path runs only when the track carries a symbol id (not -1)
                // and oper is false.
                if(rec.getSymbolId()!=-1 && oper==false) {

                    if(useMilSymbols) {

                        String symbolKey = getSymbolKey(rec);

                        SymbolCatalog.SymbolEntry entry = symbolKey != null ? SymbolIcons.SymbolTable.findMatch(symbolKey.split("-")) : null;

                        if(symbolKey==null || entry==null) {
                            filename = null;
                        }

                        else {
                            filename = entry.icon;
                        }

                        try {

                            String iconName = filename.replaceAll("\\*","");

                            // There are two caches. SymbolCatalog.drawableCache is keyed by icon
                            // file name, with '*' removed. The instance drawableCache is keyed by
                            // the symbol key from getSymbolKey.
                            if(SymbolCatalog.drawableCache.containsKey(iconName)) {
                                return SymbolCatalog.drawableCache.get(iconName);
                            }

                            if(drawableCache.containsKey(symbolKey)) {
                                return drawableCache.get(symbolKey);
                            }

                            try {

                                // AssetManager.open throws when the asset is missing. The empty
                                // catch below then lets the lookup go on to the symbol_gen
                                // directory.
                                java.io.InputStream ims = getResources().getAssets().open("font/" + iconName);

                                if(ims!=null) {
                                    // load font symbols from assets
                                    Bitmap bmp = BitmapFactory.decodeStream(ims);
                                    // Every symbol is scaled to an 80dp square whatever its source
                                    // size, so non-square sources are stretched.
                                    bmp = Bitmap.createScaledBitmap(bmp,getInstance().dpToPx(80),getInstance().dpToPx(80),true);
                                    BitmapDrawable bmd = new BitmapDrawable(bmp);
                                    SymbolCatalog.drawableCache.put(iconName,bmd);
                                    if (symbolKey != null) {
                                        drawableCache.put(symbolKey, bmd);
                                    }
                                    return bmd;
                                }

                            } catch (Exception e) {
                            }

                            // then from symbol_gen directory
                            File genDir = new File(AppConstants.appDir + "/symbol_gen");

                            if(genDir.exists() && genDir.isDirectory()) {

                                File file = new File(genDir,iconName);

                                if(file.exists()) {
                                    Bitmap bmp = ((BitmapDrawable)Drawable.createFromPath(file.getPath())).getBitmap();
                                    bmp = Bitmap.createScaledBitmap(bmp,getInstance().dpToPx(80),getInstance().dpToPx(80),true);
                                    BitmapDrawable bmd = new BitmapDrawable(bmp);
                                    SymbolCatalog.drawableCache.put(iconName,bmd);
                                    if (symbolKey != null) {
                                        drawableCache.put(symbolKey, bmd);
                                    }
                                    return bmd;
                                } else {

                                    SymbolCatalog.SymbolEntry entry2 = null;

                                    if (symbolKey != null) {
                                        entry2 = SymbolIcons.SymbolTable.findMatch(symbolKey.split("-"));
                                    }

                                    if (entry2 != null) {

                                        // The icon is not yet in symbol_gen, so a background
                                        // render is requested and nothing waits for it. This call
                                        // goes on to the fallbacks below.
                                        Intent intent = new Intent(getInstance(), JavascriptBackgroundService.class);

                                        intent.putExtra("sidc", entry2.sidc);
                                        intent.putExtra("key", symbolKey);
                                        intent.putExtra("call_type", 0);
                                        if (loc != null) {
                                            intent.putExtra("rec", loc);
                                        }
                                        startService(intent);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if(filename!=null && filename.length() > 0) {

                        String filename2 = "";
                        AppConstants.AffiliationType aff = rec.getStatistics().getRecord().getAffiliation();

                        // With no Resources, filename2 stays empty, no ".png" is found, and both
                        // lookups below are skipped.
                        if(getResources()==null) {
                            ;
                        }
                        else if(aff == AppConstants.AffiliationType.ID_FRIEND) {
                            // The first character of the icon name is swapped for an affiliation
                            // letter. For example, "fabc.png" on a hostile track becomes
                            // "habc.png". Affiliations not listed here use "u".
                            filename2 = "f" + filename.substring(1,filename.length());
                        } else if(aff == AppConstants.AffiliationType.ID_HOSTILE) {
                            filename2 = "h" + filename.substring(1,filename.length());
                        } else if(aff == AppConstants.AffiliationType.ID_UNKNOWN) {
                            filename2 = "u" + filename.substring(1,filename.length());
                        } else if(aff == AppConstants.AffiliationType.ID_AFRIEND) {
                            filename2 = "a" + filename.substring(1,filename.length());
                        } else if(aff == AppConstants.AffiliationType.ID_NEUTRAL) {
                            filename2 = "n" + filename.substring(1,filename.length());
                        } else if(aff == AppConstants.AffiliationType.ID_PENDING) {
                            filename2 = "p" + filename.substring(1,filename.length());
                        } else if(aff == AppConstants.AffiliationType.ID_SUSPECT) {
                            filename2 = "s" + filename.substring(1,filename.length());
                        } else {
                            filename2 = "u" + filename.substring(1,filename.length());
                        }

                        // A drawable resource is looked up only when the name contains ".png" and
                        // font files are off. Otherwise resourceId is -1 and the font directory is
                        // tried instead.
                        int resourceId = filename2.indexOf(".png") >= 0 ? SymbolCatalog.useFontFiles==false ? getResources().getIdentifier(filename2.substring(0,filename2.indexOf(".png")),"drawable",getPackageName()) : -1 : -1;

                        if(resourceId > 0) {
                            return loadCachedDrawable(rec.getSymbolId(),resourceId);
                        }

                        else if(filename2.indexOf(".png") >= 0 && SymbolCatalog.useFontFiles==true) {

                            String filename3 = AppConstants.appDir + "/" + "font/" + filename2;

                            File file = new File(filename3);

                            if(file.exists()) {
                                return loadDrawableFromPath(rec.getSymbolId(),file.getPath());
                            }
                        }
                    }
                }

                // fall back to a symbol generated for the track

                if(useMilSymbols) {

                    String symbolKey = getSymbolKey(rec);

                    SymbolCatalog.SymbolEntry entry = null;

                    if (symbolKey != null) {
                        entry = SymbolIcons.SymbolTable.findMatch(symbolKey.split("-"));
                    }

                    if(symbolKey==null || entry==null) {
                        filename = null;
                    } else {
                        filename = entry.icon;
                    }

                    try {

                        // If no table entry matched the symbol key, the name comes from
                        // findSymbol.
                        if(filename==null) {
                            filename = getInstance().findSymbolIcon(rec);
                        }

                        String iconName = filename.replaceAll("\\*","");

                        if(SymbolCatalog.drawableCache.containsKey(iconName)) {
                            return SymbolCatalog.drawableCache.get(iconName);
                        }

                        if(symbolKey!=null && drawableCache.containsKey(symbolKey)) {
                            return drawableCache.get(symbolKey);
                        }

                        try {

                            java.io.InputStream ims = getResources().getAssets().open("font/" + iconName);

                            if(ims!=null) {
                                // load font symbols from assets
                                Bitmap bmp = BitmapFactory.decodeStream(ims);
                                bmp = Bitmap.createScaledBitmap(bmp,getInstance().dpToPx(80),getInstance().dpToPx(80),true);
                                BitmapDrawable bmd = new BitmapDrawable(bmp);
                                SymbolCatalog.drawableCache.put(iconName,bmd);
                                if (symbolKey != null) {
                                    drawableCache.put(symbolKey, bmd);
                                }
                                return bmd;
                            }

                        } catch (Exception e) {
                        }

                        // then from symbol_gen directory

                        File genDir = new File(AppConstants.appDir + "/symbol_gen");

                        if(genDir.exists() && genDir.isDirectory()) {

                            File file = new File(genDir,iconName);

                            if(file.exists()) {
                                Bitmap bmp = ((BitmapDrawable)Drawable.createFromPath(file.getPath())).getBitmap();
                                bmp = Bitmap.createScaledBitmap(bmp,getInstance().dpToPx(80),getInstance().dpToPx(80),true);
                                BitmapDrawable bmd = new BitmapDrawable(bmp);
                                SymbolCatalog.drawableCache.put(iconName,bmd);
                                if(symbolKey!=null) {
                                    drawableCache.put(symbolKey,bmd);
                                }
                                return bmd;
                            } else {

                                SymbolCatalog.SymbolEntry entry2 = null;

                                if(symbolKey!=null) {
                                    entry2 = SymbolIcons.SymbolTable.findMatch(symbolKey.split("-"));
                                }

                                // Unlike the explicit-symbol path, this request is sent even with
                                // no table match. The icon name is then passed as sidc.
                                Intent intent = new Intent(getInstance(), JavascriptBackgroundService.class);

                                if (entry2 != null) {
                                    intent.putExtra("sidc", entry2.sidc);
                                } else {
                                    intent.putExtra("sidc", filename);
                                }

                                intent.putExtra("key", symbolKey);
                                intent.putExtra("call_type", 0);
                                if (loc != null) {
                                    intent.putExtra("rec", loc);
                                }
                                startService(intent);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Commercial level definitions are used only when a raw resource named
                // commercial_level is packaged with the app.
                boolean useCommercial = getResources().getIdentifier("commercial_level","raw",getPackageName()) > 0;

                File trackLevelFile = new File(AppConstants.appDir + "/font/track_level.def");
                File commercialLevelFile = new File(AppConstants.appDir + "/font/commercial_level.def");

                Resources resources = getResources();
                ShortCode2 code = new ShortCode2(rec.getStatistics().getRecord().getShortCode());

                // first entry matching affiliation and track type is the fallback
                int bestIndex = -1;

                if(code!=null && SymbolIcons.catalog!=null &&
                        SymbolIcons.SymbolTable.getEntries()!=null && resources!=null) {

                    for(int inx=0;inx<SymbolIcons.SymbolTable.getEntries().size();inx++) {

                        SymbolCatalog.SymbolEntry entry2 = SymbolIcons.SymbolTable.getEntries().get(inx);
                        if(entry2==null) {
                            continue;
                        }

                        // bestIndex keeps the first entry whose affiliation and track type match.
                        // It is the fallback used when no category matches.
                        if(bestIndex == -1 &&
                                entry2.affiliation == rec.getStatistics().getRecord().getAffiliation() &&
                                entry2.dimension == rec.getStatistics().getRecord().getTrackType()) {

                            bestIndex = inx;

                            // With a blank label no category match is tried, and the first
                            // affiliation/type match is taken.
                            if (code.getLabel().trim().length() == 0) {
                                break;
                            }
                        }

                        // The category is compared after trimming, ignoring case. A match wins
                        // only if resolveSymbolEntry yields an icon; otherwise scanning goes on.
                        if(entry2.category.toLowerCase().trim().equals(code.getLabel().toLowerCase().trim()) &&

                                entry2.affiliation == rec.getStatistics().getRecord().getAffiliation() &&
                                entry2.dimension == rec.getStatistics().getRecord().getTrackType()) {
                            android.graphics.drawable.Drawable indicon = resolveSymbolEntry(rec, false, useCommercial, entry2, inx, resources, trackLevelFile, commercialLevelFile);
                            if (indicon != null) {
                                return indicon;
                            }
                        }
                    }
                }

                if(bestIndex >= 0) {
                    SymbolCatalog.SymbolEntry entry = SymbolIcons.SymbolTable.getEntries().get(bestIndex);

                    if(entry!=null) {
                        android.graphics.drawable.Drawable icon = resolveSymbolEntry(rec, false, useCommercial, entry, bestIndex, resources, trackLevelFile, commercialLevelFile);
                        if (icon != null) {
                            return icon;
                        }
                    }
                }

                AppConstants.AffiliationType aff = rec.getStatistics().getRecord().getAffiliation();

                // A null affiliation makes this switch throw NullPointerException, which leads to
                // the single retry in the catch below.
                switch(aff) {

                    case ID_FRIEND:
                    case ID_AFRIEND:

                        switch(rec.getStatistics().getRecord().getTrackType()) {
                            case TT_AIR:
                                return SymbolIcons.airFriendIcon;
                            case TT_SEA:
                                return SymbolIcons.seaFriendIcon;
                            case TT_FIXED:
                                return SymbolIcons.fixFriendIcon;
                            case TT_EW:
                                return SymbolIcons.insetFriendIcon;
                        }

                        return SymbolIcons.groundFriendIcon;

                    case ID_UNKNOWN:
                    case ID_PENDING:
                    case ID_NEUTRAL:

                        switch(rec.getStatistics().getRecord().getTrackType()) {

                            case TT_AIR:
                                return SymbolIcons.airUnknownIcon;

                            case TT_SEA:
                                return SymbolIcons.seaUnknownIcon;

                            case TT_FIXED:
                                return SymbolIcons.fixUnknownIcon;
                        }

                        return SymbolIcons.unknownIcon;

                    case ID_HOSTILE:
                    case ID_SUSPECT:
                    case ID_JOKER:
                    case ID_FAKER:

                        switch(rec.getStatistics().getRecord().getTrackType()) {
                            case TT_AIR:
                                return SymbolIcons.airHostileIcon;
                            case TT_SEA:
                                return SymbolIcons.seaHostileIcon;
                            case TT_FIXED:
                                return SymbolIcons.fixHostileIcon;
                            case TT_EW:
                                return SymbolIcons.insetHostileIcon;
                        }

                        return SymbolIcons.groundHostileIcon;
                }

                // This is reached only for affiliation values the switch above does not list.
                if(rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_FRIEND || rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_AFRIEND) {
                    return SymbolIcons.groundFriendIcon;
                }

                else if(rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_UNKNOWN || rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_PENDING ||
                        rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_NEUTRAL || rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_SUSPECT) {
                    return SymbolIcons.unknownIcon;
                }

                else if(rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_HOSTILE || rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_JOKER || rec.getStatistics().getRecord().getAffiliation() == AppConstants.AffiliationType.ID_FAKER) {
                    return SymbolIcons.groundHostileIcon;
                }

                return SymbolIcons.unknownIcon;
            }
            else {
                return SymbolIcons.defaultIcon;
            }

        } catch (Exception e) {

            Logger2.error(this.logTag,"Exception get bitmap type: " + e.getMessage());

            // This clears the label and strength on the record itself, so the reset lasts beyond
            // this call.
            if(hit==false && rec!=null) {

                rec.getStatistics().getRecord().setLabel("");
                rec.getStatistics().getRecord().setStrength(AppConstants.StrengthLevel.STRENGTH_UNSET);

                // On any exception the track's label and strength are reset and the lookup runs
                // once more with hit set. A second failure returns unknownIcon, so this recursion
                // is at most one level deep.
                return resolveSymbolDrawable(desc,rec,oper,loc,true);
            } else {
                return SymbolIcons.unknownIcon;
            }
        }
    }


	public Drawable resolveSymbolEntry(TrackFile track, boolean fontMode,
			boolean hideEncryption, SymbolCatalog.SymbolEntry symbolEntry,
			int timeout, Resources res, File fontNormal, File fontLandscape) {
		// The timeout is stored on the track before any lookup, so it is set even when null is
		// returned.
		track.setTimeoutSec(timeout);

		// Drawables are cached by timeout, not by icon name, so two symbols sharing a timeout
		// share one cached drawable.
		if (!SymbolCatalog.useFontFiles) {
			if (fontMode || hideEncryption) {
				int index = symbolEntry.icon.indexOf(".png");
				if (SymbolCatalog.drawableCache != null && SymbolCatalog.drawableCache.containsKey(timeout))
					return SymbolCatalog.drawableCache.get(timeout);

				if (index >= 0) {
					// The resource name is the icon name up to ".png", e.g. "hq.png" looks up
					// drawable "hq". getIdentifier returns 0 when absent, which ends in null.
					int resourceId = res.getIdentifier(symbolEntry.icon.substring(0, index), "drawable", getPackageName());
					if (resourceId > 0)
						return loadCachedDrawable(timeout, resourceId);
				}
			} else {
				// This path does not consult the drawable cache.
				return loadSymbolDrawable(timeout, symbolEntry.icon);
			}
		} else {
			// file-based font rendering
			if (fontNormal == null || !fontNormal.exists())
				if (fontLandscape == null || !fontLandscape.exists())
					return loadSymbolDrawable(timeout, symbolEntry.icon);

			int index = symbolEntry.icon.indexOf(".png");
			if (SymbolCatalog.drawableCache != null && SymbolCatalog.drawableCache.containsKey(timeout))
				return SymbolCatalog.drawableCache.get(timeout);

			if (index >= 0) {
				// The file name keeps its ".png" suffix, e.g. appDir/font/hq.png.
				File fontFile = new File(AppConstants.appDir + "/font/" + symbolEntry.icon);
				if (fontFile.exists())
					return loadDrawableFromPath(track.getTimeoutSec(), fontFile.getPath());
			}
		}

		return null;
	}

	
	Uri toFileUri(Context ctx, File file) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
				Uri.fromFile(file) :
				FileProvider.getUriForFile(ctx, "com.lornevex.android.apps.lifering.groupdistress.fileprovider", file);
	}

	
	
	public CallAvailability buildCallAvailability(CallRecord record) {
		return CallAvailability.build(record, getLocalUser() == null ? "" : getLocalUser().getName(),
				new CallAvailability.NameResolver() {
					@Override
					public String resolveName(String userId) {
						return findUserName(userId);
					}
				},
				16);
	}


	public CallStateMachine.ActiveStatus describeCallStatus(long recordId, String initiator, String groupName, long now) {
		return callStateMachine.describeStatus(recordId, initiator, groupName, now);
	}

	/**
	 * The File is returned even when the copy failed, so callers must check that it exists.
	 */
	public File copyUriToFile(Context context, Uri uri, String destPath){
	    File newFile = new File(destPath);
	    try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
	        saveStreamToPath(inputStream, destPath);
	    } catch (Exception e) {
	        Log.e("Save File", e.getMessage());
	        e.printStackTrace();
	    }
	    return newFile;
	}
	


	
	/**
	 * The input stream is not closed here; the caller keeps ownership. Null is returned only when
	 * the File cannot be created.
	 */
	public File saveStreamToPath(InputStream inputStream, String destPath){
	    File newFile = null; 
	    try {
	        newFile = new File(destPath);
	        OutputStream out = new FileOutputStream(newFile);

	        int read = 0;
	        byte[] bytes = new byte[1024];
	        while ((read = inputStream.read(bytes)) != -1) {
	            out.write(bytes, 0, read);
	        }
	        out.close();
		} catch (Exception e) {
			Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage());
		}

		return newFile;
	}
	

	
	
	public String formatDistanceMiles(double distance)
	{
		return formatDistance(distance* 1.858);
	}

	
	public String computeBearing(double latitude, double longitude)
	{		
	    // atan2 gives -pi..pi; times 57.29578 converts to degrees and the +180 shifts the range to
	    // 0..360. Example: atan2(1, 1) = 0.785 rad, 45 degrees, printed as "225".
	    int AngleG= (int)(Math.atan2(longitude, latitude)*57.29578);    		    

	    String position=new StringBuffer().append(String.format("%3d", AngleG+180)).toString();
	    
	    return position;
	}



	public String formatMessageDate(long timeInMilliSecond) {
		Calendar calendar = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		
		// Non-positive times and any formatting error both give "".
		if (timeInMilliSecond <= 0) return "";
		
		try {	    
			if (getInstance().getConfig().isLocalTime()) {
				TimeZone tz = TimeZone.getDefault();
				calendar.setTimeZone(tz);
				calendar.setTimeInMillis(timeInMilliSecond);
			} else {         
				calendar.setTimeInMillis(timeInMilliSecond);
			}

			if (today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
				return getString(R.string.today);
			} else if ((today.get(Calendar.DAY_OF_YEAR)-calendar.get(Calendar.DAY_OF_YEAR)) == 1) {
				return getString(R.string.yesterday);          	   
			} else if (today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
				return DateFormat.format("MMMM dd", calendar).toString();
			} else {
				return  DateFormat.format("MMMM dd yyyy, h:mm aa", calendar).toString();
			}
		} catch (Exception e) {

		}
		
		return "";
	}


	public String formatClock(long timeInMilliSecond, int index) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar today = Calendar.getInstance();
		
		if (timeInMilliSecond <= 0) return "";
		
		try {	    
			if (getInstance().getConfig().isLocalTime()) {
				TimeZone tz = TimeZone.getDefault();
				calendar.setTimeZone(tz);
				calendar.setTimeInMillis(timeInMilliSecond);
			} else {         
				calendar.setTimeInMillis(timeInMilliSecond);
			}

			// The default index shows a clock time for today, "yesterday" for the day before, and
			// a date otherwise; any other index always shows the clock time.
			if (index == AppConstants.defaultIndex) {
				if (today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
					return DateFormat.format("h:mm aa", calendar).toString();
				} else if ((today.get(Calendar.DAY_OF_YEAR)-calendar.get(Calendar.DAY_OF_YEAR)) == 1) {
					return getString(R.string.yesterday);          	   
				} else {
					return  DateFormat.format("MM/dd/yyyy", calendar).toString();
				}
			} else
				return  DateFormat.format("h:mm aa", calendar).toString();
		} catch (Exception e) {

		}
		
		return "";
	}



	public String queryFilePath(Activity activity, Uri uri) {
		String[] projection = { "_data" };
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		// Null only when the query yields no cursor; otherwise the first row's "_data" column is
		// read.
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow("_data");
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}

		return null;
	}

	
	public String createToken(String streamId, int mode)	{
		
		String streamToken = "";
		
		// No secret means an empty token. Keys.hmacShaKeyFor throws for keys shorter than 256 bits
		// (32 bytes), and the HMAC variant follows the key length.
		if (streamTokenSecret != null && streamTokenSecret.length() > 0) {
			SecretKey key = Keys.hmacShaKeyFor(streamTokenSecret.getBytes(StandardCharsets.UTF_8)); 
			Map<String, Object> claims = new HashMap<>();        
			// Modes 0 and 1 need a stream id and return "" without one; any mode other than 0, 1
			// or 2 also yields "".
			switch (mode) {
			case 0: // publish token
				if (streamId == null) return "";
				
				claims.put("streamId", streamId);       
				claims.put("type", "publish");

				streamToken = Jwts.builder().setClaims(claims).signWith(key).compact();
				break;
			case 1: // play token
				if (streamId == null) return "";
				
				claims.put("streamId", streamId);
				claims.put("type", "play");
				
				streamToken = Jwts.builder().setClaims(claims).signWith(key).compact();
				break;
			case 2: // token without stream claims
				claims.put("", "");       
				
				streamToken = Jwts.builder().setClaims(claims).signWith(key).compact();			
				break;
			}
		}
		
		return streamToken;		
	}

		
	public String buildPositionString(AlertEntry entry) {
		LatLng latLng = getMapController().getMap().getCameraPosition().target;
		// Format is tag;sequence;P;lat;lon, taken from the map camera centre rather than the
		// entry, e.g. "T1;7;P;51.5;-0.12".
		return new StringBuffer()
	      .append(storeTag +";")
	      .append(entry.getSequence() +";")
	      .append("P;")
	      .append(latLng.latitude +";")
	      .append(latLng.longitude).toString().trim();
	}

	public String buildPublishUrl() {
		// baseUrl is used as a plain prefix, so it must end where a file name can follow. Query
		// values are appended as they are.
		StringBuilder s= new StringBuilder(getInstance().getBaseUrl());
		s.append("publish.html?id="+AppPreferences.getInstance().getLocalUser().getId());
		s.append("&token="+getInstance().createToken(AppPreferences.getInstance().getLocalUser().getId(),0));
		s.append("&streamName="+AppPreferences.getInstance().getStreamInfo().getName());
		s.append("&sourcePlatform=android_thick");
		s.append("&sourceApp="+getInstance().getString(com.lornevex.android.apps.lifering.groupdistress.R.string.app_path));
		s.append("&sourceAppVersion="+getInstance().getAppVersion().getFormatted());
		s.append("&groups="+getGroups());
		return s.toString();
	}

    public String getSubscribeUrl(String id) {
        // The server URL is joined directly to the page name, so it must end with a path
        // separator.
        return new StringBuilder(getInstance().getConfig().getServerUrl()).append("subscribe.html?id=" + id).append("&token=" + getInstance().createToken(id, 1))
                .toString();
    }

		

	
	
	public String resolveSymbolName(DBRecord messageEntry) {
		String symbolName = messageEntry.getFullText();
		
		// Without a full text, the fourth ';' field names the symbol, e.g. "a;b;c; HQ " looks up
		// "HQ" in catalogLabels.
		String data[] = messageEntry.getText().split(";");
		
		if((symbolName == null || symbolName.length() <= 0) 
				&& data != null && data.length > 3) { // try to obtain name from message data, if possible
			try {
				if (SymbolCatalog.catalogLabels.containsKey(data[3].trim())) {
					symbolName = SymbolCatalog.catalogLabels.get(data[3].trim());
				}
			} catch (Exception e) {}          
		}
		
		return symbolName;
	}

	
	/**
	 * Both patterns produce 15-character codes: "G" plus unit for point tracks, otherwise "S" plus
	 * unit and track-type characters.
	 */
	public String buildSymbolCode(TrackFile trackItem) {
		if (trackItem.getStatistics().getSpecific().getTrackType() == AppConstants.TrackType.TT_POINT) {     	
			return (String
					.format("G%cG*------*****", SymbolIcons.SymbolTable.codeForUnit(SymbolCatalog.parseAffiliation(trackItem.getStatistics().getSpecific().getUnitCode()))));
		}
		
		return (String
			.format("S%c%cP------*****", 
				SymbolIcons.SymbolTable.codeForUnit(SymbolCatalog.parseAffiliation(trackItem.getStatistics().getSpecific().getUnitCode())),
				SymbolIcons.SymbolTable.codeForTrackType(trackItem.getStatistics().getSpecific().getTrackType())));			
	}

	
	public String resolveTrackLabel(TrackFile trackItem, boolean showLabel) {
		 
		String label = null;
		
		// Label option from preferences, 4 when unset. 0 means no label at all; 2 and 4 use type
		// and source data; 3 uses the raw message payload.
		int option = PreferenceManager.getDefaultSharedPreferences(this).getInt("track_labels_pref", 4);
		if (option == 0) return null;  // this means no name
		
	    if (trackItem == null || trackItem.getStatistics() == null) return label;
	    
		TrackSpecific info = trackItem.getStatistics().getSpecific();
		if (info == null) return label;
		
		if (showLabel) {
    		// With showLabel, a COT or tag label returns at once and skips every option rule
    		// below.
    		switch(info.getSource()) {
    		case SRC_COT:
    			String specificLabel = trackItem.getStatistics().getSpecific().getLabel();
    			if(specificLabel!=null&&specificLabel.length()>0)
    				return specificLabel;
    			else {
    				if (info.hasRecord()) {
    	    			Object obj = trackItem.getStatistics().getRecord().getPayload();
    	    			if(obj instanceof Label2)
    	    			  return (((Label2)obj).getText());
    	    		}
    			}
    			// no break: a tag record is checked as well
			case SRC_TAG:    					
    			if (info.hasRecord()) {
	    			Object obj = trackItem.getStatistics().getRecord().getPayload();
	    			if(obj instanceof NoteRecord)
	    			  return (((NoteRecord)obj).getEsn());
	    		}
				break;
    		default:
    			break;
    		}
    	}		
		
		if (option == 2 || option == 4) {
    		switch(info.getTrackType()) {
			case TT_AIR: // airborne
				if(info.isAirborne()) {
					label = "" + info.getAltitude();
				}
				break;
			case TT_FIXED:
				if (info.getLocation().getName().getValue() != null && 
						info.getLocation().getName().getValue().length() > 0) {
					label = "" + info.getLocation().getName().getValue();
				}        		
				break;
			case TT_GRND:        		
				if (info.getGroundData().getName().getValue() != null && 
						info.getGroundData().getName().getValue().length() > 0) {
					label = "" + info.getGroundData().getName().getValue();
				}        		
				break;
			case TT_SEA:        		
				if (info.getSeaData().getSeaSpeed() > 0)
					label = "" + info.getSeaData().getSeaSpeed();
				else if (info.getSeaData().getSeaCourse() > 0) {
					label = "" + info.getSeaData().getSeaCourse();
				}
				// A sea call sign replaces speed or course; speed beats course, and both count
				// only when above zero.
				if (info.getSeaData().getSeaCallSign().getValue() != null && 
						info.getSeaData().getSeaCallSign().getValue().length() > 0) {
						label = "" + info.getSeaData().getSeaCallSign().getValue();
					}				
				break;
			case TT_SENSOR:
				if (info.getSensorName() != null && info.getSensorName().length() > 0) {
					label = "" + info.getSensorName();
				}				
				break;
		    default:
				break;
    		}
    		
    		// From here on each later match overwrites the earlier one, so the winner is JDSS last
    		// name, then NFFI city, then VMF label, then comment, then call sign, then label, then
    		// the type-specific value.
    		if (info.getLabel()!= null && info.getLabel().length() > 0) {
				label = "" + info.getLabel();
			}
    		
    		if (info.getCallSign() != null && info.getCallSign().length() > 0) {
				label = "" + info.getCallSign();
			}    		
    		
    		if (info.getComment() != null && info.getComment().length() > 0) {
				label = "" + info.getComment();
			}    	
    		
    		if (info.getSource() == AppConstants.SourceType.SRC_VMF && trackItem.getStatistics().getRecord() != null) { // VMF logs
    			Object obj = trackItem.getStatistics().getRecord().getPayload(); // use name from message
    			if(obj instanceof LogHeader) {
    				LogHeader log = (LogHeader)obj;    				
    				String name1 = log.getName();               		
    				
    				if(name1 != null && name1.length()>0) {
    					label = name1;
    				} 
    			} 
    		}    		
    		
    		if (info.getSource() == AppConstants.SourceType.SRC_NFFI && trackItem.getStatistics().getRecord() != null) {
    			Object obj = trackItem.getStatistics().getRecord().getPayload(); // use name from message
    			if(obj instanceof AddressRecord) {
    				AddressRecord log = (AddressRecord)obj;    				
    				String name1 = log.getName();               		
    				
    				if(name1 != null && name1.length()>0) {
    					label = name1;
    				} 
    			} 
    		} 
    		
    		if (info.getSource() == AppConstants.SourceType.SRC_JDSS && trackItem.getStatistics().getRecord() != null) {
    			Object obj = trackItem.getStatistics().getRecord().getPayload(); // use name from message
    			if(obj instanceof NameRecord) {
    				NameRecord log = (NameRecord)obj;    				
    				String name1 = log.getName();               		
    				
    				if(name1 != null && name1.length()>0) {
    					label = name1;
    				} 
    			} 
    		}
		}
		
		if (label == null && option == 3) {
			switch(info.getSource()) { 
			case SRC_VMF:
				Object obj = trackItem.getStatistics().getRecord().getPayload();
    			if(obj instanceof LogHeader) {
    				LogHeader entry = (LogHeader)obj;
    				if(entry.getUrn() != 0 && entry.getId() == 0) {
		        		label = "" + entry.getUrn(); 
    				}    				
    			}
				break;
			case SRC_TADILJ:
				Object rawPayload = trackItem.getStatistics().getRecord().getPayload();
    			if(rawPayload instanceof RawRecord) {
    				RawRecord entry = (RawRecord)rawPayload;
    				if(entry.getData() != null && entry.getData().length() > 0) {
		        		label = entry.getData(); 
    				}    				
    			}
				break;	    			
			case SRC_COT: 	
				Object cotPayload = trackItem.getStatistics().getRecord().getPayload();
    			if(cotPayload instanceof Label2) {
		        	label = ((Label2)cotPayload).getText(); 
    			}
				break;
			case SRC_TAG: 	      	    			
				Object tagPayload = trackItem.getStatistics().getRecord().getPayload();
    			if(tagPayload instanceof NoteRecord) {
    				NoteRecord entry = (NoteRecord)tagPayload;
		        	label = entry.getEsn(); 
    			}    			
				break;	    			
			default:
				break;
			}
		}
		
		// The route text is the last fallback and applies only to options 1, 2 and 4, so option 3
		// may still return null.
		if (label == null && (option == 1 || option == 2 || option == 4)) {
			label = trackItem.getRoute().getText();
		}
		
		return label;
	}
	

	public CopyOnWriteArrayList<MapMarker> sortNewestFirst(CopyOnWriteArrayList<MapMarker> items) {
		return sortMarkers(items, true);
	}
  
			
	public CopyOnWriteArrayList<MapMarker> sortMarkers(CopyOnWriteArrayList<MapMarker> items, boolean isForward) {
		
		CopyOnWriteArrayList<MapMarker> sorted = new CopyOnWriteArrayList<MapMarker>();
			
		if (items != null) {		
			// The adapter sorts the list it was constructed with, so the caller's items list is
			// itself reordered, not only the returned copy.
			ArrayAdapter<MapMarker> finalArray = new ArrayAdapter<MapMarker>
				(this, R.layout.plist_item ,R.id.field1, items) {
				
			};
			
			finalArray.sort(new Comparator<MapMarker>() {
	            @Override
	            public int compare(MapMarker lhs, MapMarker rhs) {
	            	return lhs.compareByTime(rhs);
	            }
	        });
			
			// With isForward the ascending compareByTime order is read back to front. Example:
			// times 1, 3, 2 sort to 1, 2, 3 and come out as 3, 2, 1.
			if (isForward) { // reverse the order
				for(int i= finalArray.getCount()-1; i >= 0; i--) {
					sorted.add(finalArray.getItem(i));				
				}
			}
			else {
				for (int i = 0; i < finalArray.getCount(); i++) {
					sorted.add(finalArray.getItem(i));
				}
			}			
		}
			
		return sorted;
	}

	
	public GeoPoint findLastPoint(DBRecord messageEntry, boolean useTangoFirst) {
		GeoPoint point = null;
		
		CopyOnWriteArrayList<MapMarker> records = getInstance().getPendingItems();			
		
		if (records != null && records.size() > 0) { // find last position
			synchronized (records)
			{
				// A CopyOnWriteArrayList iterator walks a snapshot, so concurrent additions do not
				// disturb the loop.
				Iterator<MapMarker> iterator = records.iterator();
			    synchronized (iterator) {
			    	long time = 0;
			    	while(iterator.hasNext())
			    	{
			    		MapMarker message = iterator.next();
			    		if(message != null) {
				         // The newest marker wins: it must contain the record number in its title
				         // and match the record type ordinal. Markers with time 0 or less are
				         // never chosen, so the result may be null.
				         if (message.title.trim().contains( (messageEntry.getDbRecordNumber())) &&
				        		 message.type == messageEntry.getRecordType().ordinal()) {
				        	if (message.time > time) {
					        	time = message.time;
					        	point = message.point;
					        }
				          } 
			    		}	
				    }
			    }			
			}
		}
		
		return point;
	}

	public GeoPoint toGeoPoint(DBRecord record) {
		return findLastPoint(record, false);
	}



	/**
	 * Returns the value just stored.
	 */
	public NetInfoBook setNetInfoBook(NetInfoBook netInfoBook) {
		return this.netInfoBook = netInfoBook;
	}


	@Override
    public void onReady() {
    	R7DeviceManager.getInstance().startDiscovery();
  	}




	@Override
	public void onCreditUpdated(int statusCode) {
	}


	@Override
	public void onTrackerStatus(int progress, int size) {
	}

	


	/**
	 * Copies a picked file into xferDir/<user id>/profile/. Only content and file schemes are
	 * handled, and any exception is swallowed, so a failed copy shows nothing beyond the toast
	 * below.
	 */
	public void copyProfileFile(Intent data) {
		
		try {
			Uri uri = data.getData();
			String scheme = data.getScheme();
			ContentResolver resolver = getContentResolver();
			InputStream inputStream;
			String fileName;
			String userName = AppPreferences.getInstance().getAccount().getUserId();
			StringBuilder buff = new StringBuilder();
			buff.append(AppConstants.xferDir.getPath());
			buff.append("/").append(userName);
			buff.append("/profile/");
			
			String profileDir = buff.toString();
			File fd = new File(profileDir);
			// mkdir is tried first and mkdirs only when parents are missing. If both fail, only a
			// toast is shown and the copy is still attempted.
			if (!fd.exists()) {
				if(!fd.mkdir()) {
					if(!fd.mkdirs()) {
						//directory could not be created
						Toast.makeText(this, R.string.error_sending_file, Toast.LENGTH_SHORT).show();
					}
				}
			}
			// A content URI has no usable file name in its path, so the display name is queried
			// from the resolver.
			if (scheme.compareTo("content") == 0) { //get from content server				
				
				inputStream = resolver.openInputStream(uri);
				Cursor cursor = resolver.query(uri, null, null, null, null);
				int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				cursor.moveToFirst();
				fileName = cursor.getString(nameIndex);
			} else {//file
				// Any other scheme returns before a stream is opened.
				if (scheme.compareTo("file") != 0) {
					return;
				}
				inputStream = resolver.openInputStream(uri);
				fileName = uri.getLastPathSegment();
			}
			// The name is cut to its base name and checked so the target stays inside the profile
			// directory. A null result means the name was rejected.
			fileName = resolveInDirectory(profileDir, fileName);
			if (fileName == null) {
				// The stream was opened before the name check, so it has to be closed when the
				// name is rejected.
				if (inputStream != null) {
					inputStream.close();
				}
				return;
			}
			saveStream(inputStream, new File(fileName));
		} catch (Exception ex) {

		}	
	}


	/**
	 * Returns dirPath plus the base name, or null when the name is null, empty, ".", "..", or
	 * resolves outside dirPath. dirPath must end with a separator, because the two are joined
	 * directly.
	 */
	private static String resolveInDirectory(String dirPath, String name) throws IOException {
		if (name == null) {
			return null;
		}
		// getName drops any directory parts, e.g. "a/b/pic.jpg" becomes "pic.jpg".
		String baseName = new File(name).getName();
		if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
			return null;
		}
		// Canonical paths resolve "..", and symbolic links where the file system has them, so a
		// name that leads out of the directory fails the parent check.
		File dir = new File(dirPath).getCanonicalFile();
		File target = new File(dir, baseName).getCanonicalFile();
		if (!dir.equals(target.getParentFile())) {
			return null;
		}
		// The returned path is built from dirPath, not from the canonical form.
		return dirPath + baseName;
	}


	@Override
	public void onBatteryUpdated(final int listenerId, final Date date) {
	}

	
	public void setAirplaneMode(int bol, boolean state) {
		
		Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, bol);
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		// The broadcast extra carries the inverse of the state argument.
		intent.putExtra("state", !state);
		sendBroadcast(intent);
	}

	
	public void setCurrentActivity(Activity activity) {
	      this.currentActivity = activity;
	}

	
	public void setAlertDialog(AlertDialog ad) {
		this.alertDialog = ad;
	}

	
	public void setProgressDialog(ProgressDialog pd) {
		this.progressDialog = pd;
	}

	
	public void setMapDataManager(MapDataManager moduleClient) {
		this.mapDataManager = moduleClient;
	}

	
	public void setEventListener(RangeFinderConnection listener) {
		
		this.rangeFinderConnection = listener;
	}

	
	/**
	 * Show name dialog.
	 * 
	 * @param context the context
	 */
	public void showNameDialog(final Context context) {
		// The field is built on the application context, while the dialog uses the context passed
		// in.
		final EditText input = new EditText(this);
        input.setTextColor(Color.BLACK);
        input.setBackgroundColor(Color.WHITE);
        InputFilter[] filters = new InputFilter[1];
        // Names are limited to 10 characters.
        filters[0] = new InputFilter.LengthFilter(10);
        input.setFilters(filters);
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed so the field never gets a line break.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });        
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.type_name_here) + " ")
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                     try {
                        String name = input.getText().toString().trim();
                        if (name.length() > 0) {
                            // Characters other than letters, digits and spaces are allowed only in
                            // EXTENDED mode. Spaces are rejected separately below, so an accepted
                            // name never contains one.
                            if(input.getText().toString().trim().matches("^.*[^a-zA-Z0-9 ].*$")) {
                                if(getInstance().getEncodingMode() != AppConstants.EncodingMode.EXTENDED) {
                                    Toast.makeText(context, R.string.alphanumeric_only, Toast.LENGTH_SHORT).show();
                                    // Each rejection opens a fresh dialog, and the rejected text
                                    // is not kept.
                                    showNameDialog(context);
                                    return;
                                }
                            }
                            if(name != null && name.contains(" ")) {
                                Toast.makeText(context, R.string.no_spaces_in_name, Toast.LENGTH_SHORT).show();
                                showNameDialog(context);
                                return;
                            }
                            // The name is stored before busy is set; the validated name is the
                            // settings' own name. The map refresh is broadcast last.
                            AppPreferences.getInstance().setUserName(name);
                            busy = true;
                            getConfig().setHandsetName(getConfig().validateInput(name));
                            getConfig().save();
                            Intent intent = new Intent("com.lornevex.android.private.ACTION_REFRESH_MAP");
                            sendBroadcast(intent);
                        } else {
                            Toast.makeText(getInstance(), R.string.please_enter_text, Toast.LENGTH_SHORT).show();
                            showNameDialog(context);
                        }
                    } catch (Exception ex) {

                        }
                    }
                });
        DialogHelper.createStyledDialog(builder, context);
	}

	
	public void openFile(Context context, String finalFile) {
		try {			
			File file = new File(finalFile);
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The extension is the text after the last dot, e.g. "clip.mp4" gives "mp4". With no
			// dot, lastIndexOf returns -1 and the whole name is used. An unknown type sends the
			// URI without a MIME type.
			int lastDotPos = file.getName().lastIndexOf(".");
			String ext = file.getName().substring(lastDotPos + 1);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(ext);
			if (uri == null) {
				if (finalFile != null) {
					Toast.makeText(context, context.getString(R.string.error_opening_media) + "\n" + finalFile,
							(Toast.LENGTH_SHORT)).show();
				}
			} else {
				if (type == null) {
					intent.setData(uri);
				} else {
					intent.setDataAndType(uri, type);
				}
				context.startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(context, context.getString(R.string.error_opening_media) + "\n" + finalFile,
					(Toast.LENGTH_SHORT)).show();
		}
	}


	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	
	@Override
	public void onPositionUpdated(Location location) {
	}

	
	/**
	 * Sets the audio record.
	 * 
	 * @param recor the new audio record
	 */
	public void setAudioRecord(AudioRecord recor) {
        this.audioRecord = recor;
    }


	/**
	 * Sets the audio track.
	 * 
	 * @param player the new audio track
	 */
	public void setAudioTrack(AudioTrack player) {
        this.audioTrack = player;
    }

	
	/**
	 * Sets the audio player.
	 * 
	 * @param dataSource the new audio player
	 */
	public void setAudioPlayer(MediaPlayer dataSource) {

		this.audioPlayer = dataSource;
	}

	
	public void setMediaRecorder(MediaRecorder recorder) {
		this.mediaRecorder = recorder;
	}

	
	public void setSurfaceHolder(SurfaceHolder holder) {
		this.surfaceHolder = holder;
	}

	
	public void hideOtherViews(View except) {
		// Views are compared by identity. A null except hides every view in the list.
		View[] mViews = new View[]{infoText, mapView, avatarImage, listView, horizontalLayout};
		
		for (View v: mViews) {
			if (except != v)
				v.setVisibility(View.GONE);
		}
	}

	
	public void setFileChooserCallback(ValueCallback<Uri[]> callback) {
		this.fileChooserCallback = callback;
	}

	
	public void setHelpWebView(WebView webView) {
		this.helpWebView = webView;
	}

	
	public void setPreviewImage(ImageView preview) {
		avatarView = preview;
	}

	
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	
	public void setProgressBar(ProgressBar bar) {
		this.progressBar = bar;
	}

	
	public void setTitleText(TextView textView) {
		this.infoText = textView;
	}


	public void setToolbar(Toolbar toolbar) {
		this.toolbar = toolbar;
	}


	public synchronized void dismissMapTask(LifeRingMain owner) {
		if (openLayerRenderer == null)
			return;
		//a null owner dismisses the task unconditionally
		if (owner != null && !openLayerRenderer.isOwnerActivity(owner))
			return;
		// The field is cleared before destroy, so a later or nested call finds null and never
		// destroys the same task twice. Synchronized together with setMapTask.
		OpenLayerRenderer task = openLayerRenderer;
		openLayerRenderer = null;
		task.destroy();
	}


	public void setUiListener(LoudtalksClient loudtalksClient) {
		this.loudtalksClient = loudtalksClient;
	}


	public void setBottomSheet(QuickActionsPagerAdapter quickActionsPagerAdapter) {
		this.quickActionsPagerAdapter = quickActionsPagerAdapter;
		this.bottomSheetController = quickActionsPagerAdapter;
	}

	
	public void addItem(StateEntry item) {
		// Inserts at the front.
		insertItem(item, false);
	}

	
	/**
	 * If append is true, add at the end; otherwise insert at index 0.
	 * @param item - the item to insert
	 * @param append - appends if true, otherwise inserts at front
	 */
	public void insertItem(StateEntry item, boolean append) {
		ArrayList<StateEntry> items = getTaskList();
		if(items != null) {
			// Index size() appends and 0 prepends. A null list silently drops the item.
			items.add(append ? items.size() : 0, item);			
		}
	}

	
	public void setMapFragment(LifeRingMapController mapController) {
		this.mapController = mapController;
	}

	
	public void setMumbleClient(FloatingPttButton pttButton) {
		this.floatingPttButton = pttButton;
	}


	public synchronized void setMapTask(OpenLayerRenderer layer) {
		this.openLayerRenderer = layer;
	}


	public void playSound(AppConstants.AlertType type, boolean vibrate) {
		// Always plays on the music stream as a non-video call.
		playSoundAsync(type, vibrate, false, AudioManager.STREAM_MUSIC);
	}


	public void playSoundAsync(final AppConstants.AlertType type, final boolean vibrate,
			final boolean videoCall, final int streamType ) {
		
		// Each call starts its own thread, so sounds can overlap.
		Thread soundEmitter = new Thread() {			
			@Override
			public void run() {
				//vibrate when requested or when the music stream is muted
				try {	
					// Also vibrates when the music stream volume is 0, whatever streamType was
					// passed.
					if(vibrate == true
							|| (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)) {
						if(AppConstants.AlertType.EMERGENCY_RECEIVED == type) {
							// Durations are in milliseconds: 1500 for a received emergency and 200
							// for everything else.
							vibrate(1500);	
						}
						else {
							vibrate(200);
						}
					}
					// When isDisplayed is set, the sound is skipped, but any vibration has already
					// happened.
					if (isDisplayed)
						return;
					// Types without their own case play the default ping.
					int resourceId = R.raw.defaultping;
					switch(type) {
						case ALERT:
							resourceId = R.raw.alert;
							break;
						case ALERT_RESPONSE:
							resourceId = R.raw.alertresp;
							break;
						case BREACH:
							resourceId = R.raw.breach;
							break;
						case INCOMING_CALL:
							resourceId = R.raw.call;
							break;
						case CHAT_RECEIVED:
							resourceId = R.raw.chat;
							break;
						case CHAT_ALERT:
							resourceId = R.raw.chatalert;
							break;
						case CONF_CALL:
							resourceId = R.raw.confcall;
							break;
						case CONF_CALL_800:
							resourceId = R.raw.confcall800;
							break;
						case EMERGENCY_RECEIVED:
							resourceId = R.raw.emergency;
							break;
						case FENCE_CROSSING:
							resourceId = R.raw.fence;
							break;
						case FRIES:
							resourceId = R.raw.frys;
							break;
						case GPS_ACQUIRED:
							resourceId = R.raw.gps;
							break;
						case GPS_FOUND:
							resourceId = R.raw.gpsfound;
							break;
						case GPS_LOST:
							resourceId = R.raw.gpslost;
							break;
						case MESSAGE_RECEIVED:
							resourceId = R.raw.message;
							break;
						case PTT_START:
							resourceId = R.raw.ptt_start;
							break;
						case DIRECT_PTT:
							resourceId = R.raw.ptt_double_beep;
							break;
						case PHOTO_RECEIVED:
							resourceId = R.raw.photo;
							break;
						case PHOTO_TAKEN:
							resourceId = R.raw.camera_click_short;
							break;
						case REAL_EMERGENCY:
							resourceId = R.raw.realemergency;
							break;
						case TRACK_RECEIVED:
							resourceId = R.raw.track;
							break;
						case VIDEO_RECEIVED:
							resourceId = R.raw.video;
							break;
						default:
							break;
					}
					MediaPlayer mp = createMediaPlayer(resourceId, videoCall, streamType);
					if(mp != null) {
						mp.setOnCompletionListener(sound -> {
							try {
								sound.release();
							} catch (Exception ex) {
								}
						});
						// Returning true marks the error handled, so MediaPlayer does not also
						// call the completion listener and release again.
						mp.setOnErrorListener((sound, what, extra) -> {
							try {
								sound.release();
							} catch (Exception ex) {
								}
							return true;
						});
						mp.start();
					}
				} catch (Exception ex) {
					}
			}
		};
		soundEmitter.start();
	}


	public void setContextMenu(AppConstants.EncodingMode option) {
		this.encodingMode = option;
	}


	public void setSyncState(AppConstants.SourceStatus state){
		this.serverConfigSourceStatus = state;

		// Idle time is reset only on a change to SYNC, and only when DTCS is enabled.
		if(serverConfigSourceStatus == AppConstants.SourceStatus.SYNC){
			if(buildInfo != null && buildInfo.isDtcsEnabled()){
				setIdleTime(ServiceBridge.getTimeMillis());
			}
		}
	}

	public void setActiveMode(VoiceCallController.ActiveMode mode) {
		this.activeMode = mode;
	}

	public void setMapDataManager(MapDataManager moduleClient, boolean unused) {
	}


    /**
     * Recomputes each track's mapped flag from the channel the given user is in. Tracks whose flag
     * changes are pushed to the track layer.
     */
    public void updateUserTalkState(IUser user) {
        try {
            // In the DISTRESS flavor with the LITE role, only the current track's flag is kept,
            // and the user argument is not used.
            if (getConfig().getAppFlavor() == AppConstants.AppFlavor.DISTRESS && getConfig().getUserRole() == AppConstants.UserRole.LITE) {
                for (User item : getMumbleService().getModelUsers().values()) {
                    if (item != null) {
                        if (item.getName().equals(SessionManager.getActiveTrack().getOrigin().getValue())) {
                            // The current track is mapped when its own user shares a channel with
                            // at least one other user and that channel is not channelName.
                            if (item.getChannel().getUsers().size() > 1 && !item.getChannel().getName().equals(channelName)) {
                                SessionManager.getActiveTrack().setMapped(true);
                            } else {
                                SessionManager.getActiveTrack().setMapped(false);
                            }
                        }
                    }
                }
                // With no known users, the current track is always left unmapped.
                if (getMumbleService().getModelUsers().size() == 0) {
                    SessionManager.getActiveTrack().setMapped(false);
                }
                // The UI is told to refresh after every recomputation in this mode, even when the
                // flag did not change.
                sendBroadcast(new Intent("DISTRESS_PTT_UI_UPDATE"));
                return;
            }

            // Users with no track under their upper-cased name change nothing.
            TrackFile track = getTrackStore().findTrack(new UpperKey(user.getName()));
            if (track != null) {
                Iterator<TrackFile> tracks = getTrackStore().getTracks().iterator();

                // A paused track makes its user's channel decide the mapping of every track, not
                // just its own.
                if (track.isPaused()) {
                    // Inside channelName, every mapped track that is still active is unmapped.
                    // Paused tracks keep their flag.
                    if (user.getChannel() != null && user.getChannel().getName().equals(channelName)) {
                        while (tracks != null && tracks.hasNext()) {
                            TrackFile nextTrack = tracks.next();
                            if (nextTrack != null && nextTrack.isMapped() && !nextTrack.isPaused()) {
                                nextTrack.setMapped(false);
                                getTrackLayer().updateItem(nextTrack);
                            }
                        }
                    } else if (user.getChannel() != null) {
                        // In any other channel, exactly the tracks whose trimmed origin is among
                        // that channel's user names end up mapped.
                        Iterator<? extends IUser> it = user.getChannel().getUsers().iterator();
                        Set<String> userList = new HashSet<>();
                        while (it != null && it.hasNext()) {
                            IUser u = it.next();
                            if (u != null) {
                                userList.add(u.getName());
                            }
                        }

                        while (tracks != null && tracks.hasNext()) {
                            TrackFile nextTrack = tracks.next();
                            if (nextTrack != null) {
                                if (userList.contains(nextTrack.getOrigin().getValue().trim())) {
                                    if (!nextTrack.isMapped()) {
                                        nextTrack.setMapped(true);
                                        getTrackLayer().updateItem(nextTrack);
                                    }
                                } else if (nextTrack.isMapped()) {
                                    nextTrack.setMapped(false);
                                    getTrackLayer().updateItem(nextTrack);
                                }
                            }
                        }
                    } else {
                        // With no channel, every track is unmapped before processPendingItems
                        // runs.
                        while (tracks != null && tracks.hasNext()) {
                            TrackFile nextTrack = tracks.next();
                            if (nextTrack != null && nextTrack.isMapped()) {
                                nextTrack.setMapped(false);
                                getTrackLayer().updateItem(nextTrack);
                            }
                        }
                        processPendingItems();
                    }
               } else {
                    // Membership is tested against the current track's origin, not against the
                    // given user's track.
                    if (user.getChannel() != null && !user.getChannel().getName().equals(channelName)) {
                        boolean found = false;
                        Iterator<? extends IUser> it = user.getChannel().getUsers().iterator();
                        while (it != null && it.hasNext() && !found) {
                            IUser u = it.next();
                            if (u != null && u.getName().trim().equals(SessionManager.getActiveTrack().getOrigin().getValue().trim())) {
                                found = true;
                            }
                        }
                        if (found) {
                            if (!track.isMapped()) {
                                track.setMapped(true);
                                getTrackLayer().updateItem(track);
                            }
                        } else {
                            if (track.isMapped()) {
                                track.setMapped(false);
                                getTrackLayer().updateItem(track);
                            }

                        }
                    } else if (track.isMapped()) {
                        track.setMapped(false);
                        getTrackLayer().updateItem(track);
                    }
                    // This runs on every non-paused path, whether or not the flag changed.
                    refreshTrack(track);
                }
            }

        } catch (Exception ex) {

            // In LITE distress mode any failure falls back to unmapped and still refreshes the UI.
            // In other modes the error is dropped.
            if (getConfig().getAppFlavor() == AppConstants.AppFlavor.DISTRESS && getConfig().getUserRole() == AppConstants.UserRole.LITE) {
                SessionManager.getActiveTrack().setMapped(false);
                sendBroadcast(new Intent("DISTRESS_PTT_UI_UPDATE"));
            }
        }
    }


    /**
     * Registers the saved image with the media store
     *
     * @param imageFile
     */
    public void scanMediaFile(File imageFile) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        ContentResolver contentResolver = this.getContentResolver();
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }


    /**
     * Fetches one map tile and stores it in the given file. The template is filled by text
     * substitution, e.g. ".../{z}/{x}/{y}.png" with z=5, x=10, y=12 gives ".../5/10/12.png".
     */
    public void downloadTile(final File file, final int x, final int y, final int z) {
        final String tileUrl = getInstance().getTrackLayer().getTileUrlTemplate().replace("{z}", "" + z).replace("{x}", "" + x).replace("{y}", "" + y);

        InputStream in = null;
        OutputStream out = null;
        if (tileUrl != null) {
            try {
                in = new BufferedInputStream(new URL(tileUrl).openStream(), 8192);
                // The whole tile is read into memory first, so a failed read writes nothing to the
                // file.
                final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                out = new BufferedOutputStream(dataStream, 8192);
                StreamUtils.copy(in, out);
                out.flush();
                final byte[] data = dataStream.toByteArray();
                // An empty response leaves any existing file untouched.
                if (data.length != 0) {
                    writeBytesToFile(file, data);
                }
            } catch (final FileNotFoundException e) {
                // tile not available
            } catch (final IOException e) {
                e.printStackTrace();
            } catch (final Throwable e) {
                // any other failure is ignored
            } finally {
                // Both streams are closed whether the copy succeeded or not.
                StreamUtils.closeStream(in);
                StreamUtils.closeStream(out);
            }
        }
    }


    /**
     * Overwrites the file. A missing parent directory is created, and if that fails the data is
     * dropped without an error.
     */
    void writeBytesToFile(final File file, final byte[] data) throws IOException {
        final File parent = file.getParentFile();
        if (parent.exists() || parent.mkdirs()) {
            final OutputStream out = new BufferedOutputStream(new FileOutputStream(file, false), 8192);
            out.write(data);
            out.flush();
            out.close();
        }
    }


    /**
     * Copies until read returns zero or less. Errors are only logged, so the caller cannot tell a
     * partial copy from a full one.
     */
    public void saveStream(InputStream in, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            while (true) {
                int read = in.read(buffer);
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            out.flush();
            // The caller's input stream is closed here after a full copy.
            in.close();
        } catch (Exception ex) {
            Log.e("Save File", ex.getMessage());
            ex.printStackTrace();
        }
    }


    @Override
    public void onNameChanged(String message) {

    }




    /**
     * Only durations 0 and 1, the two Toast length constants, are accepted. Empty text or any
     * other duration shows nothing and logs nothing.
     */
    public void showMessage(String text, int duration, char type, String id, boolean log) {
        if (text != null && text.length() > 0 && (duration == 0 || duration == 1)) {
            Toast.makeText(getInstance(), text, duration).show();
            if (log) {
                userLog.addEntry(getNowMillis(), type, id, text);
            }
        }
    }








    public void sendPhoto(String path, long size, UpperKey recipient, String caption) {
        sendPhotoWithOffset(path, size, recipient, caption, 0);
    }


    /**
     * Photos are queued on the track store rather than handed to the transfer manager here.
     */
    public void sendPhotoWithOffset(String path, long size, UpperKey recipient, String caption, int duration) {
        TrackFile currentTrack = SessionManager.getActiveTrack();
        String text = caption.trim();
        // large photos are replaced by a scaled copy when enabled
        if (size > 1536000L && getInstance().getConfig().isPhotoScalingEnabled()) {
            File scaled = currentTrack.getScaledImage(path);
            if (scaled != null && scaled.exists()) {
                path = scaled.getPath();
                size = scaled.length();
            }
        }
        if (currentTrack != null && path != null && path.length() > 0 && size > 0L) {
            sendMediaFile(path, size, recipient, duration, AppConstants.MediaType.PHOTO,
                    MessageProtocol.MsgType.MSG_PHOTO_MESSAGE, text);
        }
    }


    /**
     * A later context under the same tag replaces the earlier one.
     */
    public void registerContext(String tag, Context context) {
        contextMap.put(tag, context);
    }


    @Override
    public void onDeviceDiscovered(String address, String name) {
        // Each distinct first argument is kept once, in arrival order. Nothing is recorded while
        // history is null.
        if (history != null && !history.contains(address)) {
            history.add(address);
        }
    }


    @Override
    public void onDeviceUpdated(String address, String name, int rssi) {
        deviceUpdateCount++;
    }


    @Override
    public void onActivated(String key, String credit, String activation) {

    }




    public void setThread(Thread t) {
        playThread = t;
    }


    public void setDatagramSocket(DatagramSocket socket) {
        audioSocket = socket;
    }


    public void setServerSocket(ServerSocket socket) {
        serverSocket = socket;
    }


    public void setSocket(Socket socket) {
        clientSocket = socket;
    }


    /**
     * Marks the tracks whose origin matches one of the given user names
     */
    public void markMatchingUsers(ArrayList<String> users) {
        try {
            boolean foundName = false;
            ArrayList<TrackFile> c = getTrackStore().getTracks();
            if (c != null) {
                Iterator<TrackFile> it = c.iterator();
                while (it != null && it.hasNext()) {
                    TrackFile track = it.next();
                    if (track != null) {
                        int len = users.size();
                        track.setMapped(false);

                        for (int i = 0; i < len; i++) {
                            // Names match ignoring case and surrounding whitespace. The first
                            // match ends the search.
                            if (track.getOrigin().getValue().toLowerCase().trim().equals(users.get(i).toLowerCase().trim())) {
                                track.setMapped(true);
                                foundName = true;
                                break;
                            }
                        }
                    }
                }
            }
            // isRefreshing is only raised here, never cleared, and only when at least one name
            // matched.
            if (foundName) {
                isRefreshing = true;
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Only positions 9 to 11 are considered, so lists of ten or fewer entries change at most from
     * index 9 on, and shorter lists not at all.
     */
    public void resolveNames(List<String> items) {
        int i = 9;
        while (i < 12 && i < items.size()) {
            try {
                String uName = items.get(i);
                String code = getConfig().lookupValue(toCommandCode(i));
                // Each position's name is replaced by the "name" of the cached profile found under
                // that position's configured code.
                JSONObject object = (JSONObject) getInstance().getProfileCache().get(code);
                if (object != null) {
                    String name = (String) object.get("name");
                    if (uName == null && name != null || !uName.equals(name)) {
                        items.set(i, name);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            i++;
        }
    }


    public void setSelectedNames(Set<String> names) {
        groupNames = names;
    }

    /**
     * Lookup order is exact key, then alias, then a track linked to the current track's origin,
     * then a new track. knownOnly stops before the last two.
     */
    public void addVideoStream(String streamName, double latitude, double longitude, double altitude, String title, String info, boolean knownOnly) {
        TrackFile track = getInstance().getTrackStore().getTrack(new UpperKey(streamName));
        if (track == null) {
            TrackFile aliasTrack = getTrackStore().getTrackByAlias(streamName);
            if (aliasTrack != null) {
                aliasTrack.getDetails().setLabel(streamName);
                aliasTrack.getDetails().setCallSign(streamName);
                aliasTrack.setAlias(streamName);
                getInstance().getTrackLayer().updateTrack(aliasTrack);
                return;
            }
            if (knownOnly) {
                return;
            }
            track = getTrackStore().findLinkedTrack(SessionManager.getCurrent().getOrigin(), streamName);
            if (track == null) {
                // Altitudes at or above AIR_ALTITUDE_THRESHOLD create an air track, lower ones a
                // ground track. A negative index means nothing was added, and the method returns.
                int index = getInstance().getTrackStore().addTrack(latitude, longitude, AppConstants.AffiliationType.ID_FRIEND,
                        altitude >= AppConstants.AIR_ALTITUDE_THRESHOLD.doubleValue() ? AppConstants.TrackType.TT_AIR : AppConstants.TrackType.TT_GRND,
                        "VIDEO", null, true, false);
                if (index >= 0) {
                    track = getTrackStore().getTrackAt(index);
                }
                if (track == null) {
                    return;
                }
                track.getDetails().setLabel(streamName);
                track.getDetails().setCallSign(streamName);
                track.setAlias(streamName);
                // Tracks created for streams are not persistent.
                track.setPersistent(false);
                track.getDetails().getPosition().setAltitude(altitude);
                try {
                    // The literal text "null" counts as absent. A title takes precedence over
                    // info.
                    if (title != null && !title.equals("null") && title.length() > 0) {
                        track.setInfo(title);
                    } else if (info != null && !info.equals("null") && info.length() > 0) {
                        track.setInfo(info);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                if (info != null && !info.equals("null")) {
                    track.setInfo(info);
                }
                if (title != null && !title.equals("null")) {
                    TrackDetails details;
                    StringBuilder builder;
                    // The description becomes the existing label, a newline, the
                    // stream_description text, then the title. The first two parts are skipped
                    // when there is no usable label.
                    if (track.getDetails() != null && track.getDetails().getLabel() != null && track.getDetails().getLabel().length() > 0 && !track.getDetails().getLabel().equals("null")) {
                        details = track.getDetails();
                        builder = new StringBuilder();
                        builder.append(track.getDetails().getLabel());
                        builder.append("\n");
                    } else {
                        details = track.getDetails();
                        builder = new StringBuilder();
                    }
                    details.setDescription(builder.append(getString(com.lornevex.android.apps.lifering.groupdistress.R.string.stream_description))
                            .append(title).toString());
                }
                track.getDetails().getPosition().setLatitude(latitude);
                track.getDetails().getPosition().setLongitude(longitude);
                track.getDetails().getPosition().setAltitude(altitude);
            }
        } else {
            // A track found under the exact key is renamed to the stream name.
            attachStream(track.getOrigin(), streamName);
        }
        // Every path that gets here sets call sign and alias and raises streamsChanged. Failures
        // are ignored.
        try {
            track.getDetails().setCallSign(streamName);
            track.setAlias(streamName);
            streamsChanged = true;
            getTrackLayer().updateTrack(track);
        } catch (Exception ex) {
        }
    }


    public void setGeoPoint(GeoPoint p) {
        lastGeoPoint = p;
    }



    /**
     * Reapplies map sources only when the raster list is dirty, or the overlay list is dirty and a
     * map view exists. Both dirty flags are cleared only after setRasterSources returns. Any
     * exception is swallowed before that point, so the flags stay set and the next call tries
     * again.
     */
    public void applyRasterSources(OpenStreetMapView mapView) {
        try {

            if (!getConfig().isRasterSourcesDirty()) {

                if (!getConfig().isOverlaySourcesDirty() || mapView == null)
                    return;
            }

            // The overlay list defaults to a single empty entry rather than an empty array, so
            // setRasterSources always gets at least one element.
            String[] ukSelected = new String[]{""};

            if (getConfig().getOverlaySourceList() != null && getConfig().getOverlaySourceList().length() > 0)
                ukSelected = getConfig().splitSources(getConfig().getOverlaySourceList());

            String samplingList = "";

            if (getConfig().getRasterSourceList() != null)
                samplingList = getConfig().getRasterSourceList();

            // The custom list is appended straight onto the raster list with no separator added,
            // so each list is expected to end with ";". For example, "OS;" plus "X;" gives
            // "OS;X;". When neither list is set, "OS;" is the default.
            if (getConfig().getCustomSourceList() != null) {
                if (samplingList.length() == 0)
                    samplingList = getConfig().getCustomSourceList();
                else
                    samplingList = samplingList + getConfig().getCustomSourceList();
            } else if (samplingList.length() == 0)
                samplingList = samplingList + "OS;";

            String[] rasterSources = new String[]{""};

            if (samplingList.length() != 0)
                rasterSources = getConfig().splitSources(samplingList);

            boolean puFound = false;

            // This is a substring match, so any entry that merely contains "PU" counts.
            for (int index = 0; index < rasterSources.length; ++index) {
                if (rasterSources[index].contains("PU")) {
                    puFound = true;
                    break;
                }
            }

            // A listed PU source gets the UK source appended
            if (puFound) {

                // Rebuilds the list with ";" after each entry, then adds the UK source. For
                // example, ["PU","OS"] becomes "PU;OS;UK;" before it is split again.
                String newSources = "";

                for (int index2 = 0; index2 < rasterSources.length; ++index2) {
                    newSources = newSources
                            + rasterSources[index2] + ";";
                }

                newSources = newSources + "UK;";

                rasterSources = getConfig().splitSources(newSources);
            }

            if (rasterSources == null || ukSelected == null)
                return;

            mapView.setRasterSources(ukSelected, rasterSources);

            getConfig().setRasterSourcesDirty(false);
            getConfig().setOverlaySourcesDirty(false);
        } catch (Exception e) {

        }

    }


    public void setRotateView(RotateView rotateView) {

        FrameLayout.LayoutParams rotateViewLayout = (FrameLayout.LayoutParams) rotateView.getLayoutParams();

        rotateViewLayout.setMargins(0, -getStatusBarHeight(), 0, 0);
        rotateView.setLayoutParams(rotateViewLayout);

        this.rotateView = rotateView;
    }


    @Override
    public void onConnected(DeviceSession session, ActivationState activationState, LockState lockState) {

    }


    @Override
    public void onDeviceInfoUpdated(DeviceInfo serverDefinitionStore) {

    }


    @Override
    public void onActivationDesisted(ActivationDesistStatus activationDesistStatus, String s) {

    }


    @Override
    public void onActivationFailed(ActivationError activationError) {

    }


    @Override
    public void onCommandReceived(CommandType commandType) {

    }


    @Override
    public void onConnectionStateChanged(ConnectionState connectionState, ConnectionState connectionState1) {

    }


    @Override
    public void onError(DeviceError deviceError) {

    }


    @Override
    public void onLockStateChanged(LockState lockState) {

    }




    public void setCommandHandler(OutgoingMessage commandHandler) {
        this.outgoingMessage = commandHandler;
    }

    public OutgoingMessage getCommandHandler() {
        return this.outgoingMessage;
    }


    public void setClusterState(DrawingSegmentMessage paletteDrawing) {
        this.paletteDrawing = paletteDrawing;
    }


    /**
     * Set-once. The first value stored is kept, and later calls are ignored. A null argument
     * creates a default instance only when nothing is stored yet.
     */
    public synchronized void setDeviceInfo(LocationInit info) {
        if (info == null && this.locationInit == null) {
            info = new LocationInit();
        } else if (this.locationInit != null) {
            return;
        }

        this.locationInit = info;
    }




    public void setCallSignInput(UpperKey classifier) {

        // The key is stored in upper case so later lookups see one spelling. The voice session is
        // refreshed after the change.
        this.upperKey = new UpperKey(classifier.getKey().toUpperCase(), classifier.getMode());

        this.updateVoiceSession();
    }


    public void setStatusMessages(SegmentList messages) {
        this.statusMessages = messages;
    }


    public void setFreeTextMessages(FreeTextMessageList messages) {
        this.freeTextMessages = messages;
    }


    /**
     * The copy runs on its own thread and returns at once. Only record types 15, 16, 12 and 18 are
     * copied.
     */
    public void copyMediaToCache(final DBRecord record, final String inputFilePath) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                FileChannel inputChannel = null;
                FileChannel outputChannel =  null;

                record.refresh();

                if (record != null && inputFilePath != null) {
                    if (record.getMsgType() == 15 || record.getMsgType() == 16 || record.getMsgType() == 12 || record.getMsgType() == 18) {

                        try {

                            // Splits the path at the last "/". For example, "/a/b/c.jpg" gives dir
                            // "/a/b" and name "c.jpg". A path with no "/" throws inside the try
                            // and is only logged.
                            int index = inputFilePath.toString().lastIndexOf("/");

                            String inputDirPath = inputFilePath.toString().substring(0, index);
                            String inputFileName = inputFilePath.toString().substring(index + 1, inputFilePath.length());

                            File inFile = new File(inputDirPath, inputFileName);

                            File outFile = new File(AppConstants.dbXferDir.getPath() + "/" + record.getFolder(), inputFileName);

                            File outDir = new File(AppConstants.dbXferDir.getPath() + "/" + record.getFolder());

                            if (!outDir.exists()) {
                                boolean success = outDir.mkdirs();
                                if (!success)
                                    return;
                            }

                            // A file already in the cache is never overwritten, and a missing
                            // source file is skipped without a message.
                            if (outFile.exists())
                                return;
                            else if (inFile.exists()) {
                                inputChannel = new FileInputStream(inFile).getChannel();
                                outputChannel = new FileOutputStream(outFile).getChannel();
                                outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                                inputChannel.close();
                                outputChannel.close();
                            }

                        } catch (Exception e) {
                            Logger2.error(logTag, "Exception e:" + e.getMessage());
                        }
                    }
                }

            }
        };

        thread.start();
    }


    /**
     * Unlike setDeviceInfo, this always replaces the stored value, and a null argument is swapped
     * for a new default.
     */
    public synchronized void setServerDefinitionStore(ServerDefinitionStore store) {
        if (store == null) {
            store = new ServerDefinitionStore();
        }

        this.serverDefinitionStore = store;
    }


    public void setIoHandler(TruncatedText2 handler) {
        this.ioHandler = handler;
    }




    public void setMessageType(TrackFile track, char mode) {

        if (track == null) {
            return;
        }

        // Marks the track as read, clears the last-message preview and resets the count for this
        // mode to 0 before the update is pushed.
        track.getStatistics().setUnread(false);
        track.getStatistics().setLastMessage("");
        track.getStatistics().setMessageType(mode, 0);

        this.pushTrackUpdate(track);
    }


    public void refreshProfilePhoto(final TrackFile track, String photoName) {

        try {
            // The literal string "null", in any case, is treated as no photo.
            if (photoName == null || photoName.equalsIgnoreCase("null")) {
                return;
            }

            File file = new File(AppConstants.xferDir.getPath() + "/" + track.getOrigin().getKey() + "/profile/" + photoName);

            // No reload happens when the cached profile photo already matches in name, size and
            // modification time.
            if (file.exists() && file.getName().trim().equals(photoName.trim()) && file.length() == track.getStatistics().getPhotoSize() && track.getStatistics().getPhotoModified() == file.lastModified()) {
                return;
            }

            track.setEventType(0);

            reloadTrack(track);
        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }




    public void setConnection(Connection2 connection) {
        this.radioConnection = connection;
    }


    public void setListenerRegistry(Connection2 registry) {
        this.radioConnection = registry;
    }


    @Override
    public void onAlert(short s) {

    }


    @Override
    public void onMessageProgress(short s, int i, int i1) {

    }


    public void releaseImageMemory(boolean showMessages) {

        try {


            this.avatarImage.setImageBitmap(null);
            this.avatarImage.setBackgroundDrawable(null);

            // System.gc is only a request. The pauses give the collector time to reclaim the
            // cleared bitmaps, with an extra 100 ms when showMessages is set.
            System.gc();
            Thread.sleep(175);

            if (showMessages) {
                System.gc();
                Thread.sleep(100);
            }
        } catch (Exception ex) {

        }
    }


    public void downscalePhoto(boolean reloadTrack, int maxWidth, int maxHeight) {

        int rotation = 1;
        Bitmap bitmap = null;
        String rotationStr = null;
        Bitmap rotatedBitmap = null;

        try {

            Logger2.error(this.logTag, "Upon return - Photo bytes = " + this.getPhotoFile().length());
            Logger2.error(this.logTag, "Absolute path = " + this.getPhotoFile().getAbsolutePath());

            Bitmap.Config config = Build.VERSION.SDK_INT < 19 ? Bitmap.Config.ALPHA_8 : Bitmap.Config.RGB_565;

            bitmap = BitmapLoader.decodeScaledBitmap(this.getPhotoFile(), maxHeight, maxWidth, config);

            ExifInterface exifInterface = new ExifInterface(this.getPhotoFile().getAbsolutePath());

            rotationStr = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);

            if (rotationStr != null) {
                rotation = Integer.parseInt(rotationStr);
            } else {
                rotation = 1;
            }

            // Maps EXIF orientation to a clockwise angle: 6 gives 90, 3 gives 180 and 8 gives 270.
            // Every other value, including the mirrored ones, gives 0.
            int angle = 0;

            if (rotation == 8) {
                angle = 270;
            } else if (rotation == 3) {
                angle = 180;
            } else if (rotation == 6) {
                angle = 90;
            }

            Matrix matrix = new Matrix();
            matrix.setRotate(angle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);


            // Overwrites the original file. Bitmap.compress writes no EXIF orientation, so a
            // second pass over the same file does not rotate it again.
            FileOutputStream fileOutputStream = new FileOutputStream(this.getPhotoFile());

            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

            fileOutputStream.flush();
            fileOutputStream.close();

            // The photo path is updated only when the profile photo is not locked and the caller
            // asked for a reload.
            if (!this.getConfig().isProfilePhotoLocked() && reloadTrack)
                setStorageDir(this.getPhotoFile());

        } catch (Exception ex) {
            Log.w(this.logTag, "LifeRingMain -- Exception while attempting to downscale Camera image to VGA.", ex);
        } catch (OutOfMemoryError e) {
            Log.w(this.logTag, "LifeRingMain -- OutOfMemory while loading large Camera image attempting to downscale it.", e);
        }
    }


    @Override
    public void onSerialDump(byte[] data) {

    }


    public void playAudioChunk(byte[] data, int length) {
        try {
            // Each chunk sets both channels to half of the maximum volume before it is written.
            float maxVolume = ((float) AudioTrack.getMaxVolume()) / 2;
            audioTrack.setStereoVolume(maxVolume, maxVolume);
            audioTrack.write(data, 0, length);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void setTileSourceFlags(boolean[] flags) {
        this.tileSourceFlags = flags;
    }


    public boolean addCallEntry(MapMarker driverIdItem) {

        return this.addCallEntry(driverIdItem, false);
    }


    /**
     * Keeps the pending list unique and ordered by time. Returns false on a duplicate or on any
     * exception.
     */
    public boolean addCallEntry(MapMarker driverIdItem, boolean volume) {

        CopyOnWriteArrayList<MapMarker> entries = this.getPendingItems();
        Iterator<MapMarker> callList;
        boolean entryDuplicate = false;

        try {
            synchronized (entries) {
                if (entries != null) {
                    // The CopyOnWriteArrayList iterator walks a snapshot and does not throw
                    // ConcurrentModificationException.
                    callList = entries.iterator();

                    MapMarker groupDeviceIdItem;

                    synchronized (callList) {
                        while (!entryDuplicate && callList != null && callList.hasNext()) {
                            groupDeviceIdItem = callList.next();

                            // Entries count as duplicates when groupId and deviceId (trimmed) and
                            // type match. Time is not compared.
                            if (groupDeviceIdItem.title.trim().equals(driverIdItem.title.trim()) &&
                                    groupDeviceIdItem.description.trim().equals(driverIdItem.description.trim()) &&
                                    groupDeviceIdItem.type == driverIdItem.type) {
                                entryDuplicate = true;
                            }
                        }

                        if (entryDuplicate) {
                            return false;
                        }
                    }

                    if (entries != null) {

                        if (entries.size() == 0) {
                            if (entries.add(driverIdItem)) {
                                return true;
                            }
                        }

                        long driverId = driverIdItem.time;
                        boolean shouldReturnTrue = false;

                        // Keep the list ordered by time
                        for (int index = 0; index < entries.size(); ++index) {
                            MapMarker listEntry = entries.get(index);

                            // The new entry goes before the first entry that is strictly later, so
                            // equal times keep their arrival order. For example, times [10,20,30]
                            // plus a new 20 gives an insert at index 2, before 30.
                            if (listEntry != null && listEntry.time > driverId) {
                                entries.add(index, driverIdItem);
                                shouldReturnTrue = true;
                            }

                            if (shouldReturnTrue) {
                                return true;
                            }
                        }

                        if (!shouldReturnTrue) {
                            entries.add(entries.size(), driverIdItem);
                            return true;
                        }
                    }
                }
            }
        } catch (ConcurrentModificationException callEntry) {

            callEntry.printStackTrace();
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        return false;
    }


    /**
     * Returns false when no config is loaded yet.
     */
    public boolean isFeatureEnabled(AppConstants.LogLevel2 feature) {
        if (this.getConfig() == null)
            return false;
        else
            return this.getConfig().hasFeature(feature);
    }


    /**
     * Handles a call action from the UI by passing it to the current voice session.
     * Speaker actions switch Mumble transmission for the active call instead.
     * @return whether the action was accepted
     */
    public boolean handleCallAction(VoiceCallAction callAction) {
        if (callAction == null) {
            return false;
        }
        VoiceCallSession callCuePlayer = getVoiceCallSession();

        VoiceCallState callState = callCuePlayer == null ? null : callCuePlayer.getCall();
        // Without a session state only START may proceed. Every other action is refused before
        // anything is recorded or handed on.
        if (callState == null && callAction.getAction() != VoiceCallAction.ActionType.START) {
            return false;
        }

        // Actions that isActionAllowed accepts also need the action's call to be the active call,
        // in state "active", with media ready. Otherwise they are refused here.
        if (isToggleAction(callAction.getAction())) {
            if (callState == null || !callAction.getCallId().equals(callState.getCallId())
                || !"active".equals(callState.getState()) || !callState.getMediaReady()) {
                return false;
            }
        }

        // Speaker actions end here and never reach the session's handleCommand. The call state is
        // reapplied only when the transmit switch reports success, and that result is returned
        // as-is.
        if (callAction.getAction() == VoiceCallAction.ActionType.SPEAKER_ON || callAction.getAction() == VoiceCallAction.ActionType.SPEAKER_OFF) {
            if (callState != null && callAction.getCallId().equals(callState.getCallId()) && "active".equals(callState.getState())) {
                boolean audioActive = false;
                if (callAction.getAction() == VoiceCallAction.ActionType.SPEAKER_ON) {
                    audioActive = this.setMumbleTransmitting(true);
                } else {
                    audioActive = this.setMumbleTransmitting(false);
                }
                if (audioActive) {
                    publishCall(callState);
                }
                return audioActive;
            } else {
                return false;
            }
        }
        // The answer is recorded before the session sees the action, so it is recorded even if
        // handleCommand then refuses it. A decline, by contrast, is recorded only once it has been
        // accepted.
        if (callAction.getAction() == VoiceCallAction.ActionType.ANSWER) {
            // Records the resolution when an incoming call is accepted.
            if (callNotifier != null) {
                callNotifier.endCall(callAction.getCallId(), "answer");
            }
        }
        // This check must run before handleCommand, while the state still reads incoming and
        // ringing. After the controller handles the action, that state may already have moved on.
        if (callAction.getAction() == VoiceCallAction.ActionType.RINGING_PRESENTED && callState != null) {
            if (callAction.getCallId().equals(callState.getCallId())
                    && "incoming".equals(callState.getDirection()) && "ringing".equals(callState.getState())) {
                // We have just moved from ringing to presented
                if (callNotifier != null) {
                    callNotifier.endCall(callAction.getCallId(), "presented");
                }
            }
        }
        boolean handled = callCuePlayer != null && callCuePlayer.handleCommand(callAction);

        Log.i(logTag, "VC_TRACE side=android phase=ui_action action=" + callAction.getAction()
                + " callId=" + callAction.getCallId() + " accepted=" + handled
                + " controller={" + (callCuePlayer == null ? "none" : callCuePlayer.describe()) + "}");
        if (handled && callAction.getAction() == VoiceCallAction.ActionType.DECLINE) {
            // Records the resolution when an incoming call is declined.
            if (callNotifier != null) {
                callNotifier.endCall(callAction.getCallId(), "decline");
            }
        }
        return handled;
    }


    /**
     * Releases the current call state.
     */
    public boolean updateCallState(VoiceCallDeck originDeck, long revision, String callId, long sessionId) {
        // lock guards activeCall, activeCallId and callQueue for the release and commit checks.
        synchronized (lock) {
            // Ownership is checked by identity: a deck that is equal but not the same instance, a
            // revision other than activeCallId, or a revision the queue no longer treats as
            // current makes this return false without touching the queue. The check and the
            // release share the lock, so no other holder of the lock can swap the active call
            // between them.
            if (voiceCallDeck != originDeck || activeCallId != revision || !callStateMachine.isCurrent(revision)) {
                return false;
            }
            return callStateMachine.tryRelease(revision, callId, sessionId);
        }
    }


    /**
     * Commits the current call state.
     */
    public boolean checkCallState(VoiceCallDeck originDeck, long revision, String callId, String targetState) {
        synchronized (lock) {
            // The commit goes through only when the deck, activeSession and callQueue all agree on
            // the same call id and target state for the current revision. A null callId or
            // targetState is rejected here, but only after originDeck.matchesCall has already been
            // given them.
            if (voiceCallDeck != originDeck || activeCallId != revision
                || !callStateMachine.isCurrent(revision)
                || !originDeck.matchesCall(callId, targetState)
                || voiceCallState == null || callId == null || targetState == null
                || !callId.equals(voiceCallState.getCallId())
                || !targetState.equals(voiceCallState.getState())
                || !callStateMachine.matches(callId, targetState)) {
                return false;
            }
            return callStateMachine.tryEnd(revision, callId, targetState);
        }
    }


    /**
     * Opens the package installer for the apk file resolved from the given path.
     */
    public boolean installApk(String path, Activity activity) {
        try {
            // A null or empty path returns false. Any exception while copying or starting the
            // installer also returns false.
            if (path != null && !path.equals("")) {
                int apiLevel = Integer.parseInt(android.os.Build.VERSION.SDK);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                File downloadApkPath = copyAsset(path);
                if (downloadApkPath != null) {
                    intent.setDataAndType(Uri.fromFile(downloadApkPath), "application/vnd.android.package-archive");
                    // The result comes back to the activity's onActivityResult under this request
                    // code.
                    activity.startActivityForResult(intent, 43778);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Reads the entitlement section of the given response and stores the resulting feature gate.
     * @return true when there is no entitlement, false when it is malformed, else whether access is granted
     */
    public boolean applyEntitlement(JSONObject body) {
        // The key is cleared on every call, including the early returns. The gate is replaced on
        // every path.
        this.entitlementKey = null;
        if (!body.has("entitlement")) {
            this.callStateHolder = FeatureGate.unrestrictedGate();
            return true;
        }
        Object callObject = body.opt("entitlement");
        // Any value that is not an object, such as JSON null, a string or an array, yields a
        // restricted gate and false.
        if (!(callObject instanceof JSONObject)) {
            this.callStateHolder = FeatureGate.restrictedGate();
            return false;
        }
        JSONObject accessModeValue = (JSONObject) callObject;
        Object accessModeObject = accessModeValue.opt("accessMode");
        // An accessMode that is missing, JSON null or a string counts as valid. Any other type,
        // for example a number, makes accessState false.
        boolean accessState = accessModeObject == null || accessModeObject == JSONObject.NULL || accessModeObject instanceof String;
        FeatureGate popupState = null;
        List<String> zoomOverlay = new ArrayList();
        JSONArray getProjectionLayer = accessModeValue.optJSONArray("features");
        if (getProjectionLayer != null) {
            for (int i = 0; i < getProjectionLayer.length(); ++i) {
                Object saveMapPoint = getProjectionLayer.opt(i);
                if (saveMapPoint instanceof String) {
                    zoomOverlay.add((String) saveMapPoint);
                }
            }
        }
        JSONArray groupsAllowedValue = accessModeValue.optJSONArray("groupsAllowed");
        boolean hasGroup = false;
        if (groupsAllowedValue != null) {
            for (int i = 0; i < groupsAllowedValue.length(); i++) {
                Object group = groupsAllowedValue.opt(i);
                // One non-blank string is enough. Blank strings and non-string entries do not
                // count as a group.
                if (group instanceof String && !((String) group).trim().isEmpty()) {
                    hasGroup = true;
                }
            }
        }
        // optString gives "" for a missing deploymentMode or entitlementMode. Only a real JSON
        // true for operationalAccess enables it; the string "true" does not.
        popupState = new FeatureGate(true, accessState, accessModeValue.optString("deploymentMode"), accessModeValue.optString("entitlementMode"),
                accessModeObject instanceof String ? (String) accessModeObject : null, Boolean.TRUE.equals(accessModeValue.opt("operationalAccess")), hasGroup,
                zoomOverlay);
        this.callStateHolder = popupState;
        return this.callStateHolder.isAccessible();
    }



    /**
     * Uploads the given file to the file transfer endpoint together with the given data.
     * If the upload fails, the transfer is queued again.
     */
    public boolean uploadFile(Transfer transferId, String albumId, File file) {
        try {
            final String postUrl = "https://" + LifeRingApplication.getInstance().getConfig().getServerHost() + "/fileXfer/";
            okhttp3.MultipartBody requestBody = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/octet-stream"), file)).addFormDataPart("some-field", "some-value").build();
            okhttp3.Request request = new okhttp3.Request.Builder().url(postUrl).post(requestBody).addHeader("Authorization", getInstance().getSelectedCallSign()).addHeader("data", albumId).build();
            new okhttp3.OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException ex) {
                    // Transfers of kind 'M' go back to the mailbox queue and all others to the
                    // outbox. Adding and restarting happen under the queue's own monitor, so they
                    // run as one step for other code locking that queue.
                    if (transferId.getMarkerKind() == 'M') {
                        synchronized (LifeRingApplication.this.getMailboxQueue()) {
                            LifeRingApplication.this.getMailboxQueue().addTransfer(transferId);
                            LifeRingApplication.this.getMailboxQueue().startTransfers();
                        }
                        return;
                    }
                    synchronized (LifeRingApplication.this.getOutboxQueue()) {
                        LifeRingApplication.this.getOutboxQueue().addTransfer(transferId);
                        LifeRingApplication.this.getOutboxQueue().startTransfers();
                    }
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    if (response != null && response.isSuccessful()) {
                        LifeRingApplication.this.applyTransfer(transferId);
                        // Order matters: the transfer is applied and re-marked 'P' before the 'I'
                        // status is sent. The 'C' status follows about 500 ms later, and this
                        // callback's thread is blocked for that time.
                        transferId.setMarkerSuffix('P');
                        LifeRingApplication.this.getOutboxQueue().sendTransferStatus(transferId, 'I', 'C', 'R');
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        LifeRingApplication.this.getOutboxQueue().sendTransferStatus(transferId, 'C', 'C', 'R');
                        return;
                    }
                    if (response != null && !response.isSuccessful()) {
                        Log.d("File upload", "Upload !response.isSuccessful()");
                        if (transferId.getMarkerKind() == 'M') {
                            synchronized (LifeRingApplication.this.getMailboxQueue()) {
                                LifeRingApplication.this.getMailboxQueue().addTransfer(transferId);
                                LifeRingApplication.this.getMailboxQueue().startTransfers();
                            }
                            return;
                        }
                        synchronized (LifeRingApplication.this.getOutboxQueue()) {
                            LifeRingApplication.this.getOutboxQueue().addTransfer(transferId);
                            LifeRingApplication.this.getOutboxQueue().startTransfers();
                        }
                        return;
                    }

                    // Only a null response reaches here. It is logged but not requeued.
                    Log.d("File upload", "Upload error");
                }
            });
            // true only means the request was built and handed over. Send failures and non-success
            // responses requeue the transfer in the callbacks, while an exception before this
            // point returns false and queues nothing.
            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * Returns whether the given packet is a database admin message.
     */
    public boolean handleWidgetEvent(Packet packet) {
        // Only MSG_DB_ADMIN packets return true. Every other type returns false.
        switch (packet.getType()) {
            case MSG_DB_ADMIN:
                return true;
            default:
                return false;
        }
    }




    @Override
    public boolean onMessageStatus(short iMei, MessageStatus status) {
        return false;
    }


    @Override
    public boolean onIncomingMessage(short iMei, byte[] buffer) {
        return false;
    }


    public Intent getLaunchIntent() {
        return launchIntent;
    }


    public Notification createServiceNotification() {
        String id = getPackageName();
        // NotificationChannel requires API 26 or later, so this method must only be called there.
        // The channel id is the package name.
        NotificationChannel notificationChannel = new NotificationChannel(id, "LR Service", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Add or update if already exists
        manager.createNotificationChannel(notificationChannel);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, id);
        builder.setOngoing(true);
        builder.setChannelId(notificationChannel.getId());
        builder.setSmallIcon(com.lornevex.android.apps.lifering.groupdistress.R.drawable.icon);
        builder.setContentTitle((CharSequence) getString(com.cyvavia.media.android.R.string.app_name));
        builder.setPriority(1);
        builder.setCategory("service");
        return builder.build();
    }


    public StatusReporter getTransferQueue() {
        return statusReporter;
    }


    public boolean isServiceRunning() {
        return isLoggedIn;
    }


    public WebView getWebView() {
        return webView;
    }




    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    public int dpToPx(int dp) {
        float px = dp * getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel for non-negative input. For example, 5 dp at
        // density 1.5 gives 7.5, which becomes 8.
        return (int) (px + 0.5f);
    }


    public Bitmap decodeBitmap(File file) {
        String str;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int scale = 1;
            // This first pass reads only the dimensions, without allocating pixels, so the scale
            // can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            FileInputStream fileScaled = new FileInputStream(file);
            BitmapFactory.decodeStream(fileScaled, null, options);
            fileScaled.close();
            int screenSize = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            if (options.outHeight > screenSize || options.outWidth > screenSize) {
                // The sample size is a power of two chosen by rounding. For example, with a 1920
                // px screen and a 4000 px image, log(1920/4000)/log(0.5) ≈ 1.06 rounds to 1, so
                // scale = 2 and the image decodes at about 2000 px. Images no larger than the
                // screen keep scale 1.
                scale = (int) Math.pow(2.0d, (int) Math.round(Math.log((double) screenSize / Math.max(options.outHeight, options.outWidth)) / Math.log(0.5d)));
            }
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = scale;
            bitmapOptions.inPreferredConfig = Build.VERSION.SDK_INT < 19 ? Bitmap.Config.ALPHA_8 : Bitmap.Config.RGB_565;
            bitmapOptions.inPurgeable = true;
            FileInputStream fileStreamScaled = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fileStreamScaled, null, bitmapOptions);
            fileStreamScaled.close();
            int exifOrientation = 1;
            String orientation = new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientation != null) {
                exifOrientation = Integer.parseInt(orientation);
            }
            int rotationAngle = 0;
            int rotationAngle2 = 0;
            Matrix matrix = new Matrix();
            // Only EXIF orientations 8, 3 and 6 rotate, by 270, 180 and 90 degrees. Every other
            // value, including missing or mirrored ones, leaves the image at 0.
            if (exifOrientation == 8) {
                rotationAngle2 = 270;
            } else if (exifOrientation == 3) {
                rotationAngle2 = 180;
            } else if (exifOrientation == 6) {
                rotationAngle2 = 90;
            } else {
                rotationAngle2 = rotationAngle;
            }
            matrix.setRotate(rotationAngle2, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            str = "Failed to get image from gallery -- not enough free memory.";
        } catch (Exception e2) {
            str = "Failed to get image from gallery.";
        }
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        // After a failure this holds either null or an unrotated decode, depending on where it
        // failed. A decode that returns null ends up here through the exception from getWidth().
        return bitmap;
    }

	public Drawable getPhotoDrawable(TrackFile track) {
		Drawable drawable = null;
		try {
			app.messages.TrackDetails details = track.getDetails();
			boolean attachmentExists = false;
			if (track.hasAttachment()) {
				try {
					attachmentExists = new File(details.getAttachment().getDirectory() + "/" + details.getAttachment().getFileName()).exists();
				} catch (Exception e) {
				}
			}
			// A thumbnail is made only when the attachment file exists on disk and an image path
			// is set. Any failure returns null.
			if (attachmentExists && details != null && details.hasImage() && details.getImagePath() != null && details.getImagePath().length() > 0) {
				drawable = new BitmapDrawable(getResources(), android.media.ThumbnailUtils.extractThumbnail(decodeBitmap(new File(details.getImagePath())), 80, 80));
			}
		} catch (Exception e) {
		}
		return drawable;
	}


    /**
     * Returns the tile coordinates of the north-east corner of the given box at the given level.
     */
    public Point toTilePoint(int shapeId, BoundingBoxE6 thumbSize) {
        double north = thumbSize.getLatNorthE6() / 1E6;
        // Only the Y index is clamped at 0. The X index is passed through unclamped. E6 values are
        // millionths of a degree, for example 48123456 becomes 48.123456.
        long tileY = Math.max(0L, MapRequestManager.latitudeToTileY(north, shapeId));
        double east = thumbSize.getLonEastE6() / 1E6;
        long tileX = MapRequestManager.longitudeToTileX(east, shapeId);
        return new Point((int) tileX, (int) tileY);
    }


    public Drawable loadCachedDrawable(int id, int resId) {
        // The cache is keyed by id, not resId. A later call with the same id but a different resId
        // gets the first drawable. When the cache is null, nothing is cached and every call
        // reloads.
        if (SymbolCatalog.drawableCache != null && SymbolCatalog.drawableCache.containsKey(id)) {
            return SymbolCatalog.drawableCache.get(id);
        }
        Drawable drawable = getResources().getDrawable(resId);
        if (drawable != null && SymbolCatalog.drawableCache != null) {
            SymbolCatalog.drawableCache.put(id, drawable);
        }

        return drawable;
    }


    public Drawable loadDrawableFromPath(int imageID, String file_img) {
        try {
            if (SymbolCatalog.drawableCache != null && SymbolCatalog.drawableCache.containsKey(imageID)) {
                return SymbolCatalog.drawableCache.get(imageID);
            }
            int dp80 = dpToPx(80);
            // The image is forced into an 80 dp square without keeping its aspect ratio. A missing
            // file or a non-bitmap drawable fails here and returns null, with nothing cached, so
            // the next call tries again.
            Bitmap scaledBmp = Bitmap.createScaledBitmap(((BitmapDrawable) Drawable.createFromPath(file_img)).getBitmap(), dp80, dp80, true);
            Drawable drawable = new BitmapDrawable(scaledBmp);
            if (SymbolCatalog.drawableCache != null) {
                SymbolCatalog.drawableCache.put(imageID, drawable);
            }
            return drawable;
        } catch (Throwable e) {
            Logger2.error(logTag, "LifeRingMain::load_BMP2525 error: " + e.getMessage());
        }
        return null;
    }


    /**
     * Formats the given distance in kilometres as nautical miles, miles or kilometres,
     * depending on the configured distance unit.
     */
    public String formatDistance(double distanceMeterd) {
        StringBuffer fullDistance = new StringBuffer();
        String unit;
        DecimalFormat decimalFormat = new DecimalFormat("##.#");
        // Java picks the case by value, not position, so case 2 is still reached even though
        // default comes first. Default covers every unit other than 0 and 2.
        switch (getConfig().getDistanceUnit()) {
            case 0: // Nautical
                // Anything above 9999 in the input unit shows "ALOT" before any conversion
                // happens.
                if (distanceMeterd > 9999) {
                    unit = "ALOT";
                    break;
                } else {
                    double distance = distanceMeterd * 0.5382131324;
                    if (distance > 9.0d)
                        unit = ((int) distance) + " NM";
                    else if (distance > 1.0d)
                        unit = decimalFormat.format(distance) + " NM";
                    else
                        unit = ((int) (3280.839895d * distanceMeterd)) + " FT";
                    break;
                }
            default: // Metric
                if (distanceMeterd > 9999) {
                    unit = "ALOT";
                    break;
                } else if (distanceMeterd > 9)
                    unit = ((int) distanceMeterd) + " KM";
                else if (distanceMeterd > 1)
                    unit = decimalFormat.format(distanceMeterd) + " KM";
                else
                    unit = ((int) (1000 * distanceMeterd)) + " M";
                break;
            case 2: // Imperial
                if (distanceMeterd > 9999) {
                    unit = "ALOT";
                    break;
                } else {
                    double distance = distanceMeterd * 0.621371192;
                    if (distance > 9.0d)
                        unit = ((int) distance) + " MI";
                    else if (distance > 1.0d)
                        unit = decimalFormat.format(distance) + " MI";
                    else
                        unit = ((int) (3280.839895d * distanceMeterd)) + " FT";
                    break;
                }
        }
        return fullDistance.append(unit).toString();
    }


    /**
     * Returns the first two address lines for the given location.
     *
     * @return null if no address is found, otherwise the address lines each preceded by a new line.
     */
    public String reverseGeocode(double lat, double lng) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            StringBuilder strbuilder = new StringBuilder();
            List<Address> result;
            try {
                // Only one result is requested. Any geocoder failure returns null, and a null list
                // also ends in the outer catch and returns null.
                result = geocoder.getFromLocation(lat, lng, 1);
            } catch (Exception ex) {
                return null;
            }
            // When an address is found, the text starts and ends with a newline, for example
            // "\nLine1\nLine2\n". If both lines are empty, the result is "\n" rather than null.
            if (result.size() > 0) {
                String address1 = null;
                try {
                    address1 = result.get(0).getAddressLine(0);
                } catch (Exception inner) {
                }
                String address2 = null;
                try {
                    address2 = result.get(0).getAddressLine(1);
                } catch (Exception inner) {
                }
                try {
                    if (address1 != null) {
                        if (address1.length() > 0) {
                            strbuilder.append("\n" + address1);
                        }
                    }
                    if (address2 != null) {
                        if (address2.length() > 0) {
                            strbuilder.append("\n" + address2);
                        }
                    }
                    strbuilder.append("\n");
                } catch (Exception inner) {
                }
            }
            if (strbuilder.length() > 0) {
                return strbuilder.toString();
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }


    /**
     * Formats the given epoch time as HH:mm:ss, shifted by the local offset when local time is enabled.
     */
    public String formatTime(long epoch) {
        Calendar calendar = Calendar.getInstance();
        // Zero or negative times give an empty string rather than a formatted time.
        if (epoch <= 0) {
            return "";
        }
        try {
            String time = "";
            LifeRingApplication lifeRingApplication = LifeRingApplication.getInstance();
            if (lifeRingApplication.getConfig().isLocalTimeEnabled()) {
                TimeZone timeZone = TimeZone.getDefault();
                calendar.setTimeZone(timeZone);
                calendar.setTimeInMillis(epoch);
                time = String.format("%02d", Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY))) + ":" +
                        String.format("%02d", Integer.valueOf(calendar.get(Calendar.MINUTE))) + ":" + String.format("%02d", Integer.valueOf(calendar.get(Calendar.SECOND)));

            } else {
                calendar.setTimeInMillis(epoch);
                time = String.format("%02d", Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY))) + ":" +
                        String.format("%02d", Integer.valueOf(calendar.get(Calendar.MINUTE))) + ":" + String.format("%02d", Integer.valueOf(calendar.get(Calendar.SECOND)));
            }
            return time;
        } catch (Exception ex) {
            return "";
        }
    }





	// Parses a 544-byte header followed by fixed-size records of 4760 bytes each
	public ArrayList<app.protocol.message.GraphicsMessage> parseGraphicsRecords(byte[] data) {
		ArrayList<app.protocol.message.GraphicsMessage> records = new ArrayList<app.protocol.message.GraphicsMessage>();

		byte[] temp = new byte[4];
		byte[] longBytes = new byte[8];
		byte[] titleBytes = new byte[20];
		byte[] authorBytes = new byte[520];
		byte[] providerBytes = new byte[1612];
		byte[] textBytes = new byte[60];
		byte[] nameBytes = new byte[16];
		byte[] labelBytes = new byte[120];
		byte[] tagBytes = new byte[1600];
		byte[] noteBytes = new byte[40];
		byte[] detailBytes = new byte[1264];

		// Anything shorter than the 544-byte header gives null rather than an empty list. A null
		// array does too.
		if(data == null || data.length < 544) {
			return null;
		}

		// Whole 4760-byte records only; trailing bytes are ignored. Example: 10064 bytes gives
		// (10064 - 544) / 4760 = 2 records, and 10000 bytes gives 1.
		int count = (data.length-544)/4760;

		// The header's first 4 bytes must hold the record length. The bytes are reversed before
		// ByteCodec.toInt, as for every 4-byte int below. Any value other than 4760 rejects the
		// whole buffer.
		System.arraycopy(data, 0, temp, 0, temp.length);
		int reclen = app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp));
		if(reclen != 4760) {
			return null;
		}

		// Title is bytes 4..23, decoded with the platform default charset. trim() also strips NUL
		// padding, since it removes every leading and trailing char up to U+0020.
		System.arraycopy(data, 4, titleBytes, 0, titleBytes.length);
		String title = new String(titleBytes);
		title = title.trim();

		// Author fills the rest of the header, bytes 24..543: 520 bytes of UTF-16LE, at most 260
		// chars.
		System.arraycopy(data, 24, authorBytes, 0, authorBytes.length);
		String author = new String(authorBytes, Charset.forName("UTF-16LE"));
		author = author.trim();

		// The scratch arrays are reused for every record. Each copy overwrites the whole array, so
		// nothing carries over from the previous record.
		for(int i = 0; i < count; i++) {
			app.protocol.message.GraphicsMessage rec = new app.protocol.message.GraphicsMessage();
			// Every record gets the same value here, the checked length 4760.
			rec.setOffset((long) reclen);
			rec.setTitle(title);
			rec.setAuthor(author);
			// Field offsets are 544 + i * 4760 plus a fixed offset inside the record, running from
			// 0 to 4759. The detail field ends at 4040 + 1264 = 5304 = 544 + 4760.
			System.arraycopy(data, 544+i*4760, temp, 0, temp.length);
			rec.setFlags(app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp)));
			System.arraycopy(data, 548+i*4760, temp, 0, temp.length);
			rec.setLevel(app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp)));
			System.arraycopy(data, 552+i*4760, temp, 0, temp.length);
			rec.setIndex(app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp)));
			System.arraycopy(data, 556+i*4760, temp, 0, temp.length);
			int typeIndex = app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp));
			AppConstants.GraphicsType[] graphicsTypes = AppConstants.GraphicsType.values();
			// A type index outside the GraphicsType enum drops the whole record and is not an
			// error. The same applies to the shape index below. The result can therefore hold
			// fewer than count records.
			if(typeIndex < 0 || typeIndex >= graphicsTypes.length) {
				continue;
			}
			rec.setType(graphicsTypes[typeIndex]);
			System.arraycopy(data, 560+i*4760, temp, 0, temp.length);
			int sourceIndex = app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp));
			AppConstants.ShapeType[] shapeTypes = AppConstants.ShapeType.values();
			if(sourceIndex < 0 || sourceIndex >= shapeTypes.length) {
				continue;
			}
			// ShapeRecord is built from the source set here, so this must come before the provider
			// field is read.
			rec.setSource(shapeTypes[sourceIndex]);
			System.arraycopy(data, 564+i*4760, temp, 0, temp.length);
			rec.setPriority(app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp)));
			// The two 8-byte fields are read explicitly as little-endian longs rather than through
			// the reversed-int path.
			System.arraycopy(data, 568+i*4760, longBytes, 0, longBytes.length);
			rec.setTimestamp(ByteBuffer.wrap(longBytes).order(ByteOrder.LITTLE_ENDIAN).getLong());
			System.arraycopy(data, 576+i*4760, longBytes, 0, longBytes.length);
			rec.setDuration(ByteBuffer.wrap(longBytes).order(ByteOrder.LITTLE_ENDIAN).getLong());
			System.arraycopy(data, 584+i*4760, temp, 0, temp.length);
			rec.setCount(app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp)));
			System.arraycopy(data, 588+i*4760, temp, 0, temp.length);
			rec.setCode(app.protocol.message.ByteCodec.toInt(app.protocol.message.ByteCodec.reverse(temp)));
			// The 1612-byte block at record offset 48 is handed to ShapeRecord whole.
			System.arraycopy(data, 592+i*4760, providerBytes, 0, providerBytes.length);
			rec.setProvider(new ShapeRecord(providerBytes, rec.getSource()));
			System.arraycopy(data, 2204+i*4760, textBytes, 0, textBytes.length);
			rec.setText(new String(textBytes).trim());
			System.arraycopy(data, 2264+i*4760, nameBytes, 0, nameBytes.length);
			rec.setName(new String(nameBytes).trim());
			System.arraycopy(data, 2280+i*4760, labelBytes, 0, labelBytes.length);
			// Label, tag and detail are UTF-16LE, while text, name and note use the platform
			// default charset.
			rec.setLabel(new String(labelBytes, Charset.forName("UTF-16LE")).trim());
			System.arraycopy(data, 2400+i*4760, tagBytes, 0, tagBytes.length);
			rec.setTag(new String(tagBytes, Charset.forName("UTF-16LE")).trim());
			System.arraycopy(data, 4000+i*4760, noteBytes, 0, noteBytes.length);
			rec.setNote(new String(noteBytes).trim());
			System.arraycopy(data, 4040+i*4760, detailBytes, 0, detailBytes.length);
			rec.setDetail(new String(detailBytes, Charset.forName("UTF-16LE")).trim());
			records.add(rec);
		}

		// Null, not an empty list, when every record was skipped or count was 0.
		if(records.size() > 0) {
			return records;
		}

		return null;
	}




	@Override
	public void onScanStopped() {
		if(history != null && history.size() > 0) {
			String key = history.get(0);
			R7DeviceManager.getInstance().connectionListener = new WeakReference<>(this);
			R7DeviceManager.getInstance().connect(key);
		}
	}


	public void bindView(View view) {
	}


	public void setErrorDialog(AlertDialog dialog) {
		this.errorDialog = dialog;
	}


	public void setArchiveProgressDialog(ProgressDialog dialog) {
		this.archiveProgressDialog = dialog;
	}


	public void setLaunchIntent(Intent intent) {
		this.launchIntent = intent;
	}

	
	public void setTrackWebView(WebView webView) {
		this.webView = webView;
	}

	
	public void setSignalImage(ImageView imageView) {
		this.signalImage = imageView;
	}


	public void attachTextView(TextView view) {
	}


	/**
	 * The deck reports whether it is expanded and the height (dp) it covers. Only the deck holding
	 * the current id, for the call now shown, is heard; the height is kept while it is expanded
	 * and goes to the renderer with the next snapshot.
	 */
	public void updateCallLevel(VoiceCallDeck deck, long deckId, String callId, boolean expanded, int heightDp) {
		final VoiceCallState state;
		final int deckHeight;
		final long sequence;
		synchronized (lock) {
			state = voiceCallState;
			if (voiceCallDeck != deck || activeCallId != deckId || !callStateMachine.isCurrent(deckId)
					|| state == null || callId == null || !callId.equals(state.getCallId())) {
				return;
			}
			counter = heightDp;
			foregroundExpanded = expanded;
			if (expanded) {
				lastSignal = heightDp;
			}
			deckHeight = lastSignal;
			sequence = ++sequenceNumber;
		}
		sendVoiceSnapshot(state, expanded, deckHeight, sequence);
	}


	/**
	 * A destroyed deck gives up its id; a stale deck cannot drop a newer one.
	 */
	public void endCall(VoiceCallDeck deck, long deckId) {
		synchronized (lock) {
			if (voiceCallDeck == deck && activeCallId == deckId) {
				voiceCallDeck = null;
				callStateMachine.release(deckId);
			}
		}
	}


	/** The call screen registers here on creation; publishCall then hands it every call update. */
	public void attachVoiceCallActivity(VoiceCallActivity activity) {
		synchronized (lock) {
			voiceCallActivity = activity;
		}
	}

	/**
	 * This clears the field only if the caller is the activity currently held. That way a stale
	 * activity detaching late cannot clear a newer one. The check and the clear share one lock.
	 */
	public void detachVoiceCallActivity(VoiceCallActivity activity) {
		synchronized (lock) {
			if(voiceCallActivity == activity) {
				voiceCallActivity = null;
			}
		}
	}


	/**
	 * General messages always use 'N', the "General" title and false for the last flag.
	 */
	public void showGeneralMessage(String message, int ttl) {
		showMessage(message, ttl, 'N', "General", false);
	}




	/**
	 * Sends a video file to the given recipient, or to everyone when no recipient is given.
	 * 
	 * @param fileName
	 * @param fileSize
	 * @param recipient
	 * @param seqNumber
	 */
	public void sendVideoFile(String fileName, long fileSize, UpperKey recipient, int seqNumber) {
		sendMediaFile(fileName, fileSize, recipient, seqNumber, AppConstants.MediaType.VIDEO, MessageProtocol.MsgType.MSG_VIDEO_MESSAGE);
	}

    public boolean isPublicChannel() {
        try {
            // Case-insensitive substring match. Any failure, such as no current channel, counts as
            // not public.
            return channel.toLowerCase().contains("public");
        } catch (Exception e) {
            return false;
        }
    }


	public void sendAudioFile(String path, long size, UpperKey recipient) {
		sendAudioFileWithOffset(path, size, recipient, 0);
	}


	public void sendAudioFileWithOffset(String path, long size, UpperKey recipient, int seqNumber) {
		sendMediaFile(path, size, recipient, seqNumber, AppConstants.MediaType.AUDIO, MessageProtocol.MsgType.MSG_AUDIO_MESSAGE);
	}


	/**
	 * Sends a media file of the type code (12 photo, 15 audio, 16 video) with its text, to the
	 * destination or, without one, to everyone. Nothing is sent without preferences or an own
	 * track; an oversized file is refused with a toast unless large media are allowed.
	 */
	public void sendMediaMessage(AppPreferences preferences, String path, long size, UpperKey destination, String message, int type) {
		if (size > 19968000 && getConfig().isMediaSizeLimited() && !getConfig().isLargeMediaAllowed()) {
			Toast.makeText(this, R.string.media_file_too_large, Toast.LENGTH_SHORT).show();
			return;
		}
		if (preferences == null || AppPreferences.getOwnTrack() == null) {
			return;
		}
		AppConstants.MediaType mediaType = toMediaType(type);
		MessageProtocol.MsgType msgType = mediaType == AppConstants.MediaType.AUDIO ? MessageProtocol.MsgType.MSG_AUDIO_MESSAGE
				: mediaType == AppConstants.MediaType.VIDEO ? MessageProtocol.MsgType.MSG_VIDEO_MESSAGE : MessageProtocol.MsgType.MSG_PHOTO_MESSAGE;
		sendMediaFile(path, size, destination, 0, mediaType, msgType, message);
	}


	/**
	 * Attaches the file at the path to the track as its media of that code ('P', 'A', 'V'): its
	 * size and encoded modification time are kept as needsDownload compares them.
	 */
	public boolean attachFile(TrackFile track, String filePath, char mediaCode) {
		if (track == null || filePath == null || filePath.length() <= 0) {
			return false;
		}
		File file = new File(filePath);
		if (file.isDirectory()) {
			return false;
		}
		setAttachedFile(track, mediaCode, filePath, true);
		track.getDetails().setTimeForType(mediaCode, file.length());
		track.getDetails().setDurationForType(mediaCode, ByteCodec.encodeDate(new Date(file.lastModified())));
		getTrackFiles().updateTrack(track, true);
		return true;
	}


	/** Removes the track's media of that code, as before a new own photo replaces the old one. */
	public void setUserStatus(TrackFile track, char mediaCode) {
		setAttachedFile(track, mediaCode, "", false);
		getTrackFiles().updateTrack(track, true);
	}


	private static void setAttachedFile(TrackFile track, char mediaCode, String path, boolean attached) {
		app.messages.TrackDetails details = track.getDetails();
		switch (AppConstants.mediaTypeFromCode(mediaCode)) {
			case AUDIO: details.setAttachFile(path); details.setAudioAttached(attached); break;
			case VIDEO: details.setAttachedFileNameOrEmpty(path); details.setVideoAttached(attached); break;
			default: details.setAttachedFileName(path); details.setPhotoPath(path); details.setPhotoAttached(attached); details.setHasPhoto(attached); break;
		}
	}


	/** Sends the media of that code attached to the owner's track to every unit ("*"). */
	public void broadcastAttachment(String ownerId, char mediaCode, int trackId) {
		TrackFile track = getTrackFiles().find(new UpperKey(ownerId), trackId);
		if (track != null) {
			getMessageProcessor().sendTrackUpdate(track, new UpperKey("*"), mediaCode, true, false);
		}
	}


	private void sendMediaFile(String fileName, long fileSize, UpperKey recipient, int seqNumber,
			AppConstants.MediaType mediaType, MessageProtocol.MsgType msgType) {
		sendMediaFile(fileName, fileSize, recipient, seqNumber, mediaType, msgType, null);
	}


	/** A caption that is empty after trimming is not stored. */
	private void sendMediaFile(String fileName, long fileSize, UpperKey recipient, int seqNumber,
			AppConstants.MediaType mediaType, MessageProtocol.MsgType msgType, String caption) {
		// Nothing is sent unless preferences exist, the file name is non-empty and the size is
		// positive.
		if (AppPreferences.getCurrent() != null && fileName != null && fileName.length() > 0 && fileSize > 0L) {
			File f = new File( fileName );

			FileTransferMessage aMsg = new FileTransferMessage();
			// The envelope type depends on whether the channel name contains "public". The name is
			// lowercased first, so "Public" matches too.
			aMsg.setHeader( getInstance().getMessageProcessor().buildEnvelope( channel.toLowerCase().contains("public") ) );
			aMsg.setStartTime(fileSize);
			aMsg.setAddress(f.getPath());
			aMsg.setMessageType(mediaType);
			if (caption != null && caption.trim().length() > 0) {
				aMsg.setComment(caption.trim());
			}
			aMsg.setStatus('I');
			aMsg.setClassification('U');
			aMsg.setPriority('R');
			aMsg.setTransferType('P');
			aMsg.setTotalSize(-1);
			aMsg.setBytesTransferred(f.lastModified());
			if ( seqNumber > 0 ) {
				aMsg.setSizeBytes((long) seqNumber);
			}
			boolean bArray;
			// A null or blank recipient means the file goes to everyone.
			if (recipient != null 
					&& recipient.getValue().trim().length() > 0) {
				aMsg.addReceivingUnit( recipient );
				bArray = false;
			} else {
				bArray = true;
			}
			if (getAppPreferences() != null) {
				UpperKey pers = new UpperKey(getUserName());
				char cat = aMsg.getMediaTypeCode();
				String fName = aMsg.getAddress().getFileName();

				if ( fName != null && fName.length() > 0 ) {
					// Oversized files are rejected only when large files are not allowed. The user
					// is told, and the method returns before anything is stored or queued.
					if (fileSize > getConfig().getMaxFileSize() && !getConfig().isLargeFileAllowed()) {
						getInstance().showMessage(
								String.format("The requested file: \n%s\n is too big [%d]\n to transmit", fName, fileSize), 1,
								'N', aMsg.getMediaType().toString(), true);
						return;
					}

					long eTime = FieldParser.secondsToMillis(aMsg.getStartTime());
					String fullName = aMsg.getAddress().getFilePath();
					
					// When there is no path, the photo directory is used as the stored title.
					if ( fullName == null || fullName.length() <= 0 ) {
						Log.d(logTag, String.format("%s - File transfer from track attached file name [%s] and empty path", className, fName));
						fullName = AppConstants.photoDir.getAbsolutePath();
					}
					
					Log.d(logTag, String.format("%s - File transfer from track attached file at time [%d] - name [%s] and path [%s]", className, LifeRingApplication.getInstance().getCurrentTime(), fName, fullName));		

					Transfer xfer = new Transfer();
					xfer.setKind(Kind.PRIMARY);
					xfer.setHeader(new ShortText( pers.getValue() ));
					xfer.setDescriptor( new BoundedName( getUserName().toString() ));
					xfer.setChecksum(fName);
					// Exactly one receiving unit names that unit in the trailer. Any other count
					// uses the "*.*.*.*" trailer.
					if (aMsg.getReceivingUnitCount() == 1) {
						xfer.setTrailer(new ShortText(((UpperKey) aMsg.getReceivingUnits().getFirst()).getValue()));
						bArray = false;
					} else {
						xfer.setTrailer( new ShortText( "*.*.*.*" ) );
					}
					xfer.setMarkerKind( cat );
					xfer.setMarkerIndex(aMsg.getTotalSize());
					xfer.setMarkerSuffix('P');
					xfer.setSize(fileSize);
					xfer.setDate( new Date( eTime ) );
					xfer.setTitle(fullName);
					xfer.setDescription(aMsg.getComment());
					if ( seqNumber > 0 ) {
						xfer.setSequenceNumber(seqNumber);
					}
					// The transfer is stored before the message is queued and before the mailbox
					// broadcast goes out.
					getInstance().getFileTransferQueue().addTransfer(xfer);
					
					FileTransferMessage tMsg = new FileTransferMessage();
					tMsg.setMessageType(aMsg.getMediaType());
					if (bArray) {
						// To everyone, the recipient is the trimmed profile name. To one unit, it
						// is "<profile>_<unit>", e.g. "alpha_bravo". If building that name throws,
						// the recipient is left unset.
						tMsg.addReceivingUnit(new UpperKey(AppPreferences.getCurrent().getProfile().getName().trim()));
					} else {
						if(aMsg.getReceivingUnitCount() == 1) {
							try {
								tMsg.addReceivingUnit(new UpperKey(AppPreferences.getCurrent().getProfile().getName().trim()+"_"+((UpperKey) aMsg.getReceivingUnits().getFirst()).getValue().trim()));    						
							}catch(Exception e) {
							}
						}
					}
					tMsg.setEncrypted(false);
					tMsg.setClassification(aMsg.getClassification());
					tMsg.setPriority(aMsg.getPriority());
					tMsg.setAddress(aMsg.getAddress().getFullPath());
					tMsg.setHeader(aMsg.getHeader());
					tMsg.getHeader().setTimestamp(aMsg.getStartTime());
					if ( seqNumber > 0 ) {
						tMsg.setSizeBytes((long) seqNumber);
					}

					getMessageSender().addIncomingMessage(tMsg, msgType);

					sendBroadcast(new Intent("com.lornevex.android.private.ACTION_MAILBOX_UPDATED"));
				}
			}
		}
	}


	public void setWorkerThread(Thread t) {
		audioThread = t;		
	}

	
	public void setUdpSocket(DatagramSocket t) {
		controlSocket = t;		
	}


	public void setServerSocket2(ServerSocket t) {
		fileServerSocket = t;		
	}
	
	public void setTcpSocket(Socket t) {
		tcpSocket = t;		
	}
		
	
	public void setMapView(OpenStreetMapView t) {
		mapView = t;		
	}


	/**
	 * Fields are copied in a fixed order, and each step reads a value set by an earlier one.
	 * Payload and status keep their values and the target name becomes "RCVD". Level takes the
	 * old sequence, and sequence is then set back from level, so its value is unchanged.
	 */
	public void sendAlert(AlertEntry aEnt) {
		aEnt.setLevel(aEnt.getSequence());
		aEnt.setPayload(aEnt.getTargetName());
		aEnt.setStatus(aEnt.getPayload());
		aEnt.setTarget("RCVD");
		aEnt.setSequence(aEnt.getLevel());
		aEnt.setDestination(aEnt.getAlertText());
		aEnt.setMode(aEnt.getMode());
		
		// The alert is sent only when map settings are disabled, payload, destination and target
		// name are all non-empty, and sequence is not negative.
		if (!getInstance().getMapSettings().isEnabled()
				&& aEnt.getPayload() != null && aEnt.getPayload().length() > 0
				&& aEnt.getDestination() != null && aEnt.getDestination().length() > 0
				&& aEnt.getSequence() >= 0 && aEnt.getTargetName() != null 
				&& aEnt.getTargetName().length() > 0
				) {
			getMessageProcessor().sendAlert("TALERT", aEnt);
		}
	}


	public void copyAttachment(final DBRecord recAtt, final String filePath) {
        // The copy runs on its own thread, so callers return at once and failures only reach the
        // log.
        new Thread(){
            public void run(){
            	recAtt.getSubTypeName();
				if ( recAtt == null 
						|| filePath == null 
						|| recAtt.getRecordSubType() != 12
						) {
					return;
				}
				
				try {
					// The path is split at its last '/': "/x/y/photo.jpg" gives the directory
					// "/x/y" and the name "photo.jpg". A path with no '/' throws here and is
					// logged by the catch below.
					int ind = filePath.toString().lastIndexOf("/");
					String pathWithout = filePath.toString().substring(0,ind);
					String lastName = filePath.toString().substring(ind+1 , filePath.length());
					File inputFile = new File(pathWithout, lastName);
					
		            // The copy goes to dbXferDir/<parentRecordNumber>/<name>.
		            File aFile = new File(AppConstants.dbXferDir.getPath()+"/"+recAtt.getParentRecordNumber(),lastName);
					File path = new File(AppConstants.dbXferDir.getPath()+"/"+recAtt.getParentRecordNumber());
		            if (!path.exists()) {
		                if (!path.mkdirs()) {
		                    return;
		                }
		            }

					// An existing copy is never overwritten, and a missing source file is skipped
					// without logging.
					if (!aFile.exists()) {
						if (inputFile.exists()) {
							FileChannel src = new FileInputStream(inputFile).getChannel();
							FileChannel dst = new FileOutputStream(aFile).getChannel();
							dst.transferFrom(src, 0, src.size());
							src.close();
							dst.close();
						}
					}					

				} catch (Exception e) {
					Logger2.error(logTag, "Exception e:"+e.getMessage());
				}
			
            }
        }.start();
	}


	@Override
	public void onMessageSent(short value) {
	}




	public void setOptionFlags(boolean[] flags) {
		optionFlags = flags;
	}

	
	/**
	 * Checks a call against the current call state. It returns true only when every check passes.
	 * The whole check runs under lock, so activeCall, activeCallId and the call queue are read
	 * together and can't change between checks.
	 */
	public boolean validateCall(VoiceCallDeck deck, long callId, String fromHandle, String toHandle) {
		synchronized (lock) {
			// The deck must be the same instance as activeCall (reference comparison), the id must
			// match, and the queue must still treat this id as current, all before the handles are
			// checked.
			if (voiceCallDeck != deck || activeCallId != callId
					|| !callStateMachine.isCurrent(callId) || !deck.matchesCall(fromHandle, toHandle)) {
				return false;
			}
			// activeSession is volatile and can be replaced from another thread, so it is read
			// once into a local and every later check uses that one snapshot.
			VoiceCallState sess = voiceCallState;
			if (sess == null || fromHandle == null || toHandle == null
					|| !fromHandle.equals(sess.getCallId()) || !toHandle.equals(sess.getState())
					|| !callStateMachine.matches(fromHandle, toHandle)) {
				return false;
			}
			// confirm is reached only after all earlier checks pass, so a call that fails
			// validation never changes the queue.
			if (!callStateMachine.confirm(callId, fromHandle, toHandle)) {
				return false;
			}
			return true;
		}
	}

	
	/**
	 * Returns false without changing anything while Mumble is connected or PTT is disabled. The
	 * audio buffer is still flushed on both early exits.
	 */
	public boolean setPttGroup(final String grpName) {
		if (mumbleService != null && mumbleService.isConnected()) {
			flushAudioBuffer();
			return false;
		}
		if (isPttDisabled()) {
			Toast.makeText(getActivity(), R.string.ptt_channels_disabled, Toast.LENGTH_SHORT).show();
			flushAudioBuffer();
			return false;
		}
		// A null group is treated as empty. An empty group means no PTT group: the button shows
		// no_ptt, and the floating button switches to the mic-off icon and is disabled.
		String cur = grpName == null ? "" : grpName.trim();
		// The 'X' request goes out before the group is saved, and the 'A' request goes out after
		// it, so the order must be kept.
		getMessageProcessor().requestPttGroup('X', isPttEnabled());
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// commit() writes synchronously, so the new group is stored before reconnectMumble reads
		// it.
		sp.edit().putString("ptt_group", cur).commit();
		if (callButton != null) {
			callButton.setText(cur.isEmpty() ? getString(R.string.no_ptt) : cur);
		}
		if (floatingButton != null) {
			floatingButton.setImageResource(cur.isEmpty() ? R.drawable.lr_lucide_mic_off : R.drawable.lr_lucide_mic);
			floatingButton.setEnabled(!cur.isEmpty());
		}
		flushAudioBuffer();
		if (getConfig().getVoiceBackend() == AppConstants.VoiceBackend.MUMBLE) {
			reconnectMumble();
		} else if (debugLogging && getConfig().getVoiceBackend() == AppConstants.VoiceBackend.LOUDTALKS) {
			// nothing to reconnect for the LoudTalks backend
		}
		getMessageProcessor().requestPttGroup('A', isPttEnabled());
		return true;
	}

	
	public boolean setMarkerDrawable(String target, String drawableName) {
		int drawSrc = -1;
		int assetIndex = -1;
		String drawFile = null;
		Drawable drawRef = null;
		
		try {
			// Only names containing ".png" are accepted. The part before the first ".png" is used
			// as a drawable resource name, so "flag.png" looks up the resource "flag".
			if (drawableName != null && (assetIndex = drawableName.indexOf(".png")) >= 0) {
				Resources resources = this.getResources();
				drawFile = drawableName.substring( 0, assetIndex );
				drawSrc = resources.getIdentifier( drawFile, "drawable", LifeRingApplication.this.getPackageName() );
				// getIdentifier returns 0 when no resource has that name, so a missing drawable
				// ends with false before any icon is replaced.
				if (drawSrc > 0) {
					drawRef = LifeRingApplication.this.getResources().getDrawable( drawSrc );
				}
			}
		
			if (drawSrc <= 0 || drawRef == null) {
				return false;
			}
			
			// A null target throws here; the catch below swallows it and the method returns false.
			if (target.equals("ME")) {
				SymbolIcons.meIcon = drawRef;
				return true;
			} else if (target.equals("GRDFRND")) {
				SymbolIcons.groundFriendIcon = drawRef;
				return true;
			} else if (target.equals("GRDHSTL")) {
				SymbolIcons.groundHostileIcon = drawRef;
				return true;
			} else if (target.equals("UNKNOWN")) {
				SymbolIcons.unknownIcon = drawRef;
				return true;
			} else if (target.equals("INSETFRD")) {
				SymbolIcons.insetFriendIcon = drawRef;
				return true;
			} else if (target.equals("INSETHST")) {
				SymbolIcons.insetHostileIcon = drawRef;
				return true;
			} else if (target.equals("INSETUNK")) {
				SymbolIcons.insetUnknownIcon = drawRef;
				return true;
			} else if (target.equals("BLINK")) {
				SymbolIcons.blinkIcon = drawRef;
				return true;
			} else if (target.equals("XMITONLY")) {
				SymbolIcons.transmitOnlyIcon = drawRef;
				return true;
			} else if (target.equals("AIRFRND")) {
				SymbolIcons.airFriendIcon = drawRef;
				return true;
			} else if (target.equals("AIRHSTL")) {
				SymbolIcons.airHostileIcon = drawRef;
				return true;
			} else if (target.equals("AIRUNKN")) {
				SymbolIcons.airUnknownIcon = drawRef;
				return true;
			} else if (target.equals("FIXFRND")) {
				SymbolIcons.fixFriendIcon = drawRef;
				return true;
			} else if (target.equals("FIXHSTL")) {
				SymbolIcons.fixHostileIcon = drawRef;
				return true;
			} else if (target.equals("FIXUNKN")) {
				SymbolIcons.fixUnknownIcon = drawRef;
				return true;
			} else if (target.equals("SEAFRND")) {
				SymbolIcons.seaFriendIcon = drawRef;
				return true;
			} else if (target.equals("SEAHSTL")) {
				SymbolIcons.seaHostileIcon = drawRef;
				return true;
			} else if (target.equals("SEAUNKN")) {
				SymbolIcons.seaUnknownIcon = drawRef;
				return true;
			} else if (target.equals("REPORTMEDEVAC")) {
				SymbolIcons.medevacIcon = drawRef;
				return true;
			} else if (target.equals("REPORTSPOT")) {
				SymbolIcons.spotIcon = drawRef;
				return true;
			} else if (target.equals("REPORTUXO")) {
				SymbolIcons.uxoIcon = drawRef;
				return true;
			} else if (drawFile != null && assetIndex >= 0 && target.equals("DBOBJECT")) {
				SymbolIcons.objectIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
				String colorSuffix = null;
				// Only base names starting with "yellow" get colour variants. The suffix is
				// everything after those 6 characters, e.g. "yellow_box" gives "_box", which then
				// looks up "red_box", "green_box", "blue_box" and "clear_box". Any variant that
				// doesn't exist leaves the previous icon in place.
				if (drawFile.startsWith("yellow")) {
					colorSuffix = drawFile.substring(6);
				}
				if (colorSuffix != null && colorSuffix.length() > 0) {
					drawSrc = this.getResources().getIdentifier( "red"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.objectRedIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "green"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.objectGreenIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "blue"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.objectBlueIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "clear"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.objectClearIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
				}
				
			} else if (drawFile != null && assetIndex >= 0 && target.equals("DBPERSON")) {
				SymbolIcons.personIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
				String colorSuffix = null;
				if (drawFile.startsWith("yellow")) {
					colorSuffix = drawFile.substring(6);
				}
				if (colorSuffix != null && colorSuffix.length() > 0) {
					drawSrc = this.getResources().getIdentifier( "red"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.personRedIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "green"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.personGreenIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "blue"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.personBlueIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
				}
				
			} else if (drawFile != null && assetIndex >= 0 && target.equals("DBLOCATION")) {
				SymbolIcons.locationIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
				String colorSuffix = null;
				if (drawFile.startsWith("yellow")) {
					colorSuffix = drawFile.substring(6);
				}
				if (colorSuffix != null && colorSuffix.length() > 0) {
					drawSrc = this.getResources().getIdentifier( "red"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.locationRedIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "green"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.locationGreenIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "blue"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.locationBlueIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
				}
				
			} else if (drawFile != null && assetIndex >= 0 && target.equals("DBEVENT")) {
				SymbolIcons.eventIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
				String colorSuffix = null;
				if (drawFile.startsWith("yellow")) {
					colorSuffix = drawFile.substring(6);
				}
				if (colorSuffix != null && colorSuffix.length() > 0) {
					drawSrc = this.getResources().getIdentifier( "red"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.eventRedIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "green"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.eventGreenIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
					drawSrc = this.getResources().getIdentifier( "blue"+colorSuffix, "drawable", LifeRingApplication.this.getPackageName() );
					if (drawSrc > 0) {
						SymbolIcons.eventBlueIcon = LifeRingApplication.this.getResources().getDrawable( drawSrc );
					}					
				}
			} else if (drawFile != null && assetIndex >= 0 && target.equals("CAMERA")) {
			}
			
		} catch (Exception aEx) {
		}
		
		return false;
	}

	/**
	 * The raw font table is always loaded first, and every entry is registered as a marker
	 * drawable. The catalog is then chosen from the first source that applies. An external font
	 * directory comes first, then the bundled default asset, then the commercial_level raw
	 * resource, then the agis_cat raw resource. Any uncaught failure aborts the rest and is only
	 * printed.
	 */
	public void loadFonts() {
		try {
			SymbolCatalog.useFontFiles = false;
			if (SymbolCatalog.drawableCache != null)
				SymbolCatalog.drawableCache.clear();
			InputStream st = getResources().openRawResource(
					com.lornevex.android.apps.lifering.groupdistress.R.raw.agis_font);
			try {
				SymbolTable table = SymbolTable.load(st);
				final int count = table.getEntries().size();
				for (int i = 0; i < count; i++) {
					final SymbolTable.SymbolEntry e = (SymbolTable.SymbolEntry) table.getEntries()
							.get(i);
					setMarkerDrawable(e.code, e.text);
				}
			} finally {
				st.close();
			}

			InputStream cat = null;
			try {
				final File externalDir = new File(AppConstants.appDir + "/font");
				if (externalDir.exists() && externalDir.isDirectory()) {
					final File trackLevelDef = new File(externalDir, "track_level.def");
					final File commercialLevelDef = new File(
							externalDir, "commercial_level.def");
					final File catDef = new File(externalDir, "agis_cat.def");
					SymbolCatalog.useFontFiles = true;
					// Inside the font directory, track_level.def wins over commercial_level.def,
					// and agis_cat.def is used only when neither level file exists. useFontFiles
					// is set to true whenever the directory exists, even if none of the three
					// files is present.
					if (catDef.exists() && !trackLevelDef.exists() && !commercialLevelDef.exists())
						SymbolIcons.catalog = SymbolCatalog.parseCategoryStream(new FileInputStream(catDef.getPath()));
					else if (trackLevelDef.exists()) {
						try {
							SymbolIcons.catalog = SymbolCatalog
									.parseSymbolStream(new FileInputStream(trackLevelDef.getPath()), true);
						} catch (final Exception ex) {
							// Only a track_level parse failure is shown to the user. Other parse
							// failures reach the outer catch.
							Toast.makeText(LifeRingApplication.this, ex.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					} else if (commercialLevelDef.exists())
						SymbolIcons.catalog = SymbolCatalog
								.parseSymbolStream(new FileInputStream(commercialLevelDef.getPath()), false);
				} else {
					final boolean hasDefaultAsset = SymbolCatalog.hasDefaultAsset();
					if (hasDefaultAsset) {
						setUseGeneratedSymbols(true);
						// Symbol standard 0 loads the 2525 JSON and 1 loads NTDS. Any other value
						// loads neither.
						if (locationInit.getSymbolStandard() == 0) {
							SymbolCatalog.load2525Json();
						}
						if (locationInit.getSymbolStandard() == 1) {
							SymbolCatalog.loadDefaultNtds();
						}
						final File genDir = new File(AppConstants.appDir + "/symbol_gen");
						if (!genDir.exists())
							genDir.mkdirs();

					} else {
						// getIdentifier returns 0 when no resource of that name exists, so a
						// positive id means the resource is bundled.
						final int commercialLevel = getResources().getIdentifier(
								"commercial_level", "raw", getPackageName());
						final boolean hasCommercialLevel = commercialLevel > 0;
						if (hasCommercialLevel) {
							if (commercialLevel > 0) {
								cat = getResources().openRawResource(commercialLevel);
								if (cat != null) {
									SymbolIcons.catalog = SymbolCatalog
											.parseSymbolStream(cat, false);
									// Each asset catalog is loaded on its own, and a failure in
									// one is ignored without stopping the rest.
									for (final Integer i : getAssetCatalogs().keySet()) {
										try {
											SymbolCatalog.loadAssetCatalog(i,
													(String) getAssetCatalogs().get(i));
										} catch (final Exception ex) {
										}
									}
								}
							}
						} else {
							final int catId = getResources().getIdentifier(
									"agis_cat", "raw", getPackageName());
							if (catId > 0) {
								cat = getResources().openRawResource(catId);
								if (cat != null)
									SymbolIcons.catalog = SymbolCatalog
											.parseCategoryStream(cat);
							}
						}
					}
				}
			} finally {
				if (cat != null) {
					cat.close();
				}
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			ex.getMessage();
		}
	}

	private boolean useGeneratedSymbols;
	private final HashMap<Integer, String> assetCatalogs = new HashMap<Integer, String>();

	/** Set by loadFonts when the symbols come from the bundled default asset (images generated into symbol_gen). */
	public void setUseGeneratedSymbols(boolean value) {
		useGeneratedSymbols = value;
	}

	/** Extra symbol catalogs (source id to asset path) that loadFonts loads after commercial_level. */
	public HashMap<Integer, String> getAssetCatalogs() {
		return assetCatalogs;
	}



	
	/**
	 * @return the free text messages
	 */
	public FreeTextMessageList getMessageSender() {
		return freeTextMessages;
	}

    public void sendFireSupportRequest() {

        try {

            Iterator it = getInstance().getTrackSession().getTracks().iterator();

            // The next free minute slot from the channel config becomes the message level.
            int minuteId = getInstance().getChannelConfig().nextFreeMinuteSlot();

            // One message object is reused for every track. A sequence set for an earlier track
            // stays in place when a later track is not sendable.
            AlertEntry message = new AlertEntry();
            message.setLevel(minuteId);
            message.setStatus(CommandTable.firesKey);
            message.setAlert(createAlert());
            message.setMode('T');

            boolean sent = false;

            while (it.hasNext()) {

                TrackFile t = (TrackFile)it.next();

                // Tracks are skipped when null, without an origin, paused, or with no upload
                // pending.
                if(t!=null) {

                    UpperKey dev = t.getOrigin();

                    if(dev==null) {
                        continue;
                    }

                    if(t.isPaused()==true) {
                        continue;
                    }

                    if(t.getStatistics().getRecord().uploadPending().isEmpty()) {
                        continue;
                    }

                    try {

                        message.setSource(t.getRoute().getRouteId());
                        message.setPayload(dev.getValue());

                        if(t.getStatistics().getRecord().isSendable()==true) {
                            message.setSequence(t.getTrackId());
                        }

                        message.setPayload(dev.getValue());

                        // The alert goes out only when the link is not blocked, the payload and
                        // target name are non-empty, and the sequence is not negative.
                        if(isTransferBlocked()==false && message.getPayload()!=null && message.getPayload().length() > 0 &&

                                message.getSequence() >= 0 && message.getTargetName()!=null && message.getTargetName().length() > 0) {

                            getMessageSender().sendAlert("TALERT",message);
                        }

                        // sent is set once a track passes the filters, even if the send condition
                        // above failed. The toast therefore appears only when no track qualified.
                        sent = true;

                    } catch (Exception e) {
                    }
                }
            }

            // A failure outside the per-track loop is swallowed, and no toast is shown then.
            if(sent==false) {
                Toast.makeText(this,"No fire support unit(s) available to receive this request",Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
        }
    }

	

	public ValueCallback<Uri[]> getFileChooserCallback(){
		return this.fileChooserCallback;
	}


	public boolean isReady() {
		return ready;
	}


	/**
	 * This does nothing unless the voice backend is Mumble. If a button is not yet set, the
	 * NullPointerException is caught and printed before the stored group is cleared.
	 */
	public void resetPttGroup() {
		try {
			if (getConfig().getVoiceBackend() != AppConstants.VoiceBackend.MUMBLE) {
				return;
			}
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			callButton.setText(getString(R.string.no_ptt));
			floatingButton.setEnabled(false);
			sharedPreferences.edit().putString("ptt_group", "").commit();
			reconnectMumble();
		} catch (Exception aEx) {
			aEx.printStackTrace();
		}
	}


	public int mapIconCode(int nMed) {
		// Any code not listed, 0x80 included, maps to 0x0C.
		int mapped = 0x0C;
		switch (nMed) {
		case 0x93:
			mapped = 0x0F;
			break;
		case 0x94:
			mapped = 0x10;
			break;
		case 0x95:
			mapped = 0x12;
			break;
		case 0x80:
		default:
			break;
		}
		return mapped;
	}


	public Point toSouthEastTilePoint( int zoom, BoundingBoxE6 geoBox) {
        // The tile point comes from the south-east corner of the box. E6 values are divided by 1E6
        // to get degrees, e.g. 52500000 becomes 52.5. The long tile numbers are cast to int.
        final long bottom = MapRequestManager.latitudeToTileY((geoBox.getLatSouthE6() / 1E6), zoom);
        final long left = MapRequestManager.longitudeToTileX((geoBox.getLonEastE6() / 1E6), zoom);
        return new Point((int) left, (int) bottom);
	}


	/**
	 * Lookup order is the cache, then a symbol built from the record's entity, then the catalog
	 * image from the bundled assets, then from the symbol_gen folder, then record-type fallbacks.
	 * Any exception gives null.
	 */
	public Drawable getSymbolDrawable(DBRecord record) {
		try {
			String symbolCode = getSymbolCode(record);
			if (symbolCode == null) {
				return null;
			}
			// The key always ends in the manual source name, whatever the record's source, so
			// every source shares one cache slot per symbol code.
			String cacheKey = symbolCode + "-" + AppConstants.SourceType.SRC_MANUAL.toString();
			if (drawableCache.containsKey(cacheKey)) {
				Drawable drawable = drawableCache.get(cacheKey);
				if (drawable != null) {
					return drawable;
				}
			}
			EntityRecord entity = record.getEntity();
			int iconIndex = -1;
			// The entity route needs affiliation, battle dimension and key. Its result is returned
			// without being stored in drawableCache here.
			if (entity != null && entity.getAffiliation() != null && entity.getBattleDimension() != null && entity.getKey() != null) {
				TrackFile track = new TrackFile();
				track.getDetails().getSymbol().setAffiliation(entity.getAffiliation());
				track.getDetails().getSymbol().setBattleDimension(entity.getBattleDimension());
				track.getDetails().getSymbol().setModifier(entity.getModifier() != null ? entity.getModifier() : "");
				track.getDetails().getSymbol().setKey(SymbolIcons.SymbolTable.parseStrength(entity.getKey()));
				track.setIconIndex(entity.getIconIndex() >= 0 ? entity.getIconIndex() : -1);
				Drawable drawable = buildSymbolDrawable(0, track, false, record);
				if (drawable != null) {
					return drawable;
				}
			}
			// Splitting the key yields the symbol code's parts plus the source name. Empty parts
			// between dashes are kept, so an empty modifier still holds its position.
			String[] parts = cacheKey.split("-");
			if (parts != null) {
				SymbolCatalog.SymbolEntry entry = SymbolIcons.catalog.findMatch(parts);
				if (entry != null) {
					// Catalog icon names may hold asterisks, which are stripped before the name is
					// used as a file name.
					String iconName = entry.icon.replaceAll("\\*", "");
					// Bundled symbol images take precedence over generated ones
					try {
						InputStream stream = getResources().getAssets().open("font/" + iconName);
						if (stream != null) {
							Bitmap bitmap = BitmapFactory.decodeStream(stream);
							// Images are scaled to 80 by 80 dp and stored in both the per-key and
							// per-icon caches, so the next call returns from cache.
							BitmapDrawable drawable = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, getInstance().dpToPx(80),
									getInstance().dpToPx(80), true));
							SymbolCatalog.drawableCache.put(iconName, drawable);
							drawableCache.put(cacheKey, drawable);
							return drawable;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					File symbolDir = new File(AppConstants.dataDir + "/symbol_gen");
					if (symbolDir.exists() && symbolDir.isDirectory()) {
						File symbolFile = new File(symbolDir, iconName);
						if (symbolFile.exists()) {
							BitmapDrawable drawable = new BitmapDrawable(Bitmap.createScaledBitmap(((BitmapDrawable) Drawable.createFromPath(symbolFile.getPath()))
									.getBitmap(), getInstance().dpToPx(80), getInstance().dpToPx(80), true));
							drawableCache.put(cacheKey, drawable);
							SymbolCatalog.drawableCache.put(iconName, drawable);
							return drawable;
						}
					}
				}
			}
			if (record.getAffiliation() != null && record.getBattleDimension() != null) {
				// Only fixed points and S2S records get a generated symbol. Other types with
				// affiliation and dimension return null unless they are reports.
				if (record.getRecordType() == AppConstants.ServiceType.FIXEDPT || record.getRecordType() == AppConstants.ServiceType.S2S) {
					TrackFile track = new TrackFile();
					track.getDetails().getSymbol().setAffiliation(record.getAffiliation());
					track.getDetails().getSymbol().setBattleDimension(SymbolIcons.SymbolTable.parseTrackType(record.getBattleDimension()));
					if (record.getModifier() != null) {
						track.getDetails().getSymbol().setModifier(record.getModifier());
					}
					track.getDetails().getSymbol().setKey(record.getKey());
					// iconIndex is still -1 here, so a record without its own index gets -1.
					track.setIconIndex(record.getIconIndex() >= 0 ? record.getIconIndex() : iconIndex);
					return buildSymbolDrawable(0, track, false, record);
				}
				if (record.getRecordType() == AppConstants.ServiceType.REPORTS) {
					Drawable icon;
					if (record.getReportType() == AppConstants.ReportType.MEDEVAC.ordinal()) {
						icon = SymbolIcons.medevacIcon;
					} else if (record.getReportType() == AppConstants.ReportType.SPOT.ordinal()) {
						icon = SymbolIcons.spotIcon;
					} else if (record.getReportType() == AppConstants.ReportType.UXO.ordinal()) {
						icon = SymbolIcons.uxoIcon;
					} else {
						icon = SymbolIcons.defaultReportIcon;
					}
					// Report icons are cached only when non-null, since Hashtable rejects null
					// values.
					if (icon != null) {
						drawableCache.put(cacheKey, icon);
					}
					return icon;
				}
			} else if (record.getRecordType() == AppConstants.ServiceType.REPORTS) {
				Drawable icon;
				if (record.getReportType() == AppConstants.ReportType.MEDEVAC.ordinal()) {
					icon = SymbolIcons.medevacIcon;
				} else if (record.getReportType() == AppConstants.ReportType.SPOT.ordinal()) {
					icon = SymbolIcons.spotIcon;
				} else if (record.getReportType() == AppConstants.ReportType.UXO.ordinal()) {
					icon = SymbolIcons.uxoIcon;
				} else {
					icon = SymbolIcons.defaultReportIcon;
				}
				if (icon != null) {
					drawableCache.put(cacheKey, icon);
				}
				return icon;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}




	@Override
	public void onScanStarted() {
	}


	public void setCurrentRange(final double d) {
		// The range is stored on the caller's thread before the UI work is posted.
		this.currentRange=d;
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A positive d centres the map on the stored point at that range. Zero or negative
				// hides the status text and clears the selection. Both act only when the map type
				// is 2.
				if(d>0) {
					if(lastGeoPoint==null) {
						lastGeoPoint = new GeoPoint(0,0);
					}	
					// If reading the position fails, the previous point is kept, which is (0,0) on
					// the first call.
					try {
						TrackFile trackDetails= AppPreferences.getOwnTrack();
						lastGeoPoint.setLatitudeDouble(trackDetails.getAvgSpeed());
						lastGeoPoint.setLongitudeDouble(trackDetails.getPeakSpeed());
					}catch(Exception e) {
					}
					if(getInstance().getConfig().getMapType()==2 && getInstance().getMapController()!=null && lastGeoPoint!=null) {
						getInstance().getMapController().showPosition(lastGeoPoint,d);
					}
				}else if(getInstance().getConfig().getMapType()==2 && getInstance().getMapController()!=null){
					getInstance().statusLabel.setVisibility(View.GONE);
					getInstance().getMapController().clearSelection();
				}
			}
		});
	}


	public void setLastRefresh(long time) {
		this.lastRefresh2 = time;
	}


	public void setPendingDialog(AlertDialog dlg) {
		this.alertDialog=dlg;
	}




	public void setMapWebView(WebView webView) {
		this.mapWebView=webView;
	}


	public void setIconView(ImageView imageView) {
		this.avatarImage=imageView;
	}


	public void setStorageDir(File extStorageDir) {
		this.storageDir=extStorageDir;
	}


	public void sendChatMessage(String message,String to) {
		Intent intent= new Intent("com.lornevex.android.gotenna.GT_CHAT");
		// The recipient is wrapped in asterisks ahead of the text: to "ops" with message "hi"
		// becomes "*ops* hi".
		intent.putExtra("chat","*"+to+"* "+message);
		sendBroadcast(intent);
	}

    public void handlePhoto(final TrackFile contact) {
        try {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            TrackDetails profile = contact.getDetails();
            if (profile == null) {
                return;
            }
            String fileName = profile.getPictureFile().getFileName();
            String directory = profile.getPictureFile().getDirectory();
            if (directory == null || directory.length() <= 0) {
                directory = AppConstants.photoDir.getPath();
            }
            if (profile.hasPhoto() && fileName != null && fileName.length() > 0) {
                File file = new File(directory + "/" + fileName);
                com.lornevex.android.apps.lifering.util.LogUtil.debug(tag,
                        "Handle photo - " + file.getPath() + " length - " + file.length());
                // A non-empty file on disk moves the contact to state 2 unless it is already -1,
                // which the catch below sets after a failed decode, so a failing photo is not
                // retried.
                if (file.length() > 0L && contact.getMediaState() != -1) {
                    contact.setMediaState(2);
                }
                int photoState = contact.getMediaState();
                // State 0 means no photo is held yet, so it is requested from the peer with the
                // 'P' command.
                if (photoState != 0) {
                    if (photoState == 2) {
                        try {
                            // In photo mode 2 the image is shown only when the photo toggle is
                            // checked and this contact is the selected one. photoRequested is
                            // cleared whether or not it was shown.
                            if (getInstance().getSettings().getPhotoMode() == 2) {
                                SessionManager store = getInstance().getTrackManager();
                                TrackFile selected = store.getTrackAt(store.getSelectedIndex());
                                if (menuGrid.photoToggle != null && menuGrid.photoToggle.isChecked() && selected != null && contact != null
                                        && selected.getKey().getValue().equals(contact.getKey().getValue())) {
                                    if (avatarImage != null && (BitmapDrawable) avatarImage.getDrawable() != null
                                            && ((BitmapDrawable) avatarImage.getDrawable()).getBitmap() != null) {
                                        // The bitmap currently shown is recycled before the new
                                        // one replaces it.
                                        releaseImageMemory(false);
                                    }
                                    if (Build.VERSION.SDK_INT < 19) {
                                        photoBitmap = decodeBitmap(file);
                                        avatarImage.setImageBitmap(photoBitmap);
                                    } else {
                                        photoBitmap = decodeBitmap(file);
                                        BitmapDrawable drawable = new BitmapDrawable(getResources(), photoBitmap);
                                        drawable.setAlpha(255);
                                        avatarImage.setImageDrawable(drawable);
                                    }
                                    avatarImage.setVisibility(View.VISIBLE);
                                    hideOtherViews((View) avatarImage);
                                    uncheckOtherToggles(menuGrid.photoToggle);
                                }
                                getMessageProcessor().photoRequested = false;
                            } else {
                                // View work is posted to the main looper. The bottom sheet
                                // refreshes only when it is showing this same contact.
                                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (LifeRingApplication.this.getBottomSheet() != null) {
                                            Object selectedItem = LifeRingApplication.this.getBottomSheet().getItem();
                                            TrackFile shown = null;
                                            if (selectedItem instanceof TrackFile) {
                                                shown = (TrackFile) selectedItem;
                                            }
                                            if (LifeRingApplication.this.getBottomSheet().getItem() != null && shown != null && shown.equals(contact)) {
                                                LifeRingApplication.this.getBottomSheet().refresh();
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Throwable t) {
                            getInstance().showMessage("Image too large to process", 1, 'N', "LifeRingMain::handlePhotoButton", true);
                            contact.setMediaState(-1);
                        }
                    }
                } else {
                    getMessageProcessor().sendFileRequest(contact, 'P');
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendGotennaStart(boolean useDefaultGroup) {
        TrackFile self = SessionManager.getOwnTrack();
        // Nothing is broadcast when there is no self contact.
        if (self != null) {
            try {
                Intent intent = new Intent("com.lornevex.android.gotenna.GT_START");
                try {
                    // The gid extra must parse as a long. When the group uid is not numeric, the
                    // fixed fallback id is used only if useDefaultGroup is true; otherwise the
                    // broadcast goes out without a gid.
                    intent.putExtra("gid", Long.parseLong(getSettings().getGroupUid().getValue()));
                } catch (NumberFormatException e) {
                    if (useDefaultGroup) {
                        intent.putExtra("gid", Long.parseLong("1234567"));
                    }
                }
                intent.putExtra("name", self.getName().getText());
                sendBroadcast(intent);
                if (debugToasts) {
                    Toast.makeText(this, "Send Gotenna Start", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                if (debugToasts) {
                    Toast.makeText(this, "Exception Send Gotenna Start: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                e.printStackTrace();
            }
        }
    }


	public void setServerSocket3(ServerSocket serverSocket2) {
		this.serverSocket2=serverSocket2;
	}


	public void setMapView2(OpenStreetMapView mapView) {
		this.mapView2=mapView;
	}




	public void playAudio(byte[] audioData) {
		  try {
				// The track is rebuilt whenever it is missing or not initialised: 16 kHz, stereo,
				// 16-bit PCM, with playBufferSize as its buffer size in bytes.
				if (getAudioTrack() == null || getAudioTrack().getState() != AudioTrack.STATE_INITIALIZED)
				{
				    setAudioTrack(new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT, playBufferSize, AudioTrack.MODE_STREAM));
				}
				if(this.getAudioTrack().getPlayState() != android.media.AudioTrack.PLAYSTATE_PLAYING) {
					getAudioTrack().play();
				}
				// The chunk length in bytes is frameSamples * bytesPerSample, independent of
				// audioData's length.
				this.playAudioChunk(audioData, frameSamples*bytesPerSample);
		  }catch(Exception e) {
			  e.printStackTrace();
		  }
	}


	public byte[] hexToBytes(String s) {
		// Null or empty input yields sixteen zero bytes rather than an empty array.
		if (s == null || s.length() == 0)
	    {
	        byte[] buf = new byte[16];

	        for (int i = 0; i < buf.length; i++)
	        {
	            buf[i] = (byte) 0;
	        }
	        return buf;
	    }
	    final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D','E', 'F' };
	    char[] cs = s.toCharArray();
	    // Each byte reads two characters, so input needs an even length of uppercase digits 0-9
	    // and A-F. The table is sorted, as binarySearch requires. "1F" becomes 1 * 16 + 15 = 31.
	    byte[] b = new byte[cs.length / 2];
	    for (int i = 0; i < cs.length; i += 2)
	    {
	        b[i / 2] = (byte) ((Arrays.binarySearch(hexDigits, cs[i])) * 16 + Arrays.binarySearch(hexDigits, cs[i + 1]));
	    }
	    return b;
	}


	public String getBaseUrl() {
		return this.baseUrl;
	}


	public MessageDatabase getMessageDatabase() {
		return messageDatabase;
	}


	public NetworkClient getMediaNetworkClient() {
		return AgisMediaClientLibrary.getInstance().getNetworkClient();
	}


	public UserLog getDataManager() {
		return userLog;
	}


	public boolean isDebugMode() {
		return debugMode;
	}


	public void startP25Service() {
		// Does nothing when the device info is unavailable or the encoder is already connected.
		if(!locationInit.isAvailable()) {
		}else if(getRadioConnection()!=null && getRadioConnection().isConnected()) {
		}else {
			try {
				setServiceRunning(true);
				// The service start runs on its own thread, and failures there are dropped.
				new Thread() {
					@Override
					public void run() {
						try {
							if(!isP25Running()) {
								final Intent service = new Intent(getInstance(), P25Service.class);
								startService(service);
							}
						}catch(Exception e) {
						}
					}
				}.start();
			}catch(Exception e) {
			}
		}
	}


	/**
	 * Inverse of encodeInterval: index 4 gives 300 seconds, and encodeInterval(300) gives 4. An
	 * unknown index falls back to 60, which encodes back to index 3.
	 */
	public long getIntervalSeconds(int index) {
		long time = 60;
		switch(index) {
		case 0:return 0;
		case 1:return 1;
		case 2:return 30;
		case 3:return 60;
		case 4:return 300;
		case 5:return 600;
		case 6:return 1800;
		case 7:return 28800;
		case 8:return 86400;
		}
		return time;
	}


	public long hashString(String a) {
		// Null and empty strings both hash to 0.
		if (a == null)
			return 0;
		long hash =0;
	    for (int i = 0; i < a.length(); i++)
	        hash = hash + a.charAt(i) + i & this.idMask;
	    return hash;
	}


	public Point getTileCoordinate(int mapZoomLevel, BoundingBoxE6 boundingBox) {
		// Uses the box's south-west corner. E6 values are millionths of a degree, so -122419000
		// becomes -122.419. Only x is clamped at zero.
		long x =Math.max(0L,MapRequestManager.longitudeToTileX(boundingBox.getLonWestE6() / 1E6, mapZoomLevel));
	    long y = MapRequestManager.latitudeToTileY(boundingBox.getLatSouthE6() / 1E6, mapZoomLevel);
	    return new Point((int)x,(int)y);
	}


	public String formatAltitude(double altitude) {
		StringBuffer s = new StringBuffer();
		// Values over 99999 print "---". Unit 1 scales by 0.3048 and truncates, so 1000 becomes
		// 304. Units 0 and 2 print the value as is; any other unit prints "---".
		if(altitude>99999) {
			return "---";
		}
		int unit = getConfig().getDistanceUnit();
		switch(unit) 
		{
		case 2:
			s.append((int)(altitude));
		break;
		case 1:
			s.append((int)(altitude*0.0003048*1000));
			break;
		case 0:
			s.append((int)(altitude));
			break;
		}
		if(s.length()>0) {
			return s.toString();
		}
		return "---";
	}


	public String getSymbolDescription(DBRecord record) {
		StringBuffer s = new StringBuffer();
		SymbolCatalog.SymbolEntry entry =null;
		DBRecord unitRecord=null;
		DBRecord statusRecord=null;
		try {
			String symbol = getInstance().getSymbolCode(record);
			if(symbol!=null) {
				entry= SymbolIcons.catalog.findMatch(symbol.split("-"));
			}
			if(record!=null) {
				// Scans every local record for children of this one. Subtype 17 supplies unit
				// details and subtype 13 the status; for each, the latest modifiedTime wins, and
				// ties keep the first one seen.
				for(Iterator<DBRecord> iterator= DBLocal.getAllRecords().iterator(); iterator.hasNext();) {
					DBRecord r= iterator.next();
					if(r!=null && r.getParentRecordNumber().trim().equals(record.getDbRecordNumber().trim()) && r.getRecordSubType()==17) {
						if(unitRecord ==null) {
							unitRecord=r;
						}else if(unitRecord.getModifiedTime()<r.getModifiedTime()) {
							unitRecord=r;
						}	
					}else {
						if(r!=null && r.getParentRecordNumber().trim().equals(record.getDbRecordNumber().trim()) && r.getRecordSubType()==13) {
							if(statusRecord==null) {
								statusRecord=r;
							}else if(statusRecord.getModifiedTime()<r.getModifiedTime()) {
								statusRecord=r;
							}
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Each line is inserted at the front, so the result reads status, display name, size, unit
		// note, each ending in a newline. A CLEAR status is left out.
		if(unitRecord!=null) {
			if(unitRecord.getNote()!=null && unitRecord.getNote().length()>0){
				s.insert(0, getInstance().getString(com.lornevex.android.apps.lifering.groupdistress.R.string.unit)+": "+unitRecord.getNote()+"\n");
			}
			if(unitRecord.getKey()!=null) {
				// The key's ordinal indexes strengthLabels, so that array needs an entry for every
				// key value.
				s.insert(0, getInstance().getString(com.lornevex.android.apps.lifering.groupdistress.R.string.button_size)+": "+AppConstants.strengthLabels[unitRecord.getKey().ordinal()]+"\n");
			}
		}
		if(entry!=null && entry.displayName!=null && entry.displayName.length()>0) {
			s.insert(0, entry.displayName+"\n");
		}
		if(statusRecord!=null && statusRecord.getCategory()!=null && statusRecord.getCategory()!=AppConstants.MarkerColor.CLEAR) {
			s.insert(0, getString(com.lornevex.android.apps.lifering.groupdistress.R.string.db_status)+": "+statusRecord.getCategory().name()+"\n");
		}
		return s.toString();
	}


	// Builds the "-"-separated symbol key of a track, or null on failure
	public String getSymbolKey(TrackFile track) {
		try {
			StringBuilder builder = new StringBuilder();
			// The result is AFFILIATION-DIMENSION-MODIFIER-STATUS-SOURCE. In symbol mode 1 a
			// manual symbol gets an empty modifier, giving two dashes in a row. Without
			// affiliation or dimension, an empty string comes back, not null.
			if (track != null && track.getDetails().getSymbol().getAffiliation() != null && track.getDetails().getSymbol().getBattleDimension() != null) {
				builder.append(track.getDetails().getSymbol().getAffiliation().name() + "-" + track.getDetails().getSymbol().getBattleDimension().name());
				if (locationInit.getSymbolMode() == 1 && track.getDetails().getSymbol().getSource() == AppConstants.SourceType.SRC_MANUAL) {
					builder.append("-");
				} else {
					builder.append("-" + track.getDetails().getSymbol().getModifierInfo().getCode());
				}
				return builder.append("-" + track.getDetails().getSymbol().getStrength().name()).append("-" + track.getDetails().getSymbol().getSource().name()).toString();
			}
			return builder.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds the multi-line text for one track, one "label value\n" line per field that is
	 * present. It returns null when nothing was added. Any exception outside the inner try blocks
	 * also returns null and discards everything collected so far.
	 */
	public String describeTrack(TrackFile trackFile) {
		try {
			String symbolCode = getInstance().getSymbolKey(trackFile);
			String[] components = symbolCode != null ? symbolCode.split("-") : null;
			com.lornevex.android.widget.SymbolCatalog.SymbolEntry symbol =
					components != null ? com.lornevex.android.widget.SymbolIcons.SymbolTable.findMatch(components) : null;
			
			String description = "";
			// The medical vitals and contact fields are added only for the first track of a
			// medical report.
			if(trackFile.getStatistics().getReport().isMedical() && trackFile.isFirstTrack()) {
				app.messages.Frame f = trackFile.getStatistics().getFrame();

				if(f != null && f.getBody() != null && f.getBody().getMetrics() != null) {
					// Each vital is shown only when positive, so a value of 0 means absent.
					if(f.getBody().getMetrics().getMinValue() > 0) {
						description += String.format(getString(R.string.pulse_amp_title), f.getBody().getMetrics().getMinValue());
					}

					if(f.getBody().getMetrics().getLimitValue() > 0) {
						description += String.format(getString(R.string.oxygen_saturation), f.getBody().getMetrics().getLimitValue());
					}

					if(f.getBody().getMetrics().getMaxValue() > 0) {
						description += String.format(getString(R.string.bp_systolic), f.getBody().getMetrics().getMaxValue());
					}

					if(f.getBody().getMetrics().getCurrentValue() > 0) {
						description += String.format(getString(R.string.bp_diastolic), f.getBody().getMetrics().getCurrentValue());
					}

					if (f.getBody().getMetrics().getRatio() > 0.0F) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						// With no stored preference the temperature is formatted as Fahrenheit.
						String temperatureUnit = prefs.getString("temperature_unit", "fahrenheit");
						String formattedTemp = com.lornevex.android.apps.lifering.util.TemperatureFormatter.formatTemperature(f.getBody().getMetrics().getRatio(), temperatureUnit);
						description += String.format(getString(R.string.body_temp_with_unit), formattedTemp);
					}
				}

				if(f != null && f.getPayload() instanceof app.messages.TextFields) {
					app.messages.TextFields tfs = (app.messages.TextFields)f.getPayload();
					if(tfs.getThird() != null && tfs.getThird().length() > 0) {
						description += String.format("Name: %s\n", tfs.getThird());
					}

					if(tfs.getFifth() != null && tfs.getFifth().length() > 0) {
						description += String.format("Position: %s\n", tfs.getFifth());
					}

					// The phone line comes from the track's target, not from the text fields, but
					// it is still shown only when the payload is TextFields.
					if(trackFile.getTarget() != null && trackFile.getTarget().length3() > 0) {
						description += String.format("Phone: %s\n", trackFile.getTarget().getValue());
					}

					if(tfs.getFourth() != null && tfs.getFourth().length() > 0) {
						description += String.format("Email: %s\n", tfs.getFourth());
					}

					if(tfs.getSecond() != null && tfs.getSecond().length() > 0) {
						description += String.format("Company: %s\n", tfs.getSecond());
					}

					if(tfs.getFirst() != null && tfs.getFirst().length() > 0) {
						description += String.format("ID: %s\n", tfs.getFirst());
					}
				}
			}

			// Add fence cross, exercise and simulation flags
			if(trackFile.isEmergency()) {
				description += "Fence Cross Alert\n";
			}
			
			if(trackFile.getStatistics().getReport().isExercise()) {
				description += "Exercise\n";
			}
			
			if(trackFile.getStatistics().getReport().isSimulated()) {
				description += "Simulated\n";
			}

			// Add emergency status if applicable
			if(trackFile.hasValidStatus()) {
				char emergencyCode = trackFile.getStatistics().getReport().getEmergencyCode();
				// Any other emergency code adds no line.
				switch(emergencyCode) {
				case 'I':
					description += "Emergency IED\n";
					break;
				case 'S':
					description += "Emergency Sniper\n";
					break;
				case 'A':
					description += "Emergency Ambush\n";
					break;
				case 'C':
					description += "Emergency Contact\n";
					break;
				}
			}

			// Add status information
			String statusText = trackFile.getStatistics().getReport().getStatusText();
			if(statusText != null && statusText.trim().length() > 0) {
				description += getString(R.string.status_specific) + statusText + "\n";
			}
			
			String actionText = trackFile.getStatistics().getReport().getActionText();
			if(actionText != null && actionText.trim().length() > 0) {
				description += getString(R.string.action_specific) + actionText + "\n";
			}
			
			String callSign = trackFile.getStatistics().getReport().getCallSign();
			if(callSign != null && callSign.length() > 0) {
				description += getString(R.string.csign_specific) + callSign + "\n";
			}
			
			String targetNumber = trackFile.getStatistics().getReport().getTargetNumber();
			if(targetNumber != null && targetNumber.length() > 0) {
				description += getString(R.string.targetnum_specific) + targetNumber + "\n";
			}
			
			String flagText = trackFile.getStatistics().getReport().getFlagText();
			if(flagText != null && flagText.length() > 0) {
				description += getString(R.string.flag_specific) + flagText + "\n";
			}
			
			String nationality = trackFile.getStatistics().getReport().getNationality();
			if(nationality != null && nationality.length() > 0) {
				description += getString(R.string.nationality) + nationality + "\n";
			}
			
			String activityText = trackFile.getStatistics().getReport().getActivity();
			if(activityText != null && activityText.length() > 0) {
				description += getString(R.string.activity_amp) + activityText + "\n";
			}
			
			// Add PIN text if available
			String pinText = trackFile.getStatistics().getReport().getPinText();
			if(pinText != null && pinText.length() > 0) {
				description += getString(R.string.pin_specific) + pinText + "\n";
			}
			
			// Add indirect PPLI and fire support if enabled
			if(trackFile.getStatistics().getReport().isIndirectPpli()) {
				description += getString(R.string.indirectppli_specific);
			}
			
			if(trackFile.getStatistics().getReport().isFireSupport()) {
				description += getString(R.string.fire_support_specific);
			}

			// Platform type from report - filter out "NS"
			String platformText = trackFile.getStatistics().getReport().getPlatform();
			// "NS" is treated as no platform and adds no line. Activity codes below follow the
			// same rule.
			if(platformText != null && platformText.trim().length() > 0 && !platformText.equals("NS")) {
				description += getString(R.string.platform_specific) + platformText + "\n";
			}

			// Add track type information if available
			String typeText = trackFile.getStatistics().getReport().getTypeText();
			if(typeText != null && typeText.trim().length() > 0) {
				description += getString(R.string.type_specific) + typeText + "\n";
			}
			
			// Asset activity from report - filter out "NS"
			String activityCode = trackFile.getStatistics().getReport().getActivityCode();
			if(activityCode != null && activityCode.trim().length() > 0 && !activityCode.equals("NS")) {
				description += getString(R.string.activity_specific) + activityCode + "\n";
			}
			
			// Add destination information if available
			String destinationText = trackFile.getStatistics().getReport().getDestination();
			if(destinationText != null && destinationText.trim().length() > 0) {
				description += getString(R.string.dest_specific) + destinationText + "\n";
			}

			// Add statistics description
			if(trackFile.getStatistics().getDescription().length() > 0) {
				description += trackFile.getStatistics().getDescription() + "\n";
			}

			// Add medical report details
			try {
				if(trackFile.getStatistics().getReport() != null && trackFile.getStatistics().getReport().isMedical()) {
					String medicalNote = trackFile.getStatistics().getNote();
					if(medicalNote != null && medicalNote.length() > 0) {
						description += medicalNote + "\n";
					}
					
					String reportDescription = trackFile.getStatistics().describeReport(trackFile.getStatistics().getReport());
					if(reportDescription != null && reportDescription.length() > 0) {
						description += reportDescription + "\n";
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} catch(Throwable e) {
				e.printStackTrace();
			}

			// Add mode information if available
			if(trackFile.getStatistics().getReport().hasMode1()) {
				description += getString(R.string.mode1) + Integer.parseInt("" + trackFile.getStatistics().getReport().getMode1Value(), 8) + "\n";
			}
			
			if(trackFile.getStatistics().getReport().hasMode2()) {
				description += getString(R.string.mode2) + Integer.parseInt("" + trackFile.getStatistics().getReport().getMode2Value(), 8) + "\n";
			}
			
			if(trackFile.getStatistics().getReport().hasMode3()) {
				description += getString(R.string.mode3) + Integer.parseInt("" + trackFile.getStatistics().getReport().getMode3Value(), 8) + "\n";
			}
			
			// Mode 4 is an index into interrogationResponses and is bounds-checked first. A bad
			// index just omits the line.
			if(trackFile.getStatistics().getReport().hasMode4() && 
			   trackFile.getStatistics().getReport().getMode4Index() >= 0 && 
			   trackFile.getStatistics().getReport().getMode4Index() < AppConstants.interrogationResponses.length) {
				description += getString(R.string.mode4) + AppConstants.interrogationResponses[trackFile.getStatistics().getReport().getMode4Index()] + "\n";
			}

			// Add MMSI if available
			long mmsi = trackFile.getStatistics().getReport().getMmsi();
			if(mmsi > 0L) {
				description += getString(R.string.mmsi) + mmsi + "\n";
			}

			// Add detection details
			if(trackFile.getStatistics().getReport().getDetectType() != AppConstants.DetectType.DETECT_UNKNOWN || 
			   trackFile.getStatistics().getReport().getTrackType() == AppConstants.TrackType.TT_FIXED || 
			   trackFile.getStatistics().getReport().hasDetectDetails()) {
				
				if(trackFile.getStatistics().getReport().hasDetectDetails()) {
					switch(trackFile.getStatistics().getReport().getTrackType()) {
					case TT_AIR:
						trackFile.getStatistics().getReport().loadAirDetails();
						break;
						
					case TT_SEA:
						app.messages.SeaSpecificData seaSpecific = trackFile.getStatistics().getReport().getSeaSpecific();
						if(seaSpecific != null) {
							if(seaSpecific.getLastSeen() > 0L) {
								description += getString(R.string.imo) + seaSpecific.getLastSeen() + "\n";
							}
							
							if(seaSpecific.getContact() != null && seaSpecific.getContact().getValue().length() > 0) {
								description += getString(R.string.vessel_name) + seaSpecific.getContact().getValue() + "\n";
							}
							
							if(seaSpecific.getOwnerId() > 0L) {
								description += getString(R.string.atime) + formatTime(seaSpecific.getOwnerId()) + "\n";
							}
							
							if(seaSpecific.getUpdatedTime() > 0L) {
								description += getString(R.string.ship_type) + describeShipType((int)seaSpecific.getUpdatedTime()) + "\n";
							}
							
							if(seaSpecific.getCount() != 0) {
								description += getString(R.string.amp_action) + navStatusName(seaSpecific.getCount()) + "\n";
							}
							
							if(seaSpecific.getStatus() > 0 || seaSpecific.getMode() > 0 || seaSpecific.getFlags() > 0) {
								description += getString(R.string.len_specific) + seaSpecific.getStatus() + " " + 
											  getString(R.string.width_specific) + seaSpecific.getFlags() + " " + 
											  getString(R.string.draw_specific) + seaSpecific.getMode() + "\n";
							}
						}
						break;
						
					case TT_GRND:
						app.messages.GroundSpecific groundSpecific = trackFile.getStatistics().getReport().getGroundSpecific();
						if(groundSpecific != null) {
							if(groundSpecific.getPrimary() != null && groundSpecific.getPrimary().getValue().length() > 0) {
								description += getString(R.string.site_specific) + groundSpecific.getPrimary().getValue() + "\n";
							}
							
							if(groundSpecific.getSecondary() != null && groundSpecific.getSecondary().getValue().length() > 0) {
								description += getString(R.string.description_specific) + groundSpecific.getSecondary().getValue() + "\n";
							}
						}
						break;
					}
				}
			}

			// Add detection type information
			if(trackFile.getStatistics().getReport().getDetectType() != null && 
			   trackFile.getStatistics().getReport().getDetectType() != AppConstants.DetectType.DETECT_UNKNOWN) {
				try {
					// Sensor names are looked up by enum ordinal. An ordinal past the end of
					// sensorTypeNames drops only this line.
					description += getString(R.string.detected_specific) + 
							AppConstants.sensorTypeNames[trackFile.getStatistics().getReport().getDetectType().ordinal()] + "\n";
				} catch(IndexOutOfBoundsException e) {
					// Ignore.
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			// Add time update information if applicable
			if(trackFile.getStatistics().hasTimeUpdate() && 
			   (trackFile.isAutoClose())) {
				description += getString(R.string.time_updated) + ": " + 
						getString(R.string.no_statement) + "\n";
			}

			// Add symbol display name only as a heading if available
			if(symbol != null && symbol.displayName != null && symbol.displayName.length() > 0) {
				if(description != null && description.length() > 0) {
					description = symbol.displayName + "\n" + description;
				} else {
					description = symbol.displayName + "\n";
				}
			}

			
			if(description != null && description.length() > 0) {
				return description;
			}
		} catch(Exception e) {
		}
		return null;
	}


	@Override
	public void onDisconnected() {
	}


	public void setIdleTime(long idleTime) {
		this.idleTime = idleTime;
	}


	public void setCurrentDialog(AlertDialog dlg) {
		this.currentDialog=dlg;
	}


	public void setWebView(WebView webView) {
		this.webView=webView;
	}




	public void sendUdpPacket(byte[] data) {
		try {
			// The server address is read once and kept in audioFormat. A new socket is opened per
			// packet, the port comes from getNextAttempt, and any failure drops the packet
			// silently.
			if(audioFormat==null) {
				audioFormat=getConfig().getServerAddress();
			}
			if(audioFormat!=null && audioFormat.length()>0)
			{
				DatagramSocket clientSocket = new DatagramSocket();
				InetAddress address = InetAddress.getByName(audioFormat);
				int port = getNextAttempt();
				DatagramPacket sendPacket = new DatagramPacket(data, data.length, address, port);
				try {
					clientSocket.send(sendPacket);
				} finally {
					clientSocket.close();
				}
			}
		}catch(Exception e) {
		}
	}




	public int getAdjustedLevel() {
		return levelBase + 7;
	}




	public String getStreamServer() {
		return this.streamServer;
	}


	public boolean isDebugEnabled() {
		return debugEnabled;
	}


	public void registerListeners() {
		R7DeviceManager deviceManager = R7DeviceManager.getInstance();
		// Each registration is held through a WeakReference, so these alone never keep this
		// instance reachable.
		deviceManager.scanListener = new WeakReference<>(this);
		deviceManager.connectionListener = new WeakReference<>(this);
		deviceManager.messageListener = new WeakReference<>(this);
		deviceManager.activationListener = new WeakReference<>(this);
	}


	// Maps an interval in seconds to its index in the interval list
	public long encodeInterval(int interval)
	  {
		switch(interval) {
		case 0:return 0L;
		case 1:return 1L;
		case 30:return 2L;
		case 60:return 3L;
		case 300:return 4L;
		case 600:return 5L;
		case 1800:return 6L;
		case 28800:return 7L;
		case 86400:return 8L;
		}
		// Unlisted intervals map to index 3, which getIntervalSeconds turns into 60, so unknown
		// input still round-trips consistently.
		return 3L;
	  }


	String formatSpeed(double speed) {
		// Values over 1000 print "---". Unit 0 is unscaled, units 1 and 2 use their factors, and
		// others print "---". The result is truncated: 10 with unit 2 gives 11.5, printed as "11".
		if (speed > 1000.0) {
			return "---";
		}
		int unit = getConfig().getDistanceUnit();
		if (unit != 0) {
			double factor;
			if (unit != 1) {
				if (unit != 2) {
					return "---";
				}
				factor = 1.150779451;
			} else {
				factor = 1.858;
			}
			speed *= factor;
		}
		return String.valueOf((int) speed);
	}


    // Links have the form agis:<type>:<key>:<color>:<latitude>:<longitude>
    public String describeAgisLink(String message) {
        // The prefix check ignores case. The split on ':' must give exactly 6 tokens, so a key
        // that contains ':' is rejected. A parse failure leaves both maps untouched.
        if (message != null && message.toLowerCase().startsWith("agis:") == true) {
            String[] tokens = message.split(":");

            if (tokens != null && tokens.length == 6) {
                try {
                    int messageType = Integer.parseInt(tokens[1]);
                    String key = tokens[2];
                    int color = Integer.parseInt(tokens[3]);
                    double latitude = Double.parseDouble(tokens[4]);
                    double longitude = Double.parseDouble(tokens[5]);

                    String description = null;
                    switch (messageType) {
                        case 0:
                            description = getString(R.string.share_user);
                            break;
                        case 1:
                            description = getString(R.string.share_track);
                            break;
                        case 2:
                            description = getString(R.string.share_marker);
                            break;
                        case 3:
                            description = getString(R.string.share_report);
                            break;
                    }

                    String locatedDescription = description + " " + getString(R.string.lat_colon) + latitude + " " + getString(R.string.lon_colon) + longitude;
                    // nameMap maps link to text and linkByText maps text back to link. Two
                    // links with the same text overwrite each other's reverse entry.
                    nameMap.put(message, locatedDescription);
                    linkByText.put(locatedDescription, message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Returns the cached text, which may come from an earlier call, or null if this link has
        // never parsed.
        return nameMap.get(message);
    }


    public String describeRecord(DBRecord dbRecord) {
        try {
            StringBuilder sb = new StringBuilder();
            EntityRecord entity = dbRecord.getSource();
            // Only report codes 0 to 2 get a name; any other code yields an empty string. Any
            // exception, such as a null category, makes the method return null.
            if (dbRecord.getRecordType() == AppConstants.ServiceType.REPORTS) {
                switch (dbRecord.getCode()) {
                    case 0:
                        sb.append(AppConstants.ReportType.MEDEVAC.name());
                        break;
                    case 1:
                        sb.append(AppConstants.ReportType.SPOT.name());
                        break;
                    case 2:
                        sb.append(AppConstants.ReportType.UXO.name());
                        break;
                }
            } else {
                if (entity == null || entity.getKind() == null || entity.getPayload() == null) {
                    sb.append(dbRecord.getIdentity().name() + "-" + dbRecord.getTrackType().name());
                    sb.append("-" + dbRecord.getKey2());
                    sb.append("-" + dbRecord.getKey().name());
                } else {
                    return sb.append(entity.getKind().name() + "-" + entity.getPayload().name()).append("-" + entity.getTitle()).append("-" + entity.getCategory().name()).toString();
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }




    @Override
    public void onNoMessages() {}


    public void setLastSendTime(long value) {
        lastSendTime = value;
    }


    public void setConfirmDialog(AlertDialog confirmDialog) {
        this.confirmDialog = confirmDialog;
    }


    public void setProfileWebView(WebView webView) {
        this.profileWebView = webView;
    }






    public WebView getMainWebView() {
        return this.mainWebView;
    }


    public ServerSocket getServerSocket2() {
        return serverSocket2;
    }


    public int getDisplayWidth() {
        return displayWidth;
    }


    public Socket getClientSocket() {
        return this.clientSocket;
    }


    public boolean isBusy() {
        return this.busy;
    }




    public String getMediaType(String type) {
        // VIDEO_TYPE maps to "video"; every other type is left to MimeTypes.
        if (AppConstants.MediaType.VIDEO.name().equalsIgnoreCase(type)) {
            return "video";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
    }


    // Upper-case hexadecimal representation of the bytes
    public String toHex(byte[] bytes) {
        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff maps negative bytes to 0..255; -1 becomes 255, which gives "FF".
            // An empty array gives "".
            int value = bytes[i] & 0xff;
            int position = i * 2;
            chars[position] = digits[value / 16];
            chars[position + 1] = digits[value % 16];
        }
        return new String(chars);
    }


    @Override
    public void onUsageTimeout() {}


    public void setAttemptCount(int count) {
        this.attemptCount = count;
    }


    public String describeItem(TrackFile trackItems) {
        return resolveTrackLabel(trackItems, false);
    }

    public void setLastAlertTime(long time) {
        this.lastAlertTime = time;
    }


    public void setAboutWebView(WebView webView) {
        this.aboutWebView = webView;
    }






    public ProgressBar getProgressBar() {
        return this.progressBar;
    }


    // Current time shifted back by the UTC zone offset
    public Calendar getUtcCalendar() {
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // For the UTC zone the raw offset and DST savings are both 0, so offsetMinutes is 0 and
        // both adds below shift by 0.
        int rawOffset = timeZone.getRawOffset();
        int offsetMinutes = (timeZone.inDaylightTime(calendar.getTime()) ? rawOffset + timeZone.getDSTSavings() : rawOffset) / 1000
                / 60;
        int hours = offsetMinutes / 60;
        int minutes = offsetMinutes % 60;
        calendar.add(Calendar.HOUR_OF_DAY, -hours);
        calendar.add(Calendar.MINUTE, -minutes);
        return calendar;
    }


    public int getDisplayHeight() {
        return displayHeight;
    }


    /**
     * Always 2 above getRingThreshold; with ringCount 2 the threshold is 5 and the limit is 7.
     */
    public int getRingLimit() {
        return ringCount + 5;
    }




    public boolean isEnabled() {
        return enabled;
    }






    public void updateSubscriptions() {
        String userId = AppPreferences.getInstance().getAccount().getUserId();
        SubscriptionList subscriptions = getSubscriptions();
        if (subscriptions != null && subscriptionClient != null && userId != null) {
            for (int i = 0; i < subscriptions.size(); i++) {
                Subscription subscription = subscriptions.get(i);
                int channelId = subscription.getChannelId();
                // Channel ids of 0 or below are skipped. Every subscription is re-sent on each
                // call, enabled or not.
                if (channelId > 0) {
                    if (subscription.isEnabled()) {
                        subscriptionClient.subscribe(userId, String.valueOf(channelId));
                    } else {
                        subscriptionClient.unsubscribe(userId, String.valueOf(channelId));
                    }
                }
            }
        }
    }

    public SubscriptionList getSubscriptions() {
        return subscriptions;
    }

    public void setBaseLevel(int level) {
        this.baseLevel = level;
    }


    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }




    public int getBaseLevel() {
        return baseLevel;
    }


    public long currentTimeMillis() {
        return getUtcCalendar().getTimeInMillis();
    }


    public double getLastDistance() {
        return lastDistance;
    }


    public int getRingThreshold() {
        return ringCount + 3;
    }


    public boolean isGoldenI() {
        try {
            return getResources().getBoolean(R.bool.isGoldenI);
        } catch (Exception e) {
            return false;
        }
    }






    public void setRingCount(int value) {
        this.ringCount = value;
    }


    public void setEndTimeMillis(long endTimeMillis) {
        try {
            this.endTimeMillis = endTimeMillis;
        } catch (Exception e) {
            this.endTimeMillis = 0;
        }
    }






    /**
     * Returns "" when the package info cannot be read.
     */
    public String getAppVersionName() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public LifeRingMapController getGoogleMapsHelper() {
        return this.mapController;
    }


    public MediaRecorder getMediaRecorder() {
        return mediaRecorder;
    }


    public boolean isConnected() {
        return connected;
    }


    public void shutdown() {}


    /**
     * Returns the text after the last dot; "a.tar.gz" gives "gz" and ".rc" gives "rc". Null,
     * empty, no dot or a trailing dot give "".
     */
    public String getFileExtension(String fileName) {
        if (fileName != null && !fileName.isEmpty()) {
            int lastIndexOf = fileName.lastIndexOf('.');
            if (lastIndexOf != -1 && lastIndexOf != fileName.length() - 1) {
                lastIndexOf++;
                return fileName.substring(lastIndexOf);
            }
        }
        return "";
    }




    /**
     * Values other than 0, 1 or 2 are coerced to 0. The old state and the call manager are swapped
     * under the lock, but every callback runs outside it so listeners can call back in without
     * holding the lock.
     */
    public void setConnectionState(int state) {
        if (state != 0 && state != 1 && state != 2) {
            state = 0;
        }

        // Logging in installs the voice session for the call sign and binds its bridge to Mumble.
        if (state == 2) {
            updateVoiceSession();
            startListener();
        }
        int oldState;
        VoiceCallSession callManagerLocal;
        synchronized (lock) {
            oldState = this.connectionState;
            this.connectionState = state;
            callManagerLocal = this.voiceCallSession;
        }

        // refreshStatus runs on every call that does not land on state 2, even when the state did
        // not change.
        if (state != 2) {
            this.refreshStatus();
        }

        // The session starts signaling only on entering state 2 and stops it only on
        // leaving it; moves between 0 and 1 notify nothing.
        if (callManagerLocal != null && oldState != state) {
            if (state == 2) {
                callManagerLocal.startSignaling();
            } else if (oldState == 2) {
                callManagerLocal.stopSignaling();
            }
        }

        // The overlay is redrawn only on a real change, so repeated calls with the same state cost
        // nothing here.
        if (oldState != state) {
            OpenLayerRenderer overlay = getOpenLayerRenderer();
            if (overlay != null) {
                overlay.refresh();
            }
        }
    }


    public void setHeartbeatTime(long time) {
        this.heartbeatTime = time;
    }




    public void setInCall2(boolean val) {
        this.inCall2 = val;
    }


    public WebView getHelpWebView() {
        return this.helpWebView;
    }


    public StreetViewFactory getStreetViewFactory() {
        return this.streetViewFactory;
    }


    public synchronized OpenLayerRenderer getOpenLayerRenderer() {
        return openLayerRenderer;
    }


    public ServerSocket getServerSocket() {
        return serverSocket;
    }


    public boolean isP25Active() {
        // settings must be non-null here, unlike in isVoiceReady, which checks getSettings first.
        return locationInit.isP25Enabled() && getRadioConnection() != null && getRadioConnection().isConnected();
    }


    /** ROCKSTAR_ENABLED starts the satellite tracker, once, at the start and when a settings reload turns it on; its app key must pass registration. */
    public void startSatelliteTracker() {
        if (getConfig().isRockConnectEnabled() && !satelliteTrackerStarted) {
            satelliteTrackerStarted = true;
            R7DeviceManager.initialize(this);
            registerListeners();
            try {
                initRock7Client();
            } catch (RuntimeException refused) {
                Logger2.error(AppConstants.appTag, "Satellite tracker: the app key is not registered");
            }
        }
    }

    private boolean satelliteTrackerStarted;

    public void initRock7Client() {
        R7DeviceManager.getInstance().registerApplication(getConfig().getRockstarValue());
        // Each call replaces history, discarding earlier entries.
        history = new ArrayList<>();
    }


    /**
     * The match is case-sensitive. Null, empty or unknown values give 4, the same as "DAY".
     */
    public int parseRetention(String value) {
        if (value != null && value.length() > 0) {
            if (value.equals("SESSION")) {
                return 0;
            }
            if (value.equals("DAY")) {
                return 4;
            }
            if (value.equals("FOREVER")) {
                return 7;
            }
        }
        return 4;
    }


    public void closeNetworkClient() {
        // Any exception while closing, including a missing client, is ignored.
        try {
            if (!getNetworkClient().isClosed()) {
                getNetworkClient().close();
            }
        } catch (Exception e) {}
    }


    public void setRetryCount(int count) {
        this.retryCount = count;
    }


    /**
     * Looks up the stream, makes sure a map track exists for its producer and
     * updates that track's video stream details.
     */
    public void updateStreamTrack(long streamId) throws StreamDoesNotExistException, UserDoesNotExistException, SQLException {
        // Returns without changes when the stream id is unknown.
        Stream stream = getClientModel().findStreamByStreamId(streamId);
        if (stream == null) {
            return;
        }
        com.cyvavia.media.core.pojo.user.User user = getClientModel().findUserByUserId(stream.getProducerId());
        // A track is matched by the producer's username first, then by stream id under the own
        // track's user key.
        TrackFile track = getInstance().getAppState().findTrack(new UpperKey(user.getUsername()));
        if (track == null) {
            track = getAppState().findTrackByStream(SessionManager.getOwnTrack().getUserKey(), stream.getId());
            // A new track is created only for a live stream with no existing track.
            if (stream.getStatus() != null && stream.getStatus() == StreamStatus.LIVE && track == null) {
                int trackIndex;
                if (stream.getTelemetry() != null && stream.getTelemetry().getCoordinates() != null) {
                    // The stream's elevation decides between an air and a ground track.
                    trackIndex = getInstance().getAppState()
                            .addTrack(stream.getTelemetry().getCoordinates().getLatitude(),
                            stream.getTelemetry().getCoordinates().getLongitude(), AppConstants.AffiliationType.ID_FRIEND,
                            stream.getTelemetry().getElevation() != null
                            && stream.getTelemetry().getElevation().doubleValue() >= AppConstants.AIR_ALTITUDE_THRESHOLD.doubleValue()
                            ? AppConstants.TrackType.TT_AIR : AppConstants.TrackType.TT_GRND,
                            "VIDEO", null, true, false);
                } else {
                    // Without coordinates, the track is placed at 0,0 and counts as air from an
                    // elevation of 10.0.
                    trackIndex = getInstance().getAppState()
                            .createTrack(0.0, 0.0, AppConstants.AffiliationType.ID_FRIEND,
                            stream.getTelemetry() != null && stream.getTelemetry().getElevation() != null
                            && stream.getTelemetry().getElevation().doubleValue() >= 10.0
                            ? AppConstants.TrackType.TT_AIR : AppConstants.TrackType.TT_GRND,
                            "VIDEO", null, true);
                }
                // A negative index means no track was created.
                if (trackIndex >= 0) {
                    track = getAppState().getTrack(trackIndex);
                }
                if (track == null) {
                    return;
                }
                track.setStreamId("" + stream.getId());
                track.setTemporary(false);
                if (stream.getTelemetry() != null && stream.getTelemetry().getElevation() != null) {
                    track.getDetails().getPosition().setAltitude(stream.getTelemetry().getElevation().doubleValue());
                }
                // A failed description lookup is logged and the track is kept without it.
                try {
                    track.setDescription(getClientModel().findStreamByStreamId(stream.getId()).getDescription());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // An existing track only gets the stream attached by user key.
            attachStream(track.getUserKey(), "" + streamId);
        }
        // The switch keys on the status ordinal, so reordering the StreamStatus constants changes
        // which status keeps the stream attached. Ordinal 1 stores the stream id on the track;
        // every other status clears it and also asks for a map refresh.
        int statusIndex = stream.getStatus().ordinal();
        // If no track was found or created above, the first track call in the switch throws, the
        // outer catch absorbs it, and no broadcast is sent.
        try {
            Intent intent;
            switch (statusIndex) {
                case 1:
                    track.getDetails().setVideoStreamId("" + streamId);
                    track.setStreamId("" + stream.getId());
                    mapNeedsRefresh = true;
                    try {
                        getMapRenderer().updateItem(track);
                    } catch (Exception e) {}
                    intent = new Intent("com.lornevex.android.private.ACTION_UPDATE_BOTTOM_SHEET");
                    break;
                default:
                    track.getDetails().setVideoStreamId("");
                    track.setStreamId("");
                    mapNeedsRefresh = true;
                    try {
                        getMapRenderer().updateItem(track);
                    } catch (Exception e) {}
                    // Both the bottom sheet and the map are told to update.
                    sendBroadcast(new Intent("com.lornevex.android.private.ACTION_UPDATE_BOTTOM_SHEET"));
                    intent = new Intent("com.lornevex.android.private.ACTION_REFRESH_MAP");
                    break;
            }
            sendBroadcast(intent);
        } catch (Exception e) {}
    }




    public void setPlaceholder(boolean placeholder) {
    }


    public int getBaseWidth() {
        return baseWidth;
    }


    public int getStage() {
        return stage;
    }


    public int getRetryCount() {
        return retryCount;
    }


    public Socket getTcpSocket() {
        return tcpSocket;
    }






    public String getDisplayName(String userId) {
        try {
            // Returns the trimmed display name, or null when no track matches or the lookup fails.
            SessionManager tracker = getInstance().getAppState();
            UpperKey key = new UpperKey(userId);
            TrackFile unit = tracker.findTrack(key);
            if (unit != null) return unit.getProfile().getDisplayName().trim();
        } catch (Exception e) {
        }
        return null;
    }


    public void closeTcpSocket() {
        // Closes only an open client. A failure to close is logged.
        if (getNetworkClient() != null && !getNetworkClient().isClosed()) {
            try {
                getNetworkClient().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public void setVibrating(boolean vibrating) {
        this.vibrating = vibrating;
    }


    public int getPaddedWidth() {
        return baseWidth + 2;
    }


    public boolean isLocked() {
        return isLocked;
    }


    public Set<String> getAllowedNames() {
        return allowedNames;
    }


    public VoiceCallSession getCallSession() {
        // Refreshes the voice session before reading it under the lock.
        updateVoiceSession();
        synchronized (lock) {
            return voiceCallSession;
        }
    }


    public String generateHexId() {
        // Builds 32 uppercase hexadecimal characters, each drawn independently.
        Random random = new Random();
        char[] chars = new char[32];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = "ABCDEF0123456789".charAt(random.nextInt(16));
        }
        return new String(chars);
    }


    public BitmapDescriptor loadAssetIcon(String name) {
        InputStream stream = null;
        try {
            // Looks up name plus ".png" in the app assets and returns null if it cannot be opened
            // or decoded.
            stream = getInstance().getAssets().open(name + ".png");
            return BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeStream(stream));
        } catch (Exception e) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {}
            }
        }
    }


    public void scheduleRefresh() {
        long minInterval = 60000;
        // For example, a data rate of 4096 gives a frequency of 4 and a delay of 60000 / 4 =
        // 15000. A rate that yields a frequency of 0 makes the long division throw
        // ArithmeticException.
        int updateFrequency = (int) Math.ceil(getConfig().getDataRate() / 1024);
        long delay = minInterval / updateFrequency;
        setUpdateInterval(delay);
    }


    public void setDrawingMode(int i) {
        // Codes 0 to 11 select a drawing state. Any other code leaves the current state unchanged.
        switch (i) {
            default:
                break;

            case 0:
                drawingState = Whiteboard.DrawingState.drawing_off;
                break;

            case 1:
                drawingState = Whiteboard.DrawingState.drawing_wboard;
                break;

            case 2:
                drawingState = Whiteboard.DrawingState.drawing_square;
                break;

            case 3:
                drawingState = Whiteboard.DrawingState.drawing_circle;
                break;

            case 4:
                drawingState = Whiteboard.DrawingState.drawing_line;
                break;

            case 5:
                drawingState = Whiteboard.DrawingState.drawing_poly;
                break;

            case 6:
                drawingState = Whiteboard.DrawingState.drawing_text;
                break;

            case 7:
                drawingState = Whiteboard.DrawingState.drawing_fence;
                break;

            case 8:
                drawingState = Whiteboard.DrawingState.drawing_area_box;
                break;

            case 9:
                drawingState = Whiteboard.DrawingState.drawing_area_poly;
                break;

            case 10:
                drawingState = Whiteboard.DrawingState.drawing_need_zoom;
                break;

            case 11:
                drawingState = Whiteboard.DrawingState.drawing_full;
                break;

        }
    }


    public void setUnusedFlag(boolean unusedFlag) {
    }


    public DatagramSocket getAudioSocket() {
        return audioSocket;
    }


    public long getLastRefresh() {
        return lastRefresh;
    }


    public String getCurrentCallSign() {
        synchronized (lock) {
            return currentCallSign;
        }
    }


    public boolean isAutoTrackingActive() {
        return getConfig() != null && getConfig().isTrackingEnabled() && !isTrackingPaused();
    }


    public void refreshGroupStreams() {
        try {
            long userId = getClientModel().getUserId();
            List<Stream> streams = getClientModel().findStreamsOfGroupsWithMember(userId);
            if (streams != null) {
                for (Stream stream : streams) {
                    // The catch is outside the loop, so one failing stream stops the rest from
                    // being updated.
                    updateStreamTrack(stream.getId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public BitmapDescriptor loadCachedIcon(String name) {
        FileInputStream stream = null;
        try {
            // Creates the icon directory on first use. The second check rejects a path that exists
            // but is not a directory.
            if (!AppConstants.ICON_DIR.exists() && !AppConstants.ICON_DIR.mkdirs()) {
                return null;
            }
            if (!AppConstants.ICON_DIR.exists() || !AppConstants.ICON_DIR.isDirectory()) {
                return null;
            }
            stream = new FileInputStream(new File(AppConstants.ICON_DIR, name + ".png"));
            // Any failure, including a missing file, yields null. The stream is closed in every
            // case.
            return BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeStream(stream));
        } catch (Exception e) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {}
            }
        }
    }




    public void setStage(int stage) {
        this.stage = stage;
    }


    public void setPrimary(boolean primary) {
        this.primary = primary;
    }


    public long getIdleTime() {
        return idleTime;
    }




    /**
     * Returns the next code in sequence; for example, after 65532 the next call returns 0, then 1.
     */
    public int nextConnectionCode() {
        lastConnectionCode++;
        // wraps around before reaching the 16-bit limit
        if (lastConnectionCode > 65532) {
            lastConnectionCode = 0;
        }

        return lastConnectionCode;
    }


    public boolean isMapReady() {
        return mapReady;
    }


    public String roomLabelForIp(String serverIp) {
        String defaultLabel = "Room associated with ip: " + serverIp;
        return defaultLabel.trim();
    }


    public void setLastStatus(int result) {
        // Only 0 and 2 are stored. Any other value, including 1, becomes -1, which getStatusText
        // reports as "Unknown".
        if (result == 0 || result == 2)
            lastStatus = result;
        else
            lastStatus = -1;
    }


    public void setRunning(boolean running) {
        this.running = running;
    }


    public boolean checkConnection() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The RADIO preference skips the network check entirely. The toast and log appear only
        // when both checks fail; duration 1 is Toast.LENGTH_LONG.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("RADIO", false)) {
            return true;
        }
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        }
        Toast.makeText(this, "No network available", Toast.LENGTH_LONG).show();
        Log.e(className, "checkConnection - no connection found");
        return false;
    }


    public AudioTrack getAudioTrack() {
        return audioTrack;
    }


    public int getLastStatus() {
        return lastStatus;
    }




    public boolean isInCall() {
        return inCall;
    }


    public List<CandidateSelector.Candidate> buildInviteCandidates(String currentUser) {
        VoiceCallState session = getVoiceCallState();
        String currentChannel = currentUser == null ? "" : currentUser.trim();
        // Returns an empty list unless there is an active session whose channel equals the trimmed
        // argument.
        if (session == null || currentChannel.length() == 0 || !currentChannel.equals(session.getCallId()) || !"active".equals(session.getState())) {
            return Collections.emptyList();
        }
        if (sessionManager == null || sessionManager.getTracks() == null) {
            return Collections.emptyList();
        }

        // Names are compared in lower case with Locale.US, so case differences never produce a
        // second entry. The local call sign and current participants are excluded.
        Set<String> inCallNames = new HashSet<>();
        String localDisplay = getCurrentCallSign();
        if (localDisplay != null && localDisplay.trim().length() > 0) {
            inCallNames.add(localDisplay.trim().toLowerCase(Locale.US));
        }
        for (VoiceCallState.Participant participant : session.getParticipants()) {
            inCallNames.add(participant.getDisplayName().trim().toLowerCase(Locale.US));
        }

        List<CandidateSelector.Candidate> results = new ArrayList<>();
        Set<String> addedKeys = new HashSet<>();
        // Iterates over a copy of the track list.
        List<TrackFile> tracks = new ArrayList<>(sessionManager.getTracks());
        for (TrackFile track : tracks) {
            String rawName;
            String name;
            String displayName;
            String dedupeKey;

            if (track == null || track.getUserKey() == null) {
                continue;
            }

            rawName = track.getUserKey().getName();

            name = rawName == null ? "" : rawName.trim();
            dedupeKey = name.toLowerCase(Locale.US);

            // addedKeys.add returns false for a name already taken, so the first track with a
            // given name wins. Names failing isValidIdentifier are skipped.
            if (!isValidIdentifier(name) || inCallNames.contains(dedupeKey) || !addedKeys.add(dedupeKey)) {
                continue;
            }

            displayName = track.getProfile() == null ? "" : track.getProfile().getDisplayName();
            results.add(new CandidateSelector.Candidate(name, displayName == null ? "" : displayName.trim()));
        }

        // Ordered case-insensitively by name, then by display name. The result cannot be modified
        // by callers.
        Collections.sort(results, new Comparator<CandidateSelector.Candidate>() {
            @Override
            public int compare(CandidateSelector.Candidate left, CandidateSelector.Candidate right) {
                int nameCompare = left.getId().compareToIgnoreCase(right.getId());
                return nameCompare == 0 ? left.getLabel().compareToIgnoreCase(right.getLabel()) : nameCompare;
            }
        });
        return Collections.unmodifiableList(results);
    }




    public void setAudioMode(int audioMode) {
        synchronized (this) {
            // Modes 0 to 2 are stored as given, and any other value is stored as 3. The status
            // refresh below runs outside the lock for every requested mode except 0, including
            // out-of-range values.
            switch (audioMode) {
                case 0:
                case 1:
                case 2:
                    this.audioMode = audioMode;
                    break;

                default:
                    this.audioMode = 3;
                    break;
            }
        }
        if (audioMode != 0)
            refreshStatus();
    }


    public Hashtable<Integer, String> getCodeNames() {
        return codeNames;
    }


    public String getStatusText() {
        switch (lastStatus) {
            case 0:
                return "Out of service";
            case 1:
                return "Located";
            case 2:
                // Status 2 reads "Hacked" instead of "Available" while the config marks the device
                // as compromised.
                if (getInstance().getConfig().isCompromised()) {
                    return "Hacked";
                }
                return "Available";
            default:
                return "Unknown";
        }
    }


    public int countEligibleUnits() {
        int count = 0;

        for (TrackFile unit : getAppState().getTracks()) {
            // Counts tracks that are active, visible, fresh and reporting.
            if (unit.isActive() && unit.isVisible() && !unit.isStale() && unit.isReporting()) {
                count++;
            }
        }
        return count;
    }






	public void clearCaches() {

		// All three clears share one try block. A failure in any of them, including a null cache,
		// skips the clears after it.
		try {
			SymbolCatalog.drawableCache.clear();
			drawableCache.clear();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}


	public void setZoomLevel(int zoom) {
		bufferIndex = zoom;
	}




	public void setFullscreen(boolean enabled) {
		debugEnabled = enabled;

	}


	public String getPendingUrl() {
		return getServerHost();
	}


	public String getSelectedCallSign() {
		return getAuthorization();
	}


	public TextView getInfoText() {
		return infoText;
	}

	/**
	 * Returns false only when isRunning() reports that the phone number or license was reused.
	 * Every other path, including a thrown exception, returns true.
	 */
	private boolean checkConnectionState() {

		if(isRunning()) {
			Logger2.warn(logTag, "Warning:  bumped from server because phone number or license was reused");
			return false;
		}

		try {
			// Modes 2 and 4 need both a connection attempt and a connected socket. Modes 1 and 5
			// need only the socket. Any other mode skips the check.
			switch(getSyncMode()) {
			case 2:

			case 4:
				if(LongRunningService.isRunning() && LongRunningService.isConnected()) {
					// On retry 1 or 2, a 'J' position report is sent once the link is up.
					if (LongRunningService.isConnected() && (getRetryCount() == 1 || getRetryCount() == 2)) {
						getMessageProcessor().sendPositionReport('J');
					}
					return true;
				}
				break;
			case 1:

			case 5:

				if(LongRunningService.isConnected()) {
					if((getRetryCount() == 1 || getRetryCount() == 2) && !(getConfig().isDisabled() && !isDebugLogging())) {
						getMessageProcessor().sendPositionReport('J');
					}
					return true;
				}
				Logger2.warn(logTag, String.format("%s - Warning:  No connected socket, can not send messages %d", className, Integer.valueOf(getRetryCount())));
				break;
			default:
				return true;
			}
			// Reached only when the mode needed a socket and none was connected.
			clearState();
		} catch (Exception e){

		}
		return true;
	}


	private void refreshStatusText() {
		if (CommandTable.currentPage==0 && getInfoText().isShown()) {
			int currentIndex = getInstance().getPreferences().getSelectedIndex();
			// Index -1 means nothing is selected, so the PTT index and the page are reset.
			if (currentIndex == -1) {
				pttIndex = 0;
				CommandTable.currentPage = -1;
			} else if (currentIndex >= 0) {
				TrackFile user = getInstance().getPreferences().getTrackAt(currentIndex);

				if (user != null) {
					String info = describeTrack(user);

					if (info != null && info.length() > 0) {
						getInfoText().setText(info);
					}
				}
			}
		}
	}


	private void refreshNavbarTimer() {
		this.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_NAVBAR"));
		updateStatusDisplay();
		getInstance().getMovementTracker().periodicCheck();
	}


	private void updateStatusDisplay()
	{
		if (CommandTable.holdOn && getInfoText().isShown())
		{
			String infoText = getDiagnosticsText();
			getInfoText().setText(infoText);
			isFeatureEnabled(AppConstants.LogLevel2.DEBUG);
		}
	}


    public String getDiagnosticsText() {
        StringBuffer sb = new StringBuffer();

        // The last fix time is shown when it is positive. Otherwise the last GPS time is used.
        sb.append(String.format("GPS: %s - %s\n", getInstance().getLocationStatus(), getInstance().getLastFixTime() <= 0 ?
                dateFormat.format(new Date(getInstance().getLastGpsTime())) : dateFormat.format(new Date(getInstance().getLastFixTime()))));

        final TrackLogger trackLogger = getInstance().getMovementTracker();
        Location loc = trackLogger.currentFix();
        if (loc != null) {
            sb.append(String.format("lat=%3.6f  lon=%3.6f\n", loc.getLatitude(), loc.getLongitude()));
            if (loc.hasBearing()) {
                sb.append(String.format("h=%3.3f ", loc.getBearing()));
            }
            if (loc.hasSpeed()) {
                sb.append(String.format("s=%5.3f ", loc.getSpeed()));
            }
            if (loc.hasAltitude()) {
                sb.append(String.format("a=%8.3f ", loc.getAltitude()));
            }
            if (loc.hasAccuracy()) {
                sb.append(String.format("ac=%5.3f\n", loc.getAccuracy()));
            }
        }

        if (getConfig().isNavAvailable()) {
            sb.append("\nINav: Available - Sensors: ");

            if (trackLogger.isSensorsActive()) {
                sb.append("Listening\n");
            } else {
                sb.append("Not Listening\n");
            }
            // A separate dead-reckoning position is printed only when that is the active location
            // source.
            if (trackLogger.getLocationSource() == AppConstants.LocationSource.DEADRECKONING) {
                Location l = trackLogger.currentFix();
                sb.append(String.format("lat=%3.6f  lon=%3.6f\n", l.getLatitude(), l.getLongitude()));
                sb.append(String.format(" ac=%5.3f\n", l.getAccuracy()));
            }
        } else {
            sb.append("\nINav: Disabled\n\n");
        }

        // Sleep time is whole seconds from integer division. For example, 90500 ms shows as
        // "Sleeping for 90s".
        sb.append(getConfig().getEffectiveGpsSleep() > 0 ? (getInstance().getGpsState() == AppConstants.SourceStatus.STATIONARY ?
                "GPS Sleep: Sleeping for " + ((System.currentTimeMillis() - trackLogger.getLastStopMillis()) / 1000) + "s\n" :
                "GPS Sleep: Available\n") : "GPS Sleep: Disabled\n");

        if (getInstance().getMovementTracker().getSatellites() != null) {
            sb.append("\n");

            int numInFix = 0;
            // Only satellites used in the current fix are listed and counted. Visible satellites
            // that are not in the fix are left out.
            for (GpsSatellite s : getInstance().getMovementTracker().getSatellites()) {
                if (s.usedInFix()) {
                    numInFix++;
                    sb.append(String.format("sat #%02d: s/n [%.2f]\n", s.getPrn(), s.getSnr()));
                }
            }
            sb.append(String.format("num sats in fix=%d\n", numInFix));
        }

        return sb.toString();
    }



	public void releaseMapResources() {

		try {

			if (getConfig() == null)
				return;
			// Cleanup applies only to map type 0. Each renderer step has its own try block, so a
			// failure in stop, clearLayers or release does not skip the later steps. The outer
			// catch of Throwable also absorbs errors.
			if (getConfig().getMapType() == 0) {

				if (getOpenLayerRenderer() != null) {

					final OpenLayerRenderer iRenderer = getOpenLayerRenderer();

					try {
						iRenderer.stop();
					} catch (final Exception e2) {
						e2.printStackTrace();
					}

					try {
						iRenderer.clearLayers();
					} catch (final Exception e1) {
						e1.printStackTrace();
					}

					try {
						iRenderer.release();
					} catch (final Exception e1) {
						e1.printStackTrace();
					}

					try {
						iRenderer.hookItem(null);
					} catch (final Exception e) {
						e.printStackTrace();
					}


				}

			}

		} catch(final Exception ex) {
			ex.printStackTrace();
		} catch(final Throwable t) {
			t.printStackTrace();
		}
	}

	public void sendHandlerMessage(int arg) {
		// arg1 is always -1 from this method, and the caller's value travels in arg2.
		final Message m = uiHandler.obtainMessage();
		m.arg1 = -1;
		m.arg2 = arg;
		uiHandler.sendMessage(m);
	}


    public void postMessage(String text, int what, int extra) {
        Message message = uiHandler.obtainMessage();
        // a zero type is sent as 1
        message.arg1 = what == 0 ? 1 : what;
        message.arg2 = extra;
        message.obj = text;
        uiHandler.sendMessage(message);
    }


	public void broadcastLocationFromAddress(final String locationName) {

		// Geocoder lookups block, so the lookup runs on a new thread and the caller returns at
		// once. Only the first match is used. An empty result throws on get(0), which is logged,
		// and nothing is broadcast.
		Runnable r = new Runnable() {
			@Override
			public void run() {

				try {
					Geocoder coder = new Geocoder(LifeRingApplication.this);
					List<Address> addresses = coder.getFromLocationName(locationName, 1);
					Address location = addresses.get(0);
					GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());
					Intent intent = new Intent("com.lornevex.android.private.ACTION_BUTTON_PRESS");
					intent.putExtra("proc", "PATIENT_PROC");
					intent.putExtra("lat", point.getLatitudeDouble());
					intent.putExtra("lon", point.getLongitudeDouble());
					// The address extra is added only for a non-empty name. The coordinates are
					// always included.
					if (locationName != null && locationName.length() > 0)
						intent.putExtra("addr", locationName);
					sendBroadcast(intent);
				} catch (Exception e) {
					Log.w("LR_APP", "Failed to decode Location from name: " + locationName, e);
				}

			}
		};

		Thread t = new Thread(r);
		t.start();

	}


	public void setAlarmLocked(boolean locked) {
		alarmPlaying = locked;
	}


	public FreeTextMessageList getDataStore() {
		return dataStoreFreeTextMessageList;
	}


	public AudioRecord getAudioRecord() {
		return audioRecord;
	}


	public boolean hasPendingAlert() {

		// Pending means a non-null, non-empty alert id and an alert level above 0. A null config
		// throws here.
		boolean hasPending = getConfig().getAlertId() != null && getConfig().getAlertId().length() > 0
				&& getConfig().getAlertLevel() > 0;
		return hasPending;
	}

	/**
	 * Acts only when an alert is pending, the retry count is 0 and the track send mode is 2. It
	 * sends 'X', clears the alert state and resets the last message time to 0. It then blocks the
	 * calling thread for one second before the DISTRESS_RESOLVED broadcast, which is sent for
	 * DISTRESS flavor LITE clients only. An interrupt during the sleep is swallowed.
	 */
	public void resolveDistress() {
		if (hasPendingAlert()) {
			if (getRetryCount() == 0 && getConfig().getMapMode() == 2) {

					getMessageProcessor().sendOwnPosition('X', null);
					getConfig().setAlertLevel(0);
					getMessageProcessor().setLastMessageTime(0L);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
					if (getConfig().getAppFlavor() == AppConstants.AppFlavor.DISTRESS) {
						if (getConfig().getRole() == AppConstants.UserRole.LITE)
							sendBroadcast(new Intent("DISTRESS_RESOLVED"));

					}
				}

		}



	}




	/**
	 * Reads the volatile field once into a local, so the null check and the return see the same
	 * value even if another thread replaces it. Only when no session is stored does it fall back
	 * to the call manager. That manager is read under the lock, but getCall() runs after the lock
	 * is released, so the lock is never held during a session call.
	 */
	public VoiceCallState getActiveSession() {
		VoiceCallState current = voiceCallState;
		if (current != null) {
			return current;
		}
		final VoiceCallSession manager;
		synchronized (lock) {
			manager = voiceCallSession;
		}

		return manager == null ? null : manager.getCall();
	}

    public boolean isCallSignActive(String callSign) {
        // A null call sign is matched as an empty string; others are trimmed before matching.
        if (callSign == null) {
            callSign = "";
        } else {
            callSign = callSign.trim();
        }
        VoiceCallState captionMatcher = getActiveSession();
        if (captionMatcher != null) {
            return captionMatcher.hasParticipant(callSign);
        }
        return false;
    }

    /** The layer is current while its session is the one built from this user's status. */
    public boolean isVoiceReady() {
        return connectionState == 2 && callState == 0 && getSettings() != null && nativeSessionState.matchesSession(buildStatusSummary());
    }


	public void vibrate(int millis) {
		final Vibrator current = vibrator;
		if (current != null)
			current.vibrate(millis);

	}


	public void forwardCallEvent(String channel) {
		final VoiceCallNotifier listener = callNotifier;
		if (listener != null)
			listener.answerCall(channel);
	}


	public void setSilenced(boolean silenced) {
		isCallInProgress = silenced;
	}


	public LocationInit getSettings() {
		return getConfig();
	}


	public long getLastTimestamp() {
		return lastTimestamp;
	}


	public ReportStore getReportStore() {
		return reportStore;
	}


	public void configureAudioRoute() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// With a wired headset, audio uses communication mode with the speaker off. Otherwise the
		// speakerphone is on and the music stream is raised to its maximum, with flags 0 so no
		// volume UI is shown. The microphone is unmuted in both cases.
		if (audioManager.isWiredHeadsetOn()) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(false);
		} else {
			audioManager.setSpeakerphoneOn(true);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		}
		audioManager.setMicrophoneMute(false);


	}


	public void startVoiceSession() {

		setMicEnabled(false);

		random = new Random();

		if (random == null)
			randomSeed = 65536L;
		else
			randomSeed = random.nextInt(65536);

		isMapReady = false;

		connected2 = false;
		setLastSendTime(0L);

		getConfig().setMumbleTransmitting(true);
		applyRasterSources(mapView);

		getConfig().clearCallState();
		configureAudioRoute();

		// The P25 service is started only when absent or stopped. It starts on its own thread
		// after a 3 second delay, and any failure there is swallowed.
		if (!isP25Running()) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(3000);
						startP25Service();
					} catch (Exception e) {

					}

				}
			};
			thread.start();

		}

	}


	public VoiceCallState getVoiceCallState() {

		return voiceCallState;
	}


	public void notifyCallEvent(String channel) {
		final VoiceCallNotifier listener = callNotifier;
		if (listener != null)
			listener.answerCall(channel);
	}


	public void onAudioStateChanged(boolean muted) {

	}


	public ClientModel getMediaModel() {
		return AgisMediaClientLibrary.getInstance().getModel();
	}


	public long getLastAlertTime() {
		return lastAlertTime;
	}

    /** The alert time limit is the app-wide timeout; 0 means no limit is kept. */
    public long getTimeoutMillis() {
        return AppConstants.timeoutMillis;
    }

    public boolean isTimeLimitReached() {
        if (getTimeoutMillis() == 0) {
            closeSocket();
            return true;
        } else if ((currentTimeMillis() - getLastAlertTime()) < getTimeoutMillis()) {
            return false;
        } else {
            return true;
        }
    }


	public SegmentList getStatusMessages() {
		return statusMessages;
	}


	public void stopVoiceService() {

		// Locked is set first. Disconnect and stop are wrapped separately, so stop still runs if
		// disconnect throws.
		setLocked(true);
		LongRunningService.requestClose();
		try {

			getRadioConnection().disconnect();
		} catch (Exception ex) {
		}

		try {

			getRadioConnection().stop();

		} catch (Exception ex) {
		}
		applyMode(getSyncMode());
		setNavState(0);

	}






	// ---- members the callers use under other names ----

	public LocationInit getLocationInit() {
		return getConfig();
	}

	public boolean hasFeature(String feature) {
		return isFeatureAvailable(feature);
	}

	/**
	 * The gate set by applyEntitlement, or the unrestricted one that the constructor and
	 * resetVoiceState put in place.
	 */
	public FeatureGate currentCallStateHolder() {
		return callStateHolder;
	}

	public String currentCallSign() {
		return getCallSign();
	}

	public AccountStore getAccountStore() {
		return accountStore;
	}

	public void setAccountStore(AccountStore store) {
		this.accountStore = store;
	}

	/**
	 * The licence is the account store that LocationInit loaded and verified; null when none loaded.
	 */
	public AccountStore getLicense() {
		return LocationInit.licenseValid ? accountStore : null;
	}

	public long getCurrentTime() {
		return currentTimeMillis();
	}

	public long getNowMillis() {
		return currentTimeMillis();
	}

	public static LifeRingApplication app() {
		return getInstance();
	}

	public static LifeRingApplication get() {
		return getInstance();
	}

	public static Context getAppContext() {
		return getInstance().getApplicationContext();
	}

	/** The track store: every track, own and received, is kept by the one SessionManager. */
	public SessionManager getSessionManager() {
		return SessionManager.getInstance();
	}

	public SessionManager getTrackStore() {
		return getSessionManager();
	}

    public void setOwnTrackName(String name) {
        TrackFile track = SessionManager.getOwnTrack();
        // A null or empty name, or no own track, leaves the track unchanged. Names are stored
        // upper case.
        if (track != null && name != null && name.length() > 0) {
            track.setName(new UpperKey(name.toUpperCase()));
            getTrackStore().save(track);
        }
    }

    public String getOnlineMemberNames() {
        StringBuilder sb = new StringBuilder();
        for (TrackFile unit : getInstance().getAppState().getTracks()) {
            if (unit != null) {
                UpperKey key = unit.getUserKey();
                // Lists non-stale person tracks with a positive id, then the own track's member
                // names, separated by spaces. A name can appear twice, and the result is empty
                // when there are none.
                if (key != null && !unit.isStale() && unit.getKind() == 'P' && key.length() > 0) {
                    sb.append(key.getName() + " ");
                }
            }
        }
        Iterator iterator = SessionManager.getOwnTrack().getDetails().getMemberNames().iterator();
        while (iterator.hasNext()) {
            sb.append((String) iterator.next() + " ");
        }
        return sb.toString().trim();
    }

    /**
     * Unlike getOnlineMemberNames, stale tracks are included here. Duplicates collapse by UpperKey
     * equality.
     */
    public Set<UpperKey> collectOnlineUsers() {
        Set<UpperKey> names = new HashSet<>();
        for (TrackFile unit : getInstance().getAppState().getTracks()) {
            if (unit == null) continue;
            UpperKey key = unit.getUserKey();
            if (key == null) continue;
            if (unit.getKind() != 'P') continue;
            if (key.length() <= 0) continue;
            names.add(key);
        }
        return names;
    }

	public void updateTrackingState() {
		// Transfers start only with a pending alert, zero retries, map mode 2 and a non-empty
		// queue. A visible app uses the rest transfers.
		if(hasPendingAlert() && getRetryCount()==0 && getConfig().getMapMode()==2 && getTransferQueue().size()>0) {
			if(getInstance().appVisible) {
				getTransferQueue().startRestTransfers();
			}else {
				getTransferQueue().startTransfers();
			}
		}
	}

    /**
     * The file transfer queue is started only over a link other than Bluetooth while the server
     * connection is up (state 2), with no call state and connection mode 2. A visible app uses the rest transfers.
     */
    public void processQueue() {
        if (getConfig().getLinkType() != AppConstants.LinkType.BLUETOOTH && getConnectionState() == 2 && callState == 0 && getConnectionMode() == 2
                && getTransferQueue().size() > 0) {
            if (appVisibleFlag) {
                getTransferQueue().startRestTransfers();
            } else {
                getTransferQueue().startTransfers();
            }
        }
    }

    public void flushOutbox() {
        if (getConfig().getLinkType() != AppConstants.LinkType.BLUETOOTH && getConnectionState() == 2 && callState == 0 && getConnectionMode() == 2
                && getOutboxQueue().size() > 0 && !getOutboxQueue().isSending()) {
            getOutboxQueue().startTransfers();
        }
    }

	public SessionManager getTrackFiles() {
		return getSessionManager();
	}

	public SessionManager getTrackSession() {
		return getSessionManager();
	}

	public SessionManager getTrackDatabase() {
		return getSessionManager();
	}

	public OpenLayerRenderer getMapRenderer() {
		return openLayerRenderer;
	}

	public OpenLayerRenderer getRenderer() {
		return openLayerRenderer;
	}


	private void displayTrack(TrackFile track) {
		if (track != null && getRenderer() != null) {
			getRenderer().updateTrack(track);
		}
	}


	private void displayRecord(DBRecord record) {
		if (record == null) {
			return;
		}
		try {
			if (getInstance().getConfig().getViewMode() == 0) {
				getInstance().getRenderer().updateRecord(record);
			}
		} catch (Exception ignore) {

		}
	}

    /**
     * Walks all stored markers and, for those whose owner id is empty or zeroed, deletes expired
     * ones and moves the rest between states 0, 1 and 3 by their expiry or end time. Any exception
     * stops the pass and is only printed.
     */
    public void updateExpiryStates() {
        try {
            Iterator<DBRecord> iterator = DBLocal.getAll().iterator();
            while (iterator != null && iterator.hasNext()) {
                DBRecord marker = iterator.next();
                // only markers whose owner id is empty or zeroed are handled here
                if (marker == null || (!marker.getSender().trim().contains("00000000000000000000000000000000")
                        && !marker.getSender().trim().equals(""))) {
                    continue;
                }
                DBRecord expiry = marker;
                long now = getCurrentTime();
                boolean hasExpiry;
                // An expiry time of 10 or less counts as no expiry, and the end time is checked
                // instead.
                if (expiry != null && expiry.getExpiryTime() > 10L) {
                    long expiresAt = app.fields.TimeUtil.toMillis(expiry.getExpiryTime());
                    long remaining = expiresAt - now;
                    // A marker whose expiry time has already passed is deleted, not updated.
                    if (now - expiresAt > 0L) {
                        DBLocal.removeRecord(marker.getType(), marker.getId());
                        continue;
                    }
                    // state 3 marks markers within five minutes of expiring
                    if (expiry.getStatus() != 3 && remaining < 300000L) {
                        expiry.setState(3);
                        marker.setState(3);
                        updateMarker(marker);
                    } else if (expiry.getStatus() == 3 && remaining > 300000L) {
                        if (getCurrentTime() - app.fields.TimeUtil.toMillis(marker.getStartTime()) > 0L) {
                            marker.setState(0);
                            expiry.setState(0);
                        } else {
                            marker.setState(1);
                            expiry.setState(1);
                        }
                        updateMarker(marker);
                    }
                    hasExpiry = true;
                } else {
                    hasExpiry = false;
                }
                // The end time is only used when there is no usable expiry, with the same five
                // minute rule: 300000 ms = 5 min.
                if (!hasExpiry && marker.getEndTime() > 10L) {
                    long endsAt = app.fields.TimeUtil.toMillis(marker.getEndTime());
                    long remaining = endsAt - now;
                    if (now - endsAt > 0L) {
                        DBLocal.removeRecord(marker.getType(), marker.getId());
                        return;
                    }
                    if (marker.getStatus() != 3 && remaining < 300000L) {
                        marker.setState(3);
                    } else {
                        // Only a marker already in state 3 with more than five minutes left is
                        // moved back to state 0 or 1; every other case is left unchanged.
                        if (marker.getStatus() != 3 || remaining <= 300000L) {
                            continue;
                        }
                        if (getCurrentTime() - app.fields.TimeUtil.toMillis(marker.getStartTime()) > 0L) {
                            marker.setState(0);
                        } else {
                            marker.setState(1);
                        }
                    }
                } else {
                    // With neither expiry nor end time, a marker that is not in state 0 or 3 goes
                    // to state 0 once its start time has passed.
                    if (marker.getStatus() == 0 || marker.getStatus() == 3
                            || getCurrentTime() - app.fields.TimeUtil.toMillis(marker.getStartTime()) <= 0L) {
                        continue;
                    }
                    marker.setState(0);
                }
                updateMarker(marker);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/** Stores a marker whose state changed and redraws it. */
	private void updateMarker(DBRecord marker) {
		DBLocal.putRecord(marker, true);
		displayRecord(marker);
	}

	/** The server definitions (agis_network.def); the current store, or one read now when none is. */
	public ServerDefinitionStore getServerDefinitionStore() {
		if (serverDefinitionStore == null) {
			serverDefinitionStore = ServerDefinitionStore.getCurrent() != null
					? ServerDefinitionStore.getCurrent() : new ServerDefinitionStore();
		}
		return serverDefinitionStore;
	}

	public ServerDefinitionStore replaceServerDefinitionStore(ServerDefinitionStore store) {
		ServerDefinitionStore old = serverDefinitionStore;
		setServerDefinitionStore(store);
		return old;
	}

	private AppConstants.LocationSource locationSource = AppConstants.LocationSource.GPS;

	public AppConstants.LocationSource getLocationSource() {
		return locationSource;
	}

	/** TrackLogger reports here which source (GPS, network, dead reckoning) its fixes come from. */
	public void setLocationSource(AppConstants.LocationSource source) {
		this.locationSource = source;
	}

	/** An empty group name joins the root channel (see refreshPttGroup). */
	public String getDefaultPttGroup() {
		return "";
	}

	/** The PTT group the call button shows; empty while none is chosen. */
	public String getPttGroup() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("ptt_group", getDefaultPttGroup());
	}

	/** The groups a PTT group is chosen from (see GroupListAdapter). */
	public GroupBook getPttGroupStore() {
		return getGroupBook();
	}

	private final Set<String> pendingTiles = Collections.synchronizedSet(new HashSet<String>());

	/** Paths of the tile files being downloaded now, so that a tile is requested only once. */
	public Set<String> getPendingTiles() {
		return pendingTiles;
	}

	public Queue<Intent> getStartQueue() {
		return getIntentQueue();
	}

	public CircleButton getCallButton() {
		return callButton;
	}

	public AgisMumbleService getJumbleService() {
		return mumbleService;
	}

	public void reconnectMumble() {
		disconnectMumble();
		connectMumble();
	}

	// Voice server settings that MessageProcessor fills in from a key management message.
	public String voiceServer;
	public String voiceUser;
	public String voiceKey;
	public int voiceConfigCount;
	public boolean voiceConfigured;
	public boolean isSyncing;
	public boolean audioOn;
	public TextView rangeLabel;

	public SessionManager getAppState() {
		return getSessionManager();
	}

	/** The call state monitor reports a changed call here; it is published to the call views. */
	private void onCallStateChanged(VoiceCallState state) {
		publishCall(state);
	}

	public boolean hasForegroundService() {
		return hasForegroundService;
	}

	public boolean hasServer() {
		return hasServerHost();
	}

	public long getServerTime() {
		return currentTimeMillis();
	}

	public GroupBook getGroups() {
		return getGroupBook();
	}

	/** The Google map of the main screen. */
	public LifeRingMapController getNativeMap() {
		return mapController;
	}

	/** The web (OpenLayers) map renderer. */
	public OpenLayerRenderer getWebMap() {
		return openLayerRenderer;
	}

	public OpenLayerRenderer getTrackLayer() {
		return openLayerRenderer;
	}

	public CryptoManager getCipher() {
		return getCryptoManager();
	}

	public SessionManager getTrackManager() {
		return getSessionManager();
	}

	public ArrayList<MapTileRequest> getDownloadAreas() {
		return downloadQueue;
	}

	/** Starts downloading the first area that is not complete yet. */
	public void startNextTileDownload() {
		try {
			// Counted on every call, even when no area is left to fetch.
			downloadAttempts++;
			for (MapTileRequest area : getDownloadAreas()) {
				if (area.isTiled()) {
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
					if (!area.isCached()) {
						getMapRequestManager().requestTiles(area.getZoom(), area.getBoundingBox(), false, true, -1);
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
								for (int x = area.getBottomRight().x; x <= area.getTopLeft().x; x++) {
									// Rows run from the northeast corner down to the southwest
									// corner, because the northern edge has the smaller row index.
									for (int y = area.getTopLeft().y; y <= area.getBottomRight().y; y++) {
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
			if (area.isTiled() || area.getZoom() != tile[0] || tile[1] > area.getTopLeft().x
					|| tile[1] < area.getBottomRight().x || tile[2] < area.getTopLeft().y
					|| tile[2] > area.getBottomRight().y) {
				i++;
				continue;
			}
			downloadedTiles += 1.0;
			area.setEast(area.getEast() + 1.0);
			area.setSouth(area.getSouth() + 1.0);
			// Overall percent uses the running total, so 30 of 120 tiles gives 25. The -1 leaves
			// the secondary bar as it is.
			updateProgress(area.getZoom() + " (" + (int) area.getEast() + "/" + (int) area.getWest() + ")",
					(int) (downloadedTiles / getLastDistance() * 100.0), -1);
			setAreaProgress((int) (area.getEast() / area.getWest() * 100.0));
			// Return while the area still has tiles left and, for sources other than OS;, the
			// current batch is not full yet. OS; areas ignore batches and finish only when their
			// total is reached.
			if ((getConfig().getMapSource().equals("OS;") || !(area.getSouth() >= area.getNorth()))
					&& !(area.getEast() >= area.getWest())) {
				return;
			}
			// A partitioned area moves on to its next partition with fresh batch counters. It is
			// marked complete only once every tile of the whole area has arrived.
			if (area.isCached() && !getConfig().getMapSource().equals("OS;")) {
				area.setSouth(0.0);
				area.setNorth(0.0);
				advanceTile(area);
				fitTileSpan(area);
				if (area.getEast() >= area.getWest()) {
					area.setTiled(true);
					setDownloading(false);
				}
			} else {
				area.setTiled(true);
				setDownloading(false);
			}
			// Once an area finishes, the next incomplete one is started and the scan stops.
			startNextTileDownload();
			break;
		}
	}

	// ---- the master timer's periodic steps (see the Handler built in the constructor) ----

	void onTick10s() {
		periodicUpdate();
	}

	void onTick20s() {
		runPeriodicUpdate();
	}

	void onTick30s() {
		monitorServiceHealth();
	}

	void onTick120s() {
		refreshGroupStreams();
	}

	void onTick2s() {
		runPeriodicTasks();
	}

	/** Starts the periodic timers; each message re-posts itself with its own period. */
	private void startTimers() {
		for (int period : new int[] {250, 1000, 2000, 10000, 20000, 30000, 60000, 120000}) {
			if (!timerHandler.hasMessages(period)) {
				timerHandler.sendEmptyMessageDelayed(period, period);
			}
		}
	}

	private CallHistoryStore openHistory(String type, String wireId) {
		return getCallHistory(type, wireId);
	}

	/** Port of the configured server (the settings screen shows it next to the host). */
	public int getListenPort() {
		return getConfig().getPort();
	}

	public String getEndpointHost() {
		return getServerAddress();
	}

	public int getEndpointPort() {
		return getListenPort();
	}

	public void reconnect() {
		reconnectMumble();
	}

	public void refreshSession() {
		refreshOverlay();
	}

	/** A content URI for a file of the app, through the FileProvider declared in the manifest. */
	private Uri openFile(Context context, File file) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	// ---- tile download progress (the uiHandler relabels the progress dialog) ----

	private boolean downloading;

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	/** Shows text and bar values on the progress dialog; -1 leaves a bar as it is. */
	public void updateProgress(String text, int progress, int secondaryProgress) {
		if (uiHandler != null) {
			uiHandler.obtainMessage(0, progress, secondaryProgress, text).sendToTarget();
		}
	}

	/** The current area's percent goes to the secondary bar. */
	public void setAreaProgress(int percent) {
		updateProgress(null, -1, percent);
	}


	// ---- GPS diagnostics, read from the movement tracker ----

	public AppConstants.SourceStatus getGpsState() {
		return getSyncState();
	}

	public long getLastGpsTime() {
		Location fix = movementTracker == null ? null : movementTracker.getLastGpsFix();
		return fix == null ? 0L : fix.getTime();
	}

	public long getLastFixTime() {
		Location fix = movementTracker == null ? null : movementTracker.currentFix();
		return fix == null ? 0L : fix.getTime();
	}

	public String getLocationStatus() {
		return getLocationSource().name();
	}

	/** setFullscreen stores the flag; in full screen the status bar is hidden. */
	private boolean hidesStatusBar() {
		return debugEnabled;
	}

	// ---- steps of updateMapState, under the names their definitions carry ----

	void updateStatus() {
		refreshStatus();
	}

	void updateTracks() {
		refreshMarkers();
	}





	void closeSocket() {
		closeTcpSocket();
	}

	public GroupManager getGroupManager() {
		return GroupManager.getInstance();
	}

	public ClientModel getClientModel() {
		return getMediaModel();
	}

	// ---- objects the callers reach under other names; each is the one object that does that work ----

	public FileTransferQueue getMapTransferQueue() {
		return mailboxQueue;
	}

	public Connection2 getRadioConnection() {
		return radioConnection;
	}

    /**
     * While the link reports busy, messages queue in audioBuffers; the next send on an idle link
     * flushes them first, in order, so older messages never go out after newer ones. Any exception
     * drops the message silently.
     */
    public void sendP25Message(byte[] message) {
        Connection2 link = radioConnection;
        if (link != null && link.isConnected()) {
            try {
                if (!radioConnection.getState().isBusy()) {
                    // Flush messages queued while the link was busy
                    synchronized (audioBuffers) {
                        // Sends the whole backing array, which for a buffer made by
                        // ByteBuffer.wrap is exactly the original message.
                        for (ByteBuffer buffer : audioBuffers) {
                            radioConnection.send(buffer.array(), buffer.array().length);
                        }
                        if (audioBuffers.size() > 0) {
                            audioBuffers.clear();
                        }
                    }
                    radioConnection.send(message, message.length);
                    com.lornevex.android.apps.lifering.util.LogUtil.debug(tag, "P25msg send: " + new String(message));
                } else {
                    audioBuffers.add(ByteBuffer.wrap(message));
                }
            } catch (Exception e) {}
        }
    }

	public MapRequestManager getTileRequester() {
		return getMapRequestManager();
	}

	public MapRequestManager getMapServer() {
		return getMapRequestManager();
	}

	public MessageProcessor getSender() {
		return getMessageProcessor();
	}

	public MessageProcessor getUpdateSender() {
		return getMessageProcessor();
	}

	public MessageProcessor getIdFactory() {
		return getMessageProcessor();
	}

	public SessionManager getFixStore() {
		return getSessionManager();
	}

	public UserLog getEventLog() {
		return getUserLog();
	}

	// ---- state read and written under these names by the callers ----
	private User localUser;
	private boolean trackingPaused;
	private LifeRingMain mainActivity;
	private int drawingShape;
	private int loginState;
	private long lastBroadcastTime;
	private AlertDialog callDialog;
	private boolean groupInitDone;
	private int audioPort;
	private boolean audioCommandPending;
	private String pendingAudioChecksum;

	public void setTrackingPaused(boolean value) {
		this.trackingPaused = value;
	}

	public LifeRingMain getMainActivity() {
		return mainActivity;
	}

	public MapSettings getMapSettings() {
		return mapSettings;
	}

    public void setMapSettings(MapSettings mapSettings) {
        this.mapSettings = mapSettings;
    }

	public int getDrawingShape() {
		return drawingShape;
	}

	public void setDrawingShape(int value) {
		this.drawingShape = value;
	}

	public void setMainActivity(LifeRingMain value) {
		this.mainActivity = value;
	}

	public String getUserName() {
		return userName;
	}

	public void setServiceRunning(boolean value) {
		this.isLoggedIn = value;
	}

	public boolean isTrackingPaused() {
		return trackingPaused;
	}

	public void setLoginState(int value) {
		this.loginState = value;
	}

	public int getLoginState() {
		return loginState;
	}

	public long getLastBroadcastTime() {
		return lastBroadcastTime;
	}

	public void setLastBroadcastTime(long value) {
		this.lastBroadcastTime = value;
	}

	public AlertDialog getCallDialog() {
		return callDialog;
	}

	public void setCallDialog(AlertDialog value) {
		this.callDialog = value;
	}

	public int getConnectionType() {
		return connectionMode;
	}

	public boolean isGroupInitDone() {
		return groupInitDone;
	}

	public void setGroupInitDone(boolean value) {
		this.groupInitDone = value;
	}

	public void setTileOverlay(TileOverlay value) {
		this.tileOverlay = value;
	}

	public DrawingSegmentMessage getPaletteDrawing() {
		return paletteDrawing;
	}

	public void setPaletteDrawing(DrawingSegmentMessage value) {
		this.paletteDrawing = value;
	}

	public void setAudioPort(int value) {
		this.audioPort = value;
	}

	public void setEncodingMode(AppConstants.EncodingMode value) {
		this.encodingMode = value;
	}

	public int getAudioPort() {
		return audioPort;
	}

	public boolean isAudioCommandPending() {
		return audioCommandPending;
	}

	public String getPendingAudioChecksum() {
		return pendingAudioChecksum;
	}

	public void setPendingAudioChecksum(String value) {
		this.pendingAudioChecksum = value;
	}

	public void setAudioCommandPending(boolean value) {
		this.audioCommandPending = value;
	}

	public void setActiveMapLayer(MbTilesHelper value) {
		this.mbTilesHelper = value;
	}

	public boolean isPaused() {
		return paused;
	}


	public FloatingPttButton getMumbleClient() {
		return floatingPttButton;
	}

	public void setConnectionType(int value) {
		this.connectionMode = value;
	}

	public void setLocalUser(User value) {
		this.localUser = value;
	}

	public User getLocalUser() {
		return localUser;
	}

	public LifeRingMapController getMapController() {
		return mapController;
	}

    public void clearOverlays() {
        try {
            // Errors as well as exceptions from the map controller are caught and printed, so
            // clearing overlays never throws.
            app().getMapController().clearOverlayShapes();

        }catch (Exception e){
            e.printStackTrace();
        }
        catch(Throwable t){
            t.printStackTrace();
        }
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
			getInstance().getMapController().refreshAllItems();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public MessageProcessor getMessageProcessor() {
		return messageProcessor;
	}




	public Whiteboard getWhiteboard() {
		return whiteboard;
	}




	public AddressBook getAddressBook() {
		return addressBook;
	}


	public VoiceCallSession getVoiceCallSession() {
		return voiceCallSession;
	}


	public void setConnectionMode(int value) {
		this.connectionMode = value;
	}


	public Activity getActivity() {
		return currentActivity;
	}


	public UserLog getUserLog() {
		return userLog;
	}


	public String getCurrentToken() {
		return currentToken;
	}


	public AppPreferences getPreferences() {
		return appPreferences;
	}


	public FileTransferQueue getFileTransferQueue() {
		return fileTransferQueue;
	}


	public int getConnectionState() {
		return connectionState;
	}


	public ChatManager getChatManager() {
		return chatManager;
	}


	public boolean getCallActive() {
		return callActive;
	}


	public AppPreferences getAppPreferences() {
		return appPreferences;
	}


	public boolean isPttEnabled() {
		return getConfig().isPttEnabled();
	}


	public FloatingActionButton getFloatingButton() {
		return floatingButton;
	}


	public MapRequestManager getMapRequestManager() {
		return mapRequestManager;
	}


	public boolean isSpeakerOn() {
		return speakerOn;
	}


	public void setConnected(boolean value) {
		this.connected = value;
	}


	public void setMapReady(boolean value) {
		this.mapReady = value;
	}


	public AlertBook getAlertBook() {
		return alertBook;
	}

	private final AlertStatusMessage alertStatus = new AlertStatusMessage();

	/** The state of the alert being answered; AlertActivity answers a fires order with its response code. */
	public AlertStatusMessage getAlertStatus() {
		return alertStatus;
	}


	public NetInfoBook getNetInfoBook() {
		return netInfoBook;
	}

	/** Reads the nets again from their definition files, as NetsActivity saved them. */
	public void reloadNets() {
		NetInfoBook book = netInfoBook;
		if (book != null) {
			book.reset();
			book.init();
		}
	}


	public boolean isVoiceEnabled() {
		return voiceEnabled;
	}


	public void setMediaPlayer(MediaPlayer value) {
		this.mediaPlayer = value;
	}


	public String getCurrentUser() {
		return currentUser;
	}


	public MediaCapture getEncoder() {
		return encoder;
	}

	/** The capture of the live stream being sent, which the distress screen stops. */
	public void setEncoder(MediaCapture capture) {
		this.encoder = capture;
	}


	public DatagramSocket getDatagramSocket() {
		return audioSocket;
	}


	public ReportStore getBookmarkStore() {
		return reportStore;
	}


	public boolean isDebugLogging() {
		return debugLogging;
	}


	public JumbleObserver getJumbleObserver() {
		return jumbleObserver;
	}


	public FloatingPttButton getFloatingPttButton() {
		return floatingPttButton;
	}


	public AppVersion getAppVersion() {
		return appVersion;
	}


	public String getSessionToken() {
		return sessionToken;
	}


	public long getSequenceNumber() {
		return sequenceNumber;
	}


	public com.lornevex.android.apps.lifering.voicecall.history.CallHistoryStore getCallHistoryStore() {
		return callHistoryStore;
	}


	public long getTimestamp() {
		return timestamp;
	}


	public TextView getHeaderText() {
		return headerText;
	}


	public String getSessionId() {
		return sessionId;
	}


	public int getStatus() {
		return status;
	}


	public void setTrackLogger(com.lornevex.android.apps.movement.TrackLogger value) {
		this.movementTracker = value;
	}


	public void setCurrentUser(String value) {
		this.currentUser = value;
	}


	public AppConstants.EncodingMode getEncodingMode() {
		return encodingMode;
	}


	/**
	 * Bridges the voice call session to the currently bound Mumble service.
	 */
	public Drawable buildSymbolDrawable(int desc, TrackFile track, boolean oper, DBRecord record) {
		return resolveSymbolDrawable(desc, track, oper, (PositionRecord) null);
	}

	// ---- range finder, driven by the master timer (0 connects, 1 stops, 2500 polls) ----

	private boolean rangeFinderConnected;
	private boolean rangeFinderEnabled;

	public RangeFinderConnection getRangeFinderConnection() {
		return rangeFinderConnection;
	}

	public void setRangeFinderConnection(RangeFinderConnection connection) {
		setEventListener(connection);
	}

	public boolean isRangeFinderConnected() {
		return rangeFinderConnected;
	}

	public void setRangeFinderConnected(boolean connected) {
		this.rangeFinderConnected = connected;
	}

	public void setRangeFinderEnabled(boolean enabled) {
		this.rangeFinderEnabled = enabled;
	}

	/** The connect loop gives up once the range finder is switched off. */
	boolean shouldStopRangeFinder() {
		return !rangeFinderEnabled;
	}

	/** Ends the reader and the timer's connect and poll steps; closes the socket when asked. */
	void stopRangeFinder(boolean closeSocket) {
		timerHandler.removeMessages(0);
		timerHandler.removeMessages(2500);
		RangeFinderConnection connection = rangeFinderConnection;
		if (connection != null) {
			connection.setRunning(false);
		}
		if (closeSocket && bluetoothSocket != null) {
			try {
				bluetoothSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bluetoothSocket = null;
		}
	}

	/** Starts the reader on the connected socket once; it then runs until stopped. */
	void pollRangeFinder() {
		RangeFinderConnection connection = rangeFinderConnection;
		if (connection == null || !rangeFinderConnected || connection.running) {
			return;
		}
		connection.setSocket(bluetoothSocket);
		connection.setRunning(true);
		connection.startThread();
	}

	// ---- Mumble service and server ----

	void setServiceConnected(boolean connected) {
		this.isConnected = connected;
	}

	/** Once Mumble connects, the call bridge listens to the bound service. */
	void startListener() {
		MumbleServiceBridge listener;
		AgisMumbleService service;
		synchronized (lock) {
			listener = callListener;
			service = mumbleService;
		}
		if (listener != null && service != null) {
			listener.bindService2(service);
		}
	}

	public AgisMumbleService getMumbleConnection() {
		return mumbleService;
	}

	Server getServerConfig() {
		return getMumbleServer();
	}

	/**
	 * The Mumble server from mumbleAddress, mumblePort and mumbleKey; a saved server with the
	 * same host, port and user name is reused so its stored id is kept.
	 */
	Server getMumbleServer() {
		String host = mumbleAddress;
		if (mumblePort == null) return null;
		int port = Integer.parseInt(mumblePort);
		String userName = AppPreferences.getCurrent().getName().getValue().trim();
		Server seed = new Server(-1L, "MumbleServer", host, port, userName, mumbleKey);
		List<Server> saved = serverStore.getServers();
		for (int i = 0, size = saved.size(); i < size; i++) {
			Server server = saved.get(i);
			if (!server.getHost().equals(seed.getHost())) continue;
			if (server.getPort() != seed.getPort()) continue;
			if (!server.getUsername().equals(seed.getUsername())) continue;
			return server;
		}
		serverStore.addServer(seed);
		return seed;
	}


	private String buildConnectionKey() {
		// Key in the form "host:port|serverName". A missing device info or server leaves that side
		// empty.
		return "" + (locationInit == null ? "" : locationInit.getHost() + ":" + locationInit.getPort())
				+ "|" + (AppPreferences.getCurrent() != null && locationInit.getServerName() != null ?
				locationInit.getServerName() : "");
	}

	void updateServiceState(boolean running) {
		setServiceRunning(running);
	}

	public Context getContext() {
		return this;
	}

	boolean isForegroundActive() {
		return hasForegroundService;
	}

	// ---- transfer queues: 'M' transfers go to the mailbox queue, all others to the outbox ----

	public FileTransferQueue getMailboxQueue() {
		return mailboxQueue;
	}

	public FileTransferQueue getOutboxQueue() {
		return fileTransferQueue;
	}

	// ---- link, login and transfer state ----

	/** 0 while the link to the server is up. */
	public int getLinkStatus() {
		return LongRunningService.isConnected() ? 0 : 1;
	}

	/** The login state; 2 once the server has accepted the login. */
	public int getAuthStatus() {
		return connectionState;
	}

	boolean isTransferBlocked() {
		return isLinkedBlocked;
	}

	public ArrayList<StateEntry> getCallQueue() {
		return getTaskList();
	}

	/** A finished upload leaves its queue, the mailbox queue for 'M' transfers, else the outbox. */
	void applyTransfer(Transfer transfer) {
		if (transfer.getMarkerKind() == 'M') {
			getMailboxQueue().finishGeneralTransfer(transfer);
		} else {
			getOutboxQueue().finishGeneralTransfer(transfer);
		}
	}

	/** The file a photo is taken into or picked from (set by the photo screen). */
	public File getPhotoFile() {
		return storageDir;
	}

	public MessageProcessor getMessageManager() {
		return getMessageProcessor();
	}

	// ---- tracks on the map layer ----

	void applyTrack(TrackFile track) {
		OpenLayerRenderer layer = getTrackLayer();
		if (layer != null && track != null) {
			layer.updateItem(track);
		}
	}

	void refreshTrack(TrackFile track) {
		applyTrack(track);
	}

	void reloadTrack(TrackFile track) {
		applyTrack(track);
	}

	void pushTrackUpdate(TrackFile track) {
		getSessionManager().updateSession(track, true);
		applyTrack(track);
	}

	// ---- session reset helpers ----

	void resetTracking() {
		tracking = false;
	}

	/** Cached JSON replies, emptied when the session is reset. */
	public HashMap<String, JSONObject> getMessageCache() {
		if (jsonCache == null) {
			jsonCache = new HashMap<String, JSONObject>();
		}
		return jsonCache;
	}

	/** Cached user profiles (JSON) by their configured code. */
	public HashMap<String, JSONObject> getProfileCache() {
		if (cachedJson == null) {
			cachedJson = new HashMap<String, JSONObject>();
		}
		return cachedJson;
	}

	void clearHistory() {
		if (history != null) {
			history.clear();
		}
	}

	// ---- nested types other classes implement ----

	/** The application-level quick-action sheet (null while none is set). */
	public interface BottomSheetController {
		void performAction(String key);
		/** The item the sheet shows. */
		Object getItem();
		void refresh();
	}

	/** Stored group settings. */
	public interface SettingsStore {
		void flush();
	}

	/** Map and tracking state flags. */
	public interface MapSettings {
		boolean isEnabled();
		boolean isRestricted();
		boolean isAirplaneMode();
		boolean isConfigured();
		boolean isReady();
		boolean isSuspended();
	}

	// ---- periodic refresh steps ----

	boolean isNavMode() {
		return getConfig().isNavAvailable();
	}

	boolean isOnlineMode() {
		return isOnline;
	}

	/** Takes the online flag from the active network. */
	void refreshNetworkState() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		setOnline(info != null && info.isConnected());
	}

	/** Lets the movement tracker check its fix. */
	void refreshLocation() {
		TrackLogger logger = movementTracker;
		if (logger != null) {
			logger.periodicCheck();
		}
	}

	void refreshProfile() {
		loadProfilePage();
	}

	// ---- state set by the sync, voice and map steps ----

	private boolean sessionActive;
	private TrackFile selectedTarget;
	private int navState;
	private long updateInterval;

	/** Records when the last sync pass ran. */
	void updateSyncState() {
		lastSyncTime = System.currentTimeMillis();
	}

	void setSessionActive(boolean active) {
		this.sessionActive = active;
	}

	void setSelectedTarget(TrackFile target) {
		this.selectedTarget = target;
	}

	void applyMode(int syncMode) {
		setMode(syncMode);
	}

	void setNavState(int state) {
		this.navState = state;
	}

	/** The refresh interval worked out from the data rate, in milliseconds. */
	void setUpdateInterval(long interval) {
		this.updateInterval = interval;
	}

	/**
	 * Works the queue of received messages while clients are connected; the thread ends, and
	 * clears itself, once none is left.
	 */
	void startListenerThread() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (LongRunningService.getClientCount() > 0) {
						processPendingItems();
						Thread.sleep(1000L);
					}
				} catch (InterruptedException e) {
					// stop
				} finally {
					listenerThread = null;
				}
			}
		}, "listener");
		listenerThread = thread;
		thread.start();
	}

	/** Sets the stream id on the tracks of that user. */
	void attachStream(UpperKey userKey, String streamId) {
		for (TrackFile track : getSessionManager().all()) {
			if (track != null && track.getUserKey() != null && track.getUserKey().getValue().equals(userKey.getValue())) {
				track.setStreamId(streamId);
			}
		}
	}

	/** The six in-call toggles: mute, receive mute and speaker, each on and off. */
	private static boolean isToggleAction(VoiceCallAction.ActionType type) {
		return type == VoiceCallAction.ActionType.MUTE
				|| type == VoiceCallAction.ActionType.UNMUTE
				|| type == VoiceCallAction.ActionType.MUTE_PTT_RECEIVE
				|| type == VoiceCallAction.ActionType.UNMUTE_PTT_RECEIVE
				|| type == VoiceCallAction.ActionType.SPEAKER_ON
				|| type == VoiceCallAction.ActionType.SPEAKER_OFF;
	}

	/** Whether the P25 service is running in this process. */
	boolean isP25Running() {
		android.app.ActivityManager manager = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		for (android.app.ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (P25Service.class.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// ---- symbols ----

	/** The icon file name of the catalog entry the map layer picks for the track. */
	String findSymbolIcon(TrackFile track) {
		OpenLayerRenderer renderer = getOpenLayerRenderer();
		SymbolCatalog.SymbolEntry entry = renderer == null ? null : renderer.findSymbol(track);
		return entry == null ? null : entry.icon;
	}

	/**
	 * The symbol code of a record, AFFILIATION-DIMENSION-MODIFIER-STRENGTH, or null without
	 * affiliation or dimension.
	 */
	public String getSymbolCode(DBRecord record) {
		if (record == null || record.getAffiliation() == null || record.getBattleDimension() == null) {
			return null;
		}
		return record.getAffiliation().name() + "-" + record.getBattleDimension() + "-"
				+ (record.getModifier() == null ? "" : record.getModifier()) + "-"
				+ (record.getKey() == null ? "" : record.getKey().name());
	}

	// ---- the voice call session, rebuilt when the call sign changes ----

	/**
	 * Installs a voice session for the current call sign in two locked phases. The first reads the
	 * credentials, and the session is built outside the lock. The second re-checks and swaps it
	 * in. The old session is shut down and the new one started after the lock is released, so
	 * neither call runs while sessionLock is held.
	 */
	private void updateVoiceSession()
	{
		final String callSign;
		final String identityKey;
		final MumbleServiceBridge listener;
		synchronized (this.sessionLock)
		{
			if (getCallSign() == null)
				callSign = "";
			else
				callSign = getCallSign().trim();
			identityKey = buildHistoryKey(callSign);
			// No rebuild when the installed session already matches this call sign
			// (case-insensitive) and history key.
			if ((this.voiceCallSession != null) && (this.currentInput.equalsIgnoreCase(callSign)) && (this.trackInputType.equals(identityKey)))
				return;
			if (this.callListener == null)
				this.callListener = new MumbleServiceBridge();
			listener = this.callListener;
		}
		// Opening history and building the session happen unlocked, so slow setup does not block
		// other holders of sessionLock.
		final CallHistoryStore historyStore = openHistory(callSign, identityKey);
		final VoiceCallSession updatedSession = createCallSession(callSign, listener, historyStore);
		VoiceCallSession inactiveSession = null;
		boolean continueConnect = false;

		// Re-check under the lock: the credentials may have changed while the session was built.
		synchronized (this.sessionLock)
		{
			final String latestCredential;
			if (getCallSign() == null)
				latestCredential = "";
			else
				latestCredential = getCallSign().trim();
			final String latestIdentityKey = buildHistoryKey(latestCredential);

			if (!latestCredential.equalsIgnoreCase(callSign) || !latestIdentityKey.equals(identityKey))
				return;
			// Another caller may have installed a matching session while this one was being built;
			// keep theirs.
			if ((this.voiceCallSession != null) && (this.currentInput.equalsIgnoreCase(callSign)) && (this.trackInputType.equals(identityKey)))
				return;
			inactiveSession = this.voiceCallSession;
			this.voiceCallSession = updatedSession;
			this.currentInput = callSign;
			this.trackInputType = identityKey;
			// The new session is always installed but only started when connectionState is exactly
			// 2.
			continueConnect = (this.connectionState == 2);
		}

		if (inactiveSession != null)
			inactiveSession.shutdown();
		if (continueConnect)
			updatedSession.startSignaling();
	}

	/**
	 * Missing userInfo or owner id gives an empty owner and type 0.
	 */
	private String buildHistoryKey(final String credential)
	{
		final String ownerId = (this.locationInit == null) || (this.locationInit.getOwnerId() == null) ? "" : this.locationInit.getOwnerId();
		return HistoryRules.buildKey(ownerId, this.locationInit == null ? 0 : this.locationInit.getUserRole().ordinal(), credential);
	}

	/**
	 * Builds a session whose sending, storage, clock, id and name lookups all go through this
	 * application. Each store callback reads callNotifier into a local once, so the null check
	 * and the call always see the same listener.
	 */
	private VoiceCallSession createCallSession(String endpointId, MumbleServiceBridge bridge, CallHistoryStore store) {
		EndpointIdStore endpointIdStore = new EndpointIdStore(this);
		VoiceCallSession session = new VoiceCallSession(
				endpointId, endpointIdStore.getOrCreateId(endpointId),
				new VoiceCallSession.EventSender() {
					@Override
					public boolean send(CallMessage message, String target) {
						// With no message processor the send reports false instead of throwing.
						MessageProcessor cm = messageProcessor;
						return cm != null && cm.sendVoiceCall(message, target);
					}
				},
				bridge,
				new VoiceCallSession.CallStore() {
					@Override
					public void saveCallRecord(VoiceCallState state) {
						VoiceCallNotifier listener = callNotifier;
						if (listener != null) {
							// The listener may hand back a replacement state, and that replacement
							// is what gets published.
							state = listener.updateCall(state);
						}
						publishCall(state);
					}

					@Override
					public void saveEvent(String endpointId, String outcome) {
						VoiceCallNotifier listener = callNotifier;
						if (listener != null) {
							listener.endCall(endpointId, mapCallStatus(outcome));
						}
					}

					@Override
					public void saveCallSnapshot(VoiceCallState state) {
						VoiceCallNotifier listener = callNotifier;
						if (listener != null) {
							listener.refreshCall(state);
						}
					}

					@Override
					public void clear() {
						VoiceCallNotifier listener = callNotifier;
						if (listener != null) {
							listener.endCurrentCall("teardown");
						}
						publishCall(null);
					}
				},
				new VoiceCallSession.Clock() {
					@Override
					public long nowMillis() {
						// Whole seconds, not milliseconds: 1,700,000,000,999 ms becomes
						// 1,700,000,000.
						return System.currentTimeMillis() / 1000L;
					}
				},
				new VoiceCallSession.SessionIdSource() {
					@Override
					public String nextId() {
						return EndpointIdStore.randomToken();
					}
				},
				new VoiceCallSession.AddressResolver() {
					@Override
					public String resolveAddress(String sidecarAddress) {
						return findUserName(sidecarAddress);
					}

					@Override
					public String lookupDisplayName(String address) {
						// Returns null for a null or blank address, missing preferences, a track
						// with no route, or a label that is blank or only repeats the address in
						// any letter case, so the caller keeps its own fallback.
						String code = address == null ? "" : address.trim();
						if (code.length() == 0 || appPreferences == null) {
							return null;
						}
						TrackFile row = appPreferences.findTrack(new UpperKey(code));
						if (row == null || row.getRoute() == null) {
							return null;
						}
						String ev = resolveTrackLabel(row, true);
						if (ev == null) {
							return null;
						}
						ev = ev.trim();
						if (ev.length() == 0 || ev.equalsIgnoreCase(code)) {
							return null;
						}
						return ev;
					}
				},
				store);
		// Every session built here asks validateInput("ptt") before acting.
		session.setGate(() -> validateInput("ptt"));
		return session;
	}

	// ---- used by the preference screen ----

	/** The main screen, which the preference screen reloads after a change. */
	public LifeRingMain getAppInterface() {
		return getMainActivity();
	}

	/** Closes the video client so the preference screen can connect it anew. */
	public void restartConnection() {
		NetworkClient client = getMediaNetworkClient();
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Points the long running service at the configured server and drops its connection. */
	public void applyEndpoint() {
		LongRunningService.setAddress(getConfig().getServerHost());
		LongRunningService.setPort(getConfig().getServerPort());
		LongRunningService.closeConnection();
	}

	/** Redraws the items on the map so changed labels show. */
	public void refreshLabels() {
		OpenLayerRenderer renderer = getOpenLayerRenderer();
		if (renderer != null) {
			renderer.refreshAllItems();
		}
	}

	// ---- flags and values the screens and services read and set ----

	private boolean hubMode;
	private boolean listenOnly;
	private boolean passthrough;
	private boolean geoDataAuthenticated;
	private boolean gpsLocked;
	private boolean broadcastMode;
	private boolean voiceControlEnabled;
	private boolean manualTransmit;
	private boolean manualTransmitStale;
	private boolean exiting;
	private boolean mapOffline;
	private boolean tileRequestBlocked;
	private boolean localTileServer;
	private boolean directDownload;
	private boolean localAudioMode;
	private boolean rangeShown;
	private boolean relayActive;
	private boolean speechEnabled;
	private boolean refreshPending;
	private boolean npanxxQuery;
	private boolean encryptionEnabled;
	private boolean mediaRestricted;
	private boolean lowBandwidth;
	private boolean drawingSuspended;
	private boolean localMode;
	private boolean bluetoothListenerActive;
	private boolean messagingDisabled;
	private boolean transferAllowed = true;
	private boolean autoSyncEnabled;
	private boolean audioRoutingFlag;
	private boolean loginFailed;
	private boolean groupsChanged;
	private boolean mapUpdating;
	private boolean refreshNeeded;
	private boolean gpsDeniedEnabled;
	private boolean hostErrorShown;
	public boolean dataChanged;
	public boolean sessionsChanged;
	public boolean softSwitches;
	private int fixState;
	private int serviceState;
	private int accuracyMeters;
	private int buttonStyle;
	private int joinState;
	private int activeTransport;
	private char networkStatus = ' ';
	private char blinkMode = ' ';
	private double mapLevel;
	private double range;
	private long maxAgeMillis;
	private long manualTransmitTime;
	private long timeOffset;
	private long lastOwnPositionTime;
	private long chatPage;
	private long transferLimit;
	private String mapUrn;
	private String mapsPath;
	private String maxTransferSize;
	private String directMaps;
	private final Set<String> knownNames = new HashSet<String>();
	private final Hashtable<Integer, String> otherSymbolSets = new Hashtable<Integer, String>();
	private final HashMap<String, JSONObject> directMapSources = new HashMap<String, JSONObject>();
	private final HashMap<String, JSONObject> directMapTypes = new HashMap<String, JSONObject>();
	private final Set<String> pendingDownloads = new HashSet<String>();
	private final LinkedList<byte[]> foregroundQueue = new LinkedList<byte[]>();
	private final LinkedList<byte[]> backgroundQueue = new LinkedList<byte[]>();
	private final ArrayList<Object> trackQueue = new ArrayList<Object>();

	public boolean isHubMode() { return hubMode; }
	public boolean isListenOnly() { return listenOnly; }
	public boolean isPassthrough() { return passthrough; }
	public boolean isGeoDataAuthenticated() { return geoDataAuthenticated; }
	public void setGeoDataAuthenticated(boolean authenticated) { geoDataAuthenticated = authenticated; }
	public boolean isGpsLocked() { return gpsLocked; }
	public boolean isBroadcastMode() { return broadcastMode; }
	public boolean isVoiceControlEnabled() { return voiceControlEnabled; }
	public boolean isManualTransmit() { return manualTransmit; }
	public void setManualTransmitStale(boolean stale) { this.manualTransmitStale = stale; }
	public boolean isExiting() { return exiting; }
	public boolean isMapOffline() { return mapOffline; }
	public boolean isTileRequestBlocked() { return tileRequestBlocked; }
	public boolean isLocalTileServer() { return localTileServer; }
	public boolean isMapDownloadActive() { return downloading; }
	public boolean isDirectDownload() { return directDownload; }
	public boolean isLocalAudioMode() { return localAudioMode; }
	public boolean isRangeShown() { return rangeShown; }
	public boolean isRelayActive() { return relayActive; }
	public boolean isSpeechEnabled() { return speechEnabled; }
	public boolean isRefreshPending() { return refreshPending; }
	public boolean needsNpanxxQuery() { return npanxxQuery; }
	public void setNpanxxQuery(boolean value) { this.npanxxQuery = value; }
	public boolean isEncryptionEnabled() { return encryptionEnabled; }
	public void setEncryptionEnabled(boolean value) { encryptionEnabled = value; }
	public boolean isMediaRestricted() { return mediaRestricted; }
	public boolean isLowBandwidth() { return lowBandwidth; }
	public boolean isDrawingSuspended() { return drawingSuspended; }
	public boolean isLocalMode() { return localMode; }
	public boolean isBluetoothListenerActive() { return bluetoothListenerActive; }
	public boolean isConnectionFailed() { return loginFailed; }
	public boolean isMessagingDisabled() { return messagingDisabled; }
	public boolean isTransferAllowed() { return transferAllowed; }
	public boolean isAutoSyncEnabled() { return autoSyncEnabled; }
	public boolean isOfflineMode() { return getConfig().isOfflineMode(); }
	public boolean isForegroundService() { return hasForegroundService; }
	public boolean isLogEnabled(AppConstants.LogLevel2 level) { return getConfig().isLogEnabled(level); }
	public boolean debugEnabled() { return debugEnabled; }
	public boolean useDeviceLocale() { return !isUkrainianLocale(); }
	/** Logged in: the long running service runs with an accepted login. */
	public boolean isLoggedIn() { return isServiceRunning(); }
	public boolean hasEncoder() { return getEncoder() != null; }
	/** Group lists may be changed by admins and commanders only. */
	public boolean canEditGroups() {
		AppConstants.UserRole role = getConfig().getUserRole();
		return role == AppConstants.UserRole.ADMIN || role == AppConstants.UserRole.COMMANDER;
	}
	public boolean canModifyGroups() { return canEditGroups(); }

	public void setAudioRoutingFlag(boolean value) { this.audioRoutingFlag = value; }
	public void setLoginFailed(boolean failed) { this.loginFailed = failed; }
	public void setGroupsChanged(boolean changed) { this.groupsChanged = changed; }
	public void setMapUpdating(boolean updating) { this.mapUpdating = updating; }
	public void setRefreshNeeded(boolean needed) { this.refreshNeeded = needed; }
	public void setGpsDeniedEnabled(boolean enabled) { this.gpsDeniedEnabled = enabled; }
	public void setHostErrorShown(boolean shown) { this.hostErrorShown = shown; }
	public void setFixState(int state) { this.fixState = state; }
	public void setServiceState(int state) { this.serviceState = state; }
	public void setAccuracyMeters(int meters) { this.accuracyMeters = meters; }
	public void setButtonStyle(int style) { this.buttonStyle = style; }
	public void setDrawStatus(int status) { setDrawingMode(status); }
	public int getNetworkState() { return getSyncMode(); }
	public int getJoinState() { return joinState; }
	public int getActiveTransport() { return activeTransport; }
	public void setNetworkStatus(char status) { this.networkStatus = status; }
	public char getBlinkMode() { return blinkMode; }
	public void setMapLevel(double level) { this.mapLevel = level; }
	public double getRange() { return range; }
	public long getMaxAgeMillis() { return maxAgeMillis; }
	public long getManualTransmitTime() { return manualTransmitTime; }
	public long getTimeOffset() { return timeOffset; }
	public void setLastOwnPositionTime(long time) { this.lastOwnPositionTime = time; }
	public long getChatPage() { return chatPage; }
	public long getTransferLimit() { return transferLimit; }
	public long getTransferBytes() { return transferredBytes; }
	public long getCurrentMillis() { return System.currentTimeMillis(); }
	public Calendar getCalendar() { return Calendar.getInstance(); }
	public long getStopTimestamp() { return endTimeMillis; }
	public int getControlPort() { return getAudioPort(); }
	public int getServerPort() { return getConfig().getServerPort(); }
	public String getServerHost() { return getConfig().getServerHost(); }
	public String getMapUrn() { return mapUrn; }
	public void setMapUrn(String urn) { this.mapUrn = urn; }
	public void setMapsPath(String path) { this.mapsPath = path; }
	public void setMaxTransferSize(String size) { this.maxTransferSize = size; }
	public void setDirectMaps(String maps) { this.directMaps = maps; }
	public String getVersionInfo() { return getAppVersionName(); }
	/** Build settings, read from their asset on first use. */
	public BuildInfo getBuildInfo() { if (buildInfo == null) buildInfo = new BuildInfo(); return buildInfo; }
	/** The device's unique id, as the setup screen shows it. */
	public String getUid() { return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); }
	/** A ground report's location is its unit name. */
	public String formatLocation(app.messages.GroundSpecific location) { return location == null ? "" : location.getName().getValue(); }
	/** The symbol catalog's camera entry supplies the CAMERA marker drawable. */
	public boolean handleWidgetEvent(SymbolCatalog.SymbolEntry entry) { return setMarkerDrawable("CAMERA", entry.icon); }
	/** The application drives the voice route once the P25 radio link is up. */
	public LifeRingApplication getRadioController() { return this; }
	public void onRadioConnected() { configureAudioRoute(); }
	public String getDefaultUserName() { return getString(R.string.app_name); }
	public Set<String> getKnownNames() { return groupNames; }
	public Hashtable<Integer, String> getOtherSymbolSets() { return otherSymbolSets; }
	public HashMap<String, JSONObject> getDirectMapSources() { return directMapSources; }
	public HashMap<String, JSONObject> getDirectMapTypes() { return directMapTypes; }
	public Set<String> getPendingDownloads() { return pendingDownloads; }
	public LinkedList<byte[]> getForegroundQueue() { return foregroundQueue; }
	public LinkedList<byte[]> getBackgroundQueue() { return backgroundQueue; }
	public ArrayList<Object> getTrackQueue() { return trackQueue; }
	public CopyOnWriteArrayList<MapMarker> getMapMarkers() { return getPendingItems(); }

	public boolean addMapMarker(MapMarker marker) {
		return addCallEntry(marker);
	}

	public void showToast(String text, int duration) {
		Toast.makeText(this, text, duration).show();
	}

	/** The bearing in whole degrees (0 to 359) of a latitude and longitude difference. */
	public int getBearing(double dLat, double dLon) {
		double degrees = Math.toDegrees(Math.atan2(dLon, dLat));
		return (int) ((degrees + 360.0) % 360.0);
	}

	// ---- names the callers use for members written under other names ----

	public void raiseAlert(AppConstants.AlertType type, boolean vibrate) {
		playSound(type, vibrate);
	}

	public String formatTimestamp(long millis, int index) {
		return formatClock(millis, index);
	}

	public String formatTimestamp(long millis) {
		return formatMessageDate(millis);
	}

	public String getRecordName(DBRecord record) {
		return describeRecord(record);
	}

	public Drawable getIconDrawable(int id, TrackFile track) {
		return resolveSymbolDrawable(id, track);
	}

	public AlertDialog getActiveDialog() {
		return getCurrentDialog();
	}

	public void restartVoice() {
		reconnectMumble();
	}

	public String getSessionIdentity() {
		return getSessionId();
	}

	public int getDatagramPort() {
		return getListenPort();
	}

	/** The camera writes into the same file the photo screen reads. */
	public File getCaptureFile() {
		return getPhotoFile();
	}

	public TextView getStatusLabel() {
		return statusLabel;
	}

	public int getTransferPort() {
		return getConfig().getTransferPort();
	}

	/** Menu commands are feature-gated like every other feature; a refusal says which feature. */
	public boolean isCommandAllowed(String command) {
		return validateInput(command);
	}

	/** The gate's feature behind a menu command; null for a command no feature gates. */
	public String getCommandKey(String action) {
		return FeatureGate.featureForButton(action);
	}

	public String getTransferHeader() {
		return AppPreferences.getHeader().getValue();
	}

	/** Own positions go out only while tracking is on. */
	public boolean shouldSendOwnPosition() {
		return AppPreferences.getInstance().isTrackingEnabled();
	}

	public void onOwnPositionSent() {
		setLastBroadcastTime(System.currentTimeMillis());
	}

	/** A failed login drops the server link. */
	public void disconnect() {
		LongRunningService.closeConnection();
	}

	/** One more tile of the running area download has arrived. */
	public void updateDownloadProgress(String tileKey) {
		onTileDownloaded(tileKey);
	}

	private ImageView compassNeedle;
	private ImageView compassDial;
	private String initialMessage;
	private String mediaUser;
	private String mediaPassword;
	private String mediaToken;

	public ImageView getCompassNeedle() {
		return compassNeedle;
	}

	public void setCompassNeedle(ImageView view) {
		this.compassNeedle = view;
	}

	public ImageView getCompassDial() {
		return compassDial;
	}

	public void setCompassDial(ImageView view) {
		this.compassDial = view;
	}

	public String getInitialMessage() {
		return initialMessage;
	}

	public void setMediaUser(String user) {
		this.mediaUser = user;
	}

	public void setMediaPassword(String password) {
		this.mediaPassword = password;
	}

	public String getMediaUser() {
		return mediaUser;
	}

	public String getMediaPassword() {
		return mediaPassword;
	}

	public void setMediaToken(String token) {
		this.mediaToken = token;
	}

	public String getSidc(TrackFile track) {
		return buildSymbolCode(track);
	}

	public String lookupName(String key) {
		return findUserName(key);
	}

	public String resolveContactName(String number) {
		return findUserName(number);
	}

	public FileTransferQueue getStatusSender() {
		return getFileTransferQueue();
	}

	/** The batch being filled for one recipient; stopLongRunningService sends and resets it. */
	public OutgoingMessage getMessageBatch() {
		return outgoingMessage;
	}

	public void handleIncomingMessage(OutgoingMessage message) {
		setCommandHandler(message);
	}

	public SessionManager callActive() {
		return getSessionManager();
	}

	/** The map layer that holds the record and track overlays. */
	public LifeRingMapController getGeoOverlay() {
		return getMapController();
	}

	public LifeRingMapController getMapManager() {
		return getMapController();
	}

	public boolean handleVoiceCallAction(VoiceCallAction action) {
		return handleCallAction(action);
	}

	public FreeTextMessageList getFreeTextMessages() {
		return getMessageSender();
	}

	// ---- what the message processor and the link service reach the application for ----
	/** Incoming server transfers that wait for their file. */
	private final ArrayList<app.messages.PendingTransfer> pendingTransfers = new ArrayList<>();
	/** Overlay files the server announced and this device asked for. */
	private final ArrayList<String> overlayFiles = new ArrayList<>();
	private String serverSetting = "";

	/** The raw packets the link service holds back while it connects; sent at login. */
	public LinkedList<byte[]> getOutboundQueue() {
		return isForegroundService() ? foregroundQueue : backgroundQueue;
	}

	private ReceiveQueue receiveQueue;

	/** Received packets on their way to the message processor. */
	public synchronized ReceiveQueue getReceiveQueue() {
		if (receiveQueue == null) {
			receiveQueue = new ReceiveQueue(getMessageQueue());
		}
		return receiveQueue;
	}

	/** In relay mode the bytes sent on the link also go to the bridged service. */
	public void relayBytes(byte[] bytes) {
		ServiceBridge.queueOutgoing(bytes, bytes.length);
	}

    /**
     * Each call starts a new thread, and recordThread points at the latest one. A timeout or any
     * other receive error ends the thread.
     */
    public void startReceiverThread() {
        try {
            if (!audioRunning) {
                audioRunning = true;
            }
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DatagramSocket socket = getAudioSocket();
                        while (audioRunning) {
                            // getData() returns the whole recordBuffer, not just getLength()
                            // bytes. The next receive overwrites it, so handlers must use the data
                            // before returning.
                            DatagramPacket packet = new DatagramPacket(recordBuffer, recordBuffer.length);
                            if (socket != null) {
                                socket.receive(packet);
                            }
                            if (getConfig().isP25Enabled()) {
                                // In radio mode the received audio goes to the codec
                                if (!radioConnection.isActive()) {
                                    radioConnection.setActive(true);
                                }
                                try {
                                    // Play errors are dropped so one bad packet does not end the
                                    // receive loop.
                                    radioConnection.send(packet.getData(), packet.getLength());
                                } catch (Exception ignored) {}
                            } else {
                                playAudio(packet.getData());
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        // A receive timeout stops and releases the audio track, but only when it
                        // is playing.
                        if (getAudioTrack() != null && getAudioTrack().getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            getAudioTrack().stop();
                            getAudioTrack().release();
                        }
                    } catch (Exception e) {
                        Logger2.error(logTag, "P25 Record error: " + e.getMessage());
                    }
                }
            }, "AudioRecorder Thread");
            recordThread.start();
        } catch (Exception ignored) {}
    }

    /**
     * Receives control and data packets. Any error in receiving ends the thread.
     */
    public void startControlThread() {
        try {
            if (!audioRunning) {
                audioRunning = true;
            }
            dataThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (audioRunning) {
                        try {
                            DatagramSocket socket = getControlSocket();
                            DatagramPacket packet = new DatagramPacket(streamBuffer, streamBuffer.length);
                            if (socket != null) {
                                socket.receive(packet);
                            }
                            byte[] data = packet.getData();
                            // Empty packets are skipped.
                            if (data == null || data.length <= 0) {
                                continue;
                            }
                            // trim() also strips trailing NUL bytes, because they are below
                            // U+0020, so the unused buffer tail does not affect the prefix test.
                            String text = new String(data).trim();
                            // Anything but a stop request is passed on while the data link is active
                            if (!getConfig().isDatagramMode() || !text.startsWith("STOP_VOICE")) {
                                if (getConfig().isDatagramMode()) {
                                    LongRunningService.sendData(data);
                                }
                                continue;
                            }
                        } catch (Exception e) {
                            return;
                        }
                        // STOP_VOICE stops the codec only if it is active. Toast failures are
                        // swallowed so the loop keeps running.
                        try {
                            if (radioConnection.isActive()) {
                                radioConnection.stop();
                            }
                        } catch (Exception e) {
                            try {
                                Toast.makeText(LifeRingApplication.this, "Exception Stop Voice: " + e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            } catch (Exception ignored) {}
                        }
                        try {
                            Toast.makeText(LifeRingApplication.this, "Stop Voice", Toast.LENGTH_SHORT).show();
                        } catch (Exception ignored) {}
                    }
                }
            }, "Data Thread");
            dataThread.start();
        } catch (Exception ignored) {}
    }

    /**
     * radioHost is read from the config only while it is null, so later config changes are not
     * picked up once it is set.
     */
    public void startControlSender() {
        try {
            if (radioHost == null) {
                radioHost = getConfig().getRadioHost();
            }
            if (!audioRunning) {
                audioRunning = true;
            }
            sendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (audioRunning) {
                        try {
                            // Sending starts only with a non-empty host. A host that cannot be
                            // resolved ends the thread.
                            if (radioHost != null && radioHost.length() > 0) {
                                DatagramSocket socket = new DatagramSocket();
                                InetAddress address = InetAddress.getByName(radioHost);
                                int port = getAudioPort();
                                // Forward whatever the codec produces to the radio host
                                while (audioRunning) {
                                    try {
                                        // Positive-length codec output goes to the service and to
                                        // the radio host by UDP. Only the first length bytes are
                                        // sent by UDP.
                                        if (radioConnection != null && radioConnection.isConnected()) {
                                            try {
                                                int length = radioConnection.receive(packetBuffer);
                                                if (length > 0) {
                                                    Logger2.info(logTag, "P25 msg = " + new String(packetBuffer)
                                                            + " length = " + length);
                                                    LongRunningService.sendData(packetBuffer);
                                                    socket.send(new DatagramPacket(packetBuffer, length, address, port));
                                                    continue;
                                                }
                                                Logger2.info(logTag, "P25 no msg...going to sleep for a second");
                                                // With no output the thread waits a second before
                                                // polling the codec again.
                                                Thread.sleep(1000L);
                                            } catch (Exception ignored) {}
                                        }
                                    } catch (Exception e) {
                                        Logger2.error(logTag, "P25 Record error: " + e.getMessage());
                                        break;
                                    }
                                }
                            }
                            continue;
                        } catch (Exception ignored) {}
                        return;
                    }
                }
            }, "Data Thread");
            sendThread.start();
        } catch (Exception ignored) {}
    }

	public ArrayList<app.messages.PendingTransfer> getPendingTransfers() {
		return pendingTransfers;
	}

	public ArrayList<String> getOverlayFiles() {
		return overlayFiles;
	}

	/** The log of packets received ('R') and sent ('X'). */
	public DxLog getDxLog() {
		return dxLog;
	}

	/** Tracked messages, kept and resent until they are acknowledged. */
	public AcknowledgePool getOutbox() {
		return acknowledgePool;
	}

	/** A hub keeps its unacknowledged messages over a lost link and flushes them at login. */
	public boolean keepAcknowledgePool() {
		return isHubMode();
	}

	/** Drawing segments received from other devices. */
	public DrawingSegmentQueue getDrawingStore() {
		return drawingQueue;
	}

	/** Records whose attachment is still being transferred, by file name. */
	public Hashtable<String, DBRecord> getPendingAttachments() {
		return pendingAttachments;
	}

	/** A short beep once a message has gone out. */
	public void playSendTone() {
		final android.media.ToneGenerator tone = new android.media.ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
		tone.startTone(android.media.ToneGenerator.TONE_PROP_ACK, 150);
		mainHandler.postDelayed(tone::release, 300);
	}

	/** The own status character sent with the position: 'E' while an emergency or distress is on. */
	public char getDeviceStatus() {
		statusReporter.updateEmergencyStatus();
		return statusReporter.getEmergencyStatus();
	}

	/** Drawings sent from this device carry the own track's drawing index. */
	public int getDrawingLayer() {
		TrackFile own = SessionManager.getOwnTrack();
		return own != null ? own.getDrawingIndex() : 0;
	}

	public void showChatNotification(String sender, String text) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			String id = getPackageName() + ".chat";
			manager.createNotificationChannel(new NotificationChannel(id, "Chat", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, id);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(com.lornevex.android.apps.lifering.groupdistress.R.drawable.icon)
				.setContentTitle(sender)
				.setContentText(text)
				.setAutoCancel(true);
		Intent open = new Intent(this, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setContentIntent(android.app.PendingIntent.getActivity(this, 0, open, android.app.PendingIntent.FLAG_IMMUTABLE));
		manager.notify(1, builder.build());
	}

	/** A stored, answered or new alert sounds; a cancel stays quiet. */
	public void notifyAlert(AlertEntry alert) {
		if (alert != null && !"CANCEL".equals(alert.getAction().toUpperCase().trim())) {
			raiseAlert(AppConstants.AlertType.ALERT, true);
		}
	}

	/** The conference page of the server; the caller appends the own address. */
	public String getConferenceUrl() {
		String host = getConfig().getServerHost() != null && getConfig().getServerHost().length() > 0 ? getConfig().getServerHost() : "127.0.0.1";
		return "https://" + host + "/conference/";
	}

	public void onAuthenticated() {
		setLoginFailed(false);
		setServiceRunning(true);
	}

	public void reportMediaFailure(String fileName, char mediaCode, int trackNumber) {
		getDataManager().logEvent('N', tag, String.format("Media transfer %c of %s for track %d failed",
				mediaCode, fileName, trackNumber), UserLog.DEFAULT_LEVEL);
	}

	/** The voice server client, made from the voice settings the key management message set. */
	public LoudtalksClient getLoudtalks() {
		if (loudtalksClient == null) {
			loudtalksClient = new LoudtalksClient(voiceServer, "", "", voiceKey);
		}
		return loudtalksClient;
	}

	/** Media go through the media server when video is wanted and media are not disabled. */
	public boolean usesMediaServer() {
		return getSettings().isVideoEnabled() && !getSettings().isMediaDisabled();
	}

	/** The media library's socket client becomes the application's media client. */
	public void prepareMediaClient() {
		if (AgisMediaClientLibrary.getInstance() == null) {
			startMediaLibrary();
		}
		if (AgisMediaClientLibrary.getInstance() != null) {
			networkClient = AgisMediaClientLibrary.getInstance().getNetworkClient();
		}
	}

	public void setServerSetting(String value) {
		this.serverSetting = value;
		// the stream server's URL, read as the base of its broadcasts REST calls
		this.baseUrl = value;
		this.streamServer = value;
	}

	public void setAccessToken(String token) {
		this.currentToken = token;
	}

	/** The public service moves its files through the file transfer service. */
	public void initPublicService() {
		if ((FileTransferService.getInstance() == null) || (!FileTransferService.getInstance().isActive())) {
			startFileTransferService();
		}
	}

	public void clearCredentials() {
		this.currentToken = null;
		this.sessionToken = null;
		this.mediaToken = null;
	}

	public void resetLogin() {
		setServiceRunning(false);
	}

	public void loadOverlay(String name) {
		if (getWebMap() != null) {
			getWebMap().toggleTgOverlay(name, true);
		}
	}

	// ---- what the app's messages and stores reach the application for ----
	/** The last drawing sequence seen from each sender. */
	private final Hashtable<String, Long> senderSequences = new Hashtable<>();

	/** The current track's call state is an emergency. */
	public boolean isEmergencyActive() {
		TrackFile current = SessionManager.getCurrent();
		return current != null && current.getStatistics() != null && current.getStatistics().getCallState() != null
				&& current.getStatistics().getCallState().isEmergencyActive();
	}

	public boolean isDistressActive() {
		return distressActive;
	}

	/** A linked handset is attached; it keeps its own phone number. */
	public boolean isLinked() {
		return isLinked;
	}

	public void registerSender(UpperKey sender, long sequence) {
		if (sender != null && sender.getValue() != null) {
			senderSequences.put(sender.getValue(), sequence);
		}
	}

	/** A new record number: 16 random bytes as 32 hex digits, the form records carry on the wire. */
	public String nextRecordNumber() {
		java.util.UUID id = java.util.UUID.randomUUID();
		return toHex(ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array());
	}

	/** A new alert: a TALERT command with a fresh envelope. */
	public app.protocol.message.CommandMessage createAlert() {
		app.protocol.message.CommandMessage alert = new app.protocol.message.CommandMessage();
		alert.setHeader(getMessageProcessor().buildEnvelope(getSettings().isPublicHeader()));
		alert.setCaller("TALERT");
		return alert;
	}

	/** The own address saved in the preferences; the settings fall back to it. */
	public String getSavedAddress() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("saved_address", "");
	}

	public UpperKey getSavedAddressKey() {
		String saved = getSavedAddress();
		return saved.length() > 0 ? new UpperKey(saved) : null;
	}

	/** A position report from the bridged device counts as a GPS fix of this device. */
	public void handlePosition(app.gps.GpsFix fix, boolean send) {
		if (getMovementTracker() == null) {
			return;
		}
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(fix.getLatitude());
		location.setLongitude(fix.getLongitude());
		location.setBearing(fix.getHeading());
		location.setTime(fix.getTimeMillis());
		getMovementTracker().applyFix(location, send);
	}

	public Whiteboard.DrawingState getDrawingMode() {
		return drawingState;
	}

	/** Menu commands are unlocked by the same feature gate as everything else. */
	public boolean isUnlocked(String command) {
		return isFeatureAvailable(command);
	}

	public String getTrackDisplayName(TrackFile track, boolean showLabel) {
		return resolveTrackLabel(track, showLabel);
	}

	/** A fixed point's display name: its identity and type codes (by ordinal), then its key when set. */
	public String buildLabel(int identity, int trackType, String key) {
		// The code tables are shorter than the enums; a later ordinal shows as "UNSET".
		String label = (identity < AppConstants.identityCodes.length ? AppConstants.identityCodes[identity] : "UNSET")
				+ " " + (trackType < AppConstants.typeCodes.length ? AppConstants.typeCodes[trackType] : "UNSET");
		return key != null && key.trim().length() > 0 ? label + " " + key.trim() : label;
	}

	public void refreshOverlays() {
		refreshOverlay();
	}

	public String getLocalUserName() {
		return getUserName();
	}

	public void releaseMap() {
		releaseMapResources();
	}

	public void onMapLoaded() {
		setMapReady(true);
	}

	public CopyOnWriteArrayList<MapMarker> filterMarkers(CopyOnWriteArrayList<MapMarker> markers, boolean forward) {
		return sortMarkers(markers, forward);
	}

	public CopyOnWriteArrayList<MapMarker> filterMarkerHistory(CopyOnWriteArrayList<MapMarker> markers, boolean forward) {
		return sortMarkers(markers, forward);
	}

	/** The raw bytes LongRunningService held back (queueOutboundBytes); MessageProcessor sends them on each echo reply. */
	public LinkedList<byte[]> getInboundQueue() {
		return getOutboundQueue();
	}

	/** The own id the call history compares entries with. */
	public String getVoiceCallContext() {
		return currentCallSign();
	}

	/** The own id that call records list the user under. */
	public String getOwnNumber() {
		return getVoiceCallContext();
	}

	/** The call screen's view while the call screen is open, else null. */
	public View getCallView() {
		VoiceCallActivity activity = voiceCallActivity;
		return activity == null ? null : activity.getWindow().getDecorView();
	}

	/** Set while an alert screen is showing. */
	public void setAlertActive(AppConstants.AlertType type, boolean active) {
		this.alarmActive = active;
	}

	/** Channels are the names kept in linkByText. */
	public boolean isKnownChannel(String name) {
		return name != null && linkByText.containsKey(name);
	}

	public void removeChannelEntry(String name) {
		if (name != null) {
			linkByText.remove(name);
		}
	}

	public String lookupDisplayName(String key) {
		return findUserName(key);
	}

	/** The gate's feature behind a quick action; null for an action no feature gates. */
	public String getAccessKey(String actionKey) {
		return getCommandKey(actionKey);
	}

	public boolean hasAccess(String featureKey) {
		return isFeatureAvailable(featureKey);
	}

	public boolean checkAccess(String featureKey) {
		return isFeatureAvailable(featureKey);
	}

	/** Whether a voice call to that id can be started now. */
	public boolean isCallable(String id) {
		VoiceCallSession session = getVoiceCallSession();
		return session != null && session.isValidRemote(id);
	}

	/** The bearer token without stream claims (createToken mode 2); empty without a signing secret. */
	public String buildAuthorization(String streamId, int mode) {
		return createToken(streamId, mode);
	}

	public String buildAuthHeader(String streamId, int mode) {
		return createToken(streamId, mode);
	}

	public String getAuthorization() {
		return createToken(null, 2);
	}

	public String getAuthHeader() {
		return createToken(null, 2);
	}

	public ArrayList<app.protocol.message.GraphicsMessage> parseMessages(byte[] data) {
		return parseGraphicsRecords(data);
	}

	public String getFileType(String fileName) {
		return getFileExtension(fileName);
	}

	public int getWhiteboardType() {
		return getDrawingShape();
	}

	/** The handset name the distress screen settles on at first start. */
	public void setUserSettings(TruncatedText2 name) {
		setIoHandler(name);
	}

	public AppPreferences.Account getCurrentUserRecord() {
		return AppPreferences.getInstance().getAccount();
	}

	// ---- end of caller members ----

	private final class MumbleServiceBridge implements VoiceCallSession.MediaEngine {
		private final Object lock = new Object();
		private AgisMumbleService service;

			/** The voice server the call's media runs on (HELLO carries it). */
			@Override
			public String getSessionId() {
				AgisMumbleService svc = currentService();
				return svc == null ? "" : svc.getTargetAddress();
			}

			/**
			 * Swaps the bound service under the lock, comparing by identity. Rebinding the same
			 * instance returns early, so a live service is never silenced by mistake. The replaced
			 * service is told to stop talking after the lock is released, so that call cannot run
			 * while other threads wait on the lock.
			 */
			void bindService2(AgisMumbleService service) {
			AgisMumbleService previous;
			synchronized (lock) {
				if (this.service == service) {
					return; // Same service, nothing to do
				}
				previous = this.service;
				this.service = service;
			}
			// Silence the replaced service.
			if (previous != null) {
				previous.setTalkingState(false);
			}
		}

			@Override
			public void setParticipants(List<VoiceCallState.Participant> members) {
				AgisMumbleService svc = currentService();
				if (svc != null) {
					svc.updateCallPeers(members);
				}
			}

			/** The session stops the call's media: with true at the call's end (receivers too), with false on a failure. */
			@Override
			public void setActive(boolean stopReceivers) {
				AgisMumbleService svc = currentService();
				if (svc != null) {
					svc.stopCallMedia(stopReceivers);
				}
			}

			/** The own voice session: HELLO carries it and HELLO_ACK echoes it. */
			@Override
			public int getGeneration() {
				AgisMumbleService svc = currentService();
				return svc == null ? 0 : svc.getSessionUserId();
			}

			@Override
			public VoiceCallSession.MediaResult applyParticipants(List<VoiceCallState.Participant> participants) {
				// With no bound service, move, mute and deafen all return DEFERRED rather than
				// failing. getSessionId returns "", getGeneration returns 0, isReady returns
				// false, and member and talking updates are dropped.
				AgisMumbleService svc = currentService();
				return svc == null ? VoiceCallSession.MediaResult.DEFERRED : svc.startCallMedia(participants);
			}

			@Override
			public VoiceCallSession.MediaResult setMuted(boolean muted) {
				AgisMumbleService svc = currentService();
				return svc == null ? VoiceCallSession.MediaResult.DEFERRED : svc.confirmCapture(muted);
			}

			@Override
			public VoiceCallSession.MediaResult setPttReceiveMuted(boolean deafened) {
				AgisMumbleService svc = currentService();
				return svc == null ? VoiceCallSession.MediaResult.DEFERRED : svc.setCaptureDeferred(deafened);
			}

			@Override
			public boolean isReady() {
				AgisMumbleService svc = currentService();
				return svc != null && svc.isVoiceConnected();
			}

			/**
			 * Every delegate reads the service once through here and then works on that local. The
			 * service can be swapped between two calls, but never in the middle of one.
			 */
			private AgisMumbleService currentService() {
				synchronized (lock) {
					return service;
				}
			}



	}

	/** Keeps the options last reported by a screen (bar-separated) in the preferences. */
	public void storeSelection(String selection) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("last_selection", selection).apply();
	}

	// ---- timer, P25 link and readout page steps ----

	void onTimerTick() {
		updateTimers();
		checkTimers();
		sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_CHECK_REFRESH"));
	}

	/** The timed states are the markers' expiry states. */
	void updateTimers() {
		updateExpiryStates();
	}

	/** Queued calls are checked on every timer pass. */
	void checkTimers() {
		checkCallState();
	}

    public void restartAudio() {
        try {
            // The message connection is cycled only while audio is running. Any error during the
            // disconnect or the reconnect is ignored.
            if (isAudioRunning()) {
                radioConnection.disconnect();
                radioConnection.connectAsync();
            }
        } catch (Exception ex) {
        }
    }

	/** Radio audio runs through the P25 service and its link. */
	boolean isAudioRunning() {
		return isP25Running();
	}

    public void selectFirstTab() {
        selectTab(1);
    }

	/** Opens readout page {@code page}, as a tap on that page's READOUT_SCREEN button does. */
	public void selectTab(int page) {
		CommandTable.currentPage = page;
		Intent i = new Intent("com.lornevex.android.private.ACTION_BUTTON_PRESS");
		i.putExtra("proc", "READOUT_SCREEN");
		i.putExtra("tag", page);
		sendBroadcast(i);
	}

	// ---- file transfers to the server ----

	public Boolean queueFileTransfer(String filePath,
			String targetId, String callSign, char priority,
			int port, String caption) {

		File file = new File(filePath);
		if (file.isDirectory()) return false;

		FileTransferMessage request = new FileTransferMessage();
		request.addReceivingUnit(new UpperKey(targetId));
	    // For a missing file, length() and lastModified() return 0, so such a request is still
	    // built with size 0.
	    request.setSizeBytes(file.length());
	    request.setStartTime(file.lastModified());
	    request.setTransferType('P');
		request.setTotalSize(port);
	    request.setOrigin(getInstance().getConfig().getOwnAddress());
		request.setPriority(priority);

		Transfer transfer=new Transfer();
		transfer.setKind(Kind.PRIMARY);
		transfer.setHeader(new ShortText(callSign));
		// The profile subfolder is used only for priority 'P' with a non-negative port.
		if(priority == 'P' && port>=0)
			transfer.setDescriptor(new BoundedName(getTransferHeader()+"\\\\profile"));
		else
			transfer.setDescriptor(new BoundedName(getTransferHeader()));
		transfer.setTrailer(new ShortText(targetId));
		transfer.setDescription(caption);
		transfer.setMarkerKind(priority);
		transfer.setMarkerIndex(port);
		transfer.setMarkerSuffix('P');
		transfer.setSize(file.length());
		transfer.setDate(new Date(file.lastModified()));
		// The uploader reads the file from title + "/" + checksum.
		transfer.setTitle(file.getParent());
		transfer.setChecksum(file.getName());
		// The session entry is recorded only when the transfer is accepted. A null session list
		// still returns true.
		if (getInstance().getFileTransferQueue().addTransfer(transfer)) {
			SessionEntry entry = new SessionEntry(request.getUuid(), request, true);
			ArrayList<SessionEntry> transferList = getInstance().getReceivedMessages();
			if (transferList != null)
				transferList.add(entry);				

		    return true;
		}
	    
		return false;		
	}

    public void handleTransferUpdate(Transfer transfer) {
        if (transfer == null) {
            return;
        }

        ArrayList<SessionEntry> transfers = getReceivedMessages();

        if (transfers == null) {
            return;
        }

        int size = transfers.size();

        if (size <= 0) {
            return;
        }

        Packet packet;
        int i = 0;
        while (i < size) {
            // Each entry is guarded on its own, so a failure on one entry does not stop the scan
            // of the rest.
            try {
                SessionEntry aTransfer = transfers.get(i);

                if (aTransfer != null) {

                    FileTransferMessage fileMessage = aTransfer.getMessage();

                    // An entry matches only when both the session id and the file name are equal
                    // to the transfer's, ignoring case and surrounding spaces.
                    if (fileMessage != null && aTransfer.getSessionId().toLowerCase().trim().equals(transfer.getHeader().getValue().toLowerCase().trim()) &&
                            fileMessage.getFileName().toLowerCase().trim().equals(transfer.getChecksum().toLowerCase().trim())) {
                        // Transfer type 80 is the char 'P', which the media send sets. A total
                        // size of -1 is likewise the value set there before any id is assigned.
                        // Together they mark a message that has been queued but not yet filed.
                        if (fileMessage.getMediaType() == AppConstants.MediaType.PHOTO) {
                            if (transfer.getKind() == Kind.GENERAL && fileMessage.getTransferType() == 80) {
                                if (fileMessage.getTotalSize() == -1) {

                                    packet = new Packet(0, fileMessage);

                                    getMessageProcessor().handleFileTransfer(packet, MessageProtocol.MsgType.MSG_PHOTO_MESSAGE);
                                }

                            } else if ((transfer.getKind() == Kind.PRIMARY) && (fileMessage.getTransferType() == 80)) {
                                // For a primary transfer, only a trailer containing "SRVRXFR" on a
                                // server-side entry moves the entry into the session set.
                                if ((transfer.getTrailer().getValue().contains("SRVRXFR")) && (aTransfer.isServerTransfer())) {
                                    if (fileMessage.getTotalSize() == -1) {
                                        AppPreferences.getOwnTrack();
                                    } else {
                                        getAppPreferences().clearTransfer(fileMessage.getFileName(), fileMessage.getTotalSize());
                                    }

                                    getActiveSet().add(aTransfer);
                                }
                            }
                        } else if (fileMessage.getMediaType() == AppConstants.MediaType.VIDEO) {

                            if (((transfer.getKind() == Kind.GENERAL) && (fileMessage.getTransferType() == 80)) &&
                                    (fileMessage.getTotalSize() == -1)) {
                                packet = new Packet(0, fileMessage);
                                getMessageProcessor().handleFileTransfer(packet, MessageProtocol.MsgType.MSG_VIDEO_MESSAGE);
                            }

                        } else if (fileMessage.getMediaType() == AppConstants.MediaType.AUDIO) {

                            if (((transfer.getKind() == Kind.GENERAL) && (fileMessage.getTransferType() == 80)) &&
                                    (fileMessage.getTotalSize() == -1)) {
                                packet = new Packet(0, fileMessage);
                                getMessageProcessor().handleFileTransfer(packet, MessageProtocol.MsgType.MSG_AUDIO_MESSAGE);
                            }

                        } else if (fileMessage.getMediaType() == AppConstants.MediaType.GENERAL) {

                            if (((transfer.getKind() == Kind.GENERAL) && (fileMessage.getTransferType() == 80)) &&
                                    (fileMessage.getTotalSize() == -1)) {
                                packet = new Packet(0, fileMessage);
                                getMessageProcessor().handleFileTransfer(packet, MessageProtocol.MsgType.MSG_GENERAL_MESSAGE);
                            }
                        }

                        // Only the first matching entry is removed, whether or not anything was
                        // filed. The loop stops right after the removal, so the shifted indices are
                        // never read.
                        transfers.remove(i);
                        break;
                    }
                }
            } catch (Exception ex) {

            }

            ++i;
        }

        return;
    }

    public void sendTransfer(String path, String name, long size, char mediaType, int type) {
        // Every transfer sent this way carries the "SRVRXFR" tag.
        sendTransferWithTag(path, name, size, mediaType, type, "SRVRXFR");
    }

    public void sendFilePath(FilePath path, char mode, int type) {

        sendTransfer(path.getPath(), path.getName(), path.getSize(), mode, type);
    }

	/**
	 * Queues the file at path for upload to the server; the trailer carries the tag, the marker
	 * the media type and type.
	 */
	public void sendTransferWithTag(String path, String name, long size, char mediaType, int type, String tag) {
		Transfer xfer = new Transfer();
		xfer.setKind(Kind.PRIMARY);
		xfer.setHeader(new ShortText(getUserName()));
		xfer.setDescriptor(new BoundedName(getUserName()));
		// The uploader reads the file from title + "/" + checksum.
		xfer.setTitle(FilePath.parentDirOf(path));
		xfer.setChecksum(name);
		xfer.setTrailer(new ShortText(tag));
		xfer.setMarkerKind(mediaType);
		xfer.setMarkerIndex(type);
		xfer.setMarkerSuffix('P');
		xfer.setSize(size);
		xfer.setDate(new Date(new File(path).lastModified()));
		getFileTransferQueue().addTransfer(xfer);
	}

	// ---- presence: the push-to-talk service's contacts ----

  private PresenceState presenceState = new PresenceState();
  private ContactBook contactBook = new ContactBook();

  public PresenceState getPresence() {
    return presenceState;
  }

  public ContactBook getContactSource() {
    return contactBook;
  }

  public void refreshContacts() {
    try {
      // The list is cleared before anything else, so every early return below leaves it empty.
      this.availableContacts.clear();
      PresenceStatus status = getPresence().getStatus();
      // While busy or solo, users are marked against an empty list, and contact statuses are not
      // checked.
      if ((status != null) && ((status == PresenceStatus.BUSY) || (status == PresenceStatus.SOLO))) {
        markMatchingUsers(this.availableContacts);
        return;
      }

      ContactList contacts = getContactSource().getContacts();
      // With no contacts and no sign-in, the method returns without marking anyone.
      if ((contacts.size() == 0) && !getPresence().isSignedIn()) {
        getUserLog().logEntryToLevel('N', this.logTag, "No contacts, want to resignin", UserLog.LEVEL_ONE);
        return;
      }

      for (int i = 0; i < contacts.size(); i++) {
        Contact contact = contacts.get(i);
        if (contact.getStatus() == ContactStatus.AVAILABLE) {
          this.availableContacts.add(contact.getName());
          if (getConfig().isLogLevelEnabled(AppConstants.LogLevel2.VERBOSE)) {
            Log.i(this.className, "Contact Available: " + contact.getName());
          }
          getUserLog().logEntryToLevel('N', this.logTag, "Contact Available: " + contact.getName(), UserLog.LEVEL_ONE);
        }
        else {
          if (getConfig().isLogLevelEnabled(AppConstants.LogLevel2.VERBOSE)) {
            Log.i(this.className, "Contact Not Available: " + contact.getName());
          }
          getUserLog().logEntryToLevel('N', this.logTag, "Contact Not Available: " + contact.getName(), UserLog.LEVEL_ONE);
        }
      }

      // The current user is added after the contact pass, so the self entry is always last.
      if (getPresence().isSelfListed()) {
        this.availableContacts.add(AppPreferences.getInstance().getCurrentUser().getName().getValue());
      }

      // When no one is available, markMatchingUsers is not called, and earlier marks stay as they
      // were.
      if ((this.availableContacts != null) && (this.availableContacts.size() > 0)) {
        markMatchingUsers(this.availableContacts);
      }
    }
    catch (Exception e) {
    }
  }

    void updateMapState() {
        updateStatus();
        updateTracks();
        updateOverlays();
        updateContacts();
        Intent intent = new Intent("com.lornevex.android.private.ACTION_TIMER_CHECK_MAPVIEW");
        sendBroadcast(intent);
        refreshTimers();

        if (getInstance().getConfig().isStreaming()) {
            restartStream();
        }
    }

	void updateOverlays() {
		refreshOverlays();
	}

	/** The contacts on the map are the presence contacts that are available. */
	void updateContacts() {
		refreshContacts();
	}

	void refreshTimers() {
		refreshNavbarTimer();
	}

	/** The streams on the map are the group streams, re-read from the media model. */
	void restartStream() {
		refreshGroupStreams();
	}

	// ---- satellite text channel and speech grammar ----

	public SatelliteClient satelliteClient;

	private void initMapController() {
		try {
			satelliteClient = new SatelliteClient(this);
			satelliteClient.setListener(new SatelliteClient.Listener() {
				@Override
				public void onMessage(String message, int messageCount) {
					try {
						sendBroadcast(buildCommandIntent(message));
					} catch (Exception ignore) {

					}
					// One message per connection: the client disconnects after broadcasting it,
					// even if building the intent failed.
					satelliteClient.disconnect();
				}

				@Override
				public void onError(int errorCode, String message) {
					Logger2.info("LR_APP", "***** Error msg = " + message + " error number - " + errorCode);
				}
			});
		} catch (Exception ignore) {

		}
	}

    public GrammarClient grammarClient;

    public void sendToGrammar(String text) {
        if (isGrammarEnabled()) {
            if (grammarClient == null) {
                initGrammar();
            }
            grammarClient.addInput(text);
            Logger2.info("LR_APP", "****** Msg sent to grammar " + text);
            grammarClient.process();
        }
    }

	/** Spoken commands go through the grammar while voice control is on. */
	boolean isGrammarEnabled() {
		return isVoiceControlEnabled();
	}

	private void initGrammar() {
		grammarClient = new GrammarClient();
	}

	// ---- own identity; the position manager is the session manager, which holds the own track ----

    private SessionManager positionManager;

    public SessionManager getPositionManager() {
        SessionManager current = positionManager;
        if (current == null) {
            current = SessionManager.getInstance();
            positionManager = current;
        }
        return current;
    }

    public String getLocationText() {
        return formatLocation(SessionManager.getOwnTrack().getLongitude(), SessionManager.getOwnTrack().getLatitude());
    }

	/** A position as "latitude, longitude" in degrees, to five places. */
	public String formatLocation(double longitude, double latitude) {
		return String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
	}

    public void applyIdentity() {
        if (!getPhoneNumber().equals(getConfig().getPhoneSetting().getNumber())) {
            applyPhoneNumber(getConfig().getPhoneSetting());
        } else {
            if (getUserName().equals(getConfig().getNameSetting().getName())) {
                return;
            }
            applyName(getConfig().getNameSetting());
        }
        getPositionManager().requestTracks(new UpperKey("*"));
    }

    public void resetIdentity() {
        if (isLocked()) {
            applyIdentity();
            return;
        }
        boolean result = false;
        Logger2.debug(logTag,
                String.format("%s - resetIdentity() - gotServer [%b] - isRunning [%b] - app.phoneNumber [%s] - app.name [%s] - locinit.phoneNumber [%s] - locinit.name [%s] [%b %b]",
                tag, hasServer(), LongRunningService.isRunning(), getPhoneNumber(), getUserName(),
                getConfig().getPhoneSetting().getNumber(), getConfig().getNameSetting().getName(),
                getPhoneNumber().equals(getConfig().getPhoneSetting().getNumber()),
                getUserName().equals(getConfig().getNameSetting().getName())));

        // If the active phone number does not match the one stored in the config, update it.
        if (!getPhoneNumber().equals(getConfig().getPhoneSetting().getNumber())) {
            applyPhoneNumber(getConfig().getPhoneSetting());
            result = true;
        }
        // A name change is also given to the own track and flagged in nameChanged.
        if (!getUserName().equals(getConfig().getNameSetting().getName())) {
            applyName(getConfig().getNameSetting());
            SessionManager.getInstance().setSessionName(getUserName());
            nameChanged = true;
            result = true;
        }
        // The call session is restarted only when something changed and the connection is up.
        if (result && getMessageProcessor().isConnected()) {
            restartCallSession();
        }
    }

	/** The phone number the app runs under; the config's number is applied by applyIdentity. */
	private String phoneNumber = "";

	public String getPhoneNumber() {
		return phoneNumber;
	}

	void applyPhoneNumber(UpperKey phone) {
		phoneNumber = phone.getNumber();
	}

	void applyName(TruncatedText2 name) {
		setUserName(name.getName());
	}

	/** A new identity takes a fresh server session. */
	void restartCallSession() {
		resetSession();
	}

	// ---- getters on the objects that hold that state here ----

    public ReportStore getBookmarks() {
        return reportStore;
    }

    public HomeState getHomeState() {
        return homeState;
    }

    /** The link service's queues of held-back packets: foreground first, background second. */
    public LinkedList<byte[]> getPrimaryQueue() {
        return foregroundQueue;
    }

    public LinkedList<byte[]> getSecondaryQueue() {
        return backgroundQueue;
    }

    /** The message keys are held by the crypto manager. */
    public CryptoManager getKeyRing() {
        return cryptoManager;
    }

    public AppPreferences.Account getProfile() {
        return AppPreferences.getInstance().getProfile();
    }

    /** The push-to-talk channels are the groups of the group book. */
    public GroupBook getChannelDirectory() {
        return getGroupBook();
    }

	/** The movement tracker records the own track; no other service runs here to be stopped. */
    public void stopServices() {
        if (servicesStarted) {
            TrackLogger recorder = getMovementTracker();
            if (recorder != null) {
                recorder.stop();
            }
        }
        try {
            getConfig().save();
        } catch (Exception ignored) {}
    }

	// ---- the push-to-talk button: cycles the channels, or the whiteboard shapes while drawing ----

	/** Drawing states (setDrawingMode codes) of the shapes 0 free-hand, 1 line, 2 circle and 3 rectangle. */
	private static final int[] SHAPE_DRAWING_MODES = {1, 4, 3, 2};

  public void onPttPressed() {
    AgisMumbleService service = this.mumbleService;
    // A press while the service is transmitting only flushes audio. The channel is not changed and
    // no state is sent.
    if (service != null && service.isTalking()) {
      flushAudioBuffer();
      return;
    }

    // State 'X' is sent before the channel changes and state 'A' after it. In whiteboard mode only
    // 'X' is sent.
    getMessageProcessor().requestPttGroup('X', isPttEnabled());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getCurrentActivity());

    if (Whiteboard.drawingTool != Whiteboard.DrawingTool.drawing_wboard) {
      if (isPttDisabled()) {
        Toast.makeText(getCurrentActivity(), R.string.ptt_channels_disabled, Toast.LENGTH_SHORT).show();
        flushAudioBuffer();
        return;
      }
      String currentChannel = prefs.getString("ptt_group", getInstance().getDefaultPttGroup());

      GroupBook groups = getGroupBook();

      if (!currentChannel.equals("")) {
        // The primary group takes part in cycling only when it exists and has more than one
        // member.
        boolean isTrackable = (AppPreferences.getInstance().getAccount().getPrimaryGroup() != null) && (AppPreferences.getInstance().getAccount().getPrimaryGroup().getSize() > 1);
        // Pressing while on the primary group clears the channel instead of moving on.
        if (isTrackable && currentChannel.equals(AppPreferences.getInstance().getAccount().getPrimaryGroup().getKey())) {
          callButton.setText(getString(R.string.no_ptt));
          floatingButton.setEnabled(false);
          prefs.edit().putString("ptt_group", "").commit();
        }
        else {
          // Find the current channel in our list
          group_loop:
          for (int i = 0; i < groups.getEntries().size(); i++) {
            if (((GroupInfo) groups.getEntries().get(i)).getIdentity().getName().equals(currentChannel)) {
              boolean channelSet = false;
              String nextChannel = null;
              // From any entry but the last, this moves to the next later entry that has call
              // rights. Entries without call rights are skipped, and if none follows, the channel
              // becomes empty.
              if (i != groups.getEntries().size() - 1) {
                // Move to the next channel after the current one that has call rights
                for (int offset = 1; ; offset++) {
                  int channelId = i + offset;
                  if (channelId > groups.getEntries().size()) {
                    continue group_loop;
                  }
                  if (channelId >= groups.getEntries().size()) {
                    break;
                  }
                  GroupInfo group = (GroupInfo) groups.getEntries().get(channelId);
                  if (group.hasCallRights()) {
                    this.callButton.setText(group.getIdentity().getName());
                    this.floatingButton.setEnabled(true);
                    nextChannel = group.getIdentity().getName();
                    channelSet = true;
                    break;
                  }
                }
              }
              else if (isTrackable) {
                // Already on the final channel: go to the primary group
                TrackFile file = getTrackDatabase().findTrack(AppPreferences.getInstance().getAccount().getPrimaryGroup(), 0);

                if ((file != null) && (file.getLabel() != null) && (file.getLabel().getLength() > 0)) {
                  this.callButton.setText(file.getLabel().getText().trim());
                }
                else {
                  this.callButton.setText(AppPreferences.getInstance().getAccount().getPrimaryGroup().getName());
                }
                this.floatingButton.setEnabled(true);
                nextChannel = AppPreferences.getInstance().getAccount().getPrimaryGroup().getKey();
                channelSet = true;
              }
              // This is reached when no later entry has call rights, or when the last entry is
              // current without a trackable primary group.
              if (!channelSet) {
                this.callButton.setText(getString(R.string.no_ptt));
                this.floatingButton.setEnabled(false);
                nextChannel = "";
              }
              prefs.edit().putString("ptt_group", nextChannel).commit();
              flushAudioBuffer();
            }
          }
        }
      }
      else {
        // Reset to the initial channel.
        if (groups.getEntries().size() > 0) {
          this.callButton.setText(((GroupInfo) groups.getEntries().get(0)).getIdentity().getName());
          this.floatingButton.setEnabled(true);
          prefs.edit().putString("ptt_group", ((GroupInfo) groups.getEntries().get(0)).getIdentity().getName()).commit();
        }
        else {
          this.callButton.setText(getString(R.string.no_ptt));
          this.floatingButton.setEnabled(false);
          prefs.edit().putString("ptt_group", "").commit();
        }

        flushAudioBuffer();
      }
      // Adjust text size for UI consistency
      if (this.callButton.getTextSize() > 6) {
        this.callButton.setTextSizeSp(getCurrentActivity(), 7);
      }
      else {
        this.callButton.setTextSizeSp(getCurrentActivity(), 12);
      }
      flushAudioBuffer();

      if (getConfig().getVoiceBackend() == AppConstants.VoiceBackend.MUMBLE) {
        setMumbleTalking(false);
      }
      else if (this.debugLogging) {
        getConfig().getVoiceBackend();
      }
      getMessageProcessor().requestPttGroup('A', isPttEnabled());
    }
    else {
      // Cycle through the drawing shapes
      setDrawingShape(getDrawingShape() + 1);
      if (getDrawingShape() > 3) {
        setDrawingShape(0);
      }

      // Only map modes 2 and 0 are told about the new shape. In any other mode only the button
      // text changes.
      if (getInstance().getConfig().getMapMode() == 2) {
        setDrawingMode(SHAPE_DRAWING_MODES[getDrawingShape()]);
      }
      else if (getInstance().getConfig().getMapMode() == 0) {
        getMapRenderer().sendWhiteBoardEnabled(Whiteboard.drawingTool == Whiteboard.DrawingTool.drawing_wboard, false);
      }

      if (getDrawingShape() == 0) {
        callButton.setText(getString(R.string.segment));
      }
      else if (getDrawingShape() == 1) {
        callButton.setText(getString(R.string.line));
      }
      else if (getDrawingShape() == 2) {
        callButton.setText(getString(R.string.circle));
      }
      else {
        callButton.setText(getString(R.string.square));
      }
    }
  }
}
