package com.lornevex.android.apps.lifering;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.protocol.message.ByteCodec;
import app.protocol.message.MessageProtocol;
import app.protocol.message.MessageProtocol.MsgType;
import app.protocol.message.OutgoingMessage;
import app.protocol.message.Packet;
import app.protocol.transport.MessageBase;

/** Another client of the server: logs in as PEER, keeps every byte relayed to it and sends frames as another unit would. */
final class Peer {
	final Socket socket;
	final ByteArrayOutputStream got = new ByteArrayOutputStream();

	Peer(int port) throws Exception {
		socket = new Socket("127.0.0.1", port);
		String text = "agis:" + MsgType.toCode(MsgType.MSG_NETUSERS) + ":0:PEER:0:0:J:127.0.0.1";
		socket.getOutputStream().write(("AGISTCP\nRecipients: SERVER\nSender: PEER\nToken: 0\nEncoding: Plain\n"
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
	}

	/** Sends the packet in the binary form the program sends (its own encoder), through the server, to the units named (all when none). */
	void send(Packet packet, String recipients) throws Exception {
		socket.getOutputStream().write(new OutgoingMessage(MessageProtocol.MessageEncoding.AGIS_BINARY_MESSAGE.ordinal(), recipients,
				false, "0", 1, packet).encode());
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
				out.add(new Packet(new MessageBase(), Arrays.copyOfRange(b, data, data + length)));
				i = data + length;
			} else {
				String rest = new String(b, i, b.length - i, StandardCharsets.ISO_8859_1);
				int brk = rest.indexOf("\n\n");
				int len = Integer.parseInt(rest.substring(rest.indexOf("Length:") + 7, rest.indexOf('\n', rest.indexOf("Length:"))).trim());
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
}
