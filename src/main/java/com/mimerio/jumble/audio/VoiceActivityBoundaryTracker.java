/*
 * Watches incoming voice packets and reports when each session starts and stops transmitting.
 * onVoicePacket reads the flags, session, sequence and frame headers of each packet. It emits a
 * talking boundary the first time a session carries audio and an ended boundary at a terminator
 * frame. After a terminator, that sequence is remembered for REORDER_GUARD_MS so that late,
 * reordered packets neither restart nor re-end the session. Every public method is synchronized,
 * so updates to the three session-keyed collections happen one at a time.
 */
package com.mimerio.jumble.audio;

import com.mimerio.jumble.net.JumbleUDPMessageType;
import com.mimerio.jumble.net.PacketBuffer;

import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VoiceActivityBoundaryTracker {
    public static final long REORDER_GUARD_MS = 350L;

    private final Set<Integer> activeSessions = new HashSet<>();
    private final Map<Integer, Integer> activeStartSequences = new HashMap<>();
    /**
     * Last terminator sequence per session, kept until its guard expires or a new transmission
     * starts.
     */
    private final Map<Integer, TerminalBoundary> terminalBoundaries = new HashMap<>();

    private static final class TerminalBoundary {
        final int sequence;
        final long expiresAtMs;

        TerminalBoundary(int sequence, long nowMs) {
            this.sequence = sequence;
            this.expiresAtMs = nowMs + REORDER_GUARD_MS;
        }
    }

    public static final class Boundary {
        private final int session;
        private final int sequence;
        private final int flags;
        private final boolean talking;
        private final boolean transmissionEnded;

        Boundary(int session, int sequence, int flags,
                 boolean talking, boolean transmissionEnded) {
            this.session = session;
            this.sequence = sequence;
            this.flags = flags;
            this.talking = talking;
            this.transmissionEnded = transmissionEnded;
        }

        public int getSession() { return session; }
        public int getSequence() { return sequence; }
        public int getFlags() { return flags; }
        public boolean isTalking() { return talking; }
        public boolean isTransmissionEnded() { return transmissionEnded; }
    }

    public synchronized void clear() {
        activeSessions.clear();
        activeStartSequences.clear();
        terminalBoundaries.clear();
    }

    /**
     * Also drops the guard, so the session's next audio packet starts a fresh transmission.
     */
    public synchronized void endSession(int session) {
        activeSessions.remove(session);
        activeStartSequences.remove(session);
        terminalBoundaries.remove(session);
    }

    public synchronized boolean hasActiveSessions() {
        return !activeSessions.isEmpty();
    }

    public synchronized List<Boundary> onVoicePacket(
            byte[] packet, JumbleUDPMessageType messageType) {
        return onVoicePacket(packet, messageType, System.currentTimeMillis());
    }

    /**
     * All parsing finishes before any collection is touched, so a short or malformed packet
     * returns an empty list and leaves state unchanged.
     */
    public synchronized List<Boundary> onVoicePacket(
            byte[] packet, JumbleUDPMessageType messageType, long nowMs) {
        if (packet == null || packet.length < 2 || messageType == null) return Collections.emptyList();

        final int flags = packet[0] & 0x1f;
        final PacketBuffer buffer = new PacketBuffer(packet, packet.length);
        try {
            buffer.skip(1);
            final int session = (int) buffer.readLong();
            final int sequence = (int) buffer.readLong();
            boolean hasPayload = false;
            boolean terminator = false;
            if (buffer.left() > 0) {
                if (messageType == JumbleUDPMessageType.UDPVoiceOpus) {
                    // Low 13 bits hold the payload length, bit 13 marks the last frame.
                    final long header = buffer.readLong();
                    // Example: header 0x203C gives length 60 plus the terminator bit, so one
                    // packet yields both a start and an end boundary, which is why the list below
                    // is sized for two.
                    hasPayload = (header & 0x1fffL) > 0L;
                    terminator = (header & 0x2000L) != 0L;
                } else {
                    // Each frame header: low 7 bits length, high bit continuation; an empty header terminates.
                    int part;
                    do {
                        final int header = buffer.next();
                        final int length = header & 0x7f;
                        hasPayload = hasPayload || length > 0;
                        // Headers 0x85 then 0x00 mean a 5-byte frame followed by the end marker.
                        terminator = terminator || header == 0;
                        buffer.skip(length);
                        part = header & 0x80;
                    } while (part != 0);
                }
            }
            final List<Boundary> out = new ArrayList<>(2);
            TerminalBoundary terminal = terminalBoundaries.get(session);
            // Example: a terminator with sequence 100 at 1000 ms guards until 1350 ms. A payload
            // with sequence 98 at 1200 ms is ignored, but the same packet at 1400 ms starts a new
            // transmission.
            if (terminal != null && nowMs >= terminal.expiresAtMs) {
                terminalBoundaries.remove(session);
                terminal = null;
            }
            // Packets at or before a recent terminator are late arrivals and must not restart the session.
            final boolean startedTerminalReorder =
                    terminal != null && sequence <= terminal.sequence;
            if (hasPayload && !startedTerminalReorder &&
                    activeSessions.add(session)) {
                activeStartSequences.put(session, sequence);
                terminalBoundaries.remove(session);
                out.add(new Boundary(session, sequence, flags, true, false));
            }
            if (terminator) {
                final Integer startedSequence = activeStartSequences.get(session);
                // A terminator older than the current transmission's first sequence belongs to an
                // earlier one: if the transmission started at 50, a terminator with 40 is ignored.
                final boolean activeTerminalReorder =
                        startedSequence != null && sequence < startedSequence;
                // With nothing active, a terminator at or before the guarded one is a repeat and
                // emits nothing.
                final boolean detachedTerminalReorder =
                        startedSequence == null && terminal != null &&
                                sequence <= terminal.sequence;
                if (!activeTerminalReorder && !detachedTerminalReorder) {
                    activeSessions.remove(session);
                    activeStartSequences.remove(session);
                    terminalBoundaries.put(session, new TerminalBoundary(sequence, nowMs));
                    out.add(new Boundary(session, sequence, flags, false, true));
                }
            }
            return out;
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            return Collections.emptyList();
        }
    }
}
