/*
 * Builds and reads a list of groups, each with a phone key, two names, seven flags, a type and a
 * sequence. It has two encodings: colon-joined text after a message header, and a packed binary
 * layout of a 4-byte count word followed by one 60-byte record per group. The byte constructor and
 * toBytes use that same layout. addGroup2 and the byte parser keep groupCount in line with the
 * list, and the byte parser lowers the count when the buffer runs out. At most ten groups are
 * taken from text or added by hand.
 */
package app.protocol.message;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.fields.FieldParser;
import app.messages.GroupInfo;
import app.messages.UpperKey;
import com.lornevex.android.apps.lifering.AppConstants;

public class GroupMessage extends BaseMessage implements Message2 {

    private static final String TAG = AppConstants.appTag;
    private static final String CLASS_NAME = GroupMessage.class.getSimpleName();    
    /**
     * Declared number of groups; after a text parse it keeps the value read even when fewer groups
     * than that were stored.
     */
    private long groupCount;    
    
    private List<GroupInfo> groups;    
    private int length;
    private int offset;

    public GroupMessage() {
        super();
        
        offset = length = 0;
        groups = new ArrayList<>();
        messageType = MessageProtocol.MsgType.MSG_GROUP_REQUEST;
        setEnabled (false);
    }
    
    
    /**
    * 
    * @param bytes  
    */
    public GroupMessage(byte[] bytes) {
        super();
        offset = length = 0;
        groups = new ArrayList<>();
        messageType = MessageProtocol.MsgType.MSG_GROUP_REQUEST;
        setEnabled (false);
        
        byte[] word = new byte[4];
        byte[] identityBytes = new byte[20];
        byte[] alternateIdentityBytes = new byte[20];
        
        if (bytes == null || bytes.length < 4) {
            Log.e(TAG, String.format("%s - Parsing Error - byte buffer was null or too short", CLASS_NAME));
            return;
        }
        
        System.arraycopy(bytes, 0,  word,  0,  4);
        
        int[] iapartial = new int[]{8, 24};
        // Only the first 8 bits of the leading word are used, as the group count; the remaining 24
        // bits are ignored.
        int[] ia = ByteCodec.unpackBits(bytes, iapartial);
        
        setGroupCount (ia[0]);
        
        length = 4;
        
        for(int index = 0; index < (int)getGroupCount(); index++) {
            GroupInfo group = new GroupInfo();
            
            byte[] bkey = new byte[16];
            // Each record is 60 bytes: a 16-byte key, two 20-byte UTF-16LE names and a 4-byte flag
            // word, so group 2 starts at 4 + 2 * 60 = 124.
            length = 4 + index * 60;
            
            // For a 100-byte buffer that declares two groups, group 1 would need bytes 64 to 124,
            // so parsing stops with the count lowered to 1.
            if (length + 60 > bytes.length) {
                Log.e(TAG, String.format("%s - Parsing Error - byte buffer too short for group [%d]", CLASS_NAME, index));
                setGroupCount (groups.size());
                break;
            }
            
            System.arraycopy(bytes, length,  bkey,  0,  16);
            group.setPhone (new UpperKey (ByteCodec.decodeKey(bkey)));
            
            length += 16;
            System.arraycopy(bytes, length,  identityBytes,  0,  20);
            // trim drops the zero bytes that toBytes pads with, because they decode to characters
            // at or below a space.
            group.setIdentity (new String(identityBytes, java.nio.charset.Charset.forName("UTF-16LE")).trim());
            
            length += 20;
            
            System.arraycopy(bytes, length,  alternateIdentityBytes,  0,  20);
            group.setAlternateIdentity (new String(alternateIdentityBytes, java.nio.charset.Charset.forName("UTF-16LE")).trim());
            
            length += 20;
            
            System.arraycopy(bytes, length,  word,  0,  4);
            
            // seven one-bit flags, then type, an unused field and the sequence
            ia = ByteCodec.unpackBits(word, new int[] {1, 1, 1, 1, 1, 1, 1, 4, 5, 16});
            
            group.setFavorite(ia[0]);
            group.setPinned(ia[1]); 
            group.setMuted(ia[2]);            
            group.setHidden(ia[3]);            
            group.setArchived(ia[4]);
            group.setLocked(ia[5]);            
            group.setReadOnly(ia[6]);            
            group.setType((long) ia[7]);            
            group.setSequence (ia[9]);
            
            groups.add (group);       
        } 
        
        // Recomputed from the possibly lowered count, so a full two-group buffer reports 124 and
        // the truncated case above reports 64.
        length = 4 + (int) groupCount * 60;
    }
    
    @Override
    public int getLength() {
        // Reports the bytes consumed by the byte constructor; text parsing and the no-argument
        // constructor leave it at 0.
        return length;
    }
    
