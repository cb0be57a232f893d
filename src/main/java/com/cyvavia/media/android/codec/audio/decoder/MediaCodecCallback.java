/*
 * Adapts platform MediaCodec events to the owning AudioDecoder's Callback, passing the
 * AudioDecoder in place of the raw codec. Each event looks up the callback through getCallback
 * when it arrives. Errors and output format changes are also logged before being forwarded.
 */
package com.cyvavia.media.android.codec.audio.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.logging.Logger;

public class MediaCodecCallback extends MediaCodec.Callback {

    private static final Logger logger = Logger.getLogger(MediaCodecCallback.class.getName());

    protected final AudioDecoder audioDecoder;

    public MediaCodecCallback(AudioDecoder audioDecoder) {
        this.audioDecoder = audioDecoder;
    }

    @Override
    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException codecException) {
        logger.info("AudioDecoder.MediaCodecCallback.onError()");
        AudioDecoder.Callback decoderCallback = audioDecoder.getCallback();
        decoderCallback.onError(audioDecoder, codecException);
    }

    @Override
    public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
        AudioDecoder.Callback decoderCallback = audioDecoder.getCallback();
        decoderCallback.onInputBufferAvailable(audioDecoder, index);
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
        AudioDecoder.Callback decoderCallback = audioDecoder.getCallback();
        decoderCallback.onOutputBufferAvailable(audioDecoder, index, bufferInfo);
        // The end notice follows the buffer hand-off, so the listener gets the flagged last buffer
        // before onEndOfOutput, both on the thread that delivers codec callbacks.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            decoderCallback.onEndOfOutput(audioDecoder);
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
        logger.info("AudioDecoder.MediaCodecCallback.onOutputFormatChanged()");
        AudioDecoder.Callback decoderCallback = audioDecoder.getCallback();
        decoderCallback.onOutputFormatChanged(audioDecoder, mediaFormat);
    }

}
