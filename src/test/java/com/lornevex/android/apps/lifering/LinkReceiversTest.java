package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.mumble.MumbleLogin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.fields.ServiceBridge;
import app.messages.AppPreferences;
import app.messages.AppVersion;
import app.messages.ChatManager;
import app.messages.TrackFile;
import app.protocol.message.EchoMessage;
import app.protocol.message.MessageHeader;
import app.messages.UpperKey;
import app.protocol.message.Packet;
import app.protocol.message.PointerMessage;

import server.agis.AgisServer;
import server.mumble.MumblePeer;

/** The Bluetooth PTT button service, the ECS receiver declared in the manifest and the range finder's receiver. */
@RunWith(RobolectricTestRunner.class)
public class LinkReceiversTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void ecsServiceStateReachesTheBridge() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_ECS_SERVICE_RUNNING"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ServiceBridge.isRunning());
		// with the ECS service running, a text goes out through it
		app.getMessageProcessor().sendFreeText(false, 'U', 'R', "RELAY CHECK", new UpperKey("PEER"));
		boolean relayed = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			relayed |= "com.lornevex.android.private.ACTION_ECS_SERVICE_EXT_MESSAGE".equals(sent.getAction());
		}
		assertTrue(relayed);
		// a message the ECS service hands over for the AGIS side goes out through it as well
		String chat = "agis:cha:1700000000:5551234:7:1:N:9:ON MY WAY";
		app.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_ECS_AGIS_MESSAGE")
				.putExtra("extra.message.bytes", chat.getBytes(StandardCharsets.US_ASCII)));
		shadowOf(Looper.getMainLooper()).idle();
		Intent out = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.lornevex.android.private.ACTION_ECS_SERVICE_EXT_MESSAGE", out.getAction());
		assertTrue(out.getStringExtra("extra.udp.message"), out.getStringExtra("extra.udp.message").endsWith(":ON MY WAY"));
		app.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_ECS_SERVICE_CLOSING"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ServiceBridge.isRunning());
	}

	/** With the ECS service running, a chat that arrives over DTCS reaches the chat store. */
	@Test
	public void chatReceivedOverDtcsReachesTheChatStore() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			Robolectric.buildActivity(LifeRingMain.class).setup();
			Thread link = LinkLogin.logIn(app, server);
			app.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_ECS_SERVICE_RUNNING"));
			app.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_ECS_DTCS_MESSAGE").putExtra("extra.message.bytes",
					"agis:cha:1700000000:5551234:7:1:N:12:HOLD AT FORD".getBytes(StandardCharsets.US_ASCII)));
			shadowOf(Looper.getMainLooper()).idle();
			ChatManager chats = app.getChatManager();
			for (int i = 0; i < 100 && (chats.size() == 0 || !"HOLD AT FORD".equals(chats.getChatItem(chats.size() - 1).getMessage())); i++) {
				Thread.sleep(50);
			}
			app.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_ECS_SERVICE_CLOSING"));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("no chat in the store", chats.size() > 0);
			assertEquals("HOLD AT FORD", chats.getChatItem(chats.size() - 1).getMessage());
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	/** The PTT button that the settings name is linked from the program's start; it talks on the voice server while held. */
	@Test
	public void pttButtonNamedInTheSettingsTalksWhileHeld() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice button = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(button).setName("PTT-Button");
		shadowOf(adapter).setBondedDevices(Collections.singleton(button));
		BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
		shadowOf(a2dp).addDevice(button, BluetoothProfile.STATE_CONNECTED);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);

		try (MumblePeer peer = new MumblePeer()) {
			ServiceController<AgisMumbleService> voice = Robolectric.buildService(AgisMumbleService.class);
			AgisMumbleService service = voice.create().get();
			try {
				MumbleLogin.connect(peer, app, voice);
				// the settings name the button
				new File(AppConstants.configDir, "agis_loc_init.def").delete();
				Files.write(new File(AppConstants.configDir, "agis_startup_loc_init.def").toPath(),
						"HANDSFREE_BTDEVICE_NAME PTT-Button\n".getBytes(StandardCharsets.US_ASCII));
				Robolectric.buildActivity(StartupActivity.class).setup();
				ShadowLooper.idleMainLooper();
				Intent start;
				do {
					start = shadowOf(app).getNextStartedService();
				} while (start != null && !Connector.class.getName().equals(start.getComponent().getClassName()));
				assertNotNull("the program started no PTT button link", start);
				Connector connector = Robolectric.buildService(Connector.class, start).create().startCommand(0, 1).get();
				ShadowLooper.idleMainLooper();
				BluetoothSocket socket = ReflectionHelpers.getField(connector, "socket");
				assertNotNull("no RFCOMM socket to the button", socket);
				assertTrue(app.getConfigStore().isConnected());

				shadowOf(socket).getInputStreamFeeder().write("#p".getBytes(StandardCharsets.US_ASCII));
				for (int i = 0; i < 200 && !service.isTalking(); i++) {
					Thread.sleep(25);
					ShadowLooper.idleMainLooper();
				}
				assertTrue("the button's press did not talk", service.isTalking());
				assertTrue(app.getConfigStore().isPressed());
				shadowOf(socket).getInputStreamFeeder().write("#r".getBytes(StandardCharsets.US_ASCII));
				for (int i = 0; i < 200 && service.isTalking(); i++) {
					Thread.sleep(25);
					ShadowLooper.idleMainLooper();
				}
				assertFalse("the button's release did not stop talking", service.isTalking());
				assertFalse(app.getConfigStore().isPressed());
			} finally {
				app.sendBroadcast(new Intent("com.lornevex.android.apps.lifering.Connector.destroy"));
				ShadowLooper.idleMainLooper();
				voice.destroy();
				new File(AppConstants.configDir, "agis_startup_loc_init.def").delete();
				new File(AppConstants.configDir, "agis_loc_init.def").delete();
			}
		}
	}

	/** A Bluetooth socket whose connect is refused, as without the BLUETOOTH_CONNECT permission. */
	@Implements(BluetoothSocket.class)
	public static class RefusedSocket extends ShadowBluetoothSocket {
		@Implementation
		protected void connect() {
			throw new SecurityException("BLUETOOTH_CONNECT not granted");
		}
	}

	/** A refused Bluetooth link before login stops the link service; its Bluetooth socket is not taken for a TCP one. */
	@Test
	@Config(shadows = RefusedSocket.class)
	public void refusedBluetoothLinkBeforeLoginStopsTheService() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		ReflectionHelpers.setStaticField(LongRunningService.class, "app", app);
		app.setConnectionMode(2);
		app.getConfig().setLoginRequired(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LifeRingMain.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		LifeRingMain.bluetoothAddress = "00:11:22:33:44:66";
		LifeRingMain.bluetoothDeviceFound = true;
		try {
			LongRunningService service = Robolectric.buildService(LongRunningService.class).create().get();
			service.run();
			assertTrue(shadowOf(service).isStoppedBySelf());
		} finally {
			LifeRingMain.bluetoothDeviceFound = false;
		}
	}

	@Test
	public void newerServerVersionIsShownOnTheMainScreen() {
		Robolectric.buildActivity(LifeRingMain.class).setup();
		LifeRingApplication app = LifeRingApplication.getInstance();
		ShadowAlertDialog.reset();
		EchoMessage echo = new EchoMessage();
		echo.setHeader(new MessageHeader());
		echo.setPayload(new AppVersion("5.99001 Rel"));
		app.getMessageProcessor().handleEcho(new Packet(1, echo));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no version notice", notice);
		String text = shadowOf(notice).getMessage().toString();
		assertTrue(text, text.startsWith(app.getString(R.string.version_update_available)));
		assertTrue(text, text.endsWith(echo.getPayload().getName()));
	}

	@Test
	public void rangeFinderPointerLandsAtDistanceAndBearing() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		TrackFile own = AppPreferences.getOwnTrack();
		own.setLatitude(38.0);
		own.setLongitude(-77.0);
		main.sendBroadcast(new Intent(LifeRingMain.ACTION_RANGE_FINDER).putExtra("data", "d1000.0\ra090.0"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) dialog.findViewById(R.id.radio_group_laser)).check(R.id.laser_pointer);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		PointerMessage pointer = LifeRingMain.app.callActive().getPointer(own.getAddress());
		assertNotNull("no pointer set", pointer);
		assertEquals(38.0, pointer.getLatitude(), 1e-4);
		// one kilometre east at 38 degrees north
		assertEquals(-77.0 + 1000 / (111195.0 * Math.cos(Math.toRadians(38))), pointer.getLongitude(), 1e-4);
	}

	@Test
	public void rangeFinderCallForFireShowsRangeAndBearing() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		main.sendBroadcast(new Intent(LifeRingMain.ACTION_RANGE_FINDER).putExtra("data", "d1000.0\ra090.0"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) dialog.findViewById(R.id.radio_group_laser)).check(R.id.laser_cff);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = MenuStarts.started(main, CallForFireActivity.class);
		assertNotNull("the call for fire screen did not open", opened);
		CallForFireActivity call = Robolectric.buildActivity(CallForFireActivity.class, opened).setup().get();
		assertEquals("Range: 1000.0", ((TextView) call.findViewById(R.id.range)).getText().toString());
		assertEquals("Bearing: 90", ((TextView) call.findViewById(R.id.bearing)).getText().toString());
	}
}
