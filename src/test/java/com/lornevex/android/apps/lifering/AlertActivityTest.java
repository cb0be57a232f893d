package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A received order is answered from its screen, which reports the answer as ACTION_ORDER_COMPLETED. */
@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {
	private static Intent order(String subCommand) {
		return new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class)
				.putExtra("alertNumber", 3).putExtra("refNum", 9).putExtra("phone", "5551234")
				.putExtra("alertText", "MOVE NORTH").putExtra("subCommand", subCommand).putExtra("voiceAlert", 'N');
	}

	private static Intent lastOrderCompleted() {
		Intent found = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.lornevex.android.private.ACTION_ORDER_COMPLETED".equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	@Test
	public void cantcoAnswersTheOrder() {
		AlertActivity screen = Robolectric.buildActivity(AlertActivity.class, order("MOVE")).setup().get();
		screen.findViewById(R.id.cantco).performClick();

		Intent answer = lastOrderCompleted();
		assertNotNull(answer);
		assertEquals("CANTCO", answer.getStringExtra("respCommand"));
		assertEquals(3, answer.getIntExtra("alertNumber", -1));
		assertEquals("5551234", answer.getStringExtra("phone"));
	}

	@Test
	public void cancelledOrderOffersOnlyAcknowledge() {
		AlertActivity screen = Robolectric.buildActivity(AlertActivity.class, order("CANCEL")).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ack).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.wilco).getVisibility());
		screen.findViewById(R.id.ack).performClick();
		assertEquals("ACK", lastOrderCompleted().getStringExtra("respCommand"));
	}
}
