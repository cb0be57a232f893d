package com.cyvavia.media.core.network;

import com.cyvavia.media.client.network.handler.StandardNetworkClientHandler;
import com.cyvavia.media.core.api.ApplicationPath;
import com.cyvavia.media.core.api.KeepAlive;
import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.dao.AboutDao;
import com.cyvavia.media.core.exception.ArchiveDoesNotExistException;
import com.cyvavia.media.core.exception.UserUsernamePasswordMismatchException;
import com.cyvavia.media.core.message.Message;
import com.cyvavia.media.core.message.control.stream.StreamUpdateResponse;
import com.cyvavia.media.core.message.control.user.UserLoginError;
import com.cyvavia.media.core.message.control.user.UserSynchronizeResponse;
import com.cyvavia.media.core.message.data.stream.StreamData;
import com.cyvavia.media.core.model.main.client.ClientModel;
import com.cyvavia.media.core.model.main.server.ServerModel;
import com.cyvavia.media.core.nao.StreamNao;
import com.cyvavia.media.core.nao.UserNao;
import com.cyvavia.media.core.network.client.MessageQueue;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.client.NetworkClientListener;
import com.cyvavia.media.core.network.client.socket.SocketClient;
import com.cyvavia.media.core.network.client.socket.SocketClientBuilder;
import com.cyvavia.media.core.network.messagequeue.StandardMessageQueueHandler;
import com.cyvavia.media.core.network.server.socket.SocketServer;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.group.GroupUpdateBuilder;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.cyvavia.media.core.pojo.stream.StreamUpdateBuilder;
import com.cyvavia.media.core.pojo.user.User;
import com.cyvavia.media.core.track.Track;
import com.cyvavia.media.core.track.TrackFormat;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.server.network.handler.ServerNetworkClientHandler;
import com.cyvavia.media.util.concurrent.ConditionLock;
import com.cyvavia.media.util.platform.PlatformRunner;
import com.cyvavia.media.util.telemetry.TelemetryBuilder;
import com.cyvavia.media.util.time.TimeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

/**
 * The media client (SocketClient, Nao requests, ClientModel) against the media server
 * (SocketServer with the stand-in request handling) on 127.0.0.1.
 */
public class MediaClientServerTest {

	static final PlatformRunner RUNNER = new PlatformRunner() {
		@Override
		public void runAwait(Runnable runnable, CountDownLatch latch) {
			runnable.run();
		}
	};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerModel serverModel;
	SocketServer server;
	User alice;
	User bob;
	Group group;

	@Before
	public void setUp() throws Exception {
		serverModel = new ServerModel(RUNNER);
		serverModel.create(new File(tmp.getRoot(), "Server.db"));
		alice = serverModel.createUser("alice", TimeFormat.formatTimeAsString(), "Alice", "pw-a".toCharArray(), "1");
		bob = serverModel.createUser("bob", TimeFormat.formatTimeAsString(), "Bob", "pw-b".toCharArray(), "1");
		group = serverModel.createGroup(alice.getId(), "team");
		serverModel.addMemberToGroup(group.getId(), alice.getId());
		serverModel.addMemberToGroup(group.getId(), bob.getId());
		server = new SocketServer(new ServerNetworkClientHandler(serverModel), RUNNER);
		server.open("127.0.0.1", 0);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		await("sessions ended", () -> server.getClients().isEmpty());
		serverModel.close();
	}

	ClientModel newClientModel() {
		return new ClientModel(RUNNER);
	}

	SocketClient newClient(ClientModel model, String name) {
		ApplicationPath path = new ApplicationPath(tmp.getRoot(), name);
		path.createModelFolder();
		StandardNetworkClientHandler handler = new StandardNetworkClientHandler(path, model);
		return new SocketClientBuilder(handler, RUNNER, new MessageQueue(new StandardMessageQueueHandler())).build();
	}

