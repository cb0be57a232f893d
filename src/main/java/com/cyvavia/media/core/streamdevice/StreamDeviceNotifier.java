package com.cyvavia.media.core.streamdevice;

import com.cyvavia.media.core.message.data.stream.StreamData;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Each notify method wraps one pass over the listener set in a task and hands it to the
 * PlatformRunner together with a latch of one count.
 */
public class StreamDeviceNotifier {
    /**
     * Null until setListeners is called; a notify task run before then throws
     * NullPointerException. StreamDevice's constructor sets it to the device's own set.
     */
    protected Set<StreamDeviceListener> listeners = null;
    protected final PlatformRunner platformRunner;

    public StreamDeviceNotifier(PlatformRunner platformRunner) {
        this.platformRunner = platformRunner;
    }

    /**
     * Notifies all listeners the stream device closed.
     */
    public void notifyClose() {
        // One count, released only after every listener has returned from onClose.
        final CountDownLatch latch = new CountDownLatch(1);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // With the device's copy-on-write set this loop walks a snapshot, calling
                // listeners in the order they were added.
                for (StreamDeviceListener listener : listeners) {
                    listener.onClose();
                }

                // Reached only if no listener throws; an exception from a listener leaves the
                // latch at one.
                latch.countDown();
            }
        };

        platformRunner.runAwait(task, latch);
    }

    /**
     * Notifies all listeners the stream device encountered exception on closing.
     *
     * @param exception Exception received while closing the stream device.
     */
    public void notifyClose(final Exception exception) {
        // Same pattern as notifyClose(), with the same exception object passed to every listener.
        final CountDownLatch latch = new CountDownLatch(1);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamDeviceListener listener : listeners) {
                    listener.onClose(exception);
                }

                latch.countDown();
            }
        };

        platformRunner.runAwait(task, latch);
    }

    /**
     * Notifies all listeners data is available from the stream device.
     *
     * @param streamData The data received.
     */
    public void notifyData(final StreamData streamData) {
        // Same latch pattern; every listener receives the same StreamData reference, in the order
        // listeners were added.
        final CountDownLatch latch = new CountDownLatch(1);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamDeviceListener listener : listeners) {
                    listener.onData(streamData);
                }

                latch.countDown();
            }
        };

        platformRunner.runAwait(task, latch);
    }

    /**
     * Notifies all listeners the stream device encountered exception while receiving data.
     *
     * @param exception Exception received while receiving data.
     */
    public void notifyData(final Exception exception) {
        final CountDownLatch latch = new CountDownLatch(1);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamDeviceListener listener : listeners) {
                    listener.onData(exception);
                }

                latch.countDown();
            }
        };

        platformRunner.runAwait(task, latch);
    }

    /**
     * Notifies all listeners data from the stream device reached its end.
     */
    public void notifyDataEof() {
        final CountDownLatch latch = new CountDownLatch(1);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamDeviceListener listener : listeners) {
                    listener.onDataEof();
                }

                latch.countDown();
            }
        };

        platformRunner.runAwait(task, latch);
    }

    /**
     * Notifies all listeners the stream device opened.
     */
    public void notifyOpen() {
        // Same pattern as notifyClose(): one task, one latch count, counted down after the last
        // listener returns.
        final CountDownLatch latch = new CountDownLatch(1);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamDeviceListener listener : listeners) {
                    listener.onOpen();
                }

                latch.countDown();
            }
        };

        platformRunner.runAwait(task, latch);
    }

    /**
     * Notifies all listeners the stream device encountered exception on opening.
     *
     * @param exception Exception received while opening the stream device.
     */
    public void notifyOpen(final Exception exception) {
        final CountDownLatch latch = new CountDownLatch(1);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamDeviceListener listener : listeners) {
                    listener.onOpen(exception);
                }

                latch.countDown();
            }
        };

        platformRunner.runAwait(task, latch);
    }

    /**
     * Notifies all listeners the stream device paused.
     */
    public void notifyPause() {
        final CountDownLatch latch = new CountDownLatch(1);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamDeviceListener listener : listeners) {
                    listener.onPause();
                }

                latch.countDown();
            }
        };

        platformRunner.runAwait(task, latch);
    }

    /**
     * Notifies all listeners the stream device encountered exception on pausing.
     *
     * @param exception Exception received while pausing the stream device.
     */
    public void notifyPause(final Exception exception) {
        final CountDownLatch latch = new CountDownLatch(1);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamDeviceListener listener : listeners) {
                    listener.onPause(exception);
                }

                latch.countDown();
            }
        };

        platformRunner.runAwait(task, latch);
    }

    /**
     * Notifies all listeners the stream device started streaming media.
     */
    public void notifyStream() {
        final CountDownLatch latch = new CountDownLatch(1);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamDeviceListener listener : listeners) {
                    listener.onStream();
                }

                latch.countDown();
            }
        };

        platformRunner.runAwait(task, latch);
    }

    /**
     * Notifies all listeners the stream device encountered exception on starting stream of media.
     *
     * @param exception Exception received while starting the media stream.
     */
    public void notifyStream(final Exception exception) {
        final CountDownLatch latch = new CountDownLatch(1);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamDeviceListener listener : listeners) {
                    listener.onStream(exception);
                }

                latch.countDown();
            }
        };

        platformRunner.runAwait(task, latch);
    }

    /**
     * Stores the set by reference, not a copy, so later adds and removes on it are seen by the
     * next notification.
     */
    public void setListeners(Set<StreamDeviceListener> listeners) {
        this.listeners = listeners;
    }
}
