/*
 * Checked exception of kind GROUP_ALREADY_HAS_MEMBER; its ERROR_TYPE constant is protected, so
 * subclasses and package code can read it.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class GroupAlreadyHasMemberException extends AgisMediaException
{
    protected static final ErrorType ERROR_TYPE = ErrorType.GROUP_ALREADY_HAS_MEMBER;
    
    public GroupAlreadyHasMemberException()
    {
        super(ERROR_TYPE);
    }

    public GroupAlreadyHasMemberException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
