/*
 * Server reply listing the streams of one group. It carries the group id, the Stream list and the
 * id of the request it answers. The constructor fills it for sending, and fromValue fills it from
 * received bytes.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.stream.Stream;

import java.util.List;

/**
 * Response to GroupGetStreamsRequest.
 *
 * message type:  Client <-- Server
 */
public class GroupGetStreamsResponse extends ResponseMessage {

    protected final long groupId;
    protected final List<Stream> streams;

    /**
     * The list is stored as the same reference it was given, not a copy, so later changes to the
     * caller's list show through getStreams.
     */
    public GroupGetStreamsResponse(long requestId, long groupId, List<Stream> streams) {
        super(MessageType.GROUP_GET_STREAMS_RESPONSE, requestId);
        this.groupId = groupId;
        this.streams = streams;
    }

    public static GroupGetStreamsResponse fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupGetStreamsResponse.class);
    }

    public long getGroupId() {
        return this.groupId;
    }

    public List<Stream> getStreams() {
        return this.streams;
    }

}
