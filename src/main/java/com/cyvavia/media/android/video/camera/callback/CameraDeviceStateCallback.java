/*
 * Mirrors camera2 device state into the VideoCamera: its device reference and its disconnected
 * flag. Open, close and disconnect each release the VideoCamera semaphore so a waiting thread can
 * go on, then forward the event.
 */
package com.cyvavia.media.android.video.camera.callback;

import android.hardware.camera2.CameraDevice;

import com.cyvavia.media.android.video.camera.VideoCamera;

public class CameraDeviceStateCallback
    extends CameraDevice.StateCallback {
  protected final VideoCamera videoCamera;

  public CameraDeviceStateCallback(final VideoCamera videoCamera) {
    this.videoCamera = videoCamera;
  }

  @Override
  public void onClosed(final CameraDevice cameraDevice) {
    videoCamera.setCameraDevice(null);
    videoCamera.getSemaphore().release();
    videoCamera.getCallback().onDeviceClosed(videoCamera);
  }
  @Override
  public void onDisconnected(final CameraDevice cameraDevice) {
    // The device reference is left set; only the flag marks it unusable.
    videoCamera.setDisconnected(true);
    videoCamera.getSemaphore().release();
    videoCamera.getCallback().onDeviceDisconnected(videoCamera);
  }
  /**
   * No permit is released here, so a thread blocked on the semaphore is not woken by an error.
   */
  @Override
  public void onError(final CameraDevice cameraDevice, final int error) {
    videoCamera.getCallback().onDeviceError(videoCamera, error);
  }
  @Override
  public void onOpened(final CameraDevice cameraDevice) {
    // State is updated before the release, so the woken thread sees the device and a cleared flag.
    videoCamera.setCameraDevice(cameraDevice);
    videoCamera.setDisconnected(false);
    videoCamera.getSemaphore().release();
    videoCamera.getCallback().onDeviceOpened(videoCamera);
  }
}
