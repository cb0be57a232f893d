package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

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

/** A text message received by the message processor shows in the open mailbox, and a video the camera returns is sent from its file. */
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

	/** A video the camera returns as a content URI is sent from a file that holds it. */
	@Test
	public void videoReturnedAsContentIsSentFromAFile() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		Intent open = new Intent(app, MailBoxActivity2.class)
				.putExtra("type", 3).putExtra("allMessages", true).putExtra("fromNumber", "5551234");
		MailBoxActivity2 box = Robolectric.buildActivity(MailBoxActivity2.class, open).setup().get();
		File capture = new File(Files.createTempDirectory("video").toFile(), "20250101_120000.mp4");
		app.setStorageDir(capture);
		Uri video = Uri.parse("content://media/external/video/media/7");
		shadowOf(app.getContentResolver()).registerInputStream(video, new ByteArrayInputStream(new byte[] {1, 2, 3}));

		box.getSupportFragmentManager().getFragments().get(0).onActivityResult(105, Activity.RESULT_OK, new Intent().setData(video));

		assertEquals(3, capture.length());
		assertTrue("the video was not sent from its file", app.getFileTransferQueue().containsFile(capture.getName()));
	}
}
