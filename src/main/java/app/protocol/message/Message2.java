package app.protocol.message;

@SuppressWarnings({"unused", "WeakerAccess"})
public interface Message2
{
    long getId();

    MessageProtocol.MsgType getCode();

    String getName();

    long getTimestamp();

    int getLength();

    void setHeader(MessageHeader context);

    MessageHeader getHeader();

    boolean isComplete();

    String getSummary();

    void reset();

    String getDetail();

    byte[] toBytes();

    // The id a relayed message carries (its GUID), made once before it is routed.
    String getUuid();

    void generateUuid();

    boolean needsUuid();

    // A public header (the header flag) marks a message sent to everyone.
    default boolean isBroadcast() {
        MessageHeader header = getHeader();
        return header != null && header.isFlagSet();
    }

    default boolean getRecipients() {
        return isBroadcast();
    }

    default Message2 getEnvelope() {
        return this;
    }

    default int getMessages() {
        return getLength();
    }

    default MessageProtocol.MsgType getIndex() {
        return getCode();
    }

    default byte[] getRawBody() {
        return toBytes();
    }
}
