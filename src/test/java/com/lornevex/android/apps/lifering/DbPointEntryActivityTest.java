package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.messages.DBRecord;
import server.agis.AgisServer;

/** A point entered on its screen is stored in the local DB as a pending fixed point and sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class DbPointEntryActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void enteredPointLandsInLocalDbAndIsSent() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			Thread link = LinkLogin.logIn(app, server);
			DbPointEntryActivity screen = Robolectric.buildActivity(DbPointEntryActivity.class,
					MenuStarts.opened("DB_FIXEDPT").putExtra("lat", 34.25).putExtra("lon", -117.5)).setup().get();
			((EditText) screen.findViewById(R.id.label)).setText("hill7");
			screen.findViewById(R.id.ok).performClick();
			String sent = app.getDxLog().toText(true);
			LongRunningService.requestClose();
			link.join(5000);

			DBRecord stored = null;
			for (DBRecord r : DBLocal.getAllRecords()) {
				if ("HILL7".equals(r.getLabel())) stored = r;
			}
			assertNotNull("no point stored", stored);
			assertEquals(34.25, stored.getLatitude(), 0);
			assertEquals(AppConstants.ServiceType.FIXEDPT.toString(), stored.getType());
			assertTrue(screen.isFinishing());
			assertTrue(sent, sent.contains(" dcnt "));
		}
	}
}
