package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen runs the menu's commands and the range finder's readings. */
@RunWith(RobolectricTestRunner.class)
public class LifeRingMainTest {
	private static Intent nextStarted(LifeRingMain main, String screen) {
		Intent opened;
		do {
			opened = shadowOf(main).getNextStartedActivity();
		} while (opened != null && !(LifeRingMain.PACKAGE + screen).equals(opened.getComponent().getClassName()));
		return opened;
	}

	@Test
	public void menuCommandOpensItsScreen() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.sendBroadcast(new Intent(LifeRingMain.ACTION_BUTTON_PRESS).putExtra("proc", "MSG_CHAT"));
		ShadowLooper.idleMainLooper();
		assertNotNull("MSG_CHAT opened no chat screen", nextStarted(main, "ChatActivity"));
	}

	@Test
	public void readingWithoutDistanceAndAzimuthIsAnError() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		ShadowAlertDialog.reset();
		main.sendBroadcast(new Intent(LifeRingMain.ACTION_RANGE_FINDER).putExtra("data", "xyz"));
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Laser Range Finder measurement error", ShadowToast.getTextOfLatestToast());
	}
}
