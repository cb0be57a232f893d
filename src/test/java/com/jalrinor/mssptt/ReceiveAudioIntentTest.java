package com.jalrinor.mssptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import ptt.gateway.PttGateway;

/** Headset keys drive push-to-talk through the gateway stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveAudioIntentTest {

	private static Intent key(int code) {
		return new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** The screen's state is static: the next start of the screen begins outside headset mode. */
	@After
	public void leaveHeadsetMode() {
		PttActivity.headsetMode = false;
	}

	@Test
	public void thePrimaryKeyAsksToTalkAndTheSecondaryKeyEndsIt() throws Exception {
		try (PttGateway gateway = new PttGateway()) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("ptt_gateway_address", "127.0.0.1")
					.putString("ptt_gateway_control_port", String.valueOf(gateway.getControlPort())).commit();
			PttActivity activity = Robolectric.buildActivity(PttActivity.class).setup().get();
			ReceiveAudioIntent receiver = new ReceiveAudioIntent();

			// A key press alone does nothing; only the release acts.
			receiver.onReceive(activity, new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, 88)));
			assertNull(gateway.commands.poll(300, TimeUnit.MILLISECONDS));

			receiver.onReceive(activity, key(88));
			assertEquals(Integer.valueOf(0x01), gateway.commands.poll(5, TimeUnit.SECONDS));

			// Outside headset mode the secondary key does not end the talk.
			receiver.onReceive(activity, key(87));
			assertNull(gateway.commands.poll(300, TimeUnit.MILLISECONDS));

			PttActivity.headsetMode = true;
			receiver.onReceive(activity, key(87));
			assertEquals(Integer.valueOf(0x02), gateway.commands.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void pluggingInAHeadsetTurnsTheSpeakerOffAndUnpluggingRestoresTheChoice() {
		PttActivity activity = Robolectric.buildActivity(PttActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		PttActivity.speakerOn = true;
		ReceiveAudioIntent receiver = new ReceiveAudioIntent();
		receiver.onReceive(activity, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertTrue(PttActivity.headsetConnected);
		assertFalse(PttActivity.audioManager.isSpeakerphoneOn());
		receiver.onReceive(activity, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertFalse(PttActivity.headsetConnected);
		assertTrue(PttActivity.audioManager.isSpeakerphoneOn());
	}
}
