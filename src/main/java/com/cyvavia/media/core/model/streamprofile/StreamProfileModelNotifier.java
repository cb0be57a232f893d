/*
 * Delivers stream-profile events to the registered observers through the platform runner. Each
 * notify method wraps a loop over the shared observer set in a Runnable that counts down a
 * one-count latch after the last observer. It then hands the Runnable and the latch to
 * platformRunner.runAwait.
 */
package com.cyvavia.media.core.model.streamprofile;

import com.cyvavia.media.core.model.ModelUpdateType;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class StreamProfileModelNotifier {

  protected final PlatformRunner platformRunner;

  /**
   * This is the model's own set, not a copy, so observers registered on the model after
   * construction are included.
   */
  protected final Set<StreamProfileModelObserver> observers;

  public StreamProfileModelNotifier(PlatformRunner platformRunner,
                              Set<StreamProfileModelObserver> observers) {
    this.platformRunner = platformRunner;
    this.observers = observers;
  }

  public void notifyException(final StreamProfileModel model, final Exception exception) {
    // The count of one is released once, after every observer has been called.
    final CountDownLatch latch = new CountDownLatch(1);
    final Runnable runnable = new Runnable() {
      public void run() {
        for (final StreamProfileModelObserver observer : observers) {
          observer.handleException(model, exception);
        }
        // If an observer throws, this line is skipped; the runner then counts the latch down.
        latch.countDown();
      }
    };
    platformRunner.runAwait(runnable, latch);
  }

  /**
   * Each observer receives archiveId as the streamProfileId argument of updateStreamProfile.
   */
  public void notifyUpdateArchive(final StreamProfileModel model, final ModelUpdateType updateType,
                          final long archiveId) {
    final CountDownLatch latch = new CountDownLatch(1);
    final Runnable runnable = new Runnable() {
      public void run() {
        for (final StreamProfileModelObserver observer : observers) {
          observer.updateStreamProfile(model, updateType, archiveId);
        }
        latch.countDown();
      }
    };
    platformRunner.runAwait(runnable, latch);
  }

}
