package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.lornevex.android.apps.lifering.accounts.AccountStore;
import com.lornevex.android.apps.lifering.bottomsheet.BottomSheetController;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.util.Logger;
import com.lornevex.android.apps.lifering.util.MarkerStore;
import com.lornevex.android.apps.lifering.util.Options;
import com.lornevex.android.apps.lifering.util.Toolbox;
import com.lornevex.android.apps.lifering.voicecall.ActivityTracker;
import com.lornevex.android.widget.MenuGrid;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mimerio.jumble.model.Channel;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import org.velrolor.osm.views.OpenStreetMapView;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;
import app.CommandHandler;
import app.Expiry;
import app.QueuedMessage;
import app.fields.CachedStorage;
import app.fields.ConnectionManager;
import app.fields.TimeUtil;
import app.messages.AppInfo;
import app.messages.CallSign;
import app.messages.Config;
import app.messages.EventHandler;
import app.messages.Group;
import app.messages.GroupBook;
import app.messages.GroupList;
import app.messages.Marker;
import app.messages.MessageEntry;
import app.messages.MessageQueue;
import app.messages.MessageSettings;
import app.messages.Registry;
import app.messages.Symbol;
import app.messages.Track;
import app.messages.TrackManager;
import lib.link.ConnectionHandle;
import lib.session.RetryTracker;
import lib.session.SessionInfo;
import lib.support.Bridge;

/**
 * Process-wide application object that holds the shared state used by the activities and services,
 * and registers itself for shared preference changes in onCreate.
 */
public class LifeRingApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, b, g, a, f {
    private ConnectionManager connectionManager;
    private CachedStorage cachedStorage;
    private AlertDialog currentDialog;
    private ProgressDialog progressDialog;
    private SurfaceHolder surfaceHolder;
    private int mediaTrigger;
    private AudioManager buttonFadeHandler;
    private boolean isOnline;
    public boolean isOnlineSecondary;
    private ActivityTracker audioController;
    private Vibrator vibrator;
    private com.lornevex.android.apps.lifering.voicecall.CallStateMonitor callListener2;
    public AppState appState;
    private com.lornevex.android.apps.lifering.voicecall.CallManager callManager;
    private volatile String entitlementKey;
    private Set<MessageEntry> activeSet;
    boolean isPaused2;
    private Hashtable<String, Caches.Entry> cachedEntries;
    private boolean isRunning;
    private boolean distressActive;
    private boolean pttReady;
    private BottomSheetController bottomSheet;
    private TrackManager trackManager;
    public CircleButton circleButton;
    private EventHandler eventHandler;
    public FloatingActionButton floatingActionButton;
    private Registry registry;
    private String logTag;
    boolean checked;
    private AppInfo appInfo;
    private CallSign callSignInput;
    private boolean started;
    private ProgressBar progressBar;
    private Symbol symbolInfo;
    private MessageQueue messageQueue;
    ArrayList<String> names;
    public AgisMumbleService mumbleService;
    private Constants.MotionState motionState;
    private File storageDirectory;
    public ArrayList<byte[]> audioChunks;
    private long timestamp;
    private boolean enabled;
    private boolean prepared;
    private String pendingText;
    private AlertDialog infoDialog;
    private int batteryLevel;
    private Options options;
    private ImageView avatarImage;
    boolean queued;
    private int displayMode;
    private AccountStore accountStore;
    Bitmap bitmap;
    public BluetoothSocket bluetoothSocket;
    private Toolbox toolbox;
    private MenuGrid menuGrid;
    private AudioTrack audioTrack;
    LinkedBlockingQueue<QueuedMessage> outgoingQueue;
    private Bridge bridge;
    private TextView textView;
    private MediaPlayer mediaPlayer;
    private ArrayList<MessageEntry> receivedMessages;
    private OpenStreetMapView mapView;
    private boolean updated;
    private int connectionMode;
    private OpenStreetMapView mapView2;
    private MessageSettings messageSettings;
    private ListView listView;
    private WebView webView;
    private CommandHandler commandHandler;
    public UiState uiState;
    private boolean appVisibleFlag = true;
    private String currentServerName = null;
    private String hostOverride = null;
    private SessionInfo sessionInfo = new SessionInfo();
    private RetryTracker retryTracker = new RetryTracker();
    public int primaryIndex;
    public int secondaryIndex;
    private ConnectionHandle connectionHandle;
    private int mode;
    private int activeCallCount;
    public boolean active;
    private int currentStep;
    public Set<String> selectedNames;
    private AudioRecord audioRecord;
    public int primaryCount;
    public int secondaryCount;
    public boolean isSyncPending;
    public boolean isLinkedBlocked;
    public boolean isRecordingBlocked;
    StatusReport statusReport;
    SimpleDateFormat dateFormat;
    String lastText;
    public boolean visible;
    private String statusText;
    private Set<String> knownNames;
    boolean verified;
    private volatile Entitlements featureGate;
    public Hashtable<String, String> messageTable;
    public Hashtable<String, String> shareLinks;
    long lastUpdate;
    Thread workerThread;
    boolean stopped;


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the logger, bootstrap and voice call objects below are created.
        currentCallStateHolder();

