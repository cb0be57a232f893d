package com.lornevex.android.apps.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The service takes the radio's address from its setting, sends its header and goes active when the radio answers. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class P25ServiceTest {

	@Test
	public void connectsToTheConfiguredRadioAndSendsItsHeader() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("p25_radio_address", "127.0.0.1").commit();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		// the radio's control and data ports
		try (ServerSocket controlPort = new ServerSocket(8002, 1, local);
				ServerSocket dataPort = new ServerSocket(8003, 1, local)) {
			controlPort.setSoTimeout(5000);
			dataPort.setSoTimeout(5000);
			Robolectric.buildService(P25Service.class).create().startCommand(0, 1);

			Socket control = controlPort.accept();
			Socket data = dataPort.accept();
			control.setSoTimeout(5000);

			// the header record: marker, frequency, channel count, block size, flags, rate, offset ...
			byte[] record = new byte[292];
			new DataInputStream(control.getInputStream()).readFully(record);
			DataInputStream header = new DataInputStream(new java.io.ByteArrayInputStream(record));
			assertEquals(0x0AA0, header.readShort() & 0xFFFF);
			assertEquals(851062500.0, header.readDouble(), 0);
			assertEquals(659, header.readShort());
			assertEquals(1, header.readShort());
			header.readShort();
			header.readByte();
			assertEquals(-128, header.readByte());

			// the radio echoes the record, which is not ready: the service marks the link active
			DataOutputStream radio = new DataOutputStream(control.getOutputStream());
			radio.write(record);
			radio.flush();
			for (int i = 0; i < 100 && !app.getRadioConnection().isActive(); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(app.getRadioConnection().isActive());
			assertTrue(ShadowToast.showedToast("MaXphone P25 connected to radio."));
			control.close();
			data.close();
		}
	}
}
