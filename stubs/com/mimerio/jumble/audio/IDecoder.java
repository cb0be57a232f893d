/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.audio;

import com.mimerio.jumble.exception.NativeAudioException;

import java.nio.ByteBuffer;

/** A voice decoder: one encoded packet in, PCM float samples (-1..1) out. */
public interface IDecoder {
    int decodeFloat(ByteBuffer input, int inputSize, float[] output, int frameSize) throws NativeAudioException;
    void destroy();
}
