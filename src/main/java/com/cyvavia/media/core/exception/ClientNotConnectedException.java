/*
 * Checked exception of kind CLIENT_NOT_CONNECTED with no extra data; built without a message,
 * getMessage() returns null.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class ClientNotConnectedException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.CLIENT_NOT_CONNECTED;
    
    public ClientNotConnectedException()
    {
        super(ERROR_TYPE);
    }
    
    public ClientNotConnectedException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
