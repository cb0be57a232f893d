/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.net;

import java.nio.BufferUnderflowException;

/**
 * Reader and writer over a byte array with Mumble's variable-length integer coding.
 * Reading past the end throws BufferUnderflowException.
 */
public class PacketBuffer {

    private final byte[] buffer;
    private final int capacity;
    private int offset;

    public PacketBuffer(byte[] data, int length) {
        this.buffer = data;
        this.capacity = length;
    }

    public int size() { return offset; }
    public int capacity() { return capacity; }
    public int left() { return capacity - offset; }
    public byte[] getBuffer() { return buffer; }

    public void skip(int count) {
        if (count < 0 || offset + count > capacity) throw new BufferUnderflowException();
        offset += count;
    }

    public int next() {
        if (offset >= capacity) throw new BufferUnderflowException();
        return buffer[offset++] & 0xFF;
    }

    public void append(long v) {
        if (offset >= capacity) throw new BufferUnderflowException();
        buffer[offset++] = (byte) v;
    }

    public long readLong() {
        long i = next();
        if ((i & 0x80) == 0x00) {
            return i & 0x7F;
        } else if ((i & 0xC0) == 0x80) {
            return (i & 0x3F) << 8 | next();
        } else if ((i & 0xF0) == 0xF0) {
            switch ((int) i & 0xFC) {
                case 0xF0:
                    return (long) next() << 24 | next() << 16 | next() << 8 | next();
                case 0xF4:
                    return (long) next() << 56 | (long) next() << 48 | (long) next() << 40 | (long) next() << 32
                            | (long) next() << 24 | next() << 16 | next() << 8 | next();
                case 0xF8:
                    return ~readLong();
                case 0xFC:
                    return ~(i & 0x03);
                default:
                    throw new BufferUnderflowException();
            }
        } else if ((i & 0xF0) == 0xE0) {
            return (i & 0x0F) << 24 | next() << 16 | next() << 8 | next();
        } else {
            return (i & 0x1F) << 16 | next() << 8 | next();
        }
    }

    public void writeLong(long value) {
        long i = value;
        if ((i & 0x8000000000000000L) != 0 && (~i < 0x100000000L)) {
            i = ~i;
            if (i <= 0x3) {
                append(0xFC | i);
                return;
            }
            append(0xF8);
        }
        if (i < 0x80) {
            append(i);
        } else if (i < 0x4000) {
            append((i >> 8) | 0x80);
            append(i & 0xFF);
        } else if (i < 0x200000) {
            append((i >> 16) | 0xC0);
            append((i >> 8) & 0xFF);
            append(i & 0xFF);
        } else if (i < 0x10000000) {
            append((i >> 24) | 0xE0);
            append((i >> 16) & 0xFF);
            append((i >> 8) & 0xFF);
            append(i & 0xFF);
        } else if (i < 0x100000000L) {
            append(0xF0);
            append((i >> 24) & 0xFF);
            append((i >> 16) & 0xFF);
            append((i >> 8) & 0xFF);
            append(i & 0xFF);
        } else {
            append(0xF4);
            for (int shift = 56; shift >= 0; shift -= 8) append((i >> shift) & 0xFF);
        }
    }

    public void rewind() { offset = 0; }
}
