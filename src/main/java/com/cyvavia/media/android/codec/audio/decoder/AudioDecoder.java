/*
 * Wraps a platform audio decoder chosen for a given format and drives it in asynchronous mode,
 * reporting lifecycle steps and buffer events to one Callback. create finds the codec, starts its
 * MediaCodecThread and attaches a MediaCodecCallback that routes codec events back through this
 * decoder's Callback. The caller then calls configure and start, and later stop or release. Each
 * of these reports to the Callback only after its codec call returns.
 */
package com.cyvavia.media.android.codec.audio.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Log;

import com.cyvavia.media.android.codec.MediaCodecThread;
import com.cyvavia.media.android.codec.MediaCodecWrapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioDecoder extends MediaCodecWrapper {

    /**
     * A flags value of 0 leaves out MediaCodec.CONFIGURE_FLAG_ENCODE, so configure sets the codec
     * up as a decoder.
     */
    private static final int CONFIGURE_FLAG_DECODE = 0;

    protected final Callback callback;

    protected AudioDecoder(MediaCodec mediaCodec, MediaCodecThread thread, Callback callback) {
        super(mediaCodec, thread);
        this.callback = callback;
    }

    /**
     * Searches the regular codec list for a decoder of the format and throws IllegalStateException
     * when none matches. The forwarding callback is set before the caller can configure, so the
     * codec runs asynchronously. onCreated runs on the calling thread before create returns.
     */
    public static AudioDecoder create(MediaFormat mediaFormat, Callback callback) {
        MediaCodecList  mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        String          codecName      = mediaCodecList.findDecoderForFormat(mediaFormat);
        if (codecName == null) {
            throw new IllegalStateException("Unable to find Decoder for Format.  Check format. (e.g. missing track)");
        }
        MediaCodecThread mediaCodecThread = new MediaCodecThread("AudioDecoderThread", codecName);
        mediaCodecThread.start();
        MediaCodec      mediaCodec   = mediaCodecThread.getMediaCodec();
        AudioDecoder    audioDecoder = new AudioDecoder(mediaCodec, mediaCodecThread, callback);
        MediaCodecCallback audioDecoderCallback = new MediaCodecCallback(audioDecoder);
        mediaCodec.setCallback(audioDecoderCallback);
        callback.onCreated(audioDecoder);
        return audioDecoder;
    }


    /**
     * Returns a format whose csd-0 packs audioProfile, the sample rate's table index and
     * channelConfig into two bytes, or null when the rate is not in the table. Example: profile 2,
     * 44100 Hz (index 4) and 2 channels give (2<<3)|(4>>1) = 18 and ((4<<7)&0x80)|(2<<3) = 16.
     */
    private MediaFormat makeAACCodecSpecificData(int audioProfile, int sampleRate, int channelConfig)
    {
        MediaFormat format = new MediaFormat();

        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);

        int kSamplingFreq[] = {
                96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000
        };


        // -1 marks a rate missing from the table. The table has no repeats, so at most one index
        // matches.
        int samplingFreqIndex = -1;
        for (int i = 0; i < kSamplingFreq.length; i++)
        {
            if (kSamplingFreq[i] == sampleRate)
            {
                Log.d("TAG", "kSamplingFreq " + kSamplingFreq[i] + " i : " + i);
                samplingFreqIndex = i;
            }
        }

        if (samplingFreqIndex == -1) {
            return null;
        }



        ByteBuffer csd = ByteBuffer.allocate(2);
        csd.put((byte) ((audioProfile << 3) | (samplingFreqIndex >> 1)));

        ((Buffer) csd).position(1);
        csd.put((byte) ((byte) ((samplingFreqIndex << 7) & 0x80) | (channelConfig << 3)));
        ((Buffer) csd).flip();
        // The flip leaves position 0 and limit 2, so a reader of csd-0 sees both bytes.
        format.setByteBuffer("csd-0", csd); // add csd-0

        for (int k = 0; k < csd.capacity(); ++k) {
            Log.e("TAG", "csd : " + (int) csd.array()[k]);
        }

        return format;
    }

    public void configure(MediaFormat mediaFormat, MediaCrypto crypto) {
        mediaCodec.configure(mediaFormat, null, crypto, CONFIGURE_FLAG_DECODE);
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
        // Clearing eos after the codec stops lets isEndOfStream report false when the same decoder
        // is configured and started again.
        eos = false;
        callback.onStopped(this);
    }

    /**
     * Every method is an empty default, so a listener overrides only the events it needs.
     */
    public static class Callback {

        public void onConfigured(AudioDecoder audioDecoder) {}

        public void onCreated(AudioDecoder audioDecoder) {}

        public void onEndOfOutput(AudioDecoder audioDecoder) {}

        public void onError(AudioDecoder audioDecoder, MediaCodec.CodecException codecException) {}

        public void onInputBufferAvailable(AudioDecoder audioDecoder, int index) {}

        public void onOutputBufferAvailable(AudioDecoder audioDecoder, int index, MediaCodec.BufferInfo bufferInfo) {}

        public void onOutputFormatChanged(AudioDecoder audioDecoder, MediaFormat mediaFormat) {}

        public void onReleased(AudioDecoder audioDecoder) {}

        public void onStarted(AudioDecoder audioDecoder) {}

        public void onStopped(AudioDecoder audioDecoder) {}

    }

}
