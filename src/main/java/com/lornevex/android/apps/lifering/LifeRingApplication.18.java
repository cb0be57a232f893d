package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.lornevex.android.apps.lifering.googleMaps.GoogleMapsHelper;
import com.lornevex.android.apps.lifering.googleMaps.StreetViewFactory;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.mumble.MumbleAudio;
import com.lornevex.android.apps.lifering.mumble.MumbleClient;
import com.lornevex.android.apps.lifering.mumble.MumbleManager;
import com.lornevex.android.apps.lifering.openLayer.LocationLayer;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.util.AppUtility;
import com.lornevex.android.apps.lifering.util.LogUtil;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallManager;
import com.lornevex.android.widget.MenuGrid;
import com.lornevex.android.widget.WidgetConstants;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;

import shared.actions.core.ActionQueue;
import shared.actions.core.CallbackRegistry;
import shared.lib.comm.data.messages.DeviceInfo;
import app.protocol.message.EntityRecord;
import app.protocol.message.Packet;
import shared.lib.comm.data.messages.model.AppSettings;
import shared.lib.comm.data.messages.model.Contact;
import shared.lib.comm.data.messages.model.ContactStore;
import app.messages.DBRecord;
import shared.lib.comm.data.messages.model.PositionReport;
import shared.lib.comm.data.messages.model.Profile;
import shared.lib.comm.data.messages.model.ServerConfig;
import shared.lib.comm.data.messages.model.Subscription;
import shared.lib.comm.data.messages.model.SubscriptionList;
import shared.lib.comm.data.messages.model.SyncState;
import shared.lib.comm.data.messages.model.Uid;
import shared.radio.p25.P25Link;

