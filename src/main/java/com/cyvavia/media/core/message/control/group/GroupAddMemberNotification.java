/*
 * Notice that a user joined a group. It holds the group id and the whole User, not only its id,
 * under GROUP_ADD_MEMBER_NOTIFICATION. Gson fills the nested User from its JSON fields when
 * fromValue decodes the bytes.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.user.User;

public class GroupAddMemberNotification extends NotificationMessage {

  protected final long groupId;

  protected final User member;

  public GroupAddMemberNotification(long groupId, User member) {
    super(MessageType.GROUP_ADD_MEMBER_NOTIFICATION);
    this.groupId = groupId;
    this.member = member;
  }

  public static GroupAddMemberNotification fromValue(byte[] value) {
    String stringValue = ControlMessage.toJavaString(value);

    return GSON.fromJson(stringValue, GroupAddMemberNotification.class);
  }

  public long getGroupId() {
    return groupId;
  }

  public User getMember() {
    return member;
  }
}
