package app.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import android.os.Looper;

import com.lornevex.android.apps.filetransfer.service.FileTransferService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import server.agis.AgisServer;

import app.transfer.Kind;
import app.transfer.Status;
import app.protocol.message.Packet;
import app.transfer.Transfer;

/**
 * A finished upload is announced to the other units; the unit that reads the announcement queues
 * the download of the file.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferQueueTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the queue against the transfer server stand-in until the mailbox has grown or the queue is empty. */
	private static void runQueue(LifeRingApplication app, int mailboxSize) throws InterruptedException {
		for (int i = 0; i < 600 && (app.getFileTransferQueue().size() > 0 || app.getMessageSender().size() < mailboxSize); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** A sent photo is uploaded from its own folder, and the sender's mailbox copy names the file by its full path. */
	@Test
	public void sentPhotoIsUploadedAndFiledUnderItsPath() throws Exception {
		File root = tmp.newFolder("server");
		try (AgisServer server = new AgisServer(root, 0, 0, 0)) {
			LifeRingApplication app = LifeRingApplication.getInstance();
			app.getConfig().setPrimaryHost("127.0.0.1");
			app.getConfig().setPort(server.getPort());
			app.setConnectionMode(1);
			app.setConnectionState(2);
			app.getFileTransferQueue().clear();
			ServiceController<FileTransferService> controller = Robolectric.buildService(FileTransferService.class).create().startCommand(0, 1);
			try {
				byte[] data = "harbour at dawn".getBytes(StandardCharsets.US_ASCII);
				File photo = new File(tmp.newFolder("camera"), "dawn.jpg");
				Files.write(photo.toPath(), data);

				app.sendMediaMessage(app.getAppPreferences(), photo.getPath(), data.length, null, "dawn", 12);
				FreeTextMessageList box = app.getMessageSender();
				assertEquals(photo.getPath(), box.messageAt(box.size() - 1).getText().getValue());

				runQueue(app, 0);
				assertEquals(0, app.getFileTransferQueue().size());
				File stored = new File(root, "dawn.jpg");
				for (int i = 0; i < 100 && stored.length() < data.length; i++) Thread.sleep(50);
				assertArrayEquals(data, Files.readAllBytes(stored.toPath()));
			} finally {
				controller.destroy();
			}
		}
	}

	/** A media message announced by another unit is downloaded and then filed in the mailbox under that unit, once. */
	@Test
	public void downloadedMediaIsFiledInTheMailbox() throws Exception {
		File root = tmp.newFolder("server");
		try (AgisServer server = new AgisServer(root, 0, 0, 0)) {
			Files.write(new File(root, "quay.jpg").toPath(), "quay".getBytes(StandardCharsets.US_ASCII));
			LifeRingApplication app = LifeRingApplication.getInstance();
			app.getConfig().setPrimaryHost("127.0.0.1");
			app.getConfig().setPort(server.getPort());
			app.setConnectionMode(1);
			app.getConfig().setPrimaryAddressValue("UNIT7");
			app.getFileTransferQueue().clear();
			ServiceController<FileTransferService> controller = Robolectric.buildService(FileTransferService.class).create().startCommand(0, 1);
			try {
				Transfer upload = new Transfer();
				upload.setKind(Kind.PRIMARY);
				upload.setTrailer(new ShortText("UNIT9"));
				upload.setChecksum("quay.jpg");
				upload.setSize(4);
				upload.setMarkerKind('P');
				upload.setMarkerSuffix('P');
				upload.setMarkerIndex(-1);
				app.getFileTransferQueue().sendTransferStatus(upload, 'C', 'C', 'R');
				java.util.LinkedList<LogEntry> sentLog = ReflectionHelpers.getStaticField(DxLog.class, "entries");
				Packet sent = ReflectionHelpers.getField(sentLog.getLast(), "message");
				int before = app.getMessageSender().size();
				// received by another unit
				app.getConfig().setPrimaryAddressValue("UNIT8");

				// as the binary form carries it, with the file size
				app.getMessageProcessor().handleFileXfer(sent);
				runQueue(app, before + 1);

				FreeTextMessageList box = app.getMessageSender();
				assertEquals(before + 1, box.size());
				assertEquals("quay.jpg", box.messageAt(box.size() - 1).getText().getValue());
				assertEquals("filed under its sender", "UNIT7", box.messageAt(box.size() - 1).getSenderInfo().getSenderKey().getValue());
			} finally {
				controller.destroy();
			}
		}
	}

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

	/** Two records waiting for the same arrived file are both filed. */
	@Test
	public void arrivedFileTakesEveryRecordWaitingForIt() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		ServiceController<FileTransferService> controller = Robolectric.buildService(FileTransferService.class).create().startCommand(0, 1);
		try {
			for (String key : new String[] { "/media/a.jpg", "/media/b.jpg" }) {
				DBRecord waiting = new DBRecord(AppConstants.ServiceType.FIXEDPT);
				waiting.setText("abc;12");
				app.getChannelGroups().put(key, waiting);
			}
			Transfer arrived = new Transfer();
			arrived.setChecksum("abc");
			arrived.setSize(12);
			arrived.setMarkerKind('P');
			arrived.setState(Status.SUCCESS);
			FileTransferService.getInstance().getCompletedQueue().add(arrived);
			FileTransferService.getInstance().setActive(true);
			FileTransferQueue.handleTransferResult();
			assertTrue(app.getChannelGroups().isEmpty());
		} finally {
			controller.destroy();
		}
	}
}
