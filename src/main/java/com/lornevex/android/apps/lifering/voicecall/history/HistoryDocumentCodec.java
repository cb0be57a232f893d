/*
 * Converts a call history document to and from JSON text using its own small parser and writer.
 * parse reads the root object, checks schemaVersion, turns each "records" entry into a CallRecord
 * checked by HistoryRules.isValidRecord and each "drafts" entry into a CallHistoryRecord, and
 * serialize writes the same two arrays back with keys in a fixed order. JsonParser yields
 * LinkedHashMap, ArrayList, String, Long, Double, Boolean and null values, and the as* helpers
 * turn any missing or mistyped value into an IllegalArgumentException naming the field. A document
 * with a schemaVersion above 1 comes back marked unsupported with no content, and serialize
 * refuses such a document.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class HistoryDocumentCodec {
    /**
     * Throws IllegalArgumentException for malformed JSON, a root that is not an object, a missing
     * or mistyped field, a schemaVersion below 1, or any record or draft that fails its check, so
     * a caller gets either a whole document or nothing.
     */
    static CallHistoryDocument parse(String data) {
        Map<String, Object> root = asMap(parseJson(data), "history document");
        int version = asInt(root.get("schemaVersion"), "schemaVersion");
        CallHistoryDocument document = new CallHistoryDocument();
        document.version = version;
        // A newer schema returns before the arrays are read, so none of its other fields are
        // checked; for example schemaVersion 2 gives an empty document with version 2 and
        // unsupported set, which serialize will then reject.
        if (version > 1) {
            document.unsupported = true;
            return document;
        }
        if (version < 1) {
            throw new IllegalArgumentException("unsupported history schema");
        }

        // asList throws when "records" is absent, so both arrays must be present even when empty,
        // and a single invalid record fails the whole parse instead of being skipped.
        for (Object item : asList(root.get("records"), "records")) {
            CallRecord record = toRecord(asMap(item, "record"));
            if (!HistoryRules.isValidRecord(record)) {
                throw new IllegalArgumentException("invalid history record");
            }
            document.calls.add(record);
        }
        for (Object item : asList(root.get("drafts"), "drafts")) {
            document.rawCalls.add(parseDraft(asMap(item, "draft")));
        }
        return document;
    }

    /**
     * Every draft field is required with its exact JSON type; unlike a record, a draft has no
     * optional callId and must carry a non-empty one.
     */
    private static CallHistoryRecord parseDraft(Map<String, Object> raw) {
        CallHistoryRecord draft = new CallHistoryRecord();
        draft.recordId = asString(raw.get("recordId"), "recordId");
        draft.callId = asString(raw.get("callId"), "callId");
        draft.profileKey = asString(raw.get("profileKey"), "profileKey");
        draft.direction = asString(raw.get("direction"), "direction");
        draft.kind = asString(raw.get("kind"), "kind");
        draft.organizerUid = asString(raw.get("organizerUid"), "organizerUid");
        draft.selfUid = asString(raw.get("selfUid"), "selfUid");
        draft.reportedParticipantCount =
            asInt(raw.get("reportedParticipantCount"), "reportedParticipantCount");
        draft.createdAt = asLong(raw.get("createdAt"), "createdAt");
        draft.connectedAt = asLong(raw.get("connectedAt"), "connectedAt");
        draft.reachedActive = asBoolean(raw.get("reachedActive"), "reachedActive");
        draft.localDisposition = asString(raw.get("localDisposition"), "localDisposition");
        draft.lastStateRank = asInt(raw.get("lastStateRank"), "lastStateRank");
        draft.lastMembershipGeneration =
            asLong(raw.get("lastMembershipGeneration"), "lastMembershipGeneration");

        // Participants are keyed by CallRecord.normalizeKey of their uid, so when two entries map
        // to the same key, put keeps the later one while the map keeps the position of the first.
        for (Object participantValue : asList(raw.get("participants"), "participants")) {
            Map<String, Object> participantRaw = asMap(participantValue, "participant");
            CallHistoryParticipant participant = new CallHistoryParticipant();
            participant.uid = asString(participantRaw.get("uid"), "uid");
            participant.displayNameSnapshot =
                asString(participantRaw.get("displayNameSnapshot"), "displayNameSnapshot");
            participant.disposition = asString(participantRaw.get("disposition"), "disposition");
            participant.lastMembershipGeneration =
                asLong(participantRaw.get("lastMembershipGeneration"), "lastMembershipGeneration");
            draft.participants.put(CallRecord.normalizeKey(participant.uid), participant);
        }

        // Same test that writeDraft applies before writing, so any draft written by serialize
        // passes it when parsed again.
        if (draft.recordId.isEmpty() || draft.callId.isEmpty() || draft.profileKey.isEmpty()
                || draft.createdAt <= 0L) {
            throw new IllegalArgumentException("invalid history draft");
        }
        // The kind is derived again on load, so a stored "direct" draft holding two remote
        // participants or a reported count above two comes back as "group".
        HistoryRules.markGroupIfNeeded(draft);
        return draft;
    }

    /**
     * Needs version exactly 1 and unsupported unset; records are written before drafts, and since
     * any invalid record or draft throws, no partial string is ever returned.
     */
    static String serialize(CallHistoryDocument document) {
        if (document == null || document.unsupported || document.version != 1) {
            throw new IllegalArgumentException("unsupported history document");
        }
        // 2048 is only the starting capacity; the builder grows as needed.
        StringBuilder builder = new StringBuilder(2048);
        builder.append('{');
        writeLong(builder, "schemaVersion", document.version);
        builder.append(',');
        builder.append("\"records\":[");
        // A comma goes before every element except the first, so an empty list gives "[]".
        for (int i = 0; i < document.calls.size(); i++) {
            if (i > 0) builder.append(',');
            writeRecord(builder, document.calls.get(i));
        }
        builder.append("],\"drafts\":[");
        for (int i = 0; i < document.rawCalls.size(); i++) {
            if (i > 0) builder.append(',');
            writeDraft(builder, document.rawCalls.get(i));
        }
        builder.append("]}");
        return builder.toString();
    }

    /**
     * callId is optional here: stringOrEmpty gives "" when it is absent or JSON null. A missing
     * per-record schemaVersion counts as 1, and isValidRecord later rejects any other value.
     */
    private static CallRecord toRecord(Map<String, Object> raw) {
        List<CallRecord.Participant> participants = new ArrayList<>();
        for (Object item : asList(raw.get("participants"), "participants")) {
            Map<String, Object> participant = asMap(item, "participant");
            participants.add(new CallRecord.Participant(
                asString(participant.get("uid"), "uid"),
                asString(participant.get("displayNameSnapshot"), "displayNameSnapshot"),
                asString(participant.get("disposition"), "disposition")));
        }
        int version = raw.containsKey("schemaVersion")
            ? asInt(raw.get("schemaVersion"), "schemaVersion") : 1;
        return new CallRecord(
            version,
            asString(raw.get("recordId"), "recordId"),
            stringOrEmpty(raw.get("callId")),
            asString(raw.get("profileKey"), "profileKey"),
            asString(raw.get("direction"), "direction"),
            asString(raw.get("kind"), "kind"),
            asString(raw.get("organizerUid"), "organizerUid"),
            participants,
            asInt(raw.get("reportedParticipantCount"), "reportedParticipantCount"),
            asLong(raw.get("createdAt"), "createdAt"),
            asLong(raw.get("connectedAt"), "connectedAt"),
            asLong(raw.get("endedAt"), "endedAt"),
            asString(raw.get("outcome"), "outcome"),
            asString(raw.get("terminalReason"), "terminalReason"),
            asBoolean(raw.get("seen"), "seen"));
    }

    /**
     * Checks the record before appending anything. Getter names differ from the JSON keys:
     * getPeerId is written as recordId, getOwnerId as profileKey, getRoute as kind, getGroupId as
     * organizerUid, getStatus as outcome and getReason as terminalReason, matching the argument
     * order toRecord passes to the constructor.
     */
    private static void writeRecord(StringBuilder builder, CallRecord call) {
        if (!HistoryRules.isValidRecord(call)) {
            throw new IllegalArgumentException("invalid history record");
        }
        builder.append('{');
        writeLong(builder, "schemaVersion", call.getVersion());
        builder.append(',');
        writeString(builder, "recordId", call.getPeerId());
        builder.append(',');
        // An empty callId is left out entirely, and toRecord reads a missing callId back as "", so
        // the value survives a round trip.
        if (!call.getCallId().isEmpty()) {
            writeString(builder, "callId", call.getCallId());
            builder.append(',');
        }
        writeString(builder, "profileKey", call.getOwnerId());
        builder.append(',');
        writeString(builder, "direction", call.getDirection());
        builder.append(',');
        writeString(builder, "kind", call.getRoute());
        builder.append(',');
        writeString(builder, "organizerUid", call.getGroupId());
        builder.append(',');
        builder.append("\"participants\":[");
        for (int i = 0; i < call.getParticipants().size(); i++) {
            if (i > 0) builder.append(',');
            CallRecord.Participant participant = call.getParticipants().get(i);
            builder.append('{');
            writeString(builder, "uid", participant.getKey());
            builder.append(',');
            writeString(builder, "displayNameSnapshot", participant.getName());
            builder.append(',');
            writeString(builder, "disposition", participant.getState());
            builder.append('}');
        }
        builder.append("],");
        writeLong(builder, "reportedParticipantCount", call.getParticipantCount());
        builder.append(',');
        writeLong(builder, "createdAt", call.getStartTime());
        builder.append(',');
        writeLong(builder, "connectedAt", call.getConnectTime());
        builder.append(',');
        writeLong(builder, "endedAt", call.getEndTime());
        builder.append(',');
        writeString(builder, "outcome", call.getStatus());
        builder.append(',');
        writeString(builder, "terminalReason", call.getReason());
        builder.append(',');
        writeBoolean(builder, "seen", call.isSeen());
        builder.append('}');
    }

    /**
     * Applies the same check as parseDraft before writing. Unlike records, draft participants also
     * carry lastMembershipGeneration, and they are written in the map's iteration order.
     */
    private static void writeDraft(StringBuilder builder, CallHistoryRecord draft) {
        if (draft == null || draft.recordId.isEmpty() || draft.callId.isEmpty()
                || draft.profileKey.isEmpty() || draft.createdAt <= 0L) {
            throw new IllegalArgumentException("invalid history draft");
        }
        builder.append('{');
        writeString(builder, "recordId", draft.recordId);
        builder.append(',');
        writeString(builder, "callId", draft.callId);
        builder.append(',');
        writeString(builder, "profileKey", draft.profileKey);
        builder.append(',');
        writeString(builder, "direction", draft.direction);
        builder.append(',');
        writeString(builder, "kind", draft.kind);
        builder.append(',');
        writeString(builder, "organizerUid", draft.organizerUid);
        builder.append(',');
        writeString(builder, "selfUid", draft.selfUid);
        builder.append(',');
        builder.append("\"participants\":[");
        // The participant map's values cannot be indexed, so a counter decides where commas go.
        int index = 0;
        for (CallHistoryParticipant participant : draft.participants.values()) {
            if (index++ > 0) builder.append(',');
            builder.append('{');
            writeString(builder, "uid", participant.uid);
            builder.append(',');
            writeString(builder, "displayNameSnapshot", participant.displayNameSnapshot);
            builder.append(',');
            writeString(builder, "disposition", participant.disposition);
            builder.append(',');
            writeLong(builder, "lastMembershipGeneration", participant.lastMembershipGeneration);
            builder.append('}');
        }
        builder.append("],");
        writeLong(builder, "reportedParticipantCount", draft.reportedParticipantCount);
        builder.append(',');
        writeLong(builder, "createdAt", draft.createdAt);
        builder.append(',');
        writeLong(builder, "connectedAt", draft.connectedAt);
        builder.append(',');
        writeBoolean(builder, "reachedActive", draft.reachedActive);
        builder.append(',');
        writeString(builder, "localDisposition", draft.localDisposition);
        builder.append(',');
        writeLong(builder, "lastStateRank", draft.lastStateRank);
        builder.append(',');
        writeLong(builder, "lastMembershipGeneration", draft.lastMembershipGeneration);
        builder.append('}');
    }

    private static StringBuilder writeString(StringBuilder builder, String value) {
        builder.append('"');
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            switch (character) {
                case '"': builder.append("\\\""); break;
                case '\\': builder.append("\\\\"); break;
                case '\b': builder.append("\\b"); break;
                case '\f': builder.append("\\f"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                default:
                    if (character < 0x20) {
                        builder.append(String.format(Locale.US, "\\u%04x", (int) character));
                    } else {
                        builder.append(character);
                    }
                    break;
            }
        }
        builder.append('"');
        return builder;
    }

    /**
     * Also used for int fields, which widen to long; the number is appended in plain decimal.
     */
    private static StringBuilder writeLong(StringBuilder builder, String name, long value) {
        writeString(builder, name);
        builder.append(':').append(value);
        return builder;
    }

    private static StringBuilder writeBoolean(StringBuilder builder, String name, boolean value) {
        writeString(builder, name);
        builder.append(':').append(value);
        return builder;
    }

    /**
     * A null value is written as "", so after a round trip it reads back as an empty string, not
     * null.
     */
    private static StringBuilder writeString(
            StringBuilder builder, String name, String value) {
        writeString(builder, name);
        builder.append(':');
        writeString(builder, value == null ? "" : value);
        return builder;
    }

    private static String stringOrEmpty(Object value) {
        return value == null ? "" : asString(value, "string");
    }

    /**
     * Recursive descent parser over one string; pos is the index of the next unread character, and
     * each parse method starts on the first character of its value and leaves pos just past it.
     * Errors report pos to locate the failure.
     */
    private static final class JsonParser {
        private final String text;
        private int pos;

        JsonParser(String text) {
            this.text = text;
        }

        /**
         * The input must hold exactly one value with only whitespace around it; for example "{} x"
         * fails with "trailing data at 3".
         */
        Object parseDocument() {
            skipWhitespace();
            Object value = parseValue();
            skipWhitespace();
            if (pos != text.length()) throw error("trailing data");
            return value;
        }

        /**
         * Chooses by the first character; anything that is not a structure, string or literal is
         * handed to parseNumber, so a stray character is reported as a number error.
         */
        private Object parseValue() {
            skipWhitespace();
            if (pos >= text.length()) throw error("missing value");
            char character = text.charAt(pos);
            if (character == '{') return parseObject();
            if (character == '[') return parseArray();
            if (character == '"') return parseString();
            if (character == 't') { expectLiteral("true"); return Boolean.TRUE; }
            if (character == 'f') { expectLiteral("false"); return Boolean.FALSE; }
            if (character == 'n') { expectLiteral("null"); return null; }
            return parseNumber();
        }

        /**
         * For a repeated key, put keeps the later value. After a comma parseString requires a
         * quote, so a trailing comma such as {"a":1,} fails.
         */
        private Map<String, Object> parseObject() {
            Map<String, Object> result = new LinkedHashMap<>();
            expect('{');
            skipWhitespace();
            if (consume('}')) return result;
            while (true) {
                skipWhitespace();
                String key = parseString();
                skipWhitespace();
                expect(':');
                result.put(key, parseValue());
                skipWhitespace();
                if (consume('}')) return result;
                expect(',');
            }
        }

        /**
         * After a comma a value is required; in [1,] the ']' reaches parseNumber and fails as a
         * number error.
         */
        private List<Object> parseArray() {
            List<Object> result = new ArrayList<>();
            expect('[');
            skipWhitespace();
            if (consume(']')) return result;
            while (true) {
                result.add(parseValue());
                skipWhitespace();
                if (consume(']')) return result;
                expect(',');
            }
        }

        /**
         * Raw characters below 0x20 must arrive escaped, and a string that runs to the end of the
         * text without its closing quote fails.
         */
        private String parseString() {
            expect('"');
            StringBuilder builder = new StringBuilder();
            while (pos < text.length()) {
                char character = text.charAt(pos++);
                if (character == '"') return builder.toString();
                if (character == '\\') {
                    if (pos >= text.length()) throw error("escape");
                    character = text.charAt(pos++);
                    switch (character) {
                        case '"': builder.append('"'); break;
                        case '\\': builder.append('\\'); break;
                        case '/': builder.append('/'); break;
                        case 'b': builder.append('\b'); break;
                        case 'f': builder.append('\f'); break;
                        case 'n': builder.append('\n'); break;
                        case 'r': builder.append('\r'); break;
                        case 't': builder.append('\t'); break;
                        case 'u': builder.append(parseUnicodeEscape()); break;
                        default: throw error("escape");
                    }
                } else if (character < 0x20) {
                    throw error("control character");
                } else {
                    builder.append(character);
                }
            }
            throw error("unterminated string");
        }

        /**
         * Reads exactly four hex digits in either case; for example "00E9" builds 0x0, 0x0, 0xE,
         * then 0xE9 by shifting four bits per digit.
         */
        private char parseUnicodeEscape() {
            if (pos + 4 > text.length()) throw error("unicode");
            int value = 0;
            for (int i = 0; i < 4; i++) {
                int digit = Character.digit(text.charAt(pos++), 16);
                if (digit < 0) throw error("unicode");
                value = (value << 4) | digit;
            }
            return (char) value;
        }

        /**
         * Follows the JSON number shape: optional minus, either a lone 0 or a run of digits,
         * optional fraction, optional exponent. A leading zero ends the integer part, so "012"
         * reads 0 and the "12" that follows fails at the caller. Examples: "-12" gives Long -12,
         * "1.5e3" gives Double 1500.0, and an integer too large for a long fails as a number
         * error.
         */
        private Number parseNumber() {
            int start = pos;
            boolean decimal = false;
            consume('-');
            if (!consume('0')) {
                requireDigit();
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
            }
            // A fraction or exponent makes the value a Double even when it is whole, so "2.0" is
            // not a Long.
            if (consume('.')) {
                decimal = true;
                requireDigit();
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
            }
            if (consume('e') || consume('E')) {
                decimal = true;
                consume('+');
                consume('-');
                requireDigit();
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
            }
            String number = text.substring(start, pos);
            try {
                // Each branch returns its own boxed type, so integers come back as Long.
                if (decimal) return Double.valueOf(number);
                return Long.valueOf(number);
            } catch (NumberFormatException exception) {
                throw error("number");
            }
        }

        /**
         * Consumes one required digit; the caller's loop then takes the rest of the run.
         */
        private void requireDigit() {
            if (pos >= text.length() || !Character.isDigit(text.charAt(pos))) {
                throw error("number");
            }
            pos++;
        }

        /**
         * regionMatches returns false when the text ends before the literal does, so a truncated
         * "tru" fails here.
         */
        private void expectLiteral(String value) {
            if (!text.regionMatches(pos, value, 0, value.length())) throw error("literal");
            pos += value.length();
        }

        private void expect(char character) {
            if (!consume(character)) throw error("expected " + character);
        }

        private boolean consume(char character) {
            if (pos < text.length() && text.charAt(pos) == character) {
                pos++;
                return true;
            }
            return false;
        }

        /**
         * Only space, newline, carriage return and tab count as whitespace, as in JSON.
         */
        private void skipWhitespace() {
            while (pos < text.length()) {
                char character = text.charAt(pos);
                if (character != ' ' && character != '\n'
                        && character != '\r' && character != '\t') {
                    return;
                }
                pos++;
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + pos);
        }
    }

    /**
     * Any text at all is parsed; null input fails before a parser is made.
     */
    static Object parseJson(String data) {
        if (data == null) throw new IllegalArgumentException("missing json");
        return new JsonParser(data).parseDocument();
    }

    /**
     * The unchecked cast holds because parseObject only builds maps with String keys.
     */
    private static Map<String, Object> asMap(Object value, String name) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("invalid " + name);
        return (Map<String, Object>) value;
    }

    private static List<Object> asList(Object value, String name) {
        if (!(value instanceof List)) throw new IllegalArgumentException("invalid " + name);
        return (List<Object>) value;
    }

    private static String asString(Object value, String name) {
        if (!(value instanceof String)) throw new IllegalArgumentException("invalid " + name);
        return (String) value;
    }

    /**
     * Range check after widening; for example 3000000000 fits a long but fails here.
     */
    private static int asInt(Object value, String name) {
        long number = asLong(value, name);
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return (int) number;
    }

    /**
     * Accepts any Number; a Double is cut by longValue, so 3.9 becomes 3.
     */
    private static long asLong(Object value, String name) {
        if (!(value instanceof Number)) throw new IllegalArgumentException("invalid " + name);
        return ((Number) value).longValue();
    }

    private static boolean asBoolean(Object value, String name) {
        if (!(value instanceof Boolean)) throw new IllegalArgumentException("invalid " + name);
        return (Boolean) value;
    }
}
