package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.messages.AlertBook;
import app.messages.AlertEntry;
import app.messages.NamedRef;
import app.messages.TrackFile;
import app.messages.UpperKey;
import app.protocol.message.BaseMessage;
import app.protocol.message.CommandMessage;
import app.protocol.message.MessageProtocol.MsgType;

import server.agis.AgisServer;

/** A received order opens its screen from the main screen and is answered there, back to the ordering unit. */
@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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

	/** An order another unit sent opens its screen from the main screen; the answer reaches that unit as a reply. A second unit's order opens its own screen and is answered to it. */
	@Test
	public void receivedOrderOpensAndIsAnswered() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			Thread link = LinkLogin.logIn(app, server);
			PeerUnit peer = new PeerUnit(server.getPort());
			PeerUnit second = new PeerUnit(server.getPort(), "BRAVO2");
			// the ordering units, known from their reports
			reportFrom(peer);
			reportFrom(second);
			LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
			AlertActivity screen = Robolectric.buildActivity(AlertActivity.class, orderFrom(peer, main, "ATTACK")).setup().get();
			screen.findViewById(R.id.wilco).performClick();
			PeerUnit.await(() -> peer.count(MsgType.MSG_COMMAND) > 0);
			assertNotNull("no answer reached the ordering unit", peer.last(MsgType.MSG_COMMAND));
			CommandMessage answer = (CommandMessage) peer.last(MsgType.MSG_COMMAND).getPayload();
			assertEquals("TALERT", answer.getCaller());
			assertEquals("WILCO", answer.getPayloadString());
			assertEquals(0, answer.getNumberInt());
			assertEquals("ATTACK", answer.getAuxText());
			// the second unit's order carries the same number: it is filed under its sender, opens its own screen, and is answered to it
			Intent opened = orderFrom(second, main, "WITHDRAW");
			assertEquals("the second unit's order opened another's screen", "BRAVO2", opened.getStringExtra("from"));
			Robolectric.buildActivity(AlertActivity.class, opened).setup().get().findViewById(R.id.cantco).performClick();
			PeerUnit.await(() -> "CANTCO".equals(lastCommandText(second)));
			assertEquals("the answer missed the second unit", "CANTCO", lastCommandText(second));
			// an answer is no order of this unit: the order list the menu opens stays empty
			CommandListActivity list = Robolectric.buildActivity(CommandListActivity.class, MenuStarts.opened("CANCEL")).setup().get();
			assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
			peer.close();
			second.close();
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	/** The unit reports its own track (number 0) in the form a unit sends it, with the unit's name; it waits until that track is known. */
	private static void reportFrom(PeerUnit unit) throws Exception {
		TrackFile own = new TrackFile();
		own.setName(new UpperKey(unit.name));
		LinkLogin.clearSent();
		LifeRingApplication.getInstance().getMessageProcessor().sendTrackReport(own, null, false, false);
		unit.send((BaseMessage) LinkLogin.lastSent(MsgType.MSG_TRACK_POSITION).getPayload(), "", true);
		PeerUnit.await(() -> LifeRingApplication.getInstance().getSessionManager().find(new UpperKey(unit.name), 0) != null);
	}

	/** The unit sends this unit an order with its own track's number; the intent by which the main screen opens its screen. */
	private static Intent orderFrom(PeerUnit unit, LifeRingMain main, String command) throws Exception {
		CommandMessage order = new CommandMessage();
		order.setCaller("TALERT");
		order.setNumber(0);
		order.setAuxText(command);
		unit.send(order, "", true);
		// the order is filed before it is announced: wait for the main screen to open its screen
		Intent[] opened = new Intent[1];
		PeerUnit.await(() -> {
			ShadowLooper.idleMainLooper();
			return (opened[0] = MenuStarts.started(main, AlertActivity.class)) != null;
		});
		assertNotNull("the main screen opened no order screen", opened[0]);
		return opened[0];
	}

	/** The text of the last command the unit received; null when none. */
	private static String lastCommandText(PeerUnit unit) {
		return unit.last(MsgType.MSG_COMMAND) == null ? null : ((CommandMessage) unit.last(MsgType.MSG_COMMAND).getPayload()).getPayloadString();
	}

	@Test
	public void cancelledOrderOffersOnlyAcknowledge() {
		AlertActivity screen = Robolectric.buildActivity(AlertActivity.class, order("CANCEL")).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ack).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.wilco).getVisibility());
		screen.findViewById(R.id.ack).performClick();
		assertEquals("ACK", lastOrderCompleted().getStringExtra("respCommand"));
	}

	/** While a cancelled order waits for its records to be removed, an order of this unit is recorded at once. */
	@Test
	public void orderIsRecordedWhileACancelWaits() throws Exception {
		AlertBook book = LifeRingApplication.getInstance().getAlertBook();
		AlertEntry cancel = new AlertEntry();
		cancel.setSequence(3);
		cancel.setSource("5551234");
		book.cancel(cancel);
		// past the removal's first wait
		Thread.sleep(2500);
		AlertEntry order = new AlertEntry();
		order.setSequence(4);
		order.setTarget("5551234");
		long start = System.currentTimeMillis();
		book.addAlertRecord(new NamedRef(order, "Sent"));
		assertTrue("recording the order waited for the removal", System.currentTimeMillis() - start < 2000);
	}
}
