package com.lornevex.android.apps.lifering.mumble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.mimerio.jumble.net.ProtoFields;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;

import server.mumble.MumblePeer;

/** Connects the program to the voice server stand-in with its own voice settings; another unit logs in beside it. */
public final class MumbleLogin {
	private MumbleLogin() {
	}

	/**
	 * Connects the bound service the way the program does (ConnectTask's intent) and returns the
	 * Authenticate body the server read.
	 */
	public static byte[] connect(MumblePeer server, LifeRingApplication app, ServiceController<AgisMumbleService> controller) throws Exception {
		app.mumbleAddress = "127.0.0.1";
		app.mumblePort = String.valueOf(server.getPort());
		app.mumbleKey = "voice-key";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the app folder on external storage, which the program makes once per process
		new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_path)).mkdirs();
		CertificateStore.createCertificateFile(app);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AgisMumbleService.class), controller.get().onBind(null));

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
		controller.withIntent(connect).startCommand(0, 1);
		for (int i = 0; i < 500 && !app.isConnected(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("the service did not report the connection", app.isConnected());
		return server.getAuthenticate(controller.get().getSessionUser().getName());
	}

	/** Another unit on the voice server: a plain Mumble client that logs in under the name and reads on. */
	public static Socket logInOther(MumblePeer server, String name) throws Exception {
		Socket socket = new Socket("127.0.0.1", server.getPort());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		write(out, 0, new ProtoFields().varint(1, 0x10204).toByteArray()); // Version
		write(out, 2, new ProtoFields().string(1, name).toByteArray()); // Authenticate
		Thread reader = new Thread(() -> {
			try (InputStream in = socket.getInputStream()) {
				while (in.read(new byte[4096]) > 0) {
					// what the server sends this unit is not looked at
				}
			} catch (Exception e) {
				// closed at the end of the test
			}
		});
		reader.setDaemon(true);
		reader.start();
		for (int i = 0; i < 500 && server.getAuthenticate(name) == null; i++) Thread.sleep(10);
		return socket;
	}

	private static void write(DataOutputStream out, int type, byte[] body) throws Exception {
		out.writeShort(type);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}
}
