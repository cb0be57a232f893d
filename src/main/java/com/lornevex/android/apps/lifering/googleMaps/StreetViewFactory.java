/*
 * Declares a factory for a street-view panorama fragment whose one method never returns one.
 */
package com.lornevex.android.apps.lifering.googleMaps;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;

public class StreetViewFactory {

    public StreetViewFactory(){ }

    public SupportStreetViewPanoramaFragment getStreetView(){
        // always throws a NullPointerException
        throw null;
    }
}
