// Stand-in for the AIS-i vessel login, a web service outside this program: on 127.0.0.1 it answers
// POST /api/login with the vessels of the user it holds.
package aisi.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Holds users (name, password) and each user's vessels (id, name). A login whose JSON body names a
 * held user with the right password is answered 200 with {"vessels":[{"VesselID":..,"VesselName":..}]};
 * any other login gets 401.
 */
public class AisiLoginServer implements AutoCloseable {
	private final HttpServer http;
	private final Map<String, String> passwords = new LinkedHashMap<String, String>();
	private final Map<String, JsonArray> vessels = new LinkedHashMap<String, JsonArray>();

	/** port 0 picks a free port. */
	public AisiLoginServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/api/login", exchange -> {
			try {
				login(exchange);
			} finally {
				exchange.close();
			}
		});
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public synchronized void addUser(String name, String password) {
		passwords.put(name, password);
		vessels.put(name, new JsonArray());
	}

	public synchronized void addVessel(String user, String id, String name) {
		JsonObject vessel = new JsonObject();
		vessel.addProperty("VesselID", id);
		vessel.addProperty("VesselName", name);
		vessels.get(user).add(vessel);
	}

	private void login(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			return;
		}
		String user;
		String password;
		try {
			JsonObject body = JsonParser.parseString(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
			user = body.has("username") ? body.get("username").getAsString() : "";
			password = body.has("password") ? body.get("password").getAsString() : "";
		} catch (JsonParseException | IllegalStateException e) {
			exchange.sendResponseHeaders(400, -1);
			return;
		}
		byte[] answer;
		synchronized (this) {
			if (!passwords.containsKey(user) || !passwords.get(user).equals(password)) {
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			JsonObject reply = new JsonObject();
			reply.add("vessels", vessels.get(user));
			answer = reply.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.flush();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			all.write(buffer, 0, n);
		}
		return all.toByteArray();
	}

	@Override
	public void close() {
		http.stop(0);
	}

	/** Runs alone on 127.0.0.1: AisiLoginServer PORT USER PASSWORD [VESSEL_ID VESSEL_NAME]... */
	public static void main(String[] args) throws Exception {
		AisiLoginServer server = new AisiLoginServer(Integer.parseInt(args[0]));
		server.addUser(args[1], args[2]);
		for (int i = 3; i + 1 < args.length; i += 2) {
			server.addVessel(args[1], args[i], args[i + 1]);
		}
		System.out.println("AIS-i login on 127.0.0.1:" + server.getPort());
	}
}
