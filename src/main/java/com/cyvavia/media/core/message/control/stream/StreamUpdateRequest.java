/*
 * Request to apply a StreamUpdate to the stream with a given id; the id and update travel in a
 * nested Body, the same object StreamUpdateError holds when the request fails.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.RequestMessage;
import com.cyvavia.media.core.pojo.stream.StreamUpdate;

public class StreamUpdateRequest extends RequestMessage {
    /**
     * A separate object so StreamUpdateError can hold the request data alone, apart from the
     * RequestMessage fields.
     */
    public static class Body {
        protected final long streamId;
        protected final StreamUpdate streamUpdate;

        public Body(long streamId, StreamUpdate streamUpdate) {
            this.streamId = streamId;
            this.streamUpdate = streamUpdate;
        }

        public long getStreamId() {
            return streamId;
        }

        public StreamUpdate getStreamUpdate() {
            return streamUpdate;
        }
    }

    protected final Body body;

    /**
     * Convenience form: builds the Body, then delegates, so both paths set the message type the
     * same way.
     */
    public StreamUpdateRequest(long streamId, StreamUpdate streamUpdate) {
        this(new Body(streamId, streamUpdate));
    }

    public StreamUpdateRequest(Body body) {
        super(MessageType.STREAM_UPDATE_REQUEST);

        this.body = body;
    }

    public static StreamUpdateRequest fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), StreamUpdateRequest.class);
    }

    public Body getBody() {
        return body;
    }
}
