package com.lornevex.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.jalrinor.mssptt.PttActivity;
import com.jalrinor.mssptt.ReceiveAudioIntent;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import ptt.gateway.PttGateway;

/** With a radio set up, the menu's PTT command opens the radio gateway's PTT screen, and a headset key talks through the gateway. */
@RunWith(RobolectricTestRunner.class)
public class MenuGridRadioPttTest {

	/** The PTT screen that the menu's PTT command opens, with the gateway settings pointing at the stand-in. */
	private static ActivityController<PttActivity> openPttScreen(PttGateway gateway) {
		LifeRingApplication app = LifeRingApplication.getInstance();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("ptt_gateway_address", "127.0.0.1")
				.putString("ptt_gateway_control_port", String.valueOf(gateway.getControlPort()))
				.putString("ptt_gateway_voice_port", String.valueOf(gateway.getVoicePort()))
				.putString("ptt_gateway_udp_port", String.valueOf(gateway.getUdpPort())).commit();
		app.getConfig().setRadioMode(true);
		new MenuGrid(app).handleLocalButton("PTT", null);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PttActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(PttActivity.class, started).setup();
	}

	@Test
	public void thePttCommandOpensTheGatewayScreenAndTheKeyAsksToTalk() throws Exception {
		try (PttGateway gateway = new PttGateway()) {
			PttActivity activity = openPttScreen(gateway).get();
			new ReceiveAudioIntent().onReceive(activity, new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, 88)));
			assertEquals(Integer.valueOf(0x01), gateway.commands.poll(5, TimeUnit.SECONDS));
		}
	}

	/** On a WiFi network the screen finds the gateway by a datagram on its UDP port, then links to it there. */
	@Test
	public void onWifiTheScreenLinksToTheGatewayOverUdp() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("\"FIELD\"");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		try (PttGateway gateway = new PttGateway()) {
			ActivityController<PttActivity> screen = openPttScreen(gateway);
			for (int i = 0; i < 100 && !PttActivity.running; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				Thread.sleep(50);
			}
			assertTrue("the UDP link to the gateway did not start", PttActivity.running);
			assertEquals("FIELD", PttActivity.displayName);
			// the discovery datagram (one a poll until it has gone out), then the link's hello
			assertEquals(Integer.valueOf(0x02), gateway.commands.poll(5, TimeUnit.SECONDS));
			Integer next;
			do {
				next = gateway.commands.poll(5, TimeUnit.SECONDS);
			} while (Integer.valueOf(0x02).equals(next));
			assertEquals(Integer.valueOf(0x01), next);
			// leaving the screen ends the link (its state is static)
			screen.pause().stop().destroy();
			for (int i = 0; i < 100 && PttActivity.running; i++) Thread.sleep(50);
		}
	}
}
