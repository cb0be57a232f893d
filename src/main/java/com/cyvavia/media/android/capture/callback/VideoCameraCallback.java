/*
 * Handles camera device and capture session events for a capture session. Most events are only
 * logged or ignored. A disconnected device cancels the capture's muxer latch, so threads blocked
 * on it are released rather than left waiting.
 */
package com.cyvavia.media.android.capture.callback;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import com.cyvavia.media.android.capture.MediaCapture;
import com.cyvavia.media.android.video.camera.VideoCamera;
import com.cyvavia.media.util.concurrent.cancelablelatch.CancelableLatch;

import java.util.logging.Logger;

public class VideoCameraCallback extends VideoCamera.Callback {

    private static final Logger logger = Logger.getLogger(VideoCameraCallback.class.getName());

    /**
     * Shared capture whose muxer latch is cancelled when the device disconnects.
     */
    protected final MediaCapture mediaCapture;

    public VideoCameraCallback(MediaCapture mediaCapture) {
        this.mediaCapture = mediaCapture;
    }

    @Override
    public void onCaptureCompleted(VideoCamera videoCamera, CaptureRequest request, TotalCaptureResult result) { }

    /**
     * A failed capture is logged without its failure details.
     */
    @Override
    public void onCaptureFailed(VideoCamera videoCamera, CaptureRequest request, CaptureFailure capureFail) {
        logger.info("VideoCamera.Callback.onCaptureFailed()");
    }

    @Override
    public void onCaptureSequenceCompleted(VideoCamera videoCamera, int sequenceId, long frameNumber) { }

    /**
     * Capture start, capture completion and sequence completion are ignored here.
     */
    @Override
    public void onCaptureStarted(VideoCamera videoCamera, CaptureRequest request, long timestamp, long frameNumber) { }

    @Override
    public void onDeviceClosed(VideoCamera videoCamera) {
        logger.info("VideoCamera.Callback.onDeviceClosed()");
    }

    @Override
    public void onDeviceDisconnected(VideoCamera videoCamera) {
        logger.info("VideoCamera.Callback.onDeviceDisconnected()");

        // release threads waiting on the muxer latch
        CancelableLatch cancelableLatch = mediaCapture.getMuxerLatch();
        // The capture may hold no latch, so it is null-checked before it is cancelled.
        if (cancelableLatch != null) {
            cancelableLatch.cancel();
        }
    }

    @Override
    public void onDeviceError(VideoCamera videoCamera, int error) {
        // The camera error code is converted to readable text and only logged; the device is not
        // closed here.
        String errorString = VideoCamera.convertCameraDeviceErrorToString(error);
        logger.info("VideoCamera.Callback.onDeviceError()" + errorString);
    }

    @Override
    public void onDeviceOpened(VideoCamera videoCamera) {
        logger.info("VideoCamera.Callback.onDeviceOpened()");

    }

    @Override
    public void onSessionClosed(VideoCamera videoCamera) {
        logger.info("VideoCamera.Callback.onSessionClosed()");

    }

    @Override
    public void onSessionConfigured(VideoCamera videoCamera) {
        logger.info("VideoCamera.Callback.onSessionConfigured()");

    }

    @Override
    public void onSessionReady(VideoCamera videoCamera) {
        logger.info("VideoCamera.Callback.onSessionReady()");
    }
}
