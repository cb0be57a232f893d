/*
 * Server-to-client reply that carries the Group and the Stream involved in a group add-stream
 * request, along with the id of the request it answers. The constructor builds the reply on the
 * sending side, and fromValue rebuilds it from raw bytes on the receiving side.
 */
package com.cyvavia.media.core.message.control.group;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.stream.Stream;

/**
 * Response to GroupAddStreamRequest.
 *
 * message direction:  Client <-- Server
 */
public class GroupAddStreamResponse extends ResponseMessage {

    protected final Group group;
    protected final Stream stream;

    /**
     * The request id goes to the superclass together with the add-stream response type, which ties
     * this reply to its request.
     */
    public GroupAddStreamResponse(long requestId, Group group, Stream stream) {
        super(MessageType.GROUP_ADD_STREAM_RESPONSE, requestId);
        this.group = group;
        this.stream = stream;
    }

    /**
     * Turns the bytes into text with the inherited helper, then the shared Gson instance maps that
     * JSON onto this class.
     */
    public static GroupAddStreamResponse fromValue(byte[] value) {
        String json = toJavaString(value);
        return ControlMessage.GSON.fromJson(json, GroupAddStreamResponse.class);
    }

    public Group getGroup() {
        return this.group;
    }

    public Stream getStream() {
        return this.stream;
    }

}
