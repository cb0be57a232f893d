package com.cyvavia.media.core.message;

public class UnknownMessage extends Message {

    protected final int length;
    protected final byte[] value;

    /**
     * Create a new unknown message
     *
     * @param len Length
     * @param value Value
     */
    public UnknownMessage(int len, byte[] value) {
        super(MessageType.UNKNOWN);
        this.length = len;
        this.value = value;
    }

    /**
     * Convert data into a new unknown message
     *
     * @param value byte[] data
     * @return New unknown message
     */
    public static UnknownMessage fromValue(byte[] value) {
        return new UnknownMessage(value.length, value);
    }

    public int getLength() {
        return length;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public byte[] toValue() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
