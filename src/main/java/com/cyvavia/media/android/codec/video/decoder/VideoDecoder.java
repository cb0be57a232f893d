/*
 * Wraps a MediaCodec decoder in the MediaCodecWrapper base, pairing it with a MediaCodecThread and
 * reporting each lifecycle step to a Callback. The expected order is create, configure, start,
 * then stop and release; create also installs a MediaCodecCallback so buffer, format and error
 * events reach the same Callback. Each lifecycle method calls the codec first and notifies the
 * listener only after that call returns, so a codec call that throws produces no notification.
 */
package com.cyvavia.media.android.codec.video.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.cyvavia.media.android.codec.MediaCodecThread;
import com.cyvavia.media.android.codec.MediaCodecWrapper;

import java.util.logging.Logger;

public class VideoDecoder extends MediaCodecWrapper {
    private static final Logger logger = Logger.getLogger(VideoDecoder.class.getName());

    /**
     * MediaCodec.configure treats flags 0 as decoding; only CONFIGURE_FLAG_ENCODE selects an
     * encoder.
     */
    private static final int CONFIGURE_FLAG_DECODE = 0;

    protected final Callback callback;

    protected VideoDecoder(MediaCodec mediaCodec, MediaCodecThread thread, Callback callback) {
        super(mediaCodec, thread);

        this.callback = callback;
    }

    /**
     * Throws IllegalStateException when no codec in the REGULAR_CODECS list can decode the format.
     * The codec's async callback is set before onCreated fires, so a listener reacting in
     * onCreated already receives codec events.
     */
    public static VideoDecoder create(MediaFormat format, Callback callback) {

        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        String codecId = codecList.findDecoderForFormat(format);
        if (codecId == null)
            throw new IllegalStateException("Unable to find Decoder for Format.  Check format. (e.g. missing track)");

        MediaCodecThread thread = new MediaCodecThread("VideoDecoderThread", codecId);
        thread.start();

        MediaCodec mediaCodec = thread.getMediaCodec();

        VideoDecoder decoder = new VideoDecoder(mediaCodec, thread, callback);
        mediaCodec.setCallback(new MediaCodecCallback(decoder));

        callback.onCreated(decoder);

        return decoder;
    }

    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto) {
        this.mediaCodec.configure(format, surface, crypto, VideoDecoder.CONFIGURE_FLAG_DECODE);

        this.callback.onConfigured(this);
    }

    public Callback getCallback() {
        return this.callback;
    }

    public void release() {
        this.mediaCodec.release();

        this.callback.onReleased(this);

        // The codec is released and the listener told before the thread is asked to quit and then
        // interrupted.
        this.thread.quitSafely();
        this.thread.interrupt();
    }

    public void setVideoScalingMode(int videoScalingMode) {
        this.mediaCodec.setVideoScalingMode(videoScalingMode);
    }

    public void start() {
        this.mediaCodec.start();

        this.callback.onStarted(this);
    }

    public void stop() {
        this.mediaCodec.stop();

        // Clears the inherited end-of-stream flag so the decoder can be configured and started
        // again after stop.
        this.eos = false;

        this.callback.onStopped(this);
    }

    /**
     * Every method is an empty default, so listeners override only the events they need.
     */
    public static class Callback {

        public void onConfigured(VideoDecoder decoder) {}

        public void onCreated(VideoDecoder decoder) {}

        public void onEndOfOutput(VideoDecoder decoder) {}

        public void onError(VideoDecoder decoder, MediaCodec.CodecException codecException) {}

        public void onInputBufferAvailable(VideoDecoder decoder, int index) {}

        public void onOutputBufferAvailable(VideoDecoder decoder, int index, MediaCodec.BufferInfo bufferInfo) {}

        public void onOutputFormatChanged(VideoDecoder decoder, MediaFormat format) {}

        public void onReleased(VideoDecoder decoder) {}

        public void onStarted(VideoDecoder decoder) {}

        public void onStopped(VideoDecoder decoder) {}
    }
}
