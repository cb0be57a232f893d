/*
 * Wraps a ByteBuffer so values can be read and written as unsigned numbers. Each getter widens to
 * the next larger Java type and masks off sign extension, and each putter masks its argument to
 * the field width before narrowing. Position, limit, mark and byte-order calls are forwarded and
 * return this for chaining, so relative and absolute accesses share the wrapped buffer's state.
 */
package com.cyvavia.media.util.recyclebin;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An unsigned version of java.nio.ByteBuffer.
 * 
 * @see java.nio.ByteBuffer
 * 
 */
public class UnsignedByteBuffer {

	/**
	 * The ByteBuffer that handles all of the methods.
	 * 
	 * @see java.nio.ByteBuffer
	 */
	protected final ByteBuffer byteBuffer;

	/**
	 * Creates an UnsignedByteBuffer to wrap an existing ByteBuffer.
	 */
	public UnsignedByteBuffer( final ByteBuffer byteBuffer ) {
		// The buffer is stored as given, so position and content changes made through either
		// object show in both.
		this.byteBuffer = byteBuffer;
	}

	/**
	 * Creates an UnsignedByteBuffer, allocating a new internal ByteBuffer.
	 */
	public static UnsignedByteBuffer allocate( final int capacity ) {
		final ByteBuffer byteBuffer = ByteBuffer.allocate( capacity );
		return new UnsignedByteBuffer( byteBuffer );
	}

	/**
	 * Creates an UnsignedByteBuffer, allocating a new direct internal ByteBuffer.
	 */
	public static UnsignedByteBuffer allocateDirect( final int capacity ) {
		final ByteBuffer byteBuffer = ByteBuffer.allocateDirect( capacity );
		return new UnsignedByteBuffer( byteBuffer );
	}

	/**
	 * Creates an UnsignedByteBuffer, wrapping an array in a new internal ByteBuffer.
	 */
	public static UnsignedByteBuffer wrap( final byte[] array ) {
		final ByteBuffer byteBuffer = ByteBuffer.wrap( array );
		return new UnsignedByteBuffer( byteBuffer );
	}

	public byte[] array() {
		return byteBuffer.array();
	}

	public int arrayOffset() {
		return byteBuffer.arrayOffset();
	}

	public int capacity() {
		return byteBuffer.capacity();
	}

	/**
	 * Buffer methods are called through a Buffer cast so they bind to Buffer's own signatures
	 * rather than ByteBuffer's covariant overrides, which some runtimes lack.
	 */
	public UnsignedByteBuffer clear() {
		((Buffer) byteBuffer).clear();
		return this;
	}

	public UnsignedByteBuffer flip() {
		((Buffer) byteBuffer).flip();
		return this;
	}

	public UnsignedByteBuffer get( final byte[] dest ) {
		byteBuffer.get( dest );
		return this;
	}

	/**
	 * A stored byte 0xFF reads as -1; masking with 0xFF gives 255, so results range from 0 to 255.
	 */
	public short getUnsignedByte() {
		return (short) (byteBuffer.get() & 0xFF);
	}

	public short getUnsignedByte( final int index ) {
		return (short) (byteBuffer.get( index ) & 0xFF);
	}

	/**
	 * An int of -1 masked with the long 0xFFFFFFFFL gives 4294967295. The L suffix matters,
	 * because an int mask would keep the sign.
	 */
	public long getUnsignedInt() {
		return byteBuffer.getInt() & 0xFFFFFFFFL;
	}

	public long getUnsignedInt( final int index ) {
		return byteBuffer.getInt( index ) & 0xFFFFFFFFL;
	}

	public int getUnsignedShort() {
		return byteBuffer.getShort() & 0xFFFF;
	}

	public int getUnsignedShort( final int index ) {
		return byteBuffer.getShort( index ) & 0xFFFF;
	}

	public boolean hasArray() {
		return byteBuffer.hasArray();
	}

	public boolean hasRemaining() {
		return byteBuffer.hasRemaining();
	}

	public boolean isDirect() {
		return byteBuffer.isDirect();
	}

	public boolean isReadOnly() {
		return byteBuffer.isReadOnly();
	}

	public int limit() {
		return byteBuffer.limit();
	}

	public UnsignedByteBuffer limit( final int newLimit ) {
		((Buffer) byteBuffer).limit( newLimit );
		return this;
	}

	public UnsignedByteBuffer mark() {
		((Buffer) byteBuffer).mark();
		return this;
	}

	public UnsignedByteBuffer order( final ByteOrder bo ) {
		byteBuffer.order( bo );
		return this;
	}

	public ByteOrder order() {
		return byteBuffer.order();
	}

	public int position() {
		return byteBuffer.position();
	}

	public UnsignedByteBuffer position( final int newPosition ) {
		((Buffer) byteBuffer).position( newPosition );
		return this;
	}

	/**
	 * Only the low 8 bits are stored: 300 & 0xFF is 44, so out-of-range values wrap instead of
	 * failing.
	 */
	public void putUnsignedByte( final int value ) {
		byteBuffer.put( (byte) (value & 0xFF) );
	}

	public void putUnsignedByte( final int index, final int value ) {
		byteBuffer.put( index, (byte) (value & 0xFF) );
	}

	/**
	 * Keeps the low 32 bits; 4294967295 is written as int -1 with all four bytes 0xFF and reads
	 * back unchanged through getUnsignedInt.
	 */
	public void putUnsignedInt( final int index, final long value ) {
		byteBuffer.putInt( index, (int) (value & 0xFFFFFFFFL) );
	}

	public void putUnsignedInt( final long value ) {
		byteBuffer.putInt( (int) (value & 0xFFFFFFFFL) );
	}

	/**
	 * For 70000 the mask leaves 4464, so values above 65535 wrap without an error.
	 */
	public void putUnsignedShort( final int value ) {
		byteBuffer.putShort( (short) (value & 0xFFFF) );
	}

	public void putUnsignedShort( final int index, final int value ) {
		byteBuffer.putShort( index, (short) (value & 0xFFFF) );
	}

	public int remaining() {
		return byteBuffer.remaining();
	}

	public UnsignedByteBuffer reset() {
		((Buffer) byteBuffer).reset();
		return this;
	}

	public UnsignedByteBuffer rewind() {
		((Buffer) byteBuffer).rewind();
		return this;
	}

}
