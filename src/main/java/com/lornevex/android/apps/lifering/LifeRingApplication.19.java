package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import com.lornevex.android.apps.lifering.googleMaps.MapHelper;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.mumble.MumbleSettings;
import com.lornevex.android.apps.lifering.mumble.ServerStore;
import com.lornevex.android.apps.lifering.openLayer.NativeSessionState;
import com.lornevex.android.apps.lifering.voicecall.CandidateSelector;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.lornevex.android.apps.movement.TrackLogger;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mimerio.jumble.util.JumbleObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;
import app.backend.api.ServiceClient;
import app.protocol.message.Packet;
import app.protocol.messages.AlertQueue;
import app.protocol.messages.AppState;
import app.protocol.messages.ChannelList;
import app.messages.TrackFile;
import app.messages.UpperKey;
import audio.codec.AudioEncoder;
import ptt.device.PttDevice;

/**
 * Application-wide holder of connection, voice, map and track state, also registered for shared
 * preference changes.
 */
public class LifeRingApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, b,
        g, a, f {

    private VoiceCallSession callManager;
    boolean mapReady;
    private SurfaceHolder surfaceHolder;
    private int attemptCount;
    private DatagramSocket audioSocket;
    private double lastDistance;
    private ServerSocket serverSocket;
    private Socket tcpSocket;
    private boolean primary;
    private MapHelper googleMapsHelper;
    private AppState audioCodec;
    private boolean paused;
    public FloatingActionButton floatingButton;
    private ChannelList channels;
    private boolean connecting;
    private AlertQueue alertQueue;
    private Set<String> pendingIds;
    Toolbar toolbar;
    private boolean vibrating;
    private ProgressBar progressBar;
    public boolean talking;
    ArrayList<String> pendingFiles;
    private boolean bound;
    private boolean binding;
    private int lastStatus;
    public AgisMumbleService mumbleService;
    private TrackLogger movementTracker;
    private File storageDir;
    private long idleTime;
    public boolean muted;
    public ServerStore serverStore;
    private int stage;
    public ArrayList<byte[]> audioChunks;
    public MumbleSettings mumbleSettings;
    private AlertDialog alertDialog;
    private ServiceClient serviceClient;
    private boolean inCall;
    private AlertDialog confirmDialog;
    private long lastRefresh;
    private boolean enabled;
    boolean running;
    private AudioTrack audioTrack;
    LinkedBlockingQueue<Packet> messageQueue;
    private int audioMode;
    private Whiteboard.DrawingState notificationsHelper;
    private WebView webView;
    public MessageListAdapter appState;
    private final String className = LifeRingApplication.class.getSimpleName();
    /**
     * Guards callManager and currentCallSign. The mumble binding fields and audioMode use this
     * object's monitor instead.
     */
    private final Object lock = new Object();
    private String currentCallSign = "";
    public String currentChannel = null;
    public String currentAddress = null;
    public String currentToken = null;
    public String currentDeviceId = null;
    public boolean blocked = false;
    private PttDevice configStore = new PttDevice();
    public int bytesPerSample;
    public int sampleRate;
    private AudioEncoder audioEncoder;
    public boolean syncing;
    private final NativeSessionState locationLayer;
    private int retryLimit;
    private int retryCount;
    public Hashtable<String, Drawable> drawableCache;
    public Set<String> groupNames;
    public Set<String> blockedUsers;
    public int bufferIndex;
    private int baseWidth;
    byte[] audioBuffer;
    public boolean mapNeedsRefresh;
    public boolean refreshPending;
    SortKey currentStream;
    public boolean pttEnabled;
    public ServiceConnection serviceConnection;
    private JumbleObserver jumbleObserver;
    private Set<String> allowedNames;
    int lastConnectionCode;
    private long lastAlertTime;
    private boolean mapInitialized;
    private Hashtable<Integer, String> codeNames;
    private boolean dialogShown;
    private String aliasCache;
    boolean locked;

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
            track = getAppState().findTrackByStream(AppState.getOwnTrack().getUserKey(), stream.getId());
            // A new track is created only for a live stream with no existing track.
            if (stream.getStatus() != null && stream.getStatus() == StreamStatus.LIVE && track == null) {
                int trackIndex;
                if (stream.getTelemetry() != null && stream.getTelemetry().getCoordinates() != null) {
                    // The stream's elevation decides between an air and a ground track.
                    trackIndex = getInstance().getAppState()
                            .addTrack(stream.getTelemetry().getCoordinates().getLatitude(),
                            stream.getTelemetry().getCoordinates().getLongitude(), AppConstants.Identity.ID_FRIEND,
                            stream.getTelemetry().getElevation() != null
                            && stream.getTelemetry().getElevation().doubleValue() >= AppConstants.AIR_ALTITUDE_THRESHOLD.doubleValue()
                            ? AppConstants.TrackType.TT_AIR : AppConstants.TrackType.TT_GRND,
                            "VIDEO", null, true, false);
                } else {
                    // Without coordinates, the track is placed at 0,0 and counts as air from an
                    // elevation of 10.0.
                    trackIndex = getInstance().getAppState()
                            .createTrack(0.0, 0.0, AppConstants.Identity.ID_FRIEND,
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
                        getMapRenderer().updateTrack(track);
                    } catch (Exception e) {}
                    intent = new Intent("com.lornevex.android.private.ACTION_UPDATE_BOTTOM_SHEET");
                    break;
                default:
                    track.getDetails().setVideoStreamId("");
                    track.setStreamId("");
                    mapNeedsRefresh = true;
                    try {
                        getMapRenderer().updateTrack(track);
                    } catch (Exception e) {}
                    // Both the bottom sheet and the map are told to update.
                    sendBroadcast(new Intent("com.lornevex.android.private.ACTION_UPDATE_BOTTOM_SHEET"));
                    intent = new Intent("com.lornevex.android.private.ACTION_REFRESH_MAP");
                    break;
            }
            sendBroadcast(intent);
        } catch (Exception e) {}
    }

    public void broadcastOwnPosition(TrackFile track) {
        // A null track sends nothing.
        if (track != null) {
            Intent intent = new Intent("com.lornevex.android.gotenna.GT_OWN_POS");
            intent.putExtra("lat", track.getLatitude());
            intent.putExtra("lon", track.getLongitude());
            intent.putExtra("phone", track.getContact().getPhone());
            sendBroadcast(intent);
        }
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

    public boolean isPublicChannel() {
        try {
            // Case-insensitive substring match. Any failure, such as no current channel, counts as
            // not public.
            return getChannelInfo().getName().toLowerCase().contains("public");
        } catch (Exception e) {
            return false;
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
                    AppState.getOwnTrack().setVoiceConnected(false);
                    // The own track is marked voice-disconnected on the map unless the app is in
                    // distress alert mode with lite updates.
                    if (googleMapsHelper != null && (getConfig().getAlertMode() != AppConstants.AlertMode.DISTRESS
                            || getConfig().getUpdateMode() != AppConstants.UpdateMode.LITE)) {
                        googleMapsHelper.update((Object) AppState.getOwnTrack());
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

    public String getDisplayName(String userId) {
        try {
            // Returns the trimmed display name, or null when no track matches or the lookup fails.
            AppState tracker = getInstance().getAppState();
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

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public void setVibrating(boolean vibrating) {
        this.vibrating = vibrating;
    }

    public int getPaddedWidth() {
        return baseWidth + 2;
    }

    public boolean isLocked() {
        return locked;
    }

    public Set<String> getAllowedNames() {
        return allowedNames;
    }

    public VoiceCallSession getCallSession() {
        // Refreshes the voice session before reading it under the lock.
        updateVoiceSession();
        synchronized (lock) {
            return callManager;
        }
    }

    public boolean isConnecting() {
        return connecting;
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
                notificationsHelper = Whiteboard.DrawingState.drawing_off;
                break;

            case 1:
                notificationsHelper = Whiteboard.DrawingState.drawing_wboard;
                break;

            case 2:
                notificationsHelper = Whiteboard.DrawingState.drawing_square;
                break;

            case 3:
                notificationsHelper = Whiteboard.DrawingState.drawing_circle;
                break;

            case 4:
                notificationsHelper = Whiteboard.DrawingState.drawing_line;
                break;

            case 5:
                notificationsHelper = Whiteboard.DrawingState.drawing_poly;
                break;

            case 6:
                notificationsHelper = Whiteboard.DrawingState.drawing_text;
                break;

            case 7:
                notificationsHelper = Whiteboard.DrawingState.drawing_fence;
                break;

            case 8:
                notificationsHelper = Whiteboard.DrawingState.drawing_area_box;
                break;

            case 9:
                notificationsHelper = Whiteboard.DrawingState.drawing_area_poly;
                break;

            case 10:
                notificationsHelper = Whiteboard.DrawingState.drawing_need_zoom;
                break;

            case 11:
                notificationsHelper = Whiteboard.DrawingState.drawing_full;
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

    public AudioEncoder getAudioEncoder() {
        return audioEncoder;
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

    public void showManualUpdateNotice() {
        try {
            // An update interval of 0 is treated as manual update mode.
            if (getConfig().getUpdateInterval() == 0 || isManualUpdateMode()) {
                getInstance().getMapRenderer().showMessage(getString(com.lornevex.android.apps.lifering.groupdistress.R.string.manual_update_mode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    public long getIdleTime() {
        return idleTime;
    }

    public String getOnlineMemberNames() {
        StringBuilder sb = new StringBuilder();
        for (TrackFile unit : getInstance().getAppState().getTracks()) {
            if (unit != null) {
                UpperKey key = unit.getUserKey();
                // Lists non-stale person tracks with a positive id, then the own track's member
                // names, separated by spaces. A name can appear twice, and the result is empty
                // when there are none.
                if (key != null && !unit.isStale() && unit.getKind() == 'P' && key.getId() > 0) {
                    sb.append(key.getName() + " ");
                }
            }
        }
        Iterator iterator = AppState.getOwnTrack().getDetails().getMemberNames().iterator();
        while (iterator.hasNext()) {
            sb.append((String) iterator.next() + " ");
        }
        return sb.toString().trim();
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
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService("connectivity")).getActiveNetworkInfo();
        // The RADIO preference skips the network check entirely. The toast and log appear only
        // when both checks fail; duration 1 is Toast.LENGTH_LONG.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("RADIO", false)) {
            return true;
        }
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        }
        Toast.makeText(this, "No network available", 1).show();
        Log.e(className, "checkConnection - no connection found");
        return false;
    }

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }

    public int getLastStatus() {
        return lastStatus;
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
            if (key.getId() <= 0) continue;
            names.add(key);
        }
        return names;
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean isInCall() {
        return inCall;
    }

    public List<CandidateSelector.Candidate> buildInviteCandidates(String currentUser) {
        VoiceCallState session = getCurrentSession();
        String currentChannel = currentUser == null ? "" : currentUser.trim();
        // Returns an empty list unless there is an active session whose channel equals the trimmed
        // argument.
        if (session == null || currentChannel.length() == 0 || !currentChannel.equals(session.getChannel()) || !session.isActive()) {
            return Collections.emptyList();
        }
        if (audioCodec == null || audioCodec.getTracks() == null) {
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
            inCallNames.add(participant.getName().trim().toLowerCase(Locale.US));
        }

        List<CandidateSelector.Candidate> results = new ArrayList<>();
        Set<String> addedKeys = new HashSet<>();
        // Iterates over a copy of the track list.
        List<TrackFile> tracks = new ArrayList<>(audioCodec.getTracks());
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
                int nameCompare = left.getName().compareToIgnoreCase(right.getName());
                return nameCompare == 0 ? left.getDisplayName().compareToIgnoreCase(right.getDisplayName()) : nameCompare;
            }
        });
        return Collections.unmodifiableList(results);
    }

    public void startPttTimerIfReady() {
        // For the LOUDTALKS backend, the timer starts when PTT is enabled and any of these holds:
        // the device is disconnected, its button is pressed, the user is not talking, or blocked
        // is set. Other backends go through canStartPttTimer.
        boolean loudTalksReady = getConfig().getVoiceBackend() == AppConstants.VoiceBackend.LOUDTALKS
                && pttEnabled
                && (!getConfigStore().isConnected() || getConfigStore().isPressed() || !talking || blocked);
        if (!loudTalksReady && !canStartPttTimer(getConfig().getVoiceBackend(), pttEnabled, getMumbleService(), blocked)) {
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

    public void setPaused(boolean paused) {
        this.paused = paused;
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

    public PttDevice getConfigStore() {
        return configStore;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
