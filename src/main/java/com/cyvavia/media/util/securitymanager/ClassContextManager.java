/*
 * Makes SecurityManager's protected class-context lookup public through one shared instance,
 * returning the current call stack's classes.
 */
package com.cyvavia.media.util.securitymanager;

public class ClassContextManager extends SecurityManager
{
    public static final ClassContextManager INSTANCE = new ClassContextManager();
    @Override
    public Class[] getClassContext()
    {
        return super.getClassContext();
    }
}
