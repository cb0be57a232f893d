package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mimerio.jumble.model.IUser;
import com.mimerio.jumble.model.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.velrolor.osm.tileprovider.StreamUtils;
import org.velrolor.osm.util.GeoPoint;
import org.json.JSONObject;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;

import platform.core.domain.data.model.MediaRecord;
import platform.core.domain.data.model.MessageBody;
import platform.core.domain.data.model.Messages;
import app.protocol.message.Packet;
import platform.core.domain.data.model.track.Address;
import platform.core.domain.data.model.track.SenderName;
import platform.core.domain.data.model.track.TrackContext;
import app.messages.TrackDetails;
import app.messages.TrackFile;
import platform.core.domain.data.model.track.TrackStore;
import app.messages.UpperKey;
import app.messages.UserLog;
import platform.core.domain.data.model.util.DateUtils;
import app.protocol.message.FileTransferMessage;
import platform.core.domain.data.transfer.TransferType;
import platform.support.storage.ConfigStore;

public class LifeRingApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, b, g, a, f {

    private SurfaceHolder surfaceHolder;

    private Handler uiHandler;

    private DatagramSocket audioSocket;

    private GeoPoint lastGeoPoint;

    private ServerSocket serverSocket;

    private Socket clientSocket;

    public FloatingActionButton actionButton;

    private TrackContext trackContext;

    private ArrayList<String> history;

    private String logTag;

    public String[] labels;

    private Activity currentActivity;

    private UserLog dataManager;

    private Set<String> groupNames;

    boolean ready;

    private boolean connected;

    private ProgressBar progressBar;

    ValueCallback<Uri[]> fileChooserCallback;

    ArrayList<String> pendingFiles;

    /**
     * The image directory path
     **/
    private File storageDir;

    public com.lornevex.android.apps.lifering.mumble.MumbleSettings mumbleClient2;

    private String userName;

    /**
     * used to play pcm data
     */
    private AudioTrack audioTrack;

    LinkedBlockingQueue<Packet> packetQueue;

    private HashMap<String, Context> contextMap;

    private MediaPlayer mediaPlayer;

    private boolean muted;

    public ScreenController screenController;

    private WebView webView;

    private final String className = LifeRingApplication.class.getSimpleName();
    private final Object lock = new Object();

    private ConfigStore configStore = new ConfigStore();

    public boolean started;

    private int status;

    private AudioRecord audioRecord;

    public int selectedIndex;

    byte[] audioBuffer;

    private Thread playThread;

    public boolean streamsChanged;

    /**
     * An indication whether the audio message is being shared
     */
    public boolean callActive;

    public boolean isRefreshing;

    SortKey currentStream;

    SimpleDateFormat dateFormat;

    public boolean debugLogging;

    String channelName;

    private String serverPeer;

    int counter2;

    long heartbeatTime;

