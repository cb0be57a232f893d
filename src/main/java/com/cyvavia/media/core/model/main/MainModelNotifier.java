/*
 * Fans model events out to a set of observers. Each notify method wraps a loop over the observers
 * in a Runnable, hands it to PlatformRunner.runAwait together with a one-count latch, and returns
 * when that call returns. The task counts the latch down only after the loop has called every
 * observer, so anything waiting on it resumes once all observers have run for that event. The
 * runner and observer set are fixed at construction, while the model is passed in each call rather
 * than stored, so one notifier can serve different models of type T.
 */
package com.cyvavia.media.core.model.main;

import com.cyvavia.media.core.model.ModelUpdateType;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * U is bound to MainModelObserver<T>, so each observer receives the same model type the notifier
 * is called with.
 */
public abstract class MainModelNotifier<T extends MainModel, U extends MainModelObserver<T>> {

    protected final PlatformRunner platformRunner;

    /**
     * Held by reference, not copied, so later changes the caller makes to this set are seen by
     * later notifications.
     */
    protected final Set<U> observers;

    public MainModelNotifier(PlatformRunner platformRunner, Set<U> observers) {
        this.platformRunner = platformRunner;
        this.observers = observers;
    }

    /**
     * Pattern for every notify method below: a fresh latch per call, so two events never share a
     * count.
     */
    public void notifyException(T model, Exception exception) {
        CountDownLatch latch = new CountDownLatch(1);
        final Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                for (U observer : observers) {
                    observer.handleException(model, exception);
                }
                // Counted down after the loop, not before, so the latch opens only after the last
                // observer has returned.
                latch.countDown();
            }
        };
        // The task and its latch go to runAwait together; the task itself only counts the latch
        // down and never waits on it.
        platformRunner.runAwait(notifyTask, latch);
    }

    /**
     * Same pattern as notifyException; only the observer callback and the forwarded ids differ.
     */
    public void notifyUpdateArchive(T model, ModelUpdateType updateType, long archiveId) {
        CountDownLatch latch = new CountDownLatch(1);
        final Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                for (U observer : observers) {
                    observer.updateArchive(model, updateType, archiveId);
                }
                latch.countDown();
            }
        };
        platformRunner.runAwait(notifyTask, latch);
    }

    public void notifyUpdateGroup(T model, ModelUpdateType updateType, long groupId) {
        CountDownLatch latch = new CountDownLatch(1);
        final Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                for (U observer : observers) {
                    observer.updateGroup(model, updateType, groupId);
                }
                latch.countDown();
            }
        };
        platformRunner.runAwait(notifyTask, latch);
    }

    /**
     * Two-id events forward the group id first, the order the MainModel remove methods pass them.
     */
    public void notifyUpdateGroupArchive(T model, ModelUpdateType updateType, long groupId, long archiveId) {
        CountDownLatch latch = new CountDownLatch(1);
        final Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                for (U observer : observers) {
                    observer.updateGroupArchive(model, updateType, groupId, archiveId);
                }
                latch.countDown();
            }
        };
        platformRunner.runAwait(notifyTask, latch);
    }

    public void notifyUpdateGroupMember(T model, ModelUpdateType updateType, long groupId, long memberId) {
        CountDownLatch latch = new CountDownLatch(1);
        final Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                for (U observer : observers) {
                    observer.updateGroupMember(model, updateType, groupId, memberId);
                }
                latch.countDown();
            }
        };
        platformRunner.runAwait(notifyTask, latch);
    }

    public void notifyUpdateGroupStream(T model, ModelUpdateType updateType, long groupId, long streamId) {
        CountDownLatch latch = new CountDownLatch(1);
        final Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                for (U observer : observers) {
                    observer.updateGroupStream(model, updateType, groupId, streamId);
                }
                latch.countDown();
            }
        };
        platformRunner.runAwait(notifyTask, latch);
    }

    public void notifyUpdateStream(T model, ModelUpdateType updateType, long streamId) {
        CountDownLatch latch = new CountDownLatch(1);
        final Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                for (U observer : observers) {
                    observer.updateStream(model, updateType, streamId);
                }
                latch.countDown();
            }
        };
        platformRunner.runAwait(notifyTask, latch);
    }

    /**
     * Stream id precedes consumer id, matching MainModel.removeConsumerFromStream.
     */
    public void notifyUpdateStreamConsumer(T model, ModelUpdateType updateType, long streamId, long consumerId) {
        CountDownLatch latch = new CountDownLatch(1);
        final Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                for (U observer : observers) {
                    observer.updateStreamConsumer(model, updateType, streamId, consumerId);
                }
                latch.countDown();
            }
        };
        platformRunner.runAwait(notifyTask, latch);
    }

    public void notifyUpdateUser(T model, ModelUpdateType updateType, long userId) {
        CountDownLatch latch = new CountDownLatch(1);
        final Runnable notifyTask = new Runnable() {
            @Override
            public void run() {
                for (U observer : observers) {
                    observer.updateUser(model, updateType, userId);
                }
                latch.countDown();
            }
        };
        platformRunner.runAwait(notifyTask, latch);
    }



}
