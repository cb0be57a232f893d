package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.MenuGrid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The program's start: the launcher reaches the main screen, which shows its map page and menu. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
	@Test
	public void launcherStartsMainScreenWithMapAndMenu() {
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		Intent next = shadowOf(startup).getNextStartedActivity();
		assertNotNull("the launcher started no screen", next);
		assertEquals(LifeRingMain.class.getName(), next.getComponent().getClassName());

		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, main.findViewById(R.id.open_layer_web_view).getVisibility());
		ViewGroup menuArea = (ViewGroup) main.findViewById(R.id.main_menu_area);
		assertTrue(menuArea.getChildAt(0) instanceof MenuGrid);
		String status = ((TextView) main.findViewById(R.id.main_status)).getText().toString();
		assertTrue(status, status.startsWith("Connected") || status.startsWith("Not connected"));
		System.out.println("LifeRingMain shows: " + main.describeScreen());
	}
}
