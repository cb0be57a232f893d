/*
 * Buffers incoming encoded voice packets per session into clips, keeps finished clips in a bounded
 * memory cache, and tracks which cached clip is queued or playing. Callers feed packets through
 * ingest, which opens a capture on the first voice frame, appends later packets in sequence order
 * and closes the capture on a terminator. If packets stop for longer than the fallback window, the
 * capture is closed by a later ingest or finalizeExpired call, which callers can schedule with
 * nextExpiryMs. Byte and packet totals are shared between active captures and cached clips, and
 * every operation returns the lifecycle events it caused.
 */
package com.mimerio.jumble.audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class RxPttAudioClipStore {
    /**
     * 16 MiB, that is 16,777,216 bytes, shared by cached clips and active captures together.
     */
    public static final long DEFAULT_GLOBAL_BYTE_LIMIT = 16L * 1024L * 1024L;
    public static final long DEFAULT_MAX_CLIP_BYTE_LIMIT = 8L * 1024L * 1024L;
    /**
     * Five minutes, 300,000 ms, measured from the first packet of a capture.
     */
    public static final long DEFAULT_MAX_CLIP_DURATION_MS = 5L * 60L * 1000L;
    /**
     * A capture with no new packet for this long is closed by the fallback path rather than by a
     * terminator.
     */
    public static final long DEFAULT_FALLBACK_MS = 1_500L;
    /**
     * How long after a capture closes that packets at or below its last sequence are still ignored
     * for that session.
     */
    public static final long DEFAULT_REORDER_GUARD_MS = 350L;
    public static final int DEFAULT_TOTAL_CLIP_LIMIT = 1_000;
    public static final int DEFAULT_PER_USER_CLIP_LIMIT = 100;
    public static final int DEFAULT_GLOBAL_PACKET_LIMIT = 262_144;
    public static final int DEFAULT_MAX_CLIP_PACKET_LIMIT = 32_768;

    /**
     * Events are appended in the order the state changed, so a caller sees, for example,
     * PLAYBACK_STOPPED before the EVICTED event of the same clip.
     */
    public enum EventType {
        STARTED,
        CAPTURING,
        COMPLETED,
        READY,
        FAILED,
        EVICTED,
        PLAYBACK_STARTED,
        PLAYBACK_STOPPED,
        PLAYBACK_FAILED,
    }

    /**
     * A null user key becomes "" and a null payload becomes an empty array, so the store can read
     * both without null checks. The payload array is kept as passed in.
     */
    public static final class EncodedPacket {
        private final int session;
        private final String userKey;
        private final int mode;
        private final long sequence;
        private final boolean voiceFrame;
        private final boolean terminator;
        private final boolean playableOpus;
        private final byte[] payload;

        public EncodedPacket(final int session,
                             final String userKey,
                             final int mode,
                             final long sequence,
                             final boolean voiceFrame,
                             final boolean terminator,
                             final boolean playableOpus,
                             final byte[] payload) {
            this.session = session;
            this.userKey = userKey == null ? "" : userKey;
            this.mode = mode;
            this.sequence = sequence;
            this.voiceFrame = voiceFrame;
            this.terminator = terminator;
            this.playableOpus = playableOpus;
            this.payload = payload == null ? new byte[0] : payload;
        }

        public int getSession() { return session; }
        public String getUserKey() { return userKey; }
        public int getMode() { return mode; }
        public long getSequence() { return sequence; }
        public boolean hasVoiceFrame() { return voiceFrame; }
        public boolean isTerminator() { return terminator; }
        public boolean isPlayableOpus() { return playableOpus; }
        public byte[] getPayload() { return payload; }
    }

    /**
     * Built only when a capture closes with stored audio. It is read-only after that and is shared
     * with callers through clip() and PlaybackRequest.
     */
    public static final class StoredClip {
        private final String transmissionId;
        private final int session;
        private final String userKey;
        private final int mode;
        private final long startedAtMs;
        private final long endedAtMs;
        private final long byteSize;
        private final List<EncodedPacket> packets;

        private StoredClip(final ActiveCapture capture, final long endedAtMs) {
            this.transmissionId = capture.transmissionId;
            this.session = capture.session;
            this.userKey = capture.userKey;
            this.mode = capture.mode;
            this.startedAtMs = capture.startedAtMs;
            this.endedAtMs = endedAtMs;
            this.byteSize = capture.byteSize;
            // Copying into an unmodifiable list keeps the clip's packets intact when the capture's
            // own list is cleared or dropped.
            this.packets = Collections.unmodifiableList(new ArrayList<EncodedPacket>(capture.packets));
        }

        public String getTransmissionId() { return transmissionId; }
        public int getSession() { return session; }
        public String getUserKey() { return userKey; }
        public int getMode() { return mode; }
        public long getStartedAtMs() { return startedAtMs; }
        public long getEndedAtMs() { return endedAtMs; }
        /**
         * Floored at zero so that a clock which moved backwards never yields a negative duration.
         */
        public long getDurationMs() { return Math.max(0L, endedAtMs - startedAtMs); }
        public long getByteSize() { return byteSize; }
        public int getPacketCount() { return packets.size(); }
        public List<EncodedPacket> getPackets() { return packets; }
    }

    /**
     * Null strings become "" and negative durations become 0, so consumers can read every field
     * without guards.
     */
    public static final class ClipEvent {
        private final EventType type;
        private final String transmissionId;
        private final int session;
        private final String userKey;
        private final int mode;
        private final long sequence;
        private final long durationMs;
        private final boolean fallbackFinalized;
        private final String reason;

        private ClipEvent(final EventType type,
                          final String transmissionId,
                          final int session,
                          final String userKey,
                          final int mode,
                          final long sequence,
                          final long durationMs,
                          final boolean fallbackFinalized,
                          final String reason) {
            this.type = type;
            this.transmissionId = transmissionId == null ? "" : transmissionId;
            this.session = session;
            this.userKey = userKey == null ? "" : userKey;
            this.mode = mode;
            this.sequence = sequence;
            this.durationMs = Math.max(0L, durationMs);
            this.fallbackFinalized = fallbackFinalized;
            this.reason = reason == null ? "" : reason;
        }

        public EventType getType() { return type; }
        public String getTransmissionId() { return transmissionId; }
        public int getSession() { return session; }
        public String getUserKey() { return userKey; }
        public int getMode() { return mode; }
        public long getSequence() { return sequence; }
        public long getDurationMs() { return durationMs; }
        public boolean isFallbackFinalized() { return fallbackFinalized; }
        public String getReason() { return reason; }
    }

    /**
     * Returned by requestPlayback. When available is false, clip is null and reason explains why.
     * The events list is copied and can include the PLAYBACK_STOPPED event of the clip that was
     * replaced.
     */
    public static final class PlaybackRequest {
        private final boolean available;
        private final String transmissionId;
        private final String reason;
        private final StoredClip clip;
        private final List<ClipEvent> events;

        private PlaybackRequest(final boolean available,
                                final String transmissionId,
                                final String reason,
                                final StoredClip clip,
                                final List<ClipEvent> events) {
            this.available = available;
            this.transmissionId = transmissionId == null ? "" : transmissionId;
            this.reason = reason == null ? "" : reason;
            this.clip = clip;
            this.events = Collections.unmodifiableList(new ArrayList<ClipEvent>(events));
        }

        public boolean isAvailable() { return available; }
        public String getTransmissionId() { return transmissionId; }
        public String getReason() { return reason; }
        public StoredClip getClip() { return clip; }
        public List<ClipEvent> getEvents() { return events; }
    }

    public static final class Config {
        private final long globalByteLimit;
        private final long maxClipByteLimit;
        private final int totalClipLimit;
        private final int perUserClipLimit;
        private final long maxClipDurationMs;
        private final long fallbackMs;
        private final long reorderGuardMs;
        private final int globalPacketLimit;
        private final int maxClipPacketLimit;

        /**
         * Uses the DEFAULT_* constants for every limit.
         */
        public Config() {
            this(
                    DEFAULT_GLOBAL_BYTE_LIMIT,
                    DEFAULT_MAX_CLIP_BYTE_LIMIT,
                    DEFAULT_TOTAL_CLIP_LIMIT,
                    DEFAULT_PER_USER_CLIP_LIMIT,
                    DEFAULT_MAX_CLIP_DURATION_MS,
                    DEFAULT_FALLBACK_MS,
                    DEFAULT_REORDER_GUARD_MS,
                    DEFAULT_GLOBAL_PACKET_LIMIT,
                    DEFAULT_MAX_CLIP_PACKET_LIMIT);
        }

        /**
         * Same as the full constructor, but the two packet limits take their defaults.
         */
        public Config(final long globalByteLimit,
                      final long maxClipByteLimit,
                      final int totalClipLimit,
                      final int perUserClipLimit,
                      final long maxClipDurationMs,
                      final long fallbackMs,
                      final long reorderGuardMs) {
            this(
                    globalByteLimit,
                    maxClipByteLimit,
                    totalClipLimit,
                    perUserClipLimit,
                    maxClipDurationMs,
                    fallbackMs,
                    reorderGuardMs,
                    DEFAULT_GLOBAL_PACKET_LIMIT,
                    DEFAULT_MAX_CLIP_PACKET_LIMIT);
        }

        public Config(final long globalByteLimit,
                      final long maxClipByteLimit,
                      final int totalClipLimit,
                      final int perUserClipLimit,
                      final long maxClipDurationMs,
                      final long fallbackMs,
                      final long reorderGuardMs,
                      final int globalPacketLimit,
                      final int maxClipPacketLimit) {
            // Every limit is clamped to at least 1, so a zero or negative argument can never block
            // all storage or cause an immediate expiry loop. For example, a fallbackMs of 0
            // becomes 1.
            this.globalByteLimit = Math.max(1L, globalByteLimit);
            this.maxClipByteLimit = Math.max(1L, maxClipByteLimit);
            this.totalClipLimit = Math.max(1, totalClipLimit);
            this.perUserClipLimit = Math.max(1, perUserClipLimit);
            this.maxClipDurationMs = Math.max(1L, maxClipDurationMs);
            this.fallbackMs = Math.max(1L, fallbackMs);
            // Zero is allowed here; it means a closed capture's boundary is dropped on the next
            // ingest or expiry sweep.
            this.reorderGuardMs = Math.max(0L, reorderGuardMs);
            this.globalPacketLimit = Math.max(1, globalPacketLimit);
            this.maxClipPacketLimit = Math.max(1, maxClipPacketLimit);
        }
    }

    /**
     * Mutable per-session state that exists between the first voice frame and finalizeCapture. Its
     * byteSize and packets are counted in the store's active totals until it is closed or failed.
     */
    private static final class ActiveCapture {
        final String transmissionId;
        final int session;
        final String userKey;
        /**
         * Not final, because any later packet with mode 1 switches the whole capture to mode 1.
         */
        int mode;
        final long startSequence;
        /**
         * Advanced by appendPacket even after the capture has failed, so ordering and duplicate
         * checks keep working on a failed capture.
         */
        long lastSequence;
        final long startedAtMs;
        /**
         * Refreshed by every appended packet; fallback expiry is computed as this value plus
         * fallbackMs.
         */
        long lastPacketAtMs;
        long byteSize;
        /**
         * Non-empty once the capture has failed. From then on packets only advance the sequence
         * and timestamp, and the capture closes as FAILED.
         */
        String failureReason = "";
        final ArrayList<EncodedPacket> packets = new ArrayList<EncodedPacket>();

        ActiveCapture(final String transmissionId, final EncodedPacket first, final long nowMs) {
            this.transmissionId = transmissionId;
            this.session = first.session;
            this.userKey = first.userKey;
            this.mode = first.mode;
            this.startSequence = first.sequence;
            this.lastSequence = first.sequence;
            this.startedAtMs = nowMs;
            this.lastPacketAtMs = nowMs;
        }
    }

    // Remembers where a finished capture ended so late packets cannot reopen it.
    private static final class TerminalBoundary {
        /**
         * The last sequence of the closed capture. Packets at or below it cannot start a new
         * capture while the boundary lives.
         */
        final long sequence;
        /**
         * Close time plus reorderGuardMs, saturated at Long.MAX_VALUE.
         */
        final long expiresAtMs;

        TerminalBoundary(final long sequence, final long expiresAtMs) {
            this.sequence = sequence;
            this.expiresAtMs = expiresAtMs;
        }
    }

    private final Config config;
    /**
     * At most one open capture per session id.
     */
    private final Map<Integer, ActiveCapture> activeBySession = new HashMap<Integer, ActiveCapture>();
    private final Map<Integer, TerminalBoundary> terminalBySession = new HashMap<Integer, TerminalBoundary>();
    /**
     * Together with completedOrder, this holds the cached clips. Every id in one appears in the
     * other, and completedOrder runs from oldest to newest, which sets the eviction order.
     */
    private final Map<String, StoredClip> completedById = new HashMap<String, StoredClip>();
    private final LinkedList<String> completedOrder = new LinkedList<String>();
    /**
     * Sessions listed here are dropped at the top of ingest until setCaptureEnabled(session,
     * true).
     */
    private final Set<Integer> captureDisabledSessions = new HashSet<Integer>();
    /**
     * The cached* and active* counters are summed in exceedsGlobalLimits. Every add and release
     * must stay paired, or the global limits drift.
     */
    private long cachedBytes;
    private long activeBytes;
    private long cachedPackets;
    private long activePackets;
    /**
     * Counter behind the generated clip ids; it is incremented once for each capture started.
     */
    private long nextTransmission = 1L;
    /**
     * Playback moves from pendingPlaybackId (set by requestPlayback) to playingId (set by
     * playbackStarted). "" means none, and stopPlaybackLocked prefers playingId when both are set.
     */
    private String pendingPlaybackId = "";
    private String playingId = "";

    public RxPttAudioClipStore() {
        this(new Config());
    }

    /**
     * A null config falls back to all defaults.
     */
    public RxPttAudioClipStore(final Config config) {
        this.config = config == null ? new Config() : config;
    }

    /**
     * Returns the events caused by this packet, including any expiries that were processed first.
     * Out-of-order, duplicate and rejected packets return whatever events the expiry sweep
     * produced and change nothing else.
     */
    public synchronized List<ClipEvent> ingest(final EncodedPacket packet, final long nowMs) {
        final ArrayList<ClipEvent> events = new ArrayList<ClipEvent>();
        // A session id of zero or less, a blank user key or a disabled session drops the packet
        // before the expiry sweep, so such calls never close other captures.
        if (packet == null || packet.session <= 0 || packet.userKey.trim().length() == 0 || captureDisabledSessions.contains(packet.session)) {
            return events;
        }
        // Expiries run first so that a stale capture on this session is closed before this packet
        // is judged against it.
        finalizeExpiredLocked(nowMs, events);

        // An expired boundary is dropped here as well. For example, a capture that ended at
        // sequence 40 at t=1,000 with a 350 ms guard blocks sequence 38 at t=1,100 but not at
        // t=1,350.
        TerminalBoundary terminal = terminalBySession.get(packet.session);
        if (terminal != null && nowMs >= terminal.expiresAtMs) {
            terminalBySession.remove(packet.session);
            terminal = null;
        }

        ActiveCapture capture = activeBySession.get(packet.session);
        if (capture == null) {
            // Only a voice frame can open a capture. A packet at or below a live boundary is
            // treated as a late packet of the transmission that just ended and is ignored.
            if (!packet.voiceFrame || terminal != null && packet.sequence <= terminal.sequence) {
                return events;
            }
            // Starting a capture stops any queued or playing clip, and its PLAYBACK_STOPPED event
            // comes before STARTED.
            stopPlaybackLocked("Live speech", events);
            capture = new ActiveCapture(nextTransmissionId(), packet, nowMs);
            activeBySession.put(packet.session, capture);
            // The new capture makes the old boundary obsolete; closing it will store a fresh
            // boundary.
            terminalBySession.remove(packet.session);
            events.add(makeEvent(EventType.STARTED, capture, false, ""));
            events.add(makeEvent(EventType.CAPTURING, capture, false, ""));
            appendPacket(capture, packet, nowMs, events);
            // A single-packet transmission that is also a terminator is closed at once, producing
            // STARTED, CAPTURING, COMPLETED and then READY or FAILED in one call.
            if (packet.terminator) {
                finalizeCapture(packet.session, nowMs, nowMs, false, "", events);
            }
            return events;
        }

        // Packets older than the last accepted sequence are dropped as reordered or repeated.
        if (packet.sequence < capture.startSequence || packet.sequence < capture.lastSequence) {
            return events;
        }
        // A repeat of the last sequence is not stored again, but a terminator repeat still closes
        // the capture.
        if (packet.sequence == capture.lastSequence) {
            if (packet.terminator) {
                finalizeCapture(packet.session, nowMs, nowMs, false, "", events);
            }
            return events;
        }
        appendPacket(capture, packet, nowMs, events);
        // Mode only ever moves to 1 and never back within a capture.
        if (packet.mode == 1) {
            capture.mode = 1;
        }
        if (packet.terminator) {
            finalizeCapture(packet.session, nowMs, nowMs, false, "", events);
        }
        return events;
    }

    /**
     * Lets a timer close silent captures without waiting for the next packet; the result holds the
     * COMPLETED and FAILED or READY events with fallbackFinalized set.
     */
    public synchronized List<ClipEvent> finalizeExpired(final long nowMs) {
        final ArrayList<ClipEvent> events = new ArrayList<ClipEvent>();
        finalizeExpiredLocked(nowMs, events);
        return events;
    }

    /**
     * Returns null when nothing is capturing; otherwise returns the earliest lastPacketAtMs plus
     * fallbackMs. For example, a last packet at 10,000 with the 1,500 ms default gives 11,500.
     */
    public synchronized Long nextExpiryMs() {
        Long earliest = null;
        for (final ActiveCapture capture : activeBySession.values()) {
            final long expiry = saturatingAdd(capture.lastPacketAtMs, config.fallbackMs);
            if (earliest == null || expiry < earliest.longValue()) {
                earliest = expiry;
            }
        }
        return earliest;
    }

    /**
     * Closes the session's capture as FAILED with the given reason, or "Capture interrupted" if
     * that is blank, and emits nothing when no capture is open.
     */
    public synchronized List<ClipEvent> failSession(final int session, final String reason, final long nowMs) {
        final ArrayList<ClipEvent> events = new ArrayList<ClipEvent>();
        finalizeCapture(session, nowMs, nowMs, false,
                normalizedReason(reason, "Capture interrupted"), events);
        // The boundary stored by finalizeCapture is removed at once, so the session's next voice
        // frame can start a capture at any sequence.
        terminalBySession.remove(session);
        return events;
    }

    /**
     * The sessions are copied first because finalizeCapture removes entries from activeBySession
     * while the loop runs.
     */
    public synchronized List<ClipEvent> failActive(final String reason, final long nowMs) {
        final ArrayList<ClipEvent> events = new ArrayList<ClipEvent>();
        final ArrayList<Integer> sessions = new ArrayList<Integer>(activeBySession.keySet());
        for (final Integer session : sessions) {
            finalizeCapture(session, nowMs, nowMs, false,
                    normalizedReason(reason, "Capture interrupted"), events);
        }
        // Clears every boundary, including those of captures that closed before this call.
        terminalBySession.clear();
        return events;
    }

    public synchronized boolean isCaptureEnabled(final int session) {
        return !captureDisabledSessions.contains(session);
    }

    /**
     * Enabling only lifts the block and emits nothing. Disabling also fails any open capture on
     * the session with the reason "Capture disabled".
     */
    public synchronized List<ClipEvent> setCaptureEnabled(final int session,
                                                          final boolean enabled,
                                                          final long nowMs) {
        if (enabled) {
            captureDisabledSessions.remove(session);
            return Collections.emptyList();
        }
        captureDisabledSessions.add(session);
        return failSession(session, "Capture disabled", nowMs);
    }

    /**
     * Any current or pending playback is stopped even when the requested clip turns out to be
     * unavailable. On success the clip becomes pending until playbackStarted confirms it.
     */
    public synchronized PlaybackRequest requestPlayback(final String transmissionId) {
        final String requestedId = transmissionId == null ? "" : transmissionId.trim();
        final ArrayList<ClipEvent> events = new ArrayList<ClipEvent>();
        stopPlaybackLocked("Replaced", events);
        final StoredClip clip = completedById.get(requestedId);
        // A blank id never matches a cached clip, so it always reports "Clip unavailable".
        if (requestedId.length() != 0 && clip != null) {
            pendingPlaybackId = requestedId;
            return new PlaybackRequest(true, requestedId, "", clip, events);
        } else {
            return new PlaybackRequest(false, requestedId, "Clip unavailable", null, events);
        }
    }

    /**
     * Acts only for the id that is pending and still cached. Calls for any other id are ignored,
     * including calls for a clip evicted after it was requested.
     */
    public synchronized List<ClipEvent> playbackStarted(final String transmissionId) {
        final ArrayList<ClipEvent> events = new ArrayList<ClipEvent>();
        final StoredClip clip = completedById.get(transmissionId);
        if (clip != null && pendingPlaybackId.equals(transmissionId)) {
            pendingPlaybackId = "";
            playingId = transmissionId;
            events.add(makePlaybackEvent(EventType.PLAYBACK_STARTED, clip, ""));
        }
        return events;
    }

    /**
     * Ignored unless the id is the one playing. If the clip was evicted meanwhile, playingId is
     * still cleared but no event is emitted.
     */
    public synchronized List<ClipEvent> playbackFinished(final String transmissionId) {
        final ArrayList<ClipEvent> events = new ArrayList<ClipEvent>();
        if (!playingId.equals(transmissionId)) {
            return events;
        }
        final StoredClip clip = completedById.get(transmissionId);
        if (clip != null) {
            events.add(makePlaybackEvent(EventType.PLAYBACK_STOPPED, clip, "Complete"));
        }
        playingId = "";
        return events;
    }

    /**
     * Accepts either the pending or the playing id and clears both states. A blank reason becomes
     * "Playback unavailable".
     */
    public synchronized List<ClipEvent> playbackFailed(final String transmissionId, final String reason) {
        final ArrayList<ClipEvent> events = new ArrayList<ClipEvent>();
        if (!pendingPlaybackId.equals(transmissionId) && !playingId.equals(transmissionId)) {
            return events;
        }
        final StoredClip clip = completedById.get(transmissionId);
        if (clip != null) {
            events.add(makePlaybackEvent(EventType.PLAYBACK_FAILED, clip,
                    normalizedReason(reason, "Playback unavailable")));
        }
        pendingPlaybackId = "";
        playingId = "";
        return events;
    }

    /**
     * The event's reason is the given string, with null becoming "".
     */
    public synchronized List<ClipEvent> stopPlayback(final String reason) {
        final ArrayList<ClipEvent> events = new ArrayList<ClipEvent>();
        stopPlaybackLocked(reason, events);
        return events;
    }

    public synchronized StoredClip clip(final String transmissionId) {
        return completedById.get(transmissionId);
    }

    public synchronized String playingTransmissionId() { return playingId; }
    public synchronized int completedClipCount() { return completedById.size(); }
    public synchronized int activeCaptureCount() { return activeBySession.size(); }
    public synchronized String activeTransmissionId(final int session) {
        final ActiveCapture capture = activeBySession.get(session);
        return capture == null ? "" : capture.transmissionId;
    }
    public synchronized long cachedByteSize() { return cachedBytes; }
    public synchronized long activeByteSize() { return activeBytes; }
    public synchronized long residentPacketCount() { return saturatingAdd(cachedPackets, activePackets); }

    /**
     * Evicts every cached clip, oldest first, with the given reason or "Memory pressure" if it is
     * blank. Active captures are left alone.
     */
    public synchronized List<ClipEvent> trimCompleted(final String reason) {
        final ArrayList<ClipEvent> events = new ArrayList<ClipEvent>();
        final ArrayList<String> ids = new ArrayList<String>(completedOrder);
        for (final String id : ids) {
            evictClip(id, normalizedReason(reason, "Memory pressure"), events);
        }
        return events;
    }

    /**
     * Emits the stop, failure and eviction events for everything held, then clears every
     * structure, including the disabled-session set, back to a freshly built state.
     */
    public synchronized List<ClipEvent> reset() {
        final ArrayList<ClipEvent> events = new ArrayList<ClipEvent>();
        stopPlaybackLocked("Session reset", events);
        final ArrayList<Integer> sessions = new ArrayList<Integer>(activeBySession.keySet());
        for (final Integer session : sessions) {
            // This path reads the wall clock rather than taking a caller time. The non-empty
            // reason makes each open capture close as FAILED, so none of them is cached.
            finalizeCapture(session, System.currentTimeMillis(), System.currentTimeMillis(), false,
                    "Session reset", events);
        }
        final ArrayList<String> ids = new ArrayList<String>(completedOrder);
        for (final String id : ids) {
            evictClip(id, "Session reset", events);
        }
        // Once the finalize and evict loops have run, these maps and counters should already be
        // empty, so the clears act as a final reset of state.
        activeBySession.clear();
        terminalBySession.clear();
        completedById.clear();
        completedOrder.clear();
        captureDisabledSessions.clear();
        cachedBytes = 0L;
        activeBytes = 0L;
        cachedPackets = 0L;
        activePackets = 0L;
        pendingPlaybackId = "";
        playingId = "";
        return events;
    }

    /**
     * Stores the packet's payload or marks the capture failed. Empty payloads move the sequence
     * and timestamp forward but are never stored or counted.
     */
    private void appendPacket(final ActiveCapture capture,
                              final EncodedPacket packet,
                              final long nowMs,
                              final List<ClipEvent> events) {
        capture.lastSequence = packet.sequence;
        capture.lastPacketAtMs = nowMs;
        // After a failure nothing more is stored, so a failed capture stays open only to absorb
        // packets until a terminator or expiry closes it.
        if (capture.failureReason.length() > 0) {
            return;
        }
        // The checks run in a fixed order and the first one that matches names the failure. The
        // global capacity check comes last because it can evict cached clips, which the cheaper
        // per-clip checks should decide against first.
        final String failure;
        // A voice frame that is not playable Opus fails the whole capture, not just the frame.
        if (packet.voiceFrame && !packet.playableOpus) {
            failure = "Unsupported audio codec";
        } else if (nowMs >= capture.startedAtMs
                && nowMs - capture.startedAtMs > config.maxClipDurationMs) {
            failure = "Recording exceeded duration limit";
        } else if (packet.payload.length > config.maxClipByteLimit
                || capture.byteSize > config.maxClipByteLimit - packet.payload.length) {
            failure = "Recording exceeded per-clip limit";
        } else if (packet.payload.length > 0
                && capture.packets.size() >= config.maxClipPacketLimit) {
            failure = "Recording exceeded per-clip packet limit";
        } else if (packet.payload.length > 0 && !ensureEncodedCapacity(packet.payload.length, 1L, events)) {
            failure = "Audio cache limit";
        } else {
            if (packet.payload.length > 0) {
                capture.packets.add(packet);
                capture.byteSize += packet.payload.length;
                activeBytes += packet.payload.length;
                activePackets++;
            }
            return;
        }
        // Failing discards all audio stored so far and returns its bytes and packets to the global
        // budget.
        failCapture(capture, failure);
    }

    /**
     * Leaves the capture in activeBySession; only its stored data and counters are released.
     */
    private void failCapture(final ActiveCapture capture, final String reason) {
        activeBytes = Math.max(0L, activeBytes - capture.byteSize);
        activePackets = Math.max(0L, activePackets - capture.packets.size());
        capture.byteSize = 0L;
        capture.packets.clear();
        capture.failureReason = normalizedReason(reason, "Capture failed");
    }

    /**
     * The COMPLETED event and a terminal boundary are emitted for every open capture, whether or
     * not it yields a clip. A non-empty reason overrides the capture's own failure reason.
     */
    private void finalizeCapture(final int session,
                                 final long endedAtMs,
                                 final long nowMs,
                                 final boolean fallbackFinalized,
                                 final String reason,
                                 final List<ClipEvent> events) {
        final ActiveCapture capture = activeBySession.remove(session);
        if (capture == null) {
            return;
        }
        // Releases the active accounting before any caching, so the clip's bytes are counted once,
        // under cachedBytes.
        activeBytes = Math.max(0L, activeBytes - capture.byteSize);
        activePackets = Math.max(0L, activePackets - capture.packets.size());
        // On the fallback path endedAtMs equals the last packet time, so the clip's end is not
        // extended by the silent fallback gap.
        capture.lastPacketAtMs = Math.max(endedAtMs, capture.lastPacketAtMs);
        events.add(makeEvent(EventType.COMPLETED, capture, fallbackFinalized, ""));
        terminalBySession.put(session, new TerminalBoundary(
                capture.lastSequence,
                saturatingAdd(nowMs, config.reorderGuardMs)));

        final String failure = reason == null || reason.length() <= 0 ? capture.failureReason : reason;
        // A capture with no stored bytes, for example one that held only empty payloads, fails
        // with "No Opus audio".
        if (failure.length() > 0 || capture.byteSize == 0L) {
            events.add(makeEvent(EventType.FAILED, capture, fallbackFinalized,
                    failure.length() > 0 ? failure : "No Opus audio"));
            return;
        }
        final StoredClip clip = new StoredClip(capture, capture.lastPacketAtMs);
        cachedBytes += clip.byteSize;
        cachedPackets += clip.getPacketCount();
        completedOrder.addLast(clip.transmissionId);
        completedById.put(clip.transmissionId, clip);
        events.add(makePlaybackEvent(EventType.READY, clip, fallbackFinalized, ""));
        // Limits are enforced after the READY event, so eviction events for older clips follow it
        // in the list.
        enforceCompletedLimits(events);
    }

    /**
     * Runs in two passes, collecting first and acting after, because finalizeCapture removes from
     * the map being iterated. Expired boundaries are purged on every sweep as well.
     */
    private void finalizeExpiredLocked(final long nowMs, final List<ClipEvent> events) {
        final ArrayList<Integer> expired = new ArrayList<Integer>();
        for (final Map.Entry<Integer, ActiveCapture> entry : activeBySession.entrySet()) {
            final long expiry = saturatingAdd(entry.getValue().lastPacketAtMs, config.fallbackMs);
            if (nowMs >= expiry) {
                expired.add(entry.getKey());
            }
        }
        for (final Integer session : expired) {
            final ActiveCapture capture = activeBySession.get(session);
            if (capture != null) {
                // Passing lastPacketAtMs as the end time and true for fallbackFinalized marks
                // these clips as closed by timeout.
                finalizeCapture(session, capture.lastPacketAtMs, nowMs, true, "", events);
            }
        }
        final ArrayList<Integer> expiredTerminals = new ArrayList<Integer>();
        for (final Map.Entry<Integer, TerminalBoundary> entry : terminalBySession.entrySet()) {
            if (nowMs >= entry.getValue().expiresAtMs) {
                expiredTerminals.add(entry.getKey());
            }
        }
        for (final Integer session : expiredTerminals) {
            terminalBySession.remove(session);
        }
    }

    /**
     * Evicts the oldest cached clips until the extra data fits or nothing cached remains. Active
     * captures are never evicted, so the result can still be false.
     */
    private boolean ensureEncodedCapacity(final long extraBytes,
                                          final long extraPackets,
                                          final List<ClipEvent> events) {
        while (exceedsGlobalLimits(extraBytes, extraPackets) && !completedOrder.isEmpty()) {
            evictClip(completedOrder.getFirst(), "Cache limit", events);
        }
        return !exceedsGlobalLimits(extraBytes, extraPackets);
    }

    private boolean exceedsGlobalLimits(final long extraBytes, final long extraPackets) {
        // A single item larger than a whole limit can never fit, so it fails before any eviction
        // is attempted.
        if (extraBytes > config.globalByteLimit || extraPackets > config.globalPacketLimit) {
            return true;
        }
        final long committedBytes = saturatingAdd(cachedBytes, activeBytes);
        final long committedPackets = saturatingAdd(cachedPackets, activePackets);
        // Comparing against limit minus extra avoids overflow. For example, 16,000,000 cached plus
        // 700,000 active is 16,700,000; against 16,777,216 minus a 100,000-byte extra, that is
        // 16,677,216, so the check reports it exceeds.
        return committedBytes > config.globalByteLimit - extraBytes
                || committedPackets > config.globalPacketLimit - extraPackets;
    }

    /**
     * First trims the oldest clips while the clip count or global totals are over limit, then
     * applies the per-user cap.
     */
    private void enforceCompletedLimits(final List<ClipEvent> events) {
        while ((completedById.size() > config.totalClipLimit || exceedsGlobalLimits(0L, 0L))
                && !completedOrder.isEmpty()) {
            evictClip(completedOrder.getFirst(), "Cache limit", events);
        }
        final Map<String, Integer> counts = new HashMap<String, Integer>();
        final ArrayList<String> expired = new ArrayList<String>();
        // Walks from newest to oldest, so the newest clips of each user are kept. With a cap of
        // 100, a user's 101st and 102nd newest clips are collected for eviction.
        for (int i = completedOrder.size() - 1; i >= 0; i--) {
            final String id = completedOrder.get(i);
            final StoredClip clip = completedById.get(id);
            if (clip == null) {
                continue;
            }
            // User keys are trimmed and lowercased for counting only, so keys that differ only in
            // case or surrounding spaces share a cap.
            final String userKey = normalizeUserKey(clip.userKey);
            final int count = counts.containsKey(userKey) ? counts.get(userKey) + 1 : 1;
            counts.put(userKey, count);
            if (count > config.perUserClipLimit) {
                expired.add(id);
            }
        }
        for (final String id : expired) {
            evictClip(id, "Per-user Activity limit", events);
        }
    }

    /**
     * Unknown ids are ignored. If the clip is pending or playing, playback stops first, so its
     * PLAYBACK_STOPPED event precedes EVICTED.
     */
    private void evictClip(final String transmissionId, final String reason, final List<ClipEvent> events) {
        final StoredClip clip = completedById.get(transmissionId);
        if (clip == null) {
            return;
        }
        if (pendingPlaybackId.equals(transmissionId) || playingId.equals(transmissionId)) {
            stopPlaybackLocked("Clip expired", events);
        }
        events.add(makePlaybackEvent(EventType.EVICTED, clip, reason));
        cachedBytes = Math.max(0L, cachedBytes - clip.byteSize);
        cachedPackets = Math.max(0L, cachedPackets - clip.getPacketCount());
        completedById.remove(transmissionId);
        completedOrder.remove(transmissionId);
    }

    /**
     * Does nothing when neither a pending nor a playing id is set. If the clip was already
     * evicted, the state is cleared without an event.
     */
    private void stopPlaybackLocked(final String reason, final List<ClipEvent> events) {
        final String id = playingId.length() > 0 ? playingId : pendingPlaybackId;
        if (id.length() == 0) {
            return;
        }
        final StoredClip clip = completedById.get(id);
        if (clip != null) {
            events.add(makePlaybackEvent(EventType.PLAYBACK_STOPPED, clip, reason == null ? "" : reason));
        }
        pendingPlaybackId = "";
        playingId = "";
    }

    /**
     * The event carries the capture's last accepted sequence and the time from its first to its
     * last packet.
     */
    private static ClipEvent makeEvent(final EventType type,
                                       final ActiveCapture capture,
                                       final boolean fallbackFinalized,
                                       final String reason) {
        return new ClipEvent(type,
                capture.transmissionId,
                capture.session,
                capture.userKey,
                capture.mode,
                capture.lastSequence,
                Math.max(0L, capture.lastPacketAtMs - capture.startedAtMs),
                fallbackFinalized,
                reason);
    }

    private static ClipEvent makePlaybackEvent(final EventType type,
                                               final StoredClip clip,
                                               final String reason) {
        return makePlaybackEvent(type, clip, false, reason);
    }

    /**
     * The sequence comes from the last stored packet, or 0 if none is stored.
     */
    private static ClipEvent makePlaybackEvent(final EventType type,
                                               final StoredClip clip,
                                               final boolean fallbackFinalized,
                                               final String reason) {
        return new ClipEvent(type,
                clip.transmissionId,
                clip.session,
                clip.userKey,
                clip.mode,
                clip.packets.isEmpty() ? 0L : clip.packets.get(clip.packets.size() - 1).sequence,
                clip.getDurationMs(),
                fallbackFinalized,
                reason);
    }

    /**
     * The counter is formatted as 16 zero-padded hex digits; the first id ends in
     * 0000000000000001.
     */
    private String nextTransmissionId() {
        return String.format(Locale.US, "android-rx-audio-%016x", nextTransmission++);
    }

    private static String normalizeUserKey(final String userKey) {
        return userKey == null ? "" : userKey.trim().toLowerCase(Locale.US);
    }

    /**
     * Trims the reason; a null or blank reason yields the fallback.
     */
    private static String normalizedReason(final String reason, final String fallback) {
        final String trimmed = reason == null ? "" : reason.trim();
        return trimmed.length() <= 0 ? fallback : trimmed;
    }

    /**
     * Clamps to Long.MAX_VALUE or Long.MIN_VALUE instead of wrapping, so a huge limit or guard
     * value yields a far-future expiry rather than a past one.
     */
    private static long saturatingAdd(final long first, final long second) {
        if (second > 0L && first > Long.MAX_VALUE - second) {
            return Long.MAX_VALUE;
        }
        if (second < 0L && first < Long.MIN_VALUE - second) {
            return Long.MIN_VALUE;
        }
        return first + second;
    }
}
