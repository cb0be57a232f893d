/*
 * Describes one attached media track: an id, a media type, a file label, a duration, a timestamp
 * and a comment. It is read from text fields after a message header or from a packed byte layout,
 * and written back as a colon-joined summary or as bytes in that same layout. Labels are stored
 * with spaces unmasked and masked again in the summary, so the text form round-trips through
 * FieldParser.
 */
package app.protocol.message;

import android.util.Log;

import java.util.List;

import app.fields.FieldParser;
import app.messages.FilePath;
import com.lornevex.android.apps.lifering.AppConstants;

public class TrackMessage extends BaseMessage implements Message2 {

    private static final String CLASS_NAME = "a1";
    
    private int trackId;
    private AppConstants.MediaType mediaType;
    private FilePath label;
    private long duration = 0;
    private long timestamp;
    private String comment;
    
    private int offset = 0;
    private int length = 0;

    public TrackMessage() {
        super();
        messageType = MessageProtocol.MsgType.MSG_TRACK_ATTACHED;
        setEnabled (false);
    }


    
    /**
     *
     * @param fields
     * @param offset
     */
    public TrackMessage(List<String> fields, int offset){
        super();
        messageType = MessageProtocol.MsgType.MSG_TRACK_ATTACHED;
        setEnabled (false);
        parseFields (fields,  offset);
    }
    
    /**
     *
     * @param data  
     */
    public TrackMessage(byte[] data) {
        super();
        messageType = MessageProtocol.MsgType.MSG_TRACK_ATTACHED;
        setEnabled (false);
        
        byte[] temp = new byte[4];        
        System.arraycopy (data, 0,  temp,  0,  4);
        
        // The first word is split into a 16-bit track id, an 8-bit media index, a 6-bit comment
        // length in characters and 2 spare bits, so a comment of up to 63 characters can be
        // described.
        int[] iResult = ByteCodec.unpackBits (temp, new int[]{16, 8, 6, 2});
        // trackId 16, media 8, length 6, rfu 2        
        setTrackId (iResult[0]);
        setMediaTypeFromIndex (iResult[1]);
        int nameLength = iResult[2];
        
        System.arraycopy (data, 4,  temp,  0,  4);
        // Duration and timestamp take four bytes each, at offsets 4 and 8.
        setDuration(ByteCodec.bytesToLong(temp));    
        
        System.arraycopy (data, 8,  temp,  0,  4);
        setTimestamp(ByteCodec.bytesToLong(temp));

        // The label occupies a fixed AppConstants.heartbeatSeconds characters of two bytes each,
        // starting at offset 12, and is trimmed of its zero padding.
        byte[] labelBytes = new byte[AppConstants.heartbeatSeconds * 2];
        
        System.arraycopy (data, 12,  labelBytes,  0,  AppConstants.heartbeatSeconds * 2);
        
        setLabelText(new String(labelBytes, java.nio.charset.Charset.forName("UTF-16LE")).trim());          
        
        length = 12 + (AppConstants.heartbeatSeconds * 2);
        
        byte[] bComment = new byte[AppConstants.defaultCount * 2];
        // Only nameLength * 2 bytes are copied, and the rest of the buffer stays zero and is
        // trimmed away; for nameLength 5 the comment takes 10 bytes.
        System.arraycopy (data, length,  bComment,  0,  nameLength * 2);
        
        setComment(new String(bComment, java.nio.charset.Charset.forName("UTF-16LE")).trim());
        
        // Total consumed is 12 + 2 * heartbeatSeconds + 2 * nameLength bytes.
        length += (nameLength * 2);
                
    }
    
    @Override
    public int getLength() {
        // Stays 0 unless the message was built from bytes.
        return length;    
    }
      
    public void setMediaTypeFromCode (char code) {
        mediaType = AppConstants.mediaTypeFromCode(code);
    }
    
    public void setMediaTypeFromIndex (int index) {
        AppConstants.MediaType type;
        // Indexes 1 to 3 map to photo, audio and video; any other index, including the 4 that
        // getMediaCode writes for GENERAL, reads back as GENERAL.
        switch (index){
            case 1 : type = AppConstants.MediaType.PHOTO;
            break;
            case 2 : type = AppConstants.MediaType.AUDIO;
            break;
            case 3 : type = AppConstants.MediaType.VIDEO;
            break;
            default : type = AppConstants.MediaType.GENERAL;
        }
        // setMessageType stores this value in mediaType.
        setMessageType (type);
    }
    
    public void setMessageType(AppConstants.MediaType mediaType) {
        this.mediaType = mediaType;
    }
    
    /**
     *
     * @param fields
     * @param offset
     */
    @Override
    public void parseFields (List<String> fields, int offset) {
        parseFields (new FieldParser(fields, 
                "\n"), offset);
    }
    
