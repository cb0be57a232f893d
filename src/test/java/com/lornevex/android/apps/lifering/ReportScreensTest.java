package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The report and message forms opened from the main screen's menu, filled and sent. */
@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {
	/** The screen the main screen's menu command opens, with the extras it passes. */
	static Intent opened(String proc) {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).get();
		main.runCommand(proc, new Intent());
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void sentMedevacShowsInReports() {
		MedevacActivity form = Robolectric.buildActivity(MedevacActivity.class, opened("REPORT_MEDEVAC")).setup().get();
		((EditText) form.findViewById(R.id.frequency)).setText("45.750");
		((EditText) form.findViewById(R.id.urgent)).setText("2");
		form.findViewById(R.id.ok).performClick();
		assertTrue(form.isFinishing());

		ReadReportActivity reports = Robolectric.buildActivity(ReadReportActivity.class, opened("READ_REPORT")).setup().get();
		ListView list = reports.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		String shown = ((TextView) reports.findViewById(R.id.reportBody)).getText().toString();
		assertTrue(shown, shown.contains("45.750"));
	}
}
