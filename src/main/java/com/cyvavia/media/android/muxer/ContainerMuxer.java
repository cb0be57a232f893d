/*
 * Wraps an Android MediaMuxer so that every track, sample and lifecycle call is also reported to a
 * Callback, and counts the tracks still open. Each method calls the muxer first and then notifies
 * the callback, so a muxer call that throws produces no notification. The track count rises in
 * addTrack, falls in endTrack and drops to zero in stop, under the object's lock. pauseTrack,
 * resumeTrack and endTrack do not touch the muxer; they only change the count or notify the
 * callback.
 */
package com.cyvavia.media.android.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ContainerMuxer {
    protected final MediaMuxer mediaMuxer;
    protected final Callback callback;
    /**
     * Tracks added minus tracks ended since construction or the last stop().
     */
    protected int activeTrackCount = 0;

    public ContainerMuxer(String outputFile, int outputFormat, Callback callback) throws IOException {
        this.callback=callback;
        this.mediaMuxer = new MediaMuxer(outputFile, outputFormat);
    }

    private void verifyMuxerStarted(MediaMuxer muxer) {
    }

    public synchronized int addTrack(MediaFormat format) {
        int trackIndex = this.mediaMuxer.addTrack(format);
        this.activeTrackCount++;
        callback.onTrackAdded(this, format, trackIndex);
        return trackIndex;
    }

    /**
     * Builds a name from the current local time in the pattern yyyyMMdd_HHmmss, plus .mp4 for
     * MPEG-4 and .unk for any other format, so two calls within the same second give the same
     * name.
     */
    public static String createFileName(int outputFormat) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        switch(outputFormat) {
            case MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4:
                return dateFormat.format(new Date()) + ".mp4";
            default:
                return dateFormat.format(new Date()) + ".unk";
        }
    }

    public synchronized int endTrack(int trackIndex) {
        // Post-decrement returns the count before ending: with two active tracks this returns 2
        // and leaves 1.
        int priorTrackCount = this.activeTrackCount--;
        callback.onTrackEnded(this, trackIndex);
        return priorTrackCount;
    }

    public int getActiveTrackCount() {
        return this.activeTrackCount;
    }

    public Callback getCallback() {
        return this.callback;
    }

    public MediaMuxer getMediaMuxer() {
        return this.mediaMuxer;
    }

    public void pauseTrack(int trackIndex) {
        callback.onTrackPaused(this, trackIndex);
    }

    public void release() {
        this.mediaMuxer.release();
        callback.onReleased(this);
    }

    public void resumeTrack(int trackIndex) {
        callback.onTrackResumed(this, trackIndex);
    }

    void setLocation(float latitude, float longitude) {
        this.mediaMuxer.setLocation(latitude, longitude);
        callback.onLocationChanged(this, latitude, longitude);
    }

    public void setOrientationHint(int degrees) {
        this.mediaMuxer.setOrientationHint(degrees);
        callback.onOrientationHintChanged(this, degrees);
    }

    public void start() {
        this.mediaMuxer.start();
        callback.onStarted(this);
    }

    public void stop() {
        this.mediaMuxer.stop();
        // Only the count reset takes the lock; the muxer stop above runs outside it.
        synchronized (this) {
            this.activeTrackCount = 0;
        }
        callback.onStopped(this);
    }

    public void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        final boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        // An end-of-stream flag only prints a message; the buffer is still written and the
        // callback still fires.
        if (eos) {
            System.out.println("Unexpected EOS");
        }

        this.mediaMuxer.writeSampleData(trackIndex, buffer, info);
        callback.onSampleDataWritten(this, trackIndex, buffer, info);
    }

    /**
     * Every method is an empty default, so a subclass overrides only the events it needs.
     */
    public static class Callback {
        public void onLocationChanged(ContainerMuxer muxer, float latitude, float longitude) {}
        public void onOrientationHintChanged(ContainerMuxer muxer, int degrees) {}
        public void onReleased(ContainerMuxer muxer) {}
        public void onSampleDataWritten(ContainerMuxer muxer, int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {}
        public void onStarted(ContainerMuxer muxer) {}
        public void onStopped(ContainerMuxer muxer) {}
        public void onTrackAdded(ContainerMuxer muxer, MediaFormat format, int trackIndex) {}
        public void onTrackEnded(ContainerMuxer muxer, int trackIndex) {}
        public void onTrackPaused(ContainerMuxer muxer, int trackIndex) {}
        public void onTrackResumed(ContainerMuxer muxer, int trackIndex) {}
    }
}
