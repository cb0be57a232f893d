package com.lornevex.android.apps.lifering;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.Location;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.openLayer.NativeSessionState;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.ui.TimedMarker;
import com.lornevex.android.apps.lifering.util.BriarTekComm;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.util.MapRegion;
import com.lornevex.android.apps.lifering.util.RidCommListener;
import com.lornevex.android.apps.lifering.util.SessionTimer;
import com.lornevex.android.apps.lifering.util.ZoneUtil;
import com.lornevex.android.apps.lifering.voicecall.CallEngine;
import com.lornevex.android.apps.lifering.voicecall.CallRegistry;
import com.lornevex.android.apps.lifering.voicecall.CallSignaling;
import com.lornevex.android.apps.lifering.voicecall.VoiceCall;
import com.lornevex.android.apps.lifering.voicecall.history.CallHistory;
import com.lornevex.android.apps.movement.MovementTracker;
import com.cyvavia.media.android.AgisMediaClientLibrary;
import com.cyvavia.media.core.api.ApplicationPath;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mimerio.jumble.JumbleService;
import com.mimerio.jumble.model.User;
import com.mimerio.jumble.util.JumbleObserver;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import org.velrolor.osm.util.GeoPoint;
import org.json.JSONObject;

import lib.core.shared.common.data.DataPacket;
import lib.core.shared.common.data.SyncState;
import lib.core.shared.common.data.entity.ChannelInfo;
import lib.core.shared.common.data.entity.ClientConfig;
import lib.core.shared.common.data.entity.SessionInfo;
import app.messages.TrackFile;
import lib.core.shared.common.data.entity.TrackFileRepository;
import app.messages.UpperKey;
import app.messages.UserLog;
import lib.core.shared.common.data.time.TimeUtil;
import lib.flow.audio.AudioPipeline;
import lib.hub.events.EventHub;
import lib.media.stream.StreamConnection;
import media.client.MediaClientListener;
import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;

