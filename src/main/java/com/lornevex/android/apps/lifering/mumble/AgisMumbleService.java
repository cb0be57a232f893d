/*
 * Runs the client's voice service on top of JumbleService and covers plain push-to-talk, direct
 * whispers to one user and a group voice call. Server user events update speaker indicators on the
 * map renderer, the ChannelCache activity log, whisper receive beeps and audio focus. Hardware and
 * target PTT requests get a CallGate generation token, run ahead of other work on the control
 * handler, and pass through whisperRouter or pttTargetManager to the engine's voice target.
 * startCallMedia reserves call peer sessions, switches to a communication route with speakerphone,
 * SCO and proximity handling, and restoreOperationalRoute later puts back the user's capture
 * settings once no PTT is armed. Preference changes become extras bundles that go through
 * configureExtras.
 */
package com.lornevex.android.apps.lifering.mumble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.DialogStyler;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.channels.ChannelCache;
import com.lornevex.android.apps.lifering.channels.TransmitController;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;
import com.lornevex.android.apps.lifering.voicecall.BoolFlags;
import com.lornevex.android.apps.lifering.voicecall.BoolUtil;
import com.lornevex.android.apps.lifering.voicecall.CallChecks;
import com.lornevex.android.apps.lifering.voicecall.CallGate;
import com.lornevex.android.apps.lifering.voicecall.CallStatusValidator;
import com.lornevex.android.apps.lifering.voicecall.EndpointIdStore;
import com.lornevex.android.apps.lifering.voicecall.IdTracker;
import com.lornevex.android.apps.lifering.voicecall.ParticipantRegistry;
import com.lornevex.android.apps.lifering.voicecall.RetryPolicy;
import com.lornevex.android.apps.lifering.voicecall.SequenceTracker;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallController;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.mimerio.jumble.JumbleService;
import com.mimerio.jumble.audio.RxPttAudioClipStore;
import com.mimerio.jumble.model.IChannel;
import com.mimerio.jumble.model.IMessage;
import com.mimerio.jumble.model.IUser;
import com.mimerio.jumble.model.Server;
import com.mimerio.jumble.model.TalkState;
import com.mimerio.jumble.model.User;
import com.mimerio.jumble.model.WhisperTargetSessions;
import com.mimerio.jumble.model.WhisperTargetUsers;
import com.mimerio.jumble.util.JumbleDisconnectedException;
import com.mimerio.jumble.util.JumbleException;
import com.mimerio.jumble.util.JumbleObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.messages.AppPreferences;
import app.messages.SessionManager;
import app.messages.TrackFile;
import app.messages.UpperKey;

/**
 * Extends JumbleService so the base class calls the voice boundary, live decode, clip event and
 * connection hooks below. It also listens to the default shared preferences so a changed setting
 * reaches the audio engine while the service runs.
 */
