package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.messages.RecordFields;

import server.agis.AgisServer;

/** A free text typed in the text screen goes out over the link to the server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TextMsgActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void typedTextIsSentOverTheLink() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			Thread link = LinkLogin.logIn(app, server);

			TextMsgActivity form = Robolectric.buildActivity(TextMsgActivity.class, MenuStarts.opened("MSG_FREETEXT")).setup().get();
			((EditText) form.findViewById(R.id.msg_body)).setText("RALLY AT CP3");
			form.findViewById(R.id.ok).performClick();
			assertTrue(form.isFinishing());
			String sent = app.getDxLog().toText(true);
			LongRunningService.requestClose();
			link.join(5000);
			assertTrue(sent, sent.contains(" X T ") && sent.contains(" txt "));
		}
	}

	/** A voice command reaches the text screen only while it is in front, also after it came back to the front. */
	@Test
	public void pausedScreenIgnoresVoiceCommands() {
		ActivityController<TextMsgActivity> screen = Robolectric.buildActivity(TextMsgActivity.class, MenuStarts.opened("MSG_FREETEXT")).setup();
		EditText body = screen.get().findViewById(R.id.msg_body);
		body.setText("RALLY AT CP3");
		screen.pause();
		screen.get().sendBroadcast(new Intent("delete text"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("RALLY AT CP3", body.getText().toString());
		screen.resume();
		screen.get().sendBroadcast(new Intent("delete text"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", body.getText().toString());
	}

	/**
	 * The voice commands that send or drop typed text ("okay", "cancel") reach the text, chat and
	 * quick action screens from this app only: their receivers are registered not exported.
	 */
	@Test
	public void voiceCommandReceiversAreAppOnly() {
		TextMsgActivity form = Robolectric.buildActivity(TextMsgActivity.class, MenuStarts.opened("MSG_FREETEXT")).setup().get();
		Robolectric.buildActivity(ChatActivity.class).setup();
		Robolectric.buildActivity(AmpActivity.class).setup();
		List<Class<?>> screens = new ArrayList<>();
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			Class<?> screen = w.broadcastReceiver.getClass().getEnclosingClass();
			if (w.intentFilter.matchAction("okay")) {
				assertTrue(screen + " takes voice commands from other apps", (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
				screens.add(screen);
			}
		}
		assertTrue(screens.toString(), screens.containsAll(Arrays.asList(TextMsgActivity.class, ChatActivity.class, AmpActivity.class)));
		// the program's own "okay" still reaches the screen: with no text typed it closes it
		form.sendBroadcast(new Intent("okay"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());
	}

	/** The own sent text shows in the inbox with its text, and a deleted one stays deleted. */
	@Test
	public void sentTextShowsInInboxAndStaysDeleted() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			Thread link = LinkLogin.logIn(app, server);
			for (String typed : new String[] { "RALLY AT CP3", "HOLD AT CP4" }) {
				TextMsgActivity form = Robolectric.buildActivity(TextMsgActivity.class, MenuStarts.opened("MSG_FREETEXT")).setup().get();
				((EditText) form.findViewById(R.id.msg_body)).setText(typed);
				form.findViewById(R.id.ok).performClick();
			}
			LongRunningService.requestClose();
			link.join(5000);

			MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class, MenuStarts.opened("FTEXT_MENU")).setup().get();
			ListView list = box.findViewById(android.R.id.list);
			assertEquals(2, list.getAdapter().getCount());
			assertEquals("HOLD AT CP4", ((RecordFields) list.getAdapter().getItem(0)).getName());
			shadowOf(list).performItemClick(0);
			String shown = ((TextView) box.findViewById(R.id.freeTextMsg)).getText().toString();
			assertTrue(shown, shown.contains("HOLD AT CP4"));
			box.findViewById(R.id.delete).performClick();

			box = Robolectric.buildActivity(MailBoxActivity.class, MenuStarts.opened("FTEXT_MENU")).setup().get();
			list = box.findViewById(android.R.id.list);
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("RALLY AT CP3", ((RecordFields) list.getAdapter().getItem(0)).getName());
		}
	}
}
