/*
 * Keeps the VideoCamera's current capture session in step with camera2 session state, and wakes a
 * thread waiting on the VideoCamera semaphore once configuration ends. onConfigured and onActive
 * store the session, and onClosed clears it before reporting. onConfigureFailed, onConfigured and
 * onClosed differ in what they store and report, but the listener is told of each change only
 * after VideoCamera state is updated.
 */
package com.cyvavia.media.android.video.camera.callback;

import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;

import com.cyvavia.media.android.video.camera.VideoCamera;

public class CameraCaptureSessionStateCallback
    extends CameraCaptureSession.StateCallback {
  protected final VideoCamera videoCamera;

  public CameraCaptureSessionStateCallback(final VideoCamera videoCamera) {
    this.videoCamera = videoCamera;
  }

  @Override
  public void onActive(final CameraCaptureSession cameraCaptureSession) {
    videoCamera.setCaptureSession(cameraCaptureSession);
  }
  @Override
  public void onClosed(final CameraCaptureSession cameraCaptureSession) {
    // The session is cleared before the callback, so a listener reacting to the close finds no
    // stale session.
    videoCamera.setCaptureSession(null);
    videoCamera.getCallback().onSessionClosed(videoCamera);
  }
  @Override
  public void onConfigureFailed(final CameraCaptureSession cameraCaptureSession) {
    // Unlike onConfigured, it stores no session and calls no callback; the semaphore is still
    // released, so a thread woken by the release finds no session set.
    System.out.println("CameraCaptureSessionStateCallback.onConfigureFailed(session) called.");
    videoCamera.getSemaphore().release();
  }
  @Override
  public void onConfigured(final CameraCaptureSession cameraCaptureSession) {
    // The session is stored before the release, so the thread that acquires the semaphore can read
    // it at once.
    videoCamera.setCaptureSession(cameraCaptureSession);
    videoCamera.getSemaphore().release();
    videoCamera.getCallback().onSessionConfigured(videoCamera);
  }
  @Override
  public void onReady(final CameraCaptureSession cameraCaptureSession) {
    videoCamera.getCallback().onSessionReady(videoCamera);
  }
  /**
   * Surface preparation is not forwarded.
   */
  @Override
  public void onSurfacePrepared(final CameraCaptureSession session, final Surface surface) {
  }
}
