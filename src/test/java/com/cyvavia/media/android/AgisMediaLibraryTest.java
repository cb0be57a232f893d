package com.cyvavia.media.android;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.cyvavia.media.core.api.ApplicationPath;
import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.model.main.client.ClientModel;
import com.cyvavia.media.core.model.main.server.ServerModel;
import com.cyvavia.media.core.nao.UserNao;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientListener;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.pojo.user.User;
import com.cyvavia.media.util.time.TimeFormat;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import media.client.MediaClientListener;

import static org.junit.Assert.*;

/**
 * The media server library on 127.0.0.1 and the client library started the way the app starts
 * it: connect, log in, shut down.
 */
@RunWith(RobolectricTestRunner.class)
public class AgisMediaLibraryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Connects and waits until the connection is set up (writes before that may be dropped). */
	public static void connect(SocketClient client, int port, PlatformType platformType) throws Exception {
		CountDownLatch connected = new CountDownLatch(1);
		NetworkClientListener listener = new NetworkClientListener() {
			@Override
			public void onConnected(NetworkClient networkClient) {
				connected.countDown();
			}
		};
		client.addListener(listener);
		client.connect("127.0.0.1", port, platformType);
		await("connected", () -> connected.getCount() == 0);
		client.removeListener(listener);
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	@After
	public void tearDown() {
		if (AgisMediaClientLibrary.getInstance() != null) {
			AgisMediaClientLibrary.getInstance().shutdown();
		}
		if (AgisMediaServerLibrary.getInstance() != null) {
			AgisMediaServerLibrary.getInstance().shutdown();
		}
	}

	@Test
	public void clientLibraryLogsInToTheServerLibrary() throws Exception {
		Context context = RuntimeEnvironment.getApplication();

		AgisMediaServerLibrary.startup(context, new org.sqlite.JDBC(), new ApplicationPath(tmp.getRoot(), "Server"), "127.0.0.1", 0);
		ServerModel serverModel = AgisMediaServerLibrary.getInstance().getModel();
		User alice = serverModel.createUser("alice", TimeFormat.formatTimeAsString(), "Alice", "secret".toCharArray(), "1");
		int port = AgisMediaServerLibrary.getInstance().getNetworkServer().getLocalPort();

		ApplicationPath clientPath = new ApplicationPath(tmp.getRoot(), "Client");
		AgisMediaClientLibrary.startup(context, new MediaClientListener(), clientPath);
		assertTrue(new File(clientPath.getApplicationFolder(), "logging.properties").isFile());

		SocketClient client = AgisMediaClientLibrary.getInstance().getNetworkClient();
		ClientModel model = AgisMediaClientLibrary.getInstance().getModel();
		connect(client, port, PlatformType.ANDROID);

		new UserNao(client).login("alice", "secret".toCharArray());
		await("logged in", () -> model.isOpen() && model.getUserId() == alice.getId());
		assertEquals(1, AgisMediaServerLibrary.getInstance().getNetworkServer().getClients().size());

		AgisMediaClientLibrary.getInstance().shutdown();
		assertNull(AgisMediaClientLibrary.getInstance());
	}

	/** A start that fails because the log folder cannot be made does not block the next start. */
	@Test
	public void clientLibraryStartsAgainAfterAFailedStart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File blocked = tmp.newFile("Client");
		ApplicationPath clientPath = new ApplicationPath(tmp.getRoot(), "Client");
		try {
			AgisMediaClientLibrary.startup(context, new MediaClientListener(), clientPath);
			fail("started without its log folder");
		} catch (java.io.IOException expected) {
		}
		assertNull(AgisMediaClientLibrary.getInstance());

		assertTrue(blocked.delete());
		AgisMediaClientLibrary.startup(context, new MediaClientListener(), clientPath);
		assertNotNull(AgisMediaClientLibrary.getInstance().getNetworkClient());
	}
}
