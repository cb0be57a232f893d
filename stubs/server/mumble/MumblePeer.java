// Stand-in for the Mumble voice server (a Murmur), which is outside this program. It runs on
// 127.0.0.1 (port 0 picks a free one) and speaks Mumble's framed control protocol without TLS, as
// the Jumble stand-in does: each client sends Version and Authenticate, and is answered with the
// channels, the users' states and ServerSync for its own session; the others get its UserState,
// and UserRemove when it leaves. A UserState that moves a user into a channel goes to all.
package server.mumble;

import com.mimerio.jumble.net.ProtoFields;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The voice server side, on 127.0.0.1: the program connects with its own voice settings; the peer
 * reads Version and Authenticate and answers with the users' states and ServerSync for the own
 * session. Sessions are numbered from 1 in the order the users log in.
 */
public final class MumblePeer implements AutoCloseable {
	private final ServerSocket server;
	private final ByteArrayOutputStream channels = new ByteArrayOutputStream();
	private final AtomicInteger nextSession = new AtomicInteger(1);
	private final Map<Integer, Client> clients = new ConcurrentHashMap<>();
	/** The Authenticate body and the channel (-1 before a move) of each user by name. */
	private final Map<String, byte[]> auths = new ConcurrentHashMap<>();
	private final Map<String, Integer> joined = new ConcurrentHashMap<>();

	private static final class Client {
		final Socket socket;
		final DataOutputStream out;
		volatile int session;
		volatile String name;
		volatile int channel;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
		}
	}

	public MumblePeer() throws Exception {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::accept, "MumblePeer");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "MumbleClient");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// a closed server ends the loop
			}
		}
	}

	private void serve(Socket s) {
		Client client = null;
		try (s) {
			client = new Client(s);
			DataInputStream in = new DataInputStream(s.getInputStream());
			if (in.readUnsignedShort() != 0) return; // Version first
			in.readFully(new byte[in.readInt()]);
			if (in.readUnsignedShort() != 2) return; // then Authenticate
			byte[] auth = new byte[in.readInt()];
			in.readFully(auth);
			String name = ProtoFields.parse(auth).getString(1);
			client.name = name == null ? "" : name;
			client.session = nextSession.getAndIncrement();
			synchronized (this) {
				DataOutputStream out = client.out;
				synchronized (out) {
					out.write(channels.toByteArray());
				}
				for (Client other : clients.values()) {
					write(client, 9, userState(other)); // UserState
				}
				clients.put(client.session, client);
				for (Client each : clients.values()) {
					write(each, 9, userState(client));
				}
				write(client, 5, new ProtoFields().varint(1, client.session).toByteArray()); // ServerSync, own session
				auths.put(client.name, auth);
			}
			while (true) {
				int type = in.readUnsignedShort();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				ProtoFields f = type == 9 ? ProtoFields.parse(body) : null;
				if (f != null && f.has(5)) {
					// a move into a channel, for the own user unless it names another
					Client moved = clients.get((int) f.getLong(1, client.session));
					if (moved != null) {
						moved.channel = (int) f.getLong(5, 0);
						joined.put(moved.name, moved.channel);
						for (Client each : clients.values()) {
							write(each, 9, new ProtoFields().varint(1, moved.session).varint(5, moved.channel).toByteArray());
						}
					}
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			if (client != null && clients.remove(client.session, client)) {
				for (Client each : clients.values()) {
					write(each, 8, new ProtoFields().varint(1, client.session).toByteArray()); // UserRemove
				}
			}
		}
	}

	private static byte[] userState(Client c) {
		return new ProtoFields().varint(1, c.session).string(3, c.name).varint(5, c.channel).toByteArray();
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

	/** The Authenticate body the user of that name logged in with; null before it did. */
	public byte[] getAuthenticate(String name) {
		return auths.get(name);
	}

	/** The channel the user of that name last moved into; -1 before any move. */
	public int getJoinedChannel(String name) {
		return joined.getOrDefault(name, -1);
	}

	private static void write(Client client, int type, byte[] body) {
		try {
			synchronized (client.out) {
				write(client.out, type, body);
			}
		} catch (IOException e) {
			// a broken client is dropped when its read ends
		}
	}

	private static void write(DataOutputStream out, int type, byte[] body) throws IOException {
		out.writeShort(type);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	@Override
	public void close() throws Exception {
		server.close();
		for (Client c : clients.values()) {
			c.socket.close();
		}
	}

	/** Runs the server on a free port: MumblePeer [ID=NAME ...], the channels it lists (0 is the root). */
	public static void main(String[] args) throws Exception {
		MumblePeer peer = new MumblePeer();
		for (int i = 0; i < args.length; i++) {
			String[] channel = args[i].split("=", 2);
			if (channel.length == 2) peer.channel(Integer.parseInt(channel[0]), channel[1]);
		}
		System.out.println("MumblePeer on 127.0.0.1:" + peer.getPort());
		Thread.currentThread().join();
	}
}
