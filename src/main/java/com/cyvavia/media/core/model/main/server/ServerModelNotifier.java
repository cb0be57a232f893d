/*
 * Server-model notifier that passes the platform runner and the shared observer set to
 * MainModelNotifier, which provides the notify methods ServerModel calls.
 */
package com.cyvavia.media.core.model.main.server;

import com.cyvavia.media.core.model.main.MainModelNotifier;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.util.Set;

public class ServerModelNotifier extends MainModelNotifier<ServerModel, ServerModelObserver> {

  public ServerModelNotifier(PlatformRunner platformRunner, Set<ServerModelObserver> observers) {
    super(platformRunner, observers);
  }

}
