package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.messages.SessionManager;
import app.messages.TextFields;

/** The site profile typed in the site screen is sent and kept on the own track. */
@RunWith(RobolectricTestRunner.class)
public class SiteAmpActivityTest {
	@Test
	public void siteProfileIsSentAndKeptOnOwnTrack() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setConnectionMode(1);
		SiteAmpActivity form = Robolectric.buildActivity(SiteAmpActivity.class, MenuStarts.opened("SITE_AMP")).setup().get();
		((EditText) form.findViewById(R.id.txtName)).setText("J SMITH");
		((EditText) form.findViewById(R.id.txtPhone)).setText("5550001111");
		form.findViewById(R.id.btnOK).performClick();
		assertTrue(form.isFinishing());
		TextFields shown = (TextFields) SessionManager.getOwnTrack().getDetails().getFrame().getFields();
		assertEquals("J SMITH", shown.third);
		String sent = app.getDxLog().toText(true);
		assertTrue(sent, sent.contains(" X T "));
	}
}
