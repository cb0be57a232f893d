/*
 * Unchecked tree error that carries only the message it is given.
 */
package com.lornevex.android.widget;

public class TreeException extends RuntimeException
{

    public TreeException(String message)
    {
        super(message);
    }
}
