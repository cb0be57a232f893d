package com.lornevex.android.apps.lifering.voicecall;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class VoiceCallAction {
    public enum ActionType {
        ANSWER,
        DECLINE,
        CANCEL,
        RINGING_PRESENTED,
        START,
        MUTE,
        UNMUTE,
        MUTE_PTT_RECEIVE,
        UNMUTE_PTT_RECEIVE,
        LEAVE,
        END_ALL,
        INVITE_PARTICIPANTS,
        SPEAKER_ON,
        SPEAKER_OFF
    }

    private final ActionType action;
    private final String callId;
    private final boolean soundStarted;
    private final List<String> participants;

    private VoiceCallAction(ActionType action, String callId, boolean soundStarted, List<String> participants) {
        this.action = action;
        this.callId = callId;
        this.soundStarted = soundStarted;
        this.participants = Collections.unmodifiableList(new ArrayList<String>(participants));
    }

    public static VoiceCallAction createSimple(ActionType type, String callId) {
        String id = callId == null ? "" : callId.trim();
        if (!isSimpleAction(type) || id.isEmpty()
                || id.getBytes(StandardCharsets.UTF_8).length > 509 || id.indexOf('\u0000') >= 0) {
            return null;
        }
        return new VoiceCallAction(type, id, false, Collections.<String>emptyList());
    }

    public static VoiceCallAction createInvite(String callId, List<String> uids) {
        String id = callId == null ? "" : callId.trim();
        if (id.isEmpty() || id.getBytes(StandardCharsets.UTF_8).length > 509
                || id.indexOf('\u0000') >= 0 || uids == null || uids.isEmpty()) {
            return null;
        }
        List<String> filtered = new ArrayList<String>();
        Set<String> seen = new HashSet<String>();
        for (String uid : uids) {
            String value = uid == null ? "" : uid.trim();
            String key = value.toLowerCase(Locale.US);
            if (value.isEmpty() || value.indexOf('\u0000') >= 0
                    || value.getBytes(StandardCharsets.UTF_8).length > 19 || !seen.add(key)) {
                continue;
            }
            filtered.add(value);
            if (filtered.size() > 16) {
                return null;
            }
        }
        if (filtered.isEmpty()) {
            return null;
        }
        return new VoiceCallAction(ActionType.INVITE_PARTICIPANTS, id, false, filtered);
    }

    private static boolean isSimpleAction(ActionType type) {
        return type == ActionType.ANSWER || type == ActionType.DECLINE
                || type == ActionType.CANCEL || type == ActionType.MUTE
                || type == ActionType.UNMUTE || type == ActionType.MUTE_PTT_RECEIVE
                || type == ActionType.UNMUTE_PTT_RECEIVE || type == ActionType.LEAVE
                || type == ActionType.END_ALL || type == ActionType.SPEAKER_ON
                || type == ActionType.SPEAKER_OFF;
    }

    private static String decodeEscapes(String raw) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length();) {
            if (raw.charAt(i) == '%') {
                if (i + 2 >= raw.length()) {
                    return null;
                }
                int high = Character.digit(raw.charAt(i + 1), 16);
                int low = Character.digit(raw.charAt(i + 2), 16);
                if (high < 0 || low < 0) {
                    return null;
                }
                bytes.write((high << 4) | low);
                i += 3;
            } else {
                int codePoint = raw.codePointAt(i);
                byte[] encoded = new String(Character.toChars(codePoint))
                        .getBytes(StandardCharsets.UTF_8);
                bytes.write(encoded, 0, encoded.length);
                i += Character.charCount(codePoint);
            }
        }
        if (bytes.size() > 509) {
            return null;
        }
        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return decoder.decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    public static VoiceCallAction parse(String line) {
        if (line == null || !line.startsWith("uiAction,voiceCall,")) {
            return null;
        }
        int separator = line.indexOf(',', "uiAction,voiceCall,".length());
        if (separator < 0 || separator == line.length() - 1) {
            return null;
        }
        String actionName = line.substring("uiAction,voiceCall,".length(), separator);
        String payload = decodeEscapes(line.substring(separator + 1));
        if (payload == null || payload.isEmpty() || payload.getBytes(StandardCharsets.UTF_8).length > 509
                || payload.indexOf('\u0000') >= 0) {
            return null;
        }
        ActionType action = actionFromName(actionName);
        if (action == null) {
            return null;
        }
        if (action == ActionType.RINGING_PRESENTED) {
            Payload parsed = Payload.parse(payload, true);
            return parsed == null ? null : new VoiceCallAction(action, parsed.callId, parsed.soundStarted, Collections.<String>emptyList());
        }
        if (action == ActionType.INVITE_PARTICIPANTS) {
            Payload parsed = Payload.parse(payload, false);
            return parsed == null || parsed.uids.isEmpty() ? null
                    : new VoiceCallAction(action, parsed.callId, false, parsed.uids);
        }
        return new VoiceCallAction(action, payload, false, Collections.<String>emptyList());
    }

    private static ActionType actionFromName(String actionName) {
        if ("answer".equals(actionName)) {
            return ActionType.ANSWER;
        }
        if ("decline".equals(actionName)) {
            return ActionType.DECLINE;
        }
        if ("cancel".equals(actionName)) {
            return ActionType.CANCEL;
        }
        if ("ringingPresented".equals(actionName)) {
            return ActionType.RINGING_PRESENTED;
        }
        if ("start".equals(actionName)) {
            return ActionType.START;
        }
        if ("mute".equals(actionName)) {
            return ActionType.MUTE;
        }
        if ("unmute".equals(actionName)) {
            return ActionType.UNMUTE;
        }
        if ("mutePttReceive".equals(actionName)) {
            return ActionType.MUTE_PTT_RECEIVE;
        }
        if ("unmutePttReceive".equals(actionName)) {
            return ActionType.UNMUTE_PTT_RECEIVE;
        }
        if ("leave".equals(actionName)) {
            return ActionType.LEAVE;
        }
        if ("endAll".equals(actionName)) {
            return ActionType.END_ALL;
        }
        if ("inviteParticipants".equals(actionName)) {
            return ActionType.INVITE_PARTICIPANTS;
        }
        if ("speakerOn".equals(actionName)) {
            return ActionType.SPEAKER_ON;
        }
        if ("speakerOff".equals(actionName)) {
            return ActionType.SPEAKER_OFF;
        }
        return null;
    }

    public ActionType getAction() {
        return action;
    }

    public String getCallId() {
        return callId;
    }

    public String getRawCallId() {
        return callId;
    }

    public boolean isSoundStarted() {
        return soundStarted;
    }

    public List<String> getParticipants() {
        return participants;
    }

    private static final class Payload {
        private String callId;
        private boolean soundStarted;
        private List<String> uids = Collections.emptyList();

        private static Payload parse(String payload, boolean ringingPresented) {
            JsonScanner scanner = new JsonScanner(payload);
            Payload result = new Payload();
            Set<String> keys = new HashSet<String>();
            if (!scanner.consume('{')) {
                return null;
            }
            boolean first = true;
            while (!scanner.peek('}')) {
                if (!first && !scanner.consume(',')) {
                    return null;
                }
                first = false;
                String key = scanner.readString();
                if (key == null || !keys.add(key) || !scanner.consume(':')) {
                    return null;
                }
                if ("callId".equals(key)) {
                    result.callId = scanner.readString();
                } else if ("soundStarted".equals(key) && ringingPresented) {
                    Boolean value = scanner.readBoolean();
                    if (value == null) {
                        return null;
                    }
                    result.soundStarted = value;
                } else if ("uids".equals(key) && !ringingPresented) {
                    result.uids = scanner.readStringArray();
                    if (result.uids == null) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            if (!scanner.consume('}') || !scanner.atEnd() || result.callId == null || result.callId.isEmpty()) {
                return null;
            }
            if (ringingPresented) {
                return keys.size() == 2 && keys.contains("callId")
                        && keys.contains("soundStarted") ? result : null;
            }
            return keys.size() == 2 && keys.contains("callId") && keys.contains("uids") ? result : null;
        }
    }

    private static final class JsonScanner {
        private final String text;
        private int position;

        private JsonScanner(String text) {
            this.text = text;
        }

        private void skipWhitespace() {
            while (position < text.length()) {
                char value = text.charAt(position);
                if (value == ' ' || value == '\t' || value == '\r' || value == '\n') {
                    position++;
                } else {
                    break;
                }
            }
        }

        private boolean consume(char value) {
            skipWhitespace();
            if (position < text.length() && text.charAt(position) == value) {
                position++;
                return true;
            }
            return false;
        }

        private boolean peek(char value) {
            skipWhitespace();
            return position < text.length() && text.charAt(position) == value;
        }

        private String readString() {
            skipWhitespace();
            if (position >= text.length() || text.charAt(position++) != '"') {
                return null;
            }
            StringBuilder value = new StringBuilder();
            while (position < text.length()) {
                char current = text.charAt(position++);
                if (current == '"') {
                    return value.toString();
                }
                if (current < 0x20) {
                    return null;
                }
                if (current == '\\') {
                    if (position >= text.length()) {
                        return null;
                    }
                    current = text.charAt(position++);
                    switch (current) {
                        case '"':
                        case '\\':
                        case '/':
                            break;
                        case 'b':
                            current = '\b';
                            break;
                        case 'f':
                            current = '\f';
                            break;
                        case 'n':
                            current = '\n';
                            break;
                        case 'r':
                            current = '\r';
                            break;
                        case 't':
                            current = '\t';
                            break;
                        case 'u':
                            if (position + 4 > text.length()) {
                                return null;
                            }
                            int code = 0;
                            for (int i = 0; i < 4; ++i) {
                                int hex = Character.digit(text.charAt(position + i), 16);
                                if (hex < 0) {
                                    return null;
                                }
                                code = (code << 4) | hex;
                            }
                            position += 4;
                            if (code == 0) {
                                return null;
                            }
                            current = (char) code;
                            break;
                        default:
                            return null;
                    }
                }
                value.append(current);
            }
            return null;
        }

        private Boolean readBoolean() {
            skipWhitespace();
            if (text.startsWith("true", position)) {
                position += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", position)) {
                position += 5;
                return Boolean.FALSE;
            }
            return null;
        }

        private List<String> readStringArray() {
            if (!consume('[')) {
                return null;
            }
            List<String> values = new ArrayList<String>();
            boolean first = true;
            while (!peek(']')) {
                if (!first && !consume(',')) {
                    return null;
                }
                first = false;
                String value = readString();
                if (value == null || value.isEmpty() || values.size() >= 16) {
                    return null;
                }
                values.add(value);
            }
            return consume(']') ? values : null;
        }

        private boolean atEnd() {
            skipWhitespace();
            return position == text.length();
        }
    }
}
