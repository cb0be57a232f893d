package com.lornevex.android.apps.lifering.ui.sectionedgrid;

/**
 * Callback listener for selecting marker grid item events
 */
public interface MarkerPickerListener {
    /**
     * Called with the tapped entry; its index points into the symbol library.
     */
    void onMarkerSelected(MarkerEntry marker);
    void onGroupSelected(GridSection markerGroup);
}
