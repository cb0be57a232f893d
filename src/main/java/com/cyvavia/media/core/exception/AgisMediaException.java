/*
 * Checked exception base type in which every instance carries an ErrorType fixed at construction;
 * subclasses pass their own kind up through either constructor.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class AgisMediaException extends Exception
{
    protected final ErrorType errorType;
    
    public AgisMediaException(final ErrorType errorType)
    {
        this.errorType = errorType;
    }
    
    public AgisMediaException(final ErrorType errorType, final String message)
    {
        super(message);
        this.errorType = errorType;
    }
    
    public ErrorType getErrorType()
    {
        return errorType;
    }
}
