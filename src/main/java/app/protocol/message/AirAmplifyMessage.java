/*
 * Decodes an air-amplify message from one of two sources. The text source is a message header
 * followed by a session id and an extra field. The binary source is a fixed block of bit-packed
 * words, text chunks and two 102-byte text areas. The binary constructor fills the fields through
 * the setters. It then looks up the active track for the given binding and session id and, if a
 * track is found, binds this message to that track's statistics binding and its listener. The four
 * flag bits also serve as presence markers, read through the has methods. getLength reports 252
 * whichever constructor ran.
 */
package app.protocol.message;

import android.util.Log;

import app.fields.FieldParser;
import app.messages.ShortName;
import app.messages.ShortString;
import app.messages.TrackFile;
import app.messages.UpperKey;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AirAmplifyMessage extends BaseMessage implements Message2
{
    // Prefix put in front of the parse-error log lines.
    private static final String CLASS_NAME = "d";

    private int sessionId;

    private boolean levelPresent;

    private boolean active;

    private boolean visible;

    private boolean locked;

    // Wire length returned by getLength; each constructor sets it to 252 after decoding.
    private int capacity = 0;

    // Read position in the field list during parseFields; it starts just past the message header.
    private int cursor = 0;

    private int window;

    private String header;

    private String footer;

    private int level;

    private int count;

    private int rate;

    private int mode;

    private ShortString extraField;

    private ShortName textField;

    public AirAmplifyMessage() {
        this.messageType = MessageProtocol.MsgType.MSG_AIR_AMPLIFY;
        this.setEnabled(true);
        capacity = 252;
    }

    public AirAmplifyMessage(List<String> fields, int offset) {
        this.messageType = MessageProtocol.MsgType.MSG_AIR_AMPLIFY;
        this.setEnabled(true);
        parseFields(fields, offset);
        capacity = 252;
    }

    // Reads fixed offsets up to byte 250, so the array must hold at least 251 bytes; a shorter one
    // makes System.arraycopy throw IndexOutOfBoundsException before any track lookup happens.
    public AirAmplifyMessage(byte[] data, UpperKey binding) {
        this.messageType = MessageProtocol.MsgType.MSG_AIR_AMPLIFY;
        this.setEnabled(true);

        byte[] chunk = new byte[4];
        System.arraycopy(data, 0, chunk, 0, 4);
        // First word: 16-bit session id, 5-bit window, 7 bits not stored, then the level, count,
        // rate and mode presence flags in that order.
        int[] values = ByteCodec.decodeBits(chunk, new int[]{16, 5, 7, 1, 1, 1, 1});
        setSessionId(values[0]);
        setWindow(values[1]);
        setLevelPresent(ByteCodec.intToBoolean(values[3]));
        setActive(ByteCodec.intToBoolean(values[4]));
        setVisible(ByteCodec.intToBoolean(values[5]));
        setLocked(ByteCodec.intToBoolean(values[6]));
        System.arraycopy(data, 4, chunk, 0, 4);
        // Second word: 5-bit level, 12-bit count, 12-bit rate, 2-bit mode, and one bit that is not
        // read.
        values = ByteCodec.decodeBits(chunk, new int[]{5, 12, 12, 2, 1});
        setLevel(values[0]);
        setCount(values[1]);
        setRate(values[2]);
        setMode(values[3]);

        StringBuilder sb = new StringBuilder();
        // Bytes 8 to 31 hold six 4-byte text chunks, joined into the extra field with surrounding
        // spaces trimmed.
        for (int i=0; i<6; i++) {
            System.arraycopy(data, 8+i*4, chunk, 0, 4);
            sb.append(ByteCodec.bytesToString(chunk));
        }
        setExtraField(sb.toString().trim());
        sb = new StringBuilder();
        // Bytes 32 to 39 hold two chunks, and only the last space-separated word is kept: "AB CD
        // " keeps "CD" because split drops trailing empty strings. Blank text leaves textField
        // null.
        for (int i=0; i<2; i++) {
            System.arraycopy(data, 32+i*4, chunk, 0, 4);
            sb.append(ByteCodec.bytesToString(chunk));
        }
        if (sb.toString().trim().length()>0) {
            String[] parts = sb.toString().split(" ");
            if (parts.length > 0) {
                setTextField(parts[parts.length - 1]);
            }
        }
        // Bytes 40 to 141 and 142 to 243 become the header and footer text in the platform default
        // charset, untrimmed, so any padding bytes stay in the strings.
        byte[] bytes = new byte[102];
        System.arraycopy(data, 40, bytes, 0, 102);
        header = new String(bytes);
        bytes = new byte[102];
        System.arraycopy(data, 142, bytes, 0, 102);
        footer = new String(bytes);
        bytes = new byte[7];
        System.arraycopy(data, 244, bytes, 0, 7);
        char[] config = new String(bytes).toCharArray();
        capacity = 252;
        // Runs after every field is set, so bind and the listener receive the fully decoded
        // message; without a matching track nothing is bound.
        TrackFile track = LifeRingApplication.getInstance().callActive().findTrack(binding, this.getSessionId());
        if (track != null) {
            track.getStatistics().getBinding().bind(this);
            track.getStatistics().getBinding().getListener().bind(this, track.getStatistics().getBinding());
        }
    }

    @Override
    public int getLength() {
        return capacity;
    }

    // Joins the header description, session id and extra-field value with colons; it depends on
    // context having been set by parseFields and on extraField being non-null.
    @Override
    public String getSummary() {
        return new StringBuffer().
                append(context.describe()).
                append(":").
                append(sessionId).
                append(":").
                append(extraField.getValue()).toString();
    }

    @Override
    public String getDetail()
    {
        return new StringBuffer().
                append(super.getDetail()).
                toString();
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isLevelPresent() {
        return levelPresent;
    }

    public void setLevelPresent(boolean levelPresent) {
        this.levelPresent = levelPresent;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    // The four flag bits of the first word mark which of level, count, rate and mode the message carries.
    public boolean hasLevel() {
        return levelPresent;
    }

    public boolean hasCount() {
        return active;
    }

    public boolean hasRate() {
        return visible;
    }

    public boolean hasMode() {
        return locked;
    }

    @Override
    public void parseFields(List<String> fields, int offset) {
        // Wraps the raw list in a FieldParser, passing a newline as its separator argument, and
        // hands off to the parser overload.
        FieldParser parser = new FieldParser(fields,"\n");
        parseFields(parser, offset);
    }

    @Override
    public void parseFields(FieldParser fields, int offset) {
        // On a null list or an out-of-range offset, the error is logged and the message keeps its
        // earlier values, with cursor left at offset.
        cursor = offset;
        if (fields == null || fields.getFields() == null) {
            Log.e(BaseMessage.TAG, String.format(
                    "%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, offset));
            return;
        }
        if (offset < 0 || offset >= fields.getFields().size()) {
            Log.e(BaseMessage.TAG, String.format(
                    "%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, offset));
            return;
        }
        context = new MessageHeader(fields, offset);
        // Reading resumes where the header's own fields end: first the session id, then the extra
        // field.
        cursor = context.getOffset();
        setSessionId(fields.fieldInt(cursor++));
        setExtraField(fields.fieldString(cursor++));
    }

    public int getWindow() {
        return window;
    }

    public void setWindow(int window) {
        this.window = window;
    }

    public ShortName getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = new ShortName(textField);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    // Stores into extraField despite the parameter name; the header text read from bytes is left
    // as it is.
    public void setExtraField(String header) {
        this.extraField = new ShortString(header);
    }

    public String getHeaderText() {
        return header;
    }

    public String getFooter() {
        return footer;
    }
}
