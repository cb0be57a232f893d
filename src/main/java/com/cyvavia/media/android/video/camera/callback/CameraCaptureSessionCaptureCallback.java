/*
 * Forwards camera2 capture events from a session to the callback held by a VideoCamera, passing
 * the VideoCamera in place of the session. Started, completed, failed and sequence-completed
 * events are relayed. Buffer-lost, progressed and sequence-aborted events stop here. getCallback()
 * is read afresh on every relayed event, so the VideoCamera must hold a callback before any
 * capture runs.
 */
package com.cyvavia.media.android.video.camera.callback;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;

import com.cyvavia.media.android.video.camera.VideoCamera;

public class CameraCaptureSessionCaptureCallback
    extends CameraCaptureSession.CaptureCallback {
  protected final VideoCamera videoCamera;

  public CameraCaptureSessionCaptureCallback(final VideoCamera videoCamera) {
    this.videoCamera = videoCamera;
  }

  /**
   * Lost buffers are not reported, so listeners learn of a missing frame only through other
   * events.
   */
  @Override
  public void onCaptureBufferLost(final CameraCaptureSession session, final CaptureRequest request, final Surface target, final long frameNumber) {
  }
  @Override
  public void onCaptureCompleted(final CameraCaptureSession session, final CaptureRequest request, final TotalCaptureResult result) {
    videoCamera.getCallback().onCaptureCompleted(videoCamera, request, result);
  }
  @Override
  public void onCaptureFailed(final CameraCaptureSession session, final CaptureRequest request, final CaptureFailure failure) {
    videoCamera.getCallback().onCaptureFailed(videoCamera, request, failure);
  }
  /**
   * Partial results are dropped, so listeners see metadata only once per frame, in
   * onCaptureCompleted.
   */
  @Override
  public void onCaptureProgressed(final CameraCaptureSession session, final CaptureRequest request, final CaptureResult partialResult) {
  }
  /**
   * Aborted sequences are not reported, so a listener waiting for onCaptureSequenceCompleted with
   * this sequenceId gets no notice.
   */
  @Override
  public void onCaptureSequenceAborted(final CameraCaptureSession session, final int sequenceId) {
  }
  @Override
  public void onCaptureSequenceCompleted(final CameraCaptureSession session, final int sequenceId, final long frameNumber) {
    videoCamera.getCallback().onCaptureSequenceCompleted(videoCamera, sequenceId, frameNumber);
  }
  @Override
  public void onCaptureStarted(final CameraCaptureSession session, final CaptureRequest request, final long timestamp, final long frameNumber) {
    videoCamera.getCallback().onCaptureStarted(videoCamera, request, timestamp, frameNumber);
  }
}
