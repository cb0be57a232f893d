/*
 * Relays stream muxer events for a capture. Start and stop each count down the shared muxer latch.
 * Start and every written sample are also passed to the capture's own callback. The muxer is
 * stopped once its last active track ends. Release and track-added events are only logged.
 */
package com.cyvavia.media.android.capture.callback;

import com.cyvavia.media.android.capture.MediaCapture;
import com.cyvavia.media.core.muxer.StreamMuxer;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.track.TrackFormat;

import java.util.logging.Logger;

public class StreamMuxerCallback extends StreamMuxer.Callback {

    private static final Logger logger = Logger.getLogger(StreamMuxerCallback.class.getName());

    protected final MediaCapture mediaCapture;

    public StreamMuxerCallback(MediaCapture mediaCapture) {
        this.mediaCapture = mediaCapture;
    }

    /**
     * Throws IllegalStateException unless the muxer state is STARTED, so a stop on a muxer that is
     * not running fails loudly.
     */
    private void verifyMuxerStarted(StreamMuxer muxer) {
        StreamMuxer.State state = muxer.getState();
        if (state != StreamMuxer.State.STARTED) {
            throw new IllegalStateException("StreamMuxer not Started (e.g. Already Stopped or Stopped Twice?");
        }
    }


    @Override
    public void onReleased(StreamMuxer streamMuxer) {
        logger.info("StreamMuxerCallback.onReleased()");
    }

    @Override
    public void onSampleWritten(StreamMuxer streamMuxer, int track, Sample sample) {
        mediaCapture.getCallback().onStreamMuxerSampleDataWritten(mediaCapture, streamMuxer, track, sample);
    }

    @Override
    public void onStarted(StreamMuxer streamMuxer) {
        // The latch is counted down before the capture callback is told, so latch waiters are
        // released first.
        logger.info("StreamMuxerCallback.onStarted()");

        // signal threads waiting on the muxer latch
        mediaCapture.getMuxerLatch().countDown();

        // signal to media capture callback
        mediaCapture.getCallback().onStreamMuxerStarted(mediaCapture, streamMuxer);
    }

    @Override
    public void onStopped(StreamMuxer streamMuxer) {
        logger.info("StreamMuxerCallback.onStopped()");

        // signal threads waiting on the muxer latch
        mediaCapture.getMuxerLatch().countDown();
    }

    @Override
    public void onTrackAdded(StreamMuxer streamMuxer, TrackFormat trackFormat, int trackCount) {
        logger.info("StreamMuxerCallback.onTrackAdded()");
    }

    @Override
    public void onTrackEnded(StreamMuxer streamMuxer, int track) {
        logger.info("StreamMuxerCallback.onTrackEnded() for trackId " + track);

        // Each encoder callback's endTrack lowers the active count; the end that brings it to 0
        // stops the muxer.
        if (streamMuxer.getActiveTrackCount() == 0) {
            // stop the muxer once no active tracks remain
            verifyMuxerStarted(streamMuxer);
            streamMuxer.stop();
        }
    }
}
