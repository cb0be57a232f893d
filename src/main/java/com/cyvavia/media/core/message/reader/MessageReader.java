package com.cyvavia.media.core.message.reader;

import com.cyvavia.media.core.message.Message;

import java.io.IOException;

/**
 * Reads messages in big-endian type-length-value form:
 * 
 *         |-------------------------------------------------|
 *  Type   | 16 bits, the MessageType ordinal
 *         |-------------------------------------------------|
 *  Length | SIGNED 32 bits, the number of value bytes that follow
 *         |-------------------------------------------------|
 *  Value  | PAYLOAD: the meaning depends on the Type
 *         |-------------------------------------------------|
 * 
 */
public interface MessageReader
{
	/**
	 * Returns the next message. ChannelMessageReader returns null until a whole message has
	 * arrived; the other readers return a full message or throw.
	 */
	public Message read() throws IOException;
}
