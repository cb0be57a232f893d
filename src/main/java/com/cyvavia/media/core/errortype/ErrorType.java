/*
 * Lists the error kinds that the exceptions carry and maps each kind to and from its declaration
 * ordinal, so adding or reordering constants changes the number that existing kinds map to.
 */
package com.cyvavia.media.core.errortype;

public enum ErrorType
{
    UNDEFINED,
    API_VERSION,
    CLIENT_ALREADY_CONNECTED,
    CLIENT_KEEP_ALIVE,
    CLIENT_NOT_CONNECTED,
    ARCHIVE_ALREADY_EXISTS,
    ARCHIVE_DOES_NOT_EXIST,
    ARCHIVE_TIME_LIMIT_EXCEEDED,
    GROUP_ALREADY_EXISTS,
    GROUP_ALREADY_HAS_ARCHIVE,
    GROUP_ALREADY_HAS_MEMBER,
    GROUP_ALREADY_HAS_STREAM,
    GROUP_DOES_NOT_EXIST,
    GROUP_DOES_NOT_HAVE_ARCHIVE,
    GROUP_DOES_NOT_HAVE_MEMBER,
    GROUP_DOES_NOT_HAVE_STREAM,
    SAMPLE_DOES_NOT_EXIST,
    STREAM_ALREADY_EXISTS,
    STREAM_ALREADY_HAS_CONSUMER,
    STREAM_DOES_NOT_EXIST,
    STREAM_DOES_NOT_HAVE_CONSUMER,
    STREAM_NOT_LIVE,
    USER_ALREADY_EXISTS,
    USER_ALREADY_LOGGED_IN,
    USER_DOES_NOT_EXIST,
    USER_INVALID_PASSWORD,
    USER_LOGGED_IN_FROM_DIFFERENT_CLIENT,
    USER_NOT_LOGGED_IN,
    USER_NOT_MEMBER_OF_STREAM_GROUP,
    USER_USERNAME_PASSWORD_MISMATCH,
    NOTIFICATION_DOES_NOT_EXIST,
    INTERRUPTED,
    IO,
    SECURITY,
    SQL,
    MIME,
    MODEL_ALREADY_OPEN,
    STREAM_PROFILE_ALREADY_EXISTS,
    STREAM_PROFILE_DOES_NOT_EXIST,
    OBJECT_ALREADY_EXISTS,
    OBJECT_DOES_NOT_EXIST,
    MODEL_VERISON;
    
    /**
     * Indexes the values() array, so fromOrdinal(1) returns API_VERSION; a negative or too-large
     * ordinal throws ArrayIndexOutOfBoundsException.
     */
    public static ErrorType fromOrdinal(final int ordinal)
    {
        return values()[ordinal];
    }
    
    /**
     * Narrows the ordinal to short; the 42 constants fit well inside its range.
     */
    public short toOrdinal()
    {
        return (short)ordinal();
    }
}
