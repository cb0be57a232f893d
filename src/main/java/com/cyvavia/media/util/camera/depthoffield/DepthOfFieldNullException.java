/*
 * Depth of field exception for a near or far string that is null.
 */
package com.cyvavia.media.util.camera.depthoffield;

/**
 * DepthOfFieldNullException
 * <br/>
 */
public class DepthOfFieldNullException
	extends DepthOfFieldException
{
	
	public DepthOfFieldNullException (final String message, final Type type)
	{
		super (message, type);
	}
	

}
