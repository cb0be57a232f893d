package app.protocol.message;

@SuppressWarnings({"unused", "WeakerAccess"})
public interface Message2
{
    long getId();

    Messages.MessageType2 getCode();

    String getName();

    long getTimestamp();

    int getLength();

    void setFields2(MessageHeader context);

    MessageHeader getFieldList();

    boolean isComplete();

    String getSummary();

    void reset();

    String getDetail();

    byte[] toBytes();
}
