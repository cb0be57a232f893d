/*
 * Immutable holder pairing a symbol catalog entry with its position in the catalog list, the index
 * the marker picker sends back as its result.
 */
package com.lornevex.android.apps.lifering.ui.sectionedgrid;

import com.lornevex.android.widget.SymbolLibrary;

/**
 * Class for holding data in each grid section entry
 */
public class MarkerEntry {
	
    private final SymbolLibrary.SymbolEntry marker;
    private final int index;

    public MarkerEntry(String categoryName, SymbolLibrary.SymbolEntry marker, int index) {
        this.marker = marker;
        this.index = index;
    }

    public SymbolLibrary.SymbolEntry getMarker() {
        return marker;
    }
    
    public int getIndex() {
        return index;
    }
}
