/*
 * Holds a horizontal and a vertical angle of view, each checked to lie within 0 to 360 inclusive.
 * The float factory checks the range directly. The string factory parses each value first, so
 * failures come out as null, format or range exceptions, each tagged with the axis that failed.
 */
package com.cyvavia.media.util.camera.angleofview;

public class AngleOfView {
    
    protected final Float horizontal;
    protected final Float vertical;

    protected AngleOfView(Float horizontal, Float vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }
    
    public static boolean isValidHorizontal(float horizontal) {
        // NaN fails both comparisons, so it is rejected as out of range.
        return (0.0f <= horizontal && horizontal <= 360.0);
    }    

    public static boolean isValidVertical(float vertical) {
        return (0.0f <= vertical && vertical <= 360.0f);
    }    
    
    /**
     * Horizontal is checked first, so when both values are bad only the horizontal error is
     * thrown.
     */
    public static AngleOfView newAngleOfView(float horizontal, float vertical) throws AngleOfViewRangeException {
        verifyIsHorizontal(horizontal);
        verifyIsVertical(vertical);
        return new AngleOfView(horizontal, vertical);
    }
    
    public static AngleOfView newAngleOfView(String horizontal, String vertical) throws AngleOfViewFormatException, AngleOfViewNullException, AngleOfViewRangeException {
        float horizontalValue = parseHorizontal(horizontal);
        float verticalValue = parseVertical(vertical);
        return new AngleOfView(horizontalValue, verticalValue);
    }
    
    /**
     * Float.parseFloat trims surrounding whitespace, so " 90 " is accepted; a range failure from
     * verifyIsHorizontal passes through, since only NumberFormatException is caught.
     */
    public static float parseHorizontal(String horizontal) throws AngleOfViewFormatException, AngleOfViewNullException, AngleOfViewRangeException {
        if (horizontal == null) {
            throw new AngleOfViewNullException("Horizontal Angle of View cannot be null", AngleOfViewException.Type.HORIZONTAL);
        }
        try {
            float horizontalFloat = Float.parseFloat(horizontal);
            verifyIsHorizontal(horizontalFloat);
            return horizontalFloat;
        }
        catch (NumberFormatException e) {
            // The parser's own message is kept, and the axis is added through the type.
            throw new AngleOfViewFormatException(e.getMessage(), AngleOfViewException.Type.HORIZONTAL);
        }
    }
    
    public static float parseVertical(String vertical) throws AngleOfViewFormatException, AngleOfViewNullException, AngleOfViewRangeException {
        if (vertical == null) {
            throw new AngleOfViewNullException("Vertical Angle of View cannot be null", AngleOfViewException.Type.VERTICAL);
        }
        try {
            float verticalFloat = Float.parseFloat(vertical);
            verifyIsVertical(verticalFloat);
            return verticalFloat;
        }
        catch (NumberFormatException e) {
            throw new AngleOfViewFormatException(e.getMessage(), AngleOfViewException.Type.VERTICAL);
        }
    }
    
    public static void verifyIsHorizontal(float horizontal) throws AngleOfViewRangeException {
        if (!isValidHorizontal(horizontal)) {
            throw new AngleOfViewRangeException("horizontal angle is out of range", AngleOfViewException.Type.HORIZONTAL);
        }
    }
    
    public static void verifyIsVertical(float vertical) throws AngleOfViewRangeException {
        if (!isValidVertical(vertical)) {
            throw new AngleOfViewRangeException("vertical angle is out of range", AngleOfViewException.Type.VERTICAL);
        }
    }
    
    public Float getHorizontal() {
        return horizontal;
    }
    
    public Float getVertical() {
        return vertical;
    }
}
