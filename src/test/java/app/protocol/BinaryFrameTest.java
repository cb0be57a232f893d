package app.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import app.protocol.message.ByteCodec;
import app.protocol.message.MessageHeader;
import app.protocol.message.MessageProtocol.MsgType;
import app.protocol.message.PacketHeader;
import app.protocol.message.TrackReportMessage;

/** Binary and text frames of the message classes, built and read back. */
public class BinaryFrameTest {

	@Test
	public void trackReportRoundTripsThroughBytes() {
		TrackReportMessage out = new TrackReportMessage();
		out.setPriority(513);
		out.setChannel(5);
		out.setVersion(2);
		out.setText("ALPHA BRAVO1");
		byte[] bytes = out.toBytes();
		// one header word, then the 12 characters in words of 5, 5 and 2
		assertEquals(16, bytes.length);

		TrackReportMessage in = new TrackReportMessage(bytes);
		assertEquals(513, in.getPriority());
		assertEquals(5, in.getChannel());
		assertEquals(2, in.getVersion());
		assertEquals("ALPHA BRAVO1", in.getText().getValue());
	}

	@Test
	public void trackReportStopsAtTheBytesPresent() {
		TrackReportMessage out = new TrackReportMessage();
		out.setText("ALPHA BRAVO1");
		byte[] cut = Arrays.copyOf(out.toBytes(), 10);
		// the header asks for 12 characters, but only one text word is there
		assertEquals("ALPHA", new TrackReportMessage(cut).getText().getValue());
	}

	@Test
	public void binaryHeaderReadsTypeFlagCountTimeAndAddress() {
		byte[] head = ByteCodec.packBits(new int[] { 301, 1, 0, 4242 }, new int[] { 12, 1, 3, 16 });
		byte[] frame = ByteCodec.concat(ByteCodec.concat(head, ByteCodec.encodeInt(1700000000L, 4)),
				ByteCodec.encodeKey("5551234567"));
		assertEquals(24, frame.length);

		MessageHeader h = new MessageHeader(frame);
		assertEquals(301, h.getSubtype());
		assertTrue(h.isFlagSet());
		assertEquals(4242, h.getCount());
		assertEquals(1700000000L, h.getTimestamp());
		assertEquals("5551234567", h.getAddress().getValue());
	}

	@Test
	public void textPrefixSelectsTheType() {
		PacketHeader h = new PacketHeader(Arrays.asList("agis", MsgType.toCode(MsgType.MSG_TEXT_MESSAGE), "1"));
		assertEquals(MsgType.MSG_TEXT_MESSAGE, h.getType());
		assertEquals(2, h.getIndex());
		assertEquals("agis:" + MsgType.toCode(MsgType.MSG_TEXT_MESSAGE), new PacketHeader(MsgType.MSG_TEXT_MESSAGE).toText());
		assertEquals(MsgType.MSG_UNKNOWN, new PacketHeader(Arrays.asList("agis", "NOSUCH")).getType());
	}
}
