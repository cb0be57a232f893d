/*
 * Asks to add a stream to a group by id. The two-long constructor wraps the ids in a Body and
 * delegates to the Body constructor, which tags GROUP_ADD_STREAM_REQUEST. fromValue decodes bytes
 * through GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class GroupAddStreamRequest extends RequestMessage {

  public static class Body {

    protected final long groupId;

    protected final long streamId;

    /**
     * The group id comes first and the stream id second; both are longs, so a call with them
     * swapped still compiles.
     */
    public Body(long groupId, long streamId) {
      this.groupId = groupId;
      this.streamId = streamId;
    }

    public long getGroupId() {
      return groupId;
    }

    public long getStreamId() {
      return streamId;
    }
  }

  protected final Body body;

  public GroupAddStreamRequest(long groupId, long streamId) {
    this(new Body(groupId, streamId));
  }

  public GroupAddStreamRequest(Body body) {
    super(MessageType.GROUP_ADD_STREAM_REQUEST);
    this.body = body;
  }

  public static GroupAddStreamRequest fromValue(byte[] value) {
    String stringValue = ControlMessage.toJavaString(value);

    return GSON.fromJson(stringValue, GroupAddStreamRequest.class);
  }

  public Body getBody() {
    return body;
  }
}
