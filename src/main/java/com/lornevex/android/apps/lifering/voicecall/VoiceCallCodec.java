package com.lornevex.android.apps.lifering.voicecall;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Text form of a call message for the server's VOICECALL command: printable ASCII, at most 255
 * bytes, "op=NAME" followed by ";key=value" for every field that is not empty or zero. Values are
 * UTF-8 with '%', ';', '=', ',' and all bytes outside printable ASCII written as %XX; the
 * participant list is comma-separated. Decoding throws IllegalArgumentException for anything
 * malformed; with strict, unknown keys are rejected too, otherwise they are skipped.
 */
public class VoiceCallCodec {

	public static final int MAX_LENGTH = 255;

	public String encode(CallMessage msg) {
		if (msg == null) {
			throw new IllegalArgumentException("null message");
		}
		StringBuilder sb = new StringBuilder("op=").append(msg.getType().getWireName());
		putInt(sb, "v", msg.getProtocolVersion());
		put(sb, "id", msg.getRequestId());
		put(sb, "ep", msg.getPeerId());
		put(sb, "cid", msg.getCallId());
		put(sb, "tok", msg.getSessionToken());
		put(sb, "clr", msg.getCallerId());
		put(sb, "ttl", msg.getTitle());
		put(sb, "dn", msg.getDisplayName());
		put(sb, "st", msg.getStatusMessage());
		put(sb, "b", msg.getBody());
		put(sb, "r", msg.getReason());
		put(sb, "sig", msg.getSignature());
		put(sb, "g", msg.getGroupId());
		put(sb, "n", msg.getNote());
		if (!msg.getParticipants().isEmpty()) {
			sb.append(";p=");
			for (int i = 0; i < msg.getParticipants().size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				escape(sb, msg.getParticipants().get(i));
			}
		}
		putLong(sb, "ts", msg.getStartTime());
		putLong(sb, "te", msg.getEndTime());
		putLong(sb, "dur", msg.getDurationMs());
		putLong(sb, "to", msg.getTimeoutMs());
		putLong(sb, "rd", msg.getRetryDelayMs());
		putLong(sb, "seq", msg.getSequenceNumber());
		putInt(sb, "rc", msg.getRetryCount());
		if (msg.isMuted()) {
			sb.append(";m=1");
		}
		if (sb.length() > MAX_LENGTH) {
			throw new IllegalArgumentException("VOICECALL payload too long: " + sb.length());
		}
		return sb.toString();
	}

	public CallMessage decode(String data, boolean strict) {
		if (data == null || data.isEmpty()) {
			throw new IllegalArgumentException("empty payload");
		}
		if (data.length() > MAX_LENGTH) {
			throw new IllegalArgumentException("payload too long: " + data.length());
		}
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (c < 0x20 || c > 0x7e) {
				throw new IllegalArgumentException("non-printable byte at " + i);
			}
		}
		String[] parts = data.split(";", -1);
		if (!parts[0].startsWith("op=")) {
			throw new IllegalArgumentException("payload must start with op=");
		}
		CallMessage.MessageType type = typeOf(parts[0].substring(3));
		CallMessage.Builder b = CallMessage.newBuilder(type);
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("malformed field: " + parts[i]);
			}
			String key = parts[i].substring(0, eq);
			String raw = parts[i].substring(eq + 1);
			switch (key) {
				case "v": b.withProtocolVersion((int) number(key, raw)); break;
				case "id": b.withRequestId(unescape(raw)); break;
				case "ep": b.withPeerId(unescape(raw)); break;
				case "cid": b.withCallId(unescape(raw)); break;
				case "tok": b.withSessionToken(unescape(raw)); break;
				case "clr": b.withCallerId(unescape(raw)); break;
				case "ttl": b.withTitle(unescape(raw)); break;
				case "dn": b.withDisplayName(unescape(raw)); break;
				case "st": b.withStatusMessage(unescape(raw)); break;
				case "b": b.withBody(unescape(raw)); break;
				case "r": b.withReason(unescape(raw)); break;
				case "sig": b.withSignature(unescape(raw)); break;
				case "g": b.withGroupId(unescape(raw)); break;
				case "n": b.withNote(unescape(raw)); break;
				case "p": {
					List<String> list = new ArrayList<>();
					for (String item : raw.split(",", -1)) {
						list.add(unescape(item));
					}
					b.withParticipants(list);
					break;
				}
				case "ts": b.withStartTime(number(key, raw)); break;
				case "te": b.withEndTime(number(key, raw)); break;
				case "dur": b.withDurationMs(number(key, raw)); break;
				case "to": b.withTimeoutMs(number(key, raw)); break;
				case "rd": b.withRetryDelayMs(number(key, raw)); break;
				case "seq": b.withSequenceNumber(number(key, raw)); break;
				case "rc": b.withRetryCount((int) number(key, raw)); break;
				case "m": b.withMuted("1".equals(raw)); break;
				default:
					if (strict) {
						throw new IllegalArgumentException("unknown field: " + key);
					}
			}
		}
		return b.build();
	}

	private static CallMessage.MessageType typeOf(String name) {
		for (CallMessage.MessageType t : CallMessage.MessageType.values()) {
			if (t != CallMessage.MessageType.UNKNOWN && t.getWireName().equals(name)) {
				return t;
			}
		}
		throw new IllegalArgumentException("unknown operation: " + name);
	}

	private static long number(String key, String raw) {
		try {
			return Long.parseLong(raw);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("bad number in " + key + ": " + raw);
		}
	}

	private static void put(StringBuilder sb, String key, String value) {
		if (value != null && !value.isEmpty()) {
			sb.append(';').append(key).append('=');
			escape(sb, value);
		}
	}

	private static void putLong(StringBuilder sb, String key, long value) {
		if (value != 0) {
			sb.append(';').append(key).append('=').append(value);
		}
	}

	private static void putInt(StringBuilder sb, String key, int value) {
		putLong(sb, key, value);
	}

	private static void escape(StringBuilder sb, String value) {
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xFF;
			if (c < 0x20 || c > 0x7e || c == '%' || c == ';' || c == '=' || c == ',') {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
			} else {
				sb.append((char) c);
			}
		}
	}

	private static String unescape(String raw) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length());
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c == '%') {
				if (i + 2 >= raw.length()) {
					throw new IllegalArgumentException("truncated escape in " + raw);
				}
				int hi = Character.digit(raw.charAt(i + 1), 16);
				int lo = Character.digit(raw.charAt(i + 2), 16);
				if (hi < 0 || lo < 0) {
					throw new IllegalArgumentException("bad escape in " + raw);
				}
				out.write(hi << 4 | lo);
				i += 2;
			} else {
				out.write(c);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
