/*
 * Base for running tasks on a platform thread; the default runLater just runs the task at once on
 * the calling thread.
 */
package com.cyvavia.media.util.platform;

import java.util.concurrent.CountDownLatch;

public abstract class PlatformRunner {

	public final static long TIMEOUT = 120L;

	public abstract void runAwait( final Runnable runnable, final CountDownLatch latch );

	public void runLater( final Runnable runnable ) {
		runnable.run();
	}

}
