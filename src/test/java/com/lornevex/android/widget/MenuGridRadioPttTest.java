package com.lornevex.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.jalrinor.mssptt.PttActivity;
import com.jalrinor.mssptt.ReceiveAudioIntent;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ptt.gateway.PttGateway;

/** With a radio set up, the menu's PTT command opens the radio gateway's PTT screen, and a headset key talks through the gateway. */
@RunWith(RobolectricTestRunner.class)
public class MenuGridRadioPttTest {

	@Test
	public void thePttCommandOpensTheGatewayScreenAndTheKeyAsksToTalk() throws Exception {
		try (PttGateway gateway = new PttGateway()) {
			LifeRingApplication app = LifeRingApplication.getInstance();
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("ptt_gateway_address", "127.0.0.1").commit();
			app.getConfig().setRadioMode(true);
			new MenuGrid(app).handleLocalButton("PTT", null);

			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(PttActivity.class.getName(), started.getComponent().getClassName());
			PttActivity activity = Robolectric.buildActivity(PttActivity.class, started).setup().get();
			PttActivity.controlPort = gateway.getControlPort();
			new ReceiveAudioIntent().onReceive(activity, new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, 88)));
			assertEquals(Integer.valueOf(0x01), gateway.commands.poll(5, TimeUnit.SECONDS));
		}
	}
}
