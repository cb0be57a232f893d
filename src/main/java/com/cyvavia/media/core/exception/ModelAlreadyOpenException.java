/*
 * Checked exception of kind MODEL_ALREADY_OPEN with no extra data; built without a message,
 * getMessage() returns null.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class ModelAlreadyOpenException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.MODEL_ALREADY_OPEN;
    
    public ModelAlreadyOpenException()
    {
        super(ERROR_TYPE);
    }

    public ModelAlreadyOpenException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
