package com.cyvavia.media.util.recyclebin.exception;

import com.cyvavia.media.util.platform.PlatformRunner;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Hands an exception to every listener in the set through the PlatformRunner and waits until all
 * have been called.
 */
public class ExceptionNotifier<T extends ExceptionListener> {

	/**
	 * The platform runner
	 */
	protected final PlatformRunner platformRunner;
	
	/**
	 * The set of listeners
	 */
	protected final Set<T> listeners;
	
	/**
	 * Initialize this ExceptionNotifier with the specified PlatformRunner and a Set of T's
	 * 
	 * @param platformRunner a PlatformRunner
	 * @param listeners a Set implementation containing the listeners to notify
	 */
	public ExceptionNotifier(PlatformRunner platformRunner, Set<T> listeners) {
		this.platformRunner = platformRunner;
		// The set is held, not copied, so later changes to it change who is notified.
		this.listeners = listeners;
	}
	
	/**
	 * Notify all listeners of the specified Exception using this ExceptionNotifier's PlatformRunner
	 * 
	 * @param exception the Exception to notify
	 */
	public void notifyException(final Exception exception) {
		
		/* Create a new CountDownLatch which is counted down once this notification is complete */
		final CountDownLatch latch = new CountDownLatch(1);

		/* Create a new notifier which dispatches the specified Exception to all listeners */
		Runnable notifier = new Runnable() {
			@Override
			public void run() {
				// Listeners are called in the set's iteration order. With an empty set the latch
				// counts down at once.
				for (T listener : listeners) {
					listener.onException(exception);
				}
				// Counted down only after every listener has returned, so runAwait can block until
				// the dispatch is done.
				latch.countDown();
			}
		};
		
		/* Run the notifier using the platform runner */
		platformRunner.runAwait(notifier, latch);
	}

}