    /**
    * 
    * @param fields
    * @param offset 
    */
    @Override
    public void parseFields (List<String> fields, int offset) {
        parseFields (new FieldParser(fields, "\n"), offset);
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
            
            context = new MessageHeader (parse, offset);
            this.offset = context.getOffset();
            
            setGroupCount (parse.fieldLong (this.offset++));
            // the two fixed "1" fields getSummary writes after the count
            this.offset += 2;
            
            for (int index = 0; index < groupCount; index++) {
                // Caps the parsed list at ten groups, the same limit addGroup2 applies.
                if (index >= 10) {
                    Log.w (TAG, String.format("%s - setFields() Group List is full - Group [%s] was not added", 
                        CLASS_NAME, parse.fieldString(this.offset)));
                    break;
                }
                // A null field adds nothing and does not move the offset.
                if(parse.fieldString (this.offset) != null) {
                    // the group's fields as serialize writes them; the count was read above
                    GroupInfo group = new GroupInfo();
                    group.parseFields(parse, this.offset);
                    groups.add (group);
                    // Each group parses its own fields and reports where the next one starts.
                    this.offset = group.getOffset();
                }
            }
        }
        else {
            Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, offset));                        
        }
    }

    /**
     * Adds an admin group while fewer than ten are held.
     *
     * @param group
     */
    public void addGroup2(GroupInfo group) {
        if(group == null) {
            return;
        }
        
        if(groups == null){
            groups = new ArrayList<>();
        }
        // Groups that are not admin groups are ignored without a log entry.
        if(!group.isAdmin()) {
            return;
        }
        if(groups.size() < 10) {
            groups.add (group);
            // The count moves with the list, so the summary and the byte header match the entries.
            groupCount ++; 
        }
        else  {
            Log.w(TAG, String.format("%s - addGroup() Group List is full - Group [%s] was not added", CLASS_NAME, group.serialize()));
        }
    }
    
    protected void setGroupCount(long groupCount) {
        this.groupCount = groupCount;
    }
    
    @Override
    public String getSummary() { 
        StringBuffer b = new StringBuffer();
        // Writes header:count:1:1 followed by one serialized group per entry, so two groups give
        // five colon-separated parts after the header.
        b.append(context.describe());
        b.append(":");
        b.append(groupCount);
        b.append(":");
        
        b.append("1");
        b.append(":");
        b.append("1");
        
        if(groups != null) {
            Log.d (TAG, String.format("%s - asMessage() - group list size [%d]", CLASS_NAME, groups.size()));            
            for(int index = 0; index < groups.size(); index++) {                
                b.append(":");
                b.append(groups.get(index).serialize());
            }
        }
        else {
            Log.e (TAG, String.format("%s - asMessage() Group List is null", CLASS_NAME));
        }
        
        return b.toString();
    }
    
    @Override
    public String getDetail() {
        StringBuffer b = new StringBuffer();        
        b.append(super.getDetail()); 
        b.append(groupCount);
        b.append(" ");
        
        return b.toString();     
    }

    @Override
    public byte[] toBytes() {      
        byte[] bytes = new byte[0];
        
        byte[] placeholder = new byte[] {0};
        byte[] indicator;
        
        int[] flagWidths = new int[] {1, 1, 1, 1, 1, 1, 1, 4, 5, 16};
        
        int[] intSegments = new int[4];
        int[] segmentWidths = new int[4];

        // The count word packs the count into 8 bits, two fixed 4-bit values of 1 and an empty
        // 16-bit field; the reader uses only the count.
        intSegments[0] = (int) getGroupCount();
        intSegments[1] = 1;
        intSegments[2] = 1;

        segmentWidths[0] = 8;
        segmentWidths[1] = 4;
        segmentWidths[2] = 4;
        segmentWidths[3] = 16;

        byte[] countWord = ByteCodec.packBits(intSegments, segmentWidths);

        bytes = ByteCodec.concat(bytes, countWord);
                
        for(GroupInfo group : groups) {
            bytes = ByteCodec.concat(bytes, ByteCodec.encodeKey(group.getPhone()));
            
            String name =    group.getIdentity().getText().trim();
            
            // UTF-16LE takes two bytes per basic character, so the 20-byte field holds up to ten
            // characters and longer names are cut.
            byte[] nameBytes = name.getBytes(java.nio.charset.Charset.forName("UTF-16LE"));
            if (nameBytes.length > 20) {
                nameBytes = java.util.Arrays.copyOf(nameBytes, 20);
            }
            
            // Names are trimmed first, so "ABC" is written as 6 bytes followed by 14 zero bytes.
            bytes = ByteCodec.concat(bytes, nameBytes);
            
            // pad each name with zero bytes up to the 20-byte field the reader takes
            for(int index = nameBytes.length; index < 20; index++) {
                bytes = ByteCodec.concat(bytes, placeholder);
            }
            // A missing alternate name still writes 20 zero bytes, so every record stays 60 bytes
            // long.
            if(group.getAlternateIdentity() != null) {
                name =  group.getAlternateIdentity().getText().trim();
                
                nameBytes = name.getBytes(java.nio.charset.Charset.forName("UTF-16LE"));
                if (nameBytes.length > 20) {
                    nameBytes = java.util.Arrays.copyOf(nameBytes, 20);
                }
                
                bytes = ByteCodec.concat(bytes, nameBytes);                              
                
                for(int index = nameBytes.length; index < 20; index++) {
                    bytes = ByteCodec.concat(bytes, placeholder);
                }
            }
            else {
                for(int index = 0; index < 20; index++) {
                    bytes = ByteCodec.concat(bytes, placeholder);
                }
            }
            // Values follow the order and widths the byte constructor unpacks, with the unused
            // 5-bit field written as zero.
            intSegments = new int[] {
                group.getFavorite(),
                group.getPinned(),
                group.getMuted(),
                group.getHidden(),
                group.getArchived(),
                group.getLocked(),
                group.getReadOnly(),
                (int) group.getType(),
                0,
                (int) group.getSequence()                                   
            };

            indicator = ByteCodec.packBits(intSegments, flagWidths);
            bytes = ByteCodec.concat(bytes, indicator);
        }
        
        return bytes;
    }

    

    protected long getGroupCount() {
        return groupCount;
    }

}
