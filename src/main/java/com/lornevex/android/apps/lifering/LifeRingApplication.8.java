package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lornevex.android.apps.filetransfer.service.FileTransferService;
import com.lornevex.android.apps.lifering.bottomsheet.QuickActionsPagerAdapter;
import com.lornevex.android.apps.lifering.googleMaps.LifeRingMapController;
import com.lornevex.android.apps.lifering.googleMaps.MapItem;
import com.lornevex.android.apps.lifering.googleMaps.StreetViewFactory;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.util.SessionCache;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallDeck;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.lornevex.android.apps.movement.TrackLogger;
import com.lornevex.android.widget.MenuGrid;
import com.lornevex.android.widget.MyHorizontalLayout;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

import shared.app.domain.core.model.PendingRequest;
import shared.app.domain.core.model.PositionReport;
import shared.app.domain.core.model.entity.AlertBook;
import shared.app.domain.core.model.entity.Bookmarks;
import shared.app.domain.core.model.entity.ChannelDirectory;
import shared.app.domain.core.model.entity.CryptoStore;
import app.messages.DBRecord;
import shared.app.domain.core.model.entity.DataLink;
import shared.app.domain.core.model.entity.HomeState;
import shared.app.domain.core.model.entity.KeyRing;
import shared.app.domain.core.model.entity.MessageQueue;
import shared.app.domain.core.model.entity.PositionManager;
import shared.app.domain.core.model.entity.RemoteUnit;
import shared.app.domain.core.model.entity.RouteTable;
import app.messages.SessionEntry;
import shared.app.domain.core.model.entity.TrackRecorder;
import shared.app.domain.core.model.entity.TrackReplayer;
import shared.app.domain.core.model.link.ConnectionManager;
import shared.app.domain.core.model.link.LinkBroker;
import shared.app.service.config.SettingsStore;
import shared.app.service.net.NetworkClient;
import shared.media.radio.RadioCodec;
import shared.voice.grammar.GrammarClient;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;

/**
 * Application-wide state shared by the activities and services, plus the UDP audio threads. It is
 * registered for shared preference changes.
 */
