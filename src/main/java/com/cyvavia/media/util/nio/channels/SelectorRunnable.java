/*
 * Runs one selector loop, dispatching each ready key to the SelectionKeyHandler attached when its
 * channel was registered. Other threads change registrations or interest sets through the wakeup
 * methods, which hold wakeupLock while waking the selector. After each select pass the loop
 * briefly takes the same lock, so it does not call select again until the pending change is done.
 * The loop ends on interruption, on an IOException from select or on a closed selector, and then
 * closes the selector.
 */
package com.cyvavia.media.util.nio.channels;

import com.cyvavia.media.util.concurrent.thread.UncaughtException;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectorRunnable implements Runnable
{
	private static final Logger logger = Logger.getLogger(SelectorRunnable.class.getName());
	/**
	 * @see #blockWakeup()
	 * @see #wakeupInterestOps(java.nio.channels.SelectableChannel, int)
	 * @see #wakeupRegister(java.nio.channels.SelectableChannel, int,
	 *      SelectionKeyHandler)
	 */
	protected final Object wakeupLock = new Object();
	/**
	 * @see Selector
	 */
	protected final Selector selector;

	public SelectorRunnable(Selector selector)
	{
		this.selector = selector;
	}

	public static SelectorRunnable open() throws IOException
	{
		Selector selector = Selector.open();

		return new SelectorRunnable(selector);
	}

	/**
	 * Waits until any thread holding {@link #wakeupLock} has released it.
	 */
	protected void blockWakeup()
	{
		synchronized (wakeupLock) {
		}
	}

	public void close() throws IOException
	{
		selector.close();
	}

	public SelectionKey keyFor(SelectableChannel channel)
	{
		return channel.keyFor(selector);
	}

	public Thread newThread()
	{
		return newThread(SelectorRunnable.class.getSimpleName());
	}

	public Thread newThread(String threadName)
	{
		// Returns the thread unstarted; startNewThread also starts it.
		return new Thread(this,threadName);
	}

	@Override
	public void run()
	{
		logger.finer("ENTRY");

		// Sets the default handler for every thread in the JVM, not only this loop's thread.
		Thread.setDefaultUncaughtExceptionHandler(UncaughtException.HANDLER);

		for (Thread thisThread = Thread.currentThread(); !thisThread.isInterrupted();) {
			try {
				select();
				// Waiting here lets a thread inside wakeupRegister or wakeupInterestOps finish its
				// change before select runs again.
				blockWakeup();
			}
			catch (ConnectException e) {
				// ConnectException is caught before the general IOException clause, so it is only
				// logged and the loop keeps running.
				logger.log(Level.SEVERE,"",e);
			} catch (IOException | ClosedSelectorException e) {
				// stop the loop once the selector fails or is closed
				thisThread.interrupt();
			}
		}

		try {
			close();
		}
		catch (IOException e) {
			logger.log(Level.SEVERE,null,e);
		}
		logger.finer("EXIT");
	}

	public void select() throws IOException
	{
		selector.select();

		Set<SelectionKey> selectedKeys = selector.selectedKeys();

		for (SelectionKey selectedKey : selectedKeys)
		{
			try {
			// Validity is rechecked before each test because an earlier handler in this pass may
			// have cancelled the key; for a key ready for both, write is dispatched before read.
			if (selectedKey.isValid() && selectedKey.isAcceptable())
			{
				((SelectionKeyHandler)selectedKey.attachment()).handleAccept(selectedKey);
			}

			if (selectedKey.isValid() && selectedKey.isConnectable())
			{
				((SelectionKeyHandler)selectedKey.attachment()).handleConnect(selectedKey);
			}

			if (selectedKey.isValid() && selectedKey.isWritable())
			{
				((SelectionKeyHandler)selectedKey.attachment()).handleWrite(selectedKey);
			}

			if (selectedKey.isValid() && selectedKey.isReadable())
			{
				((SelectionKeyHandler)selectedKey.attachment()).handleRead(selectedKey);
			}
			} catch (IOException e) {
				// a failing handler affects only its own key; the other keys are still dispatched
				logger.log(Level.SEVERE,"",e);
			}
		}

		// The selector never removes keys from the selected set itself, so without clearing they
		// would be dispatched again on the next pass.
		selectedKeys.clear();
	}

	public Thread startNewThread()
	{
		return startNewThread(SelectorRunnable.class.getSimpleName());
	}

	public Thread startNewThread(String threadName)
	{
		Thread thread = new Thread(this,threadName);
		thread.start();
		return thread;
	}

	public Selector wakeup()
	{
		return selector.wakeup();
	}

	public SelectionKey wakeupInterestOps(SelectableChannel channel, int newInterestOps)
	{
		synchronized (wakeupLock) {
			// Waking makes a blocked select return, and the held lock keeps the loop in
			// blockWakeup until the interest set is applied; an unregistered channel gives null
			// and nothing changes.
			selector.wakeup();

			SelectionKey key = channel.keyFor(selector);

			if (key != null) {
				key.interestOps(newInterestOps);
			}

			return key;
		}
	}

	public SelectionKey wakeupRegister(SelectableChannel channel, int operations, SelectionKeyHandler attachment)
			throws ClosedChannelException
	{
		synchronized (wakeupLock) {
			selector.wakeup();

			// The handler becomes the key's attachment, which select casts to SelectionKeyHandler
			// for every dispatch.
			return channel.register(selector, operations, attachment);
		}
	}
}
