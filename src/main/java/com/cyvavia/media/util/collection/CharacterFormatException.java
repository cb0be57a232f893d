/*
 * Unchecked exception for a string that cannot be read as one char.
 */
package com.cyvavia.media.util.collection;

/**
 * CharacterFormatException
 * <br/>
 */
public class CharacterFormatException
	extends RuntimeException
{

	public CharacterFormatException ()
	{
	}

	public CharacterFormatException (String message)
	{
		super(message);
	}

}
