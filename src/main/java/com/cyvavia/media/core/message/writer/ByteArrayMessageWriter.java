/*
 * Frames each message as a two-byte big-endian type ordinal, a four-byte big-endian value length
 * and then the value bytes, written straight to an in-memory byte stream with no flush. write
 * drives writeType, writeLength and writeValue in that order. The type and length fields pass
 * through small byte arrays wrapped by buffers that are reused for every message.
 */
package com.cyvavia.media.core.message.writer;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.util.nio.BigEndianByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A message writer that writes each message once, without flushing, to a
 * byte array stream.
 */
public class ByteArrayMessageWriter implements MessageWriter
{
    protected final OutputStream outputStream;
    /**
     * Backing array for the type field; typeByteBuffer wraps it, so putShort on the buffer fills
     * these bytes, which are then written whole.
     */
    protected final byte[] typeBytes = new byte[Short.BYTES];
    protected final ByteBuffer typeByteBuffer = BigEndianByteBuffer.wrap(typeBytes);
    protected final byte[] lengthBytes = new byte[Integer.BYTES];
    protected final ByteBuffer lengthByteBuffer = BigEndianByteBuffer.wrap(lengthBytes);

    public ByteArrayMessageWriter(ByteArrayOutputStream outputStream)
    {
        this.outputStream = outputStream;
    }

    @Override
    public void write(Message message) throws IOException
    {
        writeType(message.getMessageType());

        byte[] valueBytes = message.toValue();
        int length = valueBytes.length;

        // The length counts only the value bytes, not the six header bytes; a 3-byte value gives
        // length 3, so the frame is 2 + 4 + 3 = 9 bytes.
        writeLength(length);
        writeValue(valueBytes);
    }

    protected void writeLength(int length) throws IOException
    {
        // write the length of the message - uses big endian
        ((Buffer) lengthByteBuffer).clear();
        lengthByteBuffer.putInt(length);
        outputStream.write(lengthBytes);
    }

    protected void writeType(MessageType messageType) throws IOException
    {
        // 16-bit ordinal of the MessageType
        short ordinal = messageType.toOrdinal();

        // write the message type - uses big endian
        ((Buffer) typeByteBuffer).clear();
        typeByteBuffer.putShort(ordinal);
        outputStream.write(typeBytes);
    }

    protected void writeValue(byte[] valueBytes) throws IOException
    {
        outputStream.write(valueBytes);
    }
}
