/*
 * Runs one Android audio and video capture session: an audio input feeds an audio encoder, a
 * camera feeds either an MJPEG or a video encoder through an encoder surface, and there is an
 * optional still snapshot, an optional preview surface and up to two muxers (container and
 * stream). Components are created by the set* methods and configured by the configure* methods
 * while the state is INITIAL. start() opens the camera session and starts the encoders, then
 * blocks until the muxer latch opens and moves to STARTED. The encoders meet at a CyclicBarrier
 * sized to the encoder count, whose action starts the muxers, and a CancelableLatch sized to the
 * muxer count gates both start() and stop(). stop() ends input and waits on a fresh latch, reset()
 * releases every component held and returns to INITIAL, and lifecycle callbacks are posted to the
 * given Handler.
 */
package com.cyvavia.media.android.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioFormat;
import android.media.Image;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.cyvavia.media.android.AgisMediaClientLibrary;
import com.cyvavia.media.android.R;
import com.cyvavia.media.android.audio.input.AudioInput;
import com.cyvavia.media.android.capture.callback.AudioEncoderCallback;
import com.cyvavia.media.android.capture.callback.AudioInputCallback;
import com.cyvavia.media.android.capture.callback.ContainerMuxerCallback;
import com.cyvavia.media.android.capture.callback.MjpegEncoderCallback;
import com.cyvavia.media.android.capture.callback.SnapshotCallback;
import com.cyvavia.media.android.capture.callback.StreamMuxerCallback;
import com.cyvavia.media.android.capture.callback.VideoCameraCallback;
import com.cyvavia.media.android.capture.callback.VideoEncoderCallback;
import com.cyvavia.media.android.codec.audio.encoder.AudioEncoder;
import com.cyvavia.media.android.codec.mjpeg.encoder.MjpegEncoder;
import com.cyvavia.media.android.codec.video.encoder.VideoEncoder;
import com.cyvavia.media.android.muxer.ContainerMuxer;
import com.cyvavia.media.android.video.camera.VideoCamera;
import com.cyvavia.media.android.video.snapshot.Snapshot;
import com.cyvavia.media.core.muxer.StreamMuxer;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.util.concurrent.cancelablelatch.CancelableLatch;
import com.cyvavia.media.util.concurrent.cancelablelatch.CanceledLatchException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class MediaCapture {

	/**
	 * Listener with empty default bodies, so a subclass overrides only the events it needs. Within
	 * this class the state-change events are posted to the Handler, while onError and onException
	 * are called directly on whichever thread hit the problem.
	 */
	public static class Callback {

		/**
		 * @param mediaCapture
		 * @param videoDeviceError
		 * @param message
		 */
		public void onError(MediaCapture mediaCapture, Error videoDeviceError, String message) {
		}

		/**
		 * @param mediaCapture
		 * @param exception
		 */
		public void onException(MediaCapture mediaCapture, Exception exception) {
		}

		/**
		 * @param mediaCapture
		 */
		public void onInitial(MediaCapture mediaCapture) {
		}

		/**
		 * @param mediaCapture
		 */
		public void onPaused(MediaCapture mediaCapture) {
		}

		/**
		 * @param mediaCapture
		 */
		public void onReleased(MediaCapture mediaCapture) {
		}

		/**
		 * @param mediaCapture
		 */
		public void onResumed(MediaCapture mediaCapture) {
		}

		/**
		 * @param mediaCapture
		 * @param snapshot
		 * @param image
		 */
		public void onSnapshotImageAvailable(MediaCapture mediaCapture, Snapshot snapshot, Image image) {
		}

		/**
		 * @param mediaCapture
		 */
		public void onStarted(MediaCapture mediaCapture) {
		}

		/**
		 * @param mediaCapture
		 */
		public void onStopped(MediaCapture mediaCapture) {
		}

		/**
		 * @param mediaCapture
		 * @param streamMuxer
		 */
		public void onStreamMuxerStarted(MediaCapture mediaCapture, StreamMuxer streamMuxer) {
		}

		/**
		 * @param mediaCapture
		 * @param streamMuxer
		 * @param trackIndex
		 * @param sample
		 */
		public void onStreamMuxerSampleDataWritten(MediaCapture mediaCapture, StreamMuxer streamMuxer, int trackIndex,
				Sample sample) {
		}

		/**
		 * @param mediaCapture
		 * @param trackIndex
		 */
		public void onStreamMuxerTrackPaused(MediaCapture mediaCapture, int trackIndex) {
		}

		/**
		 * @param mediaCapture
		 * @param index
		 */
		public void onStreamMuxerTrackResumed(MediaCapture mediaCapture, int index) {
		}

	}

	/**
	 * Codes passed to onError; in this class start() reports VIDEO_DEVICE_DISCONNECTED_ERROR when
	 * its muxer latch is canceled.
	 */
	public enum Error {

		AUDIO_INPUT_ERROR,

		AUDIO_INPUT_ERROR_UNABLE_TO_START_RECORDING,

		VIDEO_DEVICE_ERROR,

		VIDEO_DEVICE_DISCONNECTED_ERROR,

	}

	/**
	 * Lifecycle as enforced by the verify* checks: INITIAL to STARTED through start(), STARTED to
	 * PAUSED through pause(), STARTED or PAUSED to STOPPED through stop(), and any state but
	 * RELEASED back to INITIAL through reset(). INITIAL goes to RELEASED through release(), and
	 * nothing leaves RELEASED.
	 */
	public enum State {

		INITIAL,

		PAUSED,

		RELEASED,

		STARTED,

		STOPPED,

	}
	

	private static final Logger logger = Logger.getLogger(MediaCapture.class.getName());

	/**
	 * Callback adapters are built once per instance with this capture as their owner and handed to
	 * each newly created component, so replacing a component keeps the same adapter.
	 */
	protected final AudioEncoderCallback audioEncoderCallback = new AudioEncoderCallback( this);

	protected final AudioInputCallback audioInputCallback = new AudioInputCallback( this);

	private final Callback callback;

	/**
	 * @return the number of muxers that have been set
	 */
	private int countMuxers() {
		// Gives the count for muxerLatch in start() and stop(): 0, 1 or 2, depending on which of
		// containerMuxer and streamMuxer are set.
		int muxerCount = 0;
		if (this.containerMuxer != null) {
			muxerCount++;
		}
		if (this.streamMuxer != null) {
			muxerCount++;
		}
		return muxerCount;
	}

	protected final ContainerMuxerCallback containerMuxerCallback = new ContainerMuxerCallback(this);

	protected int cameraTemplateType = CameraDevice.TEMPLATE_RECORD;

	protected AudioEncoder audioEncoder = null;
	
	protected AudioInput audioInput = null;
	
	protected ContainerMuxer containerMuxer = null;
	
	/**
	 * AtomicLong lets the value be written and read on different threads without locking; reset()
	 * sets it back to 0.
	 */
	protected AtomicLong lastVideoFrameTimestampUs = new AtomicLong(0L);
	
	public long getLastVideoFrameTimestampUs() {
		return this.lastVideoFrameTimestampUs.get();
	}
	
	/**
	 * @param nanoSeconds
	 */
	public void setLastVideoFrameTimestampUs(long nanoSeconds) {
		// Stores the argument unchanged; no unit conversion happens here.
		this.lastVideoFrameTimestampUs.set(nanoSeconds);
	}

	protected MjpegEncoder mjpegEncoder = null;
	
	protected final MjpegEncoderCallback mjpegEncoderCallback = new MjpegEncoderCallback(this);

	/**
	 * Starts the muxers once every encoder has reached the start barrier.
	 */
	protected final Runnable muxerStartBarrierAction = new Runnable() {

		@Override
		public void run() {
			// CyclicBarrier runs this on the thread that arrives last, once per trip and before
			// the waiting parties are released; the container muxer is started before the stream
			// muxer.
			if (containerMuxer != null) {
				containerMuxer.start();
			}
			if (streamMuxer != null) {
				streamMuxer.start();
			}
		}

	};

	public StreamMuxer getStreamMuxer() {
		return this.streamMuxer;
	}

	/**
	 * Recreated by each start() and stop() with one count per muxer and set to null after a wait
	 * that ends normally; getMuxerLatch() exposes it outside this class.
	 */
	protected CancelableLatch muxerLatch = null;

	public CancelableLatch getMuxerLatch() {
		return this.muxerLatch;
	}

	/**
	 * Built by start() with one party per encoder; reset() resets it, which makes any thread still
	 * waiting on it get BrokenBarrierException.
	 */
	protected CyclicBarrier muxerStartBarrier = null;
	
	public CyclicBarrier getMuxerStartBarrier() {
		return this.muxerStartBarrier;
	}

	/**
	 * Used to post the lifecycle callbacks and also passed on to the camera, the MJPEG encoder and
	 * the snapshot factories.
	 */
	protected final Handler handler;

	/**
	 * @param callback
	 * @param handler
	 */
	public MediaCapture(Callback callback, android.os.Handler handler) {
		this.callback = callback;
		this.handler = handler;
	}

	public AudioEncoder getAudioEncoder() {
		return this.audioEncoder;
	}

	public AudioInput getAudioInput() {
		return this.audioInput;
	}

	public Callback getCallback() {
		return this.callback;
	}

	public ContainerMuxer getContainerMuxer() {
		return this.containerMuxer;
	}

	public MjpegEncoder getMjpegEncoder() {
		return this.mjpegEncoder;
	}

	public Snapshot getSnapshot() {
		return this.snapshot;
	}

	public State getState() {
		return this.state;
	}

	public VideoCamera getVideoCamera() {
		return this.videoCamera;
	}

	public VideoEncoder getVideoEncoder() {
		return this.videoEncoder;
	}

	/**
	 * @param mediaCapture
	 */
	private void callbackOnInitial(final MediaCapture mediaCapture) {
		// Each callbackOn* method wraps one event in a Runnable posted to the Handler, so the
		// listener runs on the Handler's thread after the state field has already changed, not
		// inside the caller's stack.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				callback.onInitial( mediaCapture);
			}

		};
		this.handler.post(runnable);
	}

	/**
	 * @param mediaCapture
	 */
	private void callbackOnPaused(final MediaCapture mediaCapture) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				callback.onPaused( mediaCapture);
			}

		};
		this.handler.post(runnable);
	}

	/**
	 * @param mediaCapture
	 */
	private void callbackOnReleased(final MediaCapture mediaCapture) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				callback.onReleased( mediaCapture);
			}

		};
		this.handler.post(runnable);
	}

	/**
	 * @param mediaCapture
	 */
	private void callbackOnResumed(final MediaCapture mediaCapture) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				callback.onResumed( mediaCapture);
			}

		};
		this.handler.post(runnable);
	}

	/**
	 * @param mediaCapture
	 */
	private void callbackOnStarted(final MediaCapture mediaCapture) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				callback.onStarted( mediaCapture);
			}

		};
		this.handler.post(runnable);
	}

	/**
	 * @param mediaCapture
	 */
	private void callbackOnStopped(final MediaCapture mediaCapture) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				callback.onStopped( mediaCapture);
			}

		};
		this.handler.post(runnable);
	}

	public void captureSnapshot(int orientation, int quality) {
		// Needs a running session: snapshotSurface exists only after start() created it from the
		// Snapshot given by setSnapshot().
		this.verifyIsStartedOrPaused();
		try {
			CaptureRequest.Builder builder = this.videoCamera.createSnapshotRequest();
			builder.set(CaptureRequest.JPEG_ORIENTATION, orientation);
			// JPEG_QUALITY is a byte key, so the int is narrowed; quality 90 stays 90, and values
			// from 1 to 100 pass through unchanged.
			builder.set(CaptureRequest.JPEG_QUALITY, (byte) quality);
			// Only this one-shot request targets the snapshot surface; the repeating request built
			// in start() leaves it out.
			builder.addTarget(this.snapshotSurface);
			CaptureRequest request = builder.build();
			// A CameraAccessException here is reported through onException.
			this.videoCamera.capture(request);
		} catch (CameraAccessException cameraAccessException) {
			this.callback.onException(this, cameraAccessException);
		}
	}

	public void changeVideoCameraFlashMode(int flashMode) {
	}

	public void configureAudioEncoder(MediaFormat format, MediaCrypto crypto, int flags) {
		this.verifyIsInitial();
		if (this.audioEncoder == null) {
			throw new IllegalStateException("AudioEncoder is not set, i.e. setAudioEncoder()");
		}
		// The audio input must already be set, because its read buffer size becomes the encoder's
		// input buffer size; setAudioInput() therefore has to come before this call.
		int bufferSizeInBytes = this.audioInput.getReadBufferSizeInBytes();
		this.audioEncoder.configure( format, crypto, flags, bufferSizeInBytes);
	}

	public void configureMjpegEncoder(MediaFormat format,int width, int height, int level) {
		this.verifyIsInitial();
		if (this.mjpegEncoder == null) {
			throw new IllegalStateException("MjpegEncoder is not set, i.e. configureMjepgEncoder()");
		}
		this.mjpegEncoder.configure( format, width, height, level);
	}

	public <T> void configureVideoCamera(CaptureRequest.Key<T> key, T value) {
		this.verifyIsInitial();
		if (this.videoCaptureRequest == null) {
			throw new IllegalStateException("VideoCamera is not set, i.e. setVideoCamera()");
		}
		// Keys land on the builder created by setVideoCamera(). start() builds the repeating
		// request from it, so settings made here apply to both preview and encoder frames.
		this.videoCaptureRequest.set(key, value);
	}

	public void configureVideoCameraAutoExposure() {
		this.verifyIsInitial();
	}

	public void configureVideoCameraFlashMode() {
		this.verifyIsInitial();
	}

	public void configureVideoEncoder(MediaFormat format, MediaCrypto crypto, int flags, int width, int height, int level) {
		this.verifyIsInitial();
		if (this.videoEncoder == null) {
			throw new IllegalStateException("VideoEncoder is not set, i.e. setVideoEncoder()");
		}
		this.videoEncoder.configure( format, crypto, flags, width, height, level);
	}

	/**
	 * @return the number of encoders that have been set
	 */
	public int countEncoders() {
		// Gives the party count of muxerStartBarrier. CyclicBarrier rejects a count below 1, so
		// start() needs at least one encoder set; audio plus one video encoder gives 2.
		int encoderCount = 0;
		if (this.audioEncoder != null) {
			encoderCount++;
		}
		if (this.mjpegEncoder != null) {
			encoderCount++;
		}
		if (this.videoEncoder != null) {
			encoderCount++;
		}
		return encoderCount;
	}

	protected void drawBitmap(int bitmapResource) {
		// Decodes the resource and stretches it to the canvas on each axis separately, so the
		// aspect ratio is not kept: a 200 by 100 bitmap on a 1080 by 1920 canvas scales by 5.4 and
		// 19.2.
		Bitmap bitmap = BitmapFactory.decodeResource(AgisMediaClientLibrary.getInstance().getApplicationContext().getResources(), bitmapResource);

		Canvas canvas = this.previewSurface.lockCanvas(null);
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale((float) canvasWidth / bitmapWidth, (float) canvasHeight / bitmapHeight);
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
		// Clearing first means nothing from an earlier frame shows around or through the bitmap.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(newBitmap, new Matrix(), new Paint());
		// Pairs with lockCanvas(); posting shows the frame and frees the surface for the next
		// lock.
		this.previewSurface.unlockCanvasAndPost(canvas);
	}
	
	/**
	 * Draws the bitmap centered on the preview surface with a caption below it.
	 * 
	 * @param bitmap
	 */
	public void drawBitmap(Bitmap bitmap) {
		// previewSurface must be set, since its canvas is locked with no null check.
		Canvas canvas = this.previewSurface.lockCanvas(null);
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();

		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Matrix matrix = new Matrix();
		// Integer division centers the bitmap: a 200 by 200 bitmap on a 1080 by 1920 canvas gets x
		// = 540 - 100 = 440 and y = 960 - 100 = 860.
		float x = (canvasWidth / 2 - bitmap.getWidth() / 2);
		float y = canvasHeight / 2 - bitmap.getHeight() / 2;
		matrix.postTranslate(x, y);
		canvas.drawBitmap(bitmap, matrix, new Paint());

		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(100);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The text is centered horizontally, and its baseline sits below the canvas center by
		// twice the bitmap width; with the 200-pixel bitmap that is 960 + 400 = 1360.
		canvas.drawText("Only Streaming Audio", canvas.getWidth() / 2, canvas.getHeight() / 2 + bitmap.getWidth()*2, textPaint);
		this.previewSurface.unlockCanvasAndPost(canvas);
	}

	/**
	 * Static check delegated to AudioInput; it needs no state and no configured input.
	 */
	public boolean isAudioSourceAvailable(int audioSource, AudioFormat audioFormat) {
		return AudioInput.isAudioSourceAvailable(audioSource, audioFormat);
	}

	public boolean isInitial() {
		return this.state == State.INITIAL;
	}

	public boolean isPaused() {
		return this.state == State.PAUSED;
	}

	public boolean isReleased() {
		return this.state == State.RELEASED;
	}

	public boolean isStarted() {
		return this.state == State.STARTED;
	}

	/**
	 * @param mute
	 */
	public void muteAudioInput(boolean mute) {
		// Muting only pauses or resumes the audio input. No state check runs, so audioInput must
		// be set.
		if (mute) {
			this.audioInput.pause();
		} else {
			this.audioInput.resume();
		}
	}

	protected MediaCapture.State state = MediaCapture.State.INITIAL;

	public void pause() {
		this.verifyIsStarted();
		long startTimeNanoSeconds = System.nanoTime();
		// Only the state and the callback change here; the encoders, camera and audio input keep
		// running.
		this.state = MediaCapture.State.PAUSED;
		this.callbackOnPaused( this);
	}

	public void pauseAudioInput() {
		this.audioInput.pause();
	}

	public void pausePreviewSurface() {
	}

	public void pauseVideoCamera() {
	}

	protected Size previewResolution = null;
	
	public Size getPreviewResolution() {
		return this.previewResolution;
	}
	
	/**
	 * Held from setPreviewSurface() on; that setter and reset() both release it, so a caller
	 * should not use a surface after handing it over.
	 */
	private Surface previewSurface = null;
	
	/**
	 * Created from the MJPEG or video encoder in start() and added both to the capture session and
	 * to the repeating request.
	 */
	private Surface encoderSurface = null;

	public void release() {
		// Allowed only from INITIAL, so a started or stopped capture must go through reset()
		// first. release() frees no component itself; reset() is where components are released.
		this.verifyIsInitial();
		this.state = State.RELEASED;
		this.callbackOnReleased( this);
	}

	/**
	 * Complete reset of MediaCapture so a new recording can start.
	 *  
	 */
	public void reset() {
		logger.fine("mediaCapture.reset() called");
		// Works from any state except RELEASED, including in the middle of a session.
		this.verifyIsNotReleased();

		if (this.muxerStartBarrier != null) {
			this.muxerStartBarrier.reset();
		}
		if (this.audioEncoder != null) {
			this.audioEncoder.release();
			this.audioEncoder = null;
		}
		if (this.audioInput != null) {
			this.audioInput.release();
			this.audioInput = null;
		}
		if (this.containerMuxer != null) {
			this.containerMuxer.release();
			this.containerMuxer = null;
		}
		if (this.mjpegEncoder != null) {
			this.mjpegEncoder.release();
			this.mjpegEncoder = null;
		}
		
		if (this.encoderSurface != null) {
			this.encoderSurface.release();
			this.encoderSurface = null;
		}
		if (this.previewSurface != null) {
			this.previewSurface.release();
			this.previewSurface = null;
		}
		if (this.snapshotSurface != null) {
			this.snapshotSurface.release();
			this.snapshotSurface = null;
		}
		if (this.streamMuxer != null) {
			this.streamMuxer.release();
			this.streamMuxer = null;
		}
		if (this.snapshot != null) {
			this.snapshot.release();
			this.snapshot = null;
		}
		if (this.videoCamera != null) {
			// If close() is interrupted, the field keeps the camera, so a later reset() or
			// setVideoCamera() calls close() again.
			try {
				logger.info("videoCamera.closeDevice()");
				this.videoCamera.close();
				this.videoCamera = null;
			} catch (InterruptedException interruptedException) {
				this.callback.onException(this, interruptedException);
			}
		}
		if (this.videoEncoder != null) {
			this.videoEncoder.release();
			this.videoEncoder = null;
		}
		
		this.lastVideoFrameTimestampUs.set(0L);
		// Back to INITIAL so components can be set and configured for a new recording.
		this.state = State.INITIAL;
		this.callbackOnInitial( this);
	}

	public void resume() {
		this.verifyIsPaused();
	}

	public void resumeAudioInput() {
		this.audioInput.resume();
	}

	public void resumePreviewSurface() {
	}

	public void resumeVideoCamera() {
	}

	/**
	 * @param mediaFormat
	 */
	public void setAudioEncoder(MediaFormat mediaFormat) {
		this.verifyIsInitial();
		// Each set* method runs only in INITIAL and releases the instance it replaces, so calling
		// it twice leaves one live component.
		if (this.audioEncoder != null) {
			this.audioEncoder.release();
		}
		this.audioEncoder = AudioEncoder.create(mediaFormat, this.audioEncoderCallback);
	}

	/**
	 * @param audioSource
	 * @param audioFormat
	 */
	public void setAudioInput(int audioSource, AudioFormat audioFormat) {
		this.verifyIsInitial();
		if (this.audioInput != null) {
			this.audioInput.release();
		}
		this.audioInput = new AudioInput(audioSource, audioFormat, this.audioInputCallback);
	}

	/**
	 * @param outputFilePath
	 * @param outputFormat
	 */
	public void setContainerMuxer(String outputFilePath, int outputFormat) throws IOException {
		this.verifyIsInitial();
		if (this.containerMuxer != null) {
			this.containerMuxer.release();
		}
		this.containerMuxer = new ContainerMuxer(outputFilePath, outputFormat, this.containerMuxerCallback);
	}

	/**
	 * @param mediaFormat
	 * @param context
	 */
	public void setMjpegEncoder(MediaFormat mediaFormat, Context context) {
		this.verifyIsInitial();
		if (this.mjpegEncoder != null) {
			this.mjpegEncoder.release();
		}
		this.mjpegEncoder = MjpegEncoder.create(mediaFormat, context, this.mjpegEncoderCallback, this.handler);
	}

	/**
	 * @param surface
	 */
	public void setPreviewSurface(Surface surface) {
		this.verifyIsInitial();
		if (this.previewSurface != null) {
			this.previewSurface.release();
		}
		// From here on the passed surface belongs to this capture, and the previous one has been
		// released.
		this.previewSurface = surface;
	}
	
	protected Snapshot snapshot = null;
	
	protected final SnapshotCallback snapshotCallback = new SnapshotCallback(this);

	private Surface snapshotSurface = null;
	
	/**
	 * @param width
	 * @param height
	 * @param format
	 */
	public void setSnapshot(int width, int height, int format) {
		this.verifyIsInitial();
		if (this.snapshot != null) {
			this.snapshot.release();
		}
		// The snapshot's input surface is not created here but in start(), where it is added to
		// the capture session.
		this.snapshot = Snapshot.create(width, height, format, this.snapshotCallback, this.handler);
	}
	
	protected final StreamMuxerCallback streamMuxerCallback = new StreamMuxerCallback(this);

	protected StreamMuxer streamMuxer = null;
		
	public void setStreamMuxer() {
		this.verifyIsInitial();
		if (this.streamMuxer != null) {
			this.streamMuxer.release();
		}
		this.streamMuxer = new StreamMuxer(this.streamMuxerCallback);
	}

	/**
	 * @param manager
	 * @param videoDeviceId
	 * @param templateType
	 * @return true if the camera was opened and the capture request created
	 */
	public boolean setVideoCamera(CameraManager manager, String videoDeviceId, int templateType) {
		logger.fine("calling setVideoCamera()");
		this.verifyIsInitial();
		try {
			// Closing, opening and building share one try block: on CameraAccessException or
			// InterruptedException the stack trace is printed, false is returned and the listener
			// is not told.
			if (this.videoCamera != null) {
				logger.fine("videoCamera was not already null in setVideoCamera() calling close() on old videoCamera");
				this.videoCamera.close();
				this.videoCamera = null;
			}
			logger.info("calling videoCamera.open()");
			this.videoCamera = VideoCamera.open(manager, videoDeviceId, this.videoCameraCallback, this.handler);
			// templateType picks the camera defaults; configureVideoCamera() edits this builder
			// until start() builds it.
			this.videoCaptureRequest = this.videoCamera.createCaptureRequest(templateType);
			return true;
		} catch (CameraAccessException | InterruptedException exception) {
			exception.printStackTrace();
		}
		return false;
	}
	
	/**
	 * @param mediaFormat
	 */
	public void setVideoEncoder(MediaFormat mediaFormat) {
		this.verifyIsInitial();
		if (this.videoEncoder != null) {
			this.videoEncoder.release();
		}
		this.videoEncoder = VideoEncoder.create(mediaFormat, this.videoEncoderCallback);
	}

	protected final VideoCameraCallback videoCameraCallback = new VideoCameraCallback(this);

	protected VideoCamera videoCamera = null;

	protected CaptureRequest.Builder videoCaptureRequest = null;

	protected final VideoEncoderCallback videoEncoderCallback = new VideoEncoderCallback(this);

	protected VideoEncoder videoEncoder = null;

	public void start() {
		this.verifyIsInitial();
		List<Surface> surfaces = new ArrayList<Surface>();

		/*
		 * One barrier party per encoder; once all of them have arrived the
		 * barrier action starts the muxers.
		 */
		final int encoderCount = this.countEncoders();
		this.muxerStartBarrier = new CyclicBarrier( encoderCount, this.muxerStartBarrierAction);

		/*
		 * One latch count per muxer; start() waits below until the latch is
		 * released or canceled.
		 */
		int muxerCount = this.countMuxers();
		this.muxerLatch = new CancelableLatch( muxerCount);

		// The audio input starts before the audio encoder. An audio encoder with no input fails
		// here, before the camera is touched.
		if (this.audioEncoder != null) {
			if (this.audioInput == null) {
				throw new IllegalStateException("AudioInput is not set, i.e. setAudioInput()");
			}
			this.audioInput.start();
			this.audioEncoder.start();
		}
		if (this.mjpegEncoder == null && this.videoEncoder == null) {
			// Audio-only capture: the microphone image is drawn on the preview surface, which must
			// therefore be set.
			this.drawBitmap(BitmapFactory.decodeResource(AgisMediaClientLibrary.getInstance().getApplicationContext()
					.getResources(), R.drawable.microphone_unmuted));
		}
		if (this.mjpegEncoder != null || this.videoEncoder != null) {
			// The two video encoders exclude each other because both would use the single
			// encoderSurface.
			if (this.mjpegEncoder != null && this.videoEncoder != null) {
				throw new IllegalStateException("Both MjpegEncoder and VideoEncoder have been set, i.e. both setMjpegEncoder() and setVideoEncoder()");
			}
			if (this.videoCamera == null) {
				throw new IllegalStateException("VideoCamera has not set, i.e. both setVideoCamera()");
			}
			if (this.mjpegEncoder != null) {
				if (this.encoderSurface != null) {
					this.encoderSurface.release();
				}
				// The surface is created before the encoder starts, and a surface left from an
				// earlier start() is released first.
				this.encoderSurface = this.mjpegEncoder.createInputSurface();
				this.mjpegEncoder.start();
			}
			if (this.videoEncoder != null) {
				if (this.encoderSurface != null) {
					this.encoderSurface.release();
				}
				this.encoderSurface = this.videoEncoder.createInputSurface();
				this.videoEncoder.start();
			}
			// surfaces gets the encoder surface first, then the snapshot surface, then the
			// preview; the session must include every surface that a later request targets.
			surfaces.add(this.encoderSurface);
		}

		if (this.snapshot != null) {
			if (this.snapshotSurface != null) {
				this.snapshotSurface.release();
			}
			this.snapshotSurface = this.snapshot.createInputSurface();
			surfaces.add(this.snapshotSurface);
		}

		if (this.previewSurface != null) {
			surfaces.add(this.previewSurface);
		}

		
		if (this.videoCamera != null) {
			try {
				logger.info("videoCamera.createCaptureSession()");
				this.videoCamera.createCaptureSession(surfaces);
				// The repeating request targets only the preview and encoder surfaces; with
				// neither set the IllegalStateException is not caught below and leaves start().
				if (this.previewSurface != null || this.encoderSurface != null) {
					if (this.previewSurface != null) {
						this.videoCaptureRequest.addTarget(this.previewSurface);

					}
					if (this.encoderSurface != null) {
						this.videoCaptureRequest.addTarget(this.encoderSurface);
					}
					CaptureRequest captureRequest = this.videoCaptureRequest.build();
					this.videoCamera.captureRepeating(captureRequest);
				} else {
					throw new IllegalStateException( "Preview surface and/or Encoder surface required, i.e. setPreviewSurface() and/or setEncoderSurface()");
				}
			} catch (CameraAccessException | InterruptedException exception) {
				this.callback.onException(this, exception);
				// No camera frames will come, so the wait below ends as for a lost camera.
				this.muxerLatch.cancel();
			}
		}

		try {
			logger.info( "muxer latch has been initiated");
			this.muxerLatch.await();
			logger.info( "muxer latch has been released");
			this.muxerLatch = null;
		} catch (CanceledLatchException e) {
			logger.info("MediaCapture start() cancelableCountDownLatch threw CanceledException()");
			
			//stop audioInput
			if (this.audioInput != null) {
				// Only the audio input is stopped; the started encoders stay for reset() to
				// release, and the state stays INITIAL, so reset() is allowed.
				this.audioInput.stop();
			}
			
			this.callback.onError(this, Error.VIDEO_DEVICE_DISCONNECTED_ERROR, "VideoDevice disconnected.  Make sure another application is not using the camera.");
			
			
			return;
		} catch (InterruptedException exception) {
			// Restoring the interrupt flag lets the caller's thread still see the interruption.
			Thread.currentThread().interrupt();
			// The capture stays INITIAL, so no pause stops the audio input; it is stopped here.
			if (this.audioInput != null) {
				this.audioInput.stop();
			}
			this.callback.onException(this, exception);
			return;
		}

		// Reached only after the muxer latch has been released.
		this.state = State.STARTED;
		this.callbackOnStarted( this);
	}

	public void stop() {
		this.verifyIsStartedOrPaused();

		/*
		 * One latch count per muxer; stop() waits below until the muxers
		 * have counted it down.
		 */
		int muxerCount = this.countMuxers();
		this.muxerLatch = new CancelableLatch( muxerCount);

		// Sources stop first, in this order: the audio input stops, the camera stops repeating,
		// then the active video encoder is told its input has ended, before the wait on the latch.
		if (this.audioInput != null) {
			this.audioInput.stop();
		}
		
		if (this.videoCamera != null) {
			try {
				logger.info("videoCamera.stopRepeating()");
				this.videoCamera.stopRepeating();
			} catch (CameraAccessException cameraAccessException) {
				cameraAccessException.printStackTrace();
			}
		}
		if (this.videoEncoder != null) {
			this.videoEncoder.signalEndOfInputStream();
		}
		if (this.mjpegEncoder != null) {
			this.mjpegEncoder.signalEndOfInputStream();
		}
		
		try {
			logger.info( "muxer latch has been initiated");
			this.muxerLatch.await();
			logger.info( "muxer latch has been released");
			this.muxerLatch = null;
		} catch (InterruptedException exception) {
			exception.printStackTrace();
		} catch (CanceledLatchException e) {
			e.printStackTrace();
		}

		// STOPPED is set even if the wait was interrupted or canceled, since both exceptions are
		// only printed; reset() is the way back to INITIAL.
		this.state  = State.STOPPED;
		this.callbackOnStopped( this);
	}

	protected void verifyIsInitial() {
		this.verifyIsState( State.INITIAL);
	}

	private void verifyIsNotReleased() {
		if (this.isReleased()) {
			throw new IllegalStateException( "Invalid state - " + this.state);
		}
	}

	private void verifyIsPaused() {
		this.verifyIsState( State.PAUSED);
	}

	/**
	 * @param state
	 */
	protected void verifyIsState(MediaCapture.State state) {
		// The message names the required state, not the current one; verifyIsNotReleased() and
		// verifyIsStartedOrPaused() name the current state instead.
		if (this.state != state) {
			throw new IllegalStateException( "Invalid state - " + state);
		}
	}

	private void verifyIsStarted() {
		this.verifyIsState( State.STARTED);
	}

	private void verifyIsStartedOrPaused() {
		if (!(this.isStarted() || this.isPaused())) {
			throw new IllegalStateException( "Invalid state - " + this.state);
		}
	}

}
