/*
 * Checked exception of kind CLIENT_KEEP_ALIVE with no extra data; built without a message,
 * getMessage() returns null.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class ClientKeepAliveException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.CLIENT_KEEP_ALIVE;
    
    public ClientKeepAliveException()
    {
        super(ERROR_TYPE);
    }
    
    public ClientKeepAliveException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
