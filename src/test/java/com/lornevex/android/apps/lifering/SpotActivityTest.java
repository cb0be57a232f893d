package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Arrays;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.ReportStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A spot report opened from the main screen's menu is stored as a status report and sent. */
@RunWith(RobolectricTestRunner.class)
public class SpotActivityTest {
	@Test
	public void filledReportIsStoredAndSent() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setConnectionMode(1);
		SpotActivity spot = Robolectric.buildActivity(SpotActivity.class, MenuStarts.opened("REPORT_SPOT")).setup().get();
		((EditText) spot.findViewById(R.id.personnel)).setText("4");
		((EditText) spot.findViewById(R.id.equipment)).setText("truck");
		String before = app.getDxLog().toText(true);
		spot.findViewById(R.id.ok).performClick();
		assertTrue(spot.isFinishing());

		ReportStore store = new ReportStore(app).open();
		int row = Arrays.asList(store.queryColumn("personnel", null)).indexOf("4");
		assertEquals("truck", store.queryColumn("equipment", null)[row]);
		assertEquals("1", store.queryColumn("reporttype", null)[row]);
		store.close();
		String sent = app.getDxLog().toText(true);
		String newest = sent.substring(0, sent.indexOf('\n'));
		assertTrue(sent, newest.contains(" X T ") && newest.contains(" rpt ") && sent.endsWith(newest + "\n" + before));
	}

	/** A report the store cannot save keeps the form open and tells the user. */
	@Test
	public void unsavedReportKeepsTheFormOpen() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setConnectionMode(1);
		ReportStore store = new ReportStore(app).open();
		store.database.execSQL("DROP TABLE repTable");
		store.database.execSQL("CREATE TABLE repTable (_id integer primary key)");
		store.close();
		SpotActivity spot = Robolectric.buildActivity(SpotActivity.class, MenuStarts.opened("REPORT_SPOT")).setup().get();
		((EditText) spot.findViewById(R.id.personnel)).setText("4");
		spot.findViewById(R.id.ok).performClick();
		assertFalse(spot.isFinishing());
		assertEquals("Report could not be saved", ShadowToast.getTextOfLatestToast());
	}
}
