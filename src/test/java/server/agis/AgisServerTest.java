package server.agis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornevex.android.apps.filetransfer.service.FileNameCodec;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgisServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AgisServer server;

	@Before
	public void start() throws Exception {
		server = new AgisServer(tmp.newFolder("files"), 0, 0, 0);
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	/** A text frame as the client's envelope writes it. */
	private static byte[] frame(String recipients, String sender, String text) {
		return ("AGISTCP\nRecipients: " + recipients + "\nSender: " + sender + "\nToken: 0\nEncoding: Plain\nPayload: 1\nLength: "
				+ text.length() + "\n\n" + text).getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] readFrame(Socket s) throws Exception {
		s.setSoTimeout(5000);
		byte[] buf = new byte[0];
		while (buf.length == 0 || AgisServer.frameLength(buf) == 0) {
			int c = s.getInputStream().read();
			assertTrue("stream ended", c >= 0);
			buf = Arrays.copyOf(buf, buf.length + 1);
			buf[buf.length - 1] = (byte) c;
		}
		return buf;
	}

	private Socket login(String id) throws Exception {
		Socket s = new Socket("127.0.0.1", server.getPort());
		s.getOutputStream().write(frame("*.*.*.*", "user " + id, "agis:net:1700000000:" + id + ":0:0:J:127.0.0.1"));
		String reply = new String(readFrame(s), StandardCharsets.UTF_8);
		assertTrue(reply, reply.endsWith(":" + id + ":0:0:A:127.0.0.1"));
		return s;
	}

	@Test
	public void loginIsAcceptedAndKeepAliveEchoed() throws Exception {
		try (Socket a = login("U1")) {
			byte[] echo = frame("*.*.*.*", "user U1", "agis:ech:1700000001:U1:0:0:7:1.0");
			a.getOutputStream().write(echo);
			assertArrayEquals(echo, readFrame(a));
		}
	}

	@Test
	public void messageIsRelayedAndLogoutAnnounced() throws Exception {
		try (Socket b = login("U2")) {
			try (Socket a = login("U1")) {
				byte[] text = frame("U2", "user U1", "agis:txt:1700000002:U1:0:0:hello \u00fcn\u00efcode");
				a.getOutputStream().write(text);
				assertArrayEquals(text, readFrame(b));
			}
			String gone = new String(readFrame(b), StandardCharsets.UTF_8);
			assertTrue(gone, gone.contains("\n\nagis:net:") && gone.endsWith(":U1:0:0:X:0.0.0.0"));
		}
	}

	@Test
	public void filePutThenGetRoundTrips() throws Exception {
		String name = FileNameCodec.encode("task 1/photo.jpg");
		byte[] data = "JPEG bytes".getBytes(StandardCharsets.US_ASCII);
		try (Socket put = new Socket("127.0.0.1", server.getPort())) {
			OutputStream out = put.getOutputStream();
			out.write(("AGIS PUT H T " + name + " " + data.length + " 20260101000000 D\n").getBytes(StandardCharsets.US_ASCII));
			assertEquals("AGIS OK\n", new String(put.getInputStream().readNBytes(8), StandardCharsets.US_ASCII));
			out.write(data);
			out.flush();
			put.shutdownOutput();
			put.getInputStream().read();
		}
		try (Socket get = new Socket("127.0.0.1", server.getPort())) {
			get.getOutputStream().write(("AGIS GET H T " + name + " " + data.length + " 20260101000000 D\n").getBytes(StandardCharsets.US_ASCII));
			InputStream in = get.getInputStream();
			assertEquals("AGIS OK\n", new String(in.readNBytes(8), StandardCharsets.US_ASCII));
			assertArrayEquals(data, in.readAllBytes());
		}
		try (Socket missing = new Socket("127.0.0.1", server.getPort())) {
			missing.getOutputStream().write("AGIS GET H T none 1 20260101000000 D\n".getBytes(StandardCharsets.US_ASCII));
			assertEquals("AGIS ERROR\n", new String(missing.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void userProfileIsServedOverHttpsAfterLogin() throws Exception {
		try (Socket a = login("U7")) {
			HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.getHttpsPort() + "/users/U7").openConnection();
			c.setSSLSocketFactory(server.clientContext().getSocketFactory());
			String json = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(json, json.contains("\"id\":\"U7\"") && json.contains("\"name\":\"user U7\""));
		}
	}
}
