/*
 * Checked exception of kind NOTIFICATION_DOES_NOT_EXIST with no extra data; an optional message
 * becomes getMessage().
 */
package com.cyvavia.media.core.exception;

import com.cyvavia.media.core.errortype.ErrorType;

public class NotificationDoesNotExistException extends AgisMediaException
{
	private static final ErrorType ERROR_TYPE = ErrorType.NOTIFICATION_DOES_NOT_EXIST;
	
	public NotificationDoesNotExistException()
	{
		super(ERROR_TYPE);
	}
	
	public NotificationDoesNotExistException(final String message)
	{
		super(ERROR_TYPE, message);
	}
}
