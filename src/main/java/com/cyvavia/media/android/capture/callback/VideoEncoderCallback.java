/*
 * Moves encoded video from the video encoder to the capture's muxers. A format change adds the
 * video track, with the encoder's rotation, to each muxer present and waits at the shared start
 * barrier. Each encoded output buffer is then written with a strictly increasing presentation time
 * to the container muxer, the stream muxer, or both. When a stream muxer is present, the frame
 * time is also stored on the capture, and the audio encoder callback compares its own timestamps
 * against it.
 */
package com.cyvavia.media.android.capture.callback;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.cyvavia.media.android.capture.MediaCapture;
import com.cyvavia.media.android.codec.video.encoder.VideoEncoder;
import com.cyvavia.media.android.format.MediaFormatConverter;
import com.cyvavia.media.android.muxer.ContainerMuxer;
import com.cyvavia.media.core.muxer.StreamMuxer;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.track.TrackFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.BrokenBarrierException;
import java.util.logging.Logger;

public class VideoEncoderCallback extends VideoEncoder.Callback {

    private static final Logger logger = Logger.getLogger(VideoEncoderCallback.class.getName());

    protected final MediaCapture mediaCapture;

    /**
     * Last presentation time passed on; reset to 0 on each format change, so a new track starts
     * fresh.
     */
    protected long previousPresentationTimeUs = 0;
    /**
     * Track indices from addTrack, -1 until a format change; endTrack receives -1 if output ends
     * first.
     */
    protected int containerMuxerTrackIndex = -1;
    protected int streamMuxerTrackIndex = -1;

    public VideoEncoderCallback(MediaCapture mediaCapture) {
        this.mediaCapture = mediaCapture;
    }

    @Override
    public void onEndOfOutput(VideoEncoder videoEncoder) {

        logger.info("VideoEncoderCallback.onEndOfOutput()");

        // The encoder is stopped before its tracks end; the muxer callbacks stop a muxer once its
        // active track count reaches 0.
        videoEncoder.stop();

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
    public void onError(VideoEncoder videoEncoder, android.media.MediaCodec.CodecException e) {
        // Codec errors, transient or not, are only logged, and no track is ended.
        logger.severe("onError(): " + e.getMessage());
    }

    @Override
    public void onOutputBufferAvailable(VideoEncoder videoEncoder, int index, MediaCodec.BufferInfo info) {

        // Config buffers are not written but are still released below.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            // verify we are not passing configuration information (e.g. CSD-0 or CSD-1 buffers to the muxer.  muxer will handle that.)

            ByteBuffer outputBuffer = videoEncoder.getOutputBuffer(index);

            // Example: previous 40000 and a new 40000 gives 40001, and the log shows 40000 and
            // 40001. A first frame at 0 becomes 1, since previous starts at 0.
            if (previousPresentationTimeUs >= info.presentationTimeUs) {
                // keep presentation times strictly increasing
                info.presentationTimeUs = previousPresentationTimeUs + 1;
                logger.info("Odd presentation time.  previousPresentationTimeUs = " + previousPresentationTimeUs + " and info.presentationTimeUs = " + info.presentationTimeUs);
            }

            // verify container muxer
            ContainerMuxer containerMuxer = mediaCapture.getContainerMuxer();
            if (containerMuxer != null) {
                containerMuxer.writeSampleData(
                        containerMuxerTrackIndex,
                        outputBuffer,
                        info
                );
            }

            // verify stream muxer
            StreamMuxer streamMuxer = mediaCapture.getStreamMuxer();
            if (streamMuxer != null) {
                // The stream muxer needs a byte array, so the remaining bytes are copied out
                // before the buffer is released.
                byte[] data = new byte[outputBuffer.remaining()];
                outputBuffer.get(data);

                long timestamp = info.presentationTimeUs;
                // This is set only when a stream muxer exists; with a container muxer alone, the
                // last video frame time is never updated here.
                mediaCapture.setLastVideoFrameTimestampUs(timestamp);

                Sample sample = new Sample(
                    timestamp,
                    info.flags,
                    data
                );
                streamMuxer.writeSample(
                    streamMuxerTrackIndex,
                    sample
                );
            }

            previousPresentationTimeUs = info.presentationTimeUs;
        }

        // Every buffer, config or not, goes back to the codec, which can reuse it only after
        // release.
        videoEncoder.releaseOutputBuffer(index, false);
    }

    @Override
    public void onOutputFormatChanged(VideoEncoder videoEncoder, MediaFormat format) {

        logger.info("VideoEncoderCallback.onOutputFormatChanged()");

        // The rotation goes to the container muxer as an orientation hint ahead of its addTrack,
        // and to the stream muxer as KEY_ROTATION in the track format.
        int rotation = videoEncoder.getRotation();

        // track
        previousPresentationTimeUs = 0;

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
            // Blocks this callback until the other parties reach the barrier. An interrupt or
            // broken barrier stops the encoder, and the method returns normally.
            mediaCapture.getMuxerStartBarrier().await();
        }
        catch (InterruptedException | BrokenBarrierException e) {
            // thrown if interrupted or the barrier is broken while we are waiting for it.
            e.getMessage();
            logger.info("VideoEncoderCallback.onOutputFormatChanged(): CyclicBarrier exception");
            // the muxers may never start, so no further samples are encoded
            videoEncoder.stop();
            if (e instanceof InterruptedException) {
                // Catching InterruptedException clears the interrupt flag, so it is restored for
                // callers after the encoder is stopped.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void onReleased(VideoEncoder videoEncoder) { }

    @Override
    public void onStarted(VideoEncoder videoEncoder) { }

    @Override
    public void onStopped(VideoEncoder videoEncoder) { }
}
