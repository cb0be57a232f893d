package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