        new Logger();
        new Bootstrap();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        this.audioController = new ActivityTracker();
        // The tracker is registered for lifecycle callbacks before the call state monitor gets it,
        // so the monitor sees activity changes from the first activity onward.
        registerActivityLifecycleCallbacks(this.audioController);
        this.callManager = new com.lornevex.android.apps.lifering.voicecall.CallManager(this);
        this.callListener2 = new com.lornevex.android.apps.lifering.voicecall.CallStateMonitor(this, this.audioController);
        this.callListener2.setListener(new com.lornevex.android.apps.lifering.voicecall.CallStateMonitor.Listener() {
            @Override
            public void onCallUpdated(com.lornevex.android.apps.lifering.voicecall.VoiceCall call) {
                LifeRingApplication.this.onCallStateChanged(call);
            }
        });

        // If the package lookup throws, a fixed debug version string is stored instead.
        try {
            appInfo.setVersion(getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName);
        } catch (Exception e) {
            appInfo.setVersion("5.00001 Dbg");
        }

        messageSettings = new MessageSettings();

        // Voice state is reset before the connection, storage and track managers are built.
        resetVoiceState();
        connectionManager = new ConnectionManager();
        cachedStorage = new CachedStorage();
        trackManager = new TrackManager();

        this.mediaTrigger = 1;

        this.buttonFadeHandler = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // An existing AppState is kept; one is only created when none is set.
        if (this.appState == null) {
            this.appState = new AppState();
        }

        this.isRunning = false;

