package com.lornevex.android.apps.lifering.mumble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.LongRunningService;
import com.lornevex.android.apps.lifering.channels.ChannelOptions;
import com.lornevex.android.apps.lifering.channels.ChannelPanel;
import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.messages.GroupInfo;

/**
 * With the PTT overlay setting on, the link service puts the floating PTT button over the main
 * screen's, and its channel button opens the channel panel listing the PTT channels.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingPttButtonTest {
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void overlaySettingFloatsThePttAndItsChannelButtonOpensTheChannelPanel() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		for (String name : new String[] {"ALPHA", "BRAVO"}) {
			GroupInfo group = new GroupInfo();
			group.setIdentity(name);
			group.setAdmin(true);
			app.getGroupBook().addGroup(group);
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ptt_overlay_pref", true)
				.putString("ptt_group", "ALPHA").commit();
		ShadowSettings.setCanDrawOverlays(true);
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		Robolectric.buildService(LongRunningService.class).create();
		ShadowLooper.idleMainLooper();

		assertEquals(View.GONE, main.findViewById(R.id.main_ptt).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_ptt_channel).getVisibility());
		app.callButton.performClick();
		ShadowLooper.idleMainLooper();

		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		ChannelPanel panel = null;
		for (View view : windows.getViews()) {
			panel = panel != null ? panel : find(view, ChannelPanel.class);
		}
		assertNotNull("the channel button opened no channel panel", panel);
		ListView list = find(panel, ListView.class);
		boolean listed = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			listed |= "BRAVO".equals(((ChannelOptions.ChannelOption) list.getAdapter().getItem(i)).getValue());
		}
		assertTrue("BRAVO is not among the channels", listed);
	}

	@Test
	public void clearingThePttGroupDisablesTheFloatingPtt() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ptt_overlay_pref", true)
				.putString("ptt_group", "ALPHA").commit();
		ShadowSettings.setCanDrawOverlays(true);
		Robolectric.buildActivity(LifeRingMain.class).setup();
		Robolectric.buildService(LongRunningService.class).create();
		ShadowLooper.idleMainLooper();
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		View ptt = null;
		for (View view : windows.getViews()) {
			ptt = ptt != null ? ptt : view.findViewById(R.id.action_button_ptt_floating);
		}
		assertTrue(ptt.isEnabled());

		app.setPttGroup("");
		assertFalse("the floating PTT stays on without a group", ptt.isEnabled());
	}
}
