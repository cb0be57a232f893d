/*
 * Depth of field exception for a near or far string that is not a float.
 */
package com.cyvavia.media.util.camera.depthoffield;

/**
 * DepthOfFieldFormatException
 * <br/>
 */
public class DepthOfFieldFormatException
	extends DepthOfFieldException
{
	
	public DepthOfFieldFormatException (final String message, final DepthOfFieldException.Type type)
	{
		super (message, type);
	}
	

}
