package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.messages.RecordFields;
import app.messages.UpperKey;
import app.protocol.message.Packet;
import app.protocol.message.TextMessage;

/** The new-message screen lists who wrote, and picking one opens that conversation. */
@RunWith(RobolectricTestRunner.class)
public class MessagesUserActivityTest {
	@Test
	public void senderIsListedAndOpensConversation() {
		TextMessage text = new TextMessage();
		text.setMetadata(new UpperKey("5551234"));
		text.setText("NEED WATER");
		LifeRingApplication.getInstance().getMessageProcessor()
				.handleTextMessage(new Packet(1, text), AppConstants.MessageOrigin.MSG_SRC_TCP);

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
	}
}
