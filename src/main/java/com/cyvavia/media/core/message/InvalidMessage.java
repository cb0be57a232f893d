package com.cyvavia.media.core.message;

public class InvalidMessage extends Message {

    protected MessageType type;
    protected final int length;
    protected final byte[] value;

    /**
     * Create a new, invalid message
     *
     * @param type Message type
     * @param len Length
     * @param value Message value
     */
    public InvalidMessage(MessageType type, int len, byte[] value) {
        super(MessageType.INVALID);
        this.type = type;
        this.length = len;
        this.value = value;
    }

    /**
     * create an invalid message from a value
     * @param mt Message type
     * @param array Value
     * @return Instance based on Message type and value
     */
    public static InvalidMessage fromValue(MessageType mt, byte[] array) {
        return new InvalidMessage(mt, array.length, array);
    }

    public int getLength() {
        return length;
    }

    public MessageType getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public byte[] toValue() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
