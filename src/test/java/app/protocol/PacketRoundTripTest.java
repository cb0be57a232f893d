package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lornevex.android.apps.lifering.util.GeoPoint2;

import app.protocol.message.AcknowledgeMessage;
import app.protocol.message.AirAmplifyMessage;
import app.protocol.message.AmplifyMessage;
import app.protocol.message.AttachmentMessage;
import app.protocol.message.BiometricMessage;
import app.protocol.message.ByteCodec;
import app.protocol.message.ChatMessage;
import app.protocol.message.ChatMessage2;
import app.protocol.message.CommandMessage;
import app.protocol.message.DBRecordResponseMessage;
import app.protocol.message.DbResponseMessage;
import app.protocol.message.DrawingSegmentMessage;
import app.protocol.message.DrawingSegmentMessage2;
import app.protocol.message.EchoMessage;
import app.protocol.message.FileTransferMessage;
import app.protocol.message.GroundAmplifyMessage;
import app.protocol.message.GroupAdminMessage;
import app.protocol.message.GroupMessage;
import app.protocol.message.GroupResponse;
import app.protocol.message.ImageStatusMessage;
import app.protocol.message.KeyMgmtMessage;
import app.protocol.message.MapMessage;
import app.protocol.message.MapResponse;
import app.protocol.message.Message2;
import app.protocol.message.MessageProtocol;
import app.protocol.message.OutgoingMessage;
import app.protocol.message.OverlayMessage;
import app.protocol.message.OwnPositionMessage;
import app.protocol.message.Packet;
import app.protocol.message.PointerMessage;
import app.protocol.message.PositionMessage;
import app.protocol.message.SeaAmplifyMessage;
import app.protocol.message.SiteAmplifyMessage;
import app.protocol.message.TextMessage;
import app.protocol.message.TrackAmplifyMessage;
import app.protocol.message.TrackMessage;
import app.protocol.message.TrackReport;
import app.protocol.message.TrackReportMessage;
import app.protocol.message.TrackSpecMessage;
import app.protocol.message.TrackVideoMessage;
import app.protocol.transport.MessageBase;

/** Every incoming message class: its text and binary forms built through Packet and parsed back by Packet. */
@RunWith(RobolectricTestRunner.class)
public class PacketRoundTripTest {

	private static final String HEAD = "1700000000:5551234:7:1:";

	/** Classes whose text and binary forms are both read back. */
	private static final Object[][] BOTH_FORMS = {
		{ TrackAmplifyMessage.class, "agis:amp:" + HEAD + "11:12" },
		{ TrackVideoMessage.class, "agis:vsrc:" + HEAD + "11:12" },
		{ TrackMessage.class, "agis:att:" + HEAD + "11:F:13:14:15:16" },
		{ AttachmentMessage.class, "agis:arq:" + HEAD + "11:F:13:14:15" },
		{ TextMessage.class, "agis:txt:1700000000::7:1:F:U:R:14:N:16" },
		{ CommandMessage.class, "agis:com:" + HEAD + "F:12::14:15::17" },
		{ AcknowledgeMessage.class, "agis:ack:" + HEAD + "11" },
		{ ChatMessage.class, "agis:cha:" + HEAD + "N:5:HELLO" },
		{ FileTransferMessage.class, "agis:xfr:" + HEAD + "U:R:13:14:F:G:F:N:19:20:21:22:23:24:25:26:27:28:29:30:31:32:33:34:35:36:37:38:39:40:41:42:43" },
		{ DrawingSegmentMessage2.class, "agis:dwg:" + HEAD + "11.0:12.0:13.0:14:15:16:17:18:19:20:21:" },
		{ TrackReport.class, "agis:trk:" + HEAD + "45.5:-122.25:12.0:100.0:90.0:UNIT1:17:U:G: :E:Manual:5:CS01:M:N:N:0:NOTE" },
		{ DbResponseMessage.class, "agis:drsp:" + HEAD.substring(0, HEAD.length() - 1) },
		// source code 18 needs the fifth bit of the source field
		{ PointerMessage.class, "agis:ptr:" + HEAD + "11.0:12.0:D:E:XHAIR" },
		{ GroupMessage.class, "agis:grp:" + HEAD + "2:1:1:GRP01:5551234:1:0:1:0:0:1:0:7:2:GRP02:5559876:0:1:0:1:1:0:1:8:3" },
	};

