/*
 * Describes one menu entry with a caption, a command string, an optional icon resource and a
 * toggle flag; for toggle items the caption shown switches while the command's entry in the shared
 * MenuGrid.checkedStates map is true.
 */
package com.lornevex.android.widget;

public class MenuItem2
{
	private String caption = null;
	private String command = null;
	/**
	 * Stays -1 when the constructor gets a null icon.
	 */
	private int iconRes = -1;
	private boolean toggle = false;

	public MenuItem2(String caption, String command, boolean toggle, Integer iconRes)
	{ 
		this.caption = caption;
		this.command = command;
		this.toggle = toggle;
		
		if(iconRes != null)
			this.iconRes = iconRes;
	}
	
	/**
	 * One fixed command gets its own caption; any other gets " OFF" appended, e.g. "Sound" becomes
	 * "Sound OFF".
	 */
	private String buildToggleCaption()
	{
	    if(command != null && command.equals("TOGGLE_INAV"))
	        return "ALLOWINAV";
	    else
	        return caption + " OFF";
	}

	public String getCaption() 
	{
		if(toggle && MenuGrid.checkedStates.get(this.getCommand()) != null && MenuGrid.checkedStates.get(this.getCommand()))
			return buildToggleCaption();
		else
			return caption;
	}

	public int getIconRes()
	{
		return iconRes; 
	}
	
	public String getCommand()
	{
		return command;
	}
	
	public boolean isToggle()
	{
	    return toggle;
	}
}
