/*
 * Holds an attachment request made of a sequence number, a media type, a file path, a duration and
 * a file size. It converts that request between three forms: a list of text fields, a fixed
 * 60-byte binary record and a colon-separated summary. The list constructor and parseFields read
 * the fields in the same order that getSummary writes them. Spaces in the file name are masked on
 * output and unmasked on input. The byte constructor and toBytes share one layout: a 4-byte word
 * holding a 16-bit sequence and an 8-bit type code, then twelve 4-byte name blocks, then the
 * duration at byte 52 and the file size at byte 56.
 */
package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import app.fields.FieldParser;
import app.messages.FilePath;

import java.util.List;

/***
 * AttachmentMessage
 */
public class AttachmentMessage extends BaseMessage implements Message2 {

    private static final String TAG = AppConstants.appTag;
    private static final String CLASS_NAME = TrackMessage.class.getSimpleName();

     private int       sequence;
     private AppConstants.MediaType             attachmentType;
     private FilePath  text;         //text field - file path
     private long      duration   = 0;        //numeric field - duration
     private long      fileSize;        //numeric field - file size
    private int       timeout = 0;
    private int       cursor = 0;
    /**
     * Every constructor marks the message disabled and sets timeout to 60, which is the value
     * getLength reports. Here the type and path stay unset until a setter or parser fills them.
     */
    public AttachmentMessage() {
         messageType = MessageProtocol.MsgType.MSG_ATTACHED_REQUEST;
         this.setEnabled(false);
         this.timeout = 60;
     }

     public AttachmentMessage(List<String> fieldList, int offset) {
         messageType = MessageProtocol.MsgType.MSG_ATTACHED_REQUEST;
         this.setEnabled(false);
         // Parsing runs before timeout is assigned, so timeout is still 60 when parseFields
         // returns early on bad input.
         this.parseFields(fieldList, offset);
         this.timeout = 60;
     }

     /**
      * @param messageBytes byte[]
      */
     public AttachmentMessage(byte[] messageBytes) {
         messageType = MessageProtocol.MsgType.MSG_ATTACHED_REQUEST;
         this.setEnabled(false);

         byte[] byteData = new byte[4];
         // The input must hold at least 60 bytes: 4 for the header, 48 for the name, 4 for the
         // duration and 4 for the size. On a shorter array System.arraycopy throws
         // ArrayIndexOutOfBoundsException.
         System.arraycopy(messageBytes, 0, byteData, 0, 4);
         int[] fieldBits = new int[] {16,8,8};
         int[] fieldData = ByteCodec.unpackFields(byteData, fieldBits);
         this.setSequence(fieldData[0]); //16 bits
         this.setAttachmentTypeCode(fieldData[1]); //8 bits
         //last 8 bits unused

         //file name: 12 blocks of 4 bytes
         StringBuffer localString = new StringBuffer();
         int i = 0;
         // Reads bytes 4 to 51 as twelve text blocks and joins them. setText then trims the joined
         // name, which drops any leading or trailing whitespace the blocks decode to.
         for (i = 0; i < 12; i++) {
             System.arraycopy(messageBytes, 4+(i*4), byteData, 0, 4);
             localString.append(ByteCodec.readText(byteData));
         }
         this.setText(localString.toString());

         // After the loop i is 12, so these offsets come to 52 for the duration and 56 for the
         // file size.
         System.arraycopy(messageBytes, 4+(i*4), byteData, 0, 4);
         this.setDuration(ByteCodec.readLong(byteData));
         System.arraycopy(messageBytes, 8+(i*4), byteData, 0, 4);
         this.setFileSize(ByteCodec.readLong(byteData));

         this.timeout = 60;
     }

    @Override
    public int getLength() {
        return this.timeout;
    }

