/*
 * Checked exception of kind USER_ALREADY_EXISTS with an optional message; neither constructor
 * takes a user id.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class UserAlreadyExistsException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.USER_ALREADY_EXISTS;
    
    protected final long userId;
    
    public UserAlreadyExistsException()
    {
        super(ERROR_TYPE);
        // Both constructors store -1 in userId, and getUserId returns -1 directly, so callers read
        // -1 for every instance.
        this.userId = -1l;
    }
    
    public UserAlreadyExistsException(final String message)
    {
        super(ERROR_TYPE, message);
        this.userId = -1l;
    }
    
    public long getUserId() 
    {
        return -1l;
    }
}
