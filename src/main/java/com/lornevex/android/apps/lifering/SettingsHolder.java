/*
 * Holds one CommandTable in a static field, shared process-wide.
 */
package com.lornevex.android.apps.lifering;

import com.lornevex.android.widget.CommandTable;

public class SettingsHolder {

	public static CommandTable widgetState;
	
}