    /**
     *
     * @param parse
     * @param offset
     */
    @Override
    public void parseFields (FieldParser parse, int offset) {
        this.offset = offset;
        if (parse != null &&  parse.getFields() != null 
                && offset >= 0 && offset < parse.getFields().size()) {
            // Fields after the header come in the order getSummary writes them: id, media code,
            // label, duration, timestamp, comment.
            context = new MessageHeader (parse, offset);
            this.offset = context.getOffset();
            
            setTrackId (parse.fieldInt (this.offset++));
            setMediaTypeFromCode (parse.fieldChar (this.offset++));
            setLabelText (parse.fieldString (this.offset++));
            setDuration (parse.fieldLong (this.offset++));
            setTimestamp (parse.fieldLong (this.offset++));
            setComment(parse.fieldString (this.offset++));
        }
        else {
            Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, offset));                        
        }
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }


    @Override
    public String getSummary() {
        StringBuffer b = new StringBuffer();
        
        b.append(context.describe());
        b.append(":");

        b.append(trackId);
        b.append(":");

        b.append(AppConstants.mediaTypeCode(mediaType));
        b.append(":");
        
        // Spaces in the file name are masked so the label stays one field; setLabelText unmasks
        // them on the way back in.
        b.append (label == null ? "" : FieldParser.maskSpaces(label.getFileName()));
        b.append(":");

        b.append(duration);
        b.append(":");
        
        b.append(timestamp);
        b.append(":");
        
        // The comment is written last and may be absent, which leaves a trailing colon.
        if (comment != null) {
            b.append(comment);        
        }

        return b.toString();
    }

    /** 
     * Unmasks spaces in the supplied label before storing it.
     * 
     * @param label 
     */
    public void setLabelText (String label) {    
        // Always replaces the label with a new FilePath built from the unmasked text.
        this.label = new FilePath (FieldParser.unmaskSpaces(label));
    }
    
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public void setComment(String comment) {
        this.comment = comment;
    }
    
    @Override
    public String getDetail() {
        StringBuffer b = new StringBuffer();        
        b.append(super.getDetail()); 
        b.append(label == null ? "" : label.getFileName());
        b.append(" ");
        b.append(duration);
        b.append(" ");

        return b.toString();     
    }

    @Override
    public byte[] toBytes() {      
        byte[] bytes = new byte[0];

        int[] widths;
        int[] values;
        byte[] placeholder;

        // Any exception, such as a null media type reaching the switch in getMediaCode, is
        // printed, and the bytes built so far are returned.
        try {
            widths = new int[]{16, 8, 6, 2};
            values = new int[4];

            values[0] = getTrackId();
            values[1] = getMediaCode();
            // Comment length is taken after trim, matching the comment bytes appended at the end.
            values[2] = getComment().trim().length();
            values[3] = 0;

            bytes = ByteCodec.concat(bytes, ByteCodec.packBits(values, widths));
            bytes = ByteCodec.concat(bytes, ByteCodec.longToBytes(getDuration()));
            bytes = ByteCodec.concat(bytes, ByteCodec.longToBytes(getTimestampValue()));

            String labelName = label == null ? "" : label.getFileName();

            labelName = labelName.trim();

            byte[] textBytes = labelName.getBytes(java.nio.charset.Charset.forName("UTF-16LE"));
            // Labels longer than the fixed field are cut to heartbeatSeconds * 2 bytes and shorter
            // ones are zero-padded, so the comment always starts at the offset the byte
            // constructor expects.
            if (textBytes.length > AppConstants.heartbeatSeconds * 2) {
                textBytes = java.util.Arrays.copyOf(textBytes, AppConstants.heartbeatSeconds * 2);
            }

            bytes = ByteCodec.concat(bytes, textBytes);

            placeholder = new byte[1];

            // pad the label with zero bytes up to its fixed size
            for (int index = textBytes.length; index < AppConstants.heartbeatSeconds * 2; index++) {
                placeholder[0] = 0;
                bytes = ByteCodec.concat(bytes, placeholder);
            }
            textBytes = getComment().trim().getBytes(java.nio.charset.Charset.forName("UTF-16LE"));

            bytes = ByteCodec.concat(bytes, textBytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bytes;
    }

    public AppConstants.MediaType getMediaType() {
        return mediaType;
    }

    public int getMediaCode() {
        int code;

        // Switching on a null mediaType throws NullPointerException.
        switch (mediaType) {
            case PHOTO:
                code = 1;
                break;
            case AUDIO:
                code = 2;
                break;
            case VIDEO:
                code = 3;
                break;
            case GENERAL:
                code = 4;
                break;
            default:
                code = 0;
                break;
        }
        return code;
    }

    public FilePath getLabel() {
        return label;
    }

    public long getDuration() {
        return duration;
    }

    public long getTimestampValue() {
        return timestamp;
    }

    public String getComment() {
        // Never returns null, so toBytes can trim the result directly.
        return comment == null ? "" : comment;
    }

    public int getTrackId() {
        return trackId;
    }


}
