package app.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.messages.NamePair;
import app.messages.UpperKey;
import app.messages.TruncatedText;
import app.protocol.message.ByteCodec;
import app.protocol.message.CommandMessage;
import app.protocol.message.GroundAmplifyMessage;
import app.protocol.message.KeyMgmtMessage;
import app.protocol.message.MapRequest;
import app.protocol.message.Message2;
import app.protocol.message.MessageHeader;
import app.protocol.message.NotificationMessage2;
import app.protocol.message.MessageProtocol.MsgType;
import app.protocol.message.Packet;
import app.protocol.message.PacketHeader;
import app.protocol.message.TextMessage;
import app.protocol.message.TrackReportMessage;
import app.protocol.message.TrackSpecMessage;
import app.protocol.message.TrackVideoMessage;

/** Binary and text frames of the message classes, built and read back. */
@RunWith(RobolectricTestRunner.class)
public class BinaryFrameTest {

	private static final String HEAD = "1700000000:5551234:7:1:";

	/** The binary header the packet hands to a payload read from bytes. */
	private static MessageHeader binaryHead() {
		return new MessageHeader(ByteCodec.concat(ByteCodec.concat(
				ByteCodec.packBits(new int[] { 1, 1, 0, 7 }, new int[] { 12, 1, 3, 16 }),
				ByteCodec.encodeInt(1700000000L, 4)), ByteCodec.encodeKey("5551234")));
	}

	/** Text body in, bytes out, bytes back in: the text form comes out as it went in. */
	private static void assertTextSurvivesBytes(Message2 fromText, Message2 fromBytes) {
		fromBytes.setHeader(binaryHead());
		assertEquals(fromText.getSummary(), fromBytes.getSummary());
	}

	@Test
	public void textFramesSurviveTheBinaryForm() {
		TrackSpecMessage spec = new TrackSpecMessage(new ArrayList<>(Arrays.asList((HEAD + "12:SPI:3:SPEC TEXT").split(":"))), 0);
		assertEquals(HEAD + "12:SPI:3:SPEC TEXT", spec.getSummary());
		assertTextSurvivesBytes(spec, new TrackSpecMessage(spec.toBytes()));
	}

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
	public void mapRequestKeepsItsLastOption() {
		ArrayList<NamePair> options = new ArrayList<>();
		options.add(new NamePair("ZOOM", "9"));
		options.add(new NamePair("TYPE", "S"));
		MapRequest out = new MapRequest(300, 100, 302, 104, ' ', 9, options);
		assertEquals("ZOOM 9;TYPE S", new MapRequest(out.toBytes()).getMapOptionsText());
	}

	@Test
	public void textWithAnAccentKeepsItsEnd() {
		LifeRingApplication.getInstance().setEncodingMode(AppConstants.EncodingMode.NORMAL);
		TextMessage out = (TextMessage) new Packet(0, "agis:txt:1700000000::7:1:F:U:R:14:N:16").getPayload();
		out.setText("CAF\u00c9 OK");
		assertEquals("CAF\u00c9 OK", new TextMessage(out.toBytes()).getText().getText());
	}

	@Test
	public void keyNoteWithAnAccentKeepsTheRecordSize() {
		KeyMgmtMessage out = (KeyMgmtMessage) new Packet(0, "agis:key:" + HEAD + "1:2:3:alias:group:role:CAF\u00c9 NOTE:").getPayload();
		byte[] bytes = out.toBytes();
		assertEquals(612, bytes.length);
		assertEquals("CAF\u00c9 NOTE", new KeyMgmtMessage(bytes).getNote());
	}

	/** The flags of the amplify word (16, 5, 7, 1, 1, 1, 1) are its four last bits, as the sea amplify message writes them. */
	@Test
	public void groundAmplifyReadsItsFourFlags() {
		byte[] bytes = Arrays.copyOf(ByteCodec.joinFields(new int[] { 12, 0, 0, 1, 0, 0, 1 }, new int[] { 16, 5, 7, 1, 1, 1, 1 }), 384);
		GroundAmplifyMessage in = new GroundAmplifyMessage(bytes, new UpperKey("5551234"));
		assertTrue(in.isUpFlag());
		assertFalse(in.isDownFlag());
		assertFalse(in.isLockFlag());
		assertTrue(in.isUrgentFlag());
	}

	@Test
	public void flaggedTrackVideoRoundTripsThroughBytes() {
		TrackVideoMessage out = new TrackVideoMessage();
		out.setSequence(11);
		out.setText("CAM 1");
		out.setFlagged(true);
		TrackVideoMessage in = new TrackVideoMessage(out.toBytes());
		assertTrue(in.isFlagged());
		assertEquals("CAM 1", in.getText());
		// a track state (MessageProcessor.sendTrackState) carries no text
		TrackVideoMessage state = new TrackVideoMessage();
		state.setSequence(12);
		assertEquals(12, new TrackVideoMessage(state.toBytes()).getSequence());
	}

	private static CommandMessage command(String caller, String payload) {
		CommandMessage out = new CommandMessage();
		out.setCaller(caller);
		out.setAuxText("");
		out.setExtText("");
		out.setPayloadText(payload);
		return out;
	}

	@Test
	public void commandWithAnAccentKeepsItsEnd() {
		LifeRingApplication.getInstance().setEncodingMode(AppConstants.EncodingMode.NORMAL);
		byte[] bytes = command("", "CAF\u00c9 OK").toBytes();
		CommandMessage in = new CommandMessage(bytes);
		assertEquals("CAF\u00c9 OK", in.getPayloadString());
		assertEquals(bytes.length, in.getLength());
	}

	@Test(expected = IllegalArgumentException.class)
	public void voiceCallPayloadWithAnAccentIsRefused() {
		command("VOICECALL", "op=ring;n=caf\u00e9").toBytes();
	}

	@Test
	public void notificationTextRoundTripsThroughBytes() {
		NotificationMessage2 out = new NotificationMessage2();
		out.setType(1);
		out.setPhone(new UpperKey("5551234"));
		out.setText(new TruncatedText("STAND DOWN", AppConstants.maxBoundary));
		byte[] bytes = out.toBytes();
		NotificationMessage2 in = new NotificationMessage2(bytes);
		assertEquals("STAND DOWN", in.getText().getText());
		assertEquals("5551234", in.getPhone().getValue());
		assertEquals(bytes.length, in.getLength());
	}

	@Test
	public void unknownTextPrefixIsUnknownType() {
		assertEquals(MsgType.MSG_UNKNOWN, new PacketHeader(new ArrayList<>(Arrays.asList("agis", "NOSUCH"))).getType());
	}
}
