package com.lornevex.android.apps.lifering.ui.sectionedgrid;

/**
 * Model class for a section header in the grid. Every item shown in the
 * RecyclerView is either a GridSection or a MarkerEntry.
 */
public class GridSection
{

	private final MarkerEntry firstItem;
	private final String title;
	/**
	 * Starts collapsed; SectionManager flips it and then inserts or removes the section's items.
	 */
	public boolean expanded;

	public GridSection(String title, MarkerEntry item)
	{
		this.title = title;
		this.firstItem = item;
		expanded = false;
	}


	public MarkerEntry getFirstItem()
	{
		return firstItem;
	}

	public String getTitle()
	{
		return title;
	}


}
