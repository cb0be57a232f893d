package com.lornevex.android.apps.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import p25.radio.P25Radio;

/**
 * The program starts its P25 service, which takes the radio's address from its setting, sends its
 * header to the radio stand-in and goes active when the radio reports a configuration that is not
 * yet ready.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class P25ServiceTest {

	@Test
	public void connectsToTheConfiguredRadioAndSendsItsHeader() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("p25_radio_address", "127.0.0.1").commit();
		try (P25Radio radio = new P25Radio()) {
			app.startP25Service();
			Intent start = null;
			for (int i = 0; i < 100 && start == null; i++) {
				Thread.sleep(50);
				start = shadowOf(app).getNextStartedService();
			}
			assertNotNull("the program started no P25 service", start);
			Robolectric.buildService(P25Service.class, start).create().startCommand(0, 1);

			// the header record: marker, frequency, channel count, block size, flags, rate, offset ...
			byte[] record = radio.records.poll(5, TimeUnit.SECONDS);
			assertNotNull("the radio got no header", record);
			DataInputStream header = new DataInputStream(new ByteArrayInputStream(record));
			assertEquals(0x0AA0, header.readShort() & 0xFFFF);
			assertEquals(851062500.0, header.readDouble(), 0);
			assertEquals(659, header.readShort());
			assertEquals(1, header.readShort());
			header.readShort();
			header.readByte();
			assertEquals(-128, header.readByte());

			// the radio reports that configuration, not ready: the service marks the link active
			// and sends its header again, now ready
			for (int i = 0; i < 100 && !app.getRadioConnection().isActive(); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(app.getRadioConnection().isActive());
			assertTrue(ShadowToast.showedToast("MaXphone P25 connected to radio."));
			byte[] ready = radio.records.poll(5, TimeUnit.SECONDS);
			assertNotNull("the radio got no ready header", ready);
			assertEquals(1, ready[ready.length - 2]);
			app.getRadioConnection().disconnect();
		}
	}
}
