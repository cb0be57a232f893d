package com.cyvavia.media.android.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stand-ins for the device parts Robolectric does not shadow, given to a test with
 * {@code @Config(shadows = ...)}: camera frames (a capture session draws a frame on each target
 * surface of its requests), the video encoder's input surface (each frame posted on it goes into
 * the codec as one input buffer, and signalEndOfInputStream ends the codec's output) and the
 * camera's JPEG images (an ImageReader image in JPEG format holds a JPEG of the frame's size).
 */
public class DeviceStandIns {

	/** Camera frames: about 30 a second for a repeating request, one for a single capture. */
	@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
	public static class FrameCaptureSession extends ShadowCameraCaptureSessionImpl {

		private Thread repeating = null;

		@Implementation
		protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
			stopFrames();
			Thread thread = new Thread(() -> {
				while (!Thread.currentThread().isInterrupted()) {
					drawFrame(request);
					try {
						Thread.sleep(33);
					} catch (InterruptedException e) {
						return;
					}
				}
			}, "CameraFrames");
			synchronized (this) {
				repeating = thread;
			}
			thread.start();
			return 1;
		}

		@Implementation
		protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
			drawFrame(request);
			return 1;
		}

		@Implementation
		protected void stopRepeating() {
			stopFrames();
		}

		@Implementation
		protected void close() {
			stopFrames();
			super.close();
		}

		private void stopFrames() {
			Thread thread;
			synchronized (this) {
				thread = repeating;
				repeating = null;
			}
			if (thread != null) {
				thread.interrupt();
				try {
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		private static void drawFrame(CaptureRequest request) {
			for (Surface surface : request.getTargets()) {
				try {
					Canvas canvas = surface.lockCanvas(null);
					canvas.drawColor(Color.GRAY);
					surface.unlockCanvasAndPost(canvas);
				} catch (IllegalStateException | IllegalArgumentException e) {
					// the surface was released meanwhile: the frame is lost, as on a device
				}
			}
		}
	}

	/**
	 * The encoder's input surface on Robolectric's pass-through codec: a frame posted on it is
	 * queued, on the codec's callback thread, into an input buffer the codec has handed out.
	 */
	@Implements(MediaCodec.class)
	public static class SurfaceInputMediaCodec extends ShadowMediaCodec {

		@RealObject
		private MediaCodec codec;

		private long frames = 0;

		private long lastPresentationTimeUs = 0;

		@Implementation
		protected Surface createInputSurface() {
			return new Surface() {
				@Override
				public Canvas lockCanvas(Rect inOutDirty) {
					return new Canvas();
				}

				@Override
				public void unlockCanvasAndPost(Canvas canvas) {
					codecHandler().post(SurfaceInputMediaCodec.this::queueFrame);
				}
			};
		}

		@Implementation
		protected void signalEndOfInputStream() {
			codecHandler().post(this::queueEndOfStream);
		}

		private Handler codecHandler() {
			return ReflectionHelpers.getField(codec, "mCallbackHandler");
		}

		/** An input buffer handed out to the codec's client and not queued yet, or null. */
		private Integer freeInput() {
			List<Integer> handedOut = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
			return handedOut.isEmpty() ? null : handedOut.get(0);
		}

		private void queueFrame() {
			Integer index = freeInput();
			if (index == null) {
				// no input buffer free: the encoder skips the frame
				return;
			}
			ByteBuffer buffer = codec.getInputBuffer(index);
			// the frame fills the input buffer
			int size = buffer.remaining();
			long frame = frames++;
			for (int i = 0; i < size; i++) {
				buffer.put((byte) (frame + i));
			}
			lastPresentationTimeUs = System.nanoTime() / 1000;
			codec.queueInputBuffer(index, 0, size, lastPresentationTimeUs, 0);
		}

		private void queueEndOfStream() {
			Integer index = freeInput();
			if (index == null) {
				codecHandler().postDelayed(this::queueEndOfStream, 10);
				return;
			}
			codec.queueInputBuffer(index, 0, 0, lastPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		}
	}

	/** The single plane of a JPEG image: the JPEG of a frame of the image's size. */
	@Implements(className = "android.media.ImageReader$SurfaceImage")
	public static class JpegSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {

		@RealObject
		private Image image;

		private Image.Plane[] planes = null;

		@Implementation
		protected Image.Plane[] getPlanes() {
			if (image.getFormat() != ImageFormat.JPEG) {
				throw new UnsupportedOperationException("only JPEG images have planes here: " + image.getFormat());
			}
			if (planes == null) {
				Bitmap frame = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
				frame.eraseColor(Color.GRAY);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
				final ByteBuffer buffer = ByteBuffer.wrap(jpeg.toByteArray());
				planes = new Image.Plane[] {new Image.Plane() {
					@Override
					public int getRowStride() {
						return 0;
					}

					@Override
					public int getPixelStride() {
						return 0;
					}

					@Override
					public ByteBuffer getBuffer() {
						return buffer;
					}
				}};
			}
			return planes.clone();
		}
	}
}