    /**
     * Recomputes each track's mapped flag from the channel the given user is in. Tracks whose flag
     * changes are pushed to the track layer.
     */
    public void updateUserTalkState(IUser user) {
        try {
            // In the DISTRESS flavor with the LITE role, only the current track's flag is kept,
            // and the user argument is not used.
            if (getConfig().getAppFlavor() == Constants.AppFlavor.DISTRESS && getConfig().getUserRole() == Constants.UserRole.LITE) {
                for (User item : getMumbleService().getModelUsers().values()) {
                    if (item != null) {
                        if (item.getName().equals(TrackStore.getCurrentTrack().getOrigin().getValue())) {
                            // The current track is mapped when its own user shares a channel with
                            // at least one other user and that channel is not channelName.
                            if (item.getChannel().getUsers().size() > 1 && !item.getChannel().getName().equals(channelName)) {
                                TrackStore.getCurrentTrack().setMapped(true);
                            } else {
                                TrackStore.getCurrentTrack().setMapped(false);
                            }
                        }
                    }
                }
                // With no known users, the current track is always left unmapped.
                if (getMumbleService().getModelUsers().size() == 0) {
                    TrackStore.getCurrentTrack().setMapped(false);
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
                                getTrackLayer().updateTrack(nextTrack);
                            }
                        }
                    } else if (user.getChannel() != null) {
                        // In any other channel, exactly the tracks whose trimmed origin is among
                        // that channel's user names end up mapped.
                        Iterator<User> it = user.getChannel().getUsers().iterator();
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
                                        getTrackLayer().updateTrack(nextTrack);
                                    }
                                } else if (nextTrack.isMapped()) {
                                    nextTrack.setMapped(false);
                                    getTrackLayer().updateTrack(nextTrack);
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
                                getTrackLayer().updateTrack(nextTrack);
                            }
                        }
                        processPendingItems();
                    }
               } else {
                    // Membership is tested against the current track's origin, not against the
                    // given user's track.
                    if (user.getChannel() != null && !user.getChannel().getName().equals(channelName)) {
                        boolean found = false;
                        Iterator<User> it = user.getChannel().getUsers().iterator();
                        while (it != null && it.hasNext() && !found) {
                            IUser u = it.next();
                            if (u != null && u.getName().trim().equals(TrackStore.getCurrentTrack().getOrigin().getValue().trim())) {
                                found = true;
                            }
                        }
                        if (found) {
                            if (!track.isMapped()) {
                                track.setMapped(true);
                                getTrackLayer().updateTrack(track);
                            }
                        } else {
                            if (track.isMapped()) {
                                track.setMapped(false);
                                getTrackLayer().updateTrack(track);
                            }

                        }
                    } else if (track.isMapped()) {
                        track.setMapped(false);
                        getTrackLayer().updateTrack(track);
                    }
                    // This runs on every non-paused path, whether or not the flag changed.
                    refreshTrack(track);
                }
            }

        } catch (Exception ex) {

            // In LITE distress mode any failure falls back to unmapped and still refreshes the UI.
            // In other modes the error is dropped.
            if (getConfig().getAppFlavor() == Constants.AppFlavor.DISTRESS && getConfig().getUserRole() == Constants.UserRole.LITE) {
                TrackStore.getCurrentTrack().setMapped(false);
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
    public void a(String message) {

    }

    /**
     * Lookup order is exact key, then alias, then a track linked to the current track's origin,
     * then a new track. knownOnly stops before the last two.
     */
    public void addStreamTrack(String streamName, double latitude, double longitude, double altitude, String title, String info, boolean knownOnly) {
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
            track = getTrackStore().findLinkedTrack(TrackStore.getCurrentTrack().getOrigin(), streamName);
            if (track == null) {
                // Altitudes at or above AIR_ALTITUDE_THRESHOLD create an air track, lower ones a
                // ground track. A negative index means nothing was added, and the method returns.
                int index = getInstance().getTrackStore().addTrack(latitude, longitude, Constants.Identity.ID_FRIEND,
                        altitude >= Constants.AIR_ALTITUDE_THRESHOLD.doubleValue() ? Constants.TrackType.TT_AIR : Constants.TrackType.TT_GRND,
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
            renameTrack(track.getOrigin(), streamName);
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

    /**
     * Only durations 0 and 1, the two Toast length constants, are accepted. Empty text or any
     * other duration shows nothing and logs nothing.
     */
    public void showMessage(String text, int duration, char type, String id, boolean log) {
        if (text != null && text.length() > 0 && (duration == 0 || duration == 1)) {
            Toast.makeText(getInstance(), text, duration).show();
            if (log) {
                dataManager.addEntry(getNowMillis(), type, id, text);
            }
        }
    }

    public void postMessage(String text, int what, int extra) {
        Message message = uiHandler.obtainMessage();
        // a zero type is sent as 1
        message.arg1 = what == 0 ? 1 : what;
        message.arg2 = extra;
        message.obj = text;
        uiHandler.sendMessage(message);
    }

    public void sendAudioMessage(String path, long size, UpperKey recipient) {
        sendAudioMessage(path, size, recipient, 0);
    }

    /**
     * Needs a current track, a non-empty path and a positive size, otherwise nothing happens.
     */
    public void sendAudioMessage(String path, long size, UpperKey recipient, int duration) {
        if (TrackStore.getCurrentTrack() != null && path != null && path.length() > 0 && size > 0L) {
            File file = new File(path);
            MediaRecord record = new MediaRecord();
            // The id factory gets true when the server profile name contains "public", ignoring
            // case.
            record.setId(getInstance().getIdFactory().nextId(getServerProfile().getName().toLowerCase().contains("public")));
            record.setSize(size);
            record.setPath(file.getPath());
            record.setKind(Constants.MediaKind.AUDIO);
            record.setDirection('I');
            record.setState('U');
            record.setReadState('R');
            record.setPriority('P');
            record.setChannel(-1);
            record.setTimestamp(file.lastModified());
            if (duration > 0) {
                record.setDuration((long) duration);
            }
            boolean broadcast;
            // A blank or missing recipient makes the message a broadcast.
            if (recipient != null && recipient.getValue().trim().length() > 0) {
                record.addRecipient(recipient);
                broadcast = false;
            } else {
                broadcast = true;
            }
            if (getTrackStore() != null) {
                UpperKey sender = new UpperKey(getUserName());
                char mediaType = record.getMediaType();
                String fileName = record.getAttachment().getName();
                if (fileName != null && fileName.length() > 0) {
                    // Oversized files are refused with a logged notice before any transfer is
                    // submitted, unless the size limit is disabled.
                    if (size > getConfig().getMaxTransferSize() && !getConfig().isSizeLimitDisabled()) {
                        getInstance().showMessage(String.format("The requested file: \n%s\n is too big [%d]\n to transmit", fileName,
                                Long.valueOf(size)), 1, 'N', record.getId().toString(), true);
                        return;
                    }
                    long created = DateUtils.toMillis(record.getDate());
                    String folder = record.getAttachment().getPath();
                    // An attachment without a folder falls back to MEDIA_DIR.
                    if (folder == null || folder.length() <= 0) {
                        Log.d(logTag,
                                String.format("%s - File transfer from track attached file name [%s] and empty path",
                                className, fileName));
                        folder = Constants.MEDIA_DIR.getAbsolutePath();
                    }
                    Log.d(logTag,
                            String.format("%s - File transfer from track attached file at time [%d] - name [%s] and path [%s]",
                            className, Long.valueOf(getInstance().getNowMillis()), fileName, folder));
                    FileTransferMessage transfer = new FileTransferMessage();
                    transfer.setType(TransferType.FILE);
                    transfer.setSender(new Address(sender.getValue()));
                    transfer.setSenderName(new SenderName(getUserName().toString()));
                    transfer.setFileName(fileName);
                    // Exactly one recipient gets a direct address. Every other count uses
                    // "*.*.*.*".
                    if (record.getRecipientCount() == 1) {
                        transfer.setRecipient(new Address(((UpperKey) record.getRecipients().getFirst()).getValue()));
                        broadcast = false;
                    } else {
                        transfer.setRecipient(new Address("*.*.*.*"));
                    }
                    transfer.setMediaType(mediaType);
                    transfer.setPriority(record.getPriority());
                    transfer.setPriority('P');
                    transfer.setSize(size);
                    transfer.setDate(new Date(created));
                    transfer.setPath(folder);
                    if (duration > 0) {
                        transfer.setDuration(duration);
                    }
                    getInstance().getTransferManager().submit(transfer);
                    MediaRecord message = new MediaRecord();
                    message.setSessionId(record.getSessionId());
                    message.setBody(new MessageBody());
                    if (broadcast) {
                        // The conversation key is the sender's trimmed origin for broadcasts, or
                        // origin, "_" and recipient for one recipient, e.g. "ALPHA_BRAVO". A
                        // failure while building it leaves the conversation unset.
                        message.setConversation(TrackStore.getCurrentTrack().getOrigin().getValue().trim());
                    } else if (record.getRecipientCount() == 1) {
                        try {
                            message.setConversation(TrackStore.getCurrentTrack().getOrigin().getValue().trim() + "_"
                                    + ((UpperKey) record.getRecipients().getFirst()).getValue().trim());
                        } catch (Exception ex) {
                        }
                    }
                    message.setRead(false);
                    message.setTitle(record.getTitle());
                    message.setReadState(record.getReadState());
                    message.setPath(record.getAttachment().getLocation());
                    message.getHeader().setSessionId(record.getSessionId());
                    message.getHeader().setDate(record.getDate());
                    if (duration > 0) {
                        message.setDuration((long) duration);
                    }
                    // The mailbox copy is stored after the transfer is submitted, and listeners
                    // are told afterwards.
                    getMailbox().store(message, Messages.Type.MSG_AUDIO_MESSAGE);
                    sendBroadcast(new Intent("com.lornevex.android.private.ACTION_MAILBOX_UPDATED"));
                }
            }
        }
    }

    public void sendPhoto(String path, long size, UpperKey recipient, String caption) {
        sendPhoto(path, size, recipient, caption, 0);
    }

    /**
     * Photos are queued on the track store rather than handed to the transfer manager here.
     */
    public void sendPhoto(String path, long size, UpperKey recipient, String caption, int duration) {
        TrackFile currentTrack = TrackStore.getCurrentTrack();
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
            File file = new File(path);
            MediaRecord record = new MediaRecord();
            record.setId(getInstance().getIdFactory().nextId(getServerProfile().getName().toLowerCase().contains("public")));
            record.setSize(size);
            record.setPath(file.getPath());
            record.setKind(Constants.MediaKind.PHOTO);
            record.setDirection('I');
            record.setState('U');
            // A caption that is empty after trimming is not stored.
            if (!text.equals("")) {
                record.setCaption(text);
            }
            record.setReadState('R');
            record.setPriority('P');
            record.setChannel(-1);
            if (duration > 0) {
                record.setDuration((long) duration);
            }
            record.setTimestamp(file.lastModified());
            if (recipient != null && recipient.getValue().trim().length() > 0) {
                record.addRecipient(recipient);
            }
            if (getTrackStore() != null) {
                getTrackStore().queueMedia(record);
            }
        }
    }

    /**
     * A later context under the same tag replaces the earlier one.
     */
    public void registerContext(String tag, Context context) {
        contextMap.put(tag, context);
    }

    @Override
    public void a(String s, String s1) {
        // Each distinct first argument is kept once, in arrival order. Nothing is recorded while
        // history is null.
        if (history != null && !history.contains(s)) {
            history.add(s);
        }
    }

    @Override
    public void a(String s, String s1, int i) {
        counter2++;
    }

    @Override
    public void a(String s, String s1, String s2) {

    }

    public void sendTransfer(String uname, String endpoint, String message, char mediaType, int size) {
        // Every transfer sent this way carries the "SRVRXFR" tag.
        sendTransferWithTag(uname, endpoint, message, mediaType, size, "SRVRXFR");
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

    public void setGeoPoint(GeoPoint p) {
        lastGeoPoint = p;
    }

}