public class LifeRingApplication extends Application implements
        SharedPreferences.OnSharedPreferenceChangeListener, b, g, a, f {

    private boolean busy;
    private WebView mainWebView;
    private OpenLayerRenderer mapLayer;
    private VoiceCallManager callManager;
    private VoiceCallListener voiceCallListener;
    private SurfaceHolder surfaceHolder;
    private MediaRecorder mediaRecorder;
    double lastDistance;
    private volatile String entitlementKey;
    private ServerSocket serverSocket;
    private long lastSendTime;
    ServerSocket serverSocket2;
    private GoogleMapsHelper googleMapsHelper;
    private boolean connected;
    private StreetViewFactory locationManager;
    private Socket clientSocket;
    private long startTime;
    private ContactStore contactStore;
    public CircleButton callButton;
    private ServerConfig serverConfig;
    private ArrayList<String> history;
    private String tag;
    private Activity activity;
    private Set<String> groupNames;
    private boolean ready;
    private ProgressBar progressBar;
    ValueCallback<Uri[]> filePathCallback;
    private SyncState syncState;
    public boolean isTalking;
    private DeviceInfo deviceInfo;
    private long lastPollTime;
    private PositionReport ownPosition;
    private SubscriptionClient subscriptionClient;
    private PositionReport lastPosition;
    ArrayList<String> pendingIds;
    private boolean firstLaunch;
    private int baseLevel;
    public ArrayList<byte[]> audioChunks;
    private AlertDialog confirmDialog;
    private long lastUpdateTime;
    private String currentUserId;
    private ImageView avatarImage;
    private int retryCount;
    Bitmap photoBitmap;
    private AppUtility appUtility;
    private MenuGrid menuGrid;
    private AudioTrack audioTrack;
    LinkedBlockingQueue<Packet> packetQueue;
    private int callState;
    private boolean paused;
    private int connectionState;
    private WebView aboutWebView;
    private AppSettings settings;
    private WebView profileWebView;
    public SessionManager sessionManager;
    private WebView helpWebView;
    private boolean enabled = true;
    private final Object lock = new Object();
    private boolean inCall2 = false;
    private CallbackRegistry callbackRegistry = new CallbackRegistry();
    private ActionQueue actionQueue = new ActionQueue();
    public int displayWidth;
    public int displayHeight;
    private P25Link audioEncoder;
    private MumbleManager mumbleManager;
    public boolean voiceEnabled;
    private final LocationLayer locationLayer;
    private int audioMode;
    public Set<String> blockedUsers;
    private AudioRecord audioRecord;
    public int bufferSize;
    private int ringCount;
    byte[] audioBuffer;
    private ArrayList<ByteBuffer> audioBuffers;
    public boolean sendEnabled;
    public boolean receiveEnabled;
    SimpleDateFormat dateFormat;
    public boolean debugLogging;
    MumbleClient mumbleClient;
    MumbleAudio mumbleAudio;
    String channelName;
    private String userName;
    boolean debugToasts;
    private long lastAlertTime;
    private long heartbeatTime;
    boolean restarting;
    public Hashtable<String, String> nameMap;
    public Hashtable<String, String> channelNames2;
    private String activeGroup;
    private boolean distressActive;
    Thread workerThread;
    private int attemptCount;
    long lastTimestamp;
    private long endTimeMillis;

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
                    // nameMap maps link to text and channelNames2 maps text back to link. Two
                    // links with the same text overwrite each other's reverse entry.
                    nameMap.put(message, locatedDescription);
                    channelNames2.put(locatedDescription, message);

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
            if (dbRecord.getRecordType() == Constants.RecordType.REPORTS) {
                switch (dbRecord.getCode()) {
                    case 0:
                        sb.append(Constants.ReportType.MEDEVAC.name());
                        break;
                    case 1:
                        sb.append(Constants.ReportType.SPOT.name());
                        break;
                    case 2:
                        sb.append(Constants.ReportType.UXO.name());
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

    public String describeItem(Contact trackItems) {
        return formatItem(trackItems, false);
    }

    @Override
    public void e() {}

    public void setLastSendTime(long value) {
        lastSendTime = value;
    }

    public void setConfirmDialog(AlertDialog confirmDialog) {
        this.confirmDialog = confirmDialog;
    }

    public void setProfileWebView(WebView webView) {
        this.profileWebView = webView;
    }

    /**
     * The manager is read under the lock but called outside it, matching setConnectionState.
     * onVoiceActivated runs even when no manager exists.
     */
    public void setVoiceActive(boolean active) {
        VoiceCallManager manager;
        synchronized (lock) {
            manager = callManager;
        }
        if (manager != null) {
            if (active) {
                manager.activate();
            } else {
                manager.deactivate();
            }
        }
        if (active) {
            onVoiceActivated();
        }
    }

    /**
     * While the link reports busy, messages queue in audioBuffers; the next send on an idle link
     * flushes them first, in order, so older messages never go out after newer ones. Any exception
     * drops the message silently.
     */
    public void sendP25Message(byte[] message) {
        P25Link link = audioEncoder;
        if (link != null && link.isConnected()) {
            try {
                if (!audioEncoder.getState().isBusy()) {
                    // Flush messages queued while the link was busy
                    synchronized (audioBuffers) {
                        // Sends the whole backing array, which for a buffer made by
                        // ByteBuffer.wrap is exactly the original message.
                        for (ByteBuffer buffer : audioBuffers) {
                            audioEncoder.send(buffer.array(), buffer.array().length);
                        }
                        if (audioBuffers.size() > 0) {
                            audioBuffers.clear();
                        }
                    }
                    audioEncoder.send(message, message.length);
                    LogUtil.debug(tag, "P25msg send: " + new String(message));
                } else {
                    audioBuffers.add(ByteBuffer.wrap(message));
                }
            } catch (Exception e) {}
        }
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

    /**
     * A timeout of 0 closes the socket and always reports the limit as reached. Otherwise the
     * limit is reached once the time since the last alert is at least the timeout; with a 60000 ms
     * timeout and an alert 30000 ms ago this returns false.
     */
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

    public String getMediaType(String type) {
        // VIDEO_TYPE maps to "video"; every other type is left to MimeTypes.
        if (WidgetConstants.VIDEO_TYPE.equals(type)) {
            return "video";
        }
        return MimeTypes.getType(type);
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
    public void f() {}

    public void setAttemptCount(int count) {
        this.attemptCount = count;
    }

    public void setLastAlertTime(long time) {
        this.lastAlertTime = time;
    }

    public void setAboutWebView(WebView webView) {
        this.aboutWebView = webView;
    }

    public void handlePhoto(final Contact contact) {
        try {
            WindowManager windowManager = (WindowManager) getSystemService("window");
            Profile profile = contact.getProfile();
            if (profile == null) {
                return;
            }
            String fileName = profile.getPhoto().getFileName();
            String directory = profile.getPhoto().getDirectory();
            if (directory == null || directory.length() <= 0) {
                directory = Constants.PHOTO_DIR.getPath();
            }
            if (profile.hasPhoto() && fileName != null && fileName.length() > 0) {
                File file = new File(directory + "/" + fileName);
                LogUtil.debug(tag,
                        "Handle photo - " + file.getPath() + " length - " + file.length());
                // A non-empty file on disk moves the contact to state 2 unless it is already -1,
                // which the catch below sets after a failed decode, so a failing photo is not
                // retried.
                if (file.length() > 0L && contact.getPhotoState() != -1) {
                    contact.setPhotoState(2);
                }
                int photoState = contact.getPhotoState();
                // State 0 means no photo is held yet, so it is requested from the peer with the
                // 'P' command.
                if (photoState != 0) {
                    if (photoState == 2) {
                        try {
                            // In photo mode 2 the image is shown only when the photo toggle is
                            // checked and this contact is the selected one. photoRequested is
                            // cleared whether or not it was shown.
                            if (getInstance().getSettings().getPhotoMode() == 2) {
                                ContactStore store = getInstance().getContactStore();
                                Contact selected = store.findContact(store.getSelectedId());
                                if (menuGrid.photoToggle != null && menuGrid.photoToggle.isChecked() && selected != null && contact != null
                                        && selected.getUid().getValue().equals(contact.getUid().getValue())) {
                                    if (avatarImage != null && (BitmapDrawable) avatarImage.getDrawable() != null
                                            && ((BitmapDrawable) avatarImage.getDrawable()).getBitmap() != null) {
                                        // The bitmap currently shown is recycled before the new
                                        // one replaces it.
                                        recyclePhoto(false);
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
                                    showView((View) avatarImage);
                                    updateToggle(menuGrid.photoToggle);
                                }
                                getMessenger().photoRequested = false;
                            } else {
                                // View work is posted to the main looper. The bottom sheet
                                // refreshes only when it is showing this same contact.
                                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (LifeRingApplication.this.getBottomSheet() != null) {
                                            Object selectedItem = LifeRingApplication.this.getBottomSheet().getSelectedItem();
                                            Contact shown = null;
                                            if (selectedItem instanceof Contact) {
                                                shown = (Contact) selectedItem;
                                            }
                                            if (LifeRingApplication.this.getBottomSheet().getSelectedItem() != null && shown != null && shown.equals(contact)) {
                                                LifeRingApplication.this.getBottomSheet().refresh();
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Throwable t) {
                            getInstance().showMessage("Image too large to process", 1, 'N', "LifeRingMain::handlePhotoButton", true);
                            contact.setPhotoState(-1);
                        }
                    }
                } else {
                    getMessenger().sendCommand(contact, 'P');
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendGotennaStart(boolean useDefaultGroup) {
        Contact self = ContactStore.getSelf();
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

    /**
     * Requires state 2 and callState 0, and the current layer key must be present in
     * locationLayer.
     */
    public boolean isVoiceReady() {
        return connectionState == 2 && callState == 0 && getSettings() != null && locationLayer.contains(getCurrentLayerKey());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String lookupCode(String name) {
        if (name != null && name.length() != 0) {
            // CODE_NAMES and CODE_VALUES are parallel arrays read at the same index. Only the
            // input is trimmed. The first match wins, and null means no match.
            for (int i = 0; i < Constants.CODE_NAMES.length; i++) {
                if (name.trim().equals(Constants.CODE_NAMES[i])) {
                    return Constants.CODE_VALUES[i];
                }
            }
        }
        return null;
    }

    public void updateSubscriptions() {
        String userId = getUserId();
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

    public void setBaseLevel(int level) {
        this.baseLevel = level;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public void joinGroup(Contact group) {
        // The active group is set on the profile first; the map helper then receives the value
        // read back from it.
        ContactStore.getSelf().getProfile().setActiveGroup(group.getUid());
        getMessenger().sendCommand('F', null);
        getGoogleMapsHelper().setActiveGroup(ContactStore.getSelf().getProfile().getActiveGroup().getValue());
    }

    public void setPaused(boolean isPaused) {
        this.paused = isPaused;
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

    public void startLongRunningService() {
        try {
            // From API 26 a background start must go through startForegroundService, and the
            // service then has to call startForeground within a few seconds.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(new Intent(getActivity(), LongRunningService.class).setAction("STARTFOREGROUND_ACTION"));
            } else {
                startService(new Intent(getActivity(), LongRunningService.class).setAction("STARTFOREGROUND_ACTION"));
            }
            // lastSeen is updated only if starting the service did not throw.
            ContactStore.getSelf().getPresence().setLastSeen(getInstance().currentTimeMillis());
        } catch (Exception e) {}
    }

    public String getSubscribeUrl(String id) {
        // The server URL is joined directly to the page name, so it must end with a path
        // separator.
        return new StringBuilder(getInstance().getServerUrl()).append("subscribe.html?id=" + id).append("&token=" + getInstance().createToken(id, 1))
                .toString();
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

    public void clearCounters(Contact contact) {
        contact.setUnreadCount(0);
        // The unseen count is cleared only when alert settings are enabled; the unread count
        // always is.
        if (getInstance().getAlertSettings().isEnabled()) {
            contact.setUnseenCount(0);
        }
    }

    public void setDistressActive(boolean distressActive) {
        this.distressActive = distressActive;
    }

    /**
     * A fresh queue is filled here, so the actionQueue field is left untouched.
     */
    public boolean hasPendingActions() {
        ActionQueue queue = new ActionQueue();
        getCallbackRegistry().fill(queue);
        collectActions(queue);
        return queue.hasActions();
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

    public GoogleMapsHelper getGoogleMapsHelper() {
        return this.googleMapsHelper;
    }

    public ArrayList<byte[]> getAudioChunks() {
        return audioChunks;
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

    public void refreshEntitlementKey() {
        entitlementKey = loadEntitlementKey();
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

        int oldState;
        VoiceCallManager callManagerLocal;
        synchronized (lock) {
            oldState = this.connectionState;
            this.connectionState = state;
            callManagerLocal = this.callManager;
        }

        // refreshStatus runs on every call that does not land on state 2, even when the state did
        // not change.
        if (state != 2) {
            this.refreshStatus();
        }

        // The manager hears onConnected only on entering state 2 and onDisconnected only on
        // leaving it; moves between 0 and 1 notify nothing.
        if (callManagerLocal != null && oldState != state) {
            if (state == 2) {
                callManagerLocal.onConnected();
            } else if (oldState == 2) {
                callManagerLocal.onDisconnected();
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

    /**
     * State is reset only when the group left is the active one, compared after trimming both
     * uids. activeUid is captured before the reset so the PTT check below sees the old group.
     */
    public void leaveGroup(Contact group) {
        Uid activeUid = ContactStore.getSelf().getProfile().getActiveGroup();
        if (activeUid != null && activeUid.getValue().trim().equals(group.getUid().getValue().trim())) {
            ContactStore.getSelf().getProfile().setActiveGroup(WidgetConstants.DEFAULT_GROUP);
            getMessenger().sendCommand('F', null);
            getGoogleMapsHelper().setActiveGroup(ContactStore.getSelf().getProfile().getActiveGroup().getValue());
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
                button.updateTextSize(this, textSize);
                if (getSettings().getVoiceProtocol() == Constants.VoiceProtocol.MUMBLE) {
                    reconnectMumble();
                }
            }
        }
        // The group's contact is removed in every case, even when it was not the active group.
        getContactStore().removeContact(group.getName().getText().trim(), group.getContactType());
    }

    public void setInCall2(boolean val) {
        this.inCall2 = val;
    }

    public WebView getHelpWebView() {
        return this.helpWebView;
    }

    public StreetViewFactory getStreetViewFactory() {
        return this.locationManager;
    }

    public synchronized OpenLayerRenderer getOpenLayerRenderer() {
        return mapLayer;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    public boolean isP25Active() {
        // settings must be non-null here, unlike in isVoiceReady, which checks getSettings first.
        return settings.isP25Enabled() && getAudioEncoder() != null && getAudioEncoder().isConnected();
    }

    public void initRock7Client() {
        uk.vallaren.connect.a.z().b("YOUR_ROCK7_API_KEY");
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
}
