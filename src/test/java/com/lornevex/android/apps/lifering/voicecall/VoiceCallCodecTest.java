package com.lornevex.android.apps.lifering.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/** The VOICECALL payload: escaping, the 255-byte limit and rejected input. */
public class VoiceCallCodecTest {

	private final VoiceCallCodec codec = new VoiceCallCodec();

	@Test
	public void separatorsAndNonAsciiSurviveTheRoundTrip() {
		CallMessage msg = CallMessage.newBuilder(CallMessage.MessageType.INVITE)
				.withReason("a;b=c%d,e").withParticipants(Arrays.asList("x,y", "Jürgen")).withEndTime(42).build();
		String wire = codec.encode(msg);
		CallMessage back = codec.decode(wire, true);
		assertEquals("a;b=c%d,e", back.getReason());
		assertEquals(Arrays.asList("x,y", "Jürgen"), back.getParticipants());
		assertEquals(42, back.getEndTime());
		for (char c : wire.toCharArray()) {
			if (c < 0x20 || c > 0x7e) {
				fail("non-ASCII on the wire: " + wire);
			}
		}
	}

	@Test
	public void statusMessageAndNoteKeepTheirOwnValuesAndKeys() {
		CallMessage msg = CallMessage.newBuilder(CallMessage.MessageType.RING)
				.withStatusMessage("away").withNote("alice").build();
		assertEquals("away", msg.getStatusMessage());
		assertEquals("alice", msg.getNote());
		String wire = codec.encode(msg);
		assertTrue(wire, wire.contains(";st=away") && wire.contains(";n=alice"));
		CallMessage back = codec.decode(wire, true);
		assertEquals("away", back.getStatusMessage());
		assertEquals("alice", back.getNote());
	}

	@Test
	public void oversizedMessageIsNotEncoded() {
		char[] big = new char[250];
		Arrays.fill(big, 'x');
		try {
			codec.encode(CallMessage.newBuilder(CallMessage.MessageType.HELLO).withNote(new String(big)).build());
			fail("encoded more than 255 bytes");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void malformedPayloadsAreRejected() {
		String[] bad = { "", "ring", "op=nosuchop", "op=ring;seq=12x", "op=ring;id=%4", "op=ring;noequals", "op=ring;n=caf\u00e9" };
		for (String payload : bad) {
			try {
				codec.decode(payload, false);
				fail("accepted " + payload);
			} catch (IllegalArgumentException expected) {
			}
		}
		assertEquals(CallMessage.MessageType.RING, codec.decode("op=ring;future=1", false).getType());
		try {
			codec.decode("op=ring;future=1", true);
			fail("strict decode accepted an unknown field");
		} catch (IllegalArgumentException expected) {
		}
	}
}
