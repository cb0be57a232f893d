/*
 * Notice that an archive joined a group. It carries the group id and the whole Archive object, not
 * only its id, under GROUP_ADD_ARCHIVE_NOTIFICATION. When fromValue decodes the bytes, Gson fills
 * the nested Archive from its JSON fields.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.archive.Archive;

public class GroupAddArchiveNotification extends NotificationMessage {

  protected final long groupId;

  protected final Archive archive;

  public GroupAddArchiveNotification(long groupId, Archive archive) {
    super(MessageType.GROUP_ADD_ARCHIVE_NOTIFICATION);
    this.groupId = groupId;
    this.archive = archive;
  }

  public static GroupAddArchiveNotification fromValue(byte[] value) {
    String stringValue = ControlMessage.toJavaString(value);

    return GSON.fromJson(stringValue, GroupAddArchiveNotification.class);
  }

  public Archive getArchive() {
    return archive;
  }

  public long getGroupId() {
    return groupId;
  }
}
