/*
 * Checked exception of kind GROUP_DOES_NOT_HAVE_MEMBER with no extra data; built without a
 * message, getMessage() returns null.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class GroupDoesNotHaveMemberException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.GROUP_DOES_NOT_HAVE_MEMBER;
    
    public GroupDoesNotHaveMemberException()
    {
        super(ERROR_TYPE);
    }
    
    public GroupDoesNotHaveMemberException(final String message)
    {
        super(ERROR_TYPE, message);
    }
}
