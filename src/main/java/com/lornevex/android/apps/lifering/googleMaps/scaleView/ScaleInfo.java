package com.lornevex.android.apps.lifering.googleMaps.scaleView;

/**
 * Holds the screen length of the scale bar and the label
 * of the distance it represents.
 */
class ScaleInfo
{
    /**
     * Both fields are final, so a ScaleInfo can be held across draws without changing.
     */
    private final String label;
    private final float length;

    ScaleInfo(final String label, final float length) {
        this.label = label;
        this.length = length;
    }

    /**
     * Get the unit length in pixels for the current scale setting
     */
    public float getLength() {
        // In pixels. This can exceed the view width when even the smallest candidate does not fit.
        return length;
    }

    /**
     * Get the label of the distance represented by the scale bar
     * @return formatted distance
     */
    public String getLabel() {
	    return label;
    }
}
