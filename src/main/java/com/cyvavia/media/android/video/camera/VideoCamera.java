package com.cyvavia.media.android.video.camera;

import android.annotation.SuppressLint;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvavia.media.android.video.camera.callback.CameraCaptureSessionCaptureCallback;
import com.cyvavia.media.android.video.camera.callback.CameraCaptureSessionStateCallback;
import com.cyvavia.media.android.video.camera.callback.CameraDeviceStateCallback;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

/**
 * Wraps a camera2 device and its capture session. Opening, session creation and closing each start
 * the asynchronous call, then block on one shared semaphore until a permit is released.
 */
public class VideoCamera {

    private static final Logger logger = Logger.getLogger(VideoCamera.class.getName());
    private static final String     TAG = VideoCamera.class.getSimpleName();

    /**
     * All hooks are no-ops, so subclasses override only the events they need.
     */
    public static class Callback {

        /**
         * On Device Closed
         *
         * @param camera this.
         */
        public void onDeviceClosed(VideoCamera camera) { }

        /**
         * On Disconnected
         *
         * @param camera this.
         */
        public void onDeviceDisconnected(VideoCamera camera) { }

        /**
         * On Error
         *
         * @param camera this.
         */
        public void onDeviceError(VideoCamera camera, int errorCode) { }

        /**
         * On Opened
         *
         * @param camera this.
         */
        public void onDeviceOpened(VideoCamera camera) { }

        /**
         * On Capture Completed
         *
         * @param camera                this.
         * @param request               The request that was given to the CameraDevice
         * @param result                The total output metadata from the capture
         */
        public void onCaptureCompleted(VideoCamera camera, CaptureRequest request,
                TotalCaptureResult result) { }

        /**
         * On Capture Failed
         *
         * @param camera this.
         * @param request The request that was given to the CameraDevice
         * @param failure The output metadata from the failed capture
         */
        public void onCaptureFailed(VideoCamera camera, CaptureRequest request,
                CaptureFailure failure) { }

        /**
         * On Capture Sequence Completed
         *
         * @param camera this.
         * @param sequenceId      A sequence ID, as returned by the
         *                  {@code capture} family of functions for the
         *                  captured request(s) that have completed.
         * @param frameNumber The last frame number
         *                  for the sequence that has completed.
         *
         * @see CameraCaptureSession#capture
         * @see CameraCaptureSession#captureBurst
         * @see CameraCaptureSession#setRepeatingBurst
         * @see CameraCaptureSession#setRepeatingRequest
         */
        public void onCaptureSequenceCompleted(VideoCamera camera, int sequenceId,
                long frameNumber) { }

        /**
         * On Capture Started
         *
         * @param camera this.
         * @param request   The request for the capture that just begun
         * @param timestamp The timestamp at start of capture
         * @param frameNumber  The frame number for this capture
         */
        public void onCaptureStarted(VideoCamera camera, CaptureRequest request,
                long timestamp, long frameNumber) { }

        /**
         * On Session Closed
         *
         * @param camera this.
         */
        public void onSessionClosed(VideoCamera camera) { }

        /**
         * On Session Configured
         *
         * @param camera this.
         */
        public void onSessionConfigured(VideoCamera camera) { }

        /**
         * On Session Ready
         *
         * @param camera this.
         */
        public void onSessionReady(VideoCamera camera)  { }
    }

    protected final Callback                                callback;
    /**
     * These helpers receive this instance before the constructor body runs. At that point callback
     * and handler are still null, so helper constructors must not read them.
     */
    protected CameraDeviceStateCallback                     cameraDeviceStateCallback           = new CameraDeviceStateCallback(this);
    protected CameraCaptureSessionStateCallback             cameraCaptureSessionStateCallback   = new CameraCaptureSessionStateCallback(this);
    protected CameraCaptureSessionCaptureCallback           cameraCaptureSessionCaptureCallback = new CameraCaptureSessionCaptureCallback(this);
    /**
     * Stored before openCamera is called, so it is set even if opening throws.
     */
    protected String                                        cameraId                          	= null;
    /**
     * Null until setCameraDevice is called; verifyCameraDevice guards every use.
     */
    protected CameraDevice                                  cameraDevice                        = null;
    /**
     * Null until setCaptureSession is called; verifySession guards every use.
     */
    protected CameraCaptureSession                          session                             = null;
    /**
     * Camera callbacks run on this handler's thread. If that is the thread calling open,
     * createCaptureSession or close, the semaphore wait never returns.
     */
    protected final Handler                         		handler;
    /**
     * Starts with zero permits, so each acquire blocks. Every blocking step takes one permit, so
     * each step needs exactly one matching release.
     */
    protected Semaphore                                     semaphore                           = new Semaphore(0);
    /**
     * Changed only through setDisconnected; nothing in this class resets it.
     */
    protected boolean                                       isDisconnected                      = false;

