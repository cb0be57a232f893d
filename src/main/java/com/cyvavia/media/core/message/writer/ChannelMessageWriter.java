package com.cyvavia.media.core.message.writer;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.util.nio.BigEndianByteBuffer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * A message writer that asynchronously writes to a WritableByteChannel
 */
public class ChannelMessageWriter implements MessageWriter
{
    /**
     * A message may need several write() calls when the channel takes only part of the bytes. Keep
     * calling write() until it returns true before passing the next message to write(Message).
     * Otherwise the puts land in buffers that were never cleared.
     */
    protected final WritableByteChannel channel;

    protected final ByteBuffer typeByteBuffer = BigEndianByteBuffer.allocate(Short.BYTES);
    protected final ByteBuffer lengthByteBuffer = BigEndianByteBuffer.allocate(Integer.BYTES);
    /**
     * Null until the first write(Message) and again after each completed message, as reported by
     * hasValue().
     */
    protected ByteBuffer valueByteBuffer = null;
    protected Message message = null;

    public ChannelMessageWriter(WritableByteChannel channel)
    {
        this.channel = channel;
    }

    protected void clear()
    {
        ((Buffer) typeByteBuffer).clear();
        ((Buffer) lengthByteBuffer).clear();
        valueByteBuffer = null;
    }

    public Message getMessage()
    {
        return message;
    }

    /**
     * Checks the fields in the order they are written.
     */
    public boolean hasRemaining()
    {
        boolean result = true;
        if (valueByteBuffer == null)
        {
            // no pending message
            result = false;
        }
        else if (typeByteBuffer.hasRemaining())
        {
            // type still has remaining
        }
        else if (lengthByteBuffer.hasRemaining())
        {
            // length still has remaining
        }
        else if (valueByteBuffer != null && valueByteBuffer.hasRemaining())
        {
            // value still has remaining
        }
        else
        {
            // no longer has remaining
            result = false;
        }
        return result;
    }

    public boolean hasValue()
    {
        return valueByteBuffer != null;
    }

    @Override
    public void write(Message msg) throws IOException
    {
        message = msg;
        MessageType messageType = message.getMessageType();
        byte[] valueBytes = message.toValue();
        int length = valueBytes.length;

        // 16-bit ordinal of the message type
        short ordinal = messageType.toOrdinal();

        // the type (2 bytes) and length (4 bytes) fields are written big endian
        typeByteBuffer.putShort(ordinal);
        ((Buffer) typeByteBuffer).flip();
        // flip() after each put sets the limit to the bytes just put and the position to 0, so
        // only 2 type bytes and 4 length bytes are sent.
        lengthByteBuffer.putInt(length);
        ((Buffer) lengthByteBuffer).flip();
        // wrap() shares the value array rather than copying it.
        valueByteBuffer = ByteBuffer.wrap(valueBytes);

        // The first attempt may finish the message; its result is dropped here, so callers rely on
        // write() or hasRemaining() afterwards.
        write();
    }

    /**
     * Resumes the pending message where the channel stopped and returns true once every field is
     * drained. Requires a pending message, because valueByteBuffer is dereferenced without a null
     * check.
     */
    public boolean write() throws IOException
    {
        boolean result = false;
        if (typeByteBuffer.hasRemaining())
        {
            channel.write(typeByteBuffer);
        }
        // MUST use if, NOT else if in case type finishes writing
        if (!typeByteBuffer.hasRemaining())
        {
            if (lengthByteBuffer.hasRemaining())
            {
                channel.write(lengthByteBuffer);
            }
        }
        // MUST use if's, NOT else if in case type or length finishes writing
        if (!typeByteBuffer.hasRemaining() && !lengthByteBuffer.hasRemaining())
        {
            if (valueByteBuffer.hasRemaining())
            {
                channel.write(valueByteBuffer);
            }
        }
        // Completion requires the type, length and value buffers to be drained. clear() then readies
        // the type and length buffers for the next message.
        if (!typeByteBuffer.hasRemaining() && !lengthByteBuffer.hasRemaining() && !valueByteBuffer.hasRemaining())
        {
            clear();
            result = true;
        }
        return result;
    }
}
