/*
 * Checked exception of kind USER_ALREADY_LOGGED_IN; its ERROR_TYPE constant is protected, so
 * subclasses and package code can read it.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class UserAlreadyLoggedInException extends AgisMediaException
{
    protected static final ErrorType ERROR_TYPE = ErrorType.USER_ALREADY_LOGGED_IN;
    
    public UserAlreadyLoggedInException()
    {
        super(ERROR_TYPE);
    }
    
    public UserAlreadyLoggedInException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
