/*
 * Carries a short text for a track, identified by a sequence number. It comes either as text
 * fields or as a packed binary block: one header word with the sequence, the text length and a
 * flag, then 4-byte text chunks. dispatch finds the matching track from the message's metadata and
 * sequence, stores the trimmed text as the track's comment, and queues the track. toBytes writes
 * the same header-word layout the byte constructor reads.
 */
package app.protocol.message;

import android.util.Log;

import app.fields.FieldParser;
import app.messages.TrackFile;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class TrackVideoMessage extends BaseMessage implements Message2
{
    private static final String CLASS_NAME = "c1";

    // Bytes consumed by the byte constructor: 4 plus 4 for each chunk read. getLength returns it,
    // and it stays 0 after the other constructors.
    private int size = 0;

    private int cursor = 0;

    private int sequence;

    private boolean flagged;

    private String text = "";

    private int specType;

    public void setSpecType(int specType) {
        this.specType = specType;
    }

    public TrackVideoMessage() {
        this.messageType = MessageProtocol.MsgType.MSG_TRACK_VIDEO;
        this.setEnabled(false);
    }

    public TrackVideoMessage(List<String> fields, int offset) {
        this.messageType = MessageProtocol.MsgType.MSG_TRACK_VIDEO;
        this.setEnabled(false);
        parseFields(fields, offset);
    }

    // Needs at least 4 bytes for the header word; a shorter array makes System.arraycopy throw.
    public TrackVideoMessage(byte[] data) {
        this.messageType = MessageProtocol.MsgType.MSG_TRACK_VIDEO;
        this.setEnabled(false);

        byte[] chunk = new byte[4];
        System.arraycopy(data, 0, chunk, 0, 4);
        // Header word: 16-bit sequence, 8-bit text length, 1-bit flag, and 7 bits that are not
        // read.
        int[] values = ByteCodec.decodeBits(chunk, new int[]{16, 8, 1, 7});
        setSequence(values[0]);
        // One 4-byte chunk per started group of five characters. A length of 12 gives 12/5 = 2,
        // plus 1 for the remainder, so 3 chunks and 12 bytes.
        int chunks = values[1] / 5;
        if (values[1] % 5 != 0) {
            chunks++;
        }
        // Caps the chunk count at the whole 4-byte words after the header, so a short array yields
        // fewer chunks instead of reading past its end. With 10 bytes, (10-4)/4 = 1 chunk.
        int available = Math.max(0, (data.length - 4) / 4);
        if (chunks > available) {
            chunks = available;
        }
        setFlagged((values[2] == 1 ? true : false));
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<chunks; i++) {
            System.arraycopy(data, 4+i*4, chunk, 0, 4);
            sb.append(ByteCodec.bytesToString(chunk));
        }
        setText(sb.toString().trim());
        // Counts only the chunks actually read: a 12-character text in a full array gives 4 + 3*4
        // = 16.
        size = 4 + chunks * 4;
    }

    // Does nothing for a null message or an empty metadata value. The syncing flag is set before
    // the add, so it stays true even when queueing throws.
    public static void dispatch(TrackVideoMessage message) {
        if (message == null) {
            return;
        }
        String timestamp = message.getMetadata().getValue();
        if (timestamp == null || timestamp.length() <= 0) {
            return;
        }
        TrackFile track = LifeRingApplication.getInstance().callActive()
                .findTrack(message.getMetadata(), message.getSequence());
        if (track != null) {
            track.getStatistics().setComment(message.getText() != null ? message.getText().trim() : "");
            LifeRingApplication.getInstance().syncing = true;
            try {
                LifeRingApplication.getInstance().getTrackQueue().add((Object) track);
            } catch (Exception e) {
                // queueing failures are ignored
            }
        }
    }

    @Override
    public int getLength() {
        return size;
    }

    @Override
    public String getSummary()
    {
        return new StringBuffer().
                append(context.describe()).
                append(":").
                append(sequence).
                append(":").
                append(text).toString();
    }

    @Override
    public String getDetail()
    {
        return new StringBuffer().
                append(super.getDetail()).
                append(getSequence()).
                append(getText()).
                toString();
    }

    @Override
    public byte[] toBytes() {
        byte[] result = new byte[0];
        int[] values = new int[4];
        String text = getText();

        values[0] = getSequence();
        // The text length goes into the 8-bit field the reader uses to count chunks.
        values[1] = text.length();
        values[2] = (isFlagged() ? 1 : 0);
        values[3] = 0;
        result = ByteCodec.concatBytes(result, ByteCodec.encodeBits(values, new int[]{16, 8, 1, 7}));
        // Cuts the text into five-character pieces, the last holding what remains. Twelve
        // characters give pieces starting at 0, 5 and 10, holding 5, 5 and 2 characters.
        for (int i=0; i<text.length(); i+=5) {
            if (i+5 < text.length()) {
                result = ByteCodec.concatBytes(result, ByteCodec.stringToBytes(text.substring(i, i+5)));
            } else {
                result = ByteCodec.concatBytes(result, ByteCodec.stringToBytes(text.substring(i)));
            }
        }
        return result;
    }


    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    @Override
    public void parseFields(FieldParser fields, int offset) {
        // A null list or an offset outside the list logs the error and keeps the earlier values.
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
        context = new MessageHeader(fields.getFields(), offset);
        // After the header come the sequence number and then the text.
        cursor = context.getOffset();
        setSequence(fields.fieldInt(cursor++));
        setText(fields.fieldString(cursor++));
    }
}
