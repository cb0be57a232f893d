package com.lornevex.android.apps.lifering;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.SurfaceHolder;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.lornevex.android.apps.lifering.googleMaps.LifeRingMapController;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.mumble.ConnectTask;
import com.lornevex.android.apps.lifering.mumble.FloatingPttButton;
import com.lornevex.android.apps.lifering.mumble.KeyStoreHelper;
import com.lornevex.android.apps.lifering.mumble.MumbleFileTask;
import com.lornevex.android.apps.lifering.mumble.ServerStore;
import com.lornevex.android.apps.lifering.openLayer.NativeSessionState;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.util.RangeFinderConnection;
import com.lornevex.android.apps.lifering.util.ReportStore;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallDeck;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mimerio.jumble.JumbleService;
import com.mimerio.jumble.model.Channel;
import com.mimerio.jumble.model.IChannel;
import com.mimerio.jumble.model.IUser;
import com.mimerio.jumble.model.Server;
import com.mimerio.jumble.model.TalkState;
import com.mimerio.jumble.util.JumbleException;
import com.mimerio.jumble.util.JumbleObserver;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import org.json.JSONObject;

import app.fields.MapRequestManager;
import app.fields.MessageProcessor;
import app.messages.AddressBook;
import app.messages.AppPreferences;
import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;
import v0.h.a.k;

