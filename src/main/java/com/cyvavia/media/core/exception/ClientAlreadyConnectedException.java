/*
 * Checked exception of kind CLIENT_ALREADY_CONNECTED with no extra data; built without a message,
 * getMessage() returns null.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class ClientAlreadyConnectedException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.CLIENT_ALREADY_CONNECTED;
	
    public ClientAlreadyConnectedException()
    {
        super(ERROR_TYPE);
    }
    
    public ClientAlreadyConnectedException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
