/*
 * Successful reply to a stream update request: it carries the request's transmission number plus
 * the outdated Stream and the StreamUpdate, the same pair a StreamUpdateNotification carries.
 */
package com.cyvavia.media.core.message.control.stream;

import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.message.control.ControlMessage;
import com.cyvavia.media.core.message.control.ResponseMessage;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamUpdate;

public class StreamUpdateResponse extends ResponseMessage {
    protected final Stream outdatedStream;
    protected final StreamUpdate streamUpdate;

    /**
     * The transmission number goes to ResponseMessage with the type; the two payload objects are
     * stored as given, with no null check.
     */
    public StreamUpdateResponse(long requestTransmissionNumber, Stream outdatedStream, StreamUpdate streamUpdate) {
        super(MessageType.STREAM_UPDATE_RESPONSE, requestTransmissionNumber);

        this.outdatedStream = outdatedStream;
        this.streamUpdate = streamUpdate;
    }

    public static StreamUpdateResponse fromValue(byte[] value) {
        return ControlMessage.GSON.fromJson(ControlMessage.toJavaString(value), StreamUpdateResponse.class);
    }

    public Stream getOutdatedStream() {
        return outdatedStream;
    }

    public StreamUpdate getStreamUpdate() {
        return streamUpdate;
    }
}
