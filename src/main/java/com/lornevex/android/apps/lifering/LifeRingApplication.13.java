package com.lornevex.android.apps.lifering;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.util.Logger2;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import org.velrolor.osm.views.OpenStreetMapView;
import org.velrolor.osm.views.RotateView;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;
import app.messages.AppPreferences;
import app.messages.ChatManager;
import app.messages.DBRecord;
import app.messages.FilePath;
import app.messages.FreeTextMessageList;
import app.messages.LocationInit;
import app.messages.SegmentList;
import app.messages.ServerDefinitionStore;
import app.messages.SessionEntry;
import app.messages.TrackFile;
import app.messages.TruncatedText2;
import app.messages.UpperKey;
import app.protocol.message.DrawingSegmentMessage;
import app.protocol.message.FileTransferMessage;
import app.protocol.message.OutgoingMessage;
import app.protocol.message.Packet;
import app.protocol.message.types.MessageType;
import app.fields.MapRequestManager;
import app.fields.MessageProcessor;
import app.transfer.Kind;
import app.transfer.Transfer;
import app.net.Connection2;
import app.maps.MapSettings;
import app.events.ActionCallback;
import app.events.ListenerRegistry;

/**
 * Application-wide state holder that also listens for shared preference changes.
 */
public class LifeRingApplication extends Application implements
        SharedPreferences.OnSharedPreferenceChangeListener, b,
        g, a, f {
    private MapRequestManager cachedStorage;
    private boolean[] tileSourceFlags;
    private SurfaceHolder surfaceHolder;
    private AudioManager audioManager;
    public StringBuilder logBuffer;
    private CopyOnWriteArrayList<CallEntry> pendingItems;
    private ServerSocket serverSocket;
    public CircleButton callsButton;
    public LifeRingMain.MarkerOverlay mainActivityHandler;
    public ReportOverlay contactSelector;
    private String logTag;
    boolean started;
    Toolbar toolbar;
    private ChatManager contactList;
    public TextView statusText2;
    private UpperKey callSignInput;
    private boolean connected;
    private ProgressBar progressBar;
    private TruncatedText2 ioHandler;
    private DrawingSegmentMessage cgmManager;
    private FreeTextMessageList floatMessageMonitor;
    ArrayList<String> pathsToDelete;
    private boolean initialized;
    private SegmentList gpsGountTimer;
    private File storageDir;
    private ImageView testImage;
    private AudioTrack audioTrack;
    LinkedBlockingQueue<Packet> queue;
    private Connection2 audioEncoder;
    private RotateView rotateView;
    private LocationInit immediateMessageMonitor;
    private OutgoingMessage driverReadyListener;
    private ServerDefinitionStore deviceInfo;
    public SessionMonitor sessionMonitor;
    private WebView webView;
    private ActionCallback actionCallback = new ActionCallback();
    private ListenerRegistry listenerRegistry = new ListenerRegistry();
    private MapSettings mapSettings;
    public boolean muted;
    private AudioRecord audioRecord;
    public int retryCount3;
    public int retryLimit;
    public boolean waiting;
    SimpleDateFormat dateFormat;
    public boolean pending;
    private String group;
    private long lastUpdateTime;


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
    public void a(uk.vallaren.connect.c.a session, uk.vallaren.connect.d.c activationState, uk.vallaren.connect.d.h lockState) {

    }

    @Override
    public void a(uk.vallaren.connect.c.d deviceInfo) {

    }

    @Override
    public void a(uk.vallaren.connect.d.a activationDesistStatus, String s) {

    }

    @Override
    public void a(uk.vallaren.connect.d.b activationError) {

    }

    @Override
    public void a(uk.vallaren.connect.d.e commandType) {

    }

    @Override
    public void a(uk.vallaren.connect.d.f connectionState, uk.vallaren.connect.d.f connectionState1) {

    }

    @Override
    public void a(uk.vallaren.connect.d.g deviceError) {

    }

    @Override
    public void a(uk.vallaren.connect.d.h lockState) {

    }

    public void handleTransferUpdate(Transfer transfer) {
        if (transfer == null) {
            return;
        }

        ArrayList<SessionEntry> transfers = getSessionList();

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
                    if (fileMessage != null && aTransfer.getSessionId().toLowerCase().trim().equals(transfer.getSessionId().toLowerCase().trim()) &&
                            fileMessage.getTransferFile().getName().toLowerCase().trim().equals(transfer.getTarget().getFileName().toLowerCase().trim())) {
                        // State 80 is the char 'P', which sendMediaMessage sets. A transfer id of
                        // -1 is likewise the value set there before any id is assigned. Together
                        // they mark a message that has been queued but not yet announced.
                        if (fileMessage.getMediaType() == AppConstants.MediaType.PHOTO) {
                            if (transfer.getKind() == Kind.GENERAL && fileMessage.getState() == 80) {
                                if (fileMessage.getTransferId() == -1) {

                                    packet = new Packet(0, fileMessage);

                                    getMessageProcessor().send(packet, MessageType.MSG_PHOTO_MESSAGE);
                                }

                            } else if ((transfer.getKind() == Kind.PRIMARY) && (fileMessage.getState() == 80)) {
                                // For a primary transfer, only a status description containing
                                // "SRVRXFR" on a server-side entry moves the entry into the
                                // session set.
                                if ((transfer.getStatus().getDescription().contains("SRVRXFR")) && (aTransfer.isServerTransfer())) {
                                    if (fileMessage.getTransferId() == -1) {
                                        AppPreferences.getOwnTrack();
                                    } else {
                                        getAppPreferences().clearTransfer(fileMessage.getTransferFile(), fileMessage.getTransferId());
                                    }

                                    getSessionSet().add(aTransfer);
                                }
                            }
                        } else if (fileMessage.getMediaType() == AppConstants.MediaType.VIDEO) {

                            if (((transfer.getKind() == Kind.GENERAL) && (fileMessage.getState() == 80)) &&
                                    (fileMessage.getTransferId() == -1)) {
                                packet = new Packet(0, fileMessage);
                                getMessageProcessor().send(packet, MessageType.MSG_VIDEO_MESSAGE);
                            }

                        } else if (fileMessage.getMediaType() == AppConstants.MediaType.AUDIO) {

                            if (((transfer.getKind() == Kind.GENERAL) && (fileMessage.getState() == 80)) &&
                                    (fileMessage.getTransferId() == -1)) {
                                packet = new Packet(0, fileMessage);
                                getMessageProcessor().send(packet, MessageType.MSG_AUDIO_MESSAGE);
                            }

                        } else if (fileMessage.getMediaType() == AppConstants.MediaType.GENERAL) {

                            if (((transfer.getKind() == Kind.GENERAL) && (fileMessage.getState() == 80)) &&
                                    (fileMessage.getTransferId() == -1)) {
                                packet = new Packet(0, fileMessage);
                                getMessageProcessor().send(packet, MessageType.MSG_GENERAL_MESSAGE);
                            }
                        }

                        // Only the first matching entry is removed, whether or not anything was
                        // sent. The loop stops right after the removal, so the shifted indices are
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

    public void setCommandHandler(OutgoingMessage commandHandler) {
        this.driverReadyListener = commandHandler;
    }

    public void setClusterState(DrawingSegmentMessage clusterState) {
        this.cgmManager = clusterState;
    }

    /**
     * Set-once. The first value stored is kept, and later calls are ignored. A null argument
     * creates a default instance only when nothing is stored yet.
     */
    public synchronized void setDeviceInfo(LocationInit info) {
        if (info == null && this.immediateMessageMonitor == null) {
            info = new LocationInit();
        } else if (this.immediateMessageMonitor != null) {
            return;
        }

        this.immediateMessageMonitor = info;
    }

    public void sendFilePath(FilePath path, char mode, int type) {

        sendTransfer(path.getPath(), path.getName(), path.getSize(), mode, type);
    }

    public void setCallSignInput(UpperKey classifier) {

        // The key is stored in upper case so later lookups see one spelling. The voice session is
        // refreshed after the change.
        this.callSignInput = new UpperKey(classifier.getKey().toUpperCase(), classifier.getValue());

        this.updateVoiceSession();
    }

    public void setRouteState(SegmentList viewPort) {
        this.gpsGountTimer = viewPort;
    }

    public void setEncoder(FreeTextMessageList encoder) {
        this.floatMessageMonitor = encoder;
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
                    if (record.getType() == 15 || record.getType() == 16 || record.getType() == 12 || record.getType() == 18) {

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
    public synchronized void setDeviceState(ServerDefinitionStore store) {
        if (store == null) {
            store = new ServerDefinitionStore();
        }

        this.deviceInfo = store;
    }

    public void setIoHandler(TruncatedText2 handler) {
        this.ioHandler = handler;
    }

    public void sendMediaMessage(AppPreferences inappPreferences, String path, long size, UpperKey destination, String message, int type) {
        TrackFile trackFile = AppPreferences.getOwnTrack();

        message = message.trim();

        // The size limit applies only when media size is limited and large media are not allowed.
        // The check runs before the null and empty checks, so an oversized file shows the toast
        // even when nothing else would be sent.
        if (size > 19968000 && getInstance().getConfig().isMediaSizeLimited() && !this.getConfig().isLargeMediaAllowed()) {

            Toast.makeText(this, com.lornevex.android.apps.lifering.groupdistress.R.string.media_file_too_large, Toast.LENGTH_SHORT).show();

            return;
        }

        if (trackFile == null || path == null || path.length() <= 0 || size <= 0) {
            return;
        }

        File file = new File(path);

        FileTransferMessage message1 = new FileTransferMessage();

        message1.setId(getInstance().getMessageProcessor().nextMessageId(false));
        message1.setSize(size);

        message1.setPath(file.getPath());

        message1.setMediaType(this.toMediaType(type));

        // The message starts as pending ('P', which is 80) with transfer id -1.
        // handleTransferUpdate looks for exactly these values before announcing the upload.
        message1.setType('I');
        message1.setAction('U');
        message1.setMode('R');
        message1.setState('P');
        message1.setTransferId(-1);

        message1.setModified(file.lastModified());

        if (message != null && message.length() > 0) {

            message1.setText(message);
        }

        // Link mode 0 takes the target from the call state machine's active item. Every other mode
        // takes it from the map's selected index and the report overlay.
        if (getInstance().getConfig().getLinkMode() == 0 && this.getCallStateMachine() != null) {

            // A destination whose key is not blank wins. Otherwise the origin of the active or
            // selected track is used, but only when it is a first track.
            if (destination != null && destination.getKey().trim().length() > 0) {
                message1.setRecipient(destination);
            } else if (this.getCallStateMachine().getActiveItem() != null && this.getCallStateMachine().getActiveItem().value != null && this.getCallStateMachine().getActiveItem().value instanceof TrackFile && ((TrackFile) this.getCallStateMachine().getActiveItem().value).isFirstTrack()) {
                destination = ((TrackFile) this.getCallStateMachine().getActiveItem().value).getOrigin();
                message1.setRecipient(destination);
            }

            // With a DBRecord active, the file is sent to that record's "parentId/recordId" path.
            // With no active DBRecord it goes out as a normal message. When the preferences are
            // null, nothing is sent.
            if (inappPreferences == null || this.getCallStateMachine().getActiveItem() != null && this.getCallStateMachine().getActiveItem().value instanceof DBRecord) {

                if (inappPreferences != null && this.getCallStateMachine().getActiveItem() != null && this.getCallStateMachine().getActiveItem().value != null && this.getCallStateMachine().getActiveItem().value instanceof DBRecord) {
                    DBRecord random = (DBRecord) this.getCallStateMachine().getActiveItem().value;
                    // The service type is chosen by ordinal match, falling back to YYP. The
                    // constants are reached through a null-cast reference, which Java resolves
                    // statically without dereferencing it.
                    DBRecord dBRecord = new DBRecord(random.getServiceType().ordinal() == ((AppConstants.ServiceType) null).FIXEDPT.ordinal() ? ((AppConstants.ServiceType) null).FIXEDPT : (random.getServiceType().ordinal() == ((AppConstants.ServiceType) null).REPORTS.ordinal() ? ((AppConstants.ServiceType) null).REPORTS : ((AppConstants.ServiceType) null).YYP));

                    dBRecord.setType(type);

                    dBRecord.setRecordId(random.getRecordId());
                    dBRecord.setOwnerId(AppPreferences.getOwnTrack().getOwner().getId());

                    if (message != null && message.length() > 0) {

                        // Details use the format "fileName;size;timestamp;text". The trailing text
                        // is empty when there is no message.
                        dBRecord.setDetails(message1.getFileInfo().getFileName() + ";" + message1.getSize() + ";" + message1.getTimestamp() + ";" + message);
                    } else if (path != null && path.length() > 0) {

                        dBRecord.setDetails(FilePath.fileNameOf(path) + ";" + size + ";" + message1.getTimestamp() + ";");
                    } else if (message1.getFileInfo() != null && message1.getFileInfo().getPath() != null && message1.getFileInfo().getPath().length() > 0) {

                        dBRecord.setDetails(message1.getFileInfo().getFileName() + ";" + message1.getSize() + ";" + message1.getTimestamp() + ";");
                    }


                    Hashtable<String, DBRecord> directMap = null;
                    // Type 12 records go to the group sessions and all others to the direct
                    // sessions. Both maps are keyed by path, so sending the same path again
                    // replaces the earlier record.
                    if (type != 12) {
                        directMap = this.getDirectSessions();
                    } else {
                        directMap = this.getGroupSessions();
                    }

                    directMap.put(path, dBRecord);

                    // The record is registered and cached before sendTo here. In the map-selection
                    // branch below, sendTo comes first.
                    getInstance().copyMediaToCache(dBRecord, path);

                    inappPreferences.sendTo(message1, random.getParentId() + "/" + random.getRecordId(), true);
                }
            } else {
                inappPreferences.send(message1);
            }
        } else {

            int i = this.mainActivityHandler.getSelectedIndex();

            if (destination != null && destination.getKey().trim().length() > 0) {
                message1.setRecipient(destination);
            } else {

                TrackFile track = inappPreferences.findTrack(i);

                if (track != null && track.isFirstTrack()) {
                    message1.setRecipient(track.getOrigin());
                }
            }

            if (inappPreferences == null || this.contactSelector.hasSelection()) {
                if (inappPreferences != null && this.contactSelector.hasSelection()) {

                    ReportOverlayItem focusItem = this.contactSelector.getSelectedItem();

                    if (focusItem != null) {

                        StringBuffer e = new StringBuffer().append(focusItem.getRecordId());

                        inappPreferences.sendTo(message1, e.toString(), true);
                        DBRecord dBRecord = new DBRecord(focusItem.getKind().ordinal() == ((AppConstants.ServiceType) null).FIXEDPT.ordinal() ? ((AppConstants.ServiceType) null).FIXEDPT : (focusItem.getKind().ordinal() == ((AppConstants.ServiceType) null).REPORTS.ordinal() ? ((AppConstants.ServiceType) null).REPORTS : ((AppConstants.ServiceType) null).YYP));

                        dBRecord.setType(type);

                        dBRecord.setRecordId(focusItem.getRecordId());
                        dBRecord.setOwnerId(AppPreferences.getOwnTrack().getOwner().getId());

                        dBRecord.setDetails(message1.getFileInfo().getFileName() + ";" + message1.getSize() + ";" + message1.getTimestamp() + ";");
                        Hashtable<String, DBRecord> directMap = null;
                        if (type != 12) {
                            directMap = this.getDirectSessions();
                        } else {
                            directMap = this.getGroupSessions();
                        }

                        directMap.put(path, dBRecord);
                    }
                }
            } else {
                inappPreferences.send(message1);
            }
        }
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

    public void refreshProfilePhoto(final TrackFile track, String s) {

        try {
            // The literal string "null", in any case, is treated as no photo.
            if (s == null || s.equalsIgnoreCase("null")) {
                return;
            }

            File file = new File(AppConstants.xferDir.getPath() + "/" + track.getOrigin().getKey() + "/profile/" + s);

            // No reload happens when the cached profile photo already matches in name, size and
            // modification time.
            if (file.exists() && file.getName().trim().equals(s.trim()) && file.length() == track.getStatistics().getPhotoSize() && track.getStatistics().getPhotoModified() == file.lastModified()) {
                return;
            }

            track.setEventType(0);

            reloadTrack(track);
        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }

    public void setMapSettings(MapSettings mapSettings) {
        this.mapSettings = mapSettings;
    }

    public void setConnection(Connection2 connection) {
        this.audioEncoder = connection;
    }

    public void setListenerRegistry(ListenerRegistry registry) {
        this.listenerRegistry = registry;
    }

    @Override
    public void a(short s) {

    }

    @Override
    public void a(short s, int i, int i1) {

    }

    public void releaseImageMemory(boolean showMessages) {

        try {


            this.testImage.setImageBitmap(null);
            this.testImage.setBackgroundDrawable(null);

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

            bitmap = BitmapLoader.decodeScaled(this.getPhotoFile(), maxHeight, maxWidth, config);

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
                setPhotoPath(this.getPhotoFile());

        } catch (Exception ex) {
            Log.w(this.logTag, "LifeRingMain -- Exception while attempting to downscale Camera image to VGA.", ex);
        } catch (OutOfMemoryError e) {
            Log.w(this.logTag, "LifeRingMain -- OutOfMemory while loading large Camera image attempting to downscale it.", e);
        }
    }

    @Override
    public void a(byte[] data) {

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

    public boolean addCallEntry(CallEntry driverIdItem) {

        return this.addCallEntry(driverIdItem, false);
    }

    /**
     * Keeps the pending list unique and ordered by time. Returns false on a duplicate or on any
     * exception.
     */
    public boolean addCallEntry(CallEntry driverIdItem, boolean volume) {

        CopyOnWriteArrayList<CallEntry> entries = this.getPendingItems();
        Iterator<CallEntry> callList;
        boolean entryDuplicate = false;

        try {
            synchronized (entries) {
                if (entries != null) {
                    // The CopyOnWriteArrayList iterator walks a snapshot and does not throw
                    // ConcurrentModificationException.
                    callList = entries.iterator();

                    CallEntry groupDeviceIdItem;

                    synchronized (callList) {
                        while (!entryDuplicate && callList != null && callList.hasNext()) {
                            groupDeviceIdItem = callList.next();

                            // Entries count as duplicates when groupId and deviceId (trimmed) and
                            // type match. Time is not compared.
                            if (groupDeviceIdItem.groupId.trim().equals(driverIdItem.groupId.trim()) &&
                                    groupDeviceIdItem.deviceId.trim().equals(driverIdItem.deviceId.trim()) &&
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
                            CallEntry listEntry = entries.get(index);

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
    public boolean isFeatureEnabled(AppConstants.BuildFlags feature) {
        if (this.getConfig() == null)
            return false;
        else
            return this.getConfig().hasFeature(feature);
    }

}