	/** Classes read back from their text form. */
	private static final Object[][] TEXT_FORM = {
		{ OwnPositionMessage.class, "agis:opr:" + HEAD + "11.0:12.0:13.0:14:I:X: :N:N:N:N:22:23:24:25.0:26.0:27:28:P:30:31:32:3:N:35:N:N:F::0" },
		{ SeaAmplifyMessage.class, "agis:sea:" + HEAD + "11:12:13:14:15:16:17:18:19:20" },
		{ TrackSpecMessage.class, "agis:tdl:" + HEAD + "11:12:13:14" },
		{ TrackReportMessage.class, "agis:rpt:" + HEAD + "11:12:13:14" },
		{ KeyMgmtMessage.class, "agis:key:" + HEAD + "11:12:13:14:15:16:17:" },
		{ EchoMessage.class, "agis:ech:" + HEAD + "11:. " },
		{ MapResponse.class, "agis:mrsp:" + HEAD + "11:12" },
		{ ImageStatusMessage.class, "agis:ista:" + HEAD + ":5::Q" },
		{ MapMessage.class, "agis:mavl:" + HEAD + "1:0:C:M:AB:1.5:2.5:3.5:4.5" },
		{ DrawingSegmentMessage.class, "agis:wb:" + HEAD + "11.0:12.0:13.0:14:15:16:17:18:19:20:21:" },
		{ PositionMessage.class, "agis:spr:" + HEAD + "11.0:12.0:X: " },
		{ DBRecordResponseMessage.class, "agis:drrp:" + HEAD.substring(0, HEAD.length() - 1) },
		{ AirAmplifyMessage.class, "agis:air:" + HEAD + "11:12" },
		{ GroundAmplifyMessage.class, "agis:grnd:" + HEAD + "11:12" },
		{ BiometricMessage.class, "agis:bio:" },
		{ GroupAdminMessage.class, "agis:grpa:" + HEAD + "11::0:0:0:0" },
		{ GroupResponse.class, "agis:grpr:" + HEAD.substring(0, HEAD.length() - 1) },
	};

	/** Messages read from text whose binary body is read back into the same bytes. */
	private static final Object[][] BYTES_FORM = {
		{ SeaAmplifyMessage.class, "agis:sea:" + HEAD + "11:12:13:14:15:16:17:18:SEA LABEL:NOTES" },
		{ SiteAmplifyMessage.class, "agis:site:" + HEAD },
		{ KeyMgmtMessage.class, "agis:key:" + HEAD + "1:2:3:alias:group:role:note:" },
		{ OwnPositionMessage.class, "agis:opr:" + HEAD + "11.0:12.0:13.0:14:I:X: :N:N:N:N:22:23:24:25.0:26.0:27:28:P:30:31:32:E:N:30:N:N:F::0" },
		{ EchoMessage.class, "agis:ech:" + HEAD + "11:. " },
		{ MapResponse.class, "agis:mrsp:" + HEAD + "11:1:10/5/12.png:4096:Z" + ":A:0:R:B:0:R:C:0:R:D:0:R:E:0:R:F:0:R:G:0:R:H:0:R" },
		{ ImageStatusMessage.class, "agis:ista:" + HEAD + ":10203::Q" },
	};

	private static Message2 parseText(Object[] row) {
		Message2 m = new Packet(0, (String) row[1]).getPayload();
		assertSame(row[1].toString(), row[0], m.getClass());
		return m;
	}

	@Test
	public void textFormsReadBackIntoTheSameClass() {
		// map availability entries are kept in one list for all messages; the writer reads the first
		MapMessage.getEntries().clear();
		for (Object[][] table : Arrays.asList(BOTH_FORMS, TEXT_FORM))
			for (Object[] row : table) {
				Message2 m = parseText(row);
				String text = new Packet(3, m).toFieldString();
				assertEquals(row[1], text);
				Message2 back = new Packet(0, text).getPayload();
				assertSame(row[0], back.getClass());
				assertEquals(text, new Packet(0, back).toFieldString());
			}
	}

	@Test
	public void binaryFormsReadBackIntoTheSameClass() {
		for (Object[] row : BOTH_FORMS) {
			Message2 m = parseText(row);
			Packet out = new Packet(3, m);
			byte[] frame = ByteCodec.concat(out.toBytes(), m.toBytes());
			Message2 back = new Packet(new MessageBase(), frame).getPayload();
			assertSame(row[1].toString(), row[0], back.getClass());
			assertEquals(row[1], new Packet(0, back).toFieldString());
		}
	}

