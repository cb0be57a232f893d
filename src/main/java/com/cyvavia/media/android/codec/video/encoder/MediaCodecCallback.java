/*
 * Forwards the encoder's MediaCodec events to VideoEncoder's Callback, substituting the
 * VideoEncoder for the raw codec. Error and format-change events are also logged.
 */
package com.cyvavia.media.android.codec.video.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.logging.Logger;

public class MediaCodecCallback extends MediaCodec.Callback {
    private static final Logger logger = Logger.getLogger(MediaCodecCallback.class.getName());

    protected final VideoEncoder videoEncoder;

    public MediaCodecCallback(VideoEncoder videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    @Override
    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException codecException) {

        logger.info("VideoEncoder.MediaCodecCallback.onError()");

        this.videoEncoder.getCallback().onError(this.videoEncoder, codecException);
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {

        // Input comes from the surface that VideoEncoder.configure selects with
        // COLOR_FormatSurface, so no input buffer is used and this event is only logged, never
        // forwarded to Callback.onInputBufferAvailable.
        logger.info("MediaCodecCallback.onInputBufferAvailable()");

    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {

        VideoEncoder.Callback callback = this.videoEncoder.getCallback();

        // The flagged buffer is forwarded before onEndOfOutput so the listener sees, and must
        // release, every output index, including the last one.
        callback.onOutputBufferAvailable(this.videoEncoder, index, info);

        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            callback.onEndOfOutput(this.videoEncoder);
    }

    @Override
    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat format) {

        logger.info("VideoEncoder.MediaCodecCallback.onOutputFormatChanged()");

        this.videoEncoder.getCallback().onOutputFormatChanged(this.videoEncoder, format);
    }
}
