package com.lornevex.android.apps.lifering;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;

/** The screen the main screen's menu command opens, with the extras it passes. */
final class MenuStarts {
	private MenuStarts() {
	}

	static Intent opened(String proc) {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).get();
		main.runCommand(proc, new Intent());
		return shadowOf(main).getNextStartedActivity();
	}
}
