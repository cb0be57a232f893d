/*
 * Adapts MediaCodec's asynchronous callbacks to the VideoDecoder.Callback held by the owning
 * VideoDecoder, replacing the raw MediaCodec argument with the VideoDecoder so listeners work in
 * terms of the wrapper. The listener is looked up from the decoder on every event.
 */
package com.cyvavia.media.android.codec.video.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.logging.Logger;

public class MediaCodecCallback extends MediaCodec.Callback {
    private static final Logger logger = Logger.getLogger(MediaCodecCallback.class.getName());

    protected final VideoDecoder videoDecoder;

    public MediaCodecCallback(VideoDecoder videoDecoder) {
        this.videoDecoder = videoDecoder;
    }

    @Override
    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
        logger.info("VideoDecoder.MediaCodecCallback.onError()");

        this.videoDecoder.getCallback().onError(this.videoDecoder, e);
    }

    @Override
    public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
        this.videoDecoder.getCallback().onInputBufferAvailable(this.videoDecoder, index);
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
        VideoDecoder.Callback callback = this.videoDecoder.getCallback();

        // The end-of-stream buffer is still handed over first, since it can carry the last decoded
        // frame and, like every output index, must be released back to the codec by the listener;
        // onEndOfOutput follows only when the flag is set.
        callback.onOutputBufferAvailable(this.videoDecoder, index, info);

        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            callback.onEndOfOutput(this.videoDecoder);
    }

    @Override
    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat format) {
        logger.info("VideoDecoder.MediaCodecCallback.onOutputFormatChanged()");

        this.videoDecoder.getCallback().onOutputFormatChanged(this.videoDecoder, format);
    }
}
