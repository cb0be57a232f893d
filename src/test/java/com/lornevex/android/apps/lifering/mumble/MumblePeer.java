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

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The voice server side for the tests, on 127.0.0.1: the program connects with its own voice
 * settings; the peer reads Version and Authenticate and answers with the users' states and
 * ServerSync for the own session.
 */
public final class MumblePeer implements AutoCloseable {
	private final ServerSocket server;
	private Socket client;
	private final ByteArrayOutputStream channels = new ByteArrayOutputStream();

	public MumblePeer() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
	}

	/**
	 * Connects the bound service the way the program does (ConnectTask's intent) and returns the
	 * Authenticate body. users are session and name pairs; the first is the own user.
	 */
	public byte[] connect(LifeRingApplication app, ServiceController<AgisMumbleService> controller, Object... users) throws Exception {
		app.mumbleAddress = "127.0.0.1";
		app.mumblePort = String.valueOf(server.getLocalPort());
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

		client = server.accept();
		DataInputStream in = new DataInputStream(client.getInputStream());
		assertEquals("Version first", 0, in.readUnsignedShort());
		in.readFully(new byte[in.readInt()]);
		assertEquals("then Authenticate", 2, in.readUnsignedShort());
		byte[] auth = new byte[in.readInt()];
		in.readFully(auth);
		DataOutputStream out = new DataOutputStream(client.getOutputStream());
		out.write(channels.toByteArray());
		for (int i = 0; i < users.length; i += 2) {
			byte[] name = ((String) users[i + 1]).getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream state = new ByteArrayOutputStream();
			state.write(0x08); // session
			state.write((Integer) users[i]);
			state.write(0x1a); // name
			state.write(name.length);
			state.write(name);
			write(out, 9, state.toByteArray()); // UserState
		}
		write(out, 5, new byte[] { 0x08, (byte) (int) (Integer) users[0] }); // ServerSync, own session
		for (int i = 0; i < 500 && !app.isConnected(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("the service did not report the connection", app.isConnected());
		return auth;
	}

	/** A channel (under the root unless it is the root) that the server lists before ServerSync. */
	public MumblePeer channel(int id, String name) throws Exception {
		ByteArrayOutputStream state = new ByteArrayOutputStream();
		state.write(0x08); // channel id
		state.write(id);
		if (id != 0) {
			state.write(0x10); // parent
			state.write(0);
		}
		byte[] text = name.getBytes(StandardCharsets.UTF_8);
		state.write(0x1a); // name
		state.write(text.length);
		state.write(text);
		write(new DataOutputStream(channels), 7, state.toByteArray()); // ChannelState
		return this;
	}

	/** Reads what the client sends until a UserState that moves the own user; returns its channel. */
	public int readJoinedChannel() throws Exception {
		client.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(client.getInputStream());
		while (true) {
			int type = in.readUnsignedShort();
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			// small varint fields only: tag, value
			for (int i = 0; type == 9 && i + 1 < body.length && (body[i] & 7) == 0; i += 2) {
				if (body[i] >> 3 == 5) return body[i + 1];
			}
		}
	}

	private static void write(DataOutputStream out, int type, byte[] body) throws Exception {
		out.writeShort(type);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	@Override
	public void close() throws Exception {
		if (client != null) client.close();
		server.close();
	}
}
