/*
 * Turns call state updates into sounds. Each update is reduced, on the caller's thread, to a
 * ringback decision and a lifecycle transition, and both are then applied on the main thread. A
 * looping ringback player and a one-shot cue player are held in two fields, and each is replaced
 * or released as events arrive. When a transition is reported, the ringback is stopped before that
 * transition's cue starts. Both players are prepared asynchronously and start only if they are
 * still the current player when preparation ends.
 */
package com.lornevex.android.apps.lifering.voicecall;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.IOException;

/**
 * Plays the looping outgoing ringback and the one-shot call lifecycle cues
 * (connected, busy, ended).
 */
public final class CallCuePlayer {
    private final Context context;
    /**
     * All MediaPlayer creation, start and release in this class happen either in work posted to
     * this main-looper handler or in callbacks of players created there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stateful parser reused for every update; it is only touched in onCallStateChanged, on the
     * caller's thread, before anything is posted.
     */
    private final CallStatusParser callTracker = new CallStatusParser();
    /**
     * Current looping ringback player, or null when none is playing or preparing.
     */
    private MediaPlayer ringbackPlayer;
    /**
     * Current one-shot cue player; it is cleared when it completes, fails setup or is replaced by
     * the next cue.
     */
    private MediaPlayer cuePlayer;

    public CallCuePlayer(Context context) {
        // Keeps the application context rather than the given one, so raw resources can be opened
        // for as long as this object lives.
        this.context = context.getApplicationContext();
    }

    public void onCallStateChanged(final VoiceCallState call) {
        // Both results are computed now and captured as finals, so the posted work applies the
        // values of this exact update. A null call yields no ringback, which stops any ringback
        // already playing.
        final CallStatusParser.Transition transition = call == null
                ? callTracker.consumeTransition()
                : callTracker.parse(call.getCallId(), call.getState());
        final RingbackDetector.RingbackResult ringback = call == null
                ? RingbackDetector.RingbackResult.NONE
                : RingbackDetector.resolveRingback(call.getDirection(), call.getState());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Ringback is handled first. If a transition also arrived, the ringback is then
                // stopped before the cue plays, even if this same update had just started it.
                handleRingbackEvent(ringback);
                if (transition != CallStatusParser.Transition.NONE) {
                    stopRingback();
                    playCue(transition);
                }
            }
        });
    }

    private void handleRingbackEvent(RingbackDetector.RingbackResult result) {
        if (result == RingbackDetector.RingbackResult.OUTGOING_RINGBACK) {
            // A ringback that is already playing or preparing is left alone, so repeated ringing
            // updates do not restart the loop.
            if (ringbackPlayer == null) startRingback();
        } else {
            stopRingback();
        }
    }

    private void startRingback() {
        AssetFileDescriptor fd = null;
        // Holds the new player outside the inner scope, so the catch block can release it if any
        // later setup step throws.
        MediaPlayer oldCreatePlayer = null;
        try {
            fd = context.getResources()
                    .openRawResourceFd(R.raw.voice_call_ringback);
            if (fd == null) return;
            final MediaPlayer player = new MediaPlayer();
            oldCreatePlayer = player;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            } else {
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            player.setDataSource(
                    fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setLooping(true);
            // Uses the same fixed gain on both channels, below full volume.
            player.setVolume(0.22f, 0.22f);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer prepared) {
                    // Ignores a prepare callback for a player that stopRingback or a newer start
                    // has already replaced.
                    if (ringbackPlayer != player) return;
                    try {
                        prepared.start();
                    } catch (RuntimeException error) {
                        stopRingback();
                        Log.w("LifeRingVoiceCall",
                                "outgoing ringback start failed", error);
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer failed, int what, int extra) {
                    // The field is cleared only if it still points at this player. Returning true
                    // marks the error as handled after the player is released.
                    if (ringbackPlayer == failed) ringbackPlayer = null;
                    failed.release();
                    Log.w("LifeRingVoiceCall",
                            "outgoing ringback playback failed what=" + what
                                    + " extra=" + extra);
                    return true;
                }
            });
            // Assigned before prepareAsync, so that the prepared callback's identity check passes
            // for this player.
            ringbackPlayer = player;
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            // The field is cleared only when it already points at the failed player, which is the
            // case when prepareAsync itself throws.
            MediaPlayer failedPlayer = oldCreatePlayer;
            if (failedPlayer != null) {
                failedPlayer.release();
                if (ringbackPlayer == failedPlayer) ringbackPlayer = null;
            }
            Log.w("LifeRingVoiceCall", "outgoing ringback unavailable", error);
        } finally {
            // The resource descriptor is closed on every path after setup, whether it succeeded or
            // failed.
            if (fd != null) {
                try { fd.close(); } catch (IOException ignored) {}
            }
        }
    }

    private void playCue(CallStatusParser.Transition transition) {
        // Any cue still playing is cut off, so only the newest cue is heard.
        stopCue();
        // CONNECTED and BUSY map to their own sounds. Any other transition plays the ended sound,
        // since this method is only reached with a transition other than NONE.
        int resource = transition == CallStatusParser.Transition.CONNECTED
                ? R.raw.voice_call_connected
                : transition == CallStatusParser.Transition.BUSY
                        ? R.raw.voice_call_busy
                        : R.raw.voice_call_ended;
        AssetFileDescriptor fd = null;
        MediaPlayer oldCreatePlayer = null;
        try {
            fd = context.getResources().openRawResourceFd(resource);
            if (fd == null) return;
            final MediaPlayer player = new MediaPlayer();
            oldCreatePlayer = player;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            } else {
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            player.setDataSource(
                    fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer prepared) {
                    // Starts only if this is still the current cue; otherwise a newer playCue or
                    // stopCue has already released and replaced it.
                    if (cuePlayer == player) prepared.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer completed) {
                    // A finished cue releases itself. The field is cleared only when a newer cue
                    // has not already taken its place.
                    if (cuePlayer == completed) cuePlayer = null;
                    completed.release();
                }
            });
            cuePlayer = player;
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            MediaPlayer failedPlayer = oldCreatePlayer;
            if (failedPlayer != null) {
                failedPlayer.release();
                if (cuePlayer == failedPlayer) cuePlayer = null;
            }
            Log.w("LifeRingVoiceCall",
                    "call cue unavailable cue=" + transition, error);
        } finally {
            if (fd != null) {
                try { fd.close(); } catch (IOException ignored) {}
            }
        }
    }

    private void stopRingback() {
        MediaPlayer current = ringbackPlayer;
        // The field is cleared before stopping, so this player's callbacks see that it is no
        // longer current.
        ringbackPlayer = null;
        if (current == null) return;
        // stop can throw for a player that is still preparing, so the exception is ignored and
        // release still runs.
        try { current.stop(); } catch (RuntimeException ignored) {}
        current.release();
    }

    private void stopCue() {
        MediaPlayer current = cuePlayer;
        cuePlayer = null;
        if (current == null) return;
        try { current.stop(); } catch (RuntimeException ignored) {}
        current.release();
    }
}
