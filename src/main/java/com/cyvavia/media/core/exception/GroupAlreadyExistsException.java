/*
 * Checked exception of kind GROUP_ALREADY_EXISTS that records the long group id passed to either
 * constructor.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class GroupAlreadyExistsException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.GROUP_ALREADY_EXISTS;
    
    protected final long groupId;
    
    public GroupAlreadyExistsException(final long groupId)
    {
        super(ERROR_TYPE);
        this.groupId = groupId;
    }
    
    /**
     * The message goes to getMessage(); the id is kept apart and read back with getGroupId().
     */
    public GroupAlreadyExistsException(final String message, final long groupId)
    {
        super(ERROR_TYPE, message);
        this.groupId = groupId;
    }
    
    public long getGroupId() 
    {
        return groupId;
    }
}
