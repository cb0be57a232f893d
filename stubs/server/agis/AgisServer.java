// Stand-in for the program's own server, which is outside this program. It runs on 127.0.0.1 and
// takes, on one socket port, the client's message stream ("AGISTCP" text and "AGISBIN" binary
// frames: login, keep-alive echo (also the answer to a position report), relay between the clients logged in) and the file transfer lines
// ("AGIS PUT"/"AGIS GET", answered "AGIS OK" or "AGIS ERROR"); on an HTTP and an HTTPS port it
// answers the endpoints the program's tasks call. Everything is answered from the data it holds.
package server.agis;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lornevex.android.apps.filetransfer.service.FileNameCodec;
import com.lornevex.android.apps.lifering.voicecall.CallMessage;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.protocol.message.ByteCodec;
import app.protocol.message.MessageProtocol.MsgType;

/**
 * Message stream: a NETUSERS frame logs the client in under the address in its packet header (or
 * its envelope sender) and is answered with a NETUSERS 'A' frame; status 'X' or a closed socket logs
 * it out, and the others get a NETUSERS 'X' for that address. An ECHO frame goes back to its sender
 * as it came. Any other frame from a logged-in client goes, as it came, to the other logged-in
 * clients named in its recipients, or to all of them when it names none of them (wildcard, group).
 * A VOICECALL command is not relayed: the server answers it as the call server (voiceCall); a unit
 * that logs out ends its call, as LEAVE does.
 * A DB request is answered with the held DB records of the types it asks for; the DB records the
 * units send (binary DB content frames) are kept there, and relayed.
 * A binary frame sent encrypted (cipher bit) is read with the AES key in the root's crypto.key.
 * Files live under the root folder: transfers by their decoded name, and everything the plain GET
 * endpoints serve (overlays under LifeRing/serveroverlay, tiles, apks) by its URL path.
 */
public class AgisServer implements AutoCloseable {
	private static final String SERVER = "SERVER";
	private static final int[] WORD_LENGTH = { 16, 10, 1, 3, 2 };
	private static final int[] WORD_COUNTS = { 4, 8, 20 };
	private static final int[] WORD_HEADER = { 12, 1, 3, 16 };
	private static final int[] WORD_LOGIN = { 2, 2, 1, 2, 1, 8, 16 };

	private final File root;
	private final ServerSocket server;
	private final HttpServer http;
	private final HttpsServer https;
	private final KeyStore keys;
	private final Map<String, Client> clients = new ConcurrentHashMap<>();
	private final Map<String, String> groupPasswords = new ConcurrentHashMap<>();
	/** Profiles served at /users/{id}; a login adds one for a new address. */
	public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
	/** Elevation samples {latitude, longitude, metres}; /getelevationdata/ answers the nearest. */
	public final List<double[]> elevations = new CopyOnWriteArrayList<>();
	/** Broadcasts listed by the broadcasts count and list endpoints. */
	public final List<Map<String, Object>> broadcasts = new CopyOnWriteArrayList<>();

	public AgisServer(File root, int port, int httpPort, int httpsPort) throws Exception {
		this.root = root.getCanonicalFile();
		this.root.mkdirs();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		keys = keyStore();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = new ServerSocket(port, 50, local);
		http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer h : new HttpServer[] { http, https }) {
			h.createContext("/users/authUserGroup", this::authUserGroup);
			h.createContext("/users/", this::userInfo);
			h.createContext("/getelevationdata/", this::elevation);
			h.createContext("/fileXfer", this::fileXfer);
			h.createContext("/rest/", this::broadcastList);
			h.createContext("/", this::staticFile);
			h.start();
		}
		Thread t = new Thread(this::accept, "AgisServer");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getHttpsPort() {
		return https.getAddress().getPort();
	}

	public File getRoot() {
		return root;
	}

