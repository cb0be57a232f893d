/*
 * Unchecked exception thrown when a stored string is neither true nor false.
 */
package com.cyvavia.media.util.collection;

/**
 * BooleanFormatException
 * <br/>
 */
public class BooleanFormatException
		extends RuntimeException
{
	
	public BooleanFormatException ()
	{
	}

	public BooleanFormatException (String message)
	{
		super(message);
	}

}