public class LifeRingApplication extends Application
        implements SharedPreferences.OnSharedPreferenceChangeListener, b, g, a, f
{
    private static LifeRingApplication instance;
    private MapRequestManager cachedStorage;
    private MessageProcessor connectionManager;
    private boolean[] flags;
    private boolean[] disabledFlags;
    private MumbleServiceBridge callListener;
    private SurfaceHolder surfaceHolder;
    private VoiceCallDeck activeCall;
    private volatile VoiceCallState callState;
    private LifeRingMapController googleMapsHelper;
    TextView statusView;
    private AddressBook connection;
    public FloatingActionButton floatingButton;
    private String logTag;
    boolean debugMode;
    private boolean debugEnabled;
    private ProgressBar progressBar;
    ArrayList<String> pendingItems;
    private boolean binding;
    private boolean bound;
    public AgisMumbleService mumbleService;
    public ServerStore mumbleClient;
    public BluetoothSocket bluetoothSocket;
    private ReportStore bookmarkStore;
    private AudioTrack audioTrack;
    private final Object lock = new Object();
    public String currentServer = null;
    public boolean blocked = false;
    public int retryCount;
    public int attemptCount;
    private v0.f.a.g cachedHandle;
    private int lastMessageCode;
    private int lastSeverity;
    private FloatingPttButton audioSource;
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
    ActivitySession activeSession;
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
    int displayMode2;
    private volatile FeatureGate callStateHolder;
    private Intent pendingIntent;
    int retryCount2;
    private long lastRefresh;
    private long endTimeMillis;
    boolean isConnected;
    public Hashtable<String, String> nameMap;
    public Hashtable<String, String> channelNames2;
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

    public LifeRingApplication() {
        new v0.h.a.j();
        new k();
        new v0.h.a.b();
        new ArrayList<>();
        retryCount = 0;
        attemptCount = 0;
        cachedHandle = null;
        lastMessageCode = 0;
        lastSeverity = 0;
        audioSource = null;
        debugLogging = false;
        nativeSessionState = new NativeSessionState();
        errorRetryCounter = 0;
        errorGiveupCounter = 0;
        drawableCache = new Hashtable<String, Drawable>();
        allowedNames = new HashSet<String>();
        blockedUsers = new HashSet<String>();
        audioRecord = null;
        recordBufferSize = AudioRecord.getMinBufferSize(16000, 12, 2);
        playBufferSize = AudioRecord.getMinBufferSize(16000, 12, 2);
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
                        } else if ((bluetoothSocket = getRangeFinderConnection().connectSocket()) != null
                                || (bluetoothSocket = getRangeFinderConnection().connectFallbackSocket()) != null) {
                            LifeRingApplication.this.timerHandler.sendEmptyMessageDelayed(2500, 100L);
                            setRangeFinderConnected(true);
                        } else if (!shouldStopRangeFinder()) {
                            if (getConfig().isLogEnabled(AppConstants.LogLevel.DEBUG)) {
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
                        onTick250ms();
                        period = 250L;
                        break;
                    case 1000:
                        onTick1s();
                        period = 1000L;
                        break;
                    case 2000:
                        period = 2000L;
                        if (getConfig().getLogLevel() >= AppConstants.LogLevel.VERBOSE.ordinal()) {
                            Logger2.d(logTag, " 2 sec periodic [" + System.currentTimeMillis() + "]");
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
                        onTick60s();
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
        recordingEnabled = false;
        playbackEnabled = false;
        streamingEnabled = false;
        activeSession = null;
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
                    AppPreferences.getInstance().setConnected(true);
                    if ( googleMapsHelper!= null &&
                            !(getConfig().getFlavor() == AppConstants.Flavor.DISTRESS &&
                                    getConfig().getUserRole() == AppConstants.UserRole.LITE) )
                    {
                        googleMapsHelper.updatePreferences((Object) AppPreferences.getInstance());

                    }
                } else if (getConfig().getVoiceBackend() == AppConstants.VoiceBackend.NONE) {
                    AppPreferences.getInstance().setConnected(false);
                    if ( googleMapsHelper!= null &&
                            !(getConfig().getFlavor() == AppConstants.Flavor.DISTRESS &&
                                    getConfig().getUserRole() == AppConstants.UserRole.LITE))
                    {
                        googleMapsHelper.updatePreferences((Object) AppPreferences.getInstance());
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

                    @Override
                    public String getHash() {
                        return null;
                    }

                    @Override
                    public String getComment() {
                        return null;
                    }

                    @Override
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

                    @Override
                    public boolean isRecording() {
                        return false;
                    }

                    @Override
                    public boolean isPrioritySpeaker() {
                        return false;
                    }

                    @Override
                    public TalkState getTalkState() {
                        return null;
                    }

                    @Override
                    public boolean isLocalMuted() {
                        return false;
                    }

                    @Override
                    public boolean isLocalIgnored() {
                        return false;
                    }

                    @Override
                    public void setLocalMuted(boolean b) {

                    }

                    @Override
                    public void setLocalIgnored(boolean b) {

                    }
                };
                updateUserTalkState(u);

            }

            @Override
            public void onTLSHandshakeFailed(final X509Certificate[] chain) {

                final Server server = getMumbleConnection().getTargetServer();
                X509Certificate cert;
                try {
                    CertificateFactory.getInstance("X.509");
                    cert = chain[0];
                    try {
                        MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                } catch (CertificateException e) {
                    e.printStackTrace();
                    return;
                }

                // store the server's certificate and reconnect
                try {
                    String host = server.getHost();
                    KeyStore ks = KeyStoreHelper.loadKeyStore(LifeRingApplication.this);
                    ks.setCertificateEntry(host, cert);
                    KeyStoreHelper.saveKeyStore(LifeRingApplication.this, ks);
                    connectTask = new ConnectTask(LifeRingApplication.this, mumbleClient);
                    connectTask.execute(new Server[]{getServerConfig()});
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LifeRingApplication.this, "Add Failed", Toast.LENGTH_LONG).show();
                }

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
        displayMode2 = 0;
        callStateHolder = FeatureGate.unrestrictedGate();
        pendingIntent = null;
        retryCount2 = 0;
        lastRefresh = 0L;
        endTimeMillis = 0L;
        isConnected = false;
        nameMap = new Hashtable<String, String>();
        channelNames2 = new Hashtable<String, String>();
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
        new HashSet<>();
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

}
