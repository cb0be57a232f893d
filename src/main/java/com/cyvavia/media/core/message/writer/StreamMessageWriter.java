/*
 * Writes each message to any OutputStream as a two-byte big-endian type ordinal, a four-byte
 * big-endian value length and then the value bytes. It flushes afterwards, so the whole frame
 * leaves any buffering layer before write returns. The header fields go through reusable byte
 * arrays wrapped by buffers, which writeType and writeLength clear before each put.
 */
package com.cyvavia.media.core.message.writer;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.util.nio.BigEndianByteBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * This writes messages to a stream
 */
public class StreamMessageWriter implements MessageWriter
{
    protected final OutputStream outputStream;
    protected final byte[] typeBytes = new byte[Short.BYTES];
    protected final ByteBuffer typeByteBuffer = BigEndianByteBuffer.wrap(typeBytes);
    protected final byte[] lengthBytes = new byte[Integer.BYTES];
    protected final ByteBuffer lengthByteBuffer = BigEndianByteBuffer.wrap(lengthBytes);

    public StreamMessageWriter(OutputStream outputStream)
    {
        this.outputStream = outputStream;
    }

    @Override
    public void write(Message message) throws IOException
    {
        writeType(message.getMessageType());

        byte[] valueBytes = message.toValue();
        int length = valueBytes.length;

        writeLength(length);
        writeValue(valueBytes);

        // Flushing once per message, after all three fields, keeps a buffered stream from holding
        // a finished frame back.
        outputStream.flush();

    }

    protected void writeLength(int length) throws IOException
    {
        // write the length of the message - uses big endian
        ((Buffer) lengthByteBuffer).clear();
        // The clear() before this resets the position to 0; without it, the second message's
        // putInt would overflow the full four-byte buffer.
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
