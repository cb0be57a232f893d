/*
 * Text message that can be read from newline-separated fields or from a packed byte array, and
 * written back to bytes by toBytes. The byte form starts with two 32-bit bit-packed words: flag,
 * mode, position mode, text length and count in the first, and encoding and the timestamp slot in
 * the second. The text follows in one of three encodings: 'C' as ByteCodec words, 'N' as
 * platform-charset bytes, 'E' as UTF-16LE. The int setters turn wire codes into letters, and
 * getFlagValue, getModeCode and getPositionCode turn them back, so both directions must change
 * together.
 */
package app.protocol.message;

import app.fields.FieldParser;
import app.messages.TruncatedText;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.Logger2;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Text message carrying flag, mode, position mode, count, encoding and text fields.  It can be parsed from a field list
 * or from its packed binary form, and encoded back to that binary form.
 */
public class TextMessage extends BaseMessage implements Message2
{
    private static final String CLASS_NAME = TextMessage.class.getSimpleName();
    private static final String TAG = AppConstants.appTag;

    /**
     * Only setState changes this; none of the parse paths or toBytes reads it.
     */
    private char state = ' ';
    private char flag;
    private char mode;
    /**
     * Carried in the 16-bit field of the first header word.
     */
    private int count;
    private char positionMode;
    private char encoding;
    /**
     * Carried in the 19-bit slot of the second header word.
     */
    private long timestamp;
    private String label = "";
    private TruncatedText text;
    private String extra = "";

    /**
     * Bytes consumed by the byte constructor (8 header bytes plus the text), returned by
     * getLength; stays 0 for the other constructors.
     */
    private int offset = 0;
    /**
     * Field cursor for the field-list parse, advanced once per field read.
     */
    private int index = 0;

    public TextMessage()
    {
        this.messageType = MessageProtocol.MsgType.MSG_TEXT_MESSAGE;
        this.setEnabled(true);
        // Needs the application instance and its settings to be available. It gives a new outgoing
        // message a header that carries the own address.
        this.setMetadata(LifeRingApplication.getInstance().getSettings().getOwnAddress());
    }

    public TextMessage(List<String> fields, int offset)
    {
        this.messageType = MessageProtocol.MsgType.MSG_TEXT_MESSAGE;
        this.setEnabled(true);
        // the own address only until the parsed header names the unit that sent it
        this.setMetadata(LifeRingApplication.getInstance().getSettings().getOwnAddress());
        parseFields(fields, offset);
    }

    public TextMessage(byte fields[])
    {
        this.messageType = MessageProtocol.MsgType.MSG_TEXT_MESSAGE;
        this.setEnabled(true);

        byte header[] = new byte[4];

        // fields needs at least 8 bytes for the two header words.
        System.arraycopy(fields, 0, header, 0, header.length);

        // bit widths of flag, mode, position mode, text length, unused, count
        int fieldOffsets[] = { 1, 2, 2, 10, 1, 16 };

        // The widths add up to 32 bits (1+2+2+10+1+16), so the text length is at most 1023, and
        // the unused fifth value is skipped below.
        int values[] = ByteCodec.unpackBits(header, fieldOffsets);

        this.setFlag(values[0]);
        this.setMode(values[1]);
        this.setPositionMode(values[2]);

        // Its unit depends on the encoding: characters for 'C' and 'E', bytes for 'N'.
        int byteCount = values[3];

        this.setCount(values[5]);

        // bit widths of encoding, unused, timestamp
        int fieldOffsets2[] = { 2, 11, 19 };

        System.arraycopy(fields, 4, header, 0, header.length);

        // The widths 2+11+19 also fill 32 bits; the header array is reused to hold the second
        // word.
        values = ByteCodec.unpackBits(header, fieldOffsets2);

        // Code 3 matches no case in setEncoding, so encoding keeps its default and none of the
        // branches below runs, leaving text null and getLength 0.
        this.setEncoding(values[0]);
        this.setTimestamp(values[2]);
        String textFields = "";
        int digestLen = 0;
        if (this.encoding == 'C')
        {
            // five characters are packed into each 4-byte word
            digestLen = byteCount / 5 + (byteCount % 5 == 0 ? 0 : 1);
            // Limited to the whole words present after the 8-byte header; a 20-byte array allows
            // (20-8)/4 = 3.
            digestLen = Math.min(digestLen, Math.max(0, (fields.length - 8) / 4));
            StringBuffer buffer = new StringBuffer();
            for (int index = 0; index < digestLen; index++)
            {
                System.arraycopy(fields, 8 + index * 4, header, 0, header.length);
                buffer.append(ByteCodec.decodeWord(header));
            }
            this.setText(buffer.toString());
            this.offset = 8 + digestLen * 4;
        }
        else if (this.encoding == 'N')
        {
            digestLen = AppConstants.panelWidth;
            // The buffer is panelWidth*4 bytes, and byteCount is cut to that size and to the bytes
            // present. The unfilled zero tail decodes to U+0000 characters, which trim removes.
            header = new byte[digestLen * 4];
            byteCount = Math.min(byteCount, Math.min(header.length, Math.max(0, fields.length - 8)));
            System.arraycopy(fields, 8, header, 0, byteCount);
            textFields = new String(header);
            this.setText(textFields.trim());
            this.offset = 8 + byteCount;

        }
        else if (this.encoding == 'E')
        {
            digestLen = AppConstants.panelWidth;
            header = new byte[digestLen * 4];
            // The length field counts characters and UTF-16LE uses 2 bytes each, so 5 characters
            // read 10 bytes.
            byteCount *= 2;
            byteCount = Math.min(byteCount, Math.min(header.length, Math.max(0, fields.length - 8)));
            System.arraycopy(fields, 8, header, 0, byteCount);
            textFields = new String(header, Charset.forName("UTF-16LE"));
            this.setText(textFields.trim());
            this.offset = 8 + byteCount;
        }
    }

