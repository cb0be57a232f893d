/*
 * Declares one operation, writing a Message, which may throw IOException.
 */
package com.cyvavia.media.core.message.writer;

import com.cyvavia.media.core.message.Message;

import java.io.IOException;

public interface MessageWriter
{
    public void write(Message message) throws IOException;
}
