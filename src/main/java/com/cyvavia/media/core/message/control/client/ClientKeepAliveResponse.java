/*
 * Answers a keep-alive for a request id, carrying a requestTimeMillis value from the caller.
 * Subtracting that value from the current time gives elapsed milliseconds, for example 2000 - 1750
 * = 250. fromValue decodes bytes with ControlMessage.GSON.
 */
package com.cyvavia.media.core.message.control.client;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;

public class ClientKeepAliveResponse extends ResponseMessage {

  protected final long requestTimeMillis;

  public ClientKeepAliveResponse(long requestId, long requestTimeMillis) {
    super(MessageType.CLIENT_KEEP_ALIVE_RESPONSE, requestId);
    this.requestTimeMillis = requestTimeMillis;
  }

  public static ClientKeepAliveResponse fromValue(byte[] value) {
    String stringValue = ControlMessage.toJavaString(value);

    return ControlMessage.GSON.fromJson(stringValue, ClientKeepAliveResponse.class);
  }

  public long getRequestTimeMillis() {
    return requestTimeMillis;
  }
}
