/*
 * Success reply for adding an archive to a group. It answers a request id with the resulting Group
 * and Archive objects under GROUP_ADD_ARCHIVE_RESPONSE, and fromValue decodes bytes with GSON.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.pojo.group.Group;

public class GroupAddArchiveResponse extends ResponseMessage {

    protected final Group group;

    protected final Archive archive;

    public GroupAddArchiveResponse(long requestId, Group group, Archive archive) {
        super(MessageType.GROUP_ADD_ARCHIVE_RESPONSE, requestId);
        this.group = group;
        this.archive = archive;
    }

    public static GroupAddArchiveResponse fromValue(byte[] value) {
        String stringValue = ControlMessage.toJavaString(value);

        return GSON.fromJson(stringValue, GroupAddArchiveResponse.class);
    }

    public Group getGroup() {
        return group;
    }

    /**
     * Returns the archive field set by the constructor; in JSON the key stays "archive", the field
     * name Gson uses.
     */
    public Archive getStream() {
        return archive;
    }
}
