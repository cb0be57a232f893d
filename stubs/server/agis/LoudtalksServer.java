// Stand-in for the Loudtalks (Zello) voice server's HTTP API, which is outside this program. It runs
// on 127.0.0.1 and answers the calls LoudtalksClient makes to sign a user in: user/gettoken hands
// out a session id and token, user/login checks md5(md5(password) + token + salt) against the
// users it holds, user/logout ends the session. Answers are JSON objects with a "status" field.
package server.agis;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoudtalksServer implements AutoCloseable {
	private final HttpServer http;
	private final String salt;
	private final SecureRandom random = new SecureRandom();
	/** User name to password. */
	public final Map<String, String> users = new ConcurrentHashMap<>();
	/** Session id to its token, and to the user signed in on it once login succeeded. */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	public final Map<String, String> signedIn = new ConcurrentHashMap<>();

	public LoudtalksServer(int port, String salt) throws IOException {
		this.salt = salt;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** host:port, as the client takes it. */
	public String getAddress() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		// The client sends the request line URL-encoded as one path segment, query included.
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		int q = path.indexOf('?');
		if (q >= 0) {
			query = path.substring(q + 1);
			path = path.substring(0, q);
		}
		Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String sid = parse(query).get("sid");
		Map<String, String> out = new LinkedHashMap<>();
		if (path.equals("/user/gettoken")) {
			sid = new BigInteger(64, random).toString(16);
			String token = new BigInteger(64, random).toString(16);
			tokens.put(sid, token);
			out.put("status", "OK");
			out.put("sid", sid);
			out.put("token", token);
		} else if (path.equals("/user/login")) {
			String token = sid == null ? null : tokens.get(sid);
			String user = form.get("username");
			String password = user == null ? null : users.get(user);
			if (token != null && password != null && md5(md5(password) + token + salt).equals(form.get("password"))) {
				signedIn.put(sid, user);
				out.put("status", "OK");
			} else {
				out.put("status", "Invalid username or password");
			}
		} else if (path.equals("/user/logout")) {
			out.put("status", sid != null && signedIn.remove(sid) != null ? "OK" : "Not signed in");
		} else {
			out.put("status", "Unknown command");
		}
		byte[] body = new Gson().toJson(out).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Form or query text; values are decoded until stable, as the client encodes some twice. */
	private static Map<String, String> parse(String text) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			for (String prev = null; !value.equals(prev); ) {
				prev = value;
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			}
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), value);
		}
		return map;
	}

	private static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() {
		http.stop(0);
	}
}
