/*
 * Immutable value object for one call-signalling message, created only through its nested builder.
 * A caller picks a MessageType, sets whichever fields apply with chained with-calls, and build
 * copies the builder's state into final fields. Unset strings become empty strings and unset
 * numbers stay zero, so no string getter ever returns null; the protocol version defaults to 1.
 * The participant list is copied when handed to the builder and again at build time, and is
 * exposed read-only, so later changes to the caller's list do not reach a built message.
 */
package com.lornevex.android.apps.lifering.voicecall;

import java.util.ArrayList;
import java.util.List;

public final class CallMessage {

    /**
     * Each constant carries a camelCase wire name that differs from its Java name, e.g. HELLO_ACK
     * maps to "helloAck"; getWireName returns it, and this enum has no reverse lookup from wire
     * name to constant.
     */
    public enum MessageType {
        /**
         * Fallback type that the builder substitutes when it is given a null type.
         */
        UNKNOWN("unknown"),
        HELLO("hello"),
        HELLO_ACK("helloAck"),
        INVITE("invite"),
        RINGING_PRESENTED("ringingPresented"),
        ACCEPT("accept"),
        DECLINE("decline"),
        CANCEL("cancel"),
        MEDIA_READY("mediaReady"),
        LEAVE("leave"),
        END_ALL("endAll"),
        RESYNC("resync"),
        RING("ring"),
        RINGING("ringing"),
        SNAPSHOT("snapshot"),
        PARTICIPANT_STATE("participantState"),
        SNAPSHOT_COMPLETE("snapshotComplete"),
        ACCEPTED("accepted"),
        DECLINED("declined"),
        BUSY("busy"),
        UNAVAILABLE("unavailable"),
        ANSWERED_ELSEWHERE("answeredElsewhere"),
        PARTICIPANT_INVITED("participantInvited"),
        PARTICIPANT_JOINED("participantJoined"),
        PARTICIPANT_LEFT("participantLeft"),
        CONNECTING("connecting"),
        ACTIVE("active"),
        ENDED("ended"),
        ERROR("error");

        private final String wireName;

        MessageType(String wireName) {
            this.wireName = wireName;
        }

        public String getWireName() {
            return wireName;
        }
    }

    /**
     * Never null, because the builder replaces a null type with UNKNOWN.
     */
    private final MessageType type;
    /**
     * Defaults to 1 unless withProtocolVersion overrides it.
     */
    private final int protocolVersion;
    private final String sessionToken;
    private final String callerId;
    private final String requestId;
    private final String peerId;
    private final String title;
    private final String displayName;
    private final String statusMessage;
    private final String body;
    private final String callId;
    private final String reason;
    private final String signature;
    private final String groupId;
    private final String note;
    /**
     * Unmodifiable snapshot; calls that try to add or remove entries throw
     * UnsupportedOperationException.
     */
    private final List<String> participants;
    /**
     * Numeric fields hold whatever the builder had, defaulting to 0 (or false for muted) when
     * never set; nothing checks ranges, so negative timeouts or delays pass through unchanged.
     */
    private final long startTime;
    private final long endTime;
    private final long durationMs;
    private final long timeoutMs;
    private final long retryDelayMs;
    private final long sequenceNumber;
    private final int retryCount;
    private final boolean muted;

    /**
     * Private so instances only come from Builder.build; each call reads the builder's current
     * values, so one builder can produce several messages and later setter calls do not affect
     * messages already built.
     */
    private CallMessage(Builder builder) {
        this.protocolVersion = builder.protocolVersion;
        this.type = builder.type;
        // orEmpty turns a never-set (null) string into "", e.g. a HELLO built without a call id
        // reports getCallId() as an empty string.
        this.requestId = orEmpty(builder.requestId);
        this.peerId = orEmpty(builder.peerId);
        this.callerId = orEmpty(builder.callerId);
        // The fresh ArrayList detaches the message from the builder's list before it is wrapped
        // read-only.
        this.participants = java.util.Collections.unmodifiableList(
                new ArrayList<>(builder.participants));
        this.callId = orEmpty(builder.callId);
        this.displayName = orEmpty(builder.displayName);
        this.statusMessage = orEmpty(builder.statusMessage);
        this.sessionToken = orEmpty(builder.sessionToken);
        this.groupId = orEmpty(builder.groupId);
        this.title = orEmpty(builder.title);
        this.body = orEmpty(builder.body);
        this.reason = orEmpty(builder.reason);
        this.signature = orEmpty(builder.signature);
        this.note = orEmpty(builder.note);
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.durationMs = builder.durationMs;
        this.timeoutMs = builder.timeoutMs;
        this.retryDelayMs = builder.retryDelayMs;
        this.sequenceNumber = builder.sequenceNumber;
        this.retryCount = builder.retryCount;
        this.muted = builder.muted;
    }

