package com.mimerio.jumble.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mimerio.jumble.net.JumbleUDPMessageType;
import com.mimerio.jumble.net.PacketBuffer;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Received legacy Opus voice packets: talk start and end from the boundary tracker, the clip the
 * capture store keeps, and its replay decoding back to sound.
 */
public class ReceivedVoiceClipTest {

	private static final int SESSION = 5;

	private static byte[] opusFrame(int index) throws Exception {
		OpusEncoder encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
		short[] pcm = new short[960];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (index * 960 + i) / 48000.0));
		}
		byte[] out = new byte[1275];
		int len = encoder.encode(pcm, 0, 960, out, 0, out.length);
		return Arrays.copyOf(out, len);
	}

	/** Header type 4 (Opus) target 0, session, sequence, Opus length with the terminator bit. */
	private static byte[] voicePacket(long sequence, byte[] frame, boolean last) {
		PacketBuffer pb = new PacketBuffer(new byte[frame.length + 32], frame.length + 32);
		pb.append(4 << 5);
		pb.writeLong(SESSION);
		pb.writeLong(sequence);
		pb.writeLong(frame.length | (last ? 0x2000 : 0));
		byte[] head = Arrays.copyOf(pb.getBuffer(), pb.size());
		byte[] packet = Arrays.copyOf(head, head.length + frame.length);
		System.arraycopy(frame, 0, packet, head.length, frame.length);
		return packet;
	}

	@Test
	public void receivedTransmissionIsCapturedAndReplayed() throws Exception {
		VoiceActivityBoundaryTracker tracker = new VoiceActivityBoundaryTracker();
		RxPttAudioClipStore store = new RxPttAudioClipStore();
		List<RxPttAudioClipStore.ClipEvent> events = new ArrayList<>();
		List<VoiceActivityBoundaryTracker.Boundary> boundaries = new ArrayList<>();
		long now = 1000L;
		for (int seq = 1; seq <= 3; seq++) {
			byte[] frame = opusFrame(seq);
			boolean last = seq == 3;
			boundaries.addAll(tracker.onVoicePacket(voicePacket(seq, frame, last), JumbleUDPMessageType.UDPVoiceOpus, now));
			events.addAll(store.ingest(new RxPttAudioClipStore.EncodedPacket(SESSION, "bob", 0, seq, true, last, true, frame), now));
			now += 20;
		}

		assertTrue(boundaries.get(0).isTalking());
		assertEquals(SESSION, boundaries.get(0).getSession());
		assertTrue(boundaries.get(boundaries.size() - 1).isTransmissionEnded());

		String id = events.get(0).getTransmissionId();
		assertEquals(RxPttAudioClipStore.EventType.STARTED, events.get(0).getType());
		RxPttAudioClipStore.PlaybackRequest request = store.requestPlayback(id);
		assertTrue(request.isAvailable());
		assertEquals(3, request.getClip().getPacketCount());

		RecordedOpusPlayback playback = new RecordedOpusPlayback(request.getClip(), 960);
		int frames = 0;
		float peak = 0f;
		while (playback.fill()) {
			frames++;
			for (float s : playback.getSamples()) {
				peak = Math.max(peak, Math.abs(s));
			}
		}
		assertEquals("", playback.getError());
		assertEquals(3, frames);
		assertTrue("decoded audio is silent", peak > 0.05f);
		assertTrue(playback.isFinished());
		playback.destroy();
		assertFalse(playback.fill());
	}
}
