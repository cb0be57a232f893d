/*
 * Write-side MessageHandler that only keeps the NetworkClient it was made for and adds no handling
 * of its own beyond MessageHandler.
 */
package com.cyvavia.media.client.network.handler;

import com.cyvavia.media.core.message.MessageHandler;
import com.cyvavia.media.core.network.client.NetworkClient;

import java.util.logging.Logger;

public class StandardWriteMessageHandler
  extends MessageHandler
{
  protected static final Logger logger = Logger.getLogger(StandardWriteMessageHandler.class.getName());
  protected final NetworkClient networkClient;
  
  public StandardWriteMessageHandler(NetworkClient networkClient)
  {
    this.networkClient = networkClient;
  }
}
