package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioTrack;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.voicecall.CallCuePlayer;
import com.lornevex.android.apps.lifering.voicecall.CallStateMachine;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallAction;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallDeck;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallNotifier;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.velrolor.osm.util.BoundingBoxE6;
import org.velrolor.osm.views.OpenStreetMapView;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;
import app.protocol.message.ByteCodec;
import app.protocol.message.Packet;
import app.fields.MapRequestManager;
import shared.lifering.core.proto.message.model.LocationFix;
import app.messages.StatusReporter;
import shared.lifering.core.proto.message.model.TrackStore;
import app.transfer.Transfer;
import com.lornevex.android.widget.SymbolCatalog;

/**
 * Application class holding the app-wide state and services.
 */
public class LifeRingApplication extends Application
        implements SharedPreferences.OnSharedPreferenceChangeListener, b, g, a, f {
    private SurfaceHolder surfaceHolder;
    private VoiceCallNotifier callListener2;
    private CallCuePlayer callController;
    private volatile String entitlementKey;
    private VoiceCallDeck activeCall;
    private long activeCallId;
    private volatile VoiceCallState activeSession;
    private long lastRefreshTime;
    private boolean isLoggedIn;
    public String[] entryValues;
    private StatusReporter statusReporter;
    public String[] entryLabels;
    private ArrayList pendingItems;
    private String logTag;
    private boolean initialized;
    private ProgressBar progressBar;
    private TrackStore trackStore;
    ArrayList<String> recentEntries;
    private boolean firstLaunch;
    public AgisMumbleService mumbleService;
    private File workingDir;
    private AlertDialog activeDialog;
    private AudioTrack audioTrack;
    private OpenStreetMapView mapView;
    private WebView webView;
    public CoreState coreState;
    private WebView secondaryWebView;
    private final Object lock = new Object();
    private final CallStateMachine callQueue = new CallStateMachine();
    public boolean debugEnabled;
    private int retryCount2;
    public int unreadCount;
    public int outboxCount;
    public int inboxCount;
    private int selectedIndex;
    RouteRecorder routeRecorder;
    SimpleDateFormat dateFormat;
    public boolean autoRefresh;
    private String activeGroup;
    private volatile FeatureGate callStateHolder;
    private Intent pendingIntent;
    private long lastSyncTime;

    /**
     * Handles a call action from the UI by passing it to the current voice session.
     * Speaker actions switch Mumble transmission for the active call instead.
     * @return whether the action was accepted
     */
    public boolean handleCallAction(VoiceCallAction callAction) {
        if (callAction == null) {
            return false;
        }
        VoiceCallSession callController = getVoiceSession();

        VoiceCallState callState = callController == null ? null : callController.getCall();
        // Without a session state only START may proceed. Every other action is refused before
        // anything is recorded or handed on.
        if (callState == null && callAction.getAction() != VoiceCallAction.ActionType.START) {
            return false;
        }

        // Actions that isActionAllowed accepts also need the action's call to be the active call,
        // in state "active", with media ready. Otherwise they are refused here.
        if (isActionAllowed(callAction.getAction())) {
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
                    applyCallState(callState);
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
            if (callListener2 != null) {
                callListener2.endCall(callAction.getCallId(), "answer");
            }
        }
        // This check must run before handleCommand, while the state still reads incoming and
        // ringing. After the controller handles the action, that state may already have moved on.
        if (callAction.getAction() == VoiceCallAction.ActionType.RINGING_PRESENTED && callState != null) {
            if (callAction.getCallId().equals(callState.getCallId())
                    && "incoming".equals(callState.getDirection()) && "ringing".equals(callState.getState())) {
                // We have just moved from ringing to presented
                if (callListener2 != null) {
                    callListener2.endCall(callAction.getCallId(), callAction.isSoundStarted());
                }
            }
        }
        boolean handled = callController != null && callController.handleCommand(callAction);

        Log.i(logTag, "VC_TRACE side=android phase=ui_action action=" + callAction.getAction()
                + " callId=" + callAction.getCallId() + " accepted=" + handled
                + " controller={" + (callController == null ? "none" : callController.describe()) + "}");
        if (handled && callAction.getAction() == VoiceCallAction.ActionType.DECLINE) {
            // Records the resolution when an incoming call is declined.
            if (callListener2 != null) {
                callListener2.endCall(callAction.getCallId(), "decline");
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
            if (activeCall != originDeck || activeCallId != revision || !callQueue.isCurrent(revision)) {
                return false;
            }
            return callQueue.tryRelease(revision, callId, sessionId);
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
            if (activeCall != originDeck || activeCallId != revision
                || !callQueue.isCurrent(revision)
                || !originDeck.matchesCall(callId, targetState)
                || activeSession == null || callId == null || targetState == null
                || !callId.equals(activeSession.getCallId())
                || !targetState.equals(activeSession.getState())
                || !callQueue.matches(callId, targetState)) {
                return false;
            }
            return callQueue.tryEnd(revision, callId, targetState);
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
                File downloadApkPath = copyAssetToFile(path);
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
            r4.u requestBody = new r4.u.a().a(r4.u.f_3)
                    .a("file", file.getName(), r4.z.a(r4.t.a("application/octet-stream"), file)).a("some-field", "some-value").a();
            r4.y request = new r4.y.b().b(postUrl).a(requestBody).a("Authorization", getInstance().getSelectedCallSign()).a("data", albumId).a();
            new r4.v().a(request).a(new r4.f() {
                @Override
                public void a(r4.e call, IOException ex) {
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
                public void a(r4.e call, r4.a0 response) {
                    if (response != null && response.s()) {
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
                    if (response != null && !response.s()) {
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

    /**
     * Attaches the file at the given path to the message and updates the message.
     */
    public boolean attachFile(LocationFix messageLocation, String filePath, char streamSuffix) {
        // A path to a file that does not exist still passes. File.length() and lastModified() then
        // return 0, so size 0 and time 0 are stored for streamSuffix.
        if (messageLocation == null || filePath == null || filePath.length() <= 0) {
            return false;
        }
        File msgFile = new File(filePath);
        if (msgFile.isDirectory()) {
            return false;
        }
        messageLocation.getAttachment().setHasFile(true);
        messageLocation.getAttachment().setFilePath(filePath);
        messageLocation.setStatus(2);
        messageLocation.getAttachment().setFileSize(streamSuffix, msgFile.length());
        messageLocation.getAttachment().setFileTime(streamSuffix, ByteCodec.encodeDate(new Date(msgFile.lastModified())));
        updateLocation(messageLocation);
        return true;
    }

    @Override
    public boolean a(short iMei, uk.vallaren.connect.d.j status) {
        return false;
    }

    @Override
    public boolean a(short iMei, byte[] buffer) {
        return false;
    }

    public Intent getLaunchIntent() {
        return pendingIntent;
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

        androidx.core.app.g.d builder = new androidx.core.app.g.d(this, id);
        builder.c(true);
        builder.b(notificationChannel.getId());
        builder.e(com.lornevex.android.apps.lifering.groupdistress.R.drawable.icon);
        builder.b((CharSequence) getString(com.cyvavia.media.android.R.string.app_name));
        builder.d(1);
        builder.a("service");
        return builder.a();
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

    public void resetVoiceState2() {
        setIdleMode(false);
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

    public Bitmap loadGalleryImage(File file) {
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
        Toast.makeText(this, str, 0).show();
        // After a failure this holds either null or an unrotated decode, depending on where it
        // failed. A decode that returns null ends up here through the exception from getWidth().
        return bitmap;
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
                calendar.setTimeInMillis(epoch + timeZone.getRawOffset() + timeZone.getDSTSavings());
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


}
