/*
 * Asks to add a user to a group by id. The two-long constructor builds a Body and delegates to the
 * Body constructor, which tags GROUP_ADD_MEMBER_REQUEST. fromValue decodes raw bytes through GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;

public class GroupAddMemberRequest extends RequestMessage {

  public static class Body {

    protected final long groupId;

    protected final long memberId;

    public Body(long groupId, long memberId) {
      this.groupId = groupId;
      this.memberId = memberId;
    }

    public long getGroupId() {
      return groupId;
    }

    public long getMemberId() {
      return memberId;
    }
  }

  protected final Body body;

  /**
   * The group id comes first and the member id second; because both are longs, swapping them
   * compiles silently.
   */
  public GroupAddMemberRequest(long groupId, long memberId) {
    this(new Body(groupId, memberId));
  }

  public GroupAddMemberRequest(Body body) {
    super(MessageType.GROUP_ADD_MEMBER_REQUEST);
    this.body = body;
  }

  public static GroupAddMemberRequest fromValue(byte[] value) {
    String stringValue = ControlMessage.toJavaString(value);

    return GSON.fromJson(stringValue, GroupAddMemberRequest.class);
  }

  public Body getBody() {
    return body;
  }
}