    /**
     * Instances come from open(), which returns only after the device wait has finished.
     */
    protected VideoCamera(@NonNull Callback callback, @NonNull Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * Convert camera device error to string.
     *
     * @param error the error
     *
     * @return the string
     */
    public static String convertCameraDeviceErrorToString(int error) {
        // Codes not listed map to "unknown" instead of throwing.
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                return "ERROR_CAMERA_IN_USE";
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                return "ERROR_MAX_CAMERAS_IN_USE";
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                return "ERROR_CAMERA_DISABLED";
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                return "ERROR_CAMERA_DEVICE";
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                return "ERROR_CAMERA_SERVICE";
            default:
                return "unknown";
        }
    }

    /**
     * Open Video Camera.
     *
     * @param cameraManager the cameraManager
     * @param cameraId The Camera ID
     *
     * @return the this
     *
     * @throws CameraAccessException the camera access exception
     * @throws InterruptedException the interrupted exception
     */
    @SuppressLint("MissingPermission")
    public static VideoCamera open(@NonNull CameraManager cameraManager,
            @NonNull String cameraId, @NonNull Callback callback,
            @NonNull Handler handler) throws CameraAccessException, InterruptedException {
        // Blocks until a permit is released. If interrupted, InterruptedException propagates and
        // no VideoCamera is returned.
        VideoCamera videoCamera = new VideoCamera(callback, handler);
        try {
            videoCamera.openDevice(cameraManager, cameraId);
        } catch (InterruptedException e) {
            // Wait for the pending open to finish, then close any device it delivered.
            videoCamera.semaphore.acquireUninterruptibly();
            if (videoCamera.cameraDevice != null) {
                videoCamera.cameraDevice.close();
            }
            throw e;
        }
        return videoCamera;
    }

    /**
     * Verify camera device.
     */
    private void verifyCameraDevice() {
        // Turns a missing device into an IllegalStateException with a hint, instead of a
        // NullPointerException later.
        if (cameraDevice == null) {
            throw new IllegalStateException("CameraDevice is null, e.g. call open()");
        }
    }

    /**
     * Verify session.
     */
    private void verifySession() {
        if (session == null) {
            throw new IllegalStateException("CaptureSession is null, e.g. call createCaptureSession()");
        }
    }

    /**
     * Type abort captures void.
     *
     * @throws CameraAccessException the camera access exception
     */
    public void abortCaptures() throws CameraAccessException {
        // Requires a session; discards pending and in-flight captures as fast as possible.
        verifySession();
        session.abortCaptures();
    }

    /**
     * Capture int.
     *
     * @param request the request
     *
     * @return the int
     *
     * @throws CameraAccessException the camera access exception
     */
    public int capture(CaptureRequest request) throws CameraAccessException {
        verifySession();
        // Results arrive on the handler through the capture callback. The return value is the
        // sequence id.
        return session.capture(request, cameraCaptureSessionCaptureCallback, handler);
    }

    /**
     * Capture repeating int.
     *
     * @param request the request
     *
     * @return the int
     *
     * @throws CameraAccessException the camera access exception
     */
    public int captureRepeating(CaptureRequest request) throws CameraAccessException {
        verifySession();
        // Replaces any current repeating request, which then runs until stopRepeating or
        // abortCaptures.
        return session.setRepeatingRequest(request, cameraCaptureSessionCaptureCallback, handler);
    }

    /**
     * Type close void.
     */
    public void close() throws InterruptedException { if (cameraDevice != null) { closeDevice(); } }

    /**
     * Requires a non-null cameraDevice; close() checks this first. Blocks until a permit is
     * released after the close call.
     */
    protected void closeDevice() throws InterruptedException {
        cameraDevice.close();
        semaphore.acquire();
    }