        // A voice session is started at launch only when a server host is configured.
        if (hasServerHost()) {
            startVoiceSession();
        }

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
            uk.vallaren.connect.a.z().b(level);
        }
    }

    /**
     * Walks all stored markers and, for those whose owner id is empty or zeroed, deletes expired
     * ones and moves the rest between states 0, 1 and 3 by their expiry or end time. Any exception
     * stops the pass and is only printed.
     */
    public void updateExpiryStates() {
        try {
            Iterator<Marker> iterator = MarkerStore.getAll().iterator();
            while (iterator != null && iterator.hasNext()) {
                Marker marker = iterator.next();
                // only markers whose owner id is empty or zeroed are handled here
                if (marker == null || (!marker.getOwnerId().trim().contains("00000000000000000000000000000000")
                        && !marker.getOwnerId().trim().equals(""))) {
                    continue;
                }
                Expiry expiry = marker.getExpiry();
                long now = getCurrentTime();
                boolean hasExpiry;
                // An expiry time of 10 or less counts as no expiry, and the end time is checked
                // instead.
                if (expiry != null && expiry.getTime() > 10L) {
                    long expiresAt = TimeUtil.toMillis(expiry.getTime());
                    long remaining = expiresAt - now;
                    // A marker whose expiry time has already passed is deleted, not updated.
                    if (now - expiresAt > 0L) {
                        MarkerStore.delete(marker.getType(), marker.getId());
                        continue;
                    }
                    // state 3 marks markers within five minutes of expiring
                    if (expiry.getState() != 3 && remaining < 300000L) {
                        expiry.setState(3);
                        marker.setState(3);
                        updateMarker(marker);
                    } else if (expiry.getState() == 3 && remaining > 300000L) {
                        if (getCurrentTime() - TimeUtil.toMillis(marker.getStartTime()) > 0L) {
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
                    long endsAt = TimeUtil.toMillis(marker.getEndTime());
                    long remaining = endsAt - now;
                    if (now - endsAt > 0L) {
                        MarkerStore.delete(marker.getType(), marker.getId());
                        return;
                    }
                    if (marker.getState() != 3 && remaining < 300000L) {
                        marker.setState(3);
                    } else {
                        // Only a marker already in state 3 with more than five minutes left is
                        // moved back to state 0 or 1; every other case is left unchanged.
                        if (marker.getState() != 3 || remaining <= 300000L) {
                            continue;
                        }
                        if (getCurrentTime() - TimeUtil.toMillis(marker.getStartTime()) > 0L) {
                            marker.setState(0);
                        } else {
                            marker.setState(1);
                        }
                    }
                } else {
                    // With neither expiry nor end time, a marker that is not in state 0 or 3 goes
                    // to state 0 once its start time has passed.
                    if (marker.getState() == 0 || marker.getState() == 3
                            || getCurrentTime() - TimeUtil.toMillis(marker.getStartTime()) <= 0L) {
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
        if (LifeRingApplication.app().getFixSource() == Constants.FixSource.DEADRECKONING) {
            speedCode = 'D';
        } else if (LifeRingApplication.app().getFixSource() == Constants.FixSource.NETWORK) {
            speedCode = 'N';
        } else if (LifeRingApplication.app().getMotionState() == Constants.MotionState.STATIONARY || LifeRingApplication.app().getMotionState() == Constants.MotionState.COAST || LifeRingApplication.app().getMotionState() == Constants.MotionState.SYNC) {
            speedCode = 'G';
        }
        return speedCode;
    }

    public String getCallSignText() {
        return callSignInput.getValue();
    }

    public SessionInfo getConnectionIdentity() {
        return sessionInfo;
    }

    public boolean isLargeScreen() {
        // The low four bits of screenLayout hold the screen size class.
        int sizeClass = getResources().getConfiguration().screenLayout & 0xf;
        // 4 is the extra large and 3 the large screen size class
        return sizeClass == 4 || sizeClass == 3;
    }

    /**
     * Sends queued messages only when the link type is not 4, the server is connected, call mode
     * is 0, connection mode is 2 and the queue is not empty. The visible flush is used while the
     * app is in the foreground.
     */
    public void processQueue() {
        if (getLinkType() != 4 && isServerConnected() && getCallMode() == 0 && getConnectionMode() == 2
                && messageQueue.size() > 0) {
            if (appVisibleFlag) {
                messageQueue.flushVisible();
            } else {
                messageQueue.flush();
            }
        }
    }

    public void setSecondaryIndex(int secondaryIndex) {
        this.secondaryIndex = secondaryIndex;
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
                    Object item = getContactDirectory().findByCallSign(new CallSign(id), index);
                    if (item != null) {
                        getMapController().focus(item);
                        return;
                    }
                } else {
                    if (id == null || kind != 2 && kind != 3) {
                        return;
                    }
                    Object item = MarkerStore.find(kind == 2 ? Constants.MarkerType.FIXEDPT
                            : Constants.MarkerType.REPORTS, id);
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

    public void setServerWatch(boolean toggle) {
        this.stopped = toggle;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public Constants.MotionState getMotionState() {
        return motionState;
    }

    /**
     * Never returns null: an empty CallSign is returned when none is set.
     */
    public CallSign getCallSign() {
        CallSign callSign = this.callSignInput;
        return callSign == null ? new CallSign() : callSign;
    }

    public File getStorageDirectory() {

        return storageDirectory;
    }

    public boolean isUkrainianLocale() {
        return Locale.getDefault().getLanguage().equals(new Locale("uk").getLanguage());
    }

    /**
     * Same conditions as processQueue, and also skips the flush while the outbox is already
     * sending, so two flushes do not overlap.
     */
    public void flushOutbox() {
        if (getLinkType() != 4 && isServerConnected() && getCallMode() == 0 && getConnectionMode() == 2
                && getOutbox().size() > 0 && !getOutbox().isSending()) {
            getOutbox().flush();
        }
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

    public void setOwnTrackName(String name) {
        Track track = TrackManager.getOwnTrack();
        // A null or empty name, or no own track, leaves the track unchanged. Names are stored
        // upper case.
        if (track != null && name != null && name.length() > 0) {
            track.getInfo().setName(name.toUpperCase());
            getTrackStore().save(track);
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

    public Set<MessageEntry> getActiveSet() {
        return activeSet;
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
            featureGate = Entitlements.load();
            entitlementKey = null;
        }

        boolean valid = key == null || (featureGate.isValid() && featureGate.allows(key));
        return valid;
    }

    public BottomSheetController getBottomSheet() {
        return bottomSheet;
    }

    public GroupBook getGroupBook() {
        return Config.getGroupBook();
    }

    /**
     * The first group whose trimmed name equals the configured group name wins. Returns -1 when no
     * group matches or there is no group list.
     */
    public int currentGroupIndex() {
        GroupList groups = app().getGroups();

        int gIndex = -1;

        if (groups != null) {

            int gCount = groups.size();

            for (int g = 0; g < gCount; g++) {

                Group group = GroupList.get(g);
                if (group != null && group.getName().trim().equals(getConfig().getGroupName().trim())) {
                    gIndex = g;
                    break;
                }
            }
        }

        if (gIndex == -1) {
            return -1;
        } else {
            return GroupList.get(gIndex).getNumber();
        }
    }

    public OpenStreetMapView getMapView() {
        return mapView;
    }

    public boolean isMumbleConnected() {
        AgisMumbleService service = this.mumbleService;
        // The service is read once into a local so the null check and isReady use the same
        // instance.
        return service != null && service.isReady();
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

    public void setDistressActive(boolean isActive) {
        distressActive = isActive;
    }

    public MessageSettings getMessageSettings() {
        return messageSettings;
    }

    public String getSymbolText() {
        return symbolInfo.getText();
    }

    /**
     * Uses the same name matching as currentGroupIndex. Returns null when no group matches,
     * otherwise the trimmed call id.
     */
    public String currentCallId() {
        GroupList groups = app().getGroups();

        int gIndex = -1;

        if (groups != null) {

            int gCount = groups.size();

            for (int g = 0; g < gCount; g++) {

                Group group = GroupList.get(g);
                if (group != null && group.getName().trim().equals(getConfig().getGroupName().trim())) {
                    gIndex = g;
                    break;
                }
            }
        }

        if (gIndex == -1) {
            return null;
        } else {
            return GroupList.get(gIndex).getCallId().trim();
        }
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
                getConnectionChannels().joinChannel(0);
            } else {
                getConnectionChannels().getModelChannels();
                // Every channel whose name matches exactly is joined.
                for (Map.Entry<Integer, Channel> channel : getConnectionChannels().getModelChannels().entrySet()) {
                    if (channel.getValue().getName().equals(newPttGroup)) {
                        getConnectionChannels().joinChannel(channel.getValue().getId());
                    }
                }
                int parentChannelId = getConnectionChannels().getChannel(0).getId();

                getConnectionChannels().createChannel(parentChannelId, newPttGroup,
                        "", 0, false);
            }
        } catch (Exception e) {
            // On any failure above, the app still tries to create the group channel under channel
            // 0's id. A second failure is only printed.
            try {
                int parentChannelId = getConnectionChannels().getChannel(0).getId();

                getConnectionChannels().createChannel(parentChannelId, newPttGroup,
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
        if (TrackManager.trackMsgCount > 0) {
            this.isSyncPending = true;
            if (getConfig().isLogEnabled(Constants.LogLevel.VERBOSE)) {
                Logger.d(this.logTag, "       ********** Updating display - Number of trackMsgs = " + TrackManager.trackMsgCount);
            }
            TrackManager.trackMsgCount = 0;
        }
    }

    public void setQueueSize(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setLinkedFlag(boolean flag) {
        enabled = flag;
    }

    public boolean isCallSignActive(String callSign) {
        // A null call sign is matched as an empty string; others are trimmed before matching.
        if (callSign == null) {
            callSign = "";
        } else {
            callSign = callSign.trim();
        }
        com.lornevex.android.apps.lifering.voicecall.CallSession captionMatcher = getCurrentSession();
        if (captionMatcher != null) {
            return captionMatcher.hasParticipant(callSign);
        }
        return false;
    }


    public CommandHandler getCommandHandler() {
        return this.commandHandler;
    }

    public ArrayList<MessageEntry> getReceivedMessages() {
        return this.receivedMessages;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void clearOverlays() {
        try {
            // Errors as well as exceptions from the map controller are caught and printed, so
            // clearing overlays never throws.
            app().getMapController().clearOverlays();

        }catch (Exception e){
            e.printStackTrace();
        }
        catch(Throwable t){
            t.printStackTrace();
        }
    }

    public void setActiveCallCount(int count) {
        this.activeCallCount = count;
    }

    public void setFlagNotify(boolean isPaused) {
        isPaused2 = isPaused;
        // Resuming (false) reloads the entitlements and clears the stored entitlement key.
        if (!isPaused) {
            featureGate = Entitlements.load();
            entitlementKey = null;
        }
    }

    public com.lornevex.android.apps.lifering.voicecall.history.CallHistory getCallHistory() {
        // With no call sign set, the history is looked up with an empty string and the key derived
        // from it.
        String str;
        if (this.callSignInput == null) {
            str = "";
        } else {
            str = this.callSignInput.getValue().trim();
        }
        return callHistoryFor(str, callHistoryKey(str));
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


}
