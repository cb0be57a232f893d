/*
 * Connects the MJPEG encoder to the capture's muxers. A format change adds the video track, with
 * the encoder's rotation, to each muxer present and waits at the shared start barrier. Each
 * encoded JPEG image then goes to the stream muxer as a Sample. End of output stops the encoder
 * and ends the track on each muxer, and errors are only logged.
 */
package com.cyvavia.media.android.capture.callback;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaFormat;

import com.cyvavia.media.android.capture.MediaCapture;
import com.cyvavia.media.android.codec.mjpeg.encoder.MjpegEncoder;
import com.cyvavia.media.android.format.MediaFormatConverter;
import com.cyvavia.media.android.muxer.ContainerMuxer;
import com.cyvavia.media.core.muxer.StreamMuxer;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.track.TrackFormat;

import java.util.concurrent.BrokenBarrierException;
import java.util.logging.Logger;

public class MjpegEncoderCallback extends MjpegEncoder.Callback {

    private static final Logger logger = Logger.getLogger(MjpegEncoderCallback.class.getName());

    /**
     * Shared capture that supplies both muxers and the start barrier; either muxer is null-checked
     * at each use.
     */
    protected final MediaCapture mediaCapture;

    protected long previousPresentationTimeUs = 0;
    /**
     * Indices from addTrack; they remain -1 until a format change, and endTrack gets -1 if output
     * ends first.
     */
    protected int containerMuxerTrackIndex = -1;
    protected int streamMuxerTrackIndex = -1;

    public MjpegEncoderCallback(MediaCapture mediaCapture) {
        this.mediaCapture = mediaCapture;
    }

    /**
     * Rejects any image format other than ImageFormat.JPEG with IllegalArgumentException.
     */
    private void verifyFormat(int format) {
        if (format != ImageFormat.JPEG) {
            throw new IllegalArgumentException("ImageFormat is not JPEG: " + format);
        }
    }

    /**
     * A JPEG image must carry exactly one plane; null or any other count throws
     * IllegalArgumentException.
     */
    private void verifyPlanes(Image.Plane[] planes) {
        if (planes == null) {
            throw new IllegalArgumentException("Image.Plane[] is null");
        }

        if (planes.length != 1) {
            throw new IllegalArgumentException("Image.Plane[].length is not equal to 1");
        }
    }

    @Override
    public void onConfigured(MjpegEncoder mjpegEncoder) {
        logger.info("onOutputFormatChanged()");
    }

    @Override
    public void onCreated(MjpegEncoder mjpegEncoder) {
        logger.info("onCreated()");
    }

    @Override
    public void onEndOfOutput(MjpegEncoder mjpegEncoder) {
        logger.info("onEndOfOutput()");

        // Stops the encoder first, then ends the track on each muxer, so the muxer callbacks can
        // stop a muxer whose active track count reaches 0.
        mjpegEncoder.stop();

        // verify container muxer
        ContainerMuxer containerMuxer = mediaCapture.getContainerMuxer();
        if (containerMuxer != null) {
            containerMuxer.endTrack(containerMuxerTrackIndex);
        }

        // verify stream muxer
        StreamMuxer streamMuxer = mediaCapture.getStreamMuxer();
        if (streamMuxer != null) {
            streamMuxer.endTrack(streamMuxerTrackIndex);
        }
    }

    @Override
    public void onError(MjpegEncoder mjpegEncoder, Exception e) {
        logger.severe("onError(): " + e.getMessage());
    }

    @Override
    public void onImageAvailable(MjpegEncoder mjpegEncoder, byte[] image, long timestamp, int flags) {

        // Images are written to the stream muxer alone, and the timestamp and flags pass through
        // unchanged.
        StreamMuxer streamMuxer = mediaCapture.getStreamMuxer();
        if (streamMuxer != null) {
            Sample sample = new Sample(
                timestamp,
                flags,
                image
            );
            streamMuxer.writeSample(streamMuxerTrackIndex, sample);
        }
    }

    @Override
    public void onOutputFormatChanged(MjpegEncoder mjpegEncoder, MediaFormat format) {

        // The rotation reaches the container muxer as an orientation hint, set before its
        // addTrack, and reaches the stream muxer as KEY_ROTATION in the converted track format.
        int rotation = mjpegEncoder.getRotation();

        // verify container muxer
        ContainerMuxer containerMuxer = mediaCapture.getContainerMuxer();
        if (containerMuxer != null) {
            containerMuxer.setOrientationHint(rotation);
            containerMuxerTrackIndex = containerMuxer.addTrack(format);
        }

        // verify stream muxer
        StreamMuxer streamMuxer = mediaCapture.getStreamMuxer();
        if (streamMuxer != null) {
            TrackFormat trackFormat = MediaFormatConverter.toTrackFormat(format);
            trackFormat.putInt(MediaFormat.KEY_ROTATION, rotation);
            streamMuxerTrackIndex = streamMuxer.addTrack(trackFormat);
        }

        // wait at the muxer start barrier.
        try {
            // Waits at the shared start barrier after adding the track. An exception is logged and
            // the encoder is stopped.
            mediaCapture.getMuxerStartBarrier().await();
        }
        catch (InterruptedException | BrokenBarrierException e) {
            // thrown if interrupted or the barrier is broken while we are waiting for it.
            e.getMessage();
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for code further up the stack.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.severe("MjpegEncoderCallback.onOutputFormatChanged(): CyclicBarrier exception: " + e);
            mjpegEncoder.stop();
        }
    }

    @Override
    public void onReleased(MjpegEncoder mjpegEncoder) { }

    @Override
    public void onStarted(MjpegEncoder mjpegEncoder) { }

    @Override
    public void onStopped(MjpegEncoder mjpegEncoder) { }

}
