/*
 * Drives a PseudoStreamDevice from its own thread. The thread first marks the device OPENED and
 * fires the open callbacks, and then, once per frame period, calls produceData whenever the device
 * is streaming. It sleeps for whatever is left of each period and, once interrupted, marks the
 * device CLOSED and fires the close callbacks.
 */
package com.cyvavia.media.core.streamdevice.pseudo;

import com.cyvavia.media.core.streamdevice.StreamDeviceHandler;
import com.cyvavia.media.core.streamdevice.StreamDeviceNotifier;
import com.cyvavia.media.core.streamdevice.StreamDeviceState;

class PseudoStreamDeviceRunnable implements Runnable
{
    protected final PseudoStreamDevice streamDevice;

    protected PseudoStreamDeviceRunnable(PseudoStreamDevice device)
    {
        this.streamDevice = device;
    }

    public static Thread newThread(PseudoStreamDevice device)
    {
        return newThread(device, PseudoStreamDeviceRunnable.class.getSimpleName());
    }

    public static Thread newThread(PseudoStreamDevice device, String name)
    {
        PseudoStreamDeviceRunnable runnable = new PseudoStreamDeviceRunnable(device);
        return new Thread(runnable, name);
    }

    @Override
    public void run()
    {
        final Thread thread = Thread.currentThread();

        final int mspf = streamDevice.calculateMillisecondsPerFrame();
        final StreamDeviceHandler handler = streamDevice.getHandler();
        final StreamDeviceNotifier notifier = streamDevice.getNotifier();

        // These calls run on the worker thread after start(), so a caller of open() may see the
        // device before it becomes OPENED.
        streamDevice.setState(StreamDeviceState.OPENED);
        handler.handleOpen();
        notifier.notifyOpen();

        while (!thread.isInterrupted())
        {
            try
            {
                // Sleeping only for what is left of the period keeps the pace steady. With mspf 33
                // and 5 ms spent producing, the thread sleeps 28 ms; if producing takes 40 ms, it
                // skips the sleep and the next frame starts at once.
                long start = System.currentTimeMillis();

                if (streamDevice.isStreaming())
                {
                    streamDevice.produceData();
                }

                // time spent to produce data
                long duration = System.currentTimeMillis() - start;

                // calculate how long to sleep
                long slice = mspf - duration;

                // time to sleep
                if (slice > 0) Thread.sleep(slice);
            }
            catch (InterruptedException x)
            {
                // Thread.sleep clears the interrupt flag when it throws, so setting the flag again
                // lets the while condition see it and end the loop.
                thread.interrupt();
            }
        }

        streamDevice.setState(StreamDeviceState.CLOSED);
        handler.handleClose();
        notifier.notifyClose();
    }
}
