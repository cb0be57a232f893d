// Stand-in for the WiFi push-to-talk radio gateway, which is outside this program: on 127.0.0.1
// it takes talk links on a TCP control port and answers datagrams on its UDP and voice ports.
package ptt.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Every 4-byte command that arrives (TCP or UDP) is queued in commands as its first byte; a
 * datagram is answered with one datagram carrying the radio id 0A 0B 0C.
 */
public class PttGateway implements AutoCloseable {
	public final BlockingQueue<Integer> commands = new LinkedBlockingQueue<Integer>();
	private final ServerSocket control;
	private final DatagramSocket udp;
	private final DatagramSocket voice;

	public PttGateway() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		control = new ServerSocket(0, 10, local);
		udp = new DatagramSocket(0, local);
		voice = new DatagramSocket(0, local);
		start(new Runnable() {
			public void run() {
				acceptLoop();
			}
		});
		start(new Runnable() {
			public void run() {
				datagramLoop(udp);
			}
		});
		start(new Runnable() {
			public void run() {
				datagramLoop(voice);
			}
		});
	}

	public int getControlPort() {
		return control.getLocalPort();
	}

	public int getUdpPort() {
		return udp.getLocalPort();
	}

	public int getVoicePort() {
		return voice.getLocalPort();
	}

	private static void start(Runnable r) {
		Thread t = new Thread(r, "PttGateway");
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		while (!control.isClosed()) {
			try {
				final Socket s = control.accept();
				start(new Runnable() {
					public void run() {
						readCommands(s);
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private void readCommands(Socket s) {
		try (Socket link = s) {
			InputStream in = link.getInputStream();
			byte[] cmd = new byte[4];
			while (true) {
				int got = 0;
				while (got < 4) {
					int n = in.read(cmd, got, 4 - got);
					if (n < 0) return;
					got += n;
				}
				commands.add(cmd[0] & 0xff);
			}
		} catch (IOException e) {
			// link closed
		}
	}

	private void datagramLoop(DatagramSocket socket) {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				commands.add(buf[0] & 0xff);
				byte[] id = { 0x0A, 0x0B, 0x0C };
				socket.send(new DatagramPacket(id, id.length, p.getAddress(), p.getPort()));
			} catch (IOException e) {
				return;
			}
		}
	}

	@Override
	public void close() throws IOException {
		control.close();
		udp.close();
		voice.close();
	}
}