	/** A TLS context that trusts this server's certificate, for the HTTPS clients of runs and tests. */
	public SSLContext clientContext() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	/** A new key for 127.0.0.1 made with the JDK's keytool, kept in memory only. */
	private static KeyStore keyStore() throws Exception {
		File file = File.createTempFile("agis", ".p12");
		file.delete();
		try {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "agis",
					"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
					"-keystore", file.getPath(), "-storepass", "changeit", "-keypass", "changeit")
					.redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(file)) {
				ks.load(in, "changeit".toCharArray());
			}
			return ks;
		} finally {
			file.delete();
		}
	}

	// ---- socket: message stream or one file transfer line

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "AgisClient");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// a closed server ends the loop
			}
		}
	}

	private void serve(Socket s) {
		Client c = new Client(s);
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			in.mark(8);
			boolean transfer = new String(in.readNBytes(5), StandardCharsets.ISO_8859_1).equals("AGIS ");
			in.reset();
			if (transfer) {
				transfer(in, s.getOutputStream());
				return;
			}
			byte[] buf = new byte[0];
			byte[] chunk = new byte[8192];
			for (int n; (n = in.read(chunk)) > 0; ) {
				buf = ByteCodec.concat(buf, Arrays.copyOf(chunk, n));
				for (int used; buf.length > 0 && (used = frameLength(buf)) != 0; buf = Arrays.copyOfRange(buf, Math.abs(used), buf.length)) {
					if (used > 0) {
						handle(c, Arrays.copyOf(buf, used));
					}
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			logout(c);
		}
	}

	/** Bytes in the frame at the start of b, 0 when more are needed, -1 to skip a stray byte. */
	public static int frameLength(byte[] b) {
		if (b.length < 7) {
			return 0;
		}
		String tag = new String(b, 0, 7, StandardCharsets.ISO_8859_1);
		if (tag.equals("AGISBIN")) {
			if (b.length < 35) {
				return 0;
			}
			int length = ByteCodec.unpackInts(Arrays.copyOfRange(b, 27, 31), WORD_LENGTH)[1];
			int chunks = ByteCodec.unpackInts(Arrays.copyOfRange(b, 31, 35), WORD_COUNTS)[1];
			int total = 35 + 4 * chunks + length;
			return b.length >= total ? total : 0;
		}
		if (tag.equals("AGISTCP")) {
			int brk = new String(b, StandardCharsets.ISO_8859_1).indexOf("\n\n");
			if (brk < 0) {
				return 0;
			}
			// Length counts the characters of the text, which is sent as UTF-8.
			int chars = Integer.parseInt(headerLine(new String(b, 0, brk, StandardCharsets.UTF_8), "Length", "0"));
			int i = brk + 2;
			for (int n = 0; n < chars; n += (b[i] & 0xF8) == 0xF0 ? 2 : 1, i += utf8Bytes(b[i])) {
				if (i >= b.length) {
					return 0;
				}
			}
			return i <= b.length ? i : 0;
		}
		return -1;
	}

	private static int utf8Bytes(byte lead) {
		return (lead & 0x80) == 0 ? 1 : (lead & 0xE0) == 0xC0 ? 2 : (lead & 0xF0) == 0xE0 ? 3 : 4;
	}

	private static String headerLine(String header, String name, String fallback) {
		for (String line : header.split("\n")) {
			if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) {
				return line.substring(name.length() + 1).trim();
			}
		}
		return fallback;
	}

	/** The parts of a frame the server reads: type, login status, address, envelope sender, recipients. */
	static final class Frame {
		MsgType type = MsgType.MSG_UNKNOWN;
		char status;
		String address = "";
		String sender = "";
		String recipients = "";
	}

	static Frame read(byte[] frame) {
		Frame f = new Frame();
		if (frame[4] == 'B') {
			f.sender = ByteCodec.bytesToString(Arrays.copyOfRange(frame, 7, 23));
			int chunks = ByteCodec.unpackInts(Arrays.copyOfRange(frame, 31, 35), WORD_COUNTS)[1];
			StringBuilder r = new StringBuilder();
			for (int i = 0; i < chunks; i++) {
				r.append(ByteCodec.toCharString(Arrays.copyOfRange(frame, 35 + 4 * i, 39 + 4 * i)));
			}
			f.recipients = r.toString().trim();
			boolean cipher = ByteCodec.unpackInts(Arrays.copyOfRange(frame, 27, 31), WORD_LENGTH)[2] == 1;
			byte[] data = Arrays.copyOfRange(frame, 35 + 4 * chunks, frame.length);
			if (!cipher && data.length >= 28) {
				f.type = MsgType.fromId(ByteCodec.unpackInts(Arrays.copyOf(data, 4), WORD_HEADER)[0]);
				f.address = ByteCodec.bytesToString(Arrays.copyOfRange(data, 8, 24));
				f.status = ByteCodec.unpackInts(Arrays.copyOfRange(data, 24, 28), WORD_LOGIN)[5] == 5 ? 'X' : 'J';
			}
		} else {
			String text = new String(frame, StandardCharsets.UTF_8);
			int brk = text.indexOf("\n\n");
			String header = text.substring(0, brk);
			f.sender = headerLine(header, "Sender", "");
			f.recipients = headerLine(header, "Recipients", "");
			if (!headerLine(header, "Encoding", "Plain").equalsIgnoreCase("Cipher")) {
				String[] fields = text.substring(brk + 2).split(":", -1);
				f.type = fields.length > 1 ? MsgType.fromCode(fields[1]) : MsgType.MSG_UNKNOWN;
				f.address = fields.length > 3 ? fields[3] : "";
				f.status = fields.length > 6 && fields[6].length() > 0 ? fields[6].charAt(0) : 'J';
			}
		}
		return f;
	}

	private void handle(Client c, byte[] frame) {
		Frame f = read(plain(frame));
		if (f.type == MsgType.MSG_NETUSERS) {
			if (f.status == 'X') {
				logout(c);
			} else {
				login(c, f.address.length() > 0 ? f.address : f.sender, f.sender);
			}
		} else if (f.type == MsgType.MSG_ECHO) {
			c.lastEcho = frame;
			c.send(frame);
		} else if (c.id != null && f.type == MsgType.MSG_COMMAND && voiceCallPayload(frame) != null) {
			voiceCall(c, f, voiceCallPayload(frame));
		} else if (f.type == MsgType.MSG_DB_REQUEST && c.id != null) {
			c.send(dbResponse(frame, c.id));
		} else if (c.id != null) {
			// A position report is answered with the client's keep-alive echo, which ends its round trip.
			if (f.type == MsgType.MSG_OWN_POSITION && c.lastEcho != null) {
				c.send(c.lastEcho);
			}
			if (f.type == MsgType.MSG_DB_CONTENT && frame[4] == 'B') {
				keepDbRecord(plain(frame));
			}
			List<Client> named = new ArrayList<>();
			List<String> recipients = Arrays.asList(f.recipients.toUpperCase().split("[,; ]+"));
			for (Client o : clients.values()) {
				if (o != c && recipients.contains(o.id.toUpperCase())) {
					named.add(o);
				}
			}
			for (Client o : named.isEmpty() ? clients.values() : named) {
				if (o != c) {
					o.send(frame);
				}
			}
		}
	}

	/**
	 * A binary frame sent encrypted (its cipher bit set) in its plain form, when the root holds the
	 * units' shared AES key (crypto.key: its first line not starting with ';', repeated to 32
	 * characters); else the frame as it came. Frames are relayed as they came.
	 */
	private byte[] plain(byte[] frame) {
		try {
			if (frame[4] != 'B') return frame;
			int[] word = ByteCodec.unpackInts(Arrays.copyOfRange(frame, 27, 31), WORD_LENGTH);
			int data = 35 + 4 * ByteCodec.unpackInts(Arrays.copyOfRange(frame, 31, 35), WORD_COUNTS)[1];
			byte[] body = word[2] == 1 ? decrypt(Arrays.copyOfRange(frame, data, frame.length)) : null;
			if (body == null) return frame;
			word[2] = 0;
			byte[] out = ByteCodec.concatBytes(Arrays.copyOf(frame, data), body);
			System.arraycopy(ByteCodec.packBits(word, WORD_LENGTH), 0, out, 27, 4);
			return out;
		} catch (Exception e) {
			return frame;
		}
	}

	/** The data decrypted with the root's crypto.key (AES, ECB, 16-byte blocks); null without a key file. */
	private byte[] decrypt(byte[] data) throws Exception {
		File keyFile = new File(root, "crypto.key");
		if (!keyFile.isFile()) return null;
		String key = "";
		for (String line : Files.readAllLines(keyFile.toPath(), StandardCharsets.UTF_8)) {
			if (key.isEmpty() && !line.isEmpty() && line.charAt(0) != ';') key = line;
		}
		StringBuilder key32 = new StringBuilder();
		while (key32.length() < 32) key32.append(key);
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key32.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"));
		return aes.doFinal(data, 0, data.length / 16 * 16);
	}

	private void login(Client c, String id, String name) {
		if (c.id != null && !c.id.equals(id)) {
			logout(c);
		}
		c.id = id;
		clients.put(id, c);
		Map<String, String> user = new LinkedHashMap<>();
		for (String key : new String[] { "id", "name", "liferingname", "position", "company", "employee_id", "fullname",
				"profile_photo", "profile_photo_lastModified", "profile_photo_size", "phone" }) {
			user.put(key, "");
		}
		user.put("id", id);
		user.put("name", name);
		user.put("liferingname", name);
		users.putIfAbsent(id, user);
		c.send(netUsers('A', id, c.socket.getInetAddress().getHostAddress()));
	}

	private void logout(Client c) {
		String id = c.id;
		c.id = null;
		if (id != null && clients.remove(id, c)) {
			CallUnit unit = callUnits.get(id);
			Call call = unit == null ? null : unit.call;
			if (call != null) {
				leave(call, "ended");
			}
			for (Client o : clients.values()) {
				o.send(netUsers('X', id, "0.0.0.0"));
			}
		}
	}

	/** A text NETUSERS frame: "agis:net:time:address:count:flag:status:ip". */
	static byte[] netUsers(char status, String address, String ip) {
		String text = "agis:" + MsgType.toCode(MsgType.MSG_NETUSERS) + ":" + System.currentTimeMillis() / 1000 + ":"
				+ address + ":0:0:" + status + ":" + ip;
		return ("AGISTCP\nRecipients: " + address + "\nSender: " + SERVER + "\nToken: 0\nEncoding: Plain\nPayload: 1\nLength: "
				+ text.length() + "\n\n" + text).getBytes(StandardCharsets.UTF_8);
	}

	private static final class Client {
		final Socket socket;
		volatile String id;
		volatile byte[] lastEcho;

		Client(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(byte[] frame) {
			try {
				socket.getOutputStream().write(frame);
				socket.getOutputStream().flush();
			} catch (IOException e) {
				// a broken client is dropped when its read ends
			}
		}
	}

	/** One line "AGIS PUT|GET header trailer name size date descriptor", then the file bytes. */
	private void transfer(InputStream in, OutputStream out) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int ch; (ch = in.read()) != -1 && ch != '\n'; ) {
			line.append((char) ch);
		}
		String[] f = line.toString().trim().split(" ");
		File file = f.length > 5 ? file(FileNameCodec.decode(f[4])) : null;
		if (file != null && f[1].equals("PUT")) {
			long size = Long.parseLong(f[5]);
			reply(out, "AGIS OK");
			file.getParentFile().mkdirs();
			try (OutputStream fos = new FileOutputStream(file)) {
				byte[] buf = new byte[4096];
				for (int n; size > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, size))) > 0; size -= n) {
					fos.write(buf, 0, n);
				}
			}
		} else if (file != null && f[1].equals("GET") && file.isFile()) {
			reply(out, "AGIS OK");
			Files.copy(file.toPath(), out);
			out.flush();
		} else {
			reply(out, "AGIS ERROR");
		}
	}

	private static void reply(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/** A stored file by name, or null when the name leads out of the root. */
	private File file(String name) throws IOException {
		File f = new File(root, name).getCanonicalFile();
		return f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
	}

	// ---- voice calls: the call server's answers to the VOICECALL commands of the units logged in

	private static final long CALL_GENERATION = 1;

	/** A unit's call endpoint and voice session (from its HELLO), its event count and its call. */
	private static final class CallUnit {
		volatile String endpoint = "";
		volatile long voiceSession;
		long seq;
		volatile Call call;
	}

	/** A direct call between its organizer and one invitee. */
	private static final class Call {
		final String id;
		final String organizer;
		final String invitee;
		final String kind;
		volatile String state = "ringing";

		Call(String id, String organizer, String invitee, String kind) {
			this.id = id;
			this.organizer = organizer;
			this.invitee = invitee;
			this.kind = kind;
		}
	}

	private final Map<String, CallUnit> callUnits = new ConcurrentHashMap<>();
	private final AtomicLong callEvents = new AtomicLong();
	private final VoiceCallCodec callCodec = new VoiceCallCodec();

	/** The VOICECALL payload of a plain command frame (binary or text); null for any other. */
	public static String voiceCallPayload(byte[] frame) {
		if (frame[4] == 'B') {
			int chunks = ByteCodec.unpackInts(Arrays.copyOfRange(frame, 31, 35), WORD_COUNTS)[1];
			// the command follows the 24-byte packet header: flags, caller, aux, ext, payload block, text
			int at = 35 + 4 * chunks + 24;
			if (ByteCodec.unpackInts(Arrays.copyOfRange(frame, 27, 31), WORD_LENGTH)[2] == 1 || frame.length < at + 32) {
				return null;
			}
			String caller = ByteCodec.bytesToString(Arrays.copyOfRange(frame, at + 4, at + 8))
					+ ByteCodec.bytesToString(Arrays.copyOfRange(frame, at + 8, at + 12));
			int length = ByteCodec.unpackBits(Arrays.copyOfRange(frame, at + 28, at + 32), new int[] { 9, 2, 21 })[0];
			return caller.trim().equals("VOICECALL") && frame.length >= at + 32 + length
					? new String(frame, at + 32, length, StandardCharsets.US_ASCII) : null;
		}
		String text = new String(frame, StandardCharsets.UTF_8);
		// agis:com:time:address:count:flag, then flag:number:caller:payload:priority:aux:ext
		String[] fields = text.substring(text.indexOf("\n\n") + 2).split(":", -1);
		return fields.length > 9 && fields[8].equals("VOICECALL") ? fields[9] : null;
	}

	/** The logged-in unit of that address, in any letter case; null when none. */
	private String unitId(String address) {
		for (String id : clients.keySet()) {
			if (id.equalsIgnoreCase(address.trim())) {
				return id;
			}
		}
		return null;
	}

	/**
	 * HELLO is acknowledged (enabled) with the voice session it carries; INVITE rings the invitee
	 * (RING) and tells the caller (RINGING), or answers UNAVAILABLE or BUSY; ACCEPT makes the call
	 * ACTIVE at both; DECLINE is DECLINED to the caller; CANCEL, LEAVE, END_ALL and the logout of
	 * either unit end it at both;
	 * RESYNC is answered with the call's snapshot, or ENDED without a call when there is none.
	 */
	private void voiceCall(Client c, Frame f, String payload) {
		CallMessage m;
		try {
			m = callCodec.decode(payload, false);
		} catch (IllegalArgumentException e) {
			return;
		}
		String uid = c.id;
		CallUnit unit = callUnits.computeIfAbsent(uid, k -> new CallUnit());
		Call call = unit.call;
		switch (m.getType()) {
			case HELLO:
				unit.endpoint = m.getPeerId();
				unit.voiceSession = m.getSequenceNumber();
				sendCall(uid, CallMessage.newBuilder(CallMessage.MessageType.HELLO_ACK).withSequenceNumber(m.getSequenceNumber()).withMuted(true));
				break;
			case RESYNC:
				if (call == null) {
					sendCall(uid, CallMessage.newBuilder(CallMessage.MessageType.ENDED).withReason("no_call"));
				} else {
					sendSnapshot(uid, call);
				}
				break;
			case INVITE: {
				String remote = unitId(f.recipients);
				CallUnit other = remote == null ? null : callUnits.get(remote);
				if (call != null) {
					break;
				}
				if (other == null || other.endpoint.isEmpty() || other.call != null) {
					sendCall(uid, CallMessage.newBuilder(other == null || other.endpoint.isEmpty() ? CallMessage.MessageType.UNAVAILABLE
							: CallMessage.MessageType.BUSY).withCallId(m.getCallId()).withSessionToken(f.recipients.trim()));
					break;
				}
				call = new Call(m.getCallId(), uid, remote, m.getDisplayName().isEmpty() ? "direct" : m.getDisplayName());
				unit.call = call;
				other.call = call;
				sendCall(remote, callEvent(CallMessage.MessageType.RING, call).withSessionToken(uid));
				sendCall(uid, callEvent(CallMessage.MessageType.RINGING, call).withSessionToken(remote));
				break;
			}
			case ACCEPT:
				if (call != null && call.invitee.equals(uid) && call.id.equals(m.getCallId())) {
					call.state = "active";
					sendCall(call.organizer, callEvent(CallMessage.MessageType.ACTIVE, call));
					sendCall(call.invitee, callEvent(CallMessage.MessageType.ACTIVE, call));
				}
				break;
			case DECLINE:
				if (call != null && call.invitee.equals(uid) && call.id.equals(m.getCallId())) {
					endCall(call);
					sendCall(call.organizer, callEvent(CallMessage.MessageType.DECLINED, call).withSessionToken(uid));
					sendCall(uid, callEvent(CallMessage.MessageType.ENDED, call).withReason("declined"));
				}
				break;
			case CANCEL:
			case LEAVE:
			case END_ALL:
				if (call != null && call.id.equals(m.getCallId())) {
					leave(call, m.getType() == CallMessage.MessageType.CANCEL ? "cancelled" : "ended");
				}
				break;
			default:
				// MEDIA_READY and the rest need no answer
				break;
		}
	}

	/** Ends the call and tells both units ENDED with the reason. */
	private void leave(Call call, String reason) {
		endCall(call);
		sendCall(call.organizer, callEvent(CallMessage.MessageType.ENDED, call).withReason(reason));
		sendCall(call.invitee, callEvent(CallMessage.MessageType.ENDED, call).withReason(reason));
	}

	private void endCall(Call call) {
		for (String id : new String[] { call.organizer, call.invitee }) {
			CallUnit u = callUnits.get(id);
			if (u != null && u.call == call) {
				u.call = null;
			}
		}
	}

	private static CallMessage.Builder callEvent(CallMessage.MessageType type, Call call) {
		return CallMessage.newBuilder(type).withCallId(call.id).withNote(call.organizer).withDisplayName(call.kind)
				.withSignature("s" + call.id).withEndTime(CALL_GENERATION).withRetryCount(2);
	}

	/** SNAPSHOT, a PARTICIPANT_STATE for each of the two, then SNAPSHOT_COMPLETE. */
	private void sendSnapshot(String uid, Call call) {
		sendCall(uid, callEvent(CallMessage.MessageType.SNAPSHOT, call).withTitle(call.state));
		for (String id : new String[] { call.organizer, call.invitee }) {
			CallUnit u = callUnits.get(id);
			String state = "active".equals(call.state) ? "active" : id.equals(call.organizer) ? "accepted" : "invited";
			sendCall(uid, callEvent(CallMessage.MessageType.PARTICIPANT_STATE, call).withSessionToken(id).withBody(state)
					.withSequenceNumber(u == null ? 0 : u.voiceSession));
		}
		sendCall(uid, callEvent(CallMessage.MessageType.SNAPSHOT_COMPLETE, call));
	}

	/** One event to the unit's endpoint, with a new event id and the unit's next sequence number. */
	private void sendCall(String uid, CallMessage.Builder event) {
		Client c = clients.get(uid);
		CallUnit u = callUnits.get(uid);
		if (c == null || u == null) {
			return;
		}
		synchronized (u) {
			String id = Long.toString(callEvents.incrementAndGet());
			String payload = callCodec.encode(event.withPeerId(u.endpoint).withRequestId("ServerEvent00000000000".substring(id.length()) + id)
					.withStartTime(++u.seq).build());
			String text = "agis:" + MsgType.toCode(MsgType.MSG_COMMAND) + ":" + System.currentTimeMillis() / 1000 + ":" + SERVER
					+ ":0:F:F:---:VOICECALL:" + payload + ":0::";
			c.send(("AGISTCP\nRecipients: " + uid + "\nSender: " + SERVER + "\nToken: 0\nEncoding: Plain\nPayload: 1\nLength: "
					+ text.length() + "\n\n" + text).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---- HTTP(S)

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static void json(HttpExchange ex, Object value) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, 200, new Gson().toJson(value).getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject body(HttpExchange ex) throws IOException {
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
	}

	private static String param(HttpExchange ex, String name) {
		String q = ex.getRequestURI().getRawQuery();
		for (String p : q == null ? new String[0] : q.split("&")) {
			if (p.startsWith(name + "=")) {
				return URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** The stored file named by an "AGIS PUT|GET ..." line. */
	private File transferFile(String line) throws IOException {
		String[] f = line == null ? new String[0] : line.trim().split(" ");
		return f.length > 4 ? file(FileNameCodec.decode(f[4])) : null;
	}

	/** resp 0 created, 1 joined, 2 wrong password, 3 password required. */
	private void authUserGroup(HttpExchange ex) throws IOException {
		JsonObject req = body(ex);
		String group = req.has("group") ? req.get("group").getAsString() : "";
		String password = req.has("password") ? req.get("password").getAsString() : "";
		String known = group.isEmpty() ? null : groupPasswords.putIfAbsent(group, password);
		String resp = group.isEmpty() ? "2" : known == null ? "0" : known.isEmpty() || known.equals(password) ? "1"
				: password.isEmpty() ? "3" : "2";
		Map<String, String> out = new LinkedHashMap<>();
		out.put("resp", resp);
		out.put("group", group);
		out.put("originator", req.has("uid") ? req.get("uid").getAsString() : "");
		json(ex, out);
	}

	private void userInfo(HttpExchange ex) throws IOException {
		Map<String, String> user = users.get(ex.getRequestURI().getPath().substring("/users/".length()));
		if (user == null) {
			send(ex, 404, new byte[0]);
		} else {
			json(ex, user);
		}
	}

	private void elevation(HttpExchange ex) throws IOException {
		JsonObject req = body(ex);
		double lat = req.get("lat").getAsDouble();
		double lon = req.get("lon").getAsDouble();
		double[] best = null;
		for (double[] s : elevations) {
			if (best == null || Math.hypot(s[0] - lat, s[1] - lon) < Math.hypot(best[0] - lat, best[1] - lon)) {
				best = s;
			}
		}
		if (best == null) {
			send(ex, 404, new byte[0]);
		} else {
			json(ex, Map.of("elevation", String.valueOf(best[2])));
		}
	}

	/** GET ?data=AGIS GET line: the file; checkDuplicate: whether it is held; POST: a multipart upload. */
	private void fileXfer(HttpExchange ex) throws IOException {
		if (ex.getRequestMethod().equals("POST")) {
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			File target = transferFile(ex.getRequestHeaders().getFirst("data"));
			byte[] content = type == null || !type.contains("boundary=") ? null
					: filePart(body, type.substring(type.indexOf("boundary=") + 9));
			if (target == null || content == null) {
				send(ex, 400, new byte[0]);
				return;
			}
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), content);
			send(ex, 200, new byte[0]);
			return;
		}
		File file = transferFile(param(ex, "data"));
		if (ex.getRequestURI().getPath().endsWith("/checkDuplicate")) {
			json(ex, Map.of("hasDuplicate", file != null && file.isFile()));
		} else if (file != null && file.isFile()) {
			send(ex, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	/** The content of the multipart part named "file". */
	static byte[] filePart(byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String marker = "--" + boundary;
		for (int at = text.indexOf(marker); at >= 0; at = text.indexOf(marker, at + marker.length())) {
			int start = text.indexOf("\r\n\r\n", at);
			int end = text.indexOf("\r\n" + marker, at + marker.length());
			if (start >= 0 && end > start && text.substring(at, start).contains("name=\"file\"")) {
				return Arrays.copyOfRange(body, start + 4, end);
			}
		}
		return null;
	}

	/** .../broadcasts/count[/token] and .../broadcasts/list/{page}/{size}[/token]. */
	private void broadcastList(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().split("/");
		int at = Arrays.asList(p).indexOf("broadcasts");
		if (at >= 0 && at + 1 < p.length && p[at + 1].equals("count")) {
			json(ex, Map.of("number", String.valueOf(broadcasts.size())));
		} else if (at >= 0 && at + 3 < p.length && p[at + 1].equals("list")) {
			int size = Integer.parseInt(p[at + 3]);
			int from = Math.min(broadcasts.size(), Integer.parseInt(p[at + 2]) * size);
			json(ex, new ArrayList<>(broadcasts.subList(from, Math.min(broadcasts.size(), from + size))));
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	/** Any other GET: the stored file at the URL path (serveroverlay, tiles, apks). */
	private void staticFile(HttpExchange ex) throws IOException {
		File file = file(ex.getRequestURI().getPath());
		if (file != null && file.isFile()) {
			send(ex, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	// ---- DB requests: answered from the records held

	/** Records a DB request is answered with: each {record number, type, latitude, longitude, name, details, label}. */
	public final List<String[]> dbRecords = new CopyOnWriteArrayList<>();

	/**
	 * Keeps the record of a binary DB content frame, numbered in the order kept. Its body: a word
	 * (content length in bits 16-25, encoding in the last 2 bits), record and parent numbers (16
	 * bytes each), the type (2 chunks), then the content "entity,lat,lon,start,end,subtype,text"
	 * in 5-character chunks (encoding 0), bytes (1) or UTF-16LE (2).
	 */
	void keepDbRecord(byte[] frame) {
		int at = 35 + 4 * ByteCodec.unpackInts(Arrays.copyOfRange(frame, 31, 35), WORD_COUNTS)[1] + 24;
		int[] word = ByteCodec.unpackFields(Arrays.copyOfRange(frame, at, at + 4), new int[] { 16, 10, 3, 1, 2 });
		String type = (ByteCodec.decodeChunk(Arrays.copyOfRange(frame, at + 36, at + 40))
				+ ByteCodec.decodeChunk(Arrays.copyOfRange(frame, at + 40, at + 44))).trim();
		StringBuilder content = new StringBuilder();
		for (int i = at + 44; word[4] == 0 && i + 4 <= frame.length; i += 4) {
			content.append(ByteCodec.decodeChunk(Arrays.copyOfRange(frame, i, i + 4)));
		}
		if (word[4] > 0) {
			content.append(new String(frame, at + 44, frame.length - at - 44, word[4] == 1 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE));
		}
		String[] v = content.toString().trim().split(",", -1);
		if (v.length > 6) {
			dbRecords.add(new String[] { String.valueOf(dbRecords.size() + 1), type, v[1], v[2], v[0], content.toString().trim(), v[6] });
		}
	}

	/** The record types a DB request asks for: text "flags:lat:lon:type:count:time(:type:value)*", or binary 3 words then 9 words an entry. */
	static List<String> requestedTypes(byte[] frame) {
		List<String> types = new ArrayList<>();
		if (frame[4] == 'B') {
			int chunks = ByteCodec.unpackInts(Arrays.copyOfRange(frame, 31, 35), WORD_COUNTS)[1];
			int body = 35 + 4 * chunks + 24;
			int count = ByteCodec.unpackFields(Arrays.copyOfRange(frame, body + 4, body + 8), new int[] { 26, 3, 3 })[2];
			for (int k = 0, at = body + 12; k < count && at + 8 <= frame.length; k++, at += 36) {
				types.add((ByteCodec.decodeChunk(Arrays.copyOfRange(frame, at, at + 4))
						+ ByteCodec.decodeChunk(Arrays.copyOfRange(frame, at + 4, at + 8))).trim());
			}
		} else {
			String text = new String(frame, StandardCharsets.UTF_8);
			String[] f = text.substring(text.indexOf("\n\n") + 2).split(":", -1);
			for (int k = 0; f.length > 10 && k < Integer.parseInt(f[10].trim()) && 12 + 2 * k < f.length; k++) {
				types.add(f[12 + 2 * k].trim());
			}
		}
		return types;
	}

	/** The text DB response ('L', a location list) with the held records of the asked types. */
	byte[] dbResponse(byte[] request, String to) {
		List<String> types = requestedTypes(request);
		StringBuilder entries = new StringBuilder();
		int n = 0;
		for (String[] r : dbRecords) {
			if (types.contains(r[1])) {
				entries.append(":").append(String.join(":", r));
				n++;
			}
		}
		String text = "agis:" + MsgType.toCode(MsgType.MSG_DB_RESPONSE) + ":" + System.currentTimeMillis() / 1000 + ":" + SERVER
				+ ":0:F:0:" + n + ":L:0" + entries;
		return ("AGISTCP\nRecipients: " + to + "\nSender: " + SERVER + "\nToken: 0\nEncoding: Plain\nPayload: 1\nLength: "
				+ text.length() + "\n\n" + text).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Client c : clients.values()) {
			c.socket.close();
		}
		http.stop(0);
		https.stop(0);
	}

	/** Runs the server: AgisServer ROOT_DIR PORT HTTP_PORT HTTPS_PORT (0 picks a free port). */
	public static void main(String[] args) throws Exception {
		AgisServer s = new AgisServer(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
				Integer.parseInt(args[3]));
		System.out.println("AgisServer on 127.0.0.1: socket " + s.getPort() + ", http " + s.getHttpPort() + ", https "
				+ s.getHttpsPort() + ", files in " + s.getRoot());
		Thread.currentThread().join();
	}
}
