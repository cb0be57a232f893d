/*
 * Server reply listing the archives of one group. It carries the group id, the Archive list and
 * the id of the request it answers. The constructor fills it for sending, and fromValue fills it
 * from received bytes.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.archive.Archive;

import java.util.List;

/**
 * Response to GroupGetArchivesRequest.
 *
 * message type:  Client <-- Server
 */
public class GroupGetArchivesResponse extends ResponseMessage {

    protected final long groupId;
    protected final List<Archive> archives;

    /**
     * The list is stored as the same reference it was given, not a copy, so later changes to the
     * caller's list show through getArchives.
     */
    public GroupGetArchivesResponse(long requestId, long groupId, List<Archive> archives) {
        super(MessageType.GROUP_GET_ARCHIVES_RESPONSE, requestId);
        this.groupId = groupId;
        this.archives = archives;
    }

    public static GroupGetArchivesResponse fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupGetArchivesResponse.class);
    }

    public List<Archive> getArchives() {
        return this.archives;
    }

    public long getGroupId() {
        return this.groupId;
    }

}