    /**
     * Entry point for building; a null type is accepted and becomes UNKNOWN.
     */
    public static Builder newBuilder(MessageType type) {
        return new Builder(type);
    }

    /**
     * Null-to-empty normalizer applied to every string field in the constructor.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * Returns the read-only list; callers who need to edit it must copy it first.
     */
    public List<String> getParticipants() {
        return participants;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public MessageType getType() {
        return type;
    }

    public String getNote() {
        return note;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getBody() {
        return body;
    }

    public String getCallerId() {
        return callerId;
    }

    public String getReason() {
        return reason;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getRetryDelayMs() {
        return retryDelayMs;
    }

    public String getSignature() {
        return signature;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getTitle() {
        return title;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Mutable, unsynchronized accumulator; every setter returns this for chaining and performs no
     * validation, so the last call for a field wins.
     */
    public static final class Builder {
        /**
         * Only field with a non-zero default, so a message built without withProtocolVersion
         * reports version 1.
         */
        private int protocolVersion = 1;
        private final MessageType type;
        private String sessionToken;
        private String callerId;
        private String requestId;
        private String peerId;
        private String title;
        private String displayName;
        private String statusMessage;
        private String body;
        private String callId;
        private String reason;
        private String signature;
        private String groupId;
        private String note;
        /**
         * Starts as the shared immutable empty list so build works without withParticipants.
         */
        private List<String> participants = java.util.Collections.emptyList();
        private long startTime;
        private long endTime;
        private long durationMs;
        private long timeoutMs;
        private long retryDelayMs;
        private long sequenceNumber;
        private int retryCount;
        private boolean muted;

        private Builder(MessageType type) {
            // Null maps to UNKNOWN so the built message's type is never null.
            this.type = type == null ? MessageType.UNKNOWN : type;
        }

        public Builder withRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder withTimeoutMs(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public Builder withCallId(String callId) {
            this.callId = callId;
            return this;
        }

        /**
         * Copies the argument, so later edits to the caller's list are not seen; null resets to an
         * empty list instead of keeping a previous value.
         */
        public Builder withParticipants(List<String> participants) {
            this.participants = participants == null
                    ? java.util.Collections.emptyList()
                    : new ArrayList<>(participants);
            return this;
        }

        public Builder withMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        /**
         * Can be called repeatedly; each call yields an independent message from the current
         * builder state.
         */
        public CallMessage build() {
            return new CallMessage(this);
        }

        /**
         * No bounds check; zero or negative versions are stored as given.
         */
        public Builder withProtocolVersion(int protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        public Builder withEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder withGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder withSequenceNumber(long sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
            return this;
        }

        public Builder withPeerId(String peerId) {
            this.peerId = peerId;
            return this;
        }

        public Builder withStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder withRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder withRetryDelayMs(long retryDelayMs) {
            this.retryDelayMs = retryDelayMs;
            return this;
        }

        public Builder withDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder withDurationMs(long durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public Builder withNote(String note) {
            this.note = note;
            return this;
        }

        public Builder withStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
            return this;
        }

        public Builder withBody(String body) {
            this.body = body;
            return this;
        }

        public Builder withCallerId(String callerId) {
            this.callerId = callerId;
            return this;
        }

        public Builder withReason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder withSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Like every string setter, null is allowed here and surfaces as an empty string after
         * build.
         */
        public Builder withSessionToken(String sessionToken) {
            this.sessionToken = sessionToken;
            return this;
        }
    }
}
