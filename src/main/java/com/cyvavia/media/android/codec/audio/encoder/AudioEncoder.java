/*
 * Wraps a platform audio encoder chosen for a given format and drives it in asynchronous mode,
 * reporting each lifecycle step and codec event to one Callback. create starts a MediaCodecThread,
 * takes its codec and attaches this package's MediaCodecCallback. configure, start, stop and
 * release then each call the codec first and notify the Callback afterwards.
 */
package com.cyvavia.media.android.codec.audio.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;

import com.cyvavia.media.android.codec.MediaCodecThread;
import com.cyvavia.media.android.codec.MediaCodecWrapper;

import java.util.logging.Logger;

public class AudioEncoder extends MediaCodecWrapper {

    private static final    Logger   logger                = Logger.getLogger(AudioEncoder.class.getName());

    protected final Callback callback;

    protected AudioEncoder(MediaCodec mediaCodec, MediaCodecThread thread, Callback callback) {
        super(mediaCodec, thread);
        this.callback = callback;
    }

    /**
     * Throws IllegalStateException when the regular codec list has no encoder for the format. The
     * callback is attached before configure can be called, which puts the codec in asynchronous
     * mode.
     */
    public static AudioEncoder create(MediaFormat mediaFormat, Callback callback) {
        MediaCodecList  mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        String          codecName      = mediaCodecList.findEncoderForFormat(mediaFormat);
        if (codecName == null) {
            throw new IllegalStateException("Unable to find Encoder for Format.  Check format. (e.g. missing track)");
        }
        MediaCodecThread mediaCodecThread = new MediaCodecThread("AudioEncoderThread", codecName);
        mediaCodecThread.start();
        MediaCodec      mediaCodec   = mediaCodecThread.getMediaCodec();
        AudioEncoder audioEncoder = new AudioEncoder(mediaCodec, mediaCodecThread, callback);
        MediaCodecCallback audioEncoderCallback = new MediaCodecCallback(audioEncoder);
        mediaCodec.setCallback(audioEncoderCallback);
        callback.onCreated(audioEncoder);
        return audioEncoder;
    }

    /**
     * Writes the bit rate and maximum input size into the caller's own format object before
     * configuring, so those keys remain set on it afterwards. CONFIGURE_FLAG_ENCODE selects the
     * encoder role.
     */
    public void configure(MediaFormat mediaFormat, MediaCrypto crypto, int bitRate, int maxInputSize) {
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        mediaCodec.configure(mediaFormat,null, crypto, MediaCodec.CONFIGURE_FLAG_ENCODE);
        callback.onConfigured(this);
    }

    public Callback getCallback() {
        return callback;
    }

    public void release() {
        mediaCodec.release();
        callback.onReleased(this);
        thread.quitSafely();
        thread.interrupt();
    }

    public void start() {
        mediaCodec.start();
        callback.onStarted(this);
    }

    public void stop() {
        mediaCodec.stop();
        // Resetting eos lets a stopped encoder be configured and started again without reporting
        // end of stream.
        eos = false;
        callback.onStopped(this);
    }

    public static class Callback {

        public void onConfigured(AudioEncoder audioEncoder) {}

        public void onCreated(AudioEncoder audioEncoder) {}

        public void onEndOfOutput(AudioEncoder audioEncoder) {}

        public void onError(AudioEncoder audioEncoder, MediaCodec.CodecException codecException) {}

        public void onInputBufferAvailable(AudioEncoder audioEncoder, int index) {}

        public void onOutputBufferAvailable(AudioEncoder audioEncoder, int index, MediaCodec.BufferInfo bufferInfo) {}

        public void onOutputFormatChanged(AudioEncoder audioEncoder, MediaFormat mediaFormat) {}

        public void onReleased(AudioEncoder audioEncoder) {}

        public void onStarted(AudioEncoder audioEncoder) {}

        public void onStopped(AudioEncoder audioEncoder) {}

    }

}
