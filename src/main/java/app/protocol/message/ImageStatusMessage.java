/*
 * Decodes image-server status, from text fields or from a 100-byte binary block, into a state
 * letter and a progress number. Both decode paths finish with updateStatus; parseFields reaches it
 * only when its input is valid. updateStatus rewrites a status string and a last-state value that
 * are static, so every instance shares them. clearStatus can later blank that string. toBytes
 * writes the binary layout back, with both text areas zero-filled.
 */
package app.protocol.message;

import app.fields.FieldParser;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ImageStatusMessage extends BaseMessage implements Message2
{
    // Static, so it holds the status text from whichever instance last updated it; read through
    // getStatusText.
    private static String statusText;

    private char imageState = 0;

    // Static copy of the most recent state from any instance; clearStatus checks it.
    private static char lastImageState = 0;

    // Byte position while decoding. After the byte constructor it is 96 + 4 = 100, the value
    // getLength returns.
    private int offset = 0;

    private int cursor = 0;

    private int progress;

    public ImageStatusMessage(List<String> fields, int offset) {
        this.messageType = MessageProtocol.MsgType.MSG_IMAGE_STATUS;
        this.setEnabled(false);
        parseFields(fields, offset);
    }

    public ImageStatusMessage(byte[] data) {
        this.messageType = MessageProtocol.MsgType.MSG_IMAGE_STATUS;
        this.setEnabled(false);
        byte[] chunk = new byte[4];

        StringBuffer sb = new StringBuffer();
        // Two 48-byte text blocks, each twelve 4-byte chunks, are read and stepped over; their
        // text is not stored.
        for (int i=0; i<12; i++) {
            System.arraycopy(data, offset, chunk, 0, 4);
            sb.append(ByteCodec.bytesToString(chunk));
            offset += 4;
        }
        sb.toString().trim();

        sb = new StringBuffer();
        for (int i=0; i<12; i++) {
            System.arraycopy(data, offset, chunk, 0, 4);
            sb.append(ByteCodec.bytesToString(chunk));
            offset += 4;
        }
        sb.toString().trim();

        System.arraycopy(data, offset, chunk, 0, 4);

        // State word: 4-bit state code, three 9-bit progress parts, and one bit that is not read.
        int[] values = ByteCodec.decodeBits(chunk, new int[]{4, 9, 9, 9, 1});
        int state = values[0];
        int p1 = values[1];
        int p2 = values[2];
        int p3 = values[3];

        // Progress packs the parts as two-digit groups. Parts 3, 12 and 7 give 3*10000 + 12*100 +
        // 7 = 31207, which the 'Q' status later splits back into 3/12/7.
        setProgress((p1 * 10000) + (p2 * 100) + p3);
        setImageCode(state);
        offset += 4;
        updateStatus();
    }

    public static String getStatusText() {
        return statusText;
    }

    @Override
    public int getLength() {
        return offset;
    }

    @Override
    public String getDetail()
    {
        return new StringBuffer().
                append(super.getDetail()).
                append(imageState).
                toString();
    }

    @Override
    public void parseFields(FieldParser fields, int offset) {
        // Invalid input returns without logging and without touching the shared status.
        cursor = offset;
        if (fields == null || fields.getFields() == null) {
            return;
        }
        if (offset < 0 || offset >= fields.getFields().size()) {
            return;
        }
        context = new MessageHeader(fields.getFields(), offset);
        cursor = context.getOffset();
        // After the header, the fields come in this order: header text, progress, footer text,
        // state character.
        setHeader(fields.fieldString(cursor++));
        setProgress(fields.fieldInt(cursor++));
        setFooter(fields.fieldString(cursor++));
        setImageState(fields.fieldChar(cursor++));
        updateStatus();
    }

    /** Header, progress, footer and state, in the order parseFields reads them. */
    @Override
    public String getSummary() {
        return new StringBuffer().append(context.describe()).append("::").append(progress).append("::").append(imageState).toString();
    }

    /**
     * The layout the byte constructor reads: empty 48-byte header and footer texts, then the state
     * code (the inverse of setImageCode) and the progress in three parts of two digits.
     */
    @Override
    public byte[] toBytes() {
        int[] values = {"IXFQ".indexOf(imageState) + 1, progress / 10000, progress / 100 % 100, progress % 100, 0};
        return ByteCodec.concat(new byte[96], ByteCodec.packBits(values, new int[]{4, 9, 9, 9, 1}));
    }

    // Codes 1 to 4 map to I, X, F and Q. Any other code sets state 0, which leads updateStatus to
    // a null status text.
    public void setImageCode(int code) {
        switch (code) {
            case 1:
                setImageState('I');
                break;
            case 2:
                setImageState('X');
                break;
            case 3:
                setImageState('F');
                break;
            case 4:
                setImageState('Q');
                break;
            default:
                setImageState((char)0);
                break;
        }
    }

    public void setHeader(String header) {

    }

    public void setFooter(String footer) {

    }

    // Builds the shared text from the state. 'Q' prints progress as three two-digit groups, 'I'
    // prints the whole number, 'X' and 'F' use fixed texts, and any other state sets it to null.
    private void updateStatus() {
        switch(imageState) {
            case 'Q':
                statusText = new StringBuilder().append("Map Que ").
                        append((progress / 10000 % 100)).
                        append("/").
                        append((progress / 100 % 100)).
                        append("/").
                        append((progress % 100)).toString();
                break;
            case 'I':
                statusText = new StringBuilder().append("IMAGE PROGRESS ").
                        append(progress).toString();
                break;
            case 'X':
                statusText = "NO IMAGE SERVER";
                break;
            case 'F':
                statusText = "FAILED IMAGE REQ";
                break;
            default:
                statusText = null;
                break;

        }
    }

    // Also updates the shared last-state copy, so clearStatus acts on whichever instance set a
    // state most recently.
    public void setImageState(char state) {
        imageState = state;
        lastImageState = state;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    // Blanks the status only when the latest state was 'Q'; after any other state the text is
    // kept.
    public static void clearStatus() {
        if (lastImageState == 'Q') {
            statusText = "";
        }
    }
}
