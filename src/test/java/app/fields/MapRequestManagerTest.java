package app.fields;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornevex.android.apps.filetransfer.service.FileTransferService;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.protocol.message.ByteCodec;
import app.protocol.message.MapResponse;
import app.protocol.message.Message2;
import app.protocol.message.Packet;
import app.protocol.transport.MessageBase;
import server.agis.AgisServer;

/**
 * A map response's tile file is fetched from the transfer server named in the settings (the stand-in on 127.0.0.1),
 * started and finished through the application's transfer receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRequestManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tileOfAMapResponseIsFetchedIntoTheTileFolder() throws Exception {
		File root = tmp.newFolder("server");
		byte[] tile = new byte[300];
		for (int i = 0; i < tile.length; i++) tile[i] = (byte) i;
		new File(root, "11").mkdirs();
		Files.write(new File(root, "11/12.png").toPath(), tile);
		try (AgisServer server = new AgisServer(root, 0, 0, 0)) {
			LifeRingApplication app = LifeRingApplication.getInstance();
			app.getConfig().setPrimaryHost("127.0.0.1");
			app.getConfig().setPort(server.getPort());
			app.setConnectionMode(1);
			ServiceController<FileTransferService> controller = Robolectric.buildService(FileTransferService.class).create()
					.startCommand(0, 1);
			try {
				for (int i = 0; i < 100 && !FileTransferService.getInstance().isRunning(); i++) Thread.sleep(50);
				// version 11, one 'S' map file of 300 bytes (the text form lists nine name:size:type triples)
				Message2 text = new Packet(0, "agis:mrsp:1700000000:5551234:7:1:11:1:10/5/12.png:300:S"
						+ ":A:0:R:B:0:R:C:0:R:D:0:R:E:0:R:F:0:R:G:0:R:H:0:R").getPayload();
				// the server's answer comes as a binary frame
				MapResponse response = (MapResponse) new Packet(new MessageBase(),
						ByteCodec.concat(new Packet(3, text).toBytes(), text.toBytes())).getPayload();

				app.getMapServer().processMapResponse(response);
				assertEquals(1, app.getMapTransferQueue().size());

				// the queue's start and the service's completion are broadcasts, handled on the main looper
				File out = new File(AppConstants.tilesDir, "agis/11/12.png");
				for (int i = 0; i < 100 && app.getMapTransferQueue().getDoneInfoCount() == 0; i++) {
					ShadowLooper.idleMainLooper();
					Thread.sleep(50);
				}
				assertTrue(out.isFile());
				assertArrayEquals(tile, Files.readAllBytes(out.toPath()));
				// the completed transfer went through handleTransferResult to the map queue
				assertEquals(1, app.getMapTransferQueue().getDoneInfoCount());
				assertEquals(0, app.getFileTransferQueue().getDoneInfoCount());

				// the same file is not fetched again
				app.getMapServer().processMapResponse(response);
				assertEquals(0, app.getMapTransferQueue().size());
			} finally {
				controller.destroy();
			}
		}
	}

	/** A zipped map file whose name gives the longitude in four digits before E or W goes under that longitude's folder. */
	@Test
	public void zippedMapFileIsQueuedUnderItsLongitudeFolder() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.getMapTransferQueue().clear();
		Message2 text = new Packet(0, "agis:mrsp:1700000000:5551234:7:1:11:1:MAPSET1234EA4512N.zip:300:Z"
				+ ":A:0:R:B:0:R:C:0:R:D:0:R:E:0:R:F:0:R:G:0:R:H:0:R").getPayload();
		MapResponse response = (MapResponse) new Packet(new MessageBase(),
				ByteCodec.concat(new Packet(3, text).toBytes(), text.toBytes())).getPayload();

		app.getMapServer().processMapResponse(response);
		assertEquals(1, app.getMapTransferQueue().size());
		assertEquals("012E/45N/MAPSET1234EA4512N.zip", app.getMapTransferQueue().getTransfer(0).getChecksum());
	}
}
