/*
 * Hands each newly available ImageReader frame to the Snapshot's callback and then closes it.
 */
package com.cyvavia.media.android.video.snapshot;

import android.media.Image;
import android.media.ImageReader;

public class ImageReaderOnImageAvailableListener
    implements ImageReader.OnImageAvailableListener {
  protected final Snapshot snapshot;

  public ImageReaderOnImageAvailableListener(final Snapshot snapshot) {
    this.snapshot = snapshot;
  }

  @Override
  public void onImageAvailable(final ImageReader imageReader) {
    final Snapshot.Callback callback = snapshot.getCallback();
    final Image image = imageReader.acquireLatestImage();
    callback.onImageAvailable(snapshot, image);
    // The image is closed once the callback returns, so the callback must not keep it.
    image.close();
  }
}
