/*
 * Holds one grid entry's text fields, each turned from null into an empty string, plus optional
 * parent and child links and the hidden and selected flags. Case-insensitive search, display
 * labels and the affiliation type are all derived from those fields.
 */
package com.lornevex.android.apps.lifering.ui.sectionedgrid;

import com.lornevex.android.apps.lifering.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Model object for a grid entry with name, description and symbol fields,
 * optionally linked to a parent and children.
 */

class GridNode
{


	final String name;
	final String description;
	final String code;
	final String category;
	final String subtitle;
	final String symbolCode;
	final String iconCode;
	final String extra;

	final List<GridNode> children = new ArrayList<GridNode>();

	GridNode parent;
	boolean hidden;
	boolean selected;

	GridNode(final String name, final String description, final String code, final String category,
			final String subtitle, final String symbolCode,
			final String iconCode, final String extra)
	{

		// Every field is made non-null here, so the later calls to toLowerCase, length and charAt
		// never meet null.
		this.name = nullToEmpty(name);
		this.description = nullToEmpty(description);
		this.code = nullToEmpty(code);
		this.category = nullToEmpty(category);
		this.subtitle = nullToEmpty(subtitle);
		this.symbolCode = nullToEmpty(symbolCode);
		this.iconCode = nullToEmpty(iconCode);
		this.extra = nullToEmpty(extra);

	}

	private static String nullToEmpty(final String s)
	{
		return (s == null) ? "" : s;
	}
	
	/**
	 * Reads iconCode as a decimal character code, so "65" gives "A". If that parse fails, it falls
	 * back to the first character of iconCode, or "" when iconCode is empty.
	 */
	private String getIconChar() 	
	{
		try {
			return String.valueOf((char)Integer.parseInt(iconCode));
		} catch (Exception e) {
			if (iconCode.length() > 0)
				return iconCode.substring(0, 1);
			else
				return "";
		}
	}

	boolean hasChildren()
	{
		return !children.isEmpty();
	}

	boolean matchesQuery(final String query)
	{
		// A null query is treated as empty, and an empty query matches every node.
		final String queryLc = nullToEmpty(query).toLowerCase();

		if (queryLc.length() == 0){
			return true;
		}

		// the code field is not searched
		return
				!(
						!name.toLowerCase().contains(queryLc) &&
						!description.toLowerCase().contains(queryLc) &&
						!category.toLowerCase().contains(queryLc) &&
						!subtitle.toLowerCase().contains(queryLc) &&
						!symbolCode.toLowerCase().contains(queryLc) &&
						!iconCode.toLowerCase().contains(queryLc) &&
						!extra.toLowerCase().contains(queryLc)
				);
	}

	boolean hasParent()
	{
		return parent != null;
	}
	
	String[] getLabels() {
		// The order is symbol code, icon character, extra. Callers index into the array by
		// position.
		return new String[]{symbolCode, getIconChar(), extra};
	}

	AppConstants.AffiliationType getType() {
		// Only the first character of category decides the affiliation. An empty category gives
		// ID_UNKNOWN.
		return category.length() > 0 ?
				AppConstants.affiliationFromCode(category.charAt(0))
				: AppConstants.AffiliationType.ID_UNKNOWN;
	}

}
