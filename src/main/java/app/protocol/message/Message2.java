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
}
