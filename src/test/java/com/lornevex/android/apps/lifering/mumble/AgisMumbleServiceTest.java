package com.lornevex.android.apps.lifering.mumble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The program connects to its configured Mumble server (a small peer on 127.0.0.1 that answers
 * Authenticate with ServerSync) and a push-to-talk press goes through validateInput("ptt").
 */
@RunWith(RobolectricTestRunner.class)
public class AgisMumbleServiceTest {
	@Test
	public void connectsWithOwnSettingsAndPushToTalkIsGated() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(10000);
			LifeRingApplication app = (LifeRingApplication) RuntimeEnvironment.getApplication();
			app.mumbleAddress = "127.0.0.1";
			app.mumblePort = String.valueOf(peer.getLocalPort());
			app.mumbleKey = "voice-key";
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			CertificateStore.createCertificateFile(app);

			// The service as bindService creates it; ConnectTask's intent then starts it.
			ServiceController<AgisMumbleService> controller = Robolectric.buildService(AgisMumbleService.class);
			AgisMumbleService service = controller.create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, AgisMumbleService.class), service.onBind(null));

			app.connectMumble();
			Intent connect = null;
			for (int i = 0; i < 3000 && connect == null; i++) {
				ShadowLooper.idleMainLooper();
				Intent started = shadowOf(app).getNextStartedService();
				if (started == null) Thread.sleep(10);
				else if (started.getAction() != null) connect = started; // bindService's intent has none
			}
			assertNotNull("ConnectTask started no AgisMumbleService", connect);
			assertEquals("com.mimerio.jumble.CONNECT", connect.getAction());
			assertSame(service, app.getMumbleConnection());
			controller.withIntent(connect).startCommand(0, 1);

			try (Socket client = peer.accept()) {
				DataInputStream in = new DataInputStream(client.getInputStream());
				assertEquals("Version first", 0, in.readUnsignedShort());
				in.readFully(new byte[in.readInt()]);
				assertEquals("then Authenticate", 2, in.readUnsignedShort());
				byte[] auth = new byte[in.readInt()];
				in.readFully(auth);
				assertTrue(new String(auth, StandardCharsets.ISO_8859_1).contains("voice-key"));
				DataOutputStream out = new DataOutputStream(client.getOutputStream());
				out.writeShort(5); // ServerSync, session 7
				out.writeInt(2);
				out.write(new byte[] { 0x08, 0x07 });
				out.flush();
				for (int i = 0; i < 500 && !app.isConnected(); i++) {
					Thread.sleep(10);
					ShadowLooper.idleMainLooper();
				}
				assertTrue("the service did not report the connection", app.isConnected());
				assertEquals(7, service.getSessionId());

				assertTrue(app.validateInput("ptt"));
				app.sendBroadcast(new Intent("com.mimerio.mumbleclient.action.TALK").putExtra("status", "on"));
				ShadowLooper.idleMainLooper();
				assertTrue("push-to-talk did not start", service.isTalking());
				app.sendBroadcast(new Intent("com.mimerio.mumbleclient.action.TALK").putExtra("status", "off"));
				ShadowLooper.idleMainLooper();
				assertFalse(service.isTalking());

				// Without entitlement the gate refuses the next press.
				assertFalse(app.applyEntitlement(new JSONObject("{\"entitlement\":\"none\"}")));
				app.sendBroadcast(new Intent("com.mimerio.mumbleclient.action.TALK").putExtra("status", "on"));
				ShadowLooper.idleMainLooper();
				assertFalse("push-to-talk passed the licence gate", service.isTalking());
			} finally {
				controller.destroy();
			}
		}
	}
}
