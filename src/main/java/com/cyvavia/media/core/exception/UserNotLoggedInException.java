/*
 * Exception carrying the USER_NOT_LOGGED_IN error type, passed to AgisMediaException with or
 * without a reason text.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class UserNotLoggedInException extends AgisMediaException {

    protected static final ErrorType ERROR_TYPE = ErrorType.USER_NOT_LOGGED_IN;

    public UserNotLoggedInException() {
        super(ERROR_TYPE);
    }

    /**
     * An ErrorMessage built from this exception takes its error type from getErrorType() and its
     * reason from getMessage().
     */
    public UserNotLoggedInException(String reason) {
        super(ERROR_TYPE, reason);
    }
}
