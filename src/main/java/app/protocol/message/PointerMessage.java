/*
 * Carries a map pointer position with a direction flag, an extended flag and a source type, in an
 * 8-byte binary form and a text field form. The byte-array constructor and toBytes share two
 * words: a 25-bit encoded latitude, 2 bits and a 5-bit source code, then a 26-bit encoded
 * longitude, the extended bit, 4 bits and the direction bit. Direction and extended are kept as
 * the characters 'D' and 'E' or a space, so the char setters, the boolean setter and the binary
 * bits all write the same two fields. getSourceCode and setSourceFromCode translate between source
 * types and the 5-bit code.
 */
package app.protocol.message;

import android.util.Log;
import app.fields.FieldParser;
import app.messages.UpperKey;
import com.lornevex.android.apps.lifering.AppConstants;

public class PointerMessage extends BaseMessage implements Message2
{
    private static final String TAG = "r0";

    private int length = 0;

    public PointerMessage(byte[] bytes)
    {
        messageType = MessageProtocol.MsgType.MSG_POINTER;
        // Both constructors start disabled and fix length at 8, the size toBytes produces.
        setEnabled(false);
        length = 8;

        byte[] part = new byte[4];
        System.arraycopy(bytes, 0, part, 0, 4);
        // The 2-bit middle field is not read.
        int[] field = ByteCodec.unpackBits(bytes, new int[]{25, 2, 5});
        setLatitude(ByteCodec.decodeLatitude(field[0]));
        setSourceFromCode(field[2]);
        System.arraycopy(bytes, 4, part, 0, 4);
        // Of word 2 only the extended bit and the direction bit are used; the 4-bit field is not
        // read.
        int[] bitFields = ByteCodec.unpackBits(part, new int[]{26, 1, 4, 1});
        setLongitude(ByteCodec.decodeLongitude(bitFields[0]));
        if (bitFields[1] == 1) setExtended('E');
        if (bitFields[3] ==1) setDirection(true);
        else setDirection(false);
    }

    public PointerMessage()
    {
        messageType = MessageProtocol.MsgType.MSG_POINTER;
        setEnabled(false);
        length = 8;
    }

    @Override
    public int getLength()
    {
        return length;
    }

    private int offset = 0;

