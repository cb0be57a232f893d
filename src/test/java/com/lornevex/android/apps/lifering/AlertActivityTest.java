package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.messages.TrackFile;
import app.messages.UpperKey;
import app.protocol.message.CommandMessage;
import app.protocol.message.Packet;

/** A received order opens its screen from the main screen and is answered there; the answer is reported as ACTION_ORDER_COMPLETED. */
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
	public void receivedOrderOpensAndIsAnswered() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		TrackFile hq = new TrackFile();
		hq.setKey(new UpperKey("hq1"));
		hq.setOrigin(new UpperKey("hq1"));
		hq.setTrackNumber(5);
		hq.setTrackId(5);
		app.getSessionManager().addTrack(hq);
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		CommandMessage order = new CommandMessage();
		order.setCaller("TALERT");
		order.setMetadata(new UpperKey("hq1"));
		order.setNumber(5);
		order.setAuxText("ATTACK");
		app.getMessageProcessor().handleCommand(new Packet(1, order));
		ShadowLooper.idleMainLooper();

		Intent opened = MenuStarts.started(main, AlertActivity.class);
		AlertActivity screen = Robolectric.buildActivity(AlertActivity.class, opened).setup().get();
		screen.findViewById(R.id.wilco).performClick();
		Intent answer = lastOrderCompleted();
		assertEquals("WILCO", answer.getStringExtra("respCommand"));
		assertEquals(5, answer.getIntExtra("alertNumber", -1));
		assertEquals("ATTACK", answer.getStringExtra("subCommand"));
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