    /**
    * @param attachmentType char
    */
    public void setAttachmentTypeChar(char attachmentType) { this.attachmentType = AppConstants.mediaTypeFromCode(attachmentType); }
     /**
      * Maps wire codes 1, 2 and 3 to PHOTO, AUDIO and VIDEO, and any other value, 0 included, to
      * GENERAL. getAttachmentTypeCode maps back the other way and gives 4 for GENERAL.
      */
     public void setAttachmentTypeCode(int attachmentType) {
         switch (attachmentType) {
             case 1:
                 setMessageType(AppConstants.MediaType.PHOTO);
                 break;
             case 2:
                 setMessageType(AppConstants.MediaType.AUDIO);
                 break;
             case 3:
                 setMessageType(AppConstants.MediaType.VIDEO);
                 break;
             default:
                 setMessageType(AppConstants.MediaType.GENERAL);
                 break;
         }
     }
     public void setMessageType(AppConstants.MediaType attachmentType) { this.attachmentType = attachmentType; }
    @Override
    public void parseFields(List<String> fieldList, int offset) {
        FieldParser fieldParser = new FieldParser(fieldList, "\n");
        parseFields(fieldParser, offset);
    }
    @Override
    public void parseFields(FieldParser fieldParser, int offset) {
         cursor = offset;
         // On a null parser, a null field list or an offset outside the list, it logs and returns
         // and leaves every field as it was.
         if (fieldParser == null || fieldParser.getFields() == null || offset < 0 || offset >= fieldParser.getFields().size()) {
            Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, offset));
            return;
        }
        /*** Parsing */
        this.context = new MessageHeader( fieldParser, offset );
        // The header parser reports where its own fields end. The five attachment fields follow in
        // the order sequence, type character, path, duration, size, which is the same order
        // getSummary writes them.
        cursor = context.getOffset();

        this.setSequence(fieldParser.fieldInt(cursor++));
        this.setAttachmentTypeChar(fieldParser.fieldChar(cursor++));
        this.setText(fieldParser.fieldString(cursor++));
        this.setDuration(fieldParser.fieldLong(cursor++));
        this.setFileSize(fieldParser.fieldLong(cursor++));
    }
    public void setSequence(int sequence) { this.sequence = sequence; }
    public void setDuration(long duration) { this.duration = duration; }
    @Override
    public String getSummary() {
        return new StringBuffer()
                .append((context == null ? "" : context.describe()))
             .append(":").append(this.sequence)
             .append(":").append(AppConstants.mediaTypeCode(this.attachmentType))
             .append(":").append((text == null ? "" : FieldParser.maskSpaces(text.getFileName())))
             .append(":").append(this.duration)
             .append(":").append(this.fileSize)
             .toString();
    }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    /**
     * Trims the text, restores any spaces that getSummary masked, and wraps the result as a
     * FilePath. A null argument throws NullPointerException from trim.
     */
    public void setText(String text) { this.text = new FilePath(FieldParser.unmaskSpaces(text.trim())); }
    @Override
    public String getDetail() {
        return new StringBuffer()
                .append(super.getDetail())
                .append((text == null ? "" : text.getFileName()))
                .append(" ")
                .append(duration)
                .append(" ")
                .toString();
     }
    @Override
    public byte[] toBytes() {
        byte[] combined = new byte[0];

        //sequence and type header
        byte[] initBytes = ByteCodec.packFields(new int[] {this.getSequence(),this.getAttachmentTypeCode(),0}, new int[] {16,8,8});
        combined = ByteCodec.concat(combined, initBytes);

        //file name, packed 5 characters at a time
        String localString = this.text.getFileName();
        // Cuts the name into pieces of up to five characters, one packText block each. A
        // 12-character name gives the pieces 0–4, 5–9 and 10–11, so three blocks, and 16 bytes
        // together with the header.
        for (int i = 0; i < localString.length(); i+=5) {
            if ((i+5) < localString.length())
                initBytes = ByteCodec.packText(localString.substring(i, i + 5));
            else
                initBytes = ByteCodec.packText(localString.substring(i));
            combined = ByteCodec.concat(combined, initBytes);
        }
        //pad with empty text blocks up to 52 bytes
        for (int length = combined.length; length < 52; length += 4) {
            combined = ByteCodec.concat(combined, ByteCodec.packText(""));
        }

        //durations field
        initBytes = ByteCodec.packLong(this.getDuration());
        combined = ByteCodec.concat(combined, initBytes);

        //file_size field
        initBytes = ByteCodec.packLong(this.getFileSize());
        combined = ByteCodec.concat(combined, initBytes);

        return combined;
    }

    /*Setters and Getters*/
     public int getSequence() { return sequence; }
     public AppConstants.MediaType getAttachmentType() { return attachmentType; }
     public char getAttachmentTypeChar() { return AppConstants.mediaTypeCode(attachmentType); }
     /**
      * attachmentType must be set before this runs, because switching on a null enum throws
      * NullPointerException.
      */
     public int getAttachmentTypeCode() {
         int data = 0;
         switch (attachmentType) {
             case PHOTO: {
                 data = 1;
                 break;
             }
             case AUDIO: {
                 data = 2;
                 break;
             }
             case VIDEO: {
                 data = 3;
                 break;
             }
             case GENERAL: {
                 data = 4;
                 break;
             }
         }
         return data;
     }
     public long getDuration() { return duration; }
     public long getFileSize() { return fileSize; }
     public long getEncodedSize() { return FieldParser.secondsToMillis(fileSize); }

}