public class AgisMumbleService extends JumbleService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * A deferred Bluetooth PTT start polls SCO every 80 ms. After the sixth poll (about 480 ms)
     * "auto" input falls back to capturing at once; any other method resets the count and keeps
     * polling.
     */
    private static final int MAX_PTT_RETRIES = 6;
    private static final long PTT_RETRY_DELAY_MS = 80;

    /**
     * Set in onCreate from the watch feature flag. It forces audio input to be recreated on each
     * PTT start and shut down after each release or stop.
     */
    private boolean isWatchDevice;
    /**
     * True while bluetoothDevices holds at least one headset-class address, as reported by
     * connection-state broadcasts.
     */
    private volatile boolean bluetoothConnected;
    /**
     * Tracks whether the last focus request was granted. requestCallAudioFocus returns early while
     * it is true, and abandonAudioFocus always clears it, even on failure, so the next request
     * tries again.
     */
    private boolean audioFocusHeld;
    /**
     * Kept on API 26+ so abandonAudioFocus can hand the same request object back to AudioManager.
     */
    private AudioFocusRequest audioFocusRequest;
    private boolean audioInputCreated;
    /**
     * False until applySpeakerRoute first pushes the communication-call extras.
     * restoreOperationalRoute sets it false again, so the next call pushes them again.
     */
    private volatile boolean routeApplied;
    /**
     * Set when the normal route could not be restored yet, because PTT was armed, the user was
     * talking or the restore threw. restoreDeferredRoute retries it later.
     */
    private volatile boolean routeRestorePending;
    private volatile boolean speakerphoneOn;
    /**
     * Mirrors an "active" call state with media ready, as given to onCallStateChanged. It is one
     * input to the proximity start check.
     */
    private volatile boolean callActive;
    /**
     * Call-controlled flag passed to RetryPolicy.shouldRetry when the engine asks whether to
     * decode live voice.
     */
    private volatile boolean captureDeferred;
    /**
     * Elapsed-realtime time of the first near proximity reading; -1 means no near reading is
     * pending.
     */
    private long proximitySince = -1L;
    /**
     * Ignores events that lack a sensor or values and forwards the first reading with the sensor's
     * maximum range.
     */
    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event == null || event.sensor == null) return;
            float[] values = event.values;
            if (values == null || values.length == 0) return;
            onProximityReading(values[0], event.sensor.getMaximumRange());
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * These start on the main looper so they are never null. onCreate points both at the control
     * thread when that thread starts.
     */
    private Handler pttHandler = new Handler(Looper.getMainLooper());
    private Handler releaseHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingRelease;
    /**
     * The self-reposting SCO poll that startDelayedPtt creates. cancelDeferredPtt removes and
     * clears it.
     */
    private Runnable deferredPttStart;
    private int pttRetryCount;
    /**
     * Per-session sequence state built from voice boundary events. It decides whether a session
     * counts as live and lets call-tail and speaker-state handling skip normal talk processing.
     */
    private final SequenceTracker voiceActivityTracker = new SequenceTracker();
    /**
     * Sessions of current call participants, updated by updateCallPeers. Their talk events only
     * refresh speaker state and never add activity log entries or cues.
     */
    private final IdTracker callPeerTracker = new IdTracker();
    /**
     * Reserving a call session disables the engine's received-PTT capture for it and records it in
     * capturePttSessions. Releasing turns capture back on and drops it from the set.
     */
    private final ParticipantRegistry captureLeaseManager = new ParticipantRegistry(
            new ParticipantRegistry.Backend() {
                @Override
                public boolean reserve(int session) {
                    // Locks the synchronized set's own monitor, the same lock isPttCaptured and
                    // releaseReceivedCaptures use, so the check, the engine call and the set
                    // update happen as one step.
                    synchronized (capturePttSessions) {
                        // A duplicate reservation returns false without touching the engine.
                        if (!capturePttSessions.add(session)) return false;
                        try {
                            setReceivedPttCaptureEnabled(session, false);
                            return true;
                        } catch (RuntimeException error) {
                            // Undoes the add when the engine call throws, so the set never lists a
                            // session whose capture is still on.
                            capturePttSessions.remove(session);
                            throw error;
                        }
                    }
                }

                @Override
                public void release(int session) {
                    synchronized (capturePttSessions) {
                        // Sessions that were never reserved are left alone. The set entry is
                        // removed only after re-enabling succeeds, so a throwing call leaves it
                        // recorded.
                        if (!capturePttSessions.contains(session)) return;
                        setReceivedPttCaptureEnabled(session, true);
                        capturePttSessions.remove(session);
                    }
                }
            });
    /**
     * Sorted, unmodifiable session list of the current call. It is replaced as a whole rather than
     * changed in place and is empty when no call media is held.
     */
    private volatile List<Integer> callSessions = Collections.emptyList();
    private final Set<Integer> capturePttSessions = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Last stream type pushed to the engine. Integer.MIN_VALUE means unknown, which makes
     * refreshCaptureStream push again.
     */
    private int audioStream = Integer.MIN_VALUE;
    /**
     * Sessions whose whisper receive beep has already played. A later whisper from the same
     * session beeps again only after its deadline in callTailDeadlines has passed.
     */
    private final Set<Integer> callTailSessions = Collections.synchronizedSet(new HashSet<Integer>());
    private final Map<Integer, Long> callTailDeadlines = Collections.synchronizedMap(
            new HashMap<Integer, Long>());
    /**
     * Remote sessions that are talking now. While it is non-empty, hasActiveCallState keeps audio
     * focus held.
     */
    private final Set<Integer> talkingSessions = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Maps the controller's abstract ids to engine whisper targets. The id 255 stands for the
     * channel with no whisper target, so setting it clears the voice target and releasing it
     * unregisters nothing.
     */
    private final VoiceCallController whisperRouter = new VoiceCallController(
            new VoiceCallController.Backend() {
                @Override
                public void setTransmitting(boolean transmitting) {
                    // Starting a transmission needs the application's "ptt" input check to pass.
                    // Stopping is never blocked.
                    if (transmitting && !LifeRingApplication.getInstance().validateInput("ptt")) {
                        return;
                    }
                    setTalkingState(transmitting);
                }

                @Override
                public int getGroupCallId(List<Integer> sessions) {
                    int id = registerWhisperTarget(new WhisperTargetSessions(sessions, "LifeRing call"));
                    // A non-positive registration result is reported to the controller as 0.
                    return id > 0 ? id & 0xFF : 0;
                }

                @Override
                public int getDirectPttId(String receiverName) {
                    User user = findUser(receiverName);
                    // Returns 0 without registering anything when no other connected user matches
                    // the name.
                    if (user == null) return 0;
                    int id = registerWhisperTarget(new WhisperTargetUsers(user, false, false, null));
                    return id > 0 ? id & 0xFF : 0;
                }

                // 255 stands for normal channel talk without a whisper target
                @Override
                public int getChannelPttId() {
                    return 255;
                }

                @Override
                public void setActiveId(int id) {
                    setVoiceTargetId(id == 255 ? (byte) 0 : (byte) id);
                }

                @Override
                public void releaseId(int id) {
                    if (id != 255) unregisterWhisperTarget((byte) id);
                }
            });

    /**
     * A PushToTalkReceiver built in onCreate. It is registered for the talk actions on each
     * connection sync and unregistered on disconnect and destroy.
     */
    private BroadcastReceiver talkReceiver;

    /**
     * Guards userTalkTimes, which maps a user name to its sessions and the wall-clock time each
     * last had a connect or state update. findUser uses it to pick the newest of several sessions
     * sharing a name.
     */
    private final Object userTimeLock = new Object();
    private final Map<String, Map<Integer, Long>> userTalkTimes = new HashMap<>();
    private final ChannelCache activityLog = ChannelCache.getInstance();
    /**
     * TransmitController backend for direct PTT by receiver name. prepareSession registers a
     * whisper target for the user, beginCapture checks canReceiveDirectPtt, commitSession starts
     * the hardware PTT path, and currentMode reads the voice target as an unsigned byte.
     */
    private final TransmitController pttTargetManager = new TransmitController(
            new TransmitController.TransmitBackend() {
                @Override
                public int prepareSession(String receiverName) {
                    User user = findUser(receiverName);
                    if (user == null) return 0;
                    int id = registerWhisperTarget(new WhisperTargetUsers(user, false, false, null));
                    return id > 0 ? id & 0xFF : 0;
                }

                @Override
                public boolean beginCapture(String receiverName) {
                    return canReceiveDirectPtt(receiverName);
                }

                @Override
                public void commitSession() {
                    beginPttFromHardware();
                }

                @Override
                public void setMode(int mode) {
                    setVoiceTargetId((byte) mode);
                }

                @Override
                public void stopSession() {
                    onStopSession();
                }

                @Override
                public void releaseSession(int session) {
                    unregisterWhisperTarget((byte) session);
                }

                @Override
                public int currentMode() {
                    return getVoiceTargetId() & 0xFF;
                }
            });
    private MumbleSettings settings;
    private BroadcastReceiver bluetoothReceiver;
    private PowerManager.WakeLock proximityWakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private boolean proximityRegistered;
    private HandlerThread controlThread;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Coordinates PTT start and stop with generation tokens, tickets and armed, started and
     * closing flags. The closing flag doubles as the server-mute state that isServerMuted reports.
     */
    private final CallGate callGate = new CallGate();
    /**
     * True from startCallMedia until the call media is released or ended. Together with a
     * non-empty callSessions it makes hasActiveCaptureLease true, and that blocks ordinary PTT and
     * whisper changes.
     */
    private volatile boolean captureLeaseHeld;
    private boolean connectionSettled;

    private boolean proximityNear;
    /**
     * Posted 150 ms after a near reading. It grabs the screen-off wake lock only if the object is
     * still near after the minimum delay.
     */
    private final Runnable proximityCheck = new Runnable() {
        @Override
        public void run() {
            onProximityCheck();
        }
    };
    private boolean proximityMonitoring;
    private volatile boolean bluetoothScoActive;
    private boolean pttSoundEnabled;
    /**
     * Addresses of connected headset-class devices; bluetoothConnected is derived from whether it
     * is empty.
     */
    private final Set<String> bluetoothDevices = Collections.synchronizedSet(new HashSet<String>());

    private JumbleObserver connectionObserver = new JumbleObserver() {
        @Override
        public void onConnected() { }

        @Override
        public void onConnecting() {
            connectionSettled = false;
        }

        // On disconnect this cancels any PTT target, drains call peers, clears voice tracking, and
        // retires every activity log entry before marking all channels inactive.
        @Override
        public void onDisconnected(JumbleException e) {
            stopPttTarget("mumble-disconnected");
            callPeerTracker.drain();
            voiceActivityTracker.clear();
            activityLog.retireAll(System.currentTimeMillis());
            for (ChannelCache.ChannelSnapshot channel : activityLog.snapshot()) {
                activityLog.setActive(channel.getName(), false);
            }
        }

        @Override
        public void onLogError(String message) { }

        @Override
        public void onLogInfo(String message) { }

        @Override
        public void onLogWarning(String message) { }

        @Override
        public void onMessageLogged(IMessage message) { }

        @Override
        public void onPermissionDenied(String reason) { }

        @Override
        public void onUserConnected(IUser user) {
            // The talk time is recorded before any check, so findUser can rank this session at
            // once.
            recordUserTalkTime(user);
            // Only other users are marked active and told PTT availability. isSelfUser also treats
            // a null user or a lost connection as self.
            if (user != null && !isSelfUser(user)) {
                activityLog.setActive(user.getName(), true);
                notifyPttAvailability(user.getName(), canReceiveDirectPtt(user.getName()));
            }

            if(user.getTextureHash() != null && user.getTexture() == null)
                requestAvatar(user.getSession());

            notifyVoiceCallChanged();
        }

        @Override
        public void onUserJoinedChannel(IUser user, IChannel newChannel, IChannel oldChannel) {
            notifyVoiceCallChanged();
        }

        // Cleanup runs in order: talk time, voice tracking, activity log, clip capture, then
        // re-enabling received capture. If re-enabling throws, the session stays in
        // capturePttSessions. After that the PTT target, availability, call tail and talking state
        // for that name and session are cleared.
        @Override
        public void onUserRemoved(IUser user, String reason) {
            if (user == null) return;
            forgetUserTalkTime(user);
            voiceActivityTracker.removeEntry(user.getSession());
            activityLog.retire(user.getSession(), user.getName(),
                    System.currentTimeMillis());
            endReceivedAudioCaptureSession(user.getSession(), "User disconnected");
            resetVoiceActivityBoundarySession(user.getSession());
            synchronized (capturePttSessions) {
                if (capturePttSessions.contains(user.getSession())) {
                    try {
                        setReceivedPttCaptureEnabled(user.getSession(), true);
                        capturePttSessions.remove(user.getSession());
                    } catch (RuntimeException ignored) { }
                }
            }
            activityLog.setActive(user.getName(), false);
            removeTarget(user.getName());

            notifyPttAvailability(user.getName(), false);

            callTailSessions.remove(user.getSession());
            callTailDeadlines.remove(user.getSession());
            // Focus is reconsidered only when this user was one of the talking sessions.
            if (talkingSessions.remove(user.getSession())) releaseAudioFocusIfIdle();
            sendUserSpeakerStates(user);
            notifyVoiceCallChanged();
        }

        @Override
        public void onUserStateUpdated(IUser user) {
            try {
                recordUserTalkTime(user);

                // For the local user, server mute or suppression is mirrored into setServerMuted
                // and self mute or deafen into settings.
                if(user.getSession() == getSession().getSessionId()) {
                    setServerMuted(user.isMuted() || user.isSuppressed());
                    settings.applySelfState(user.isSelfMuted(), user.isSelfDeafened());
                    // In PTT mode a passive own talk state while not transmitting means nothing
                    // should be keyed, so any leftover target and deferred start are dropped.
                    if ("ptt".equals(settings.getAudioMode())
                            && user.getTalkState() == TalkState.PASSIVE
                            && !isTalking()) {
                        stopPttTarget("talk-state-passive");
                        cancelDeferredPtt();
                    }
                }

                if(user.getTextureHash() != null && user.getTexture() == null)
                    requestAvatar(user.getSession());

                // Call peers and sessions the voice tracker sees as live only get their indicator
                // replaced, with no cue, focus or activity changes.
                if (isCallPeer(user.getSession())) {
                    replaceSpeakerState(user);
                    return;
                }
                if (voiceActivityTracker.isLiveNow(user.getSession())) {
                    replaceSpeakerState(user);
                    return;
                }
                updateRxCapture(user);
                if (!isCallPeer(user.getSession())) {
                    updateCallTail(user);
                    sendTalkState(user);
                }
                notifyVoiceCallChanged();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Skips sessions whose call tail is suppressed, sessions with received capture reserved,
        // and call peers. Everyone else updates focus, whisper beeps, activity log and indicator,
        // in that order.
        @Override
        public void onUserTalkStateUpdated(IUser user) {
            if (isCallTailSuppressed(user)) return;
            if (user != null && (isPttCaptured(user.getSession())
                    || isCallPeer(user.getSession()))) return;
            updateRxCapture(user);
            updateCallTail(user);

            updateTalkActivity(user);
            sendTalkState(user);

            // transmit mode 1 is push-to-talk
            if (isConnected() && getSession().getSessionId() == user.getSession()
                    && getTransmitMode() == 1
                    && user.getTalkState() == TalkState.TALKING && pttSoundEnabled
                    && whisperRouter.getMode() != VoiceCallController.ActiveMode.VOICE_CALL) {
                // The key click plays only when the local user starts talking in PTT mode with PTT
                // sounds on and outside a voice call.
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1.0f);
            }
        }
    };


    private boolean hasTalkingSessions() {
        return !talkingSessions.isEmpty();
    }

    /**
     * Needs both the held flag and a non-empty session list. releaseCapture empties the list and
     * clears the flag together.
     */
    private boolean hasActiveCaptureLease() {
        return captureLeaseHeld && !callSessions.isEmpty();
    }

    /**
     * Handset mode rules Bluetooth out. Otherwise either the system HEADSET profile or the
     * broadcast-tracked device set is enough.
     */
    private boolean isBluetoothAudioAvailable() {
        return !settings.isHandsetMode()
                && (isBluetoothScoProfileConnected() || bluetoothConnected);
    }

    /**
     * Does nothing while focus is held. Over a Bluetooth route it asks for plain transient focus,
     * otherwise for transient focus that lets other audio duck. Below API 26 it uses the legacy
     * STREAM_MUSIC request with no listener.
     */
    private void requestCallAudioFocus() {
        try {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audio == null) return;
            if (audioFocusHeld) return;
            int focusGain = shouldUseBluetoothRoute() && isBluetoothAudioAvailable()
                    ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                    : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
            int granted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                audioFocusRequest = new AudioFocusRequest.Builder(focusGain)
                        .setAudioAttributes(attrs)
                        .setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(false)
                        .build();
                granted = audio.requestAudioFocus(audioFocusRequest);
            } else {
                granted = audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC, focusGain);
            }
            audioFocusHeld = granted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down call media. The old callSessions is reset before it is emptied, and with
     * stopReceivers the peer tracker is drained and each drained peer's indicator is queued. If
     * PTT is armed or the user is talking, the normal route is restored later by
     * restoreDeferredRoute.
     */
    private synchronized void releaseCapture(boolean stopReceivers, boolean broadcast) {
        callActive = false;
        stopProximity(true);
        resetCallPeers(callSessions);
        List<Integer> peers = stopReceivers
                ? callPeerTracker.drain()
                : Collections.<Integer>emptyList();
        resetCallPeers(peers);
        for (Integer session : peers) {
            queueSpeakerState(session.intValue());
        }

        whisperRouter.stopCall(stopReceivers);
        captureLeaseManager.releaseAll();
        callSessions = Collections.emptyList();
        captureLeaseHeld = false;

        if (stopReceivers) {
            captureDeferred = false;
        }
        if (!callGate.isArmed() && !isTalking()) {
            restoreOperationalRoute();
        } else {
            routeRestorePending = true;
        }
        // Focus and the SCO flag are released only when no lease, armed gate, own talking or
        // remote talker remains. A latched Bluetooth route keeps its SCO flag.
        if (!hasActiveCallState()) {
            releaseAudioFocusIfIdle();
            if (!isLatchedBluetoothRoute()) bluetoothScoActive = false;
        }
        if (broadcast) {
            broadcastPttActivity();
        }
    }

    /**
     * Any of these keeps audio focus and the current SCO state. releaseAudioFocusIfIdle and the
     * Bluetooth receiver both test it.
     */
    private boolean hasActiveCallState() {
        return captureLeaseHeld
                || callGate.isArmed()
                || isTalking()
                || hasTalkingSessions();
    }

    private void startCaptureNow(long generation) {
        startPttSession(generation);
    }

    /**
     * Re-pushes the route only while call media holds the lease, and keeps the current
     * speakerphone choice.
     */
    private void reapplyCallRoute() {
        if (!hasActiveCaptureLease()) return;
        applySpeakerRoute(speakerphoneOn);
    }

    private void notifyVoiceCallChanged() {
        LifeRingApplication app = LifeRingApplication.getInstance();
        if (app != null) app.releaseVoiceCall();
    }

    private void broadcastPttActivity() {
        sendBroadcast(new Intent("com.lornevex.android.private.ACTION_PTT_ACTIVITY_UPDATE"));
    }

    /**
     * Uses an empty name when the session is not in the user model.
     */
    private void queueSpeakerState(int session) {
        try {
            IUser u = getModelUsers() == null ? null : getModelUsers().get(session);

            String name = (u == null || u.getName() == null) ? "" : u.getName();
            OpenLayerRenderer renderer = LifeRingApplication.getInstance().getMapRenderer();
            if (renderer != null) renderer.queueSpeakerStates(session, name, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Out-of-range readings reset the near state and release the wake lock at once, without
     * waiting for far. The first in-range reading starts a 150 ms check, and later near readings
     * do not restart it because proximityNear is already true.
     */
    private void onProximityReading(float cm, float max) {
        synchronized (this) {
            if (!proximityMonitoring) return;
            if (!CallChecks.isRatioInRange(cm, max)) {
                proximityNear = false;
                proximitySince = -1L;
                mainHandler.removeCallbacks(proximityCheck);
                releaseProximityLock(false);
                return;
            }
            if (proximityNear) return;
            proximityNear = true;
            proximitySince = SystemClock.elapsedRealtime();
            mainHandler.removeCallbacks(proximityCheck);
            mainHandler.postDelayed(proximityCheck, 150L);
        }
    }

    private void onProximityCheck() {
        synchronized (this) {
            if (!proximityMonitoring || !proximityNear) return;
            if (!CallChecks.isMinDelayElapsed(proximitySince, SystemClock.elapsedRealtime())) {
                return;
            }
            acquireProximityLock();
        }
    }

    /**
     * Creates the lock once and not reference-counted, so repeated acquires need one release.
     * Where the screen-off level is unsupported nothing happens, and a runtime failure stops
     * monitoring.
     */
    private synchronized void acquireProximityLock() {
        try {
            if (proximityWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm == null) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    return;
                }
                proximityWakeLock = pm.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getPackageName() + ":voice_call_proximity");
                proximityWakeLock.setReferenceCounted(false);
            }
            if (!proximityWakeLock.isHeld()) proximityWakeLock.acquire();
        } catch (RuntimeException error) {
            Log.w("LifeRingVoiceCall", "voice call proximity unavailable", error);
            stopProximity(false);
        }
    }

    /**
     * The field is cleared before releasing so the next acquire builds a new lock. With waitForFar
     * on Lollipop and later the screen stays off until the sensor reports far.
     */
    private synchronized void releaseProximityLock(boolean waitForFar) {
        PowerManager.WakeLock wl = proximityWakeLock;
        proximityWakeLock = null;
        if (wl == null) return;
        try {
            if (!wl.isHeld()) return;
            if (waitForFar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wl.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            } else {
                wl.release();
            }
        } catch (RuntimeException error) {
            Log.w("LifeRingVoiceCall", "voice call proximity release failed", error);
        }
    }

    /**
     * Sends both the channel and the whisper variant with talking false, which clears every
     * indicator for a user who left. Own and unknown users are skipped.
     */
    private void sendUserSpeakerStates(IUser u) {
        try {
            if (u == null || !isConnected() || getSession() == null) return;
            if (u.getSession() == getSession().getSessionId()) return;
            OpenLayerRenderer renderer = LifeRingApplication.getInstance().getMapRenderer();
            if (renderer == null) return;

            renderer.sendSpeakerState(u.getSession(), u.getName(), u.getName(), false, false);
            renderer.sendSpeakerState(u.getSession(), u.getName(), u.getName(), true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A whisper shows as a chat indicator. Talking is taken from isTalkingUser, which counts
     * talking, shouting and whispering.
     */
    private void sendTalkState(IUser u) {
        try {
            if (u == null || !isConnected() || getSession() == null) return;
            if (u.getSession() == getSession().getSessionId()) return;
            OpenLayerRenderer renderer = LifeRingApplication.getInstance().getMapRenderer();
            if (renderer == null) return;
            TalkState ts = u.getTalkState();
            boolean talking = isTalkingUser(u);
            boolean chat = (ts == TalkState.WHISPERING);
            renderer.sendSpeakerState(u.getSession(), u.getName(), u.getName(), chat, talking);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void replaceSpeakerState(IUser u) {
        try {
            if (u == null || !isConnected() || getSession() == null) return;
            if (u.getSession() == getSession().getSessionId()) return;
            OpenLayerRenderer renderer = LifeRingApplication.getInstance().getMapRenderer();
            if (renderer == null) return;
            renderer.replaceSpeakerStates(u.getSession(), u.getName(), u.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dropSpeakerState(int session) {
        try {
            OpenLayerRenderer renderer = LifeRingApplication.getInstance().getMapRenderer();
            if (renderer != null) renderer.dropQueued(session);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isPttCaptured(int session) {
        synchronized (capturePttSessions) {
            return capturePttSessions.contains(session);
        }
    }

    /**
     * Skips null and non-positive sessions. For each peer it records the current talk state in the
     * voice tracker, clears its call tail, and retires its log entry with one shared timestamp.
     */
    private void resetCallPeers(List<Integer> sessions) {
        if (sessions == null || sessions.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Integer value : sessions) {
            if (value == null || value.intValue() <= 0) continue;
            int session = value.intValue();
            IUser u = getModelUsers() == null ? null : getModelUsers().get(session);
            boolean talking = isTalkingUser(u);
            voiceActivityTracker.markEntry(session, talking);
            callTailSessions.remove(session);
            callTailDeadlines.remove(session);
            if (u != null) {
                replaceSpeakerState(u);
                activityLog.retire(session, u.getName(), now);
            }
        }
    }

    /**
     * Stale generations are dropped. Audio input is recreated on watches, when it was never
     * created, or when it is not recording, and input errors are only logged. After focus and the
     * start cue, the gate arbiter refuses to key the mic while BoolFlags.negate on the lease check
     * is false.
     */
    private void startPttSession(long generation) {
        if (!LifeRingApplication.getInstance().validateInput("ptt")) {
            return;
        }
        if (!callGate.isCurrent(generation)) return;
        try {
            boolean inputRecording = false;
            try {
                inputRecording = getAudioHandler().isAudioInputRecording();
            } catch (Exception ignored) { }
            if (isWatchDevice || !audioInputCreated || !inputRecording) {
                getAudioHandler().createAudioInput();
                audioInputCreated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestCallAudioFocus();
        playPttStartCue();
        callGate.startArbitrated(generation, new CallGate.Arbiter() {
            @Override
            public CallGate.ArbitrationResult arbitrate(boolean active) {
                if (!BoolFlags.negate(hasActiveCaptureLease())) {
                    return CallGate.ArbitrationResult.REJECTED;
                }
                setTalkingState(true);
                return CallGate.ArbitrationResult.STARTED_LEGACY;
            }
        });
    }

    /**
     * Called through TransmitController.commitSession. A zero token means the gate issued none.
     * The start is posted at the front of the control queue and rechecks the generation there, so
     * a release that arrived in between cancels it.
     */
    private void beginPttFromHardware() {
        if (callGate.isClosing() || !isConnected()) {
            return;
        }
        if (settings == null || !"ptt".equals(settings.getAudioMode())) return;
        final long generation = callGate.nextToken();
        if (generation == 0L) return;
        Handler ph = this.pttHandler;
        if (ph == null) ph = new Handler(Looper.getMainLooper());
        ph.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (!isConnected() || !callGate.isCurrent(generation) || isTalking()) return;
                cancelPendingPtt();
                if (shouldUseBluetoothRoute() && isBluetoothAudioAvailable()) {
                    requestCallAudioFocus();
                }
                updateBluetoothSco(true);
                // With Bluetooth input the start waits for SCO to connect before capture begins.
                if (usesBluetoothInput()) {
                    startDelayedPtt(generation);
                    return;
                }
                startCaptureNow(generation);
            }
        });
    }

    /**
     * Picks an AudioModes mode from handset mode, Bluetooth availability and SCO state. Only the
     * voice-communication mode plays the beep on the communication chain.
     */
    private void playWhisperRxBeep() {
        if (isPttCueSuppressed("whisper_rx_double_beep")) return;
        try {
            AudioModes.AudioMode mode = AudioModes.chooseAudioMode(
                    settings.isHandsetMode(),
                    isBluetoothAudioAvailable(),
                    isScoActive());
            boolean commChain = mode == AudioModes.AudioMode.VOICE_COMMUNICATION;
            LifeRingApplication.getInstance().playSoundAsync(
                    AppConstants.AlertType.DIRECT_PTT, false, commChain, commChain ? 0 : 3);
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing application or call state counts as the empty state. The result comes straight
     * from CallStatusValidator and is logged when it holds.
     */
    private boolean isPttCueSuppressed(String cue) {
        LifeRingApplication app = LifeRingApplication.getInstance();
        VoiceCallState session = app == null ? null : app.getVoiceCallState();
        String state = session == null ? "" : session.getState();
        boolean suppressed = CallStatusValidator.isAllowed(
                captureLeaseHeld,
                whisperRouter.getMode(),
                state);
        if (suppressed) {
            Log.i("LifeRingVoiceCall",
                    "VC_TRACE side=android phase=cue_suppressed cue=" + cue
                            + " state=" + (state.length() == 0 ? "none" : state)
                            + " mediaLease=" + captureLeaseHeld
                            + " owner=" + whisperRouter.getMode());
        }
        return suppressed;
    }

    private boolean isCallPeer(int session) {
        return session > 0 && callPeerTracker.contains(session);
    }

    /**
     * When the tracker shows the session as live, this clears its call tail, refreshes its
     * indicator, and retires its log entry once it stopped talking. The caller then skips normal
     * talk handling.
     */
    private boolean isCallTailSuppressed(IUser u) {
        if (u == null) return false;
        int session = u.getSession();
        boolean activeTalking = isTalkingUser(u);
        if (!voiceActivityTracker.isLiveRecorded(session, activeTalking)) return false;
        callTailSessions.remove(session);
        callTailDeadlines.remove(session);
        replaceSpeakerState(u);
        if (!activeTalking) {
            activityLog.retire(session, u.getName(), System.currentTimeMillis());
        }
        Log.i("LifeRingVoiceCall",
                "VC_TRACE side=android phase=call_tail_suppressed session="
                        + session + " talking=" + activeTalking);
        return true;
    }

    /**
     * Returns true for a null user or a lost connection, so callers that skip self also skip
     * these.
     */
    private boolean isSelfUser(IUser u) {
        if (u == null || !isConnected()) return true;
        try {
            return u.getSession() == getSession().getSessionId();
        } catch (JumbleDisconnectedException ignored) {
            return true;
        }
    }

    private void playWhisperTxBeep() {
        if (isPttCueSuppressed("whisper_tx_double_beep")) return;
        try {
            LifeRingApplication.getInstance().playSoundAsync(
                    AppConstants.AlertType.DIRECT_PTT, true, true, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * The low five bits of the voice target choose the cue, for example target 0 gives the channel
     * start beep and target 3 the whisper double beep. The channel beep uses the voice-call stream
     * when handset or Bluetooth output is in use, otherwise music.
     */
    private boolean playPttStartBeep() {
        if (isPttCueSuppressed("ptt_start")) return false;
        try {
            if (!LifeRingApplication.getInstance().getConfig().isVoiceEnabled()) return false;
            int target = getVoiceTargetId() & 0x1F;
            if (target > 0) {
                playWhisperTxBeep();
                return true;
            }
            boolean btOutput = shouldUseBluetoothRoute() && isBluetoothAudioAvailable();
            boolean handset = settings.isHandsetMode();
            usesBluetoothInput();
            isScoActive();
            boolean commChain = handset || btOutput;
            int streamType = commChain ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
            isBluetoothScoProfileConnected();
            isBluetoothScoOn();
            LifeRingApplication.getInstance().playSoundAsync(
                    AppConstants.AlertType.PTT_START, true, commChain, streamType);
            return true;
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }
    }

    /**
     * With Bluetooth input and no SCO yet, no cue plays and false is returned.
     */
    private boolean playPttStartCue() {
        if (usesBluetoothInput() && !isScoActive()) return false;
        return playPttStartBeep();
    }

    /**
     * Starts at once when SCO is already up. Otherwise the poll reposts itself and quits when the
     * generation goes stale or the user is already talking. In "auto" it gives up after
     * MAX_PTT_RETRIES and captures anyway; other methods keep waiting.
     */
    private void startDelayedPtt(final long generation) {
        cancelDeferredPtt();
        if (isScoActive()) {
            startCaptureNow(generation);
            return;
        }
        pttRetryCount = 0;
        deferredPttStart = new Runnable() {
            @Override
            public void run() {
                if (!callGate.isCurrent(generation) || isTalking()) {
                    cancelDeferredPtt();
                    return;
                }
                if (isScoActive()) {
                    cancelDeferredPtt();
                    startCaptureNow(generation);
                    return;
                }
                pttRetryCount++;
                if (pttRetryCount >= MAX_PTT_RETRIES) {
                    if ("auto".equals(settings.getAudioInputMethod())) {
                        cancelDeferredPtt();
                        startCaptureNow(generation);
                        return;
                    }
                    pttRetryCount = 0;
                }
                pttHandler.postDelayed(this, PTT_RETRY_DELAY_MS);
            }
        };
        pttHandler.postDelayed(deferredPttStart, PTT_RETRY_DELAY_MS);
    }

    private void cancelDeferredPtt() {
        Runnable pending = deferredPttStart;
        if (pending != null) {
            pttHandler.removeCallbacks(pending);
            deferredPttStart = null;
        }
    }

    private void cancelPendingPtt() {
        Runnable pending = pendingRelease;
        if (pending != null) {
            releaseHandler.removeCallbacks(pending);
            pendingRelease = null;
        }
    }

    /**
     * NONE is ignored, READY becomes a ready media result, and every other result becomes DEFERRED
     * on the call session.
     */
    private void applyChangeResult(VoiceCallController.ChangeResult result) {
        if (result == VoiceCallController.ChangeResult.NONE) {
            return;
        }
        LifeRingApplication app = LifeRingApplication.getInstance();
        if (app == null) {
            return;
        }
        VoiceCallSession session = app.getVoiceCallSession();
        if (session != null) {
            session.onMediaResult(result == VoiceCallController.ChangeResult.READY
                    ? VoiceCallSession.MediaResult.READY
                    : VoiceCallSession.MediaResult.DEFERRED);
        }
    }

    /**
     * Trims, uses the fallback when the text is blank or null, and cuts at 80 characters. For
     * example "  gone  " becomes "gone", and a 95-character reason keeps its first 80.
     */
    private static String trimOrDefault(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.length() == 0) {
            return fallback;
        }
        return clean.length() > 80 ? clean.substring(0, 80) : clean;
    }

    /**
     * The first application in a call pushes voice-communication source, call stream and noise and
     * echo processing. SCO is requested only when the speaker is off. Any failure comes back as
     * IllegalStateException, which switchSpeaker and startCallMedia catch.
     */
    private void applySpeakerRoute(boolean speaker) {
        try {
            if (!routeApplied) {
                Bundle routeBundle = new Bundle();
                routeBundle.putInt("audio_source", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                routeBundle.putInt("audio_stream", AudioManager.STREAM_VOICE_CALL);
                routeBundle.putBoolean("enable_noise_suppressor", true);
                routeBundle.putBoolean("enable_acoustic_echo_canceler", true);
                routeBundle.putBoolean("enable_automatic_gain_control", false);
                configureExtras(routeBundle);
                audioStream = AudioManager.STREAM_VOICE_CALL;
            }
            updateBluetoothSco(!speaker);
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audio == null) throw new IllegalStateException("voice call audio manager unavailable");
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audio.setSpeakerphoneOn(speaker);
            speakerphoneOn = speaker;
            routeApplied = true;
            routeRestorePending = false;
            refreshProximityMonitor();
        } catch (Exception error) {
            throw new IllegalStateException("voice call audio route unavailable", error);
        }
    }

    /**
     * Unlike usesBluetoothInput this ignores handset mode. Callers combine it with
     * isBluetoothAudioAvailable, which does check it.
     */
    private boolean shouldUseBluetoothRoute() {
        String method = settings.getAudioInputMethod();
        if ("bluetooth".equals(method)) return true;
        return "auto".equals(method) && isBluetoothScoProfileConnected();
    }

    /**
     * Runs only while the gate is armed and not yet started. A pending channel name from
     * pttTargetManager starts a direct PTT to that name, otherwise channel PTT starts, and the
     * flag passed says whether the user was already transmitting.
     */
    private void ensureWhisperTarget() {
        if (!callGate.isArmed() || callGate.isStarted()) return;
        final boolean started = isTalking();
        final String name = pttTargetManager.getChannelName();
        final boolean named = name != null && name.trim().length() > 0;
        callGate.start(named, new Runnable() {
            @Override
            public void run() {
                if (named) {
                    whisperRouter.startDirectPtt(name, started);
                } else {
                    whisperRouter.startChannelPtt(started);
                }
            }
        });
    }

    /**
     * Under a gate ticket, un-keys the microphone if needed and stops the router.
     */
    private void stopWhisperSession() {
        final CallGate.Ticket ticket = callGate.acquire();
        callGate.release(ticket, new Runnable() {
            @Override
            public void run() {
                if (isTalking()) {
                    setTalkingState(false);
                }
                whisperRouter.stop();
            }
        });
    }

    /**
     * Handset and "bluetooth" input use the default source. "auto" uses the default source only
     * while the HEADSET profile is connected and the mic otherwise; any other method uses the mic.
     */
    private int resolveAudioSource() {
        if (settings.isHandsetMode()) {
            return MediaRecorder.AudioSource.DEFAULT;
        }
        String method = settings.getAudioInputMethod();
        if ("bluetooth".equals(method)) {
            return MediaRecorder.AudioSource.DEFAULT;
        }
        if ("auto".equals(method)) {
            return !isBluetoothScoProfileConnected()
                    ? MediaRecorder.AudioSource.MIC
                    : MediaRecorder.AudioSource.DEFAULT;
        }
        return MediaRecorder.AudioSource.MIC;
    }

    private boolean usesBluetoothInput() {
        if (settings.isHandsetMode()) return false;
        String method = settings.getAudioInputMethod();
        if ("bluetooth".equals(method)) return true;
        return "auto".equals(method) && isBluetoothScoProfileConnected();
    }

    /**
     * A disabled or missing adapter, or any exception such as a missing Bluetooth permission,
     * counts as not connected.
     */
    private boolean isBluetoothScoProfileConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return false;
        try {
            return adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException ignored) {
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isBluetoothScoOn() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            return am != null && am.isBluetoothScoOn();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The SCO broadcast flag is enough. Without it, SCO counts as active only on a latched route
     * where AudioManager still reports SCO on.
     */
    private boolean isScoActive() {
        if (bluetoothScoActive) return true;
        if (!isLatchedBluetoothRoute()) return false;
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            return am != null && am.isBluetoothScoOn();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Latched means the "latched" route mode with call-capable input, no handset mode, and the
     * HEADSET profile connected while no headset device is tracked from broadcasts. On such a
     * route SCO and communication mode stay up between transmissions.
     */
    private boolean isLatchedBluetoothRoute() {
        return !settings.isHandsetMode()
                && "latched".equals(settings.getBluetoothRouteMode())
                && !bluetoothConnected
                && isBluetoothAudioAvailable()
                && isCallAudioMethod(settings.getAudioInputMethod())
                && isBluetoothScoProfileConnected();
    }

    private static boolean isCallAudioMethod(String method) {
        return "auto".equals(method) || "bluetooth".equals(method);
    }

    /**
     * The voice-call stream is used on a latched Bluetooth route or in handset mode, and music
     * otherwise.
     */
    private int resolveAudioStream() {
        if (isBluetoothAudioAvailable() && isLatchedBluetoothRoute()) {
            return AudioManager.STREAM_VOICE_CALL;
        }
        if (settings.isHandsetMode()) {
            return AudioManager.STREAM_VOICE_CALL;
        }
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * Passes the lease flag and the voice-call mode flag to BoolUtil.neither. Whisper target
     * changes are refused when it returns false.
     */
    private boolean isVoiceOwned() {
        return BoolUtil.neither(
                hasActiveCaptureLease(),
                whisperRouter.getMode() == VoiceCallController.ActiveMode.VOICE_CALL);
    }

    /**
     * Same recreate rule as startPttSession without the watch case, but failures throw so
     * startCallMedia can end the call.
     */
    private void ensureAudioInput() {
        try {
            boolean inputRecording = false;
            try {
                inputRecording = getAudioHandler().isAudioInputRecording();
            } catch (RuntimeException ignored) {
            }
            if (!audioInputCreated || !inputRecording) {
                getAudioHandler().createAudioInput();
                audioInputCreated = true;
            }
        } catch (Exception error) {
            throw new IllegalStateException("voice call audio input unavailable", error);
        }
    }

    private void releaseAudioFocusIfIdle() {
        if (!hasActiveCallState()) {
            abandonAudioFocus();
        }
    }

    /**
     * The held flag is cleared on every path, including a missing AudioManager or an exception, so
     * a failed abandon cannot block later requests.
     */
    private void abandonAudioFocus() {
        try {
            if (!audioFocusHeld) return;
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audio == null) {
                audioFocusHeld = false;
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest != null) {
                    audio.abandonAudioFocusRequest(audioFocusRequest);
                }
            } else {
                audio.abandonAudioFocus(null);
            }
            audioFocusHeld = false;
        } catch (Exception e) {
            e.printStackTrace();
            audioFocusHeld = false;
        }
    }

    // True when a headset, Bluetooth or wired route may carry the call audio instead of the earpiece.
    private boolean isAudioRouteIdle(AudioManager audio) {
        // A missing AudioManager, or an exception while checking, also counts as a possible
        // alternative route.
        if (audio == null) return true;
        try {
            if (!bluetoothScoActive && !bluetoothConnected && !isBluetoothScoProfileConnected()
                    && !audio.isBluetoothScoOn() && !audio.isWiredHeadsetOn()) {
                return false;
            }
        } catch (RuntimeException ignored) {
        }
        return true;
    }

    /**
     * Starts monitoring only when CallChecks allows it for the call state, the lease, speakerphone
     * and the route; otherwise monitoring stops and the lock is released waiting for far.
     */
    private synchronized void refreshProximityMonitor() {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        boolean route = isAudioRouteIdle(audio);
        if (!CallChecks.isStartAllowed(callActive, hasActiveCaptureLease(), speakerphoneOn, route)) {
            stopProximity(true);
            return;
        }
        startProximityMonitoring();
    }

    /**
     * Marks monitoring on even when the listener is already registered. Without a usable proximity
     * sensor it takes the screen-off lock straight away.
     */
    private synchronized void startProximityMonitoring() {
        proximityMonitoring = true;
        if (proximityRegistered) return;
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            proximitySensor = sensorManager == null
                    ? null
                    : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (sensorManager != null && proximitySensor != null
                    && sensorManager.registerListener(proximityListener,
                    proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)) {
                proximityRegistered = true;
                return;
            }

            acquireProximityLock();
        } catch (RuntimeException error) {
            Log.w("LifeRingVoiceCall", "voice call proximity monitoring unavailable", error);
            acquireProximityLock();
        }
    }

    /**
     * Clears the debounce state and sensor references, so the next start registers the listener
     * again.
     */
    private synchronized void stopProximity(boolean releaseLock) {
        proximityMonitoring = false;
        proximityNear = false;
        proximitySince = -1L;
        mainHandler.removeCallbacks(proximityCheck);
        if (proximityRegistered && sensorManager != null) {
            try {
                sensorManager.unregisterListener(proximityListener);
            } catch (RuntimeException ignored) {
            }
        }
        proximityRegistered = false;
        proximitySensor = null;
        sensorManager = null;
        releaseProximityLock(releaseLock);
    }

    private void applyRoutingHint(boolean speaker) {
    }

    /**
     * A talking user adds an open entry, with a direct route when whispering. A stopped user whose
     * transmission has not ended adds a closing channel entry and resets the boundary session.
     * Non-User instances count as ended.
     */
    private void updateTalkActivity(IUser user) {
        if (isSelfUser(user)) return;
        if (isPttCaptured(user.getSession())) return;
        boolean talking = isTalkingUser(user);
        boolean transmissionEnded = !(user instanceof User) || ((User) user).isTransmissionEnded();
        if (talking) {
            TalkState ts = user.getTalkState();
            activityLog.add(user.getSession(),
                    user.getName(),
                    resolveSessionName(user.getName()),
                    ts == TalkState.WHISPERING ? ChannelCache.Route.DIRECT : ChannelCache.Route.CHANNEL,
                    true,
                    false,
                    System.currentTimeMillis());
            return;
        }
        if (!transmissionEnded) {
            activityLog.add(user.getSession(),
                    user.getName(),
                    resolveSessionName(user.getName()),
                    ChannelCache.Route.CHANNEL,
                    false,
                    false,
                    System.currentTimeMillis());
            resetVoiceActivityBoundarySession(user.getSession());
        }
    }

    private static boolean isHeadsetDevice(BluetoothDevice device) {
        if (device == null) return false;
        try {
            BluetoothClass btClass = device.getBluetoothClass();
            if (btClass == null) return false;
            int deviceClass = btClass.getDeviceClass();
            return deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                    || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Set add and remove return true only on change, so focus is requested once per burst and
     * reconsidered only when a talker stops.
     */
    private void updateRxCapture(IUser user) {
        if (user == null || !isConnected() || getSession() == null) return;
        int session = user.getSession();
        if (session == getSession().getSessionId()) return;
        if (isTalkingUser(user)) {
            if (talkingSessions.add(session)) requestCallAudioFocus();
        } else if (talkingSessions.remove(session)) {
            releaseAudioFocusIfIdle();
        }
    }

    /**
     * Group call members never beep. Example: a whisper starts and beeps; a non-ended passive
     * state 200 ms later sets a deadline 1000 ms ahead; a whisper before then stays silent, and
     * one after it beeps again. An ended or non-whisper state clears the tail.
     */
    private void updateCallTail(IUser user) {
        if (user == null || !isConnected() || getSession() == null) return;
        int session = user.getSession();
        if (session == getSession().getSessionId()) return;
        if (whisperRouter.isGroupMember(session)) {
            callTailSessions.remove(session);
            callTailDeadlines.remove(session);
            if (user.getTalkState() == TalkState.WHISPERING) {
                Log.i("LifeRingVoiceCall",
                        "VC_TRACE side=android phase=rx_cue_suppressed reason=voice_call_session session="
                                + session);
            }
            return;
        }
        TalkState ts = user.getTalkState();
        if (ts == TalkState.WHISPERING) {
            long now = SystemClock.elapsedRealtime();
            Long deadline = callTailDeadlines.get(session);
            boolean freshTwinkle = deadline != null && deadline.longValue() < now;
            if (callTailSessions.add(session) || freshTwinkle) playWhisperRxBeep();
        } else {
            boolean transmissionEnded = user instanceof User && ((User) user).isTransmissionEnded();
            if (ts == TalkState.PASSIVE && !transmissionEnded) {
                if (callTailSessions.contains(session) && !callTailDeadlines.containsKey(session)) {
                    callTailDeadlines.put(session, SystemClock.elapsedRealtime() + 1000L);
                }
                return;
            }
            callTailSessions.remove(session);
        }
        callTailDeadlines.remove(session);
    }

    /**
     * The gate's closing flag is the mute state, so a repeated value does nothing. Muting cancels
     * deferred starts and the target, suspends the router, and un-keys unless the ticket had
     * started. Unmuting lifts the suspension.
     */
    private void setServerMuted(boolean muted) {
        if (callGate.isClosing() == muted) {
            return;
        }
        final VoiceCallController.ChangeResult[] change =
                new VoiceCallController.ChangeResult[] { VoiceCallController.ChangeResult.NONE };
        CallGate gate = callGate;
        boolean flush;
        if (muted) {
            final CallGate.Ticket ticket = gate.acquireClosing();
            cancelDeferredPtt();
            flush = pttTargetManager.stop("server-muted");
            callGate.release(ticket, new Runnable() {
                @Override
                public void run() {
                    change[0] = whisperRouter.setSuspended(true);
                    if (!ticket.isStarted() && isTalking()) {
                        setTalkingState(false);
                    }
                }
            });
        } else {
            gate.beginExclusive(false, new Runnable() {
                @Override
                public void run() {
                    change[0] = whisperRouter.setSuspended(false);
                }
            });
            flush = false;
        }
        // The route is re-pushed only when stopping the target changed something. The router
        // result is reported only while call media holds the lease.
        if (flush) reapplyCallRoute();
        if (hasActiveCaptureLease()) applyChangeResult(change[0]);
        Intent intent = new Intent("com.lornevex.android.private.ACTION_PTT_SERVER_MUTE_STATE_UPDATE");
        intent.putExtra("ptt_server_muted", muted);
        sendBroadcast(intent);
    }

    private void notifyPttAvailability(String name, boolean enabled) {
        try {
            OpenLayerRenderer renderer = LifeRingApplication.getInstance().getMapRenderer();
            if (renderer != null) renderer.sendPttAvailability(name, enabled);
        } catch (Exception ignored) {
        }
    }

    /**
     * A track's label text wins. Otherwise a non-blank display name replaces the trimmed target,
     * which is returned as is when no track exists.
     */
    private String resolveSessionName(String target) {
        String name = target == null ? "" : target.trim();
        TrackFile file = findTrack(name);
        if (file != null) {
            String shortName = file.getLabel() == null ? null : file.getLabel().getText();
            if (shortName != null && shortName.trim().length() > 0) {
                return shortName.trim();
            }
            String display = LifeRingApplication.getInstance().getDisplayName(name);
            if (display != null && display.trim().length() > 0) {
                name = display.trim();
            }
        }
        return name;
    }

    /**
     * Looks up preferences by UpperKey and falls back to the session manager with -1 when the
     * preferences lack the track.
     */
    private TrackFile findTrack(String target) {
        String name = target == null ? "" : target.trim();
        if (name.length() == 0) return null;
        LifeRingApplication app = LifeRingApplication.getInstance();
        AppPreferences prefs = app == null ? null : app.getAppPreferences();
        if (prefs == null) return null;
        UpperKey key = new UpperKey(name);
        TrackFile file = prefs.findTrack(key);
        return file == null ? SessionManager.getInstance().find(key, -1) : file;
    }

    /**
     * Matches names without case and never returns the local user. The newest recorded talk time
     * wins; with no time above zero the highest session id is used. Example: two users named Bob
     * at sessions 7 and 12 with times 1000 and 0 give 7, and with both times 0 give 12.
     */
    private User findUser(String receiver) {
        if (receiver == null || getSession() == null || getModelUsers() == null) {
            return null;
        }
        String name = receiver.trim();
        if (name.length() == 0) return null;
        int localSession = getSession().getSessionId();
        User recent = null;
        long recentTime = 0L;
        User fallback = null;
        for (User user : getModelUsers().values()) {
            if (user == null || user.getSession() == localSession || user.getName() == null) {
                continue;
            }
            if (user.getName().equalsIgnoreCase(name)) {
                long listedAt = getUserTalkTime(user.getName(), user.getSession());
                if (listedAt > recentTime) {
                    recent = user;
                    recentTime = listedAt;
                }
                if (fallback == null || user.getSession() > fallback.getSession()) {
                    fallback = user;
                }
            }
        }
        return recent != null ? recent : fallback;
    }

    /**
     * TransmitController calls this to stop its session. It resets the gate before un-keying so
     * pending starts from older tokens are dropped.
     */
    private void onStopSession() {
        callGate.reset();
        cancelDeferredPtt();

        if (isTalking()) setTalkingState(false);
        if (isWatchDevice) {
            try {
                getAudioHandler().shutdownAudioInput();
            } catch (Exception ignored) { }
            audioInputCreated = false;
        }
        updateBluetoothSco(false);
        releaseAudioFocusIfIdle();
        if (!isLatchedBluetoothRoute()) bluetoothScoActive = false;
        refreshCaptureStream();
    }

    /**
     * PTT mode keeps a latched route on and otherwise enables SCO only when `connected` is true,
     * the method is not "phone", handset mode is off and the HEADSET profile is connected. Other
     * audio modes follow the input method and profile state. Errors are logged, never thrown.
     */
    private void updateBluetoothSco(boolean connected) {
        if (!isConnected()) return;
        boolean txMode = "ptt".equals(settings.getAudioMode());
        String method = settings.getAudioInputMethod();
        if (txMode) {
            try {
                if (isLatchedBluetoothRoute()) {
                    enableBluetoothSco();
                } else if (!connected) {
                    disableBluetoothSco();
                } else if (!"phone".equals(method)
                        && !settings.isHandsetMode()
                        && isBluetoothScoProfileConnected()) {
                    enableBluetoothSco();
                } else {
                    disableBluetoothSco();
                }
            } catch (Exception e) { e.printStackTrace(); }
            return;
        }
        if ("auto".equals(method)) {
            try {
                if (isBluetoothScoProfileConnected()
                        && (!"ptt".equals(settings.getAudioMode()) || connected)) {
                    enableBluetoothSco();
                } else {
                    disableBluetoothSco();
                }
            } catch (Exception e) { e.printStackTrace(); }
            return;
        }
        if ("bluetooth".equals(method)) {
            try {
                if (isBluetoothScoProfileConnected()) {
                    enableBluetoothSco();
                } else {
                    disableBluetoothSco();
                }
            } catch (Exception e) { e.printStackTrace(); }
            return;
        }
        if ("ptt".equals(settings.getAudioMode()) && !connected) {
            try { disableBluetoothSco(); } catch (Exception e) { e.printStackTrace(); }
            return;
        }
        if (settings.isHandsetMode() || "phone".equals(method)) {
            try { disableBluetoothSco(); } catch (Exception e) { e.printStackTrace(); }
            return;
        }
        if ("bluetooth".equals(settings.getAudioInputMethod())) {
            try { enableBluetoothSco(); } catch (Exception e) { e.printStackTrace(); }
            return;
        }
        try {
            if (isBluetoothAudioAvailable()) enableBluetoothSco();
            else disableBluetoothSco();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Only handset-class devices with a non-blank address are tracked. Other connection states
     * leave the set unchanged before the flag is recomputed.
     */
    private void handleBluetoothIntent(Intent intent) {
        if (intent == null) return;
        try {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (!isHeadsetDevice(device)) return;
            String address = device.getAddress();
            if (address == null || address.trim().isEmpty()) return;
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                bluetoothDevices.add(address);
            } else if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                bluetoothDevices.remove(address);
            }
            bluetoothConnected = !bluetoothDevices.isEmpty();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Pushes the stream only when it differs from the one last applied.
     */
    private void refreshCaptureStream() {
        if (!isConnected()) return;
        try {
            int streamType = resolveAudioStream();
            if (this.audioStream == streamType) return;
            Bundle bundle = new Bundle();
            bundle.putInt("audio_stream", streamType);
            configureExtras(bundle);
            this.audioStream = streamType;
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Puts back the capture source, stream and user-chosen noise, echo and gain settings, turns
     * speakerphone off and drops SCO. Communication mode is kept on a latched route. On failure
     * the restore is left pending.
     */
    private void restoreOperationalRoute() {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("audio_source", resolveAudioSource());
            int stream = resolveAudioStream();
            bundle.putInt("audio_stream", stream);
            bundle.putBoolean("enable_noise_suppressor", settings.isNoiseSuppressorEnabled());
            bundle.putBoolean("enable_acoustic_echo_canceler", settings.isEchoCancelerEnabled());
            bundle.putBoolean("enable_automatic_gain_control", settings.isAutoGainEnabled());
            configureExtras(bundle);
            audioStream = stream;
            updateBluetoothSco(false);
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audio != null) {
                audio.setSpeakerphoneOn(false);
                if (!isLatchedBluetoothRoute()) {
                    audio.setMode(AudioManager.MODE_NORMAL);
                }
            }
            speakerphoneOn = false;
            routeApplied = false;
            routeRestorePending = false;
            stopProximity(true);
        } catch (Exception error) {
            routeRestorePending = true;
            Log.w("LifeRingVoiceCall", "operational audio route restore deferred", error);
        }
    }

    /**
     * Retries a pending restore only when no call lease, armed gate or own transmission remains.
     */
    private void restoreDeferredRoute() {
        if (routeRestorePending && !hasActiveCaptureLease()
                && !callGate.isArmed() && !isTalking()) {
            restoreOperationalRoute();
        }
    }

    public boolean selectTrack(String nickname) {
        TrackFile track = findTrack(nickname);
        OpenLayerRenderer map = LifeRingApplication.getInstance().getMapRenderer();

        if (track == null || map == null) {
            return false;
        }

        map.centerMapAt(track.getLatitude(), track.getLongitude());
        return true;
    }

    /**
     * Like releaseCapture without draining peers, except it also un-keys when the router is idle
     * and the gate is unarmed. It always broadcasts activity.
     */
    private synchronized void endCallSession() {
        callActive = false;
        stopProximity(true);
        resetCallPeers(callSessions);
        whisperRouter.stopCall(false);
        if (isTalking() && whisperRouter.getMode() == VoiceCallController.ActiveMode.NONE
                && !callGate.isArmed()) {
            setTalkingState(false);
        }
        captureLeaseManager.releaseAll();
        callSessions = Collections.emptyList();
        captureLeaseHeld = false;
        if (!callGate.isArmed() && !isTalking()) {
            restoreOperationalRoute();
        } else {
            routeRestorePending = true;
        }
        if (!hasActiveCallState()) {
            releaseAudioFocusIfIdle();
            if (!isLatchedBluetoothRoute()) bluetoothScoActive = false;
        }
        broadcastPttActivity();
    }

    /**
     * Iterates a copied array so entries can be removed during the loop. A session whose re-enable
     * throws stays recorded.
     */
    private void releaseReceivedCaptures() {
        synchronized (capturePttSessions) {
            for (Integer session : capturePttSessions.toArray(new Integer[0])) {
                if (session == null) continue;
                try {
                    setReceivedPttCaptureEnabled(session, true);
                    capturePttSessions.remove(session);
                } catch (RuntimeException ignored) { }
            }
        }
    }

    /**
     * Public stop that un-keys and shuts down input on every device, not only watches.
     */
    public void stopCapture() {
        try {
            if (isTalking()) setTalkingState(false);
            try {
                getAudioHandler().shutdownAudioInput();
            } catch (Exception ignored) { }
            audioInputCreated = false;
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The activity broadcast fires only when the log's changed flag goes from false to true, so
     * repeated boundaries do not flood listeners. A non-empty transmission key marks the clip as
     * capturing.
     */
    private void recordVoiceActivity(IUser user, int target, boolean transmissionStart, boolean transmissionEnd, String transmissionKey) {
        if (isSelfUser(user) || isPttCaptured(user.getSession())) return;
        boolean wasTalking = activityLog.isChanged();
        // targets 0 and 1 are channel talk, all others are direct
        ChannelCache.Route sessionRoute = target != 0 && target != 1
                ? ChannelCache.Route.DIRECT : ChannelCache.Route.CHANNEL;
        activityLog.add(user.getSession(),
                user.getName(),
                resolveSessionName(user.getName()),
                sessionRoute,
                transmissionStart,
                transmissionEnd,
                transmissionKey,
                transmissionKey != null && transmissionKey.length() > 0 ? ChannelCache.FetchState.CAPTURING : ChannelCache.FetchState.UNAVAILABLE,
                System.currentTimeMillis());
        if (!wasTalking && activityLog.isChanged()) broadcastPttActivity();
        notifyPttAvailability(user.getName(), canReceiveDirectPtt(user.getName()));
    }

    /**
     * Returns 0 for an unknown name or session; 0 also loses every comparison in findUser.
     */
    public long getUserTalkTime(String name, int session) {
        if (name == null) return 0;
        synchronized (userTimeLock) {
            Map<Integer, Long> sessions = userTalkTimes.get(name);
            if (sessions == null) return 0;
            Long time = sessions.get(session);
            return time == null ? 0 : time;
        }
    }

    private void recordUserTalkTime(IUser user) {
        if (user == null || user.getName() == null) return;
        synchronized (userTimeLock) {
            Map<Integer, Long> sessions = userTalkTimes.get(user.getName());
            if (sessions == null) {
                sessions = new HashMap<>();
                userTalkTimes.put(user.getName(), sessions);
            }
            sessions.put(user.getSession(), System.currentTimeMillis());
        }
    }

    private void forgetUserTalkTime(IUser user) {
        if (user == null || user.getName() == null) return;
        synchronized (userTimeLock) {
            Map<Integer, Long> sessions = userTalkTimes.get(user.getName());
            if (sessions == null) return;
            sessions.remove(user.getSession());
            if (sessions.isEmpty()) {
                userTalkTimes.remove(user.getName());
            }
        }
    }

    /**
     * The local user never counts as talking; shouting and whispering count the same as talking.
     */
    private boolean isTalkingUser(IUser user) {
        if (user == null || !isConnected() || getSession() == null) return false;
        if (user.getSession() == getSession().getSessionId()) return false;
        TalkState state = user.getTalkState();
        return state == TalkState.TALKING
                || state == TalkState.SHOUTING
                || state == TalkState.WHISPERING;
    }

    /**
     * When a started gate is keyed toward this name, the whole target is stopped; otherwise it is
     * stopped only if it is the manager's current one.
     */
    private boolean removeTarget(String name) {
        String target = name == null ? "" : name.trim();
        String pending = pttTargetManager.getChannelName();
        if (callGate.isStarted() && target.length() > 0 && pending != null
                && target.equalsIgnoreCase(pending.trim())) {
            return stopPttTarget("target-removed");
        }
        return pttTargetManager.stopIfCurrent(name, "target-removed");
    }

    public boolean hasUser(String name) {
        return isConnected() && findUser(name) != null;
    }

    public boolean playClip(String transmissionId) {
        return playReceivedAudioClip(transmissionId);
    }

    public void stopClipPlayback() {
        stopReceivedAudioClip("Stopped");
    }

    public boolean isServerMuted() {
        return callGate.isClosing();
    }

    public boolean isCallMediaActive() {
        return hasActiveCaptureLease();
    }

    /**
     * Refused when input validation fails or the lease check blocks ordinary PTT.
     */
    public boolean requestPttTarget(String receiver) {
        if (!LifeRingApplication.getInstance().validateInput("ptt")) {
            return false;
        }
        if (!BoolFlags.negate(hasActiveCaptureLease())) return false;
        return pttTargetManager.start(receiver);
    }

    /**
     * The manager stop is skipped when the ticket started but was not retained. The router is
     * released, or suspended while muted, only when the ticket started or call media is held.
     * Returns true when either step changed something.
     */
    public boolean stopPttTarget(String reason) {
        final CallGate.Ticket ticket = callGate.acquire();
        boolean pending;
        if (!ticket.isRetained() && ticket.isStarted()) {
            pending = false;
        } else {
            pending = pttTargetManager.stop(reason);
        }
        final VoiceCallController.ChangeResult[] change =
                new VoiceCallController.ChangeResult[] { VoiceCallController.ChangeResult.NONE };
        callGate.release(ticket, new Runnable() {
            @Override
            public void run() {
                if (ticket.isStarted() || hasActiveCaptureLease()) {
                    change[0] = callGate.isClosing()
                            ? whisperRouter.setSuspended(true)
                            : whisperRouter.releasePtt();
                }
            }
        });
        if (pending || hasActiveCaptureLease()) reapplyCallRoute();
        applyChangeResult(change[0]);
        restoreDeferredRoute();
        return pending || change[0] != VoiceCallController.ChangeResult.NONE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            registerObserver(connectionObserver);
        } catch (Exception e) { e.printStackTrace(); }
        // Settings load before the control thread and receivers exist, because every handler below
        // reads them.
        this.settings = MumbleSettings.getInstance(this);
        this.settings.reload();
        pttSoundEnabled = this.settings.isPttSoundEnabled();
        this.isWatchDevice = getPackageManager().hasSystemFeature("android.hardware.type.watch");
        try {
            // If the control thread cannot start, both handlers fall back to the main looper.
            controlThread = new HandlerThread("ExampleMumblePttControl");
            controlThread.start();
            pttHandler = new Handler(controlThread.getLooper());
            releaseHandler = pttHandler;
        } catch (Exception error) {
            pttHandler = new Handler(Looper.getMainLooper());
            releaseHandler = new Handler(Looper.getMainLooper());
        }
        // Activity log timers run on pttHandler and can be cancelled by removing the same
        // runnable.
        activityLog.setScheduler(new ChannelCache.TaskScheduler() {
            @Override
            public ChannelCache.ScheduledTask schedule(final Runnable task, long delayMs) {
                pttHandler.postDelayed(task, delayMs);
                return new ChannelCache.ScheduledTask() {
                    @Override
                    public void cancel() {
                        pttHandler.removeCallbacks(task);
                    }
                };
            }
        });
        activityLog.setListener(new ChannelCache.ChannelIndexListener() {
            @Override
            public void onIndexReleased(int currentSession) {
                resetVoiceActivityBoundarySession(currentSession);
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        talkReceiver = new PushToTalkReceiver(this);

        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Bluetooth events are ignored while disconnected; onConnectionDisconnected
                // already reset the Bluetooth state.
                if (!isConnected()) return;
                String action = intent != null ? intent.getAction() : null;
                if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    handleBluetoothIntent(intent);
                    updateBluetoothSco(hasActiveCallState());
                    refreshCaptureStream();
                } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(
                            BluetoothProfile.EXTRA_STATE,
                            BluetoothProfile.STATE_DISCONNECTED);
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        handleBluetoothIntent(intent);
                        updateBluetoothSco(hasActiveCallState());
                        refreshCaptureStream();
                    } else if (state == BluetoothProfile.STATE_DISCONNECTED
                            && !hasActiveCallState()) {
                        try {
                            disableBluetoothSco();
                            bluetoothScoActive = false;
                        } catch (Exception ignored) { }
                        releaseAudioFocusIfIdle();
                        refreshCaptureStream();
                    }
                } else if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)
                        || AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                    int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    bluetoothScoActive = scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
                    refreshCaptureStream();
                }
                // Runs for every action, including wired headset plug, because the route decides
                // whether proximity blanking applies.
                refreshProximityMonitor();
            }
        };
        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        btFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        btFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        btFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        btFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        registerReceiver(bluetoothReceiver, btFilter);
    }

    /**
     * Stops the target and call before unregistering anything, so their broadcasts and route
     * restore still run. Handlers are emptied before the control thread quits.
     */
    @Override
    public void onDestroy() {
        stopPttTarget("service-destroyed");
        endCallSession();
        stopProximity(true);
        stopWhisperSession();
        activityLog.retireAll(System.currentTimeMillis());
        activityLog.setScheduler(null);
        activityLog.setListener(null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        try {
            unregisterReceiver(talkReceiver);
        } catch (IllegalArgumentException e) { e.printStackTrace(); }
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException e) { e.printStackTrace(); }
        cancelPendingPtt();
        cancelDeferredPtt();
        if (pttHandler != null) {
            pttHandler.removeCallbacksAndMessages(null);
        }

        if (releaseHandler != null) {
            releaseHandler.removeCallbacksAndMessages(null);
        }
        if (controlThread != null) {
            try {
                controlThread.quitSafely();
            } catch (Exception ignored) { }
            controlThread = null;
        }

        talkingSessions.clear();
        callTailSessions.clear();
        callTailDeadlines.clear();
        releaseReceivedCaptures();
        abandonAudioFocus();
        synchronized (userTimeLock) {
            userTalkTimes.clear();
        }
        bluetoothDevices.clear();
        bluetoothConnected = false;
        audioStream = Integer.MIN_VALUE;
        try {
            unregisterObserver(connectionObserver);
        } catch (Exception e) { e.printStackTrace(); }
        super.onDestroy();
    }

    @Override
    protected void onVoiceActivityBoundary(User user, int target, int sequence,
                                           boolean transmissionStart, boolean transmissionEnd,
                                           String transmissionKey) {
        // Captured sessions are skipped, call peers only refresh their indicator, and a boundary
        // the tracker absorbs replaces state instead of logging. A new start on a session that was
        // already live drops its queued indicator first.
        if (user != null) {
            if (isPttCaptured(user.getSession())) {
                return;
            }
            if (callPeerTracker.contains(user.getSession())) {
                replaceSpeakerState(user);
                return;
            }
            boolean wasLive = voiceActivityTracker.isLiveNow(user.getSession());
            if (voiceActivityTracker.advanceState(user.getSession(), sequence, transmissionEnd,
                    transmissionStart, System.currentTimeMillis())) {
                replaceSpeakerState(user);
                return;
            }
            if (wasLive && transmissionStart) {
                dropSpeakerState(user.getSession());
            }
        }
        recordVoiceActivity(user, target, transmissionStart, transmissionEnd, transmissionKey);
    }

    /**
     * Decoding is decided by RetryPolicy from the deferral flag, whether the sender is a call
     * peer, and the target.
     */
    @Override
    protected boolean shouldDecodeLiveVoice(User sender, int target) {
        return RetryPolicy.shouldRetry(
                captureDeferred,
                sender != null && isCallPeer(sender.getSession()),
                target);
    }

    @Override
    protected void onReceivedAudioClipEvent(RxPttAudioClipStore.ClipEvent event) {
        // Events without a transmission id are ignored.
        if (event == null || event.getTransmissionId().length() == 0) return;
        boolean changed = false;
        switch (event.getType()) {
            case STARTED:
            case CAPTURING:
                activityLog.updateState(event.getTransmissionId(), ChannelCache.FetchState.CAPTURING,
                        event.getDurationMs(), "");
                changed = true;
                break;
            case READY:
                activityLog.updateState(event.getTransmissionId(), ChannelCache.FetchState.READY,
                        event.getDurationMs(), "");
                changed = true;
                break;
            case FAILED:
                activityLog.updateState(event.getTransmissionId(), ChannelCache.FetchState.FAILED,
                        event.getDurationMs(),
                        trimOrDefault(event.getReason(), "Recording unavailable"));
                changed = true;
                break;
            case EVICTED:
                activityLog.updateState(event.getTransmissionId(), ChannelCache.FetchState.EXPIRED,
                        event.getDurationMs(),
                        trimOrDefault(event.getReason(), "Recording expired"));
                changed = true;
                break;
            case PLAYBACK_STARTED:
                activityLog.setPlaybackState(event.getTransmissionId(), ChannelCache.PlaybackState.PLAYING, "");
                changed = true;
                break;
            case PLAYBACK_STOPPED:
                activityLog.setPlaybackState(event.getTransmissionId(), ChannelCache.PlaybackState.IDLE, "");
                changed = true;
                break;
            case PLAYBACK_FAILED:
                // A missing output device leaves the clip playable and idle with a reason. Any
                // other playback failure marks the clip itself failed.
                if ("Audio output unavailable".equals(event.getReason())) {
                    activityLog.setPlaybackState(event.getTransmissionId(), ChannelCache.PlaybackState.IDLE,
                            "Audio output unavailable");
                    changed = true;
                    break;
                }
                activityLog.updateState(event.getTransmissionId(), ChannelCache.FetchState.FAILED,
                        event.getDurationMs(),
                        trimOrDefault(event.getReason(), "Playback unavailable"));
                changed = true;
                break;
            default:
                break;
        }
        if (changed) broadcastPttActivity();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Clips are trimmed at low or critical running memory and at background level or above.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            trimReceivedAudioClips("Memory pressure");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        trimReceivedAudioClips("Memory pressure");
    }

    /**
     * Each key becomes one engine extra, or a local update. Connection-level keys, or a
     * configureExtras result of true, call for a reconnect, which is announced with an overlay
     * dialog only while connected.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key == null) return;
        boolean restart = false;
        Bundle bundle = new Bundle();
        if(key.equals("audioInputMethod")) {
            bundle.putInt("transmit_mode", settings.getTransmitModeValue());
        } else if(key.equals("handset_mode")) {
            applyRoutingHint(isConnected() && settings.isHandsetMode());
            bundle.putInt("audio_source", resolveAudioSource());
            updateBluetoothSco(false);
        } else if(key.equals("ptt_mic_source")) {
            // Clearing this forces the next PTT start to recreate input with the new source.
            audioInputCreated = false;
            bundle.putInt("audio_source", resolveAudioSource());
            updateBluetoothSco(false);
            refreshCaptureStream();
        } else if (key.equals("ptt_bt_route_mode")) {
            updateBluetoothSco(callGate.isArmed() || isTalking());
            refreshCaptureStream();
        } else if(key.equals("vadThreshold")) {
            bundle.putFloat("detection_threshold", settings.getVadThreshold());
        } else if(key.equals("hotCorner") || key.equals("useTts")) {
            // handled elsewhere
        } else if(key.equals("shortTtsMessages")) {
            settings.reload();
        } else if(key.equals("inputVolume")) {
            bundle.putFloat("amplitude_boost", settings.getAmplitudeBoost());
        } else if (key.equals("half_duplex")) {
            bundle.putBoolean("half_duplex", settings.isHalfDuplex());
        } else if (key.equals("preprocessor_enabled")) {
            bundle.putBoolean("enable_preprocessor", settings.isPreprocessorEnabled());
        } else if (key.equals("ptt_noise_suppressor")) {
            bundle.putBoolean("enable_noise_suppressor", settings.isNoiseSuppressorEnabled());
        } else if (key.equals("ptt_acoustic_echo_canceler")) {
            bundle.putBoolean("enable_acoustic_echo_canceler", settings.isEchoCancelerEnabled());
        } else if (key.equals("ptt_automatic_gain_control")) {
            bundle.putBoolean("enable_automatic_gain_control", settings.isAutoGainEnabled());
        } else if (key.equals("ptt_sound")) {
            pttSoundEnabled = settings.isPttSoundEnabled();
        } else if (key.equals("input_bitrate")) {
            bundle.putInt("input_quality", settings.getInputBitrate());
        } else if (key.equals("input_quality")) {
            bundle.putInt("input_frequency", settings.getInputFrequency());
        } else if (key.equals("audio_per_packet")) {
            bundle.putInt("frames_per_packet", settings.getFramesPerPacket());
        } else if(key.equals("certificatePath") || key.equals("certificatePassword")
                || key.equals("forceTcp") || key.equals("useTor")
                || key.equals("chatNotify") || key.equals("disableOpus")) {
            restart = true;
        }
        if(bundle.size() > 0) {
            try {
                restart |= configureExtras(bundle);
                refreshCaptureStream();
            } catch (Exception e) { e.printStackTrace(); }
        }
        if(restart && isConnected()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Information")
                    .setMessage("A reconnect is required for this change to take effect.")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            DialogStyler.styleDialog(dialog, this);
        }
    }

    /**
     * Reapplies saved self mute or deafen, registers the talk receiver, and marks input for
     * recreation once the server state is synchronized.
     */
    @Override
    public void onConnectionSynchronized() {
        try {
            super.onConnectionSynchronized();
            if (settings.isSelfMuted() || settings.isSelfDeafened()) {
                try {
                    setSelfMuteDeafState(settings.isSelfMuted(), settings.isSelfDeafened());
                } catch (Exception e) { e.printStackTrace(); }
            }
            IntentFilter talk = new IntentFilter("com.mimerio.mumbleclient.action.TALK");
            talk.addAction(PushToTalkReceiver.ACTION_BUTTON_PRESSED);
            talk.addAction(PushToTalkReceiver.ACTION_BUTTON_RELEASED);
            registerReceiver(talkReceiver, talk);
            if (settings.isHandsetMode()) applyRoutingHint(true);
            audioInputCreated = false;
            updateBluetoothSco(false);
            refreshCaptureStream();
            {
                LifeRingApplication app = LifeRingApplication.getInstance();
                if (app != null) app.setConnected(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops whisper and call media, then clears mute, focus, SCO, talk tracking and receivers. The
     * stream is reset to unknown so the next connection pushes it again.
     */
    @Override
    public void onConnectionDisconnected(JumbleException e) {
        super.onConnectionDisconnected(e);
        stopWhisperSession();
        endCallSession();
        {
            LifeRingApplication app = LifeRingApplication.getInstance();
            if (app != null) app.setConnected(false);
        }
        activityLog.retireAll(System.currentTimeMillis());
        setServerMuted(false);
        cancelPendingPtt();
        talkingSessions.clear();
        callTailSessions.clear();
        callTailDeadlines.clear();
        releaseReceivedCaptures();
        abandonAudioFocus();
        synchronized (userTimeLock) {
            userTalkTimes.clear();
        }
        try {
            disableBluetoothSco();
            bluetoothScoActive = false;
        } catch (Exception ignored) { }
        audioInputCreated = false;
        bluetoothDevices.clear();
        bluetoothConnected = false;
        audioStream = Integer.MIN_VALUE;
        try {
            unregisterReceiver(talkReceiver);
        } catch (IllegalArgumentException ignored) { }
        applyRoutingHint(false);
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphoneOn;
    }

    /**
     * Works only while call media holds the lease; a route failure is logged and reported as
     * false.
     */
    public synchronized boolean switchSpeaker(boolean enabled) {
        if (!hasActiveCaptureLease()) return false;
        try {
            applySpeakerRoute(enabled);
            return true;
        } catch (RuntimeException error) {
            Log.w("LifeRingVoiceCall", "voice call route switch failed speaker=" + enabled, error);
            return false;
        }
    }

    @Override
    public void cancelReconnect() {
        try {
            super.cancelReconnect();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * These self mute controls act only while connected in PTT mode.
     */
    public void selfMute() {
        if(isConnected() && "ptt".equals(settings.getAudioMode())) {
            setSelfMuteDeafState(true, false);
        }
    }

    public void selfMuteDeafen() {
        if(isConnected() && "ptt".equals(settings.getAudioMode())) {
            setSelfMuteDeafState(true, true);
        }
    }

    public void selfUnmute() {
        if(isConnected() && "ptt".equals(settings.getAudioMode())) {
            setSelfMuteDeafState(false, false);
        }
    }

    public void selfUnmuteAll() {
        if(isConnected() && "ptt".equals(settings.getAudioMode())) {
            setSelfMuteDeafState(false, false);
        }
    }

    /**
     * Hardware press entry. Toggle mode does nothing on press because stopPttFromHardware flips
     * transmission on release. The posted task rechecks every condition, since settings or gate
     * state may change before it runs.
     */
    public void startPttFromHardware() {
        if (!LifeRingApplication.getInstance().validateInput("ptt")) {
            return;
        }
        if (!BoolFlags.negate(hasActiveCaptureLease())) return;
        if (callGate.isClosing()) return;
        if (!isConnected() || !"ptt".equals(settings.getAudioMode())) return;
        if (settings.isToggleMode()) return;
        final long generation = callGate.nextToken();
        if (generation == 0L) return;
        Handler ph = this.pttHandler;
        if (ph == null) ph = new Handler(Looper.getMainLooper());
        ph.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (!isConnected() || !BoolFlags.negate(hasActiveCaptureLease()) || callGate.isClosing()
                        || !"ptt".equals(settings.getAudioMode())) return;
                if (settings.isToggleMode()) return;
                if (!callGate.isCurrent(generation) || (isTalking() && !hasActiveCaptureLease())) return;
                cancelPendingPtt();
                if (shouldUseBluetoothRoute() && isBluetoothAudioAvailable()) {
                    requestCallAudioFocus();
                }
                updateBluetoothSco(true);
                if (usesBluetoothInput()) {
                    startDelayedPtt(generation);
                    return;
                }
                startCaptureNow(generation);
            }
        });
    }

    /**
     * Any pending Bluetooth start is cancelled first. Under the ticket a started or call-owned
     * session releases through the router; otherwise toggle mode flips transmission and push mode
     * un-keys. The route cleanup is queued on the control handler after any pending start.
     */
    public void stopPttFromHardware() {
        final CallGate.Ticket ticket = callGate.acquire();
        cancelDeferredPtt();
        final boolean[] captured = new boolean[] { false };
        final VoiceCallController.ChangeResult[] change =
                new VoiceCallController.ChangeResult[] { VoiceCallController.ChangeResult.NONE };
        callGate.release(ticket, new Runnable() {
            @Override
            public void run() {
                boolean sessionOwned = ticket.isStarted() || hasActiveCaptureLease();
                if (sessionOwned) {
                    change[0] = callGate.isClosing()
                            ? whisperRouter.setSuspended(true)
                            : whisperRouter.releasePtt();
                    return;
                }
                if (callGate.isClosing()) {
                    if (isTalking()) setTalkingState(false);
                    return;
                }
                if (!isConnected() || settings == null || !"ptt".equals(settings.getAudioMode())) {
                    if (isTalking()) setTalkingState(false);
                    return;
                }
                if (settings.isToggleMode()) {
                    if (!isTalking() && !LifeRingApplication.getInstance().validateInput("ptt")) {
                        return;
                    }
                    // Turning toggle on still needs input validation; turning it off never does.
                    setTalkingState(!isTalking());
                    captured[0] = isTalking();
                } else if (isTalking()) {
                    setTalkingState(false);
                }
            }
        });

        applyChangeResult(change[0]);

        Handler ph = this.pttHandler;
        if (ph == null) ph = new Handler(Looper.getMainLooper());
        ph.post(new Runnable() {
            @Override
            public void run() {
                if (hasActiveCaptureLease()) {
                    reapplyCallRoute();
                    return;
                }
                if (callGate.isArmed() || isTalking()) {
                    updateBluetoothSco(true);
                    refreshCaptureStream();
                    return;
                }
                if (isWatchDevice && !captured[0]) {
                    try {
                        getAudioHandler().shutdownAudioInput();
                    } catch (Exception ignored) { }
                    audioInputCreated = false;
                }
                restoreDeferredRoute();
                updateBluetoothSco(captured[0]);
                if (!captured[0]) {
                    releaseAudioFocusIfIdle();
                    if (!isLatchedBluetoothRoute()) bluetoothScoActive = false;
                    refreshCaptureStream();
                }
            }
        });
    }

    /**
     * True only for a non-blank, connected, findable other user while PTT mode is on, no call
     * media, server mute or application PTT block is in place.
     */
    public boolean canReceiveDirectPtt(String receiver) {
        return receiver != null
                && receiver.trim().length() != 0
                && isConnected()
                && BoolFlags.negate(hasActiveCaptureLease())
                && !callGate.isClosing()
                && settings != null
                && "ptt".equals(settings.getAudioMode())
                && !LifeRingApplication.getInstance().isPttDisabled()
                && findUser(receiver) != null;
    }

    /**
     * Returns 0 when not voice connected or when the session lookup throws.
     */
    public synchronized int getSessionUserId() {
        try {
            return isVoiceConnected() ? getSessionUser().getSession() : 0;
        } catch (RuntimeException error) {
            return 0;
        }
    }

    public synchronized boolean isVoiceConnected() {
        try {
            return isConnected() && getSessionUser() != null
                    && getSessionUser().getSession() > 0
                    && getTargetServer() != null;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Returns the EndpointIdStore hash of the target host and port, or an empty string when no
     * server is known or the lookup throws.
     */
    public synchronized String getTargetAddress() {
        try {
            Server server = getTargetServer();
            return server == null ? "" : EndpointIdStore.hashEndpoint(
                    server.getHost(),
                    server.getPort());
        } catch (RuntimeException error) {
            return "";
        }
    }

    public synchronized void onCallStateChanged(VoiceCallState state) {
        callActive = state != null
                && "active".equals(state.getState())
                && state.getMediaReady();
        refreshProximityMonitor();
    }

    /**
     * Matches participant uids to connected users by name without case, skipping self and
     * duplicates. Removed peers get their tracking reset, and every current peer loses its voice
     * tracker entry and gets a fresh indicator.
     */
    public synchronized void updateCallPeers(List<VoiceCallState.Participant> participants) {
        if (participants == null || getModelUsers() == null) return;
        int localSession = getSessionUserId();
        List<Integer> sessions = new ArrayList<>();
        for (VoiceCallState.Participant participant : participants) {
            if (participant == null || participant.getUid() == null
                    || participant.getUid().trim().length() == 0) continue;
            String uid = participant.getUid().trim();
            for (User user : getModelUsers().values()) {
                if (user == null || user.getSession() <= 0
                        || user.getSession() == localSession
                        || user.getName() == null
                        || !user.getName().equalsIgnoreCase(uid)
                        || sessions.contains(user.getSession())) continue;
                sessions.add(user.getSession());
            }
        }
        Collections.sort(sessions);
        IdTracker.Delta delta = callPeerTracker.update(sessions);
        resetCallPeers(delta.getRemoved());
        for (Integer session : callPeerTracker.snapshot()) {
            voiceActivityTracker.discardEntry(session.intValue());
            User user = getModelUsers().get(session.intValue());
            if (user != null) replaceSpeakerState(user);
        }
        Log.i("LifeRingVoiceCall",
                "VC_TRACE side=android phase=rx_call_peers_reserved sessions="
                        + sessions + " added=" + delta.getAdded()
                        + " removed=" + delta.getRemoved());
    }

    /**
     * A null participant, a non-positive or duplicate session is FAILED; a missing user or name
     * mismatch is DEFERRED. Each failure ends the call session first.
     */
    public synchronized VoiceCallSession.MediaResult startCallMedia(
            List<VoiceCallState.Participant> authorizedPeers) {
        if (!isVoiceConnected() || authorizedPeers == null
                || authorizedPeers.isEmpty() || getModelUsers() == null) {
            Log.i("LifeRingVoiceCall", "media prerequisites unavailable");
            endCallSession();
            return VoiceCallSession.MediaResult.DEFERRED;
        }
        List<Integer> sessions = new ArrayList<Integer>();
        for (VoiceCallState.Participant participant : authorizedPeers) {
            if (participant == null || participant.getUid() == null) {
                endCallSession();
                return VoiceCallSession.MediaResult.FAILED;
            }
            int session = participant.getMumbleSession();
            User modelUser = getModelUsers().get(session);
            if (session <= 0 || sessions.contains(session)) {
                endCallSession();
                return VoiceCallSession.MediaResult.FAILED;
            }
            if (modelUser == null || modelUser.getName() == null) {
                Log.i("LifeRingVoiceCall",
                        "peer session missing uid=" + participant.getUid()
                                + " session=" + session);
                endCallSession();
                return VoiceCallSession.MediaResult.DEFERRED;
            }
            if (!modelUser.getName().equalsIgnoreCase(participant.getUid())) {
                Log.i("LifeRingVoiceCall",
                        "peer identity mismatch expected=" + participant.getUid()
                                + " actual=" + modelUser.getName()
                                + " session=" + session);
                endCallSession();
                return VoiceCallSession.MediaResult.DEFERRED;
            }
            voiceActivityTracker.discardEntry(session);
            replaceSpeakerState(modelUser);
            sessions.add(Integer.valueOf(session));
        }
        Collections.sort(sessions);
        // Leases are reused when the sorted peers match the current call, for example [9, 4] sorts
        // to [4, 9] and matches a call on [4, 9]. Otherwise old leases are released and every
        // session is reserved again.
        if (!captureLeaseHeld || !callSessions.equals(sessions)) {
            releaseCapture(false, false);
            if (!captureLeaseManager.reserveAll(sessions)) {
                Log.i("LifeRingVoiceCall", "capture lease unavailable sessions=" + sessions);
                endCallSession();
                return VoiceCallSession.MediaResult.DEFERRED;
            }
            callSessions = Collections.unmodifiableList(new ArrayList<Integer>(sessions));
        }
        try {
            // Activity is broadcast only when the lease is newly taken, not when an existing call
            // is refreshed.
            boolean acquired = !captureLeaseHeld;
            captureLeaseHeld = true;
            if (acquired) {
                broadcastPttActivity();
            }
            applySpeakerRoute(speakerphoneOn);
            ensureAudioInput();
            requestCallAudioFocus();
            if (!audioFocusHeld) {
                Log.i("LifeRingVoiceCall",
                        "audio focus unavailable sessions=" + sessions);
                endCallSession();
                return VoiceCallSession.MediaResult.DEFERRED;
            }
            // The router is suspended to match server mute before the group target is set.
            whisperRouter.setSuspended(callGate.isClosing());
            ensureWhisperTarget();
            VoiceCallController.StartResult startResult =
                    whisperRouter.setGroupIds(sessions);
            if (startResult == VoiceCallController.StartResult.READY) {
                Log.i("LifeRingVoiceCall",
                        "call target ready sessions=" + sessions);
                return VoiceCallSession.MediaResult.READY;
            }
            if (startResult == VoiceCallController.StartResult.DEFERRED) {
                Log.i("LifeRingVoiceCall",
                        "call target deferred sessions=" + sessions);
                return VoiceCallSession.MediaResult.DEFERRED;
            }
        } catch (RuntimeException error) {
            Log.w("LifeRingVoiceCall",
                    "call target setup failed sessions=" + sessions,
                    error);
        }
        // Reached after a thrown setup step or a start result other than READY or DEFERRED.
        endCallSession();
        return VoiceCallSession.MediaResult.DEFERRED;
    }

    public synchronized void stopCallMedia(boolean stopReceivers) {
        releaseCapture(stopReceivers, true);
    }

    /**
     * Fails without a lease. Closing capture while PTT is armed or muted is reported as DEFERRED.
     */
    public synchronized VoiceCallSession.MediaResult confirmCapture(boolean open) {
        if (!captureLeaseHeld) return VoiceCallSession.MediaResult.FAILED;
        VoiceCallController.ChangeResult result = whisperRouter.setCallActive(open);
        if (result == VoiceCallController.ChangeResult.FAILED) return VoiceCallSession.MediaResult.DEFERRED;
        if (!open && (callGate.isArmed() || callGate.isClosing())) {
            return VoiceCallSession.MediaResult.DEFERRED;
        }
        return VoiceCallSession.MediaResult.READY;
    }

    public synchronized VoiceCallSession.MediaResult setCaptureDeferred(boolean deferred) {
        if (!captureLeaseHeld) return VoiceCallSession.MediaResult.FAILED;
        captureDeferred = deferred;

        return VoiceCallSession.MediaResult.READY;
    }

    /**
     * Replaces any positive current target. When registration fails the voice target goes back to
     * 0.
     */
    public synchronized boolean setWhisperTarget(User user) {
        if (user == null || !isVoiceOwned()) return false;
        byte oldTarget = getVoiceTargetId();
        if (oldTarget > 0) unregisterWhisperTarget(oldTarget);
        byte id = registerWhisperTarget(new WhisperTargetUsers(user, false, false, null));
        if (id <= 0) {
            setVoiceTargetId((byte) 0);
            return false;
        }
        setVoiceTargetId(id);
        return true;
    }

    public synchronized boolean clearWhisperTarget() {
        if (!isVoiceOwned()) return false;
        byte target = getVoiceTargetId();
        if (target > 0) unregisterWhisperTarget(target);
        setVoiceTargetId((byte) 0);
        return true;
    }

}
