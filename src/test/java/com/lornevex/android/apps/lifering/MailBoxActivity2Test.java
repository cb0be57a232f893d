package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.messages.RecordFields;
import app.messages.UpperKey;
import app.protocol.message.Packet;
import app.protocol.message.TextMessage;

/** A text message received by the message processor shows in the open mailbox. */
@RunWith(RobolectricTestRunner.class)
public class MailBoxActivity2Test {
	@Test
	public void receivedTextShowsInMailbox() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), MailBoxActivity2.class)
				.putExtra("type", 3).putExtra("allMessages", true).putExtra("fromNumber", "5551234");
		MailBoxActivity2 box = Robolectric.buildActivity(MailBoxActivity2.class, open).setup().get();

		TextMessage text = new TextMessage();
		text.setMetadata(new UpperKey("5551234"));
		text.setText("MEET AT RP2");
		LifeRingApplication.getInstance().getMessageProcessor()
				.handleTextMessage(new Packet(1, text), AppConstants.MessageOrigin.MSG_SRC_TCP);
		ShadowLooper.idleMainLooper();

		ListAdapter shown = ((ListView) box.findViewById(R.id.conversationList)).getAdapter();
		boolean found = false;
		for (int i = 0; i < shown.getCount(); i++) {
			found |= shown.getItem(i) instanceof RecordFields && "MEET AT RP2".equals(((RecordFields) shown.getItem(i)).getName());
		}
		assertTrue("message not shown", found);
	}
}
