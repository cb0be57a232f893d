/*
 * Server-model observer that adds nothing to MainModelObserver; its constructor only calls
 * super().
 */
package com.cyvavia.media.core.model.main.server;

import com.cyvavia.media.core.model.main.MainModelObserver;

public class ServerModelObserver extends MainModelObserver<ServerModel> {

  public ServerModelObserver() {
    super();
  }

}
