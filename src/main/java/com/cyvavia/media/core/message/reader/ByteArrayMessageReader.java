/*
 * Parses exactly one type-length-value message from a byte array held fully in memory: read takes
 * the 2-byte type and the 4-byte length, checks the length against the type, then hands the value
 * bytes to MessageParser. The array must hold one complete message and nothing more, since
 * readValue demands that the stated length equal the bytes left.
 */
package com.cyvavia.media.core.message.reader;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageParser;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.util.nio.BigEndianByteBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteArrayMessageReader implements MessageReader
{
	//==================================================================================================

	MessageParser messageParser = new MessageParser();

	//==================================================================================================
	// Instance: 

	protected final ByteBuffer byteBuffer;

	//==================================================================================================
	// Constructor: 
	
	public ByteArrayMessageReader(byte[] bytes)
	{
		this.byteBuffer = BigEndianByteBuffer.wrap(bytes);
	}

	//==================================================================================================
	// Public: 

	@Override
	public Message read() throws IOException
	{
		MessageType messageType = readType();
		int valueLength = readLength();
		Message.verifyLength(messageType, valueLength);
		byte[] valueBytes = readValue(valueLength);
		return messageParser.parse(messageType, valueBytes);
	}
	
	//--------------------------------------------------------------------------------------------------
	// Non-blocking: 

	public int readLength()
	{
		// Too few bytes make getInt throw BufferUnderflowException rather than IOException.
		return byteBuffer.getInt();
	}

	public MessageType readType()
	{
		short messageTypeOrdinal = byteBuffer.getShort();
		return MessageType.fromOrdinal(messageTypeOrdinal);
	}

	public byte[] readValue(int length) throws IOException
	{
		// For example, a 16-byte array with length 10 leaves exactly 10 bytes after the 6 header
		// bytes and passes; a trailing second message or a truncated value fails here.
		if (length != byteBuffer.remaining())
		{
			throw new IOException
			(
				"Underflow:"
				+ " length expected: " + Integer.toString(length)
				+ " actual length: " + Integer.toString(byteBuffer.remaining())
			);
		}
		
		byte[] result = new byte[length];
		byteBuffer.get(result);
		return result;
	}
	
	//--------------------------------------------------------------------------------------------------

}
