/*
 * Wraps an ImageReader that receives still frames and reports to a Callback on a Handler. create
 * builds the reader, registers ImageReaderOnImageAvailableListener and posts onCreated.
 * createInputSurface exposes the Surface that capture requests target. The listener passes each
 * image to Callback.onImageAvailable, where saveImageFile and createFilename can write it as JPEG.
 * release detaches the listener, closes the reader and posts onReleased. Of the callback hooks,
 * only onCreated, onReleased and onImageAvailable are invoked within this class.
 */
package com.cyvavia.media.android.video.snapshot;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;


public class Snapshot {
  private final static Logger logger = Logger.getLogger(Snapshot.class.getName());

  /**
   * Every hook is an empty default, so subclasses override only what they need.
   */
  public static class Callback {
                                public void onConfigured(final Snapshot snapshot) {
                                }

                                public void onCreated(final Snapshot snapshot) {
                                }

                                public void onEndOfOutput(final Snapshot snapshot) {
                                }

                                public void onError(final Snapshot snapshot, final Exception exception) {
                                }

                                public void onImageAvailable(final Snapshot snapshot, final Image image) {
                                }

                                public void onReleased(final Snapshot snapshot) {
                                }
                              }

  protected final ImageReader imageReader;
  protected final Callback callback;
  protected final Handler handler;

  protected Snapshot(final ImageReader imageReader, final Callback callback, final Handler handler) {
    this.imageReader = imageReader;
    this.callback = callback;
    this.handler = handler;
  }

  /**
   * Posting means onCreated runs later on the handler's thread, not inside create.
   */
  private void callbackOnCreated(final Snapshot snapshot) {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        callback.onCreated(snapshot);
      }
    };
    handler.post(runnable);
  }

  private void callbackOnReleased(final Snapshot snapshot) {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        callback.onReleased(snapshot);
      }
    };
    handler.post(runnable);
  }

  public static Snapshot create(final int width, final int height, final int imageFormat, final Callback callback, final Handler handler) {
    // At most two images can be held at once; the listener's acquireLatestImage and close keep
    // that limit from being reached.
    final ImageReader imageReader = ImageReader.newInstance(width, height, imageFormat, 2);
    final Snapshot snapshot = new Snapshot(imageReader, callback, handler);
    // Registered with the same handler as the posted lifecycle callbacks, so image and lifecycle
    // events arrive on one thread.
    imageReader.setOnImageAvailableListener(new ImageReaderOnImageAvailableListener(snapshot), handler);
    snapshot.callbackOnCreated(snapshot);
    return (snapshot);
  }

  /**
   * Only JPEG has an extension; any other format throws, so createFilename fails for it.
   */
  private String createExtension(final Image image) {
    String extension;
    final int format = image.getFormat();
    switch (format) {
    case ImageFormat.JPEG:
      extension = ".jpg";
      break;
    default:
      throw(new IllegalArgumentException("Unsupported ImageFormat: " + format));
    }
    return (extension);
  }

  /**
   * The compressed JPEG stream sits in a single plane, which verifyPlanes enforces. All remaining
   * buffer bytes are copied and written, and FileOutputStream replaces any existing file.
   */
  private void saveJpeg(final Image image, final File file) throws IOException {
    final Image.Plane[] planes = image.getPlanes();
    verifyPlanes(planes);
    final ByteBuffer buffer = planes[0].getBuffer();
    final byte[] data = new byte[buffer.remaining()];
    buffer.get(data);
    try (final FileOutputStream o = new FileOutputStream(file)) {
      o.write(data);
    } catch (final IOException e) {
      throw e;
    }
  }

  public String createFilename(final Image image) {
    // The timestamp has one-second resolution in the default time zone, so two images saved in the
    // same second get the same name.
    final String ts = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    final String fn = "IMG_" + ts + createExtension(image);
    return (fn);
  }

  public Surface createInputSurface() {
    final Surface inputSurface = imageReader.getSurface();
    return (inputSurface);
  }

  public Callback getCallback() {
    return (callback);
  }

  /**
   * The listener is detached before close, so no image callback runs against a closed reader.
   * onReleased is posted, so it arrives after this returns.
   */
  public void release() {
    imageReader.setOnImageAvailableListener(null, handler);
    imageReader.close();
    callbackOnReleased(this);
  }

  public void saveImageFile(final Image image, final File file) throws IOException {
    final int imageFormat = image.getFormat();
    switch (imageFormat) {
    case ImageFormat.JPEG:
      saveJpeg(image, file);
      break;
    default:
      throw(new IllegalArgumentException("Unsupported ImageFormat: " + imageFormat));
    }
  }

  protected void verifyIsJpeg(final int imageFormat) {
    if (imageFormat != ImageFormat.JPEG) {
      throw(new IllegalArgumentException("ImageFormat is not JPEG: " + imageFormat));
    }
  }

  /**
   * File.mkdirs returns false when the folder already exists, so this throws in that case as well
   * as on failure.
   */
  protected void verifyMkdirs(final File folder) {
    if (!folder.mkdirs()) {
      throw(new IllegalArgumentException("Unable to create folder: " + folder));
    }
  }

  /**
   * Exactly one plane is accepted, the JPEG layout; multi-plane formats such as YUV_420_888 are
   * rejected here.
   */
  protected void verifyPlanes(final Image.Plane[] planes) {
    if (planes == null) {
      throw(new IllegalArgumentException("Image.Plane[] is null"));
    }
    if (planes.length != 1) {
      throw(new IllegalArgumentException("Image.Plane[].length is not equal to 1"));
    }
  }
}
