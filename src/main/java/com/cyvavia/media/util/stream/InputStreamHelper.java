/*
 * Reads from a stream until a byte array is full or the stream ends, either through a static call
 * or through a wrapped stream.
 */
package com.cyvavia.media.util.stream;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamHelper
{
    public static final int EOF = -1;
    protected final InputStream inputStream;

    public InputStreamHelper(InputStream inputStream)
    {
        this.inputStream = inputStream;
    }

    public static int foo()
    {
        return (0);
    }

    /**
     * Returns buffer.length when the buffer is filled, or EOF (-1) when the stream ends first. For
     * a 10-byte buffer fed 4 bytes and then end of stream, it returns -1 with those 4 bytes
     * already written. A zero-length buffer returns 0.
     */
    public static int readFully(InputStream inputStream, byte[] buffer) throws IOException
    {
        int offset = 0;
        int count;
        while (((count = inputStream.read(buffer, offset, buffer.length - offset)) != EOF) && ((offset += count) < buffer.length))
        {
        }
        int result = (count == EOF) ? (count) : (offset);
        return (result);
    }

    public int readFully(byte[] buffer) throws IOException
    {
        return (readFully(inputStream, buffer));
    }
}
