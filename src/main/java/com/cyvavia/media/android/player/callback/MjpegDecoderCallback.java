/*
 * Moves the player's video track from the stream demuxer through an MJPEG decoder. Each free input
 * buffer gets the next demuxed sample, or an empty end-of-stream buffer once the demuxer is
 * stopped, the decoder is at end of stream, or the read is interrupted. Each output frame is
 * released with a time derived from the player's reference time. Any error is handled as end of
 * output, which stops the decoder and ends the video track in the demuxer.
 */
package com.cyvavia.media.android.player.callback;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.cyvavia.media.android.codec.mjpeg.decoder.MjpegDecoder;
import com.cyvavia.media.android.player.MediaPlayer;
import com.cyvavia.media.core.muxer.StreamDemuxer;
import com.cyvavia.media.core.pojo.sample.Sample;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MjpegDecoderCallback
 */
public class MjpegDecoderCallback extends MjpegDecoder.Callback {

    private static final Logger     logger = Logger.getLogger(MjpegDecoderCallback.class.getName());

    protected final MediaPlayer mediaPlayer;

    public MjpegDecoderCallback(MediaPlayer mediaPlayer) {
        this.mediaPlayer	= mediaPlayer;
    }

    @Override
    public void onEndOfOutput(MjpegDecoder decoder) {
        logger.info("onEndOfOutput()");
        decoder.stop();
        int trackId = mediaPlayer.getVideoTrackId();
        StreamDemuxer streamDemuxer = mediaPlayer.getStreamDemuxer();
        streamDemuxer.endTrack(trackId);
    }

    @Override
    public void onError(MjpegDecoder decoder, Exception e) {
        // The error here is a plain Exception with no transient check, so every error ends
        // decoding.
        logger.log(Level.SEVERE, "onError()", e);
        // an error ends the output as its end does
        onEndOfOutput(decoder);
    }

    @Override
    public void onInputBufferAvailable(MjpegDecoder decoder, int inputBufferIndex) {
        ByteBuffer 		inputBuffer 	= decoder.getInputBuffer(inputBufferIndex);
        StreamDemuxer 	streamDemuxer 	= mediaPlayer.getStreamDemuxer();
        int             trackId       	= mediaPlayer.getVideoTrackId();
        boolean         isStopped    	= (streamDemuxer.getState() == StreamDemuxer.State.STOPPED);
        boolean         isEndOfStream   = decoder.isEndOfStream();

        // For example, a stopped demuxer skips the read and goes straight to the empty
        // end-of-stream buffer below.
        if (!isStopped && !isEndOfStream) {
            try {
                Sample sample = streamDemuxer.readSample(trackId);

                byte[] bytes = sample.getBytes();
                long timestamp = sample.getTimestampUs();
                int flags = sample.getFlags();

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
    public void onOutputBufferAvailable(MjpegDecoder decoder, int outputBufferIndex, MediaCodec.BufferInfo bufferInfo) {
        // Converts the presentation time in microseconds to a nanosecond time on the player's
        // reference clock, which is passed as this frame's release time.
        long nanoTime = mediaPlayer.getReferenceTime().toNanoTime(bufferInfo.presentationTimeUs);
        decoder.releaseOutputBuffer(outputBufferIndex, nanoTime);
    }

    @Override
    public void onOutputFormatChanged(MjpegDecoder decoder, MediaFormat format) { logger.info("onOutputFormatChanged()"); }

    @Override
    public void onStarted(MjpegDecoder decoder) { }

    @Override
    public void onStopped(MjpegDecoder decoder) { }
}
