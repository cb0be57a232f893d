/*
 * Factory methods mirroring ByteBuffer allocate, allocateDirect and both wrap forms, each setting
 * big-endian order on the new buffer before returning it.
 */
package com.cyvavia.media.util.nio;

public class BigEndianByteBuffer
{
	public static final java.nio.ByteOrder BYTEORDER = java.nio.ByteOrder.BIG_ENDIAN;

	public static java.nio.ByteBuffer allocate(int capacity)
	{
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(capacity);

		buffer.order(BYTEORDER);

		return buffer;
	}

	public static java.nio.ByteBuffer allocateDirect(int capacity)
	{
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocateDirect(capacity);

		buffer.order(BYTEORDER);

		return buffer;
	}

	public static java.nio.ByteBuffer wrap(byte[] array)
	{
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(array);

		buffer.order(BYTEORDER);

		return buffer;
	}

	/**
	 * The buffer shares the array: position starts at offset, limit at offset plus length, and
	 * capacity spans the whole array.
	 */
	public static java.nio.ByteBuffer wrap(byte[] array,int offset, int length)
	{
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(array,offset,length);

		buffer.order(BYTEORDER);

		return buffer;
	}
}
