/*
 * Assembles one type-length-value message from a channel that may deliver it in pieces across many
 * read calls, as a non-blocking channel does. The type, length and value buffers keep the progress
 * between calls: each stage begins only once the previous buffer is full, and read returns null
 * until the value is complete, then parses it and clears all state for the next message. Every
 * call sets the shared recentlyReadBoolean, whether or not any bytes arrived.
 */
package com.cyvavia.media.core.message.reader;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageParser;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.util.nio.BigEndianByteBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChannelMessageReader implements MessageReader
{
	//==================================================================================================
	// Class: 
	
	private final int END_OF_STREAM = -1;
	
	//==================================================================================================

	protected final MessageParser messageParser = new MessageParser();

	//==================================================================================================
	// Instance: 

	protected final ReadableByteChannel channel;

	protected final ByteBuffer typeByteBuffer = BigEndianByteBuffer.allocate(Short.BYTES);
	protected final ByteBuffer lengthByteBuffer = BigEndianByteBuffer.allocate(Integer.BYTES);

	/**
	 * Stays null until the length has been decoded; a non-null buffer marks that the value stage
	 * has begun.
	 */
	protected ByteBuffer valueByteBuffer = null;

	protected MessageType messageType = MessageType.UNKNOWN;

	protected final AtomicBoolean recentlyReadBoolean;
	
	//==================================================================================================
	// Constructor: 

	public ChannelMessageReader(ReadableByteChannel channel, AtomicBoolean recentlyReadBoolean)
	{
		this.channel = channel;
		this.recentlyReadBoolean = recentlyReadBoolean;
	}

	//==================================================================================================
	// Protected: 

	protected void clear()
	{
		((Buffer) typeByteBuffer).clear();
		((Buffer) lengthByteBuffer).clear();
		valueByteBuffer = null;
		messageType = MessageType.UNKNOWN;
	}

	//==================================================================================================
	// Public: 

	/**
	 * Reads whatever the channel has for the current message.
	 * @return the message once all of its bytes have arrived, else null.
	 */
	@Override
	public Message read() throws IOException
	{
		Message result;
		if (typeByteBuffer.hasRemaining())
		{
			readType();
		}
		if (!typeByteBuffer.hasRemaining() && lengthByteBuffer.hasRemaining())
		{
			((Buffer) typeByteBuffer).flip();
			// flip is needed because channel.read left the position at the end; while the length
			// is still partial this branch runs on each call and re-decodes the same two type
			// bytes after a fresh flip.
			short messageTypeOrdinal = typeByteBuffer.getShort();
			messageType = MessageType.fromOrdinal(messageTypeOrdinal);
			readLength();
		}
		if (!typeByteBuffer.hasRemaining() && !lengthByteBuffer.hasRemaining() && valueByteBuffer == null)
		{
			((Buffer) lengthByteBuffer).flip();
			int valueLength = lengthByteBuffer.getInt();
			// verifyLength runs before allocate, so only a length it accepts becomes the value
			// buffer size.
			Message.verifyLength(messageType, valueLength);
			valueByteBuffer = ByteBuffer.allocate(valueLength);
			readValue();
		}
		// On later calls this is the only value read; on the call that allocated the buffer it is
		// a second attempt.
		if (valueByteBuffer != null && valueByteBuffer.hasRemaining())
		{
			readValue();
		}
		// A zero-length value has nothing to read, so it is parsed in the same call that decoded
		// its length.
		if (valueByteBuffer != null && !valueByteBuffer.hasRemaining())
		{
			byte[] valueBytes = valueByteBuffer.array();
			result = messageParser.parse(messageType, valueBytes);
			clear();
		} else
		{
			result = null;
		}
		recentlyReadBoolean.set(true);
		
		return result;
	}
	
	//--------------------------------------------------------------------------------------------------
	
	protected int readLength() throws IOException
	{
		int bytesRead = channel.read(lengthByteBuffer);
		verifyNotEos(bytesRead);
		return bytesRead;
	}
	
	protected int readType() throws IOException
	{
		int bytesRead = channel.read(typeByteBuffer);
		verifyNotEos(bytesRead);
		return bytesRead;
	}

	protected int readValue() throws IOException
	{
		int bytesRead = channel.read(valueByteBuffer);
		verifyNotEos(bytesRead);
		return bytesRead;
	}
	
	//--------------------------------------------------------------------------------------------------

	protected void verifyNotEos(int bytesRead) throws EOFException
	{
		// Only -1 signals end of stream; a non-blocking read of 0 bytes just leaves the message
		// pending.
		if (bytesRead == END_OF_STREAM)
		{
			throw new EOFException();
		}
	}

	//--------------------------------------------------------------------------------------------------
}
