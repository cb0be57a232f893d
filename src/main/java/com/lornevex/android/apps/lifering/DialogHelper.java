package com.lornevex.android.apps.lifering;

/** The name some screens use for {@link DialogStyler}; its static methods are DialogStyler's. */
public final class DialogHelper extends DialogStyler {
	private DialogHelper() {
	}
}
