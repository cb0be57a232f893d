/*
 * Periodic liveness request in which each new Body stamps the current time; the no-argument
 * constructor builds one. It is sent as CLIENT_KEEP_ALIVE_REQUEST and decoded with
 * ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.client;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class ClientKeepAliveRequest extends RequestMessage {

  protected final Body body;

  public ClientKeepAliveRequest() {
    this(new Body());
  }

  public ClientKeepAliveRequest(Body body) {
    super(MessageType.CLIENT_KEEP_ALIVE_REQUEST);
    this.body = body;
  }

  public static ClientKeepAliveRequest fromValue(byte[] value) {
    String stringValue = ControlMessage.toJavaString(value);

    return ControlMessage.GSON.fromJson(stringValue, ClientKeepAliveRequest.class);
  }

  public Body getBody() {
    return body;
  }

  public static class Body {

    protected final long requestTimeMillis;

    /**
     * Gson uses a no-argument constructor when one exists, so a decoded Body first gets the local
     * time and keeps it only if the JSON lacks requestTimeMillis.
     */
    public Body() {
      this.requestTimeMillis = System.currentTimeMillis();
    }

    public long getRequestTimeMillis() {
      return requestTimeMillis;
    }
  }
}
