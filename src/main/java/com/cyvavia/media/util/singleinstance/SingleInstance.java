/*
 * Lets a program find out whether another process already holds a lock on a named file, so that
 * only one copy of the program runs at a time. create opens the file in a directory (the system
 * temp directory by default), making it if needed, and tries for an exclusive lock without
 * waiting. If the lock is granted, it returns an instance that keeps the file, channel and lock
 * open; otherwise it returns null. Each instance registers a shutdown hook that releases the lock,
 * closes the file and deletes it when the JVM exits.
 */
package com.cyvavia.media.util.singleinstance;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SingleInstance
{
    private static final Logger logger = Logger.getLogger(SingleInstance.class.getName());

    /**
     * Runs when the JVM shuts down and undoes what create set up, in this order. If release or
     * close throws, the remaining steps are skipped and the failure is only logged.
     */
    protected final Thread shutdownHook = new Thread()
    {
        @Override
        public void run()
        {
            try
            {
                fileLock.release();
                randomAccessFile.close();
                file.delete();
            }
            catch (IOException | SecurityException e)
            {
                logger.log(Level.SEVERE, "Unable to remove lock file: " + file, e);
            }
        }
    };

    protected final File file;
    protected final FileLock fileLock;
    protected final String guid;
    protected final RandomAccessFile randomAccessFile;

    /**
     * The hook is registered here, so every successful create is tied to cleanup. The hook also
     * keeps this instance reachable, and with it the lock, until the JVM exits.
     */
    protected SingleInstance(String guid, File file, RandomAccessFile randomAccessFile, FileLock fileLock)
    {
        this.guid = guid;
        this.file = file;
        this.randomAccessFile = randomAccessFile;
        this.fileLock = fileLock;

        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    public static SingleInstance create(String guid) throws IOException
    {
        return (create(System.getProperty("java.io.tmpdir"), guid));
    }

    /**
     * Opening the file in "rw" mode creates it even when the lock is then refused. The result is
     * null when another process holds the lock.
     */
    public static SingleInstance create(String path, String guid) throws IOException
    {
        SingleInstance result = null;
        File file = new File(path, guid);
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
        FileLock fileLock;
        try
        {
            // tryLock returns null instead of waiting when another process holds the lock. A lock
            // already held in this same JVM makes it throw OverlappingFileLockException instead.
            fileLock = randomAccessFile.getChannel().tryLock();
        }
        catch (IOException | RuntimeException e)
        {
            // Closes the file before rethrowing, so a failed attempt leaves no open handle.
            randomAccessFile.close();
            throw e;
        }
        if (fileLock != null)
        {
            result = new SingleInstance(guid, file, randomAccessFile, fileLock);
        }
        else
        {
            // No lock was granted, so the handle is closed and the caller gets null.
            randomAccessFile.close();
        }
        return (result);
    }

    /**
     * Returns true only when this call gains the lock, and the lock is then kept until exit. A
     * second call in the same JVM hits OverlappingFileLockException, which is logged, so it
     * returns false.
     */
    public static Boolean isFirstInstance(String guid)
    {
        Boolean result = false;
        try
        {
            SingleInstance singleInstance = SingleInstance.create(guid);
            if (singleInstance != null)
            {
                result = true;
            }
        }
        catch (IOException | OverlappingFileLockException e)
        {
            logger.log(Level.SEVERE, null, e);
        }
        return (result);
    }

    public static boolean isNotFirstInstance(String guid)
    {
        return (!SingleInstance.isFirstInstance(guid));
    }

    public File getFile()
    {
        return (file);
    }

    public String getGuid()
    {
        return (guid);
    }

}
