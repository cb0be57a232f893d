/*
 * Exception carrying the USER_USERNAME_PASSWORD_MISMATCH error type, passed to AgisMediaException
 * with or without a reason text.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class UserUsernamePasswordMismatchException extends AgisMediaException {

    /**
     * Unlike the sibling exceptions, this constant is public, so other code can compare against it
     * without an instance.
     */
    public static final ErrorType ERROR_TYPE = ErrorType.USER_USERNAME_PASSWORD_MISMATCH;

    public UserUsernamePasswordMismatchException() {
        super(ERROR_TYPE);
    }

    public UserUsernamePasswordMismatchException(String reason) {
        super(ERROR_TYPE, reason);
    }
}
