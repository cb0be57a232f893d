/*
 * Gathers optional thread settings and builds a StandardThreadFactory from them. The setters
 * chain, and the factory skips any setting left null.
 */
package com.cyvavia.media.util.thread;

public class ThreadFactoryBuilder
{
    protected Boolean daemon = null;
    protected String nameFormat = null;
    protected Integer priority = null;

    /**
     * Each call returns a new factory whose name counter starts at 0.
     */
    public StandardThreadFactory build()
    {
        StandardThreadFactory result = new StandardThreadFactory(daemon, nameFormat, priority);
        return (result);
    }

    public ThreadFactoryBuilder setDaemon(Boolean daemon)
    {
        this.daemon = daemon;
        return (this);
    }

    public ThreadFactoryBuilder setNameFormat(String nameFormat)
    {
        this.nameFormat = nameFormat;
        return (this);
    }

    public ThreadFactoryBuilder setPriority(Integer priority)
    {
        this.priority = priority;
        return (this);
    }
}
