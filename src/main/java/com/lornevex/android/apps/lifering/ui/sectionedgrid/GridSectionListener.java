/*
 * Callback that a grid adapter uses to ask its owner to expand or collapse a section.
 */
package com.lornevex.android.apps.lifering.ui.sectionedgrid;

public interface GridSectionListener {

	void setSectionExpanded(GridSection section, boolean expanded);

}
