/*
 * Stores one on/off setting under KEY in the default shared preferences, defaulting to off when
 * unset, and uses the application context so any Context can be passed.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class DirectionalCuePrefs {
    public static final String KEY = "hd_stacked_list_directional_cue_enabled";

    public static void setDirectionalCueEnabled(Context context, boolean enabled) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // commit is synchronous, so a read right after this returns the new value.
        sp.edit().putBoolean(KEY, enabled).commit();
    }

    public static boolean isDirectionalCueEnabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sp.getBoolean(KEY, false);
    }
}
