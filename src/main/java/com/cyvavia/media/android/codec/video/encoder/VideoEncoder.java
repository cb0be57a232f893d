/*
 * Wraps a MediaCodec encoder that takes frames from an input surface rather than from byte
 * buffers, in the MediaCodecWrapper base with its own MediaCodecThread. The expected order is
 * create, configure, createInputSurface, start, then signalEndOfInputStream, and finally stop and
 * release; output buffers, format changes and errors arrive through MediaCodecCallback at the
 * Callback. A rotation value is carried alongside the codec for callers to read back and is
 * cleared on stop.
 */
package com.cyvavia.media.android.codec.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.cyvavia.media.android.codec.MediaCodecThread;
import com.cyvavia.media.android.codec.MediaCodecWrapper;

import java.util.logging.Logger;

public class VideoEncoder extends MediaCodecWrapper {
    private static final Logger logger = Logger.getLogger(VideoEncoder.class.getName());

    protected final Callback callback;

    protected int rotation = 0;

    protected VideoEncoder(MediaCodec mediaCodec, MediaCodecThread thread, Callback callback) {
        super(mediaCodec, thread);

        this.callback = callback;
    }

    /**
     * Throws IllegalStateException when MediaCodecList finds no encoder for the format; the async
     * callback is installed before onCreated is sent.
     */
    public static VideoEncoder create(MediaFormat format, Callback callback) {

        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        String codecId = codecList.findEncoderForFormat(format);
        if (codecId == null)
            throw new IllegalStateException("Unable to find Encoder for Format.  Check format. (e.g. missing track)");

        MediaCodecThread thread = new MediaCodecThread("VideoEncoderThread", codecId);
        thread.start();

        MediaCodec mediaCodec = thread.getMediaCodec();

        VideoEncoder encoder = new VideoEncoder(mediaCodec, thread, callback);
        mediaCodec.setCallback(new MediaCodecCallback(encoder));

        callback.onCreated(encoder);

        return encoder;
    }

    /**
     * Writes bit rate, surface color format, frame rate and key-frame interval into the caller's
     * format object, so those keys override any values it already held. Rotation is only stored
     * here, not passed to the codec.
     */
    public void configure(MediaFormat format, MediaCrypto crypto, int bitRate, int frameRate, int iFrameInterval, int rotation) {

        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

        this.rotation = rotation;

        // No output surface is passed, since encoded data is delivered through output buffers.
        this.mediaCodec.configure(format, null, crypto, MediaCodec.CONFIGURE_FLAG_ENCODE);

        this.callback.onConfigured(this);
    }

    /**
     * MediaCodec allows this only after configure and before start; frames drawn into the returned
     * surface become encoder input.
     */
    public Surface createInputSurface() {
        return this.mediaCodec.createInputSurface();
    }

    public Callback getCallback() {
        return this.callback;
    }

    public MediaCodec getMediaCodec() {
        return this.mediaCodec;
    }

    public int getRotation() {
        return this.rotation;
    }

    /**
     * Surface input has no per-buffer end-of-stream flag, so the inherited query is blocked and
     * callers must use signalEndOfInputStream.
     */
    @Override
    public boolean isEndOfStream() {
        throw new UnsupportedOperationException("Use signalEndOfInputStream() to indicate EOS");
    }

    public void release() {
        this.mediaCodec.release();

        this.callback.onReleased(this);

        this.thread.quitSafely();
        this.thread.interrupt();
    }

    /**
     * The codec answers by emitting an output buffer with the end-of-stream flag, which
     * MediaCodecCallback turns into onEndOfOutput.
     */
    public void signalEndOfInputStream() {
        this.mediaCodec.signalEndOfInputStream();
    }

    public void start() {
        this.mediaCodec.start();

        this.callback.onStarted(this);
    }

    public void stop() {
        this.mediaCodec.stop();

        // Clearing the end-of-stream flag and rotation lets the encoder be configured again with
        // fresh settings.
        this.eos = false;

        this.rotation = 0;

        this.callback.onStopped(this);
    }

    public static class Callback {

        public void onConfigured(VideoEncoder encoder) {}

        public void onCreated(VideoEncoder encoder) {}

        public void onEndOfOutput(VideoEncoder encoder) {}

        public void onError(VideoEncoder encoder, MediaCodec.CodecException codecException) {}

        public void onInputBufferAvailable(VideoEncoder encoder, int index) {}

        public void onOutputBufferAvailable(VideoEncoder encoder, int index, MediaCodec.BufferInfo bufferInfo) {}

        public void onOutputFormatChanged(VideoEncoder encoder, MediaFormat format) {}

        public void onReleased(VideoEncoder encoder) {}

        public void onStarted(VideoEncoder encoder) {}

        public void onStopped(VideoEncoder encoder) {}
    }
}
