package com.cyvavia.media.android.codec;

import android.media.MediaCodec;
import android.os.HandlerThread;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * A looper thread that creates its codec on itself, so the codec's asynchronous callbacks are
 * delivered on this thread.
 */
public class MediaCodecThread extends HandlerThread {

    protected final String codecName;
    protected final CountDownLatch created = new CountDownLatch(1);

    protected volatile MediaCodec mediaCodec = null;
    protected volatile IOException exception = null;

    public MediaCodecThread(String threadName, String codecName) {
        super(threadName);
        this.codecName = codecName;
    }

    @Override
    protected void onLooperPrepared() {
        try {
            mediaCodec = MediaCodec.createByCodecName(codecName);
        } catch (IOException e) {
            exception = e;
        } finally {
            created.countDown();
        }
    }

    /**
     * Waits until the thread has created the codec.
     */
    public MediaCodec getMediaCodec() {
        boolean interrupted = false;
        while (true) {
            try {
                created.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (mediaCodec == null) {
            throw new IllegalStateException("Unable to create codec " + codecName, exception);
        }
        return mediaCodec;
    }
}
