/*
 * No-op observer of client-model updates: updateNotification takes the model, update type and
 * notification id and does nothing with them.
 */
package com.cyvavia.media.core.model.main.client;

import com.cyvavia.media.core.model.ModelUpdateType;
import com.cyvavia.media.core.model.main.MainModelObserver;

public class ClientModelObserver extends MainModelObserver<ClientModel> {

  public void updateNotification(final ClientModel model, final ModelUpdateType updateType, final long notificationId) {
    // empty implementation
  }

}
