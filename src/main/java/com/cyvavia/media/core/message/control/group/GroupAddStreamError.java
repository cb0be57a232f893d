/*
 * Reports a failed add-stream request. The error and request id go to ControlError under
 * MESSAGE_TYPE, and the request Body keeps the group and stream ids. The AgisMediaException and
 * SQLException constructors let each error kind reach its matching ControlError constructor.
 * fromValue decodes bytes with GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.exception.AgisMediaException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlError;
import com.cyvavia.media.core.message.control.ControlMessage;

import java.sql.SQLException;

public class GroupAddStreamError extends ControlError {

  private static final MessageType MESSAGE_TYPE = MessageType.GROUP_ADD_STREAM_ERROR;

  protected final GroupAddStreamRequest.Body requestBody;

  public GroupAddStreamError(
      AgisMediaException error, long requestId, GroupAddStreamRequest.Body requestBody) {
    super(MESSAGE_TYPE, error, requestId);
    this.requestBody = requestBody;
  }

  public GroupAddStreamError(
      SQLException error, long requestId, GroupAddStreamRequest.Body requestBody) {
    super(MESSAGE_TYPE, error, requestId);
    this.requestBody = requestBody;
  }

  public static GroupAddStreamError fromValue(byte[] value) {
    String stringValue = ControlMessage.toJavaString(value);

    return GSON.fromJson(stringValue, GroupAddStreamError.class);
  }

  public GroupAddStreamRequest.Body getRequestBody() {
    return requestBody;
  }
}
