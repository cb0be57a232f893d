/*
 * Reads type-length-value messages from a blocking InputStream: read fills the 2-byte type and
 * 4-byte length through readFully into fixed arrays wrapped by big-endian buffers, checks the
 * length, reads the value into a new array and parses it. readFully mixes bulk reads of whatever
 * available reports with single-byte blocking reads, and sets the shared recentlyReadBoolean
 * whenever bytes arrive. The other fill loops offer alternative strategies that also end in
 * EOFException when the stream ends early.
 */
package com.cyvavia.media.core.message.reader;

import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.MessageParser;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.util.nio.BigEndianByteBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class StreamMessageReader implements MessageReader
{
	//==================================================================================================
	// Class: 

	protected static final int END_OF_STREAM = -1;
	
	private final static Logger logger
			= Logger.getLogger(StreamMessageReader.class.getName());

	//==================================================================================================
	// Instance: 

	protected final byte[] typeBytes = new byte[Short.BYTES];
	protected final byte[] lengthBytes = new byte[Integer.BYTES];

	/**
	 * typeByteBuffer and lengthByteBuffer view typeBytes and lengthBytes, so filling an array
	 * makes its bytes readable through the buffer.
	 */
	protected final ByteBuffer typeByteBuffer
			= BigEndianByteBuffer.wrap(typeBytes);

	protected final ByteBuffer lengthByteBuffer
			= BigEndianByteBuffer.wrap(lengthBytes);

protected final InputStream inputStream;

	protected final AtomicBoolean recentlyReadBoolean;

	// Utility object 
	MessageParser messageParser = new MessageParser();
	//==================================================================================================
	// Constructor: 

	public StreamMessageReader(InputStream inputStream, AtomicBoolean recentlyReadBoolean)
	{
		super();
		this.inputStream = inputStream;
		this.recentlyReadBoolean = recentlyReadBoolean;
	}
	
	//--------------------------------------------------------------------------------------------------
	
	/**
	 * Reads from the input until the buffer is full.
	 *
	 * @param input where to read input from
	 * @param buffer destination
	 * @throws IOException if an I/O error occurs or the end of the stream is reached first
	 */
	public static void readFullyOriginal(InputStream input, byte[] buffer) throws IOException
	{
		int offset = 0;
		int bytesRead;

		do
		{
			// Each read may return fewer bytes than asked, so the loop continues at the new offset
			// until the array is full or the stream ends.
			bytesRead = input.read(buffer, offset, buffer.length - offset);
			offset += bytesRead;
		}
		while (bytesRead != END_OF_STREAM && offset < buffer.length);

		if (bytesRead == END_OF_STREAM)
		{
			throw new EOFException(NetworkClient.class.getCanonicalName() + ".readFully()");
		}
	}

	// ----------------------------------------------------------
	// ----------------------------------------------------------

	protected int readByte(byte[] bytes, int position) throws IOException
	{
		int result;

		// The single-byte read blocks until a byte or end of stream arrives; the int result is -1
		// only at end of stream, so the cast to byte happens after that check.
		int bytesReadOrEos = inputStream.read();
		if (bytesReadOrEos != END_OF_STREAM)
		{
			result = 1;
			final byte byteValue = (byte) bytesReadOrEos;
			bytes[position] = byteValue;
		} else
		{
			result = END_OF_STREAM;
		}

		return result;
	}

	public void readFully(byte[] bytes) throws IOException
	{
		int offset = 0;
		int count = bytes.length;
		int bytesRead = 0;

		while (true)
		{
			int bytesToRead = 0;
			int available = 0;
			// available gives the bytes readable without blocking; zero leads to the blocking
			// one-byte read below.
			available = inputStream.available();

			if (available > 0)
			{
				// read as much of the available block as still fits
				bytesToRead = StrictMath.min(count, available);
				bytesRead = inputStream.read(bytes, offset, bytesToRead);
			} else
			{
				// nothing available: block on a single byte
				bytesRead = readByte(bytes, offset);
			}

			// For example, filling 4 length bytes when 2 are available reads 2 here, then blocks
			// on one byte, then takes the last byte as it becomes available.
			if (bytesRead > 0)
			{
				// EOS not reached
				recentlyReadBoolean.set(true);
				offset += bytesRead;
				count -= bytesRead;

			}
			// Stops at a full array or at end of stream; the check after the loop turns a short
			// fill into EOFException.
			if (offset == bytes.length || bytesRead == END_OF_STREAM)
			{
				break;
			}
		}

		if (offset != bytes.length)
		{
			throw new EOFException(NetworkClient.class.getCanonicalName() + ".readFully()");
		}
	}

	public void readFullyAfterPeek(InputStream input, byte[] buffer) throws IOException
	{
		int offset = 0;
		byte peek[] = new byte[1];

		int bytesRead;

		do
		{
			// block until at least one byte has arrived, then push it back
			input.mark(1);
			// mark(1), read and reset block until one byte is available and then push it back, so
			// the input must support mark and reset.
			input.read(peek);
			input.reset();
			// ---------------------------------------
			bytesRead = input.read(buffer, offset, StrictMath.min(StrictMath.max(1, input.available()), buffer.length - offset));
			offset += bytesRead;
			recentlyReadBoolean.set(true);
		}
		while (bytesRead != END_OF_STREAM && offset < buffer.length);

		if (bytesRead == END_OF_STREAM)
		{
			throw new EOFException(NetworkClient.class.getCanonicalName() + ".readFully()");
		}
	}

	public void readFullyByteThenAvailable(InputStream input, byte[] buffer) throws IOException
	{
		int offset = 0;
		int bytesRead;

		do
		{
			// Reads one byte first, which blocks until data arrives, then takes whatever available
			// reports in one further read.
			bytesRead = input.read(buffer, offset, 1);
			if (bytesRead != END_OF_STREAM)
			{
				offset += bytesRead;
			}
			recentlyReadBoolean.set(true);
			if (bytesRead != END_OF_STREAM && offset < buffer.length)
			{
				// -------------------------------------------------------
				bytesRead = input.read(buffer, offset, StrictMath.min(input.available(), buffer.length - offset));
				offset += bytesRead;
				recentlyReadBoolean.set(true);
			}
		}
		while (bytesRead != END_OF_STREAM && offset < buffer.length);

		if (bytesRead == END_OF_STREAM)
		{
			throw new EOFException(NetworkClient.class.getCanonicalName() + ".readFully()");
		}
	}

	public void readFullyAvailableOrByte(InputStream input, byte[] buffer) throws IOException
	{
		int offset = 0;
		int count = buffer.length;
		boolean endOfStream;

		do
		{
			int available = inputStream.available();
			// endOfStream starts true and is cleared only when an iteration ends without a break,
			// so any break on -1 leads to the EOFException below.
			endOfStream = true;

			if (available > 0)
			{
				// read as much of the available block as still fits
				int present_read = input.read(buffer, offset, StrictMath.min(count, available));
				
				offset += present_read;
				count -= present_read;
				recentlyReadBoolean.set(true);
					
					if (present_read == END_OF_STREAM)
					{
						break;
					}

			} else
			{
				// nothing available: block on a single byte
				int read = input.read();
				
				buffer[offset] = (byte)read;
				offset += 1;
				count -= 1;
				recentlyReadBoolean.set(true);
				
					if (read == END_OF_STREAM)
					{
						break;
					}
			}

			endOfStream = false;
		}
		while (!endOfStream && offset < buffer.length);

		if (endOfStream)
		{
			throw new EOFException(NetworkClient.class.getCanonicalName() + ".readFully()");
		}
	}

	// ----------------------------------------------------------
	// ----------------------------------------------------------

	public int readLength() throws IOException
	{
		this.readFully(lengthBytes);

		((Buffer) lengthByteBuffer).clear();
		

		// The position is reset to zero first, because the previous call's getInt left it at the
		// end of the buffer.
		return lengthByteBuffer.getInt();
	}

	public MessageType readType() throws IOException
	{
		readFully(typeBytes);

		((Buffer) typeByteBuffer).clear();

		// Same reset as in readLength: without it the second message's getShort would hit the end
		// of the buffer.
		short messageTypeOrdinal = typeByteBuffer.getShort();

		return MessageType.fromOrdinal(messageTypeOrdinal);
	}

	public byte[] readValue(int length) throws IOException
	{
		byte[] result = new byte[length];
		readFully(result);
		return result;
	}
	@Override
	public Message read() throws IOException {
        // Type, then length, then value, matching the order in which the bytes arrive on the
        // stream.
        MessageType messageType = this.readType();

		int valueLength = this.readLength();

        Message.verifyLength(messageType, valueLength);


        byte[] valueBytes = this.readValue(valueLength);

        return messageParser.parse(messageType, valueBytes);
        
	}


	//--------------------------------------------------------------------------------------------------
}
