/*
 * Holds a fixed latitude and longitude, normalized once in the constructor.
 */
package com.lornevex.android.apps.lifering.util;

import java.io.Serializable;

public class GeoPoint2 implements Serializable {
    
    public final double longitude;
    public final double latitude;

    /**
     * Longitude 190 becomes ((10 % 360 + 360) % 360) - 180 = -170; the inner + 360 turns negative
     * remainders positive. Latitude 95 clamps to 90.
     */
    public GeoPoint2(final double latitude, final double longitude) {
    	// Wrap longitude into [-180, 180) and clamp latitude to [-90, 90]
    	if (-180 <= longitude && longitude < 180) 
    		this.longitude = longitude;
    	else
    		this.longitude = (((longitude - 180) % 360 + 360) % 360 - 180);
        this.latitude = Math.max(-90, Math.min(90, latitude));
    }
}
