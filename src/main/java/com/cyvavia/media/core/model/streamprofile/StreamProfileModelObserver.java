/*
 * Base observer for stream-profile models: both callbacks do nothing, so an instance ignores every
 * event unless a subclass overrides them.
 */
package com.cyvavia.media.core.model.streamprofile;

import com.cyvavia.media.core.model.ModelUpdateType;

public class StreamProfileModelObserver {

  public void handleException(final StreamProfileModel model, final Exception exception) {
    // empty implementation
  }

  public void updateStreamProfile(
      final StreamProfileModel model, final ModelUpdateType updateType, final long streamProfileId) {
    // empty implementation
  }

}
