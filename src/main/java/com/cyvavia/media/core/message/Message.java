package com.cyvavia.media.core.message;

import java.io.IOException;

public abstract class Message {

    public static final int MAX_LENGTH = 250000000;

    protected final MessageType messageType;

    /**
     * Create a new message
     *
     * @param mt Message type
     */
    public Message(MessageType mt) {
        this.messageType = mt;
    }

    /**
     * Make sure there is a valid length to a message
     *
     * @param mt Message type
     * @param length Length
     * @throws IOException
     */
    public static void verifyLength(MessageType mt, int length) throws IOException {
        if (length < 0) {
            throw new IOException("ByteBuffer.allocate() Illegal Argument - negative length, Type = " + mt + ", Length = " + Integer.toString(length));
        }
        if (length > MAX_LENGTH) {
            throw new IOException("ByteBuffer.allocate() Length is greater than Message.MAX_LENGTH, Type = " + mt + ", Length = " + Integer.toString(length));
        }
    }

    /**
     * return a message type
     *
     * @return MessageType
     */
    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Return a byte array with valid message data
     * 
     * @return byte[]
     */
    public abstract byte[] toValue();
}
