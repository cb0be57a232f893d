package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.messages.DBRecord;

/** A filled spot report opened from the DB screens is handed back to its caller as a report record. */
@RunWith(RobolectricTestRunner.class)
public class SpotActivityTest {
	@Test
	public void filledReportIsReturnedAsRecord() {
		Intent from = new Intent(RuntimeEnvironment.getApplication(), SpotActivity.class)
				.putExtra("db", true).putExtra("lat", 12.5).putExtra("lon", 45.0);
		SpotActivity spot = Robolectric.buildActivity(SpotActivity.class, from).setup().get();
		((EditText) spot.findViewById(R.id.personnel)).setText("4");
		((EditText) spot.findViewById(R.id.equipment)).setText("truck");
		((EditText) spot.findViewById(R.id.observation)).setText("moving east");
		spot.findViewById(R.id.ok).performClick();

		assertTrue(spot.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(spot).getResultCode());
		DBRecord report = (DBRecord) shadowOf(spot).getResultIntent().getSerializableExtra("report");
		assertEquals("1;7;4;truck;;moving east;", report.getDescription());
		assertEquals(12.5, report.getLatitude(), 0);
	}
}
