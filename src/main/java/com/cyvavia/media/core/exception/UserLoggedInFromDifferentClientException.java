/*
 * Checked exception of kind USER_LOGGED_IN_FROM_DIFFERENT_CLIENT; its ERROR_TYPE constant is
 * protected, so subclasses and package code can read it.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class UserLoggedInFromDifferentClientException extends AgisMediaException
{
    protected static final ErrorType ERROR_TYPE = ErrorType.USER_LOGGED_IN_FROM_DIFFERENT_CLIENT;
    
    public UserLoggedInFromDifferentClientException()
    {
        super(ERROR_TYPE);
    }
    
    public UserLoggedInFromDifferentClientException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
