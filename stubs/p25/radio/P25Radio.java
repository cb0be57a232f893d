// Stand-in for the P25 radio bridge, a device outside this program: on 127.0.0.1 it takes the
// link's control port (configuration records both ways) and data port (framed packets).
package p25.radio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The radio runs the configuration it is sent: each 292-byte record that arrives on the control
 * port (marker 0A A0) is kept in records and reported back as the radio's own configuration,
 * ready flag included. Each packet that arrives on the data port (36-byte frames: length byte, up
 * to 34 data bytes, checksum; a lone zero byte after a packet) is kept in packets.
 */
public class P25Radio implements AutoCloseable {
	/** The ports the program's P25 service connects to. */
	public static final int CONTROL_PORT = 8002;
	public static final int DATA_PORT = 8003;
	static final int RECORD_SIZE = 292;

	public final BlockingQueue<byte[]> records = new LinkedBlockingQueue<byte[]>();
	public final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();
	private final ServerSocket control;
	private final ServerSocket data;

	public P25Radio() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		control = new ServerSocket(CONTROL_PORT, 10, local);
		data = new ServerSocket(DATA_PORT, 10, local);
		start(new Runnable() {
			public void run() {
				acceptLoop(control, true);
			}
		});
		start(new Runnable() {
			public void run() {
				acceptLoop(data, false);
			}
		});
	}

	private static void start(Runnable r) {
		Thread t = new Thread(r, "P25Radio");
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop(ServerSocket server, final boolean isControl) {
		while (!server.isClosed()) {
			try {
				final Socket link = server.accept();
				start(new Runnable() {
					public void run() {
						try {
							if (isControl) {
								serveControl(link);
							} else {
								serveData(link);
							}
						} catch (IOException e) {
							// the link closed
						} finally {
							try {
								link.close();
							} catch (IOException e) {
							}
						}
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	/** The 0x0AA0 configuration record, read on its marker and answered with the same record. */
	private void serveControl(Socket link) throws IOException {
		DataInputStream in = new DataInputStream(link.getInputStream());
		DataOutputStream out = new DataOutputStream(link.getOutputStream());
		byte[] pair = new byte[2];
		while (true) {
			in.readFully(pair);
			if (pair[0] != 0x0A || pair[1] != (byte) 0xA0) {
				continue;
			}
			byte[] record = new byte[RECORD_SIZE];
			record[0] = pair[0];
			record[1] = pair[1];
			in.readFully(record, 2, RECORD_SIZE - 2);
			records.add(record);
			out.write(record);
			out.flush();
		}
	}

	private void serveData(Socket link) throws IOException {
		DataInputStream in = new DataInputStream(link.getInputStream());
		byte[] packet = new byte[0];
		byte[] frame = new byte[36];
		while (true) {
			int length;
			try {
				length = in.readByte();
			} catch (EOFException e) {
				return;
			}
			if (length == 0) {
				continue;
			}
			frame[0] = (byte) length;
			in.readFully(frame, 1, 35);
			int count = length == -1 ? 34 : length;
			if (count < 0 || count > 34 || checksum(frame) != frame[35]) {
				continue;
			}
			packet = Arrays.copyOf(packet, packet.length + count);
			System.arraycopy(frame, 1, packet, packet.length - count, count);
			if (length != 34) {
				packets.add(packet);
				packet = new byte[0];
			}
		}
	}

	/** CRC-8 (polynomial 0x07) over the length byte and the data bytes. */
	static byte checksum(byte[] frame) {
		int crc = 0;
		for (int i = 0; i < 35; i++) {
			crc ^= frame[i] & 0xFF;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
			}
		}
		return (byte) crc;
	}

	@Override
	public void close() throws IOException {
		control.close();
		data.close();
	}

	/** Runs the radio alone on 127.0.0.1 until the process ends. */
	public static void main(String[] args) throws Exception {
		P25Radio radio = new P25Radio();
		System.out.println("P25 radio on 127.0.0.1 control " + CONTROL_PORT + " data " + DATA_PORT);
		while (true) {
			byte[] record = radio.records.take();
			System.out.println("configuration record, ready=" + (record[RECORD_SIZE - 2] == 1));
		}
	}
}
