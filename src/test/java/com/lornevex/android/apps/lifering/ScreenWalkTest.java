package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * On a phone of 360 by 740 dp, the screens within three touches of the start are reached by touching their menu
 * buttons, and each of their controls has a size and lies on the screen (or in a part that scrolls).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenWalkTest {
	@Test
	public void screensWithinThreeTouchesFitThePhone() {
		LifeRingMain main = MenuStarts.mainFromLauncher();
		assertFits("LifeRingMain", main.getWindow().getDecorView());
		open(main, R.id.row1Button3, MessagesMain.class);
		open(main, R.id.row2Button0, TextMsgActivity.class);
		open(main, R.id.row2Button3, DistressEmergencyActivity.class);
		open(main, R.id.mainButton1, ChatActivity.class);
		touch(main, R.id.mainButton4);
		assertFits("LifeRingMain", main.getWindow().getDecorView());
		open(main, R.id.row1Button0, LifeRingPreferences.class);
		open(main, R.id.row1Button1, DisplayActivity.class);
		open(main, R.id.row1Button2, ServerSelectActivity.class);
		open(main, R.id.row1Button3, CommandListActivity.class);
		open(main, R.id.row2Button0, NetsActivity.class);
		open(open(main, R.id.row2Button1, GroupDialogActivity.class), R.id.group_create_row, GroupAddActivity.class);
		open(main, R.id.row2Button2, PathActivity.class);
		open(main, R.id.row2Button3, TrackHistoryActivity.class);
		open(main, R.id.row2Button4, HelpActivity.class);
		touch(main, R.id.mainButton0);
		assertFits("LifeRingMain", main.getWindow().getDecorView());
		touch(main, R.id.row2Button4);
		assertFits("address dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Touches the control and checks the screen it starts. */
	private static Activity open(Activity from, int control, Class<? extends Activity> screen) {
		while (MenuStarts.started(from, Void.class) != null) {
		}
		touch(from, control);
		Intent next = MenuStarts.started(from, screen);
		assertNotNull(screen.getSimpleName() + " not started by a touch", next);
		Activity opened = Robolectric.buildActivity(screen, next).setup().visible().get();
		assertFits(screen.getSimpleName(), opened.getWindow().getDecorView());
		return opened;
	}

	/** A finger down and up on the middle of the view, given to the window as a phone gives it. */
	private static void touch(Activity screen, int id) {
		View view = screen.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View window = screen.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	private static void assertFits(String screen, View window) {
		ShadowLooper.idleMainLooper();
		DisplayMetrics display = window.getResources().getDisplayMetrics();
		assertEquals(360, Math.round(display.widthPixels / display.density));
		check(screen, window, false, display);
	}

	private static void check(String screen, View view, boolean scrolls, DisplayMetrics display) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view.isClickable() || view instanceof TextView && ((TextView) view).length() > 0 || view instanceof CompoundButton) {
			int[] at = new int[2];
			view.getLocationOnScreen(at);
			String what = screen + ": " + view.getClass().getSimpleName() + " " + name(view) + " at " + at[0] + "," + at[1] + " "
					+ view.getWidth() + "x" + view.getHeight();
			assertTrue(what + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
			assertTrue(what + " is off the screen", scrolls || at[0] >= 0 && at[1] >= 0
					&& at[0] + view.getWidth() <= display.widthPixels && at[1] + view.getHeight() <= display.heightPixels);
		}
		if (view instanceof ViewGroup) {
			boolean inner = scrolls || view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof AbsListView
					|| view instanceof androidx.recyclerview.widget.RecyclerView || view instanceof androidx.core.widget.NestedScrollView;
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				check(screen, ((ViewGroup) view).getChildAt(i), inner, display);
			}
		}
	}

	private static String name(View view) {
		return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
	}
}
