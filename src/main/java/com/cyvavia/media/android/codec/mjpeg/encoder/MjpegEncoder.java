package com.cyvavia.media.android.codec.mjpeg.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.cyvavia.media.android.codec.mjpeg.encoder.converter.ImageConverter7;

import java.io.ByteArrayOutputStream;

/**
 * A software Motion-JPEG encoder with a surface input: each YUV frame drawn on the input surface
 * is compressed to one JPEG key frame. The output format, the frames and the end of stream are
 * reported from the encoder's own thread.
 */
public class MjpegEncoder {

    public static final String MIMETYPE_VIDEO_MJPEG = "video/x-motion-jpeg";

    public static abstract class Callback {
        public abstract void onCreated(MjpegEncoder encoder);

        public abstract void onConfigured(MjpegEncoder encoder);

        public abstract void onStarted(MjpegEncoder encoder);

        public abstract void onStopped(MjpegEncoder encoder);

        public abstract void onReleased(MjpegEncoder encoder);

        public abstract void onError(MjpegEncoder encoder, Exception e);

        public abstract void onOutputFormatChanged(MjpegEncoder encoder, MediaFormat format);

        public abstract void onImageAvailable(MjpegEncoder encoder, byte[] image, long timestampUs, int flags);

        public abstract void onEndOfOutput(MjpegEncoder encoder);
    }

    protected final Context context;
    protected final Callback callback;
    protected final Handler callbackHandler;
    protected final HandlerThread thread;
    protected final Handler handler;

    protected int width;
    protected int height;
    protected int quality = 80;
    protected int frameRate = 30;
    protected int rotation = 0;

    protected ImageReader imageReader = null;
    protected volatile boolean started = false;
    protected volatile boolean endOfStream = false;
    protected long lastTimestampUs = 0;

    protected MjpegEncoder(MediaFormat mediaFormat, Context context, Callback callback, Handler callbackHandler) {
        this.context = context;
        this.callback = callback;
        this.callbackHandler = callbackHandler;
        this.width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        this.height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        this.thread = new HandlerThread("MjpegEncoderThread");
        this.thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public static MjpegEncoder create(MediaFormat mediaFormat, Context context, Callback callback, Handler handler) {
        MjpegEncoder encoder = new MjpegEncoder(mediaFormat, context, callback, handler);
        callback.onCreated(encoder);
        return encoder;
    }

    public void configure(MediaFormat mediaFormat, int quality, int frameRate, int rotation) {
        this.width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        this.height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        this.quality = quality;
        this.frameRate = frameRate;
        this.rotation = rotation;
        if (imageReader != null) {
            imageReader.close();
        }
        imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        imageReader.setOnImageAvailableListener(this::onImageAvailable, handler);
        callback.onConfigured(this);
    }

    public Surface createInputSurface() {
        if (imageReader == null) {
            throw new IllegalStateException("MjpegEncoder is not configured");
        }
        return imageReader.getSurface();
    }

    public int getRotation() {
        return rotation;
    }

    public MediaFormat getOutputFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(MIMETYPE_VIDEO_MJPEG, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        return format;
    }

    /**
     * Starts encoding; the output format is reported once, from the encoder's thread.
     */
    public void start() {
        started = true;
        endOfStream = false;
        lastTimestampUs = 0;
        callback.onStarted(this);
        handler.post(() -> callback.onOutputFormatChanged(this, getOutputFormat()));
    }

    public void stop() {
        started = false;
        callback.onStopped(this);
    }

    /**
     * Ends the output: one empty frame flagged end-of-stream, then onEndOfOutput.
     */
    public void signalEndOfInputStream() {
        handler.post(() -> {
            if (endOfStream) {
                return;
            }
            endOfStream = true;
            callback.onImageAvailable(this, new byte[0], lastTimestampUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            callback.onEndOfOutput(this);
        });
    }

    public void release() {
        started = false;
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        thread.quitSafely();
        callback.onReleased(this);
    }

    protected void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            if (!started || endOfStream) {
                return;
            }
            long timestampUs = image.getTimestamp() / 1000;
            if (timestampUs <= lastTimestampUs) {
                timestampUs = lastTimestampUs + 1;
            }
            lastTimestampUs = timestampUs;
            byte[] nv21 = ImageConverter7.yuvImageToByteArray(image);
            byte[] jpeg = compress(nv21, image.getWidth(), image.getHeight());
            callback.onImageAvailable(this, jpeg, timestampUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        } catch (RuntimeException e) {
            callback.onError(this, e);
        } finally {
            image.close();
        }
    }

    protected byte[] compress(byte[] nv21, int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
        if (yuvImage.compressToJpeg(new Rect(0, 0, w, h), quality, out) && out.size() > 0) {
            return out.toByteArray();
        }
        // no native YUV compressor: convert to RGB and compress the bitmap
        out.reset();
        Bitmap bitmap = Bitmap.createBitmap(nv21ToArgb(nv21, w, h), w, h, Bitmap.Config.ARGB_8888);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    protected static int[] nv21ToArgb(byte[] nv21, int w, int h) {
        int[] argb = new int[w * h];
        int frameSize = w * h;
        for (int j = 0; j < h; j++) {
            int uvp = frameSize + (j >> 1) * w;
            int u = 0;
            int v = 0;
            for (int i = 0; i < w; i++) {
                int y = Math.max((nv21[j * w + i] & 0xff) - 16, 0);
                if ((i & 1) == 0 && uvp + 1 < nv21.length) {
                    v = (nv21[uvp++] & 0xff) - 128;
                    u = (nv21[uvp++] & 0xff) - 128;
                }
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                argb[j * w + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 262143);
    }
}
