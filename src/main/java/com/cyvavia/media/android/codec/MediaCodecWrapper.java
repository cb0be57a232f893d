package com.cyvavia.media.android.codec;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Base for codec wrappers. Holds the codec and the thread it was created on, and tracks whether
 * end-of-stream has been queued on the input side.
 */
public abstract class MediaCodecWrapper {

    protected final  MediaCodec       mediaCodec;
    protected final  MediaCodecThread thread;

    /**
     * Set by queueInputBuffer when the end-of-stream flag is queued. Subclasses clear it in stop()
     * so a restarted codec does not report end-of-stream at once.
     */
    protected boolean eos = false;

    protected MediaCodecWrapper(MediaCodec mediaCodec, MediaCodecThread thread) {
        this.mediaCodec = mediaCodec;
        this.thread = thread;
    }

    /**
     * Returns the input buffer associated with the specified index.
     *
     * @param index index
     * @return ByteBuffer
     */
    public ByteBuffer getInputBuffer(int index) {
        return mediaCodec.getInputBuffer(index);
    }

    /**
     * Returns the output buffer associated with the specified index.
     *
     * @param index index
     * @return ByteBuffer
     */
    public ByteBuffer getOutputBuffer(int index) {
        return mediaCodec.getOutputBuffer(index);
    }

    /**
     * Is end-of-stream?
     *
     * @return true if end-of-stream
     */
    public boolean isEndOfStream() {
        return eos;
    }

    /**
     * Queues an input buffer to the codec.
     *
     * @param index         index
     * @param offset        offset
     * @param size          size
     * @param presentTimeUs presentation time in microseconds
     * @param flags         flags
     */
    public void queueInputBuffer(int index, int offset, int size, long presentTimeUs, int flags) {
        // The flag is recorded before the codec call, so it stays set even if queueInputBuffer
        // throws.
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            eos = true;
        }
        mediaCodec.queueInputBuffer(index, offset, size, presentTimeUs, flags);
    }

    /**
     * If you are done with a buffer, use this call to update its surface timestamp and return it to the codec
     * to render it on the output surface.
     *
     * @param index            index
     * @param renderTimestampNs renderTimestampNs
     */
    public void releaseOutputBuffer(int index, long renderTimestampNs) {
        mediaCodec.releaseOutputBuffer(index, renderTimestampNs);
    }

    /**
     * If you are done with a buffer, use this call to return the buffer to the codec or to render it on the output surface.
     *
     * @param index index
     * @param render (output buffer should) Render
     */
    public void releaseOutputBuffer(int index, boolean render) {
        mediaCodec.releaseOutputBuffer(index, render);
    }

}
