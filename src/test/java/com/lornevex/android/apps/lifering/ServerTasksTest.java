package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.lornevex.android.apps.filetransfer.service.FileNameCodec;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.velrolor.osm.MapDirectories;

import app.messages.AppPreferences;
import app.messages.DBRecord;
import app.messages.TrackFile;
import app.messages.UpperKey;
import app.protocol.message.KeyMgmtMessage;
import app.protocol.message.Packet;
import app.transfer.Transfer;
import server.agis.AgisServer;
import server.agis.LoudtalksServer;

/** The program's HTTP tasks against the server stand-in on 127.0.0.1, found through the server setting. */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AgisServer server;
	private LifeRingApplication app;
	private final SSLSocketFactory plainSsl = HttpsURLConnection.getDefaultSSLSocketFactory();

	@Before
	public void start() throws Exception {
		server = new AgisServer(tmp.newFolder("files"), 0, 0, 0);
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
		app = LifeRingApplication.getInstance();
		app.getConfig().setPrimaryHost("127.0.0.1:" + server.getHttpsPort());
	}

	@After
	public void stop() throws Exception {
		HttpsURLConnection.setDefaultSSLSocketFactory(plainSsl);
		server.close();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private TrackFile profiledTrack(String id, String photo) throws InterruptedException {
		Map<String, String> user = new LinkedHashMap<>();
		for (String key : new String[] { "id", "name", "liferingname", "position", "company", "employee_id", "fullname",
				"profile_photo", "profile_photo_lastModified", "profile_photo_size", "phone" }) {
			user.put(key, "");
		}
		user.put("id", id);
		user.put("company", "Bravo");
		user.put("fullname", "Ann Lee");
		user.put("phone", "5550107");
		user.put("profile_photo", photo);
		server.users.put(id, user);
		TrackFile t = new TrackFile();
		t.setKey(new UpperKey(id));
		app.getTrackFiles().updateTrack(t, false);

		new UserInfoTask().execute(id);
		TrackFile tf = app.getTrackFiles().find(new UpperKey(id), 0);
		await(() -> tf.getStatistics().getProfileState().isLoaded());
		assertTrue(tf.getStatistics().getProfileState().isLoaded());
		return tf;
	}

	@Test
	public void userProfileFillsTheTrack() throws Exception {
		TrackFile tf = profiledTrack("U7", "");
		assertEquals("5550107", tf.getTarget().getValue());
	}

	@Test
	public void elevationIsTheNearestSample() throws Exception {
		server.elevations.add(new double[] { 38.0, -77.0, 120.5 });
		server.elevations.add(new double[] { 39.0, -77.0, 410.0 });
		DBRecord r = new DBRecord();
		new ElevationFetchTask().execute("{\"lat\":38.9,\"lon\":-77.05}", r);
		await(r::isSelected);
		assertTrue(r.isSelected());
		assertEquals(410.0, r.getSpeed(), 0.001);
	}

	@Test
	public void overlayIsStoredUnderItsKey() throws Exception {
		app.getConfig().setPrimaryHost("127.0.0.1:" + server.getHttpPort());
		byte[] overlay = "DRAWING NONE".getBytes(StandardCharsets.US_ASCII);
		File served = new File(server.getRoot(), "LifeRing/serveroverlay/ops7.ovl");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), overlay);
		File stored = new File(AppConstants.overlayDir, "ops7.ovl");
		stored.delete();

		new OverlayDownloadTask().execute("ops7.ovl",
				String.format("http://%s/LifeRing/serveroverlay/%s", app.getServerHost(), "ops7.ovl"), overlay.length, 0L);
		await(() -> stored.length() == overlay.length);
		assertEquals("DRAWING NONE", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.US_ASCII));
	}

	@Test
	public void overlayKeepsItsRevisionTime() throws Exception {
		app.getConfig().setPrimaryHost("127.0.0.1:" + server.getHttpPort());
		byte[] overlay = "DRAWING NONE".getBytes(StandardCharsets.US_ASCII);
		File served = new File(server.getRoot(), "LifeRing/serveroverlay/ops8.ovl");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), overlay);
		File stored = new File(AppConstants.overlayDir, "ops8.ovl");
		new OverlayDownloadTask().execute("ops8.ovl",
				String.format("http://%s/LifeRing/serveroverlay/%s", app.getServerHost(), "ops8.ovl"), overlay.length, 1600000000000L)
				.get(10, TimeUnit.SECONDS);
		assertEquals(1600000000000L, stored.lastModified());
	}

	@Test
	public void transferDownloadLandsUnderItsTaskFolder() throws Exception {
		byte[] photo = "jpeg bytes".getBytes(StandardCharsets.US_ASCII);
		File served = new File(server.getRoot(), "task9/photo.jpg");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), photo);
		File target = tmp.newFolder("received");
		app.getFileTransferQueue().clear();
		Transfer transfer = new Transfer();
		transfer.setChecksum("task9/photo.jpg");
		transfer.setTitle(target.getPath());
		transfer.setSize(photo.length);

		String line = "AGIS GET H T " + FileNameCodec.encode("task9/photo.jpg") + " " + photo.length + " 0 D";
		new FileDownloadTask().execute(line, false, transfer).get(10, TimeUnit.SECONDS);
		File received = new File(target, "task9/photo.jpg");
		assertEquals("jpeg bytes", new String(Files.readAllBytes(received.toPath()), StandardCharsets.US_ASCII));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a received file is not queued again", 0, app.getFileTransferQueue().size());
	}

	@Test
	public void voiceKeySignsInToTheLoudtalksServer() throws Exception {
		try (LoudtalksServer voice = new LoudtalksServer(0, "")) {
			voice.users.put("ann", "s3cret");
			app.voiceEnabled = true;
			KeyMgmtMessage key = new KeyMgmtMessage();
			key.setChannel(0);
			key.setAlias(voice.getAddress());
			key.setGroup("ann");
			key.setRole("s3cret");
			app.getMessageProcessor().handleKeyMgmt(new Packet(1, key));
			assertTrue("not signed in", voice.signedIn.containsValue("ann"));
			assertTrue(app.getLoudtalks().logout());
		}
	}

	@Test
	public void webMapTileRequestIsFetchedFromTheTileServer() throws Exception {
		app.getConfig().setInternetMapUrl("http://127.0.0.1:" + server.getHttpPort() + "/tiles/");
		File served = new File(server.getRoot(), "tiles/3/4/2.png");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), "png tile".getBytes(StandardCharsets.US_ASCII));
		File tile = new File(MapDirectories.MAPNIK_TILE_BASE, "3/4/2.png");
		tile.delete();

		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		WebView web = main.findViewById(R.id.open_layer_web_view);
		OpenLayerRenderer.JsBridge bridge = (OpenLayerRenderer.JsBridge) shadowOf(web).getJavascriptInterface("androidInterface");
		bridge.mapServerRequestOSM(3, 4, 2);
		await(() -> tile.isFile() && !app.getPendingTiles().contains(tile.getPath()));
		assertEquals("png tile", new String(Files.readAllBytes(tile.toPath()), StandardCharsets.US_ASCII));
		assertFalse(app.getPendingTiles().contains(tile.getPath()));
	}

	/** A vector tile asked for while no vector map is on the device is not left pending, so it is asked for again later. */
	@Test
	public void vectorTileWithoutMapIsNotLeftPending() throws Exception {
		File tile = new File(MapDirectories.TILE_BASE_AGIS, "3/4/2.pbf");
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		WebView web = main.findViewById(R.id.open_layer_web_view);
		((OpenLayerRenderer.JsBridge) shadowOf(web).getJavascriptInterface("androidInterface")).mapServerRequestDirectVector(3, 4, 2);
		await(() -> !app.getPendingTiles().contains(tile.getPath()));
		assertFalse(app.getPendingTiles().contains(tile.getPath()));
	}

	/** The web map page's base tiles go through the app to the tile server of the settings (INTERNET_MAP_URL). */
	@Test
	public void webMapPageTilesComeFromTheTileServer() throws Exception {
		app.getConfig().setInternetMapUrl("http://127.0.0.1:" + server.getHttpPort() + "/tiles/");
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 't', 'i', 'l', 'e' };
		File served = new File(server.getRoot(), "tiles/5/9/11.png");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), png);

		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		WebView web = main.findViewById(R.id.open_layer_web_view);
		android.webkit.WebResourceResponse tile = shadowOf(web).getWebViewClient()
				.shouldInterceptRequest(web, "https://appassets.androidplatform.net/agis-openstreet/5/9/11.png");
		assertEquals(200, tile.getStatusCode());
		assertEquals(new String(png, StandardCharsets.ISO_8859_1), new String(tile.getData().readAllBytes(), StandardCharsets.ISO_8859_1));
	}

	/** The server's key messages name the stream server (key 6) and the access token (key 7). */
	private void streamServerFromKeys() {
		KeyMgmtMessage url = new KeyMgmtMessage();
		url.setChannel(6);
		url.setAlias("https://127.0.0.1:" + server.getHttpsPort() + "/");
		app.getMessageProcessor().handleKeyMgmt(new Packet(1, url));
		KeyMgmtMessage token = new KeyMgmtMessage();
		token.setChannel(7);
		token.setNote("tok42");
		app.getMessageProcessor().handleKeyMgmt(new Packet(2, token));
	}

	private static Map<String, Object> broadcast(String id, String description, String metaData, long start) {
		Map<String, Object> b = new LinkedHashMap<>();
		b.put("streamId", id);
		b.put("name", id);
		b.put("description", description);
		b.put("status", "broadcasting");
		b.put("latitude", "38.9");
		b.put("longitude", "-77.0");
		b.put("altitude", "12");
		b.put("metaData", metaData);
		b.put("plannedStartDate", start);
		b.put("plannedEndDate", start + 3600);
		return b;
	}

	@Test
	public void liveBroadcastsBecomeTracks() throws Exception {
		server.broadcasts.add(broadcast("cam1", "gate", "{}", 0));
		Robolectric.buildActivity(LifeRingMain.class).setup();
		streamServerFromKeys();
		app.runPeriodicTasks();
		await(() -> app.getTrackStore().getTrackByAlias("cam1") != null);
		TrackFile cam = app.getTrackStore().getTrackByAlias("cam1");
		assertEquals(38.9, cam.getLatitude(), 1e-9);
		assertEquals("gate", cam.getInfo());

		// the stream has ended: the next sync clears its track and refreshes the map
		server.broadcasts.clear();
		shadowOf(app).clearBroadcastIntents();
		app.runPeriodicTasks();
		await(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.lornevex.android.private.ACTION_REFRESH_MAP".equals(i.getAction())));
		assertTrue("the ended stream's track was not cleared", shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.lornevex.android.private.ACTION_REFRESH_MAP".equals(i.getAction())));
		assertEquals("", cam.getLabel().getText());
	}

	@Test
	public void ownConferenceSoonRaisesAnAlert() throws Exception {
		String me = AppPreferences.getInstance().getCurrentUser().getId();
		long start = System.currentTimeMillis() / 1000 + 180;
		server.broadcasts.add(broadcast("conf1", "briefing", "{\"owner\":{\"id\":\"" + me + "\",\"name\":\"me\"}}", start));
		streamServerFromKeys();
		app.runPeriodicUpdate();
		await(() -> app.getErrorDialog() != null);
		String text = shadowOf(app.getErrorDialog()).getMessage().toString();
		assertTrue(text, text.contains("briefing"));
		assertTrue("three minutes ahead is the five minute alert: " + text,
				text.contains(app.getString(R.string.conference_5_mins)));
	}

	// ---- fault-prone branches

	@Test
	public void profilePhotoOutsideTheProfileFolderIsIgnored() throws Exception {
		TrackFile tf = profiledTrack("U8", "../../../etc/passwd");
		assertFalse(tf.getStatistics().hasPhoto());
	}

	@Test
	public void shortTransferIsQueuedAgainUnderItsTemporaryName() throws Exception {
		File served = new File(server.getRoot(), "task5/clip.amr");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), new byte[10]);
		File target = tmp.newFolder("partial");
		app.getFileTransferQueue().clear();
		Transfer transfer = new Transfer();
		transfer.setChecksum("task5/clip.amr");
		transfer.setTitle(target.getPath());
		transfer.setSize(4096);

		String line = "AGIS GET H T " + FileNameCodec.encode("task5/clip.amr") + " 4096 0 D";
		new FileDownloadTask().execute(line, false, transfer).get(10, TimeUnit.SECONDS);
		assertFalse(new File(target, "task5/clip.amr").exists());
		assertTrue(new File(target, "task5/clip.amr.tmp").exists());
		assertEquals(1, app.getFileTransferQueue().size());
	}
}
