package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The server endpoint screen stores the server the program connects to. */
@RunWith(RobolectricTestRunner.class)
public class ServerPreferenceActivityTest {
	@Test
	public void portThatIsNoNumberKeepsTheScreenOpen() {
		ServerPreferenceActivity screen = Robolectric.buildActivity(ServerPreferenceActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.server_preference_port)).setText("50a");
		screen.findViewById(R.id.ok).performClick();
		assertFalse(screen.isFinishing());
	}
}
