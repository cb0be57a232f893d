/*
 * Checked exception of kind ARCHIVE_TIME_LIMIT_EXCEEDED carrying an Archive and a long time
 * position, both fixed at construction and read back through the getters.
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;
import com.cyvavia.media.core.pojo.archive.Archive;

public class ArchiveTimeLimitExceededException extends AgisMediaException
{
    private static final ErrorType ERROR_TYPE = ErrorType.ARCHIVE_TIME_LIMIT_EXCEEDED;
    
    protected final Archive archive;
    protected final long timePosition;
    
    /**
     * There is no constructor taking a message, so getMessage() is null for every instance of this
     * type.
     */
    public ArchiveTimeLimitExceededException(final Archive archive, final long timePosition)
    {
        super(ERROR_TYPE);
        this.archive = archive;
        this.timePosition = timePosition;
    }
    
    public Archive getArchive()
    {
        return archive;
    }
    
    public long getTimePosition()
    {
        return timePosition;
    }
}