	@Test
	public void textBuiltMessagesReadBackFromTheirBytes() {
		for (Object[] row : BYTES_FORM) {
			Message2 m = parseText(row);
			byte[] body = m.toBytes();
			byte[] frame = ByteCodec.concat(new Packet(3, m).toBytes(), body);
			Message2 back = new Packet(new MessageBase(), frame).getPayload();
			assertSame(row[1].toString(), row[0], back.getClass());
			assertArrayEquals(row[1].toString(), body, back.toBytes());
			assertEquals(row[1].toString(), body.length, back.getLength());
		}
		// a position source above 3, the source code, the square-root scaled altitude level and the
		// route the binary form does not carry
		OwnPositionMessage own = (OwnPositionMessage) readBack(parseText(BYTES_FORM[3]));
		assertEquals('E', own.getPositionSource());
		assertEquals('P', own.getSourceCode());
		assertEquals(30, own.getAltitudeLevel());
		assertEquals("", own.getRoute().getText());
		// vitals have no text form: the temperature travels in tenths
		BiometricMessage vitals = new BiometricMessage();
		vitals.setHeader(own.getHeader());
		vitals.setTemperature(36.6f);
		assertEquals(36.6f, ((BiometricMessage) readBack(vitals)).getTemperature(), 0.001f);
		// overlay entries: start, end and 128 bytes of UTF-16LE text each
		byte[] overlay = ByteCodec.concat(ByteCodec.packBits(new int[] { 1, 2, 3, 1 }, new int[] { 4, 4, 4, 1, 3, 16 }),
				ByteCodec.concat(ByteCodec.concat(ByteCodec.encodeLong(1700000000L), ByteCodec.encodeLong(1700003600L)),
						Arrays.copyOf("ROAD CLOSED".getBytes(StandardCharsets.UTF_16LE), 128)));
		OverlayMessage layer = new OverlayMessage(overlay);
		layer.setHeader(own.getHeader());
		assertArrayEquals(overlay, readBack(layer).toBytes());
		// the PTT channel request: 20 characters of UTF-16LE text and a zero terminator
		ChatMessage2 ptt = new ChatMessage2();
		ptt.setHeader(own.getHeader());
		ptt.setTextFromString("CHANNEL2");
		ptt.setTimestamp(300);
		assertEquals(46, ptt.toBytes().length);
		assertArrayEquals(ptt.toBytes(), readBack(ptt).toBytes());
	}

	/** A freehand stroke (whiteboard type 0) read from text keeps its points and writes them back as read. */
	@Test
	public void freehandStrokeTextKeepsItsPoints() {
		String text = "agis:wb:" + HEAD + "11.0:12.0:13.0:14:15:16:17:18:19:20:0:2:12.5--3.25,-12.6-3.3";
		DrawingSegmentMessage stroke = (DrawingSegmentMessage) new Packet(0, text).getPayload();
		assertEquals(2, stroke.getPoints().size());
		assertEquals(-12.6, ((GeoPoint2) stroke.getPoints().get(1)).latitude, 0);
		assertEquals(text, new Packet(3, stroke).toFieldString());
	}

	@Test
	public void pttChannelTextIsTheOneSent() {
		ChatMessage2 ptt = (ChatMessage2) new Packet(0, "agis:ptt:" + HEAD + "1:300:CHANNEL2").getPayload();
		assertEquals("CHANNEL2", ptt.getText().getText());
		assertEquals(MessageProtocol.MsgType.MSG_PTT_CHANNEL, ptt.getCode());
	}

	private static Message2 readBack(Message2 m) {
		return new Packet(new MessageBase(), ByteCodec.concat(new Packet(3, m).toBytes(), m.toBytes())).getPayload();
	}

	@Test
	public void intelAmplifyFrameKeepsItsType() {
		AmplifyMessage m = new AmplifyMessage();
		m.setHeader(new Packet(0, (String) BOTH_FORMS[0][1]).getPayload().getHeader());
		byte[] frame = ByteCodec.concat(new Packet(3, m).toBytes(), new byte[m.getLength()]);
		assertSame(AmplifyMessage.class, new Packet(new MessageBase(), frame).getPayload().getClass());
	}

	@Test
	public void textEnvelopeReadsBackThroughMessageBase() {
		Packet packet = new Packet(0, (String) BOTH_FORMS[0][1]);
		OutgoingMessage out = new OutgoingMessage(MessageProtocol.MessageEncoding.AGIS_TEXT_MESSAGE.ordinal(),
				"5559876", false, "42", 3, packet);
		String text = out.getText();

		MessageBase in = new MessageBase(text);
		assertEquals(MessageProtocol.MessageEncoding.AGIS_TEXT_MESSAGE, in.getType());
		assertEquals("5559876", in.getRecipients());
		assertFalse(in.isCipher());
		String body = text.substring(text.lastIndexOf('\n') + 1);
		assertEquals(body.length(), in.getLength());
		assertEquals(BOTH_FORMS[0][1], new Packet(0, body).toFieldString());
	}

	@Test
	public void binaryEnvelopeEndsWithTheFramesItCarries() {
		Packet packet = new Packet(0, (String) BOTH_FORMS[2][1]);
		OutgoingMessage out = new OutgoingMessage(MessageProtocol.MessageEncoding.AGIS_BINARY_MESSAGE.ordinal(),
				"5559876", false, "42", 3, packet);
		byte[] wire = out.toBytes();
		int length = out.getTransport().getLength();
		byte[] frame = Arrays.copyOfRange(wire, wire.length - length, wire.length);
		assertEquals(BOTH_FORMS[2][1], new Packet(0, new Packet(new MessageBase(), frame).getPayload()).toFieldString());
	}
}
