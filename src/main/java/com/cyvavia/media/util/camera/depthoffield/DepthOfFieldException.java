/*
 * Checked exception for depth of field parsing that records, through its Type, whether the near or
 * the far value failed.
 */
package com.cyvavia.media.util.camera.depthoffield;

/**
 * DepthOfFieldException
 * <br/>
 */
public class DepthOfFieldException
	extends Exception
{
	
	public static enum Type
	{
		NEAR,
		FAR;
	}
	
	protected final Type type;

	public DepthOfFieldException (final String message, final Type type)
	{
		super (message);
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public Type getType ()
	{
		return this.type;
	}
	

	
}
