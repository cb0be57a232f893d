package app.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LongRunningService;
import com.lornevex.android.apps.lifering.util.ServerConnection;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.agis.AgisServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MessageProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AgisServer server;
	private Thread link;

	@Before
	public void start() throws Exception {
		// LongRunningService and ServerConnection keep in a static the application of the first test
		// that loaded them (the program has one); here it must be this test's.
		for (Class<?> c : new Class<?>[] { LongRunningService.class, ServerConnection.class }) {
			Field app = c.getDeclaredField("app");
			app.setAccessible(true);
			app.set(null, LifeRingApplication.getInstance());
		}
		server = new AgisServer(tmp.newFolder("files"), 0, 0, 0);
	}

	@After
	public void stop() throws Exception {
		LongRunningService.requestClose();
		if (link != null) link.join(5000);
		server.close();
	}

	private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
		return condition.call();
	}

	/**
	 * The link service connects to the server on 127.0.0.1 and sends the login report; the server's
	 * 'A' reply, routed through routeMessage, logs the program in, and the keep-alive echo the login
	 * sends comes back and is handled (answered with a status report).
	 */
	@Test
	public void loginReplyLogsInAndEchoIsAnswered() throws Exception {
		final LifeRingApplication app = LifeRingApplication.getInstance();
		app.setConnectionMode(1);
		app.getConfig().setServerAddress("127.0.0.1");
		app.getConfig().setPort(server.getPort());

		final MessageProcessor processor = app.getMessageProcessor();
		link = new Thread(Robolectric.setupService(LongRunningService.class));
		link.start();
		assertTrue("link connected", waitFor(() -> LongRunningService.isLoggedIn()));

		processor.sendPositionReport('J');
		assertTrue("logged in", waitFor(() -> processor.isConnected()));
		assertEquals(2, app.getConnectionState());
		assertTrue("echo handled", waitFor(() -> processor.isRunning()));
	}
}
