package com.lornevex.android.apps.lifering;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The screen the main screen's menu command opens, with the extras it passes; the screen one screen started. */
public final class MenuStarts {
	private MenuStarts() {
	}

	static Intent opened(String proc) {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).get();
		main.runCommand(proc, new Intent());
		return shadowOf(main).getNextStartedActivity();
	}

	/** The main screen as the launcher starts it. */
	public static LifeRingMain mainFromLauncher() {
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return Robolectric.buildActivity(LifeRingMain.class, started(startup, LifeRingMain.class)).setup().get();
	}

	/** The intent by which from started that screen (earlier starts are passed over); null when it started none. */
	public static Intent started(Activity from, Class<?> screen) {
		Intent next;
		do {
			next = shadowOf(from).getNextStartedActivity();
		} while (next != null && !screen.getName().equals(next.getComponent().getClassName()));
		return next;
	}
}
