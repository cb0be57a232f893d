package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.transfer.Kind;
import app.protocol.message.Packet;
import app.transfer.Transfer;

/**
 * A finished upload is announced to the other units; the unit that reads the announcement queues
 * the download of the file.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferQueueTest {
	@Test
	public void completedUploadAnnouncementQueuesTheDownload() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setConnectionMode(1);
		app.getConfig().setPrimaryAddressValue("UNIT7");
		Transfer upload = new Transfer();
		upload.setKind(Kind.PRIMARY);
		upload.setTrailer(new ShortText("UNIT9"));
		upload.setChecksum("f00d1234");
		upload.setSize(2048);
		upload.setMarkerKind('P');
		upload.setMarkerSuffix('P');
		upload.setMarkerIndex(5);
		upload.setDescription("BRIDGE");
		app.getFileTransferQueue().clear();
		app.getFileTransferQueue().sendTransferStatus(upload, 'C', 'C', 'R');

		// what went out, as the send log holds it, travels as text to the other unit
		java.util.LinkedList<LogEntry> sentLog = ReflectionHelpers.getStaticField(DxLog.class, "entries");
		Packet sent = ReflectionHelpers.getField(sentLog.getLast(), "message");
		assertNotNull("no status announcement sent", sent);
		app.getMessageProcessor().handleFileXfer(new Packet(0, sent.toFieldString()));
		assertEquals(1, app.getFileTransferQueue().size());
		assertTrue(app.getFileTransferQueue().contains("f00d1234"));
	}
}
