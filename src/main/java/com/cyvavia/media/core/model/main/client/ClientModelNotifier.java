package com.cyvavia.media.core.model.main.client;

import com.cyvavia.media.core.model.ModelUpdateType;
import com.cyvavia.media.core.model.main.MainModelNotifier;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Adds notification updates to the base notifier, using the platform runner and observer set
 * passed in.
 */
public class ClientModelNotifier extends
        MainModelNotifier<ClientModel, ClientModelObserver> {

    public ClientModelNotifier(final PlatformRunner platformRunner,
            final Set<ClientModelObserver> observers) {
        super(platformRunner, observers);
    }

    public void notifyUpdateNotification(final ClientModel model,
            final ModelUpdateType updateType, final long notificationId) {
        // runAwait receives a latch that is counted down only after every observer has been
        // called. An observer that throws skips the remaining observers and this countDown; the
        // runner then counts the latch down.
        final CountDownLatch latch = new CountDownLatch(1);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (final ClientModelObserver observer : observers) {
                    observer.updateNotification(model, updateType,
                            notificationId);
                }
                latch.countDown();
            }
        };
        platformRunner.runAwait(runnable, latch);
    }
}
