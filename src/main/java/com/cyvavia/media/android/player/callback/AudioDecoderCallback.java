/*
 * Moves the player's audio track from the stream demuxer through an audio decoder into the
 * player's AudioTrack. Each free input buffer gets the next demuxed sample, or an empty
 * end-of-stream buffer once the demuxer is stopped, the decoder is at end of stream, or the read
 * is interrupted. Output that is not codec-config data is written to the AudioTrack and then
 * released. End of output, or a non-transient codec error, ends the audio track in the demuxer.
 */
package com.cyvavia.media.android.player.callback;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.cyvavia.media.android.codec.audio.decoder.AudioDecoder;
import com.cyvavia.media.android.player.MediaPlayer;
import com.cyvavia.media.core.muxer.StreamDemuxer;
import com.cyvavia.media.core.pojo.sample.Sample;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The AudioDecoderCallback
 */
public class AudioDecoderCallback extends AudioDecoder.Callback {

    private static final Logger     logger = Logger.getLogger(AudioDecoderCallback.class.getName());

    protected final MediaPlayer     mediaPlayer;

    public AudioDecoderCallback(MediaPlayer mediaPlayer) {
        this.mediaPlayer	= mediaPlayer;
    }

    @Override
    public void onEndOfOutput(AudioDecoder decoder) {
        logger.info("AudioDecoderCallback.onEndOfOutput()");
        decoder.stop();
        int trackId = mediaPlayer.getAudioTrackId();
        StreamDemuxer streamDemuxer = mediaPlayer.getStreamDemuxer();
        streamDemuxer.endTrack(trackId);
    }

    @Override
    public void onError(AudioDecoder decoder, MediaCodec.CodecException e) {
        logger.log(Level.SEVERE, "AudioDecoderCallback.onError()", e);
        // Only a transient error lets the codec go on. The codec is not stopped here: after a
        // fatal error stop() throws; reset() releases it.
        if (!e.isTransient()) {
            mediaPlayer.getStreamDemuxer().endTrack(mediaPlayer.getAudioTrackId());
        }
    }

    @Override
    public void onInputBufferAvailable(AudioDecoder decoder, int inputBufferIndex) {
        ByteBuffer 		inputBuffer 	= decoder.getInputBuffer(inputBufferIndex);
        StreamDemuxer 	streamDemuxer 	= mediaPlayer.getStreamDemuxer();
        int             trackId       	= mediaPlayer.getAudioTrackId();
        boolean         isStopped    	= (streamDemuxer.getState() == StreamDemuxer.State.STOPPED);
        boolean         isEndOfStream   = decoder.isEndOfStream();

        // For example, a running demuxer and a decoder not yet at end of stream read and queue a
        // sample; if either is false, the empty end-of-stream buffer below is queued.
        if (!isStopped && !isEndOfStream) {
            try {
                // This call may wait, since it throws InterruptedException; an interrupt is
                // printed and the buffer is then queued as end of stream.
                Sample sample = streamDemuxer.readSample(trackId);

                byte[] bytes = sample.getBytes();
                long timestamp = sample.getTimestampUs();
                int flags = sample.getFlags();

                inputBuffer.put(bytes);
                // The buffer is queued from offset 0 with the sample's own size, time and flags,
                // so a 1024-byte sample at 40000 us goes in as size 1024 and time 40000.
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
    public void onOutputBufferAvailable(AudioDecoder decoder, int outputBufferIndex, MediaCodec.BufferInfo bufferInfo) {
        ByteBuffer 	outputBuffer = decoder.getOutputBuffer(outputBufferIndex);
        AudioTrack  audioTrack 	= mediaPlayer.getAudioTrack();

        // Codec-config output holds setup data, not audio, so it is not written, but its buffer is
        // still released.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            // WRITE_BLOCKING holds this callback until the AudioTrack has taken the remaining
            // bytes, so playback sets the pace of output.
            audioTrack.write(outputBuffer, outputBuffer.remaining(), AudioTrack.WRITE_BLOCKING);
        }

        decoder.releaseOutputBuffer(outputBufferIndex, false);
    }

    @Override
    public void onOutputFormatChanged(AudioDecoder decoder, MediaFormat format) {
        System.out.println("Audio onOutputFormatChanged(): " + format.toString());
    }

    @Override
    public void onStarted(AudioDecoder decoder) { }

    @Override
    public void onStopped(AudioDecoder decoder) { }
}
