package com.lornevex.android.apps.lifering;

import android.content.Context;

/** The name the call history screen uses for {@link ThemeSettings}. */
public final class UiTheme extends ThemeSettings {
	private UiTheme(Context context) {
		super(context);
	}

	public static UiTheme of(Context context) {
		return new UiTheme(context);
	}
}
