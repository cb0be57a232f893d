/*
 * Reacts to network-client lifecycle callbacks and routes each message to a handler. On connect it
 * creates a read handler, bound to the client, the application path and the model, and a write
 * handler bound to the client. Each later read or write message is logged at FINE, unless it is a
 * DataMessage, and then passed to the matching handler. Because both handlers start null and are
 * created only in handleConnected, that callback has to run before any handleRead or handleWrite.
 * On close the shared model is closed; read and write failures are only logged, and the remaining
 * callbacks do nothing.
 */
package com.cyvavia.media.client.network.handler;

import com.cyvavia.media.core.api.ApplicationPath;
import com.cyvavia.media.core.exception.ClientKeepAliveException;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageHandler;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.data.DataMessage;
import com.cyvavia.media.core.model.main.client.ClientModel;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientHandler;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StandardNetworkClientHandler
  implements NetworkClientHandler
{
  private static final Logger logger = Logger.getLogger(StandardNetworkClientHandler.class.getName());
  /**
   * Created once, in handleConnected; the null check there keeps the first handler for the life of
   * this object.
   */
  protected MessageHandler readMessageHandler = null;
  protected MessageHandler writeMessageHandler = null;
  protected final ApplicationPath applicationPath;
  protected final ClientModel model;
  
  public StandardNetworkClientHandler(ApplicationPath applicationPath, ClientModel model)
  {
    this.applicationPath = applicationPath;
    this.model = model;
  }
  
  /**
   * Builds a single log line from the message's simple class name and, only for a ControlMessage,
   * its value rendered by ControlMessage.toJavaString; any other message gets a fixed placeholder
   * instead of a value.
   */
  protected static String formatReadMessage(Message message)
  {
    String valueText;
    if ((message instanceof ControlMessage)) {
      valueText = ControlMessage.toJavaString(message.toValue());
    } else {
      valueText = "(not a ControlMessage)";
    }
    return MessageFormat.format("READ MESSAGE {0}, VALUE: {1}", new Object[] { message.getClass().getSimpleName(), valueText });
  }
  
  /**
   * Same as formatReadMessage but with a WRITE prefix, so the two directions can be told apart in
   * the log.
   */
  protected static String formatWriteMessage(Message message)
  {
    String valueText;
    if ((message instanceof ControlMessage)) {
      valueText = ControlMessage.toJavaString(message.toValue());
    } else {
      valueText = "(not a ControlMessage)";
    }
    return MessageFormat.format("WRITE MESSAGE {0}, VALUE: {1}", new Object[] { message.getClass().getSimpleName(), valueText });
  }
  
  public void handleAccepted(NetworkClient client)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
  /**
   * An SQLException from closing the model is logged at SEVERE and not rethrown, so the client's
   * close path carries on.
   */
  public void handleClosed(NetworkClient client)
  {
    logger.finer("ENTRY"); 
    try
    {
      this.model.close();
    }
    catch (SQLException ex)
    {
      logger.log(Level.SEVERE, null, ex);
    }
    logger.finer("EXIT");
  }
  
  public void handleClosing(NetworkClient client) {}
  
  public void handleClosing(NetworkClient client, Exception ex) {}
  
  public void handleConnected(NetworkClient client)
  {
    logger.finer("ENTRY");
    // Because of these null checks, a reconnect on the same handler object keeps the handlers
    // bound to the client passed on the first connect.
    if (this.readMessageHandler == null) {
      this.readMessageHandler = new StandardReadMessageHandler(client, this.applicationPath, this.model);
    }
    if (this.writeMessageHandler == null) {
      this.writeMessageHandler = new StandardWriteMessageHandler(client);
    }
    logger.finer("EXIT");
  }
  
  public void handleConnecting(NetworkClient client) {}
  
  public void handleConnecting(NetworkClient client, Exception ex) {}
  
  public void handleKeepAlive(NetworkClient client) {}
  
  public void handleKeepAlive(NetworkClient client, ClientKeepAliveException ex) {}
  
  public void handleRead(NetworkClient client, Message message)
  {
    // Checking the level first avoids building the formatted text when FINE is off; DataMessages
    // are skipped, so only non-data traffic reaches the log.
    if (logger.isLoggable(Level.FINE)) {
      if (!(message instanceof DataMessage))
      {
        logger.fine(formatReadMessage(message));
      }
    }
    this.readMessageHandler.handle(message);
  }
  
  /**
   * A read failure is only logged here; this method neither closes nor reconnects the client.
   */
  public void handleRead(NetworkClient client, Exception ex)
  {
    logger.finer("Exception ENTRY");
    logger.fine("Disconnected from Server");
    logger.finer("Exception EXIT");
  }
  
  public void handleReadEof(NetworkClient client) {}
  
  public void handleReconnecting(NetworkClient client) {}
  
  public void handleWrite(NetworkClient client, Message message)
  {
    if (logger.isLoggable(Level.FINE)) {
      if (!(message instanceof DataMessage))
      {
        logger.fine(formatWriteMessage(message));
      }
    }
    this.writeMessageHandler.handle(message);
  }
  
  public void handleWrite(NetworkClient client, Message message, Exception ex)
  {
    logger.finer("Exception ENTRY");
    
    // The message can be null when a write fails without a specific message, and the log then
    // shows an empty class name.
    String messageClassName = message != null ? message.getClass().getSimpleName() : "";
    logger.log(Level.FINER, "Client Write Exception " + messageClassName, ex);
    
    logger.fine("Disconnected from Server");
    logger.finer("Exception EXIT");
  }
}
