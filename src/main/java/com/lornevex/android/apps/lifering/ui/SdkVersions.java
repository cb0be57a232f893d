package com.lornevex.android.apps.lifering.ui;

import android.os.Build;

/**
 * Platform level checks for the ui helpers.
 */
class SdkVersions {

	static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
