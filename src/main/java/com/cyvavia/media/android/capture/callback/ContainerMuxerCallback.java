/*
 * Reacts to container muxer events for a capture. Start and stop each count down the capture's
 * shared muxer latch, and the muxer is stopped once its last active track ends. Track-added and
 * release events are only logged. Tracks end through the encoder callbacks' endTrack calls.
 */
package com.cyvavia.media.android.capture.callback;

import android.media.MediaFormat;

import com.cyvavia.media.android.capture.MediaCapture;
import com.cyvavia.media.android.muxer.ContainerMuxer;

import java.util.logging.Logger;

public class ContainerMuxerCallback extends ContainerMuxer.Callback {

    private static final Logger logger = Logger.getLogger(ContainerMuxerCallback.class.getName());

    protected final MediaCapture mediaCapture;

    public ContainerMuxerCallback(MediaCapture mediaCapture) {
        this.mediaCapture = mediaCapture;
    }

    @Override
    public void onReleased(ContainerMuxer containerMuxer) {
        logger.info("ContainerMuxerCallback.onRelease()");
    }

    @Override
    public void onStarted(ContainerMuxer containerMuxer) {
        logger.info("ContainerMuxerCallback.onStarted()");

        // signal threads waiting on the muxer latch
        mediaCapture.getMuxerLatch().countDown();
    }

    @Override
    public void onStopped(ContainerMuxer containerMuxer) {
        logger.info("ContainerMuxerCallback.onStopped()");

        // signal threads waiting on the muxer latch
        mediaCapture.getMuxerLatch().countDown();
    }

    @Override
    public void onTrackAdded(ContainerMuxer containerMuxer, MediaFormat mediaFormat, int trackCount) {
        logger.info("ContainerMuxerCallback.onTrackAdded()");
    }

    @Override
    public void onTrackEnded(ContainerMuxer containerMuxer, int trackCount) {
        logger.info("ContainerMuxerCallback.onTrackEnded()");
        // stop the muxer once no active tracks remain

        if (containerMuxer.getActiveTrackCount() == 0) {
            // Each encoder's endTrack lowers the active count; only the end that brings it to 0
            // stops the muxer.
            containerMuxer.stop();
        }
    }

}
