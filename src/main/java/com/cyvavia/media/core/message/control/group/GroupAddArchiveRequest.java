/*
 * Asks to add an archive to a group by id. The two-long constructor wraps groupId and archiveId in
 * a Body and then delegates to the Body constructor, which tags GROUP_ADD_ARCHIVE_REQUEST.
 * fromValue decodes raw bytes through GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class GroupAddArchiveRequest extends RequestMessage {

  public static class Body {

    protected final long groupId;

    protected final long archiveId;

    /**
     * The group id comes first and the archive id second; both are plain longs, so a call with
     * them swapped still compiles.
     */
    public Body(long groupId, long archiveId) {
      this.groupId = groupId;
      this.archiveId = archiveId;
    }

    public long getArchiveId() {
      return archiveId;
    }

    public long getGroupId() {
      return groupId;
    }
  }

  protected final Body body;

  public GroupAddArchiveRequest(long groupId, long archiveId) {
    this(new Body(groupId, archiveId));
  }

  public GroupAddArchiveRequest(Body body) {
    super(MessageType.GROUP_ADD_ARCHIVE_REQUEST);
    this.body = body;
  }

  public static GroupAddArchiveRequest fromValue(byte[] value) {
    String stringValue = ControlMessage.toJavaString(value);

    return GSON.fromJson(stringValue, GroupAddArchiveRequest.class);
  }

  public Body getBody() {
    return body;
  }
}