    public char getState()
    {
        return state;
    }

    public int getCount()
    {
        return count;
    }

    public char getFlag()
    {
        return flag;
    }

    public int getFlagValue()
    {
        // Only 'T' gives 1; setFlag stores just 'T' or 'F'.
        if(getFlag() == 'T') return 1;
        return 0;
    }

    @Override
    public int getLength()
    {
        return offset;
    }

    public void setMode(int code)
    {
        // Inverse of getModeCode: 1 is 'C', 2 is 'S', anything else 'U'.
        switch (code)
        {
        case 1:
            this.setMode((char) 'C');
            break;

        case 2:
            this.setMode((char) 'S');
            break;

        case 0:
        default:
            this.setMode((char) 'U');
            break;
        }
    }

    @Override
    public void parseFields(List<String> fields, int offset)
    {
        FieldParser parser = new FieldParser(fields, "\n");
        parseFields(parser, offset);
    }

    @Override
    public void parseFields(FieldParser fields, int offset)
    {
        // Set to offset first so the cursor has a value even when the parse is rejected.
        this.index = offset;
        if (fields != null && fields.getFields() != null && offset >= 0 && offset < fields.getFields().size())
        {
            this.context = new MessageHeader(fields, offset);
            this.index = this.context.getOffset();

            // Six fields follow the header in this order, and each read advances the cursor.
            this.setFlag(fields.fieldChar(this.index++));
            this.setMode(fields.fieldChar(this.index++));
            this.setPositionMode(fields.fieldChar(this.index++));
            this.setCount(fields.fieldInt(this.index++));
            this.setEncoding(fields.fieldChar(this.index++));
            this.setText(fields.fieldString(this.index++));
        }
        else
        {
            Logger2.error(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid",	CLASS_NAME, offset));
        }
    }

    public void setPositionMode(int code)
    {
        switch (code)
        {
        case 1:
            this.setPositionMode((char) 'I');
            break;

        case 2:
            this.setPositionMode((char) 'P');
            break;

        case 3:
            this.setPositionMode((char) 'F');
            break;

        case 0:
            this.setPositionMode((char) 'R');
            break;

        // The 2-bit wire field only yields 0 to 3, so other codes come from other callers and
        // leave positionMode unchanged.
        default:
            break;
        }
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setFlag(boolean flag)
    {
        this.flag = flag ? 'T' : 'F';
    }

    @Override
    public String getSummary()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.context.describe());
        buffer.append(":");
        buffer.append(this.flag);
        buffer.append(":");
        buffer.append(this.mode);
        buffer.append(":");
        buffer.append(this.positionMode);
        buffer.append(":");
        buffer.append(this.count);
        buffer.append(":");
        buffer.append("N");
        buffer.append(":");
        buffer.append(this.text.getDecodedText());
        return buffer.toString();
    }

    public void setState(char state)
    {
        this.state = state;
    }

    public void setEncoding(int code)
    {
        switch (code)
        {
        case 1:
            this.encoding = 'N';
            break;

        case 2:
            this.encoding = 'E';
            break;

        case 0:
            this.encoding = 'C';
            break;
        }
    }

    public void setText(String text)
    {
        // Replaces any earlier text; the limit passed is 800 when long text is enabled in the
        // application config, else 100.
        this.text = new TruncatedText(text, LifeRingApplication.getInstance().getConfig().isLongTextEnabled() ? 800 : 100);
    }

    public void setEncoding(char encoding)
    {
        this.encoding = encoding;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setFlag(char flag)
    {
        // Case-insensitive: 't', 'T', 'y' and 'Y' give 'T', and every other character gives 'F'.
        if (Character.toUpperCase(flag) == 'T' || Character.toUpperCase(flag)  == 'Y')
        {
            this.flag = 'T';
        }
        else
        {
            this.flag = 'F';
        }
    }

    /**
     * Wire form: 1 gives 'T', any other value gives 'F'.
     */
    public void setFlag(int code)
    {
        if (code == 1)
        {
            this.setFlag(true);
        }
        else
        {
            this.setFlag(false);
        }
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    @Override
    public String getDetail()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.getDetail());
        buffer.append(this.flag + " ");
        buffer.append(this.mode + " ");
        buffer.append(this.positionMode + " ");
        // Empty when no text has been set.
        buffer.append(this.text == null ? "" : this.text.getText());
        return buffer.toString();
    }

