package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.CommandTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.messages.NamedRef;
import app.messages.TrackFile;
import app.messages.UpperKey;
import app.protocol.message.CommandMessage;
import app.protocol.message.MessageProtocol.MsgType;

import server.agis.AgisServer;

/** A call for fire from the main screen goes out to the fire support unit, whose answer shows in the order list (its own class: it checks the send log). */
@RunWith(RobolectricTestRunner.class)
public class CallForFireActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void callForFireIsSentToFireSupportUnitAndItsAnswerShows() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			Thread link = LinkLogin.logIn(app, server);
			PeerUnit unit = new PeerUnit(server.getPort(), "BATTERY1");
			TrackFile battery = new TrackFile();
			battery.setKey(new UpperKey("battery1"));
			battery.setOrigin(new UpperKey("battery1"));
			battery.setRoute(new UpperKey("GUNS"));
			battery.setTrackNumber(9);
			battery.setTrackId(9);
			battery.getStatistics().getSettings().setPending(true);
			app.getSessionManager().addTrack(battery);

			CallForFireActivity call = Robolectric.buildActivity(CallForFireActivity.class, MenuStarts.opened(CommandTable.firesKey)).setup().get();
			call.findViewById(R.id.ok).performClick();
			assertTrue(call.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(call).getResultCode());
			String sent = app.getDxLog().toText(true);
			assertTrue(sent, sent.contains(" com TALERT FIRES BATTERY1"));

			// the order shows in the order list the menu opens, with the call's target type and coordinates
			CommandListActivity list = Robolectric.buildActivity(CommandListActivity.class, MenuStarts.opened("CANCEL")).setup().get();
			ListView rows = list.findViewById(android.R.id.list);
			assertTrue("the order list is empty", rows.getAdapter().getCount() > 0);
			int row = 0;
			while (!"BATTERY1".equals(((NamedRef) rows.getAdapter().getItem(row)).target.getTargetName())) row++;
			assertEquals("Sent", ((NamedRef) rows.getAdapter().getItem(row)).name);
			TextView shown = rows.getAdapter().getView(row, null, rows).findViewById(R.id.field3);
			assertEquals(call.targetTypeSpinner.getSelectedItem() + "\n" + call.latitude + "\n" + call.longitude, shown.getText().toString());

			// the fire support unit answers WILCO as its order screen does: the row reads Responded
			PeerUnit.await(() -> unit.count(MsgType.MSG_COMMAND) > 0);
			CommandMessage order = (CommandMessage) unit.last(MsgType.MSG_COMMAND).getPayload();
			CommandMessage wilco = new CommandMessage();
			wilco.setCaller("TALERT");
			wilco.setNumber(order.getNumberInt());
			wilco.setAuxText(order.getAuxText());
			wilco.setPayloadText("WILCO");
			unit.send(wilco, "", true);
			NamedRef record = (NamedRef) rows.getAdapter().getItem(row);
			PeerUnit.await(() -> "Responded".equals(record.name));
			ShadowLooper.idleMainLooper();
			TextView state = rows.getAdapter().getView(row, null, rows).findViewById(R.id.field4);
			assertEquals("Responded", state.getText().toString());
			unit.close();
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	/** In airplane mode nothing goes out: the call stays open and says no unit received it. */
	@Test
	public void callInAirplaneModeIsNotReportedSent() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setAirplaneMode(1, true);
		TrackFile battery = new TrackFile();
		battery.setKey(new UpperKey("battery1"));
		battery.setOrigin(new UpperKey("battery1"));
		battery.setRoute(new UpperKey("GUNS"));
		battery.getStatistics().getSettings().setPending(true);
		app.getSessionManager().addTrack(battery);
		try {
			CallForFireActivity call = Robolectric.buildActivity(CallForFireActivity.class, MenuStarts.opened(CommandTable.firesKey)).setup().get();
			call.findViewById(R.id.ok).performClick();
			assertFalse(call.isFinishing());
			assertEquals("No fire support unit(s) available to receive this request", ShadowToast.getTextOfLatestToast());
		} finally {
			app.getSessionManager().getTracks().remove(battery);
		}
	}
}
