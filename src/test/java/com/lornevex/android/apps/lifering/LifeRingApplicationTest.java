package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import app.crypto.CryptoManager;
import app.fields.TimeUtil;
import app.protocol.message.ByteCodec;
import app.messages.DBRecord;
import com.lornevex.android.apps.lifering.googleMaps.LifeRingMapController;
import com.lornevex.android.apps.lifering.ui.MapOverlayItem;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.apps.movement.TrackLogger;
import com.lornevex.android.widget.SymbolIcons;

import app.messages.TrackFile;
import app.transfer.Transfer;
import app.net.Connection2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.lornevex.android.apps.lifering.util.MapTileRequest;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import server.agis.AgisServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LifeRingApplicationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * With the AES setting in the settings file and the key file, the program logs in to a server
	 * that holds the same key (it reads the encrypted login), and what it sends reaches another
	 * unit encrypted.
	 */
	@Test
	public void aesSettingEncryptsWhatIsSentWithTheKeyFile() throws Exception {
		byte[] key = "k3y0f7h3unit\n".getBytes(StandardCharsets.US_ASCII);
		File keyFile = new File(AppConstants.cryptoDir, "crypto.key");
		File settings = new File(AppConstants.configDir, "agis_loc_init.def");
		byte[] saved = settings.isFile() ? Files.readAllBytes(settings.toPath()) : null;
		String savedKey = ReflectionHelpers.getStaticField(CryptoManager.class, "key");
		AppConstants.cryptoDir.mkdirs();
		Files.write(keyFile.toPath(), key);
		Files.write(settings.toPath(), "ENCRYPTION_TYPE AES\n".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		File root = tmp.newFolder("files");
		Files.write(new File(root, "crypto.key").toPath(), key);
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(root, 0, 0, 0)) {
			Robolectric.buildActivity(StartupActivity.class).setup();
			ShadowLooper.idleMainLooper();
			PeerUnit peer = new PeerUnit(server.getPort());
			Thread link = LinkLogin.logIn(app, server);
			assertEquals("logged in with the encrypted login", 2, app.getConnectionState());
			app.getMessageProcessor().sendCommand("ERASEDWG", 5, null);
			String got = "";
			for (int i = 0; i < 100 && !got.contains("AGISBIN"); i++) {
				Thread.sleep(50);
				synchronized (peer.got) {
					got = new String(peer.got.toByteArray(), StandardCharsets.ISO_8859_1);
				}
			}
			int frames = 0;
			for (int i = got.indexOf("AGISBIN"); i >= 0; i = got.indexOf("AGISBIN", i + 7), frames++) {
				byte[] lengthWord = got.substring(i + 27, i + 31).getBytes(StandardCharsets.ISO_8859_1);
				assertEquals("sent with the cipher flag", 1, ByteCodec.unpackInts(lengthWord, new int[] {16, 10, 1, 3, 2})[2]);
			}
			assertTrue("nothing relayed from the program", frames > 0);
			peer.socket.close();
			LongRunningService.requestClose();
			link.join(5000);
		} finally {
			// the storage folders and the key are kept across tests
			keyFile.delete();
			if (saved == null) settings.delete(); else Files.write(settings.toPath(), saved);
			ReflectionHelpers.setStaticField(CryptoManager.class, "key", savedKey);
		}
	}


	/** The server's entitlement decides the features; a malformed entitlement restricts them. */
	@Test
	public void entitlementGatesFeatures() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		assertTrue(app.applyEntitlement(new JSONObject()));
		assertTrue(app.hasFeature("chat"));

		assertFalse(app.applyEntitlement(new JSONObject("{\"entitlement\":\"yes\"}")));
		assertFalse(app.hasFeature("chat"));
		assertFalse(app.isFeatureAvailable("messaging"));
	}

	/** The master timer's 2 s tick runs the periodic tasks, which refresh the navigation bar. */
	@Test
	public void twoSecondTickRunsPeriodicTasks() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		shadowOf(app).clearBroadcastIntents();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		boolean navbar = false;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			navbar |= "com.lornevex.android.private.ACTION_TIMER_NAVBAR".equals(intent.getAction());
		}
		assertTrue(navbar);
	}

	/** With local time on, a time shows in the device's zone: 12:00 UTC in January is 13:00 in Berlin. */
	@Test
	public void localTimeShowsTheZonesClockTime() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			app.getConfig().setLocalTime(true);
			assertEquals("13:00:00", app.formatTime(1705320000000L));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	/** A spiral download queues one area per zoom level; an area is complete once all its tiles have arrived. */
	@Test
	public void spiralDownloadCountsArrivingTiles() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.startSpiralDownload(9, new LatLngBounds(new LatLng(51.50, -0.13), new LatLng(51.51, -0.12)), 10);
		assertEquals(2, app.getDownloadAreas().size());
		MapTileRequest first = app.getDownloadAreas().get(0);
		assertEquals(9, first.getZoom());
		assertFalse(first.isTiled());
		for (int x = first.getBottomRight().x; x <= first.getTopLeft().x; x++) {
			for (int y = first.getTopLeft().y; y <= first.getBottomRight().y; y++) {
				app.onTileDownloaded("9/" + x + "/" + y);
			}
		}
		assertTrue(first.isTiled());
		assertFalse(app.getDownloadAreas().get(1).isTiled());
	}

	/** A broadcast not yet known, reported as an update of known streams only, makes no track. */
	@Test
	public void unknownStreamInAKnownOnlyUpdateMakesNoTrack() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.addVideoStream("CAM8", 51.6, -0.11, 20.0, "Gate", "null", true);
		assertNull(app.getTrackStore().getTrackByAlias("CAM8"));
	}

	/** The expiry pass deletes a locally made marker whose end time has passed and keeps a current one. */
	@Test
	public void expiryPassDeletesExpiredMarkers() {
		long now = TimeUtil.millisToSeconds(System.currentTimeMillis());
		DBRecord expired = new DBRecord(AppConstants.ServiceType.FIXEDPT);
		expired.setSender("");
		expired.setEndTime(now - 3600);
		DBRecord current = new DBRecord(AppConstants.ServiceType.FIXEDPT);
		current.setSender("");
		current.setEndTime(now + 3600);
		DBLocal.putRecord(expired, false);
		DBLocal.putRecord(current, false);

		LifeRingApplication.getInstance().updateExpiryStates();

		assertNull(DBLocal.getRecord(AppConstants.ServiceType.FIXEDPT, expired.getDbRecordNumber()));
		assertNotNull(DBLocal.getRecord(AppConstants.ServiceType.FIXEDPT, current.getDbRecordNumber()));
	}

	/** The marker sweep takes a shape whose end time (seconds) is before the GPS fix off the map and keeps one not yet ended. */
	@Test
	public void markerSweepKeepsShapesNotYetEnded() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		app.setCurrentActivity(main);
		app.getConfig().setMapType("2;");
		app.setMapFragment(new LifeRingMapController(main));
		final Location fix = new Location("gps");
		fix.setTime(1700000000000L);
		app.setTrackLogger(new TrackLogger() {
			@Override
			public Location getLastGpsFix() {
				return fix;
			}
		});
		GeoJsonLayer layer = new GeoJsonLayer(null, new JSONObject());
		GeoJsonFeature ended = new GeoJsonFeature(null, "ended", null, null);
		GeoJsonFeature current = new GeoJsonFeature(null, "current", null, null);
		layer.addFeature(ended);
		layer.addFeature(current);
		ArrayList<MapOverlayItem> items = new ArrayList<>();
		items.add(new MapOverlayItem(ended, 1699990000L, 1699999000L));
		items.add(new MapOverlayItem(current, 1699990000L, 1700001000L));
		app.getMapController().getCachedRoutes().put("overlay-1", layer);
		app.getMapController().getCachedGroups().put("overlay-1", items);
		app.refreshMarkers();
		shadowOf(Looper.getMainLooper()).idle();
		List<Object> left = new ArrayList<>();
		for (GeoJsonFeature f : layer.getFeatures()) left.add(f);
		assertEquals(Collections.singletonList(current), left);
	}

	/** With P25 on, audio arriving on the datagram socket goes to the radio link, which becomes active. */
	@Test
	public void datagramAudioActivatesTheRadioLink() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.getConfig().setP25Enabled(true);
		Connection2 link = new Connection2(null);
		app.setListenerRegistry(link);
		DatagramSocket audio = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		app.setDatagramSocket(audio);
		app.startReceiverThread();
		try (DatagramSocket out = new DatagramSocket()) {
			byte[] data = {1, 2, 3};
			for (int i = 0; i < 50 && !link.isActive(); i++) {
				out.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), audio.getLocalPort()));
				Thread.sleep(100);
			}
		} finally {
			app.audioRunning = false;
			audio.close();
			app.getConfig().setP25Enabled(false);
		}
		assertTrue(link.isActive());
	}

	@Test
	public void datagramAudioPlaysWithoutTheRadioLink() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		DatagramSocket audio = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		app.setDatagramSocket(audio);
		app.startReceiverThread();
		try (DatagramSocket out = new DatagramSocket()) {
			byte[] data = new byte[2560];
			for (int i = 0; i < 50 && app.getAudioTrack() == null; i++) {
				out.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), audio.getLocalPort()));
				Thread.sleep(100);
			}
		} finally {
			app.audioRunning = false;
			audio.close();
		}
		assertNotNull(app.getAudioTrack());
	}

	/** A GPS fix, as the movement tracker records it, shows as GPS in the status line. */
	@Test
	public void gpsFixShowsInTheStatusLine() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setSyncState(AppConstants.SourceStatus.SYNC);
		String line = app.getTransferQueue().buildStatusLine(false);
		assertTrue(line, line.contains("Gps"));
	}

	/** The link's restart request starts the link service again. */
	@Test
	public void restartRequestStartsTheLinkService() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		Robolectric.buildActivity(LifeRingMain.class).setup();
		while (shadowOf(app).getNextStartedService() != null) { }
		app.sendBroadcast(new Intent("com.lornevex.android.private.START_LONG_RUNNING_SERVICE"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LongRunningService.class.getName(), started.getComponent().getClassName());
		assertEquals("STARTFOREGROUND_ACTION", started.getAction());
	}

	/** With no screen open, the restart request still starts the link service. */
	@Test
	public void restartRequestWithNoScreenStartsTheLinkService() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		while (shadowOf(app).getNextStartedService() != null) { }
		app.sendBroadcast(new Intent("com.lornevex.android.private.START_LONG_RUNNING_SERVICE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LongRunningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** A download that one channel group record waits for stores it and keeps the other records waiting. */
	@Test
	public void arrivedDownloadTakesOnlyItsChannelGroupRecord() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		DBRecord waiting = new DBRecord(AppConstants.ServiceType.FIXEDPT);
		waiting.setText("abc;12");
		DBRecord other = new DBRecord(AppConstants.ServiceType.FIXEDPT);
		other.setText("def;7");
		app.getChannelGroups().put("/media/b.jpg", waiting);
		app.getChannelGroups().put("/media/a.jpg", other);
		Transfer arrived = new Transfer();
		arrived.setChecksum("abc");
		arrived.setSize(12);
		app.removeMatchingRecord(arrived);
		assertFalse(app.getChannelGroups().containsKey("/media/b.jpg"));
		assertSame(other, app.getChannelGroups().get("/media/a.jpg"));
	}
}
