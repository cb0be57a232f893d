package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.messages.ServerDefinition;

/** The setup screens opened from the main screen's menu take their input. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {
	@Test
	public void displaySetupAnswersOk() {
		DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class, MenuStarts.opened("DISPLAY_SETUP")).setup().get();
		display.findViewById(R.id.ok).performClick();
		assertTrue(display.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(display).getResultCode());
	}

	@Test
	public void tappedServerShowsItsAddress() {
		LifeRingApplication.getInstance().getServiceState().addDefinition(new ServerDefinition("ops", "ops", 0, "127.0.0.1", 4010));
		ServerSelectActivity select = Robolectric.buildActivity(ServerSelectActivity.class, MenuStarts.opened("SERVER_SELECT")).setup().get();
		ListView list = select.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
		assertEquals("IP 127.0.0.1", ((TextView) select.findViewById(R.id.ip)).getText().toString());
		assertEquals("Port 4010", ((TextView) select.findViewById(R.id.port)).getText().toString());
	}

	@Test
	public void dbQueryOptionsAreKeptAndRefreshRequested() {
		DBLocal.setRefreshRequested(false);
		DbQueryActivity query = Robolectric.buildActivity(DbQueryActivity.class, MenuStarts.opened("DB_QUERY")).setup().get();
		((CheckBox) query.findViewById(R.id.reports)).setChecked(true);
		query.findViewById(R.id.ok).performClick();
		assertTrue(LifeRingApplication.getInstance().getLocationInit().isReports());
		assertTrue(DBLocal.isRefreshRequested());
	}

	@Test
	public void savedWhiteboardCanBeLoaded() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.runCommand("MSG_WBSAV", new Intent());
		ShadowActivity.IntentForResult save = shadowOf(main).getNextStartedActivityForResult();
		WhiteBoardSaveActivity saver = Robolectric.buildActivity(WhiteBoardSaveActivity.class, save.intent).setup().get();
		((EditText) saver.findViewById(R.id.wb_sav_name)).setText("PLAN7");
		saver.findViewById(R.id.ok).performClick();
		shadowOf(main).receiveResult(save.intent, shadowOf(saver).getResultCode(), shadowOf(saver).getResultIntent());

		main.runCommand("MSG_WBLOAD", new Intent());
		WhiteBoardLoadActivity loader = Robolectric.buildActivity(WhiteBoardLoadActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		ListView list = loader.findViewById(android.R.id.list);
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("PLAN7".equals(list.getAdapter().getItem(i))) row = i;
		}
		assertTrue("saved whiteboard not listed", row >= 0);
		shadowOf(list).performItemClick(row);
		loader.findViewById(R.id.ok).performClick();
		assertEquals("PLAN7", shadowOf(loader).getResultIntent().getStringExtra("group_body"));
	}
}
