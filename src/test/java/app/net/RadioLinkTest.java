package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** The P25 link: a loopback bridge on 127.0.0.1 stands in for the radio. */
public class RadioLinkTest {

	static class Events implements Connection2.Listener {
		final CountDownLatch ready = new CountDownLatch(1);
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch stopped = new CountDownLatch(1);
		final CountDownLatch disconnected = new CountDownLatch(1);
		final AtomicReference<Exception> error = new AtomicReference<>();

		public void onReady() { ready.countDown(); }
		public void onError(Exception ex) { error.set(ex); }
		public void onStarted(ConfigBlock config) { started.countDown(); }
		public void onStopped() { stopped.countDown(); }
		public void onDisconnected() { disconnected.countDown(); }
	}

	@Test
	public void linkSendsFramedDataAndReportsTheRadioConfig() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		try (ServerSocket controlPort = new ServerSocket(0, 1, local);
				ServerSocket dataPort = new ServerSocket(0, 1, local)) {
			Events events = new Events();
			Connection2 link = new Connection2(events);
			link.configure("127.0.0.1", controlPort.getLocalPort(), dataPort.getLocalPort(), 0);
			link.getHeader().setChannelCount((short) 659);
			link.connectAsync();

			Socket control = controlPort.accept();
			Socket data = dataPort.accept();
			assertTrue(String.valueOf(events.error.get()), events.ready.await(5, TimeUnit.SECONDS));

			// the radio reads the header the link sent, then answers with an idle and a ready record
			ConfigBlock received = new ConfigBlock();
			received.readFrom(new DataInputStream(control.getInputStream()));
			assertEquals(null, received.getLastError());
			ConfigBlock answer = new ConfigBlock();
			DataOutputStream radioControl = new DataOutputStream(control.getOutputStream());
			answer.writeTo(radioControl);
			answer.setReady(true);
			answer.writeTo(radioControl);
			assertTrue(events.stopped.await(5, TimeUnit.SECONDS));
			assertTrue(events.started.await(5, TimeUnit.SECONDS));

			// 40 bytes travel as a full 34-byte frame and a 6-byte frame
			byte[] message = new byte[40];
			for (int i = 0; i < message.length; i++)
				message[i] = (byte) (i * 7);
			link.send(message, message.length);
			assertEquals(Connection2.State.CONNECTED, link.getState());

			PacketStream radio = new PacketStream(new DataInputStream(data.getInputStream()),
					new DataOutputStream(data.getOutputStream()), link);
			byte[] buffer = new byte[64];
			int n = radio.readPacket(buffer);
			assertEquals(40, n);
			byte[] got = new byte[n];
			System.arraycopy(buffer, 0, got, 0, n);
			assertArrayEquals(message, got);

			// the radio closing its end ends the link once
			control.close();
			assertTrue(events.disconnected.await(5, TimeUnit.SECONDS));
			assertEquals(null, events.error.get());
			data.close();
		}
	}

	@Test
	public void framesWithABadChecksumAreSkipped() throws Exception {
		java.io.ByteArrayOutputStream wire = new java.io.ByteArrayOutputStream();
		byte[] bad = new byte[36];
		bad[0] = 3;
		bad[1] = 9;
		bad[35] = (byte) (new app.checksum.Crc8().checksum(bad, 0, 35) + 1);
		wire.write(bad);
		byte[] good = new byte[36];
		good[0] = 2;
		good[1] = 42;
		good[2] = 43;
		good[35] = new app.checksum.Crc8().checksum(good, 0, 35);
		wire.write(good);

		PacketStream in = new PacketStream(new DataInputStream(new java.io.ByteArrayInputStream(wire.toByteArray())),
				new DataOutputStream(new java.io.ByteArrayOutputStream()), new Connection2(new Events()));
		byte[] buffer = new byte[34];
		assertEquals(2, in.readPacket(buffer));
		assertEquals(42, buffer[0]);
		assertEquals(43, buffer[1]);
	}

	/** A 68-byte packet ends with a frame marked 0xFF; the packet after it is read on its own. */
	@Test
	public void aFullLastFrameEndsItsPacket() throws Exception {
		java.io.ByteArrayOutputStream wire = new java.io.ByteArrayOutputStream();
		for (byte length : new byte[] {34, (byte) 0xFF, 2}) {
			byte[] frame = new byte[36];
			frame[0] = length;
			frame[1] = length;
			frame[35] = new app.checksum.Crc8().checksum(frame, 0, 35);
			wire.write(frame);
		}

		PacketStream in = new PacketStream(new DataInputStream(new java.io.ByteArrayInputStream(wire.toByteArray())),
				new DataOutputStream(new java.io.ByteArrayOutputStream()), new Connection2(new Events()));
		byte[] buffer = new byte[128];
		assertEquals(68, in.readPacket(buffer));
		assertEquals(2, in.readPacket(buffer));
		assertEquals(2, buffer[0]);
	}
}