    /**
     * Create Capture Request
     *
     * @param templateType the templateType
     *
     * @return this.
     *
     * @throws CameraAccessException the camera access exception
     */
    public CaptureRequest.Builder createCaptureRequest(int templateType) throws CameraAccessException {
        // Throws IllegalStateException when no device has been set.
        verifyCameraDevice();
        return cameraDevice.createCaptureRequest(templateType);
    }

    /**
     * Create Capture Session
     *
     * @param surfaces the output surfaces
     *
     * @throws CameraAccessException the camera access exception
     * @throws InterruptedException the interrupted exception
     */
    public void createCaptureSession(List<Surface> surfaces) throws CameraAccessException, InterruptedException {
        verifyCameraDevice();
        // Returns at once; the session arrives later on the handler thread.
        cameraDevice.createCaptureSession(surfaces, cameraCaptureSessionStateCallback, handler);
        // Blocks until a permit is released. Capture calls fail verifySession until
        // setCaptureSession has run.
        semaphore.acquire();
        // A failed configuration releases the permit without a session.
        if (session == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "Capture session configuration failed");
        }
    }

    /**
     * Create picture request capture request . builder.
     *
     * @return the capture request . builder
     *
     * @throws CameraAccessException the camera access exception
     */
    public CaptureRequest.Builder createPictureRequest() throws CameraAccessException {
        return createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
    }

    /**
     * Create preview request capture request . builder.
     *
     * @return the capture request . builder
     *
     * @throws CameraAccessException the camera access exception
     */
    public CaptureRequest.Builder createPreviewRequest() throws CameraAccessException {
        return createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
    }

    /**
     * Create record request capture request . builder.
     *
     * @return the capture request . builder
     *
     * @throws CameraAccessException the camera access exception
     */
    public CaptureRequest.Builder createRecordRequest() throws CameraAccessException {
        return createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
    }

    /**
     * Create snapshot request capture request . builder.
     *
     * @return the capture request . builder
     *
     * @throws CameraAccessException the camera access exception
     */
    public CaptureRequest.Builder createSnapshotRequest() throws CameraAccessException { return createCaptureRequest(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT); }

    /**
     * Gets callback.
     *
     * @return this callback
     */
    public Callback getCallback() { return callback; }

    /**
     * Gets camera id.
     *
     * @return the camera id
     */
    public String getCameraId() { return cameraId; }

    /**
     * Gets semaphore.
     *
     * @return this semaphore
     */
    public Semaphore getSemaphore() { return semaphore; }

    /**
     * Is is disconnected boolean.
     *
     * @return the boolean
     */
    public boolean isDisconnected() { return isDisconnected; }

    /**
     * Open camera device.
     *
     * @param cameraManager the cameraManager
     * @param cameraId the camera id
     *
     * @throws CameraAccessException the camera access exception
     * @throws InterruptedException the interrupted exception
     */
    @SuppressLint("MissingPermission")
    protected void openDevice(CameraManager cameraManager, String cameraId) throws CameraAccessException, InterruptedException {
        this.cameraId   = cameraId;
        // Returns immediately; the device is delivered later on the handler thread.
        cameraManager.openCamera(cameraId, cameraDeviceStateCallback, handler);
        // Blocks until a permit is released, so open() returns only after that wait.
        semaphore.acquire();
    }

    /**
     * Sets camera device.
     *
     * @param cameraDevice the camera device
     */
    public void setCameraDevice(@Nullable CameraDevice cameraDevice) { this.cameraDevice = cameraDevice; }

    /**
     * Sets session.
     *
     * @param session the session
     */
    public void setCaptureSession(@Nullable CameraCaptureSession session) { this.session = session; }

    /**
     * Sets is disconnected.
     *
     * @param isDisconnected the is disconnected
     */
    public void setDisconnected(boolean isDisconnected) { this.isDisconnected = isDisconnected; }

    /**
     * Type stop repeating void.
     *
     * @throws CameraAccessException the camera access exception
     */
    public void stopRepeating() throws CameraAccessException {
        // Throws IllegalStateException without a session. Captures already in flight still
        // complete.
        verifySession();
        session.stopRepeating();
    }
}
