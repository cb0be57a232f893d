package com.cyvavia.media.util.camera.depthoffield;

/**
 * Depth of field, or DoF, is the distance between the nearest and farthest objects that are in acceptably sharp
 * focus in an image captured with a camera. Although a lens can precisely focus at only one distance at a
 * time, the decrease in sharpness is gradual on each side of the focused distance, so that within the DoF,
 * the unsharpness is imperceptible under normal viewing conditions.
 * <br/>
 */
public class DepthOfField
{
	
	/**
	 * The distance to the nearest object that is in acceptably sharp focus in an image captured
	 * with a camera.
	 */
	protected final Float near;
	
	/**
	 * The distance to the farthest object that is in acceptably sharp focus in an image captured
	 * with a camera.
	 */
	protected final Float far;
	
	
	/**
	 * @param near The near value.
	 * @param far The far value.
	 */
	protected DepthOfField (final Float near, final Float far)
	{
		// Values are stored as given, with no check that near is at most far or that either is
		// finite.
		this.near = near;
		this.far = far;
	}

	/**
	 * 
	 * @param near The near value.
	 * @param far The far value.
	 * @return The depth of field just created.
	 */
	public static DepthOfField newDepthOfField (final float near, final float far)
	{
		// The float arguments are boxed here, so this factory never stores null.
		return new DepthOfField(near, far);
	}

	/**
	 * 
	 * @param near The near value.
	 * @param far The far value.
	 * @return The depth of field just created.
	 * @throws DepthOfFieldFormatException on depth of field format exception.
	 * @throws DepthOfFieldNullException on depth of field null exception.
	 */
	public static DepthOfField newDepthOfField (final String near, final String far)
			throws DepthOfFieldFormatException, DepthOfFieldNullException
	{
		// Near is parsed first, so a null or malformed near is reported before far is looked at.
		final float parsedNear = parseNear(near);
		final float parsedFar = parseFar(far);
		return new DepthOfField(parsedNear, parsedFar);
	}

    /**
     * Parses a far distance. A null string raises the null exception and unparsable text raises
     * the format exception, both tagged FAR.
     */
    public static float parseFar(final String far)
    		throws DepthOfFieldFormatException, DepthOfFieldNullException
    {
        float value;
        try
        {
            if (null != far)
            {
                value = Float.parseFloat(far);
            }
            else
            {
            	throw new DepthOfFieldNullException("Far value cannot be null", DepthOfFieldException.Type.FAR);
            }    
        }
        catch (final NumberFormatException exception)
        {
            // Keeps the parser's message and adds which value failed.
            throw new DepthOfFieldFormatException(exception.getMessage(), DepthOfFieldException.Type.FAR);
        }    
        return value;
    }

    /**
     * Parses a near distance. A null string raises the null exception and unparsable text raises
     * the format exception, both tagged NEAR.
     */
    public static float parseNear(final String near)
    		throws DepthOfFieldFormatException, DepthOfFieldNullException
    {
        float value;
        try
        {
            if (null != near)
            {
                value = Float.parseFloat(near);
            }
            else
            {
            	throw new DepthOfFieldNullException("Near value cannot be null", DepthOfFieldException.Type.NEAR);
            }
        }
        catch (final NumberFormatException exception)
        {
            throw new DepthOfFieldFormatException(exception.getMessage(), DepthOfFieldException.Type.NEAR);
        }
        return value;
    }
    
    public Float getFar()
    {
    	return this.far;
    }

    public Float getNear()
    {
    	return this.near;
    }

}
