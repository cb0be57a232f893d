/*
 * Creates threads for executors and applies optional daemon status, a numbered name and a
 * priority. Any setting left null leaves the default the new thread inherits.
 */
package com.cyvavia.media.util.thread;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class StandardThreadFactory implements ThreadFactory
{
    // Per-instance counter, so the thread names of each factory start at 0.
    protected AtomicLong atomicCount = new AtomicLong(0);
    protected final Boolean daemon;
    protected final String nameFormat;
    protected Integer priority;

    public StandardThreadFactory(Boolean daemon, String nameFormat, Integer priority)
    {
        this.daemon = daemon;
        this.nameFormat = nameFormat;
        this.priority = priority;
    }

    /**
     * Counts the names handed out. This equals the number of threads created only while a name
     * format is set.
     */
    public Long getCount()
    {
        return (atomicCount.get());
    }

    /**
     * Unboxes daemon, so it throws NullPointerException when daemon was left null.
     */
    public boolean getDaemon()
    {
        return (daemon);
    }

    public String getNameFormat()
    {
        return (nameFormat);
    }

    public Integer getPriority()
    {
        return (priority);
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        Thread result = new Thread(runnable);
        if (daemon != null)
        {
            result.setDaemon(daemon);
        }
        if (nameFormat != null)
        {
            // The counter advances only when a thread is named: with the format "worker-%d", the
            // first two threads are named worker-0 and worker-1. Locale.ROOT keeps the digits
            // ASCII whatever the default locale.
            result.setName(String.format(Locale.ROOT, nameFormat, atomicCount.getAndIncrement()));
        }
        if (priority != null)
        {
            result.setPriority(priority);
        }
        return (result);
    }
}
