package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.messages.AppPreferences;
import app.messages.ChatItem;

/** Chat text typed and sent goes out through the message processor; a received chat shows in the list. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	@Test
	public void typedChatIsSentAndReceivedChatShows() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setConnectionMode(1);
		app.getConfig().setLocationNameFromText("ALPHA");
		// the own name, as the name dialog stores it
		AppPreferences.getInstance().setUserName("ALPHA");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();

		((EditText) chat.findViewById(R.id.chatText)).setText("HOLD AT BRIDGE");
		chat.findViewById(R.id.ok).performClick();
		String sent = app.getDxLog().toText(true);
		assertTrue(sent, sent.contains(" X T ") && sent.contains(" cha 14 "));
		assertEquals("", ((EditText) chat.findViewById(R.id.chatText)).getText().toString());
		ListView list = chat.findViewById(R.id.chatlist);
		ChatItem own = (ChatItem) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
		assertEquals("HOLD AT BRIDGE", own.getMessage());
		assertEquals("the own copy names no sender", "ALPHA", own.getName());

		app.getChatManager().addChatMessage("bravo", "Bravo", "ROGER BRIDGE", false, System.currentTimeMillis());
		ShadowLooper.idleMainLooper();
		ChatItem last = (ChatItem) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
		assertEquals("ROGER BRIDGE", last.getMessage());

		// a chat that arrived marks the main screen until the chats are shown
		LifeRingMain.setChatPending(true);
		Robolectric.buildActivity(ChatActivity.class).setup();
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.refreshDetails();
		String status = ((android.widget.TextView) main.findViewById(R.id.main_status)).getText().toString();
		assertFalse(status, status.contains("chat"));
	}
}
