/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.mimerio.jumble.exception.NativeAudioException;

/**
 * Plays one stored clip (RecordedOpusPlayback, 20 ms buffers at 48 kHz mono) to an AudioTrack on
 * its own thread, and reports the end or the failure.
 */
public final class ClipPlayer {

    public interface Listener {
        void onClipFinished(String transmissionId);
        void onClipFailed(String transmissionId, String reason);
    }

    private static final int FRAME_SAMPLES = 960;
    private volatile boolean stopped;
    private Thread thread;

    public synchronized void play(final RxPttAudioClipStore.StoredClip clip, final int stream, final Listener listener) {
        stop();
        stopped = false;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                RecordedOpusPlayback playback = null;
                AudioTrack track = null;
                String error = "";
                try {
                    playback = new RecordedOpusPlayback(clip, FRAME_SAMPLES);
                    int min = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    track = new AudioTrack(stream, 48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(min, FRAME_SAMPLES * 4), AudioTrack.MODE_STREAM);
                    track.play();
                    short[] pcm = new short[FRAME_SAMPLES];
                    while (!stopped && playback.fill()) {
                        float[] samples = playback.getSamples();
                        for (int i = 0; i < pcm.length; i++) {
                            float s = Math.max(-1f, Math.min(1f, samples[i]));
                            pcm[i] = (short) (s * 32767);
                        }
                        track.write(pcm, 0, pcm.length);
                    }
                    error = playback.getError();
                } catch (NativeAudioException | RuntimeException e) {
                    error = e.getMessage() == null ? "Recorded audio output is unavailable" : e.getMessage();
                } finally {
                    if (playback != null) playback.destroy();
                    if (track != null) {
                        try {
                            track.stop();
                        } catch (IllegalStateException ignored) {
                        }
                        track.release();
                    }
                }
                if (stopped) return;
                if (error.length() > 0) listener.onClipFailed(clip.getTransmissionId(), error);
                else listener.onClipFinished(clip.getTransmissionId());
            }
        }, "ClipPlayer");
        thread.start();
    }

    public static int defaultStream() {
        return AudioManager.STREAM_MUSIC;
    }

    public synchronized void stop() {
        stopped = true;
        Thread t = thread;
        thread = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(500);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
