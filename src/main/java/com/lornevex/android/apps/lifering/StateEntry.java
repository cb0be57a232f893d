/*
 * Pairs a task key and record-type ordinal with a marker color; ReportOverlay.findStateFor matches
 * records against these to choose the color.
 */
package com.lornevex.android.apps.lifering;

import com.lornevex.android.apps.lifering.AppConstants.MarkerColor;

public class StateEntry {

    String key;
    int typeOrdinal;
    MarkerColor state;
    
    public StateEntry(String key, int typeOrdinal, MarkerColor state) {
    	
    	this.key = key;
    	this.typeOrdinal = typeOrdinal;
    	this.state = state;
    }
}
