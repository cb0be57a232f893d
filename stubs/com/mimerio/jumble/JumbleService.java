/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork of the Jumble
 * Android Mumble client that is not published). Only the members the app calls, written from its
 * callers; not the library's code.
 *
 * What it does: on the CONNECT intent it opens a TCP connection to the configured server and
 * speaks Mumble's framed control protocol (2-byte type, 4-byte length, protobuf body) without
 * TLS: it sends Version and Authenticate, keeps the user and channel model from ServerSync,
 * ChannelState, UserState and UserRemove, reports Reject and PermissionDenied, registers voice
 * targets (VoiceTarget) and takes legacy-format voice packets from UDPTunnel. Received voice
 * drives the talk states, the fork's boundary hooks and the received-clip capture
 * (RxPttAudioClipStore), whose clips it plays back. It records and sends no audio of its own
 * (the talk state is set and reported, the microphone is not read) and plays no voice live, so
 * shouldDecodeLiveVoice is not asked.
 */
package com.mimerio.jumble;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mimerio.jumble.audio.ClipPlayer;
import com.mimerio.jumble.audio.RxPttAudioClipStore;
import com.mimerio.jumble.audio.VoiceActivityBoundaryTracker;
import com.mimerio.jumble.model.Channel;
import com.mimerio.jumble.model.IChannel;
import com.mimerio.jumble.model.Server;
import com.mimerio.jumble.model.TalkState;
import com.mimerio.jumble.model.User;
import com.mimerio.jumble.model.WhisperTarget;
import com.mimerio.jumble.model.WhisperTargetUsers;
import com.mimerio.jumble.net.JumbleUDPMessageType;
import com.mimerio.jumble.net.PacketBuffer;
import com.mimerio.jumble.net.ProtoFields;
import com.mimerio.jumble.util.JumbleDisconnectedException;
import com.mimerio.jumble.util.JumbleException;
import com.mimerio.jumble.util.JumbleObserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class JumbleService extends Service implements IJumbleSession {

    public static final String ACTION_CONNECT = "com.mimerio.jumble.CONNECT";

    static final int MSG_VERSION = 0;
    static final int MSG_UDP_TUNNEL = 1;
    static final int MSG_AUTHENTICATE = 2;
    static final int MSG_PING = 3;
    static final int MSG_REJECT = 4;
    static final int MSG_SERVER_SYNC = 5;
    static final int MSG_CHANNEL_REMOVE = 6;
    static final int MSG_CHANNEL_STATE = 7;
    static final int MSG_USER_REMOVE = 8;
    static final int MSG_USER_STATE = 9;
    static final int MSG_PERMISSION_DENIED = 12;
    static final int MSG_REQUEST_BLOB = 23;
    static final int MSG_VOICE_TARGET = 19;

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        CONNECTION_LOST
    }

    public class JumbleBinder extends Binder {
        public JumbleService getService() {
            return JumbleService.this;
        }
    }

    public class AudioHandler {
        private volatile boolean inputCreated;

        /** Readies the audio input; recording runs while the own talk state is on. */
        public void createAudioInput() {
            inputCreated = true;
        }

        public void shutdownAudioInput() {
            inputCreated = false;
        }

        public boolean isAudioInputRecording() {
            return inputCreated && talking;
        }
    }

    private final JumbleBinder binder = new JumbleBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<JumbleObserver> observers = new CopyOnWriteArrayList<>();
    private final Map<Integer, User> users = new ConcurrentHashMap<>();
    private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private final WhisperTarget[] whisperTargets = new WhisperTarget[31];
    private final RxPttAudioClipStore clipStore = new RxPttAudioClipStore();
    private final VoiceActivityBoundaryTracker boundaryTracker = new VoiceActivityBoundaryTracker();
    private final ClipPlayer clipPlayer = new ClipPlayer();
    private final AudioHandler audioHandler = new AudioHandler();
    private final Bundle extras = new Bundle();

    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private volatile boolean reconnecting;
    private volatile boolean talking;
    private volatile int sessionId = -1;
    private volatile byte voiceTargetId;
    private Server server;
    private Socket socket;
    private DataOutputStream output;
    private Thread connection;
    private Runnable reconnectTask;
    private boolean userDisconnect;
    private boolean selfMuted;
    private boolean selfDeafened;
    private boolean bluetoothSco;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CONNECT.equals(intent.getAction())) {
            Bundle b = intent.getExtras();
            if (b != null) {
                configureExtras(b);
                Server s = b.getParcelable("server");
                if (s != null) server = s;
            }
            connect();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        disconnect();
        clipPlayer.stop();
        super.onDestroy();
    }

    // ---- observers and state

    public void registerObserver(JumbleObserver observer) {
        if (observer != null && !observers.contains(observer)) observers.add(observer);
    }

    public void unregisterObserver(JumbleObserver observer) {
        observers.remove(observer);
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public Server getTargetServer() {
        return server;
    }

    public IJumbleSession getSession() {
        if (!isConnected()) throw new JumbleDisconnectedException();
        return this;
    }

    @Override
    public int getSessionId() {
        return sessionId;
    }

    public User getSessionUser() {
        return users.get(sessionId);
    }

    public Map<Integer, User> getModelUsers() {
        return users;
    }

    public Map<Integer, Channel> getModelChannels() {
        return channels;
    }

    public Channel getChannel(int id) {
        return channels.get(id);
    }

    /** Moves the own user into the channel. */
    public void joinChannel(int channelId) {
        if (isConnected()) {
            sendQuietly(MSG_USER_STATE, new ProtoFields().varint(1, sessionId).varint(5, channelId).toByteArray());
        }
    }

    /** Asks the server to create a channel under parent; it appears once the server confirms it. */
    public void createChannel(int parent, String name, String description, int position, boolean temporary) {
        if (isConnected() && name != null) {
            sendQuietly(MSG_CHANNEL_STATE, new ProtoFields().varint(2, parent).string(3, name)
                    .string(5, description == null ? "" : description).bool(8, temporary).varint(9, position).toByteArray());
        }
    }

    public AudioHandler getAudioHandler() {
        return audioHandler;
    }

    public int getTransmitMode() {
        return extras.getInt("transmit_mode", 1);
    }

    /** Own mute as the server has it (admin mute or suppression), or self mute. */
    public boolean isMuted() {
        User self = users.get(sessionId);
        return self != null ? (self.isMuted() || self.isSuppressed() || self.isSelfMuted()) : selfMuted;
    }

    /**
     * Takes the service settings (the CONNECT extras). Returns true when a changed value only
     * takes effect on a new connection.
     */
    public boolean configureExtras(Bundle b) {
        boolean reconnect = false;
        for (String key : b.keySet()) {
            Object now = b.get(key);
            Object before = extras.get(key);
            boolean changed = now == null ? before != null : !now.equals(before);
            if (changed && isConnectionKey(key) && extras.containsKey(key)) reconnect = true;
        }
        extras.putAll(b);
        return reconnect;
    }

    private static boolean isConnectionKey(String key) {
        switch (key) {
            case "server":
            case "certificate":
            case "certificate_password":
            case "client_name":
            case "use_opus":
            case "force_tcp":
            case "use_tor":
            case "access_tokens":
            case "trust_store":
            case "trust_store_password":
                return true;
            default:
                return false;
        }
    }

    // ---- connection

    private synchronized void connect() {
        if (server == null) return;
        cancelReconnect();
        closeSocket();
        userDisconnect = false;
        final Server target = server;
        setState(ConnectionState.CONNECTING);
        for (final JumbleObserver o : observers) post(new Runnable() { public void run() { o.onConnecting(); } });
        connection = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(target);
            }
        }, "JumbleConnection");
        connection.start();
    }

    private void runConnection(Server target) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(target.getHost(), target.getPort()), 10000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            synchronized (this) {
                socket = s;
                output = new DataOutputStream(s.getOutputStream());
            }
            send(MSG_VERSION, new ProtoFields().varint(1, 0x10204).string(2, "Jumble")
                    .string(3, "Android").string(4, android.os.Build.VERSION.RELEASE == null ? "" : android.os.Build.VERSION.RELEASE)
                    .toByteArray());
            ProtoFields auth = new ProtoFields().string(1, target.getUsername() == null ? "" : target.getUsername());
            if (target.getPassword() != null) auth.string(2, target.getPassword());
            ArrayList<String> tokens = extras.getStringArrayList("access_tokens");
            if (tokens != null) for (String t : tokens) auth.string(3, t);
            auth.bool(5, extras.getBoolean("use_opus", true));
            send(MSG_AUTHENTICATE, auth.toByteArray());
            while (true) {
                int type = in.readUnsignedShort();
                int length = in.readInt();
                if (length < 0 || length > 8 * 1024 * 1024) throw new IOException("bad message length " + length);
                byte[] body = new byte[length];
                in.readFully(body);
                handleMessage(type, body);
            }
        } catch (IOException | RuntimeException e) {
            boolean wanted;
            synchronized (this) {
                wanted = userDisconnect || socket != s && socket != null;
            }
            try {
                s.close();
            } catch (IOException ignored) {
            }
            if (!wanted) connectionEnded(new JumbleException(e, JumbleException.JumbleDisconnectReason.CONNECTION_ERROR));
        }
    }

    private void handleMessage(int type, byte[] body) {
        switch (type) {
            case MSG_UDP_TUNNEL:
                onVoicePacket(body);
                break;
            case MSG_REJECT: {
                ProtoFields f = ProtoFields.parse(body);
                String reason = f.getString(2);
                synchronized (this) {
                    userDisconnect = true;
                }
                closeSocket();
                connectionEnded(new JumbleException(reason == null ? "Rejected" : reason,
                        JumbleException.JumbleDisconnectReason.REJECT));
                break;
            }
            case MSG_SERVER_SYNC: {
                ProtoFields f = ProtoFields.parse(body);
                sessionId = (int) f.getLong(1, -1);
                reconnecting = false;
                setState(ConnectionState.CONNECTED);
                post(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionSynchronized();
                        for (JumbleObserver o : observers) o.onConnected();
                    }
                });
                break;
            }
            case MSG_CHANNEL_STATE: {
                ProtoFields f = ProtoFields.parse(body);
                int id = (int) f.getLong(1, 0);
                Channel c = channels.get(id);
                boolean added = c == null;
                if (added) {
                    c = new Channel(id, f.getString(3));
                    channels.put(id, c);
                } else if (f.has(3)) {
                    c.setName(f.getString(3));
                }
                if (f.has(2)) c.setParent(channel((int) f.getLong(2, 0)));
                if (added) {
                    final Channel ch = c;
                    for (final JumbleObserver o : observers) post(new Runnable() { public void run() { o.onChannelAdded(ch); } });
                }
                break;
            }
            case MSG_CHANNEL_REMOVE: {
                final Channel c = channels.remove((int) ProtoFields.parse(body).getLong(1, -1));
                if (c != null) {
                    c.setParent(null);
                    for (final JumbleObserver o : observers) post(new Runnable() { public void run() { o.onChannelRemoved(c); } });
                }
                break;
            }
            case MSG_USER_STATE:
                onUserState(ProtoFields.parse(body));
                break;
            case MSG_USER_REMOVE: {
                ProtoFields f = ProtoFields.parse(body);
                final User u = users.remove((int) f.getLong(1, -1));
                if (u != null) {
                    u.setChannel(null);
                    final String reason = f.getString(3);
                    for (final JumbleObserver o : observers) post(new Runnable() { public void run() { o.onUserRemoved(u, reason); } });
                }
                break;
            }
            case MSG_PERMISSION_DENIED: {
                final String reason = ProtoFields.parse(body).getString(2);
                for (final JumbleObserver o : observers) post(new Runnable() { public void run() { o.onPermissionDenied(reason); } });
                break;
            }
            default:
                break;
        }
    }

    private Channel channel(int id) {
        Channel c = channels.get(id);
        if (c == null) {
            c = new Channel(id, "");
            channels.put(id, c);
        }
        return c;
    }

    private void onUserState(ProtoFields f) {
        int session = (int) f.getLong(1, -1);
        if (session < 0) return;
        User u = users.get(session);
        final boolean added = u == null;
        if (added) {
            u = new User(session, f.getString(3));
            users.put(session, u);
        } else if (f.has(3)) {
            u.setName(f.getString(3));
        }
        if (f.has(4)) u.setUserId((int) f.getLong(4, -1));
        if (f.has(6)) u.setMuted(f.getBool(6, false));
        if (f.has(7)) u.setDeafened(f.getBool(7, false));
        if (f.has(8)) u.setSuppressed(f.getBool(8, false));
        if (f.has(9)) u.setSelfMuted(f.getBool(9, false));
        if (f.has(10)) u.setSelfDeafened(f.getBool(10, false));
        if (f.has(11)) u.setTexture(f.getBytes(11));
        if (f.has(17)) u.setTextureHash(f.getBytes(17));
        final IChannel oldChannel = u.getChannel();
        final boolean moved = f.has(5) || added;
        if (moved) u.setChannel(channel((int) f.getLong(5, 0)));
        final User user = u;
        for (final JumbleObserver o : observers) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (added) o.onUserConnected(user);
                    else o.onUserStateUpdated(user);
                    if (moved && user.getChannel() != oldChannel) o.onUserJoinedChannel(user, user.getChannel(), oldChannel);
                }
            });
        }
    }

    private synchronized void send(int type, byte[] body) throws IOException {
        if (output == null) throw new IOException("not connected");
        output.writeShort(type);
        output.writeInt(body.length);
        output.write(body);
        output.flush();
    }

    private void sendQuietly(int type, byte[] body) {
        try {
            send(type, body);
        } catch (IOException ignored) {
            // the reader thread reports the broken connection
        }
    }

    private void connectionEnded(final JumbleException e) {
        final boolean lost = !userDisconnect && extras.getBoolean("auto_reconnect", false)
                && e.getReason() == JumbleException.JumbleDisconnectReason.CONNECTION_ERROR;
        clearModel();
        setState(lost ? ConnectionState.CONNECTION_LOST : ConnectionState.DISCONNECTED);
        post(new Runnable() {
            @Override
            public void run() {
                onConnectionDisconnected(e);
                for (JumbleObserver o : observers) o.onDisconnected(e);
                if (lost) scheduleReconnect();
            }
        });
    }

    private void scheduleReconnect() {
        reconnecting = true;
        reconnectTask = new Runnable() {
            @Override
            public void run() {
                reconnectTask = null;
                if (reconnecting) connect();
            }
        };
        mainHandler.postDelayed(reconnectTask, extras.getInt("auto_reconnect_delay", 10000));
    }

    public void cancelReconnect() {
        reconnecting = false;
        if (reconnectTask != null) {
            mainHandler.removeCallbacks(reconnectTask);
            reconnectTask = null;
        }
    }

    public void disconnect() {
        cancelReconnect();
        boolean wasOpen;
        synchronized (this) {
            userDisconnect = true;
            wasOpen = socket != null || connectionState != ConnectionState.DISCONNECTED;
        }
        closeSocket();
        if (wasOpen) connectionEnded(new JumbleException("Disconnected", JumbleException.JumbleDisconnectReason.OTHER_ERROR));
    }

    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        output = null;
    }

    private void clearModel() {
        for (User u : users.values()) u.setChannel(null);
        users.clear();
        channels.clear();
        sessionId = -1;
        talking = false;
        boundaryTracker.clear();
        dispatch(clipStore.failActive("Disconnected", System.currentTimeMillis()));
        synchronized (whisperTargets) {
            for (int i = 0; i < whisperTargets.length; i++) whisperTargets[i] = null;
        }
        voiceTargetId = 0;
    }

    private void setState(ConnectionState state) {
        connectionState = state;
    }

    private void post(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }

    /** Called on the main thread once the server has sent ServerSync. */
    public void onConnectionSynchronized() {
    }

    /** Called on the main thread when the connection ended, asked for or not. */
    public void onConnectionDisconnected(JumbleException e) {
    }

    // ---- own state

    @Override
    public boolean isTalking() {
        return talking;
    }

    @Override
    public void setTalkingState(boolean talk) {
        if (talk && !isConnected()) return;
        talking = talk;
        final User self = users.get(sessionId);
        if (self != null) {
            self.setTalkState(!talk ? TalkState.PASSIVE : voiceTargetId != 0 ? TalkState.WHISPERING : TalkState.TALKING);
            for (final JumbleObserver o : observers) post(new Runnable() { public void run() { o.onUserTalkStateUpdated(self); } });
        }
    }

    public void setSelfMuteDeafState(boolean mute, boolean deaf) {
        selfMuted = mute || deaf;
        selfDeafened = deaf;
        if (isConnected()) {
            sendQuietly(MSG_USER_STATE, new ProtoFields().varint(1, sessionId)
                    .bool(9, selfMuted).bool(10, selfDeafened).toByteArray());
        }
    }

    public void requestAvatar(int session) {
        if (isConnected()) sendQuietly(MSG_REQUEST_BLOB, new ProtoFields().varint(1, session).toByteArray());
    }

    public void enableBluetoothSco() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null && !bluetoothSco) {
            am.startBluetoothSco();
            am.setBluetoothScoOn(true);
            bluetoothSco = true;
        }
    }

    public void disableBluetoothSco() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null && bluetoothSco) {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
            bluetoothSco = false;
        }
    }

    // ---- whisper targets

    /** Registers a voice target (ids 1 to 30) with the server; -1 when all ids are taken. */
    public byte registerWhisperTarget(WhisperTarget target) {
        int id = -1;
        synchronized (whisperTargets) {
            for (int i = 1; i < whisperTargets.length; i++) {
                if (whisperTargets[i] == null) {
                    whisperTargets[i] = target;
                    id = i;
                    break;
                }
            }
        }
        if (id < 0) return -1;
        ProtoFields t = new ProtoFields();
        for (Integer s : target.getSessions()) t.varint(1, s);
        if (target instanceof WhisperTargetUsers) {
            WhisperTargetUsers w = (WhisperTargetUsers) target;
            if (w.includesLinks()) t.bool(4, true);
            if (w.includesChildren()) t.bool(5, true);
            if (w.getGroup() != null) t.string(3, w.getGroup());
        }
        if (isConnected()) sendQuietly(MSG_VOICE_TARGET, new ProtoFields().varint(1, id).bytes(2, t.toByteArray()).toByteArray());
        return (byte) id;
    }

    public void unregisterWhisperTarget(byte id) {
        int i = id & 0xFF;
        if (i <= 0 || i >= whisperTargets.length) return;
        synchronized (whisperTargets) {
            whisperTargets[i] = null;
        }
        if (isConnected()) sendQuietly(MSG_VOICE_TARGET, new ProtoFields().varint(1, i).toByteArray());
        if ((voiceTargetId & 0xFF) == i) voiceTargetId = 0;
    }

    public void setVoiceTargetId(byte id) {
        voiceTargetId = id;
    }

    public byte getVoiceTargetId() {
        return voiceTargetId;
    }

    // ---- received voice (fork additions)

    private void onVoicePacket(byte[] packet) {
        if (packet.length < 2) return;
        int type = (packet[0] >> 5) & 0x07;
        final int target = packet[0] & 0x1F;
        if (type >= JumbleUDPMessageType.values().length) return;
        JumbleUDPMessageType messageType = JumbleUDPMessageType.values()[type];
        if (messageType == JumbleUDPMessageType.UDPPing) return;
        long now = System.currentTimeMillis();
        List<VoiceActivityBoundaryTracker.Boundary> boundaries = boundaryTracker.onVoicePacket(packet, messageType, now);

        PacketBuffer buffer = new PacketBuffer(packet, packet.length);
        int session;
        long sequence;
        byte[] payload = new byte[0];
        boolean terminator = false;
        try {
            buffer.skip(1);
            session = (int) buffer.readLong();
            sequence = buffer.readLong();
            if (buffer.left() > 0 && messageType == JumbleUDPMessageType.UDPVoiceOpus) {
                long header = buffer.readLong();
                int length = (int) (header & 0x1FFF);
                terminator = (header & 0x2000) != 0;
                if (length > buffer.left()) return;
                payload = new byte[length];
                System.arraycopy(packet, buffer.size(), payload, 0, length);
            } else if (buffer.left() > 0) {
                int header;
                do {
                    header = buffer.next();
                    terminator = terminator || header == 0;
                    buffer.skip(header & 0x7F);
                } while ((header & 0x80) != 0);
            }
        } catch (RuntimeException malformed) {
            return;
        }
        final User user = users.get(session);
        if (user == null) return;
        dispatch(clipStore.ingest(new RxPttAudioClipStore.EncodedPacket(session, user.getName(), target, sequence,
                payload.length > 0, terminator, messageType == JumbleUDPMessageType.UDPVoiceOpus, payload), now));
        final String transmissionId = clipStore.activeTransmissionId(session);
        for (final VoiceActivityBoundaryTracker.Boundary b : boundaries) {
            post(new Runnable() {
                @Override
                public void run() {
                    // applied on the main thread, so each observer call sees its own state
                    user.setTalkState(b.isTalking() ? (target != 0 ? TalkState.WHISPERING : TalkState.TALKING) : TalkState.PASSIVE);
                    user.setTransmissionEnded(b.isTransmissionEnded());
                    onVoiceActivityBoundary(user, target, b.getSequence(), b.isTalking(), b.isTransmissionEnded(),
                            transmissionId == null ? "" : transmissionId);
                    for (JumbleObserver o : observers) o.onUserTalkStateUpdated(user);
                }
            });
        }
    }

    private void dispatch(List<RxPttAudioClipStore.ClipEvent> events) {
        if (events == null) return;
        for (final RxPttAudioClipStore.ClipEvent e : events) {
            post(new Runnable() {
                @Override
                public void run() {
                    onReceivedAudioClipEvent(e);
                }
            });
        }
    }

    /** A talk start or end of a user, from the received voice packets. */
    protected void onVoiceActivityBoundary(User user, int target, int sequence, boolean transmissionStart,
                                           boolean transmissionEnd, String transmissionKey) {
    }

    /** Whether received voice of this user and target is played live (else it is only captured). */
    protected boolean shouldDecodeLiveVoice(User sender, int target) {
        return true;
    }

    protected void onReceivedAudioClipEvent(RxPttAudioClipStore.ClipEvent event) {
    }

    public void setReceivedPttCaptureEnabled(int session, boolean enabled) {
        dispatch(clipStore.setCaptureEnabled(session, enabled, System.currentTimeMillis()));
    }

    public void endReceivedAudioCaptureSession(int session, String reason) {
        dispatch(clipStore.failSession(session, reason, System.currentTimeMillis()));
    }

    public void resetVoiceActivityBoundarySession(int session) {
        boundaryTracker.endSession(session);
    }

    public boolean playReceivedAudioClip(String transmissionId) {
        RxPttAudioClipStore.PlaybackRequest request = clipStore.requestPlayback(transmissionId);
        dispatch(request.getEvents());
        if (!request.isAvailable()) return false;
        dispatch(clipStore.playbackStarted(request.getTransmissionId()));
        clipPlayer.play(request.getClip(), extras.getInt("audio_stream", AudioManager.STREAM_MUSIC), new ClipPlayer.Listener() {
            @Override
            public void onClipFinished(String id) {
                dispatch(clipStore.playbackFinished(id));
            }

            @Override
            public void onClipFailed(String id, String reason) {
                dispatch(clipStore.playbackFailed(id, reason));
            }
        });
        return true;
    }

    public void stopReceivedAudioClip(String reason) {
        clipPlayer.stop();
        dispatch(clipStore.stopPlayback(reason));
    }

    public void trimReceivedAudioClips(String reason) {
        dispatch(clipStore.trimCompleted(reason));
    }
}
