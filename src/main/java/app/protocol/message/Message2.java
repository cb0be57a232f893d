package app.protocol.message;

@SuppressWarnings({"unused", "WeakerAccess"})
public interface Message2
{
    long getId();

    MessageProtocol.MsgType getCode();

    String getName();

    long getTimestamp();

    int getLength();

    void setContext(MessageHeader context);

    MessageHeader getFieldList();

    boolean isComplete();

    String getSummary();

    void reset();

    String getDetail();

    byte[] toBytes();
}
