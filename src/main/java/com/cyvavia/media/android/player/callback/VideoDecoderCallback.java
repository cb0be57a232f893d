/*
 * Moves the player's video track from the stream demuxer through a video decoder. Each free input
 * buffer gets the next demuxed sample, or an empty end-of-stream buffer once the demuxer is
 * stopped, the decoder is at end of stream, or the read is interrupted. Output frames are released
 * with a time taken from the player's reference time, and each output format change applies the
 * player's video scaling mode again. End of output, or a non-transient codec error, ends the video
 * track in the demuxer.
 */
package com.cyvavia.media.android.player.callback;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.cyvavia.media.android.codec.video.decoder.VideoDecoder;
import com.cyvavia.media.android.player.MediaPlayer;
import com.cyvavia.media.core.muxer.StreamDemuxer;
import com.cyvavia.media.core.pojo.sample.Sample;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The VideoDecoderCallback
 */
public class VideoDecoderCallback extends VideoDecoder.Callback {

    private static final Logger     logger = Logger.getLogger(VideoDecoderCallback.class.getName());

    protected final MediaPlayer     mediaPlayer;

    public VideoDecoderCallback(MediaPlayer mediaPlayer) {
        this.mediaPlayer	= mediaPlayer;
    }

    @Override
    public void onEndOfOutput(VideoDecoder decoder) {
        logger.info("VideoDecoderCallback.onEndOfOutput()");
        decoder.stop();
        int trackId = mediaPlayer.getVideoTrackId();
        StreamDemuxer streamDemuxer = mediaPlayer.getStreamDemuxer();
        streamDemuxer.endTrack(trackId);
    }

    @Override
    public void onError(VideoDecoder decoder, MediaCodec.CodecException e) {
        logger.log(Level.SEVERE, "VideoDecoderCallback.onError()", e);
        // Only a transient error lets the codec go on. The codec is not stopped here: after a
        // fatal error stop() throws; reset() releases it.
        if (!e.isTransient()) {
            mediaPlayer.getStreamDemuxer().endTrack(mediaPlayer.getVideoTrackId());
        }
    }

    @Override
    public void onInputBufferAvailable(VideoDecoder decoder, int inputBufferIndex) {
        ByteBuffer 		inputBuffer 	= decoder.getInputBuffer(inputBufferIndex);
        StreamDemuxer 	streamDemuxer 	= mediaPlayer.getStreamDemuxer();
        int             trackId       	= mediaPlayer.getVideoTrackId();
        boolean         isStopped    	= (streamDemuxer.getState() == StreamDemuxer.State.STOPPED);
        boolean         isEndOfStream   = decoder.isEndOfStream();

        if (!isStopped && !isEndOfStream) {
            try {
                // This call may wait, since it throws InterruptedException; an interrupt is
                // printed and the buffer is then queued as end of stream.
                Sample sample = streamDemuxer.readSample(trackId);

                byte[] bytes = sample.getBytes();
                long timestamp = sample.getTimestampUs();
                int flags = sample.getFlags();

                // put copies from the buffer's current position, while the queue call gives offset
                // 0 and the sample length; a sample larger than the buffer's remaining space makes
                // put throw BufferOverflowException.
                inputBuffer.put(bytes);
                decoder.queueInputBuffer(inputBufferIndex, 0, bytes.length, timestamp, flags);
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // If isStopped, isEndOfStream or the read was interrupted
        decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Override
    public void onOutputBufferAvailable(VideoDecoder decoder, int outputBufferIndex, MediaCodec.BufferInfo bufferInfo) {
        // The microsecond presentation time is mapped to nanoseconds on the player's reference
        // clock and passed as the frame's release time.
        long nanoTime = mediaPlayer.getReferenceTime().toNanoTime(bufferInfo.presentationTimeUs);
        decoder.releaseOutputBuffer(outputBufferIndex, nanoTime);
    }

    @Override
    public void onOutputFormatChanged(VideoDecoder decoder, MediaFormat format) {
        logger.info("VideoDecoderCallback.onOutputFormatChanged()");
        // The mode is read from the player on each format change, so the current scaling mode is
        // set again for every new output format.
        decoder.setVideoScalingMode(mediaPlayer.getVideoScalingMode());
    }

    @Override
    public void onStarted(VideoDecoder decoder) { }

    @Override
    public void onStopped(VideoDecoder decoder) { logger.info("VideoDecoderCallback.onStopped()"); }
}
