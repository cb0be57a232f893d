package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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
import app.protocol.message.Packet;
import app.protocol.message.TextMessage;
import server.agis.AgisServer;

/** The new-message screen lists who wrote; picking one opens that conversation, where a reply goes out over the link. */
@RunWith(RobolectricTestRunner.class)
public class MessagesUserActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void senderIsListedAndAnsweredInConversation() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			Thread link = LinkLogin.logIn(app, server);

			TextMessage text = new TextMessage();
			text.setMetadata(new UpperKey("5551234"));
			text.setText("NEED WATER");
			app.getMessageProcessor().handleTextMessage(new Packet(1, text), AppConstants.MessageOrigin.MSG_SRC_TCP);

			MessagesUserActivity users = Robolectric.buildActivity(MessagesUserActivity.class).setup().get();
			ShadowLooper.idleMainLooper();
			ListView list = users.findViewById(R.id.list_users);
			int row = -1;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof RecordFields && ((RecordFields) item).getLatitude().contains("5551234")) row = i;
			}
			assertTrue("sender not listed", row >= 0);
			shadowOf(list).performItemClick(row);
			Intent conversation = shadowOf(users).getNextStartedActivity();
			assertEquals(MailBoxActivity2.class.getName(), conversation.getComponent().getClassName());
			assertTrue(conversation.getStringExtra("fromNumber").contains("5551234"));

			MailBoxActivity2 box = Robolectric.buildActivity(MailBoxActivity2.class, conversation).setup().get();
			((EditText) box.findViewById(R.id.compose_message)).setText("ON MY WAY");
			box.findViewById(R.id.conversation_send).performClick();
			String sent = app.getDxLog().toText(true);
			LongRunningService.requestClose();
			link.join(5000);
			// a free text, as a reply ('U', 'R'), went out
			assertTrue(sent, sent.contains(" X T 0  txt F U R ON MY WAY "));
		}
	}
}
