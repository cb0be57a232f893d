package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.messages.LocationInit;

/** The server endpoint screen stores the server the program connects to. */
@RunWith(RobolectricTestRunner.class)
public class ServerPreferenceActivityTest {
	@Test
	public void okStoresHostAndPortAndAsksForRefresh() {
		ServerPreferenceActivity screen = Robolectric.buildActivity(ServerPreferenceActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.server_preference_host)).setText("127.0.0.1");
		((EditText) screen.findViewById(R.id.server_preference_port)).setText("5050");
		screen.findViewById(R.id.ok).performClick();

		LocationInit config = LifeRingApplication.getInstance().getConfig();
		assertEquals("127.0.0.1", config.getServerHost());
		assertEquals(5050, config.getServerPort());
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("reset_server", false));
	}

	@Test
	public void portThatIsNoNumberKeepsTheScreenOpen() {
		ServerPreferenceActivity screen = Robolectric.buildActivity(ServerPreferenceActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.server_preference_port)).setText("50a");
		screen.findViewById(R.id.ok).performClick();
		assertFalse(screen.isFinishing());
	}
}
