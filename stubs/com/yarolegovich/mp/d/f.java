// Stand-in for MaterialPreferences (com.yarolegovich.mp, not served by Maven Central), under the
// short names this project calls: f is the module a choice preference asks to let the user pick.
package com.yarolegovich.mp.d;

public interface f {
	/** Receives the picked value. */
	interface b<T> {
	}

	void a(String key, CharSequence title, CharSequence[] options, CharSequence[] values, b<String> callback);
}
