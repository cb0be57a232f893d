/*
 * Reads settings from a java.util.prefs node given at construction. Each instance method forwards
 * to a static twin that takes the node explicitly, so code without a helper can use the same
 * lookups.
 */
package com.cyvavia.media.util.prefs;

import java.util.prefs.Preferences;

public class PreferenceHelper {

	protected final Preferences preferences;

	PreferenceHelper( final Preferences preferences ) {
		this.preferences = preferences;
	}

	public boolean getEnableTimeline( final boolean def ) {
		return getEnableTimeline( preferences, def );
	}

	public boolean hasValue( final String key ) {
		return hasValue( preferences, key );
	}

	public static boolean getEnableTimeline( final Preferences preferences, final boolean def ) {
		return preferences.getBoolean( MediaPreferences.ENABLE_TIMELINE_KEY, def );
	}

	public static boolean hasValue( final Preferences preferences, final String key ) {
		return preferences.get( key, null ) != null;
	}

}