public class LifeRingApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, b,
        g, a, f {
    private static LifeRingApplication instance;
    private WebView mapWebView;
    private boolean[] flags;
    private ArrayList<MapRegion> mapRegions;
    private boolean[] disabledFlags;
    private VoiceCall voiceCall;
    private AlertDialog currentDialog;
    boolean inCall;
    private CallContact callContact;
    private ZoneUtil zoneUtil;
    private ProgressDialog archiveProgressDialog;
    private SurfaceHolder surfaceHolder;
    private ProgressDialog progressDialog;
    private CallHistory callHistory;
    private int currentState;
    private MediaRecorder mediaRecorder;
    private Handler uiHandler;
    private AudioManager audioManager;
    private boolean recording;
    public boolean muted;
    private CallEngine callEngine;
    private CallSignaling callSignaling;
    private double lastDistance2;
    private GeoPoint lastGeoPoint;
    private CopyOnWriteArrayList<PendingItem> pendingItems;
    private Hashtable<String, ConferenceAlertTask.ConferenceAlertState> cachedEntries;
    private Locale locale;
    public StreamConnection messageConnection;
    private TrackFileRepository trackRepository;
    public CircleButton nativeCallButton;
    public FloatingActionButton floatingButton;
    private ImageView signalImage;
    private ChannelInfo channelInfo;
    private String logTag;
    boolean started;
    public TextView statusText2;
    private boolean connected;
    private SyncState syncState;
    private StartupHandler startupHandler;
    ArrayList<String> pendingFiles;
    private boolean bound;
    private boolean binding;
    public AgisMumbleService mumbleService;
    private MovementTracker movementTracker;
    private boolean paused;
    private long lastRefreshTime;
    private boolean micEnabled;
    AlertDialog errorDialog;
    private SessionTimer sessionTimer;
    private AudioTrack audioTrack;
    LinkedBlockingQueue<DataPacket> packetQueue;
    private boolean active;
    private WebView overlayWebView;
    private ClientConfig config;
    private WebView profileWebView;
    private SessionInfo sessionInfo;
    public UiState uiState;
    private WebView webView;
    private final CallRegistry callRegistry = new CallRegistry();
    private String currentCallSign = "";
    private String currentCallHash = "";
    private String channel = "";
    public String channelName2 = null;
    private String lastRequest = null;
    public boolean isProvisioning = false;
    public int statusCode = 0;
    public boolean isReceiver = true;
    private String lastAddress = null;
    private EventHub eventHub = new EventHub();
    private AudioPipeline audioPipeline;
    private int errorCode;
    public boolean isMapReady;
    private final NativeSessionState locationLayer;
    private AudioRecord audioRecord;
    byte[] recordBuffer;
    byte[] playBuffer;
    String codecName;
    byte[] encodedBuffer;
    private Thread recordThread;
    byte[] decodedBuffer;
    private Thread playThread;
    public boolean tracksChanged;
    SimpleDateFormat dateFormat;
    public boolean debugLogging;
    public ServiceConnection serviceConnection;
    private JumbleObserver jumbleObserver;
    String rptName;
    int callCount;
    public Hashtable<String, String> propertyTable;
    Thread listenerThread;
    private Set<String> ignoredNames;
    private HashMap<String, JSONObject> cachedJson;
    private long lastSyncTime;
    private long lastCheckTime;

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

    public String getDiagnosticsText() {
        StringBuffer sb = new StringBuffer();

        // The last fix time is shown when it is positive. Otherwise the last GPS time is used.
        sb.append(String.format("GPS: %s - %s\n", getInstance().getLocationStatus(), getInstance().getLastFixTime() <= 0 ?
                dateFormat.format(new Date(getInstance().getLastGpsTime())) : dateFormat.format(new Date(getInstance().getLastFixTime()))));

        final MovementTracker trackLogger = getInstance().getMovementTracker();
        Location loc = trackLogger.getCurrentLocation();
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

            if (trackLogger.isListening()) {
                sb.append("Listening\n");
            } else {
                sb.append("Not Listening\n");
            }
            // A separate dead-reckoning position is printed only when that is the active location
            // source.
            if (trackLogger.getMode() == Constants.LocationSource.DEADRECKONING) {
                Location l = trackLogger.getLastLocation();
                sb.append(String.format("lat=%3.6f  lon=%3.6f\n", l.getLatitude(), l.getLongitude()));
                sb.append(String.format(" ac=%5.3f\n", l.getAccuracy()));
            }
        } else {
            sb.append("\nINav: Disabled\n\n");
        }

        // Sleep time is whole seconds from integer division. For example, 90500 ms shows as
        // "Sleeping for 90s".
        sb.append(trackLogger.isSleepEnabled() ? (getInstance().getGpsState() == Constants.SourceStatus.STATIONARY ?
                "GPS Sleep: Sleeping for " + ((System.currentTimeMillis() - trackLogger.getSleepStart()) / 1000) + "s\n" :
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
                        ArrayList<TimedMarker> myItemList = getInstance().getMapController().getCachedGroups().get(key);

                        // Locks are taken list first, then route data. Any other code that holds
                        // both should take them in the same order, or the two threads can
                        // deadlock.
                        synchronized (myItemList) {

                            if (myItemList != null && myItemList.size() > 0) {
                                Iterator<TimedMarker> iterator = myItemList.iterator();

                                com.google.maps.android.c.j.d routeZoneData = getInstance().getMapController().getCachedRoutes().get(key);

                                synchronized (routeZoneData) {
                                    while (routeZoneData != null && iterator.hasNext()) {
                                        TimedMarker row = iterator.next();

                                        if (row != null) {
                                            // Marker times are in milliseconds and pass through
                                            // millisToSeconds before they are compared with
                                            // getLastGpsTime(). For example, 1500000 ms becomes
                                            // 1500.
                                            long loc = TimeUtil.millisToSeconds(row.getTime());

                                            if (loc < getInstance().getLastGpsTime()) {
                                                // expired entries leave the map; those without a lifetime leave the list too
                                                routeZoneData.a(row.getItem());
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

    void refreshConnectionState() {
        // Logs are rotated only in online mode, and only when the configured log level is at or
        // above the VERBOSE ordinal.
        if (isOnlineMode() && getConfig().getLogLevel() >= Constants.BuildFlags.VERBOSE.ordinal()) {
            getConfig().rotateLogs();
        }

        // A retry count of zero puts the call button into mode 2.
        if (getRetryCount() == 0) {
            getCallButton().setMode(2);
        }
    }

    public void reloadArchiveView() {
        try {
            if (webView != null) {
                resetWebView(webView);
                reloadWebView(webView);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getInstance(), R.string.error_archive_webview, Toast.LENGTH_SHORT).show();
        }
    }

    public void clearFlag(boolean c) {
    }

    public ImageView getSignalImageView() {
        return signalImage;
    }

    @SuppressLint("NewApi")
    public String getLocalIpAddress2() {
        try {
            // Sync mode 4 takes its address from the last RidComm reply and mode 7 always reports
            // loopback. In both cases no interface is scanned.
            if (getSyncMode() == 4) {
                return RidCommListener.getLastReply();
            }
            if (getSyncMode() == 7) {
                return "127.0.0.1";
            }

            ClientConfig props = getInstance().getConfig();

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
                            if (getConfig().isLogLevelEnabled(Constants.BuildFlags.DEBUG)) {
                                Logger2.info(logTag, String.format("getLocalIpAddress ignore ipv6 addr %s", host));
                            }
                            continue;
                        }

                        if (getConfig().isLogLevelEnabled(Constants.BuildFlags.DEBUG)) {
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
            if (getConfig().isLogLevelEnabled(Constants.BuildFlags.DEBUG)) {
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

    public int getRetryCount2() {
        return errorCode;
    }

    public void clearPendingMessage() {

        TrackFile callbackKey = TrackFileRepository.current();

        // The call button is updated only when the current track's detail text was non-empty and
        // has just been cleared.
        if (callbackKey != null) {
            String text = callbackKey.getDetail().getText();

            if (text != null && text.length() > 0) {
                callbackKey.getDetail().setText("");
                getCallButton().updateCall(callbackKey);
            }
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

    public void reloadConferenceView() {
        try {
            if (mapWebView != null) {
                resetWebView(mapWebView);
                reloadWebView(mapWebView);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getInstance(), R.string.error_conference_call, Toast.LENGTH_SHORT).show();
        }
    }

    public void removeUserByName(String name) {
        boolean saveFlag = false;

        // A null or empty name changes nothing and sends no broadcast.
        if (name != null && name.length() > 0) {

            for (TrackFile t : getInstance().getTrackFiles().all()) {
                if (t != null) {
                    // The key match is exact and case-sensitive. Every matching track is cleared,
                    // not just the first one.
                    if (name.equals(t.getKey())) {
                        t.setLabel("");
                        if (t.getDetail() != null) {
                            t.getDetail().setText("");
                        }
                        tracksChanged = true;
                        saveFlag = true;
                        try {
                            // A render failure for one track is ignored so the remaining tracks
                            // are still processed.
                            getOpenLayerRenderer().onMapReady(t);
                        } catch (Exception ex) {
                        }
                        // A track is made visible again only if no track exists under the UpperKey
                        // form of the name, it is not at index 0, and its source is manual.
                        if (getInstance().getTrackFiles().find(new UpperKey(name)) == null) {
                            int pos = getInstance().getTrackFiles().indexOf(t);
                            if (pos > 0) {
                                if (t.getDetail().getSource().getKind() == Constants.SourceType.SRC_MANUAL) {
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

    public boolean isEnabled() {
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
                if (getJumbleObserver().needsReconnect()) {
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

    public void refreshOverlay() {
        if (getConfig() != null) {

            // Display setup is resent only when updateSession reports that the status summary
            // changed, which avoids redundant pushes each time.
            if (locationLayer.updateSession(buildStatusSummary())) {
                OpenLayerRenderer controller = getOpenLayerRenderer();
                if (controller != null) {
                    controller.resendDisplaySetup();
                }
            }
        }
    }

    public void showOverlayView() {
        try {

            View wrap_ptt_overlay = getPttView();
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
                    getInstance().getPttController().show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getInstance(), R.string.error_creating_login, Toast.LENGTH_SHORT).show();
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
                getDistressMonitor().activate();
            } catch (Exception ex) {
            }
        }
    }

    public Hashtable<String, ConferenceAlertTask.ConferenceAlertState> getCachedEntries() {
        return cachedEntries;
    }

    public MovementTracker getMovementTracker() {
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

    public ClientConfig getConfig() {
        return config;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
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

    public void restartAudio() {
        try {
            // The message connection is cycled only while audio is running. Any error during the
            // disconnect or the reconnect is ignored.
            if (isAudioRunning()) {
                messageConnection.disconnect();
                messageConnection.connect();
            }
        } catch (Exception ex) {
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

    public SyncState getSyncState() {
        return syncState;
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

    public CopyOnWriteArrayList<PendingItem> getPendingItems() {
        return pendingItems;
    }

    public double getSignalLevel() {
        ClientConfig config = this.config;
        // Without a config this reports -80.0 in place of the configured noise floor.
        return config != null ? config.getNoiseFloor() : -80.0;
    }

    public double getDistance() {
        return lastDistance2;
    }
}
