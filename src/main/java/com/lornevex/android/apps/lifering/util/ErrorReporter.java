package com.lornevex.android.apps.lifering.util;

import android.util.Log;

/**
 * The app's log helpers (Logger2), with an error entry that takes any Throwable.
 */
public class ErrorReporter extends Logger2 {

	public static int errorWithThrowable(final String logTag, final String message, final Throwable throwable) {
		if (message != null && message.length() > 0) {
			return Log.e(logTag, message, throwable);
		}
		return Log.e(logTag, "", throwable);
	}
}
