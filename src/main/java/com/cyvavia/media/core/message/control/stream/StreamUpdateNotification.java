/*
 * Message of type STREAM_UPDATE_NOTIFICATION pairing an outdated Stream with a StreamUpdate;
 * NotificationMessage takes only the type, so unlike the response with the same two fields it
 * carries no request transmission number.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.NotificationMessage;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamUpdate;

public class StreamUpdateNotification extends NotificationMessage {
    protected final Stream outdatedStream;
    protected final StreamUpdate streamUpdate;

    public StreamUpdateNotification(Stream outdatedStream, StreamUpdate streamUpdate) {
        super(MessageType.STREAM_UPDATE_NOTIFICATION);

        this.outdatedStream = outdatedStream;
        this.streamUpdate = streamUpdate;
    }

    /**
     * Rebuilds the message from bytes: ControlMessage.toJavaString yields JSON text, which the
     * shared Gson instance maps onto both fields.
     */
    public static StreamUpdateNotification fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), StreamUpdateNotification.class);
    }

    public Stream getOutdatedStream() {
        return outdatedStream;
    }

    public StreamUpdate getStreamUpdate() {
        return streamUpdate;
    }
}
