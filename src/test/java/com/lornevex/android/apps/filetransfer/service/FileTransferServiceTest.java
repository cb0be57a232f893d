package com.lornevex.android.apps.filetransfer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.messages.BoundedName;
import app.messages.ShortText;
import app.transfer.Kind;
import app.transfer.Status;
import app.transfer.Transfer;
import server.agis.AgisServer;

/** Queued uploads and downloads go to the transfer server named in the settings (the stand-in on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FileTransferServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Transfer transfer(Kind kind, String dir, String name, long size) {
		Transfer t = new Transfer();
		t.setKind(kind);
		t.setTitle(dir);
		t.setChecksum(name);
		t.setSize(size);
		t.setDate(new Date(1767225600000L));
		t.setHeader(new ShortText("H1"));
		t.setTrailer(new ShortText("T1"));
		t.setDescriptor(new BoundedName("D1"));
		return t;
	}

	private static Transfer awaitCompleted(FileTransferService service) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Transfer done = service.pollCompleted();
			if (done != null) {
				return done;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void queuedUploadThenDownloadGoThroughTheServer() throws Exception {
		File root = tmp.newFolder("server");
		try (AgisServer server = new AgisServer(root, 0, 0, 0)) {
			LifeRingApplication app = LifeRingApplication.getInstance();
			app.getConfig().setPrimaryHost("127.0.0.1");
			app.getConfig().setPort(server.getPort());
			// Sync mode 1: transfers over TCP.
			app.setConnectionMode(1);

			byte[] data = "photo bytes, photo bytes".getBytes(StandardCharsets.US_ASCII);
			File outbox = tmp.newFolder("outbox");
			Files.write(new File(outbox, "shot 1.jpg").toPath(), data);

			ServiceController<FileTransferService> controller = Robolectric.buildService(FileTransferService.class).create()
					.startCommand(0, 1);
			FileTransferService service = controller.get();
			try {
				Transfer up = transfer(Kind.PRIMARY, outbox.getPath(), "shot 1.jpg", data.length);
				assertTrue(service.enqueue(up));
				assertSame(up, awaitCompleted(service));
				assertEquals(Status.COMPLETED, up.getState());
				assertArrayEquals(data, Files.readAllBytes(new File(root, "shot 1.jpg").toPath()));

				File inbox = tmp.newFolder("inbox");
				Transfer down = transfer(Kind.GENERAL, inbox.getPath(), "shot 1.jpg", data.length);
				assertTrue(service.enqueue(down));
				assertSame(down, awaitCompleted(service));
				assertEquals(Status.COMPLETED, down.getState());
				assertArrayEquals(data, Files.readAllBytes(new File(inbox, "shot 1.jpg").toPath()));

				// A file the server does not hold: the download fails and leaves nothing behind.
				Transfer missing = transfer(Kind.GENERAL, inbox.getPath(), "none.jpg", 5);
				assertTrue(service.enqueue(missing));
				assertSame(missing, awaitCompleted(service));
				assertEquals(Status.REMOTE_ERROR, missing.getState());
				assertTrue(!new File(inbox, "none.jpg").exists());

				int done = 0;
				for (Intent i : shadowOf(app).getBroadcastIntents()) {
					if ("com.lornevex.android.private.ACTION_XFER_COMPLETE".equals(i.getAction())) done++;
				}
				assertEquals(3, done);
			} finally {
				controller.destroy();
			}
		}
	}

	/** A download that brings fewer bytes than announced fails and keeps the file already received under that name. */
	@Test
	public void shortDownloadKeepsTheFileAlreadyThere() throws Exception {
		File root = tmp.newFolder("server");
		try (AgisServer server = new AgisServer(root, 0, 0, 0)) {
			LifeRingApplication app = LifeRingApplication.getInstance();
			app.getConfig().setPrimaryHost("127.0.0.1");
			app.getConfig().setPort(server.getPort());
			app.setConnectionMode(1);

			byte[] data = "photo bytes".getBytes(StandardCharsets.US_ASCII);
			Files.write(new File(root, "shot 2.jpg").toPath(), data);
			File inbox = tmp.newFolder("inbox");
			byte[] kept = "the photo received before".getBytes(StandardCharsets.US_ASCII);
			Files.write(new File(inbox, "shot 2.jpg").toPath(), kept);

			ServiceController<FileTransferService> controller = Robolectric.buildService(FileTransferService.class).create()
					.startCommand(0, 1);
			FileTransferService service = controller.get();
			try {
				Transfer down = transfer(Kind.GENERAL, inbox.getPath(), "shot 2.jpg", data.length + 10);
				assertTrue(service.enqueue(down));
				assertSame(down, awaitCompleted(service));
				assertEquals(Status.SIZE_MISMATCH, down.getState());
				assertArrayEquals(kept, Files.readAllBytes(new File(inbox, "shot 2.jpg").toPath()));
			} finally {
				controller.destroy();
			}
		}
	}
}
