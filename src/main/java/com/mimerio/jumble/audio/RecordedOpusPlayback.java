/*
 * Turns a stored clip's Opus packets back into fixed-size blocks of mono float samples for a
 * mixer. Each fill() decodes packets at 48 kHz into a pending queue until it holds one block. It
 * then copies that block into the shared output array, zero-pads a short final block, and leaves
 * any extra samples queued for the next call. A non-empty error string is sticky and stops all
 * further output, and destroy() releases the native decoder.
 */
package com.mimerio.jumble.audio;

import com.mimerio.jumble.audio.javacpp.Opus;
import com.mimerio.jumble.exception.NativeAudioException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

final class RecordedOpusPlayback implements IAudioMixerSource<float[]> {
    /**
     * Largest Opus frame at 48 kHz mono, 120 ms, which sizes the scratch array and the slack in
     * pending.
     */
    private static final int MAX_FRAME_SAMPLES = 5760;
    private static final int MAX_PACKET_BYTES = 8191;

    private final RxPttAudioClipStore.StoredClip clip;
    private final List<RxPttAudioClipStore.EncodedPacket> packets;
    /**
     * Returned by getSamples() and overwritten in place on every successful fill().
     */
    private final float[] output;
    /**
     * One block plus one maximal frame: decoding only runs while fewer than a block's samples are
     * queued, so with 960 requested, 959 queued plus 5760 decoded still fits in 6720.
     */
    private final float[] pending;
    private final float[] decoded = new float[MAX_FRAME_SAMPLES];

    private IDecoder decoder;
    private ByteBuffer encodedBuffer;
    private int packetIndex;
    private int pendingOffset;
    private int pendingSize;
    private boolean destroyed;
    private String error = "";

    RecordedOpusPlayback(RxPttAudioClipStore.StoredClip clip, int requestedSamples)
            throws NativeAudioException {
        if (clip == null) throw new IllegalArgumentException("clip is required");
        if (requestedSamples <= 0) throw new IllegalArgumentException("requestedSamples must be positive");
        this.clip = clip;
        this.packets = clip.getPackets();
        this.output = new float[requestedSamples];
        this.pending = new float[requestedSamples + MAX_FRAME_SAMPLES];
        this.decoder = new Opus.OpusDecoder(48000, 1);
        if (packets.isEmpty()) error = "Recorded clip contains no playable audio";
    }

    @Override
    public int getNumSamples() { return output.length; }

    @Override
    public float[] getSamples() { return output; }

    /**
     * Returns false without writing when destroyed, failed or out of samples. With 480 requested
     * and 960-sample frames, the first call decodes one frame, outputs 480 and sets pendingOffset
     * to 480. The second call compacts the other 480 to the front and outputs them without
     * decoding.
     */
    boolean fill() {
        if (destroyed || error.length() > 0) return false;
        compactPending();
        while (pendingSize < output.length && packetIndex < packets.size()) {
            if (!decodeNextPacket()) break;
        }
        if (error.length() > 0 || pendingSize == 0) return false;
        int count = Math.min(output.length, pendingSize);
        System.arraycopy(pending, 0, output, 0, count);
        // Only the final partial block is padded, so the mixer gets silence instead of stale
        // samples.
        if (count < output.length) Arrays.fill(output, count, output.length, 0.f);
        pendingOffset = count;
        return true;
    }

    /**
     * A failed or destroyed playback never counts as finished; failures show through getError()
     * instead.
     */
    boolean isFinished() {
        return !destroyed && error.length() == 0 &&
                packetIndex >= packets.size() && pendingOffset >= pendingSize;
    }

    String getTransmissionId() { return clip.getTransmissionId(); }

    String getError() { return error; }

    void destroy() {
        if (destroyed) return;
        destroyed = true;
        IDecoder local = decoder;
        if (local != null) {
            local.destroy();
            decoder = null;
        }
        encodedBuffer = null;
        pendingOffset = pendingSize = 0;
    }

    private void compactPending() {
        if (pendingOffset <= 0) return;
        int remaining = Math.max(0, pendingSize - pendingOffset);
        if (remaining > 0) System.arraycopy(pending, pendingOffset, pending, 0, remaining);
        pendingSize = remaining;
        pendingOffset = 0;
    }

    private boolean decodeNextPacket() {
        // Empty packets are skipped until one decodes or the clip runs out.
        while (packetIndex < packets.size()) {
            RxPttAudioClipStore.EncodedPacket packet = packets.get(packetIndex++);
            byte[] encoded = packet.getPayload();
            if (encoded.length == 0) continue;
            if (encoded.length > MAX_PACKET_BYTES) {
                error = "Recorded Opus packet is unavailable";
                return false;
            }
            try {
                // The direct buffer is reused across packets and only regrown when a packet
                // exceeds its capacity.
                if (encodedBuffer == null || encodedBuffer.capacity() < encoded.length) {
                    encodedBuffer = ByteBuffer.allocateDirect(encoded.length);
                }
                ((Buffer) encodedBuffer).clear();
                encodedBuffer.put(encoded);
                ((Buffer) encodedBuffer).flip();
                int samples = decoder.decodeFloat(encodedBuffer, encoded.length, decoded, MAX_FRAME_SAMPLES);
                // Rejects decoder counts outside the scratch array and any frame that would
                // overrun pending; the check is written as a subtraction so the sum is never
                // formed.
                if (samples <= 0 || samples > decoded.length || pendingSize > pending.length - samples) {
                    error = "Recorded audio output is unavailable";
                    return false;
                }
                System.arraycopy(decoded, 0, pending, pendingSize, samples);
                pendingSize += samples;
                return true;
            } catch (NativeAudioException e) {
                error = "Recorded Opus packet is unavailable";
                return false;
            }
        }
        return false;
    }
}
