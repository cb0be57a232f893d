package com.lornevex.android.apps.lifering;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.messages.UpperKey;
import app.protocol.message.BaseMessage;
import app.protocol.message.ByteCodec;
import app.protocol.message.MessageProtocol.MessageEncoding;
import app.protocol.message.MessageProtocol.MsgType;
import app.protocol.message.OutgoingMessage;
import app.protocol.message.Packet;
import app.protocol.transport.MessageBase;

/**
 * A second unit: a plain socket client logged in to the server stand-in as PEER (or the name
 * given). It keeps every byte relayed to it and sends what another unit would, in the program's
 * own frames.
 */
final class PeerUnit implements AutoCloseable {
	static final String ID = "PEER";

	final String name;
	final Socket socket;
	final ByteArrayOutputStream got = new ByteArrayOutputStream();

	PeerUnit(int port) throws Exception {
		this(port, ID);
	}

	PeerUnit(int port, String name) throws Exception {
		this.name = name;
		socket = new Socket("127.0.0.1", port);
		String text = "agis:" + MsgType.toCode(MsgType.MSG_NETUSERS) + ":0:" + name + ":0:0:J:127.0.0.1";
		socket.getOutputStream().write(("AGISTCP\nRecipients: SERVER\nSender: " + name + "\nToken: 0\nEncoding: Plain\n"
				+ "Payload: 1\nLength: " + text.length() + "\n\n" + text).getBytes(StandardCharsets.UTF_8));
		Thread t = new Thread(() -> {
			try (InputStream in = socket.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) {
					synchronized (got) {
						got.write(buf, 0, n);
					}
				}
			} catch (Exception e) {
				// closed at the end of the test
			}
		});
		t.setDaemon(true);
		t.start();
		await(() -> count(MsgType.MSG_NETUSERS) > 0);
	}

	/** Polls done every 50 ms for up to 5 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * Sends the message from this unit to the recipients as the program sends it (binary frame when
	 * binary, else text frame).
	 */
	void send(BaseMessage message, String recipients, boolean binary) throws Exception {
		message.setMetadata(new UpperKey(name));
		MessageEncoding encoding = binary ? MessageEncoding.AGIS_BINARY_MESSAGE : MessageEncoding.AGIS_TEXT_MESSAGE;
		byte[] frame = new OutgoingMessage(encoding.ordinal(), recipients, false, "0", 1, new Packet(0, message)).toBytes();
		socket.getOutputStream().write(frame);
		socket.getOutputStream().flush();
	}

	/** The payloads of the whole frames received so far, as the program reads them. */
	List<Packet> frames() {
		byte[] b;
		synchronized (got) {
			b = got.toByteArray();
		}
		List<Packet> out = new ArrayList<>();
		for (int i = 0; i + 35 <= b.length; ) {
			String tag = new String(b, i, 7, StandardCharsets.ISO_8859_1);
			if (tag.equals("AGISBIN")) {
				int length = ByteCodec.unpackInts(Arrays.copyOfRange(b, i + 27, i + 31), new int[] {16, 10, 1, 3, 2})[1];
				int data = i + 35 + 4 * ByteCodec.unpackInts(Arrays.copyOfRange(b, i + 31, i + 35), new int[] {4, 8, 20})[1];
				if (data + length > b.length) break;
				out.add(new Packet(new MessageBase(), Arrays.copyOfRange(b, data, data + length)));
				i = data + length;
			} else {
				String rest = new String(b, i, b.length - i, StandardCharsets.ISO_8859_1);
				int brk = rest.indexOf("\n\n");
				if (brk < 0) break;
				int len = Integer.parseInt(rest.substring(rest.indexOf("Length:") + 7, rest.indexOf('\n', rest.indexOf("Length:"))).trim());
				if (brk + 2 + len > rest.length()) break;
				out.add(new Packet(0, rest.substring(brk + 2, brk + 2 + len)));
				i += brk + 2 + len;
			}
		}
		return out;
	}

	/** The types of the whole frames received so far. */
	List<MsgType> types() {
		List<MsgType> out = new ArrayList<>();
		for (Packet p : frames()) {
			out.add(p.getType());
		}
		return out;
	}

	int count(MsgType type) {
		int n = 0;
		for (MsgType t : types()) {
			n += t == type ? 1 : 0;
		}
		return n;
	}

	/** The last frame of that type received; null when none. */
	Packet last(MsgType type) {
		Packet last = null;
		for (Packet p : frames()) {
			last = p.getType() == type ? p : last;
		}
		return last;
	}

	@Override
	public void close() throws Exception {
		socket.close();
	}
}
