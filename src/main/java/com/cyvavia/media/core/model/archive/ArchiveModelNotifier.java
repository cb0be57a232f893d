package com.cyvavia.media.core.model.archive;

import com.cyvavia.media.core.model.ModelUpdateType;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Notifies all observers of the ArchiveModel when events occur
 */
public class ArchiveModelNotifier
{
    /**
     * observers is the model's own live set, so observers added after construction are notified
     * too.
     */
    protected final PlatformRunner platformRunner;
    protected final Set<ArchiveModelObserver> observers;

    public ArchiveModelNotifier(PlatformRunner platformRunner,
                                Set<ArchiveModelObserver> observers)
    {
        this.platformRunner = platformRunner;
        this.observers = observers;
    }

    /**
     * Notify all observers of an exception
     *
     * @param model the model reporting the exception
     * @param exception the exception
     */
    public void notifyException(final ArchiveModel model, final Exception exception)
    {
        // The latch is released only after every observer has been called. runAwait receives it so
        // the runner can wait for that.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // An observer that throws ends the loop before countDown(); the runner then
                // releases the latch.
                for (ArchiveModelObserver observer : observers)
                {
                    observer.handleException(model, exception);
                }
                countDownLatch.countDown();
            }
        };
        // Whether the task runs and on which thread depends on the PlatformRunner; the helper's
        // stub never runs it.
        platformRunner.runAwait(runnable, countDownLatch);
    }

    /**
     * Notify all observers of a sample update
     *
     * @param model the model reporting the update
     * @param updateType the type of update
     * @param archiveId the archive Id of the archive reporting the update
     */
    public void notifySampleUpdate(final ArchiveModel model,
                                   final ModelUpdateType updateType,
                                   final long archiveId)
    {
        // Uses the same latch pattern as notifyException, with each observer's updateSample in
        // place of handleException.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                for (ArchiveModelObserver observer : observers)
                {
                    observer.updateSample(model, updateType, archiveId);
                }
                countDownLatch.countDown();
            }
        };
        platformRunner.runAwait(runnable, countDownLatch);
    }

    /**
     * Notify all observers of an update
     *
     * @param model the model reporting the update
     * @param updateType the type of update
     * @param archiveId the archive Id of the archive reporting the update
     */
    public void notifyUpdateArchive(final ArchiveModel model,
                                    final ModelUpdateType updateType,
                                    final long archiveId)
    {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                for (ArchiveModelObserver observer : observers)
                {
                    observer.updateArchive(model, updateType, archiveId);
                }
                countDownLatch.countDown();
            }
        };
        platformRunner.runAwait(runnable, countDownLatch);
    }
}