    @Override
    public byte[] toBytes()
    {
        byte fields[] = new byte[0];
        // Same widths as the byte constructor's first word; the two must change together.
        int fieldOffsets[] = { 1, 2, 2, 10, 1, 16 };

        int values[] = { 0, 0, 0, 0, 0, 0 };

        values[0] = this.getFlagValue();
        values[1] = this.getModeCode();
        values[2] = this.getPositionCode();
        // The encoding comes from the application's current encoding mode, not from this message's
        // encoding field. Example: " Hi " gives 2 for mode 1 (trimmed bytes), 2 for mode 2
        // (trimmed characters) and 4 for mode 0 (untrimmed length).
        int encodingMode = LifeRingApplication.getInstance().getEncodingMode().ordinal();
        values[3] = encodingMode == 1 ? this.getText().getText().trim().getBytes().length
                : encodingMode == 2 ? this.getText().getText().trim().length() : this.getText().getText().length();
        values[5] = this.getCount();

        byte header[] = ByteCodec.packBits(values, fieldOffsets);
        fields = ByteCodec.concat(fields, header);

        int fieldOffsets2[] = { 2, 11, 19 };
        values = new int[] { 0, 0, 0 };
        values[0] = LifeRingApplication.getInstance().getEncodingMode().ordinal();
        // A zero timestamp leaves the 19-bit slot at 0; otherwise the long is cast to int before
        // packing.
        if(this.getTimestampValue() != 0)
        {
            values[2] = (int) this.getTimestampValue();
        }

        header = ByteCodec.packBits(values, fieldOffsets2);
        fields = ByteCodec.concat(fields, header);

        // Mode 0 sends 5-character chunks with the last one shorter; 12 characters go as chunks of
        // 5, 5 and 2.
        if (values[0] == 0)
        {
            int step = 5;
            int start = 0;
            int end = 0;

            String text = this.getText().getText();
            while (start < text.length())
            {
                end = start + step;
                if (end < text.length())
                {
                    byte word[] = ByteCodec.encodeWord(text.substring(start, end));
                    fields = ByteCodec.concat(fields, word);
                }
                else
                {
                    byte word[] = ByteCodec.encodeWord(text.substring(start));
                    fields = ByteCodec.concat(fields, word);
                }

                start += step;
            }
        }
        else if (values[0] == 1)
        {
            // Uses the platform default charset, the same one the 'N' branch of the byte
            // constructor decodes with.
            byte word[] = this.getText().getText().trim().getBytes();
            fields = ByteCodec.concat(fields, word);
        }
        else if (values[0] == 2)
        {
            // UTF-16LE, matching the 'E' branch, which doubles the character count to get the byte
            // count.
            byte word[] = this.getText().getText().trim().getBytes(Charset.forName("UTF-16LE"));
            fields = ByteCodec.concat(fields, word);
        }

        return fields;
    }

    public char getMode()
    {
        return mode;
    }

    public int getModeCode()
    {
        switch (this.getMode())
        {
        case 'C':
            return 1;

        case 'S':
            return 2;

        case 'U':
        default:
            return 0;
        }
    }

    public long getTimestampValue()
    {
        return timestamp;
    }

    // The mailbox's names: the timestamp slot holds the group index (0 for none), the sender
    // key and sender info are the header's address and the header itself.
    public long getGroupIndex()
    {
        return timestamp;
    }

    public char getEncoding()
    {
        return encoding;
    }

    public app.messages.UpperKey getLabelKey()
    {
        return getMetadata();
    }

    public MessageHeader getSenderInfo()
    {
        // Creates an empty header on the first call, so this never returns null, unlike getHeader.
        if (this.context == null)
        {
            this.context = new MessageHeader();
        }
        return this.context;
    }

    public TruncatedText getText()
    {
        return text;
    }

    public String getLabel()
    {
        return label;
    }

    public String getExtra()
    {
        return extra;
    }

    public char getPositionMode()
    {
        return positionMode;
    }

    public int getPositionCode()
    {
        // Inverse of setPositionMode(int): 'F' is 3, 'I' is 1, 'P' is 2, and 'R' or anything else
        // is 0.
        switch (this.getPositionMode())
        {
        case 'F':
            return 3;

        case 'I':
            return 1;

        case 'P':
            return 2;

        case 'R':
        default:
            return 0;
        }
    }

    public void setPositionMode(char mode)
    {
        // Anything but 'P', 'F' or 'I' becomes 'R'.
        switch (mode)
        {
        case 'P':
            this.positionMode = 'P';
            break;

        case 'F':
            this.positionMode = 'F';
            break;

        case 'I':
            this.positionMode = 'I';
            break;

        default:
            this.positionMode = 'R';
            break;
        }
    }

    public void setMode(char mode)
    {
        // Anything but 'C' or 'S' becomes 'U', which getModeCode sends as 0.
        switch (mode)
        {
        case 'C':
            this.mode = 'C';
            break;

        case 'S':
            this.mode = 'S';
            break;

        default:
            this.mode = 'U';
            break;
        }
    }
}
