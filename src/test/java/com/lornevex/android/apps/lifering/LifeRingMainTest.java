package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ui.sectionedgrid.MarkerCreationAndEdit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.messages.GroupInfo;

/** The main screen runs the menu's commands and the range finder's readings. */
@RunWith(RobolectricTestRunner.class)
public class LifeRingMainTest {
	@Test
	public void menuCommandOpensItsScreen() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.sendBroadcast(new Intent(LifeRingMain.ACTION_BUTTON_PRESS).putExtra("proc", "MSG_CHAT"));
		ShadowLooper.idleMainLooper();
		assertNotNull("MSG_CHAT opened no chat screen", MenuStarts.started(main, ChatActivity.class));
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

	@Test
	public void pttChannelButtonStepsToTheNextChannel() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		for (String name : new String[] {"ALPHA", "BRAVO"}) {
			GroupInfo group = new GroupInfo();
			group.setIdentity(name);
			app.getGroupBook().addGroup(group);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("ptt_group", "ALPHA").commit();
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.findViewById(R.id.main_ptt_channel).performClick();
		assertEquals("BRAVO", prefs.getString("ptt_group", null));
		assertTrue(main.findViewById(R.id.main_ptt).isEnabled());
	}

	@Test
	public void markerToolOpensThePickerWhichReturnsTheChosenSymbol() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.sendBroadcast(new Intent(LifeRingMain.ACTION_BUTTON_PRESS).putExtra("proc", "MARKER"));
		ShadowLooper.idleMainLooper();
		Intent opened = MenuStarts.started(main, MarkerCreationAndEdit.class);
		assertNotNull("MARKER opened no marker picker", opened);
		MarkerCreationAndEdit picker = Robolectric.buildActivity(MarkerCreationAndEdit.class, opened).setup().get();
		((EditText) picker.findViewById(R.id.marker_search_input)).setText("Ground unit");
		RecyclerView grid = picker.findViewById(com.cyvavia.media.android.R.id.recycler_view);
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 2000);
		grid.getChildAt(0).performClick();
		picker.findViewById(R.id.action_button_accept_marker).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertTrue(shadowOf(picker).getResultIntent().getIntExtra("index", -1) >= 0);
	}
}
