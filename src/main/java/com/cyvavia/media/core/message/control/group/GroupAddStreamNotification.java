/*
 * Notice that a stream joined a group, carrying the group id and the whole Stream object under
 * GROUP_ADD_STREAM_NOTIFICATION. fromValue turns the bytes into a Java string, and Gson then fills
 * the fields by name, including the nested Stream.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.stream.Stream;

public class GroupAddStreamNotification extends NotificationMessage {

  protected final long groupId;

  protected final Stream stream;

  public GroupAddStreamNotification(long groupId, Stream stream) {
    super(MessageType.GROUP_ADD_STREAM_NOTIFICATION);
    this.groupId = groupId;
    this.stream = stream;
  }

  public static GroupAddStreamNotification fromValue(byte[] value) {
    String stringValue = ControlMessage.toJavaString(value);

    return GSON.fromJson(stringValue, GroupAddStreamNotification.class);
  }

  public long getGroupId() {
    return groupId;
  }

  public Stream getStream() {
    return stream;
  }
}
