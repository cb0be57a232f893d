/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.audio.javacpp;

import com.mimerio.jumble.audio.IDecoder;
import com.mimerio.jumble.exception.NativeAudioException;

import java.nio.ByteBuffer;

/** Opus decoding, done here by Concentus (pure Java Opus) instead of the native library. */
public class Opus {

    public static class OpusDecoder implements IDecoder {

        private io.github.jaredmdobson.concentus.OpusDecoder decoder;
        private short[] pcm = new short[0];

        public OpusDecoder(int sampleRate, int channels) throws NativeAudioException {
            try {
                decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
            } catch (Exception e) {
                throw new NativeAudioException("Opus decoder initialization failed: " + e.getMessage());
            }
        }

        @Override
        public int decodeFloat(ByteBuffer input, int inputSize, float[] output, int frameSize) throws NativeAudioException {
            if (decoder == null) throw new NativeAudioException("Opus decoder destroyed");
            byte[] data = new byte[inputSize];
            input.get(data, 0, inputSize);
            if (pcm.length < frameSize) pcm = new short[frameSize];
            int samples;
            try {
                samples = decoder.decode(data, 0, inputSize, pcm, 0, frameSize, false);
            } catch (Exception e) {
                throw new NativeAudioException("Opus decoding failed: " + e.getMessage());
            }
            if (samples < 0) throw new NativeAudioException("Opus decoding failed: " + samples);
            for (int i = 0; i < samples && i < output.length; i++) output[i] = pcm[i] / 32768f;
            return samples;
        }

        @Override
        public void destroy() {
            decoder = null;
        }
    }
}
