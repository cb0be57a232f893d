/*
 * Package-private adapter from platform MediaCodec events to the owning AudioEncoder's Callback,
 * substituting the AudioEncoder for the raw codec in each event. Errors and output format changes
 * are logged before being forwarded.
 */
package com.cyvavia.media.android.codec.audio.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.logging.Logger;

class MediaCodecCallback extends MediaCodec.Callback {

    private static final Logger logger = Logger.getLogger(MediaCodecCallback.class.getName());

    protected final AudioEncoder audioEncoder;

    public MediaCodecCallback(AudioEncoder audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    @Override
    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException codecException) {
        logger.info("AudioEncoder.MediaCodecCallback.onError()");
        AudioEncoder.Callback encoderCallback = audioEncoder.getCallback();
        encoderCallback.onError(audioEncoder, codecException);
    }

    @Override
    public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
        AudioEncoder.Callback encoderCallback = audioEncoder.getCallback();
        encoderCallback.onInputBufferAvailable(audioEncoder, index);
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
        AudioEncoder.Callback encoderCallback = audioEncoder.getCallback();
        encoderCallback.onOutputBufferAvailable(audioEncoder, index, bufferInfo);
        // A buffer carrying the end-of-stream flag is first delivered like any other and then
        // followed by onEndOfOutput, so the listener handles the last encoded data before the end
        // notice.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            encoderCallback.onEndOfOutput(audioEncoder);
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
        logger.info("AudioEncoder.MediaCodecCallback.onOutputFormatChanged()");
        AudioEncoder.Callback encoderCallback = audioEncoder.getCallback();
        encoderCallback.onOutputFormatChanged(audioEncoder, mediaFormat);
    }

}