public class LifeRingApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, b,
        g, a, f {
    private ConnectionManager connectionManager;
    private LinkBroker linkBroker;
    private SurfaceHolder surfaceHolder;
    private AudioManager audioManager;
    private boolean inBackground;
    /**
     * One flag governs the record, data and send threads together. Setting it false ends all three
     * loops, and each start method sets it back to true.
     */
    public boolean audioRunning;
    private Hashtable<String, DBRecord> map;
    public AppRegistry registry;
    public int selectedChannel;
    private VoiceCallDeck activeCall;
    private CopyOnWriteArrayList<MapMarker> listeners;
    private Set<SessionEntry> activeSet;
    private ServerSocket controlServerSocket;
    boolean restoring;
    private long lastPingTime;
    private ArrayList<StateEntry> pendingCalls;
    private Hashtable<String, ConferenceAlertTask.ConferenceAlertState> cachedEntries;
    private Socket controlSocket;
    Toolbar mainToolbar;
    private volatile VoiceCallState activeSession;
    private boolean muted;
    private long lastUpdateTime;
    ServerSocket dataServerSocket;
    Toolbar mapToolbar;
    private boolean locationShared;
    private LifeRingMapController googleMapsHelper;
    Toolbar chatToolbar;
    private int screenWidth;
    private boolean screenOn;
    private StreetViewFactory streetViewHelper;
    private Locale locale;
    TextView titleView;
    private int screenHeight;
    public GrammarClient grammarClient;
    private TileOverlay tileOverlay;
    private Socket dataSocket;
    TextView subtitleView;
    private long startTime;
    private boolean uiVisible;
    private QuickActionsPagerAdapter bottomSheet;
    TextView statusView;
    private PositionManager positionManager;
    private boolean tracking;
    public CircleButton callButton;
    private Queue<Intent> intentQueue;
    private ChannelDirectory channelDirectory;
    public FloatingActionButton actionButton;
    private AlertBook alertBook;
    public String[] channelNames;
    private AppConstants.ViewMode currentMode;
    private boolean intentPending;
    private Bookmarks bookmarks;
    public String[] channelIds;
    private ImageView logoView;
    public LifeRingMain.UiCallbacks mainActions;
    private String logTag;
    private CryptoStore cryptoManager;
    private Activity currentActivity;
    private Set<String> activeUsers;
    Toolbar topToolbar;
    private HomeState homeState;
    private String currentTitle;
    private KeyRing keyRing;
    private boolean registered;
    private ProgressBar progressBar;
    private MessageQueue primaryQueue;
    private MessageQueue secondaryQueue;
    private long lastSyncTime;
    private RouteTable routeTable;
    ArrayList<String> recentItems;
    public AppConstants.UserProfile profile;
    public AgisMumbleService mumbleService;
    private TrackLogger movementTracker;
    private File storageDir;
    private AlertDialog progressDialog;
    private NetworkClient networkClient;
    private AlertDialog confirmDialog;
    private String lastServer;
    private AlertDialog alertDialog;
    boolean connecting;
    public BluetoothSocket bluetoothSocket;
    private MenuGrid menuGrid;
    private AudioTrack audioTrack;
    private HashMap<String, Context> contextMap;
    private SettingsStore settingsStore;
    private TextView infoText;
    private MediaPlayer mediaPlayer;
    private AppRegistry.Entry registryEntry;
    private WebView overlayWebView;
    private DataLink dataLink;
    private MyHorizontalLayout horizontalLayout;
    private PendingRequest pendingRequest;
    public StatusModel statusModel;
    private final String tag = LifeRingApplication.class.getSimpleName();
    private String currentGroup = "";
    private boolean firstRun = true;
    private String lastCommand = null;
    private String lastReply = null;
    private boolean debugMode = false;
    private RadioCodec radioCodec;
    private int volumeLevel;
    private int previewWidth;
    private int previewHeight;
    public Set<String> subscribedChannels;
    public int bufferSize;
    byte[] recordBuffer;
    private Thread recordThread;
    String radioHost;
    byte[] dataBuffer;
    private Thread dataThread;
    byte[] sendBuffer;
    private Thread sendThread;
    public int retryCount;
    public final Handler mainHandler;
    public boolean nameChanged;
    public boolean paused;
    public boolean foreground;
    SimpleDateFormat dateFormat;
    public boolean loggedIn;
    public boolean servicesStarted;
    private String sessionId;
    private Intent pendingIntent;
    int launchCount;
    private long lastSeen;
    public Hashtable<String, String> nameMap;
    private String activeChannel;
    private boolean autoConnect;
    private boolean alarmActive;
    private String statusText;
    private int selectedIndex;
    boolean restartPending;
    private boolean reconnecting;
    boolean fullScreen;
    private Set<String> blockedUsers;
    private HashMap<String, JSONObject> cachedJson;
    private long maxFileSize;
    private long transferredBytes;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Nothing happens while grammar is disabled. The client is created on first use, then each
     * message is added and processed at once.
     */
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
        pendingRequest = null;
    }

    /**
     * Each call starts a new thread, and recordThread points at the latest one. A timeout or any
     * other receive error ends the thread.
     */
    public void startRecordThread() {
        try {
            if (!audioRunning) {
                audioRunning = true;
            }
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DatagramSocket socket = getRecordSocket();
                        while (audioRunning) {
                            // getData() returns the whole recordBuffer, not just getLength()
                            // bytes. The next receive overwrites it, so handlers must use the data
                            // before returning.
                            DatagramPacket packet = new DatagramPacket(recordBuffer, recordBuffer.length);
                            if (socket != null) {
                                socket.receive(packet);
                            }
                            if (isRadioMode()) {
                                // In radio mode the received audio goes to the codec
                                if (!radioCodec.getStatus().isActive()) {
                                    radioCodec.start();
                                }
                                try {
                                    // Play errors are dropped so one bad packet does not end the
                                    // receive loop.
                                    radioCodec.play(packet.getData());
                                } catch (Exception ignored) {}
                            } else {
                                handleAudioPacket(packet.getData());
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

    public LinkBroker getLinkBroker() {
        return linkBroker;
    }

    public Set<String> getSubscribedChannels() {
        return subscribedChannels;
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
     * Receives control and data packets. Any error in receiving ends the thread.
     */
    public void startDataThread() {
        try {
            if (!audioRunning) {
                audioRunning = true;
            }
            dataThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (audioRunning) {
                        try {
                            DatagramSocket socket = getDataSocket();
                            DatagramPacket packet = new DatagramPacket(dataBuffer, dataBuffer.length);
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
                            if (!dataLink.isEnabled() || !text.startsWith("STOP_VOICE")) {
                                if (dataLink.isEnabled()) {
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
                            if (radioCodec.getStatus().isActive()) {
                                radioCodec.stop();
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

    public Bookmarks getBookmarks() {
        return bookmarks;
    }

    /**
     * A null or non-numeric value falls back to 1536000 (1500 × 1024). Negative numbers are taken
     * as parsed.
     */
    public void setMaxFileSize(String value) {
        try {
            maxFileSize = Long.parseLong(value);
        } catch (Exception e) {
            maxFileSize = 1536000L;
        }
    }

    public HashMap<String, JSONObject> getCachedJson() {
        return cachedJson;
    }

    public MessageQueue getSecondaryQueue() {
        return secondaryQueue;
    }

    public int getVolumeLevel() {
        return volumeLevel;
    }

    public void selectFirstTab() {
        selectTab(1);
    }

    /**
     * radioHost is read from the config only while it is null, so later config changes are not
     * picked up once it is set.
     */
    public void startSendThread() {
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
                                int port = getSendPort();
                                // Forward whatever the codec produces to the radio host
                                while (audioRunning) {
                                    try {
                                        // Positive-length codec output goes to the service and to
                                        // the radio host by UDP. Only the first length bytes are
                                        // sent by UDP.
                                        if (radioCodec != null && radioCodec.isReady()) {
                                            try {
                                                int length = radioCodec.read(sendBuffer);
                                                if (length > 0) {
                                                    Logger2.info(logTag, "P25 msg = " + new String(sendBuffer)
                                                            + " length = " + length);
                                                    LongRunningService.sendData(sendBuffer);
                                                    socket.send(new DatagramPacket(sendBuffer, length, address, port));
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

    public String getStatusText() {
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
        PositionReport stored = getPositionManager().manualPositions.get(PositionManager.getInstance().getOwner().getId());
        if (stored != null) {
            PositionReport report = new PositionReport();
            report.setSender(getInstance().getConnectionManager().getSender(false));
            report.setLatitude(stored.getLatitude());
            report.setLongitude(stored.getLongitude());
            report.setManual(true);
            report.setSource(AppConstants.LocationSource.SRC_MANUAL);
            getConnectionManager().send(report);
            // Removing the entry after sending means each stored position is sent only once.
            getPositionManager().manualPositions.remove(PositionManager.getInstance().getOwner().getId());
        }
    }

    /**
     * Every name, including the last, is followed by "!@~". ["A","B"] gives "A!@~B!@~", and an
     * empty list gives "".
     */
    public String getEncodedNames() {
        ArrayList<String> list = getContactList().getNames(true);
        StringBuilder builder = new StringBuilder();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            builder.append((String) iterator.next() + "!@~");
        }
        builder.toString();
        return builder.toString();
    }

    public void setCurrentTitle(String currentTitle) {
        this.currentTitle = currentTitle;
    }

    public KeyRing getKeyRing() {
        return keyRing;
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
     * A max distance of 0 or less turns pruning off.
     */
    public void pruneDistantItems() {
        if (getInstance().getMaxDistance() > 0.0) {
            // Iteration is synchronized on the items map, so it excludes others that lock the same
            // map.
            synchronized (getInstance().getGoogleMapsHelper().getItems()) {
                for (Object entry : getInstance().getGoogleMapsHelper().getItems().values()) {
                    if (entry != null && entry instanceof MapItem
                            && ((MapItem) entry).item instanceof RemoteUnit) {
                        RemoteUnit unit = (RemoteUnit) ((MapItem) entry).item;
                        // Distance is scaled before it is compared with the configured limit
                        if (!unit.isStatic() && getInstance().getPositionManager().distance(PositionManager.getInstance().x(),
                                PositionManager.getInstance().y(), unit.x(), unit.y()) * 60.11004303 > getInstance().getMaxDistance()
                                && unit != null) {
                            getInstance().getPositionManager().removeItem(unit, false, false);
                            // The map key is the owner id alone for subId 0. Otherwise it combines
                            // the owner id with subId.
                            if (unit.getSubId() == 0) {
                                getInstance().getGoogleMapsHelper().removeItem(unit.getOwner().getId());
                            } else {
                                getInstance().getGoogleMapsHelper().removeItem(unit.getOwner().getId() + unit.getSubId());
                            }
                        }
                    }
                }
            }
        }
    }

    public AppConstants.UserProfile getProfile() {
        return profile;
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

    public TileOverlay getTileOverlay() {
        return tileOverlay;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * The phone number takes priority. When it differs, only the number is applied and the name
     * waits for a later call. The refresh runs only when something was applied.
     */
    public void applyIdentity() {
        if (!getPhoneNumber().equals(getConfig().getPhoneSetting().getNumber())) {
            applyPhoneNumber(getConfig().getPhoneSetting());
        } else {
            if (getUserName().equals(getConfig().getNameSetting().getName())) {
                return;
            }
            applyName(getConfig().getNameSetting());
        }
        getPositionManager().refresh(true);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public CryptoStore getCryptoManager() {
        return cryptoManager;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * A locked account goes through applyIdentity, which changes at most one value and never
     * restarts the call session.
     */
    public void resetIdentity() {
        if (getAccountPolicy().isLocked()) {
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
        // A name change is also pushed to the PositionManager and flagged in nameChanged.
        if (!getUserName().equals(getConfig().getNameSetting().getName())) {
            applyName(getConfig().getNameSetting());
            PositionManager.getInstance().setName(getUserName());
            nameChanged = true;
            result = true;
        }
        // The call session is restarted only when something changed and the connection is up.
        if (result && getConnectionManager().isConnected()) {
            restartCallSession();
        }
    }

    public ChannelDirectory getChannelDirectory() {
        return channelDirectory;
    }

    public NetworkClient getNetworkClient() {
        return networkClient;
    }

    public AgisMumbleService getMumbleService() {
        return mumbleService;
    }

    public PositionManager getPositionManager() {
        PositionManager current = positionManager;
        if (current == null) {
            current = new PositionManager();
            positionManager = current;
        }
        return current;
    }

    public boolean isUiVisible() {
        return uiVisible;
    }

    /**
     * Does nothing on a locked account. Local request, tracking, cache and history state is
     * cleared before any reconnect, so the new session starts from empty.
     */
    public void resetSession() {
        if (getAccountPolicy().isLocked()) {
            return;
        }
        clearPendingRequest();
        resetTracking();
        SessionCache.clear();
        getMessageCache().clear();
        clearHistory();
        sendBroadcast(new Intent("com.lornevex.android.private.ACTION_DB_RESET_QUERY_TIME"));
        if (hasServer()) {
            // Host and port are handed to the service before restartConnection, so the restart
            // uses the current config.
            LongRunningService.setServerHost(getConfig().getServerHost());
            LongRunningService.setServerPort(getConfig().getServerPort());
            // Standalone mode skips the position reload.
            if (!isStandalone()) {
                getPositionManager().reload(false, true);
            }
            LongRunningService.restartConnection();
            if (LongRunningService.isRunning() && FileTransferService.getInstance() != null
                    && FileTransferService.getInstance().isRunning()) {
                FileTransferService.getInstance().setActive(false);
                connectionManager.setConnected(false);
                // Reconnect the file transfer service off the main thread
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            FileTransferService.getInstance()
                                    .connect(new InetSocketAddress(getConfig().getServerHost(),
                                    getConfig().getFileTransferPort()));
                        } catch (Exception ignored) {}
                    }
                }.start();
            }
        }
        // The session always ends offline and unregistered, whether or not a server is configured.
        registered = false;
        setOnlineState(false);
        getConnectionManager().setConnected(false);
    }

    /**
     * May return null when no store has been set.
     */
    public SettingsStore getSettingsStore() {
        SettingsStore store = settingsStore;
        if (store != null) {
            return store;
        }
        return null;
    }

    public String getLastServer() {
        return lastServer;
    }

    public String getLocationText() {
        return formatLocation(PositionManager.getInstance().x(), PositionManager.getInstance().y());
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * Recorder, position manager and replayer are stopped only after services were started. The
     * config is saved in every case, and save errors are ignored.
     */
    public void stopServices() {
        if (servicesStarted) {
            TrackRecorder recorder = getTrackRecorder();
            if (recorder != null) {
                recorder.stop();
            }
            PositionManager manager = getPositionManager();
            if (manager != null) {
                manager.stop();
            }
            TrackReplayer replayer = getTrackReplayer();
            if (replayer != null) {
                replayer.stop();
            }
        }
        try {
            getConfig().save();
        } catch (Exception ignored) {}
    }

    public HomeState getHomeState() {
        return homeState;
    }

    public MessageQueue getPrimaryQueue() {
        return primaryQueue;
    }

    public MyHorizontalLayout getHorizontalLayout() {
        return horizontalLayout;
    }

    public AlertDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Always false.
     */
    public boolean isDemoMode() {
        return false;
    }
}
