/*
 * Callbacks that SelectorRunnable calls for each ready operation of a key whose attachment
 * implements them; only accept may throw IOException.
 */
package com.cyvavia.media.util.nio.channels;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public interface SelectionKeyHandler
{
	public abstract void handleAccept(SelectionKey key) throws IOException;

	public abstract void handleConnect(SelectionKey key);

	public abstract void handleRead(SelectionKey key);

	public abstract void handleWrite(SelectionKey key);
}
