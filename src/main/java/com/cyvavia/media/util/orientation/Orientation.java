package com.cyvavia.media.util.orientation;

public class Orientation
{
    public static final int ORIENTATION_0 = 0;
    public static final int ORIENTATION_90 = 90;
    public static final int ORIENTATION_180 = 180;
    public static final int ORIENTATION_270 = 270;
    /**
     * isOrientation rejects this value.
     */
    public static final int ORIENTATION_360 = 360;

    /**
     * Gets whether or not this is a valid orientation, use constants.
     *
     * @param possibleOrientation the orientation to test
     * @return true if is ORIENTATION_0, _90, _180, or _270
     */
    public static boolean isOrientation(int possibleOrientation)
    {
        // Only 0, 90, 180 and 270 pass. 360 and negative values such as -90 fail the range check.
        return (((possibleOrientation % 90) == 0) && (possibleOrientation >= 0) && (possibleOrientation <= 270));
    }

    /**
     * Subclasses that require orientation values to be one of the constants may call this to verify.
     *
     * @param orientation the orientation to test
     */
    public static void verifyIsOrientation(int orientation)
    {
        if (!isOrientation(orientation))
        {
            throw new IllegalArgumentException("orientation is not valid (i.e. 0, 90, 180, 270) " + orientation);
        }
    }
}
