package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.messages.RecordFields;

import app.messages.UpperKey;
import app.protocol.message.MessageProtocol.MsgType;
import app.protocol.message.Packet;
import app.protocol.message.TextMessage;

import server.agis.AgisServer;

/** A text another unit sent shows in the inbox opened from the menu, and a reply goes to its sender. */
@RunWith(RobolectricTestRunner.class)
public class MailBoxActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void receivedTextShowsAndReplyGoesToSender() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			Thread link = LinkLogin.logIn(app, server);
			PeerUnit peer = new PeerUnit(server.getPort());
			TextMessage text = new TextMessage();
			text.setText("CHECKPOINT CLEAR");
			// the text form, as a unit with binary frames off sends it
			peer.send(text, "", false);
			PeerUnit.await(() -> app.getMessageSender().size() > 0);

			MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class, MenuStarts.opened("FTEXT_MENU")).setup().get();
			ListView list = box.findViewById(android.R.id.list);
			assertEquals(1, list.getAdapter().getCount());
			shadowOf(list).performItemClick(0);
			String shown = ((TextView) box.findViewById(R.id.freeTextMsg)).getText().toString();
			assertTrue(shown, shown.contains("CHECKPOINT CLEAR"));

			box.findViewById(R.id.reply).performClick();
			Intent reply = shadowOf(box).getNextStartedActivity();
			assertEquals(TextMsgActivity.class.getName(), reply.getComponent().getClassName());
			assertEquals(PeerUnit.ID, reply.getStringExtra("phoneNum"));
			TextMsgActivity form = Robolectric.buildActivity(TextMsgActivity.class, reply).setup().get();
			((EditText) form.findViewById(R.id.msg_body)).setText("COPY");
			form.findViewById(R.id.ok).performClick();
			PeerUnit.await(() -> peer.count(MsgType.MSG_TEXT_MESSAGE) > 0);
			assertEquals("the reply reaches the sender", "COPY",
					((TextMessage) peer.last(MsgType.MSG_TEXT_MESSAGE).getPayload()).getText().getValue());
			peer.close();
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	@Test
	public void receivedTextShowsInConversationList() {
		TextMessage text = new TextMessage();
		text.setMetadata(new UpperKey("5551234"));
		text.setText("NEED WATER");
		LifeRingApplication.getInstance().getMessageProcessor()
				.handleTextMessage(new Packet(1, text), AppConstants.MessageOrigin.MSG_SRC_TCP);

		MessagesMain messages = Robolectric.buildActivity(MessagesMain.class, MenuStarts.opened("MSGLIST")).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = messages.findViewById(R.id.list);
		int row = -1;
		for (int i = 2; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof RecordFields && ((RecordFields) item).getLatitude().contains("5551234")) row = i;
		}
		assertTrue("conversation not listed", row >= 0);
		View shown = list.getAdapter().getView(row, null, list);
		assertEquals("NEED WATER", ((TextView) shown.findViewById(R.id.list_msg)).getText().toString());
	}
}
