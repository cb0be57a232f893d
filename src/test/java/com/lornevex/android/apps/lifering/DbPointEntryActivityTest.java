package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.messages.DBRecord;

/** A point entered on its screen is stored in the local DB as a pending fixed point. */
@RunWith(RobolectricTestRunner.class)
public class DbPointEntryActivityTest {
	@Test
	public void enteredPointLandsInLocalDb() {
		Intent at = new Intent(RuntimeEnvironment.getApplication(), DbPointEntryActivity.class)
				.putExtra("lat", 34.25).putExtra("lon", -117.5);
		DbPointEntryActivity screen = Robolectric.buildActivity(DbPointEntryActivity.class, at).setup().get();
		((EditText) screen.findViewById(R.id.label)).setText("hill7");
		screen.findViewById(R.id.ok).performClick();

		DBRecord stored = null;
		for (DBRecord r : DBLocal.getAllRecords()) {
			if ("HILL7".equals(r.getLabel())) stored = r;
		}
		assertNotNull("no point stored", stored);
		assertEquals(34.25, stored.getLatitude(), 0);
		assertEquals(AppConstants.ServiceType.FIXEDPT.toString(), stored.getType());
		assertTrue(screen.isFinishing());
	}
}
