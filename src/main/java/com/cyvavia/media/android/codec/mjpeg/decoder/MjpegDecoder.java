/*
 * Imitates an asynchronous codec for JPEG frames in software, with one heap input buffer and one
 * heap output buffer, both addressed as index 0. Every listener event and every decode step is
 * posted to the given Handler, so each runs later on its thread, in post order. configure must
 * precede start, since it stores the format and surface and builds the drawing matrix. The client
 * fills the offered input buffer and calls queueInputBuffer. decode copies the data and reports
 * it, and releaseOutputBuffer draws the frame, then offers input again or reports end of output.
 */
package com.cyvavia.media.android.codec.mjpeg.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class MjpegDecoder {

    private static final Logger  logger     = Logger.getLogger(MjpegDecoder.class.getName());

    /**
     * Both buffers are allocated at this size when the decoder is built, so a frame larger than
     * this cannot be written into the input buffer.
     */
    protected static final int     capacity = 35389440;
    /**
     * The only buffer index. The index arguments to getInputBuffer and getOutputBuffer are
     * ignored, and this value is what the callbacks report.
     */
    protected static final int     index    = 0;

    private  MediaFormat          format   = null;

    private  final ByteBuffer           inputBuffer  = ByteBuffer.allocate(capacity);
    private  final ByteBuffer           outputBuffer = ByteBuffer.allocate(capacity);

    /**
     * One BufferInfo is reused for every frame and handed to listeners by reference, so a listener
     * reading it after a later queueInputBuffer sees the newer offset, size, time and flags.
     */
    private  final MediaCodec.BufferInfo bufferInfo   = new MediaCodec.BufferInfo();

    private  final Matrix                matrix       = new Matrix();

    private  Surface              surface = null;

    private  final Callback            callback;
    private  final Handler             handler;

    public MjpegDecoder(Callback callback, Handler handler) {
        this.callback = callback;
        this.handler  = handler;
    }

    /**
     * Each callbackOn helper wraps one listener call in a Runnable posted to the handler, so the
     * listener runs after the triggering method has returned.
     */
    private void callbackOnConfigured(MjpegDecoder decoder) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onConfigured(decoder);
            }
        };
        handler.post(runnable);
    }

    private void callbackOnCreated(MjpegDecoder decoder) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onCreated(decoder);
            }
        };
        handler.post(runnable);
    }

    private void callbackOnEndOfOutput(MjpegDecoder decoder) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onEndOfOutput(decoder);
            }
        };
        handler.post(runnable);
    }

    private void callbackOnError(MjpegDecoder decoder, InterruptedException codecException) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onError(decoder, codecException);
            }
        };
        handler.post(runnable);
    }

    private void callbackOnInputBufferAvailable(MjpegDecoder decoder, int index) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onInputBufferAvailable(decoder, index);
            }
        };
        handler.post(runnable);
    }

    private void callbackOnOutputBufferAvailable(MjpegDecoder decoder, int index, MediaCodec.BufferInfo bufferInfo) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onOutputBufferAvailable(decoder, index, bufferInfo);
            }
        };
        handler.post(runnable);
    }

    private void callbackOnOutputFormatChanged(MjpegDecoder decoder, MediaFormat mediaFormat) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onOutputFormatChanged(decoder, mediaFormat);
            }
        };
        handler.post(runnable);
    }

    private void callbackOnReleased(MjpegDecoder decoder) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onReleased(decoder);
            }
        };
        handler.post(runnable);
    }

    private void callbackOnStarted(MjpegDecoder decoder) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onStarted(decoder);
            }
        };
        handler.post(runnable);
    }

    private void callbackOnStopped(MjpegDecoder decoder) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onStopped(decoder);
            }
        };
        handler.post(runnable);
    }


    /**
     * onCreated is posted, so it reaches the listener after create has returned.
     */
    public static MjpegDecoder create(Callback callback, Handler handler) {
        MjpegDecoder MjpegDecoder = new MjpegDecoder(callback, handler);
        MjpegDecoder.callbackOnCreated(MjpegDecoder);
        return MjpegDecoder;
    }

    private void getBitmapRectF(Bitmap bitmap, RectF rectF) {
        rectF.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private void getCanvasRect(Canvas canvas, Rect rect) {
        rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Reads the surface size by locking a canvas and posting it straight back, so surface must
     * already be stored by configure.
     */
    private RectF getCanvasRectF() {
        Canvas canvas = surface.lockCanvas(null);
        int    width  = canvas.getWidth();
        int    height = canvas.getHeight();
        surface.unlockCanvasAndPost(canvas);
        return new RectF(0, 0, width, height);
    }

    private RectF getFormatRectF() {
        int width  = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        return new RectF(0, 0, width, height);
    }

    private void postDecode(MjpegDecoder decoder) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                decoder.decode();
            }
        };
        handler.post(runnable);
    }

    public void configure(MediaFormat mediaFormat, Surface surface) {
        this.format  = mediaFormat;
        this.surface = surface;
        configureTransform();
        callbackOnConfigured(this);
    }

    /**
     * Builds a matrix that rotates the bitmap by the format's rotation and stretches it to fill
     * the whole canvas. The first rotation only measures the rotated bounds, because setRectToRect
     * replaces the matrix; preRotate then puts the rotation in front of the fit. Example: rotation
     * 90, a 640x480 format and a 1080x1920 canvas give bounds (-480,0)-(0,640), scaled 2.25 across
     * and 3 down.
     */
    protected void configureTransform() {
        matrix.reset();
        int rotationDegrees = 0;
        if (format.containsKey(MediaFormat.KEY_ROTATION)) {
            rotationDegrees = format.getInteger(MediaFormat.KEY_ROTATION);
        }
        RectF canvasRectF = getCanvasRectF();
        RectF formatRectF = getFormatRectF();
        matrix.setRotate(rotationDegrees);
        matrix.mapRect(formatRectF);
        matrix.setRectToRect(formatRectF, canvasRectF, Matrix.ScaleToFit.FILL);
        matrix.preRotate(rotationDegrees);
    }

    /**
     * The input was flipped by queueInputBuffer, so its position-to-limit span is the queued data.
     * That span is copied to the start of the cleared output buffer, which is flipped for reading,
     * and the input is cleared for the next frame.
     */
    protected void decode() {
        ((Buffer) outputBuffer).clear();
        outputBuffer.put(inputBuffer);
        ((Buffer) outputBuffer).flip();
        ((Buffer) inputBuffer).clear();
        callbackOnOutputBufferAvailable(this, index, bufferInfo);
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    public Callback getCallback() {
        return callback;
    }

    public ByteBuffer getInputBuffer(int index) {
        return inputBuffer;
    }

    public ByteBuffer getOutputBuffer(int index) {
        return outputBuffer;
    }

    public boolean isEndOfStream() {
        return (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    /**
     * The flip takes the input buffer's current position as the end of data, so the client must
     * fill it with relative puts from zero. Offset and size are only stored in bufferInfo for
     * releaseOutputBuffer, and decoding is posted rather than run here.
     */
    public void queueInputBuffer(int index, int offset, int size, long presentTimeUs, int flags) {
        ((Buffer) inputBuffer).flip();
        bufferInfo.set(offset, size, presentTimeUs, flags);
        postDecode(this);
    }

    /**
     * After release, format and surface are null, so configure must be called again before start
     * or drawing.
     */
    public void release() {
        callbackOnReleased(this);
        format  = null;
        surface = null;
        matrix.reset();
    }

    /**
     * Ends each frame cycle. The single buffer is offered back for input unless the last queued
     * frame carried end of stream, in which case onEndOfOutput is posted instead.
     */
    protected void releaseOutputBuffer(int index) {
        if (!isEndOfStream()) {
            callbackOnInputBufferAvailable(this, index);
        } else {
            callbackOnEndOfOutput(this);
        }
    }

    /**
     * Reads bufferInfo.size bytes from bufferInfo.offset in the output buffer, so offset plus size
     * must lie within the copied data or get throws BufferUnderflowException. Bytes that
     * decodeByteArray cannot decode return null, so nothing is drawn but the cycle still moves on.
     */
    public void releaseOutputBuffer(int index, long timestampNs) {
        byte[] bytes    = new byte[bufferInfo.size];
        int   capacity = bytes.length;
        int   offset   = bufferInfo.offset;
        ((Buffer) outputBuffer).position(offset);
        outputBuffer.get(bytes, 0, capacity);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null) {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(bitmap, matrix, null);
            surface.unlockCanvasAndPost(canvas);
        }
        releaseOutputBuffer(index);
    }

    public void releaseOutputBuffer(int index, boolean render) {
        if (render) {
            releaseOutputBuffer(index, System.nanoTime());
        } else {
            releaseOutputBuffer(index);
        }
    }

    /**
     * The three posts run in this order, so the listener gets the configured format before it is
     * first offered the input buffer, which starts the frame cycle.
     */
    public void start() {
        callbackOnStarted(this);
        callbackOnOutputFormatChanged(this, format);
        callbackOnInputBufferAvailable(this, index);
    }

    public void stop() {
        callbackOnStopped(this);
    }

    public static class Callback {

        public void onConfigured(MjpegDecoder decoder) {}

        public void onCreated(MjpegDecoder decoder) {}

        public void onEndOfOutput(MjpegDecoder decoder) {}

        public void onError(MjpegDecoder decoder, Exception codecException) {}

        public void onInputBufferAvailable(MjpegDecoder decoder, int index) {}

        public void onOutputBufferAvailable(MjpegDecoder decoder, int index, MediaCodec.BufferInfo bufferInfo) {}

        public void onOutputFormatChanged(MjpegDecoder decoder, MediaFormat mediaFormat) {}

        public void onReleased(MjpegDecoder decoder) {}

        public void onStarted(MjpegDecoder decoder) {}

        public void onStopped(MjpegDecoder decoder) {}

    }

}
