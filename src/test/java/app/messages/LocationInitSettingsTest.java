package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.ChatActivity;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingPreferences;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DelimitedFiles;
import com.lornevex.android.apps.lifering.util.UdpComm;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velrolor.osm.tileprovider.AgisTileProvider;

import app.protocol.message.Packet;

/**
 * Settings that come from the loc-init file, the settings screen, the server and the network file
 * reach the code that reads them under its own names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LocationInitSettingsTest {

	private static File configFile(String name) {
		return new File(AppConstants.configDir, name);
	}

	/** Writes the startup loc-init file and reloads the settings from it, as the program does. */
	private static LocationInit loadSettings(String lines) throws Exception {
		AppConstants.configDir.mkdirs();
		configFile("agis_loc_init.def").delete();
		Files.write(configFile("agis_startup_loc_init.def").toPath(), lines.getBytes(StandardCharsets.UTF_8));
		LocationInit config = LifeRingApplication.getInstance().getConfig();
		config.load();
		return config;
	}

	@After
	public void cleanUp() {
		configFile("agis_startup_loc_init.def").delete();
		configFile("agis_loc_init.def").delete();
		configFile("agis_network.def").delete();
		new ServerDefinitionStore(null);
		AgisTileProvider.MAP_ZOOM_TILE_OFFSET = 0;
		LifeRingApplication.getInstance().getConfig().setRestoreIndex(0);
		UdpComm.close();
	}

	/** RENDERER 2 (the Google map) with a zoom offset sends tile requests at the coarser zoom. */
	@Test
	public void rendererOfTheSettingsFileSetsTheMapModeOfTileRequests() throws Exception {
		loadSettings("RENDERER 2\nZOOM_OFFSET 1\n");
		LifeRingApplication app = LifeRingApplication.getInstance();

		app.getMapRequestManager().clearQueue();
		app.getMapRequestManager().enqueueTileRequest(300, 100, 302, 104, ' ', 10, null);

		assertEquals(9, app.getMapRequestManager().peekRequest().getZoomLevel());
	}

	/** UDP_RECEIVE with a port makes the UDP link listen on that port. */
	@Test
	public void udpReceivePortOfTheSettingsFileIsListenedOn() throws Exception {
		int port;
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		loadSettings("UDP_RECEIVE " + port + " 127.0.0.1\n");
		// UdpComm keeps the application of the first test that loaded it; here it must be this test's
		Field app = UdpComm.class.getDeclaredField("app");
		app.setAccessible(true);
		app.set(null, LifeRingApplication.getInstance());

		DatagramSocket socket = (DatagramSocket) UdpComm.open();

		assertNotNull(socket);
		assertEquals(port, socket.getLocalPort());
	}

	/** GT_ENABLED copies each sent chat line to the goTenna link. */
	@Test
	public void gotennaOfTheSettingsFileGetsTheSentChat() throws Exception {
		loadSettings("GT_ENABLED\n");
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setConnectionMode(1);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();

		((EditText) chat.findViewById(R.id.chatText)).setText("HOLD AT BRIDGE");
		chat.findViewById(R.id.ok).performClick();

		Intent sent = null;
		for (Intent each : shadowOf(app).getBroadcastIntents()) {
			if ("com.lornevex.android.gotenna.GT_CHAT".equals(each.getAction())) sent = each;
		}
		assertNotNull(sent);
		assertEquals("HOLD AT BRIDGE", sent.getStringExtra("chat"));
	}

	/** The satellite tracker's app key (the value of ROCKSTAR_ENABLED) outlives a save of the settings and their reload. */
	@Test
	public void trackerKeyOfTheSettingsFileSurvivesASave() throws Exception {
		LocationInit config = loadSettings("ROCKSTAR_ENABLED 0123456789abcdef0123456789abcdef\n");
		config.save();
		config.load();
		assertEquals("0123456789abcdef0123456789abcdef", config.getRockstarValue());
	}

	/** Settings lines written into a folder not made yet are saved there, the folder made first. */
	@Test
	public void settingsLinesAreSavedIntoAFolderNotMadeYet() throws Exception {
		File dir = new File(Files.createTempDirectory("cfg").toFile(), "config");
		DelimitedFiles.writeLines(dir, "agis_loc_init.def", new ArrayList<String>(Arrays.asList("RENDERER 2")));
		assertEquals("RENDERER 2\n", new String(Files.readAllBytes(new File(dir, "agis_loc_init.def").toPath()), StandardCharsets.UTF_8));
	}

	/** Without a server address, saving the settings stores the first network definition's address and port. */
	@Test
	public void savedSettingsTakeTheAddressOfTheFirstServerDefinition() throws Exception {
		AppConstants.configDir.mkdirs();
		Files.write(configFile("agis_network.def").toPath(), "Main,TCP,SERVER,0,0,127.0.0.1,4100\n".getBytes(StandardCharsets.UTF_8));
		new ServerDefinitionStore();
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.getConfig().setPrimaryHost("");

		app.saveSettings();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("127.0.0.1", prefs.getString("server_address", null));
		assertEquals("4100", prefs.getString("listen_port", null));
	}

	/** The settings screen's update distance and restore lists open at the values chosen there. */
	@Test
	public void settingsScreenListsOpenAtTheChosenValues() {
		LifeRingPreferences screen = Robolectric.buildActivity(LifeRingPreferences.class).setup().get();
		screen.onPreferenceChange(screen.findPreference("update_dist_preference"), "1609");
		screen.onPreferenceChange(screen.findPreference("restore_preference"), "2");

		LifeRingPreferences again = Robolectric.buildActivity(LifeRingPreferences.class).setup().get();

		assertEquals("1609", ((ListPreference) again.findPreference("update_dist_preference")).getValue());
		assertEquals("2", ((ListPreference) again.findPreference("restore_preference")).getValue());
	}
}
