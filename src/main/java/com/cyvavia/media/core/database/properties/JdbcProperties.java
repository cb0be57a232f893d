/*
 * A Properties map with typed setters that write the JDBC connection keys "user" and "password";
 * each setter returns the value previously stored under that key, or null.
 */
package com.cyvavia.media.core.database.properties;

import java.util.Properties;

public class JdbcProperties extends Properties 
{
    public static class Key
    {
        public final static String PASSWORD = "password";
        public final static String USER = "user";
    }
    
    protected Object setKey(String key, String value)
    {
        return setProperty(key, value);
    }
    
    public Object setPassword(String password)
    {
        return setKey(Key.PASSWORD, password);
    }
    
    public Object setUser(String user)
    {
        return setKey(Key.USER, user);
    }
}