    /**
     * Deserialize the entire message
     */
    @Override
    public void parseFields(FieldParser list, int start)
    {
        offset = start;

        // A null list or an out-of-range start logs an error and leaves every field unchanged.
        if (list == null || list.getFields() == null || start < 0 || start >= list.getFields().size())
        {
            Log.e(BaseMessage.TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", TAG, start));
            return;
        }

        context = new MessageHeader(list.getFields(), start);
        offset = context.getOffset();

        // Pointer body
        setLatitude(list.fieldDouble(offset++));
        setLongitude(list.fieldDouble(offset++));
        setDirection(list.fieldChar(offset++));
        setExtended(list.fieldChar(offset++));
        setSourceName(list.fieldString(offset++));
    }

    /**
     * Direction by character
     */
    public void setDirection(char s)
    {
        // Only an upper-case 'D' sets the direction; 'd' clears it, unlike setExtended, which
        // ignores case.
        if (s == 'D') direction = 'D';
        else direction = ' ';
    }

    /**
     * Extended flag by character, anything but 'E' clears it
     */
    public void setExtended(char s)
    {
        // 'e' and 'E' both store 'E'; any other character, a space included, stores a space.
        extended = Character.toUpperCase(s) != 'E' ? ' ' : Character.toUpperCase(s);
    }

    private char extended;

    /** The unit the pointer belongs to: set by the sender, else the header's sender. */
    private UpperKey owner;

    /** A dropped pointer is taken off the map. */
    private boolean drop;

    public UpperKey getOwner()
    {
        // Falls back to the header's sender when no owner was set; with neither, the result is
        // null.
        if (owner == null && context != null) return context.getSender();
        return owner;
    }

    public void setOwner(UpperKey owner)
    {
        this.owner = owner;
    }

    public boolean isDrop()
    {
        return drop;
    }

    public void setDrop(boolean drop)
    {
        this.drop = drop;
    }

    private double latitude, longitude;

    private char direction;

    private AppConstants.SourceType source;

    /**
     * Instance latitude, no validation here
     */
    public void setLatitude(double lat)
    {
        latitude = lat;
    }

    /**
     * Instance source type
     */
    public void setSource(AppConstants.SourceType source)
    {
        this.source = source;
    }

    /**
     * Instance longitude, no validation here
     */
    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    /**
     * Direction by Boolean
     */
    public void setDirection(boolean s)
    {
        direction = s ? 'D' : ' ';
    }

    @Override
    public String getSummary()
    {
        // Colon-separated: header description (nothing when context is null), latitude, longitude,
        // direction, extended character and source name.
        StringBuffer buffer = new StringBuffer();
        if (context != null) buffer.append(context.describe());
        buffer.append(":");
        buffer.append(latitude);
        buffer.append(":");
        buffer.append(longitude);
        buffer.append(":");
        buffer.append(direction);
        buffer.append(":");
        buffer.append(extended);
        buffer.append(":");
        buffer.append(AppConstants.sourceTypeName(source));
        return buffer.toString();
    }

    /**
     * Instance source type from name
     */
    public void setSourceName(String name)
    {
        source = AppConstants.sourceTypeFromName(name);
    }

    @Override
    public String getDetail()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.getDetail());
        //Position Marker Additional Body Parts
        buffer.append(getDirection());
        return buffer.toString();
    }

    @Override
    public byte[] toBytes()
    {
        byte[] message = new byte[0];

        // Build first set
        byte[] part1 = ByteCodec.packBits(new int[]{ByteCodec.encodeLatitude(getLatitude()), 0, getSourceCode()}, new int[]{25, 2, 5});
        // First word: a 25-bit latitude, 2 zero bits, then the source code in the low 5 bits,
        // which hold every code up to 18.
        message = ByteCodec.concat(message, part1);

        // Build second set
        int extendFlag = ByteCodec.toFlag(isExtended());
        // The extended bit follows the longitude and the direction bit comes last, with the 4 bits
        // between written as 0, matching the widths 26, 1, 4, 1 the constructor unpacks.
        byte[] part2 = ByteCodec.packBits(new int[]{ByteCodec.encodeLongitude(getLongitude()), extendFlag, 0, getDirectFlag()}, new int[]{26, 1, 4, 1});
        message = ByteCodec.concat(message, part2);

        return message;
    }

    public int getSourceCode()
    {
        // CSAR and SAR share code 6, and any source type not listed gives 0 like SRC_MANUAL.
        switch (source)
        {
            case SRC_MANUAL:
                return 0;
            case SRC_AIS:
                return 1;
            case SRC_TADILJ:
                return 2;
            case SRC_MSS:
                return 3;
            case SRC_VMF:
                return 5;
            case SRC_CSAR:
            case SRC_SAR:
                return 6;
            case SRC_DIS:
                return 9;
            case SRC_SPIDER:
                return 10;
            case SRC_COT:
                return 11;
            case SRC_NFFI:
                return 12;
            case SRC_TAG:
                return 13;
            case SRC_OTHT:
                return 8;
            case SRC_JDSS:
                return 14;
            case SRC_DTCS:
                return 15;
            case SRC_CAP:
                return 16;
            case SRC_SIMON:
                return 17;
            case SRC_XHAIR:
                return 18;
        }
        return 0;
    }

    /**
     * The source whose getSourceCode is code; codes it never gives are manual.
     */
    public void setSourceFromCode(int code)
    {
        // Tries each source type in declaration order, assigning source as it goes, so the first
        // type whose code matches wins; for 6 that is whichever of CSAR and SAR is declared first.
        for (AppConstants.SourceType type : AppConstants.SourceType.values())
        {
            source = type;
            if (getSourceCode() == code) return;
        }
        source = AppConstants.SourceType.SRC_MANUAL;
    }

    public char getDirection()
    {
        return direction;
    }

    public int getDirectFlag()
    {
        if (direction == 'D') return 1;
        return 0;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public boolean isDirect()
    {
        return direction == 'D';
    }

    public boolean isExtended()
    {
        return extended == 'E';
    }

}
