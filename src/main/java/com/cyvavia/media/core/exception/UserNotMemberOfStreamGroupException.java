/*
 * Exception carrying the USER_NOT_MEMBER_OF_STREAM_GROUP error type, passed to AgisMediaException
 * with or without a reason text.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class UserNotMemberOfStreamGroupException extends AgisMediaException {

    /**
     * The constant is protected, so subclasses can reuse the same error type.
     */
    protected static final ErrorType ERROR_TYPE = ErrorType.USER_NOT_MEMBER_OF_STREAM_GROUP;

    public UserNotMemberOfStreamGroupException() {
        super(ERROR_TYPE);
    }

    public UserNotMemberOfStreamGroupException(String reason) {
        super(ERROR_TYPE, reason);
    }
}