	/** Connects and waits until the connection is set up (writes before that may be dropped). */
	void connect(SocketClient client) throws Exception {
		CountDownLatch connected = new CountDownLatch(1);
		client.addListener(new NetworkClientListener() {
			@Override
			public void onConnected(NetworkClient networkClient) {
				connected.countDown();
			}
		});
		client.connect("127.0.0.1", server.getLocalPort(), PlatformType.JAVA);
		assertTrue("not connected", connected.await(15, TimeUnit.SECONDS));
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	@Test(timeout = 60000)
	public void connectLoginSynchronizeAndClose() throws Exception {
		ClientModel model = newClientModel();
		SocketClient client = newClient(model, "A");
		connect(client);
		await("latency from the connect response", () -> client.getLatencyMillis() >= 0 && client.getReadTimestampMillis() > 0);

		CountDownLatch synchronized_ = new CountDownLatch(1);
		client.addListener(new NetworkClientListener() {
			@Override
			public void onRead(NetworkClient networkClient, Message message) {
				if (message instanceof UserSynchronizeResponse) {
					synchronized_.countDown();
				}
			}
		});
		new UserNao(client).login("alice", "pw-a".toCharArray());
		// the model is written on the read thread, before listeners hear of the message
		assertTrue(synchronized_.await(10, TimeUnit.SECONDS));
		assertEquals(alice.getId(), model.getUserId());
		assertEquals(2, model.findMembersOfGroup(group.getId()).size());
		assertTrue(new File(tmp.getRoot(), "A/Model/" + ClientModel.createFilename(alice.getId())).isFile());

		client.close();
		assertTrue(client.isClosed());
		await("server session dropped", () -> server.getClients().isEmpty());
	}

	@Test(timeout = 60000)
	public void reconnectsAfterTheServerDropsTheConnection() throws Exception {
		SocketClient client = newClient(newClientModel(), "A");
		client.setKeepAlive(new KeepAlive(2));
		CountDownLatch reconnecting = new CountDownLatch(1);
		CountDownLatch connectedAgain = new CountDownLatch(2);
		client.addListener(new NetworkClientListener() {
			@Override
			public void onReconnecting(NetworkClient networkClient) {
				reconnecting.countDown();
			}

			@Override
			public void onConnected(NetworkClient networkClient) {
				connectedAgain.countDown();
			}
		});
		connect(client);
		await("accepted", () -> server.getClients().size() == 1);

		((SocketClient) server.getClients().get(0)).getSocket().close();

		assertTrue(reconnecting.await(15, TimeUnit.SECONDS));
		assertTrue(connectedAgain.await(15, TimeUnit.SECONDS));
		await("one session again", () -> server.getClients().size() == 1);
		client.close();
	}

	@Test(timeout = 60000)
	public void renamingAGroupKeepsItsOwner() throws Exception {
		serverModel.updateGroup(group.getId(), new GroupUpdateBuilder().setName("crew").build());

		Group renamed = serverModel.findGroupByGroupId(group.getId());
		assertEquals("crew", renamed.getName());
		assertEquals(alice.getId(), renamed.getOwnerId());
	}

	@Test(timeout = 60000)
	public void changingAPasswordNeedsTheCurrentOne() throws Exception {
		assertThrows(UserUsernamePasswordMismatchException.class,
				() -> serverModel.updateUserPassword(alice.getId(), "pw-b".toCharArray(), "pw-new".toCharArray()));
		assertEquals(alice.getId(), serverModel.authenticateUser("alice", "pw-a".toCharArray()));

		serverModel.updateUserPassword(alice.getId(), "pw-a".toCharArray(), "pw-new".toCharArray());
		assertEquals(alice.getId(), serverModel.authenticateUser("alice", "pw-new".toCharArray()));
	}

	@Test(timeout = 60000)
	public void theAdministratorIsSeededWithoutAKnownPassword() throws Exception {
		assertEquals(ServerModel.USER_ADMINISTRATOR, serverModel.findUserByUserId(User.ADMINISTRATOR_ID).getUsername());
		assertThrows(UserUsernamePasswordMismatchException.class,
				() -> serverModel.authenticateUser(ServerModel.USER_ADMINISTRATOR, "CHANGE_ME".toCharArray()));
	}

	@Test(timeout = 60000)
	public void findsTheArchiveOfAProducer() throws Exception {
		TrackList trackList = new TrackList();
		trackList.addTrack(new Track(TrackFormat.createAudioFormatAac44100HzMono()));
		Stream stream = null;
		for (int i = 0; i < 4; i++) { // the last stream's id is no user's id
			stream = serverModel.createStream(alice.getId(), "cam" + i, StreamStatus.NEW, trackList, new TelemetryBuilder().build());
		}
		Archive archive = serverModel.createArchive(stream.getId(), "clip", PlatformType.JAVA, trackList, 1000, 2000, 0);

		assertEquals(archive.getId(), serverModel.findArchiveByProducerId(alice.getId()).getId());
		assertThrows(ArchiveDoesNotExistException.class, () -> serverModel.findArchiveByProducerId(bob.getId()));
	}

	@Test(timeout = 60000)
	public void membershipChecksTakeTheirIdsInTheirOwnOrder() throws Exception {
		TrackList trackList = new TrackList();
		trackList.addTrack(new Track(TrackFormat.createAudioFormatAac44100HzMono()));
		Stream stream = serverModel.createStream(alice.getId(), "cam", StreamStatus.NEW, trackList, new TelemetryBuilder().build());
		serverModel.addConsumerToStream(stream.getId(), bob.getId());
		Group crew = serverModel.createGroup(bob.getId(), "crew");
		Archive archive = serverModel.createArchive(stream.getId(), "clip", PlatformType.JAVA, trackList, 1000, 2000, 0);
		serverModel.addArchiveToGroup(crew.getId(), archive.getId());

		assertTrue(serverModel.isMemberOfGroup(alice.getId(), group.getId()));
		assertTrue(serverModel.isConsumerOfStream(bob.getId(), stream.getId()));
		assertTrue(serverModel.isArchiveOfGroup(archive.getId(), crew.getId()));
		assertFalse(serverModel.isMemberOfGroup(alice.getId(), crew.getId()));
	}

	@Test(timeout = 60000)
	public void connectingToAPortOutOfRangeEndsClosed() throws Exception {
		SocketClient client = newClient(newClientModel(), "A");
		CountDownLatch closed = new CountDownLatch(1);
		client.addListener(new NetworkClientListener() {
			@Override
			public void onClosed(NetworkClient networkClient) {
				closed.countDown();
			}
		});

		client.connect("127.0.0.1", 70000, PlatformType.JAVA);

		assertTrue("not closed", closed.await(15, TimeUnit.SECONDS));
		assertTrue(client.isClosed());
	}

	/** A model whose stored version cannot be read is refused at each open and left closed. */
	@Test(timeout = 60000)
	public void aModelRefusedAtOpenIsLeftClosed() throws Exception {
		File file = new File(tmp.getRoot(), "Unreadable.db");
		ServerModel model = new ServerModel(RUNNER);
		model.create(file);
		AboutDao.newInstance(model.getConnection()).updateStringValue(AboutDao.MODEL_VERSION_KEY, "unknown");
		model.close();
		for (int i = 0; i < 2; i++) {
			try {
				model.open(file);
				fail("opened a model of unreadable version");
			} catch (RuntimeException expected) {
			}
		}
		assertTrue(model.isClosed());
	}

	/** A signal given before the waiter locks is kept: the waiter returns instead of waiting forever. */
	@Test(timeout = 10000)
	public void conditionLockKeepsASignalGivenBeforeTheWait() throws Exception {
		ConditionLock condition = new ConditionLock();
		Thread signaller = new Thread(() -> {
			condition.lock();
			condition.signal();
			condition.unlock();
		});
		signaller.start();
		signaller.join();
		condition.lock();
		try {
			condition.await();
		} finally {
			condition.unlock();
		}
	}
}
