package com.cyvavia.media.core.database.properties;

import java.util.Properties;

public class SqliteProperties extends JdbcProperties 
{
    public enum JournalMode
    {
        DELETE, 
        TRUNCATE, 
        PERSIST,
        MEMORY, 
        WAL, 
        OFF;
    }
    
    public enum LockingMode
    {
        NORMAL,
        EXCLUSIVE;
    }
    
    public enum Synchronous
    {
        OFF,
        NORMAL,
        FULL;
    }
    
    public static class Pragma
    {
        public static final String CACHE_SIZE = "cache_size";
        public static final String CACHE_SPILL = "cache_spill";
        public static final String DEFAULT_CACHE_SIZE = "default_cache_size";
        public static final String JOURNAL_MODE = "journal_mode";
        public static final String LOCKING_MODE = "locking_mode";
        public static final String PASSWORD = "password";
        public static final String SYNCHRONOUS = "synchronous";
    }
    
    /**
     * Returns the preset typed as plain Properties, holding only journal_mode=OFF and
     * synchronous=OFF, with no user or password set.
     */
    public static Properties newArchiveProperties()
    {  
        final SqliteProperties properties = new SqliteProperties();        
        properties.setJournalMode(JournalMode.OFF);
        properties.setSynchronous(Synchronous.OFF);
        
        return properties;
    }
    
    public Object setCacheSize(int cacheSize)
    {
        return setPragma(Pragma.CACHE_SIZE, cacheSize);
    }
    
    public Object setDefaultCacheSize(int defaultCacheSize)
    {
        return setPragma(Pragma.DEFAULT_CACHE_SIZE, defaultCacheSize);
    }
    
    public Object setJournalMode(JournalMode journalMode)
    {
        // Stores the constant's name, so JournalMode.WAL becomes "WAL"; a null argument throws
        // NullPointerException here.
        return setPragma(Pragma.JOURNAL_MODE, journalMode.name());
    }
    
    public Object setLockingMode(LockingMode lockingMode)
    {
        return setPragma(Pragma.LOCKING_MODE, lockingMode.name());
    }
    
    /**
     * Converts with Integer.toString, so setCacheSize(-2000) stores the string "-2000" under
     * cache_size; negative numbers pass through unchanged.
     */
    protected Object setPragma(String key, int value)
    {
        return setProperty(key, Integer.toString(value));
    }
    
    protected Object setPragma(String key, String value)
    {
        return setProperty(key, value);
    }
    
    public Object setSynchronous(Synchronous synchronous)
    {
        return setPragma(Pragma.SYNCHRONOUS, synchronous.name());
    }
}
