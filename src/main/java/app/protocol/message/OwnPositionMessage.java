/*
 * Models a 56-byte position report that can be built from text fields, from packed bytes, or field
 * by field through setters, and can be written back out as a colon-separated summary or as packed
 * bytes. The byte constructor and toBytes share one layout: nine 32-bit words of bit fields, then
 * a 20-byte UTF-16LE comment. Setters clamp or normalise what they store, so both input paths end
 * in the same value ranges. Index getters and FromIndex setters are paired lookups between stored
 * characters and the small integers the bit fields hold. Two static counters are shared by every
 * instance and are bumped as a side effect of parsing, summarising and encoding.
 */
package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.Logger2;

import app.fields.FieldParser;
import app.fields.MessageProcessor;
import app.messages.SessionManager;
import app.messages.ShortCode2;
import app.messages.ShortKey;
import app.messages.TextValue;
import app.messages.TruncatedText2;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

/// Own position message
public class OwnPositionMessage extends BaseMessage
       implements Message2 {

    /**
     * Used only as a prefix in log messages.
     */
    private static final String CLASS_NAME = "q0";
    private double altitude;
    private double longitude;
    private double latitude;
    /**
     * After byte decoding this can be negative: the constructor negates it when the valid bit is
     * set.
     */
    private double speed;

    private long   serialNumber;
    private int    reliability;
    /**
     * Holds 'E', 'S', 'A', 'I', 'C' or ' ' once setTypeCode has run; before that it is the char
     * default, which isTypeCodeValid treats as invalid.
     */
    private char   typeCode;
    private char   classCode;
    private char   nightFlag;
    private char   alarmFlag;
    private boolean flagged;
    private char   weatherFlag;
    private char   specialFlag;
    private char   emergencyFlag;
    private char   navStatus;

    private ShortKey      identifier;

    private AppConstants.TrackType targetType;

    private long   trackCount;
    private char   sourceCode;
    /**
     * Stores a character code ('W', 'R', 'w' or 'A') in an int, so getFlightRuleCode returns that
     * code's numeric value.
     */
    private int    flightRuleCode;
    /**
     * Kept in feet-like units; the byte form carries it as an 8-bit value on a squared scale,
     * converted by setAltitudeLevelFromSpeed and by toBytes.
     */
    private int    altitudeLevel;
    /**
     * Sixth call-sign character, decoded from its own 6-bit field in the word at byte 28.
     */
    private char   suffix;
    private char   positionSource;
    private double heading;
    private ShortCode2 callSign;

    private char   category;
    private int    sequence;

    /**
     * Static and shared by all instances; slot 0 counts 'I', 1 counts 'L', 2 counts 'T'
     * categories, incremented once per parseFields call that gets past the input check.
     */
    private static  int[]typeCounts=new  int[3];
    /**
     * Same slots as typeCounts, but incremented on every getSummary and toBytes call, so repeated
     * calls on one message count again.
     */
    private static  int[]altTypeCounts=new  int[3];
    /**
     * Cursor into the text fields; after parseFields it points one past the last field read.
     */
    private int fieldIndex=0;


    //needed for computing packet size
    private int       packetSize=0;
    /**
     * Its text goes into the 20-byte trailer of the byte form, room for up to 10 UTF-16 code
     * units.
     */
    private TruncatedText2 comment;
    private boolean         valid;
    private long      timestamp;
    private  char   statusFlag;
    // the binary form carries no route, so a decoded message has an empty one
    private TextValue route = new TextValue();

    /**
     * Taken once at construction and used for the sync mode in getSummary and the interval
     * conversions.
     */
    private LifeRingApplication application=LifeRingApplication.getInstance();

    /**
     * OWNPOSITION packet constructor
     */
    public OwnPositionMessage()
    {
        // Leaves identifier, callSign, comment and targetType null, so they must be set before
        // getSummary or toBytes, which dereference or switch on them.
        messageType = MessageProtocol.MsgType.MSG_OWN_POSITION;
        setEnabled(isSupportedMode());
        packetSize = 56;
    }

    /**
     * Fields are parsed before packetSize is set; a parse failure is only logged, so the message
     * is still built with default values.
     */
    public OwnPositionMessage( List<String> fields, int offsetParam )
    {
        messageType = MessageProtocol.MsgType.MSG_OWN_POSITION;
        setEnabled(isSupportedMode());
        parseFields(fields, offsetParam);
        packetSize = 56;
    }

    /**
     * Expects at least 56 bytes. Each 4-byte word is split into bit fields whose widths add up to
     * 32, in the same order toBytes packs them, and the 20 bytes after the nine words hold the
     * comment.
     */
    public OwnPositionMessage( byte[] bytes )
        {
        messageType = MessageProtocol.MsgType.MSG_OWN_POSITION;
            setEnabled(isSupportedMode());
        //unpack bytes, 4 at a time
        byte[] word = new byte[ 4 ];
        System.arraycopy( bytes, 0, word, 0, 4);
            // Latitude in 25 bits, then reliability in 7 bits (0–127, clamped to 100 by the
            // setter).
            int[] lengths = new int[]{25, 7};
            int[] v=ByteCodec.unpackBits(word, lengths);
            setLatitude(ByteCodec.decodeLatitude(v[0]));
            setReliability(v[1]);
        System.arraycopy( bytes, 4, word, 0, 4);
            lengths = new int[]{26, 4, 1, 1};
            v=ByteCodec.unpackBits(word, lengths);
            setLongitude(ByteCodec.decodeLongitude(v[0]));
            setClassCodeFromIndex(v[1]);
            // A set bit stores 'E' as a placeholder type code; setTypeCodeFromIndex later refines
            // it, but only if this placeholder made the code valid, so a clear bit leaves the type
            // index ignored.
            if(v[2]==1)
            {
            setTypeCode('E');
            }
            if(v[3]==1)
            {
            setStatusFlag(true);
            }

        System.arraycopy( bytes, 8, word, 0, 4);
        lengths = new int[]{13, 11, 7, 1};
        v=ByteCodec.unpackBits(word, lengths);
            setSpeed(ByteCodec.decodeSpeed(v[0]));
            setAltitude(ByteCodec.decodeAltitude(v[1]));
            // Sequence travels in tens: a stored 455 is sent as 45 and decodes to 450; the 7 bits
            // allow up to 1270, which the setter clamps to 1000.
            setSequence(v[2]*10);
            if(v[3]==1)
            {
            setEmergency(true);
            }

        System.arraycopy( bytes, 12, word, 0, 4);
        // Word at byte 12: track count, category index, heading, position source (3 bits, indices
        // up to 6), nav status (2 bits) and a final 2 bits, as toBytes packs them.
        lengths = new int[]{12, 4, 9, 3, 2, 2};
        v=ByteCodec.unpackBits(word, lengths);
        setTrackCount((long) v[0]);
        setCategoryFromIndex(v[1]);
            setHeading(ByteCodec.decodeHeading(v[2]));
            setPositionSourceCode(v[3]);
            setNavStatusFromIndex(v[4]);

        System.arraycopy( bytes, 16, word, 0, 4);
        // Provisional call sign; it is rebuilt below once the suffix character from the word at
        // byte 28 is known.
        setCallSignText(ByteCodec.decodeString(word));

        System.arraycopy( bytes, 20, word, 0, 4);
        setIdentifier(ByteCodec.decodeString(word));

        System.arraycopy( bytes, 24, word, 0, 4);
        lengths = new int[]{2, 1, 3, 8, 1, 1, 4, 7, 3, 1, 1};
        v=ByteCodec.unpackBits(word, lengths);
            setValid(v[1]==1);
            setTargetTypeFromIndex(v[2]);
            // The 8-bit value is squared and scaled: 10 becomes (int)(100 * 0.3048) = 30.
            setAltitudeLevelFromSpeed(v[3]);
            if(v[4]==1)
            {
            setAlarm(true);
            }
            if(v[5]==1)
            {
            setNight(true);
            }
            // The 4-bit value is an interval index, turned into seconds by the application.
            setSerialNumber(application.getIntervalSeconds(v[6]));
            // Only takes effect if the type bit above set 'E'; index 0 and unknown indices give
            // 'E'.
            setTypeCodeFromIndex(v[8]);

            if(v[9]==1)
            {
            setSpecial(true);
            }
            if(v[10]==1)
            {
            setWeatherFlag(true);
            }
        System.arraycopy( bytes, 28, word, 0, 4);
        lengths = new int[]{5, 6, 2, 2, 1, 16};
        v=ByteCodec.unpackBits(word, lengths);

            int code=v[0];
            suffix = ByteCodec.decodeChar(v[1]);
            // Trims before and after appending, so a space suffix vanishes: code "AB12 " plus ' '
            // becomes "AB12".
            setCallSignText((getCallSignInfo().getCode().trim()+suffix)
                .trim());

            setSourceCodeFromIndex(v[2]);
            setFlightRuleCode(v[3]);

        System.arraycopy( bytes, 32, word, 0, 4);
        lengths = new int[]{32};
        v=ByteCodec.unpackBits(word, lengths);
            // Timestamp is a full 32-bit word.
            setTimestamp((long) v[0]);


        // The comment sits after the nine words: bytes 36 to 55.
        byte[] trailing = new byte[20];
        System.arraycopy( bytes, 36, trailing, 0, 20);
        // String.trim strips characters up to U+0020, which includes the zero bytes toBytes pads
        // with, so a 3-character comment comes back as 3 characters.
        String commentText=new String(trailing,
            Charset.forName("UTF-16LE")).trim();
            setCommentText(commentText);
           // Runs after all fields are set, so the negation applies to the speed decoded from the
           // word at byte 8.
           if(isMarkedValid())
           {
               setSpeed(getSpeed()*-1.0);
           }
        packetSize = 56;
    }

    /**
     * Sync modes 1, 2 and 5 enable the message; if the mode cannot be read, the message is
     * disabled rather than failing construction.
     */
    private boolean isSupportedMode() {
        int mode;
        try{
            mode=LifeRingApplication.getInstance().getSyncMode();
        }catch(Exception e)
        {
            return false;
        }
        return mode==1 || mode==2 || mode==5;
    }

    /**
     * Case-insensitive; any character other than I, L or T returns 0.
     */
    public static int getTypeCount( char index) {
        switch( index ) {
            case 'I': case 'i': return typeCounts[0];
            case 'L': case 'l': return typeCounts[1];
            case 'T': case 't': return typeCounts[2];
        }
        return 0;
    }

    public static int getAltTypeCount( char index) {
        switch( index ) {
            case 'I': case 'i': return altTypeCounts[0];
            case 'L': case 'l': return altTypeCounts[1];
            case 'T': case 't': return altTypeCounts[2];
        }
        return 0;
    }

    /**
     * Characters other than I, L or T are ignored without counting.
     */
    public static void incrementTypeCount(char index) {
        switch( index ) {
            case 'I': case 'i': typeCounts[0]++; break;
            case 'L': case 'l': typeCounts[1]++; break;
            case 'T': case 't': typeCounts[2]++; break;
        }
    }

    public static void incrementAltTypeCount( char index) {
        switch( index ) {
            case 'I': case 'i': altTypeCounts[0]++; break;
            case 'L': case 'l': altTypeCounts[1]++; break;
            case 'T': case 't': altTypeCounts[2]++; break;
        }
    }

    /**
     * Inverse of setTypeCodeFromIndex; 'E', ' ' and any unset code all map to 0, which decodes
     * back as 'E'.
     */
    public int getTypeIndex() {
        switch (typeCode) {
            case 'S': return 1;
            case 'A': return 2;
            case 'I': return 3;
            case 'C': return 4;
        }
        return 0;
    }

    /**
     * Any character outside the accepted five is stored as 'M'.
     */
    public void setPositionSource( char ch ) {
        switch( ch ) {
            case '3':
            case 'G':
            case 'C':
            case 'M':
            case 'E':
                positionSource = ch;
                break;
            default:
                positionSource = 'M';
                break;
        }
    }

    public int getAltitudeLevel() {
        return altitudeLevel;
    }

    public char getClassCode() {
        return classCode;
    }

    /**
     * 'P' is accepted by setClassCode but has no index here, so it goes out as 0 and decodes as
     * 'X'; index 7 is never produced.
     */
    public int getClassIndex() {
        switch (classCode) {
            case 'X': return 0;
            case 'O': return 1;
            case 'F': return 2;
            case 'S': return 3;
            case 'Y': return 4;
            case 'C': return 5;
            case 'B': return 6;
            case 'W': return 8;
            case 'A': return 9;
        }
        return 0;
    }

        /**
         * The 'B' override needs both the caller's flag and the application's location source to
         * be dead reckoning; otherwise unknown codes fall back to 'X'.
         */
        public void setClassCode( char code, boolean deadReckoning ) {
            // dead reckoning positions always get class 'B'
            if( deadReckoning && LifeRingApplication.getInstance().getLocationSource()
                == AppConstants.LocationSource.DEADRECKONING) {
            classCode = 'B';
        } else {
            switch( code ) {
                case 'X':
                case 'O':
                case 'Y':
                case 'C':
                case 'S':
                case 'B':
                case 'P':
                case 'F':
                case 'A':
                case 'W':
                    classCode = code;
                    break;
                default:
                    classCode = 'X';
                    break;
            }
        }
    }

    /**
     * Indices 0, 5 and 7 pass '?', which setPositionSource replaces with 'M', so they decode like
     * index 1.
     */
    public void setPositionSourceCode(int i) {
        switch( i ) {
            case 1:
                setPositionSource('M');
                break;
            case 2:
                setPositionSource('G');
                break;
            case 3:
                setPositionSource('3');
                break;
            case 4:
                setPositionSource('C');
                break;
            case 6:
                setPositionSource('E');
                break;
            default:
                setPositionSource('?');
                break;
        }
    }

    public double getHeading() {
        return heading;
    }

    public AppConstants.TrackType getTargetTypeValue() {
        return targetType;
    }

    public TextValue getRoute() {
        return route;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public void parseFields(List<String> fields, int offset) {
        FieldParser fp=new  FieldParser(
            fields,"\n");
        parseFields(fp,offset);
    }

    public void setTargetType(AppConstants.TrackType trackType) {
        targetType=trackType;
    }

    /**
     * Clamps to 0–360: -15 becomes 0, 400 becomes 360.
     */
    public void setHeading(double element) {
        heading =
           !(element<0)?element:0.0;
        heading =
            (heading>360)?360.0:heading;
    }

    public char getCategory() {
        return category;
    }

    /**
     * Paired with setCategoryFromIndex, except 'P' goes out as 7, which decodes as 'F', and an
     * unknown category goes out as 0, which decodes as 'I'.
     */
    public int getCategoryIndex() {
        switch (category) {
            case 'T': return 3;
            case 'L': return 1;
            case 'F': return 2;
            case 'I': return 4;
            case 'X': return 5;
            case 'R': return 6;
            case 'P': return 7;
        }
        return 0;
    }

    public void setComment(TruncatedText2 commentText) {
        this.comment=commentText;
    }

    public void setCallSign(ShortCode2 callSign) {
        this.callSign=callSign;
    }


    @Override
    public void parseFields(FieldParser fp, int offset) {
        fieldIndex=offset;
        if(fp==null||fp.getFields()==null||offset<0||offset
        >=fp.getFields().size())
        {
            Log.e(TAG,String.format("%s - Parsing Error - fields list " +
                    "was null or offset [%d] was invalid",CLASS_NAME,offset));
        }
        else
        {
            // Replaces the header context used later by getSummary, getDetail and toBytes.
            context=new MessageHeader(fp,offset);
            // Reading starts at the offset MessageHeader reports, not at offset. It then consumes 30
            // fields in this fixed order.
            fieldIndex=context.getOffset();
            setLatitude(fp.fieldDouble(fieldIndex++));
            setLongitude(fp.fieldDouble(fieldIndex++));
            setSpeed(fp.fieldDouble(fieldIndex++));
            setIdentifier(fp.fieldString(fieldIndex++));
            setCategory(fp.fieldChar(fieldIndex++));
            setClassCode(fp.fieldChar(fieldIndex++));
            setTypeCode(fp.fieldChar(fieldIndex++));
            setStatusFromChar(fp.fieldChar(fieldIndex++));
            setEmergencyFromChar(fp.fieldChar(fieldIndex++));
            setWeatherFlagFromChar(fp.fieldChar(fieldIndex++));
            setSpecialFromChar(fp.fieldChar(fieldIndex++));
            setSerialNumber(fp.fieldLong(fieldIndex++));
            setTimestamp(fp.fieldLong(fieldIndex++));
            setSequence(fp.fieldInt(fieldIndex++));
            setAltitude(fp.fieldDouble(fieldIndex++));
            setHeading(fp.fieldDouble(fieldIndex++));
            setCallSignText(fp.fieldString(fieldIndex++));
            setCommentText(fp.fieldString(fieldIndex++));
            setSourceCode(fp.fieldChar(fieldIndex++));
            setReliability(fp.fieldInt(fieldIndex++));
            setTrackCount(fp.fieldLong(fieldIndex++));
            setRoute(fp.fieldString(fieldIndex++));
            setPositionSource(fp.fieldChar(fieldIndex++));
            setNavStatus(fp.fieldChar(fieldIndex++));
            // Stored as read, without clamping or rescaling.
            altitudeLevel=fp.fieldInt(
                fieldIndex++);
            setNightFromChar(fp.fieldChar(fieldIndex++));
            setAlarmFromChar(fp.fieldChar(fieldIndex++));
            setTargetTypeFromChar(fp.fieldChar(fieldIndex++));
            setExtraText(fp.fieldString(fieldIndex++));
            setReservedFlag(fp.fieldChar(fieldIndex++));
            // Counted by category after all 30 fields are read, with the value setCategory already
            // normalised.
            incrementTypeCount(getCategory());

        }
    }

    public double getSpeed() {
        return speed;
    }

    public char getNavStatus() {
        return navStatus;
    }

    /**
     * N, Y and S map to 0, 1 and 2; any other status also goes out as 0 and decodes as 'N'.
     */
    public int getNavStatusIndex() {
        switch (navStatus) {
            case 'N': return 0;
            case 'Y': return 1;
            case 'S': return 2;
        }
        return 0;
    }

    public double getAltitude() {
        return altitude;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public long getTimestampValue() {
        return timestamp;
    }

    /**
     * Case-insensitive: 'y' or 'Y' gives 'Y', every other character gives 'N'.
     */
    public void setStatusFromChar(char element) {
        if(Character.toUpperCase(element)=='Y')
        {
            statusFlag='Y';
        }
        else
        {
            statusFlag='N';
        }
    }

    public int getSequence() {
        return sequence;
    }

    public void setSpeed(double element) {
        speed=element;
    }

    /**
     * Drives the type bit in the word at byte 4 that the byte constructor reads to decide whether
     * to apply the type index.
     */
    public boolean isTypeCodeValid() {
        switch (typeCode) {
            case 'E': return true;
            case 'S': return true;
            case 'A': return true;
            case 'I': return true;
            case 'C': return true;
        }
        return false;
    }

    /**
     * Same dead-reckoning rule as setClassCode, but the non-override code comes from
     * AppConstants.statusCode for the given status.
     */
    public void setClassCodeFromType(
            AppConstants.SourceStatus type, boolean b) {
        if( b && LifeRingApplication.getInstance().getLocationSource() == AppConstants.LocationSource.DEADRECKONING) {
            classCode = 'B';
        } else {
            classCode = AppConstants.statusCode(type);
        }
    }

    public ShortKey getIdentifier() {
        return identifier;
    }

    public ShortCode2 getCallSignInfo() {
        return callSign;
    }

    public long getTrackCount() {
        // With debug logging on, it logs this message's count next to SessionManager's count on
        // each read, including the reads made by getSummary and toBytes.
        if(LifeRingApplication.getInstance().getConfig().isEnabled(AppConstants.LogLevel2.DEBUG))
        {
            Logger2.debug(TAG,String.format("%s - getTrackCount - %d %d",
                CLASS_NAME,trackCount, SessionManager.getTrackCount()));
        }
        return trackCount;

    }

    public AppConstants.TrackType getTargetType() {
        return targetType;
    }

    /**
     * Switching on a null targetType throws NullPointerException, so a target type must be set
     * before toBytes; TT_GRND and the fallback both give 5.
     */
    public int getTargetTypeIndex() {
        switch (targetType) {
            case TT_AIR: return 2;
            case TT_EW: return 7;
            case TT_GRND: return 5;
            case TT_POINT: return 1;
            case TT_SEA: return 3;
            case TT_SENSOR: return 0;
            case TT_SPACE: return 6;
            case TT_SUB: return 4;
        }
        return 5;
    }

    public TruncatedText2 getComment() {
        return comment;
    }

    /**
     * Set only from the second bit field of the word at byte 24 or by setValid; when true after
     * byte decoding, speed has been negated.
     */
    public boolean isMarkedValid() {
        return valid;
    }

    public boolean isStatusFlag() {
        return statusFlag=='Y';
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    @Override
    public int getLength() {
        return packetSize;
    }

    public boolean isWeather() {
        return weatherFlag=='Y';
    }

    public boolean isAlarm() {
        return alarmFlag=='Y';
    }

    /**
     * Builds a colon-separated line whose columns follow the order parseFields reads. The header
     * is written first, and each call bumps the alternate category count and starts the header's
     * timer.
     */
    @Override
    public String getSummary() {
        String lat, lon, speedText, headingText, altitudeText;
        // in sync mode 2 the numbers are written with fixed precision
        boolean binary= application.getSyncMode()==2;
        // Locale.US keeps '.' as the decimal separator; in mode 2 a latitude of 12.3456789 is
        // written as "12.345679", elsewhere as Java's default double text.
        lat= binary?(String.format(Locale.US,"%.6f",latitude)):(latitude+"");
        lon= binary?(String.format(Locale.US,"%.6f",longitude)):(longitude+"");
        speedText= binary?(String.format(Locale.US,"%.1f",speed)):(speed+"");
        altitudeText= binary?(String.format(Locale.US,"%.1f",altitude)):(altitude+"");
        headingText= binary?(String.format(Locale.US,"%.1f",heading)):(heading+"");

        // The nav status column is always written as 'N'; an empty column and "0" fill the last
        // two columns parseFields reads into setExtraText and setReservedFlag.
        String summary = new StringBuffer()
        .append(context.describe()).append(":")
        .append(lat)
        .append(":")
        .append(lon)
        .append(":")
        .append(speedText)
        .append(":")
        .append(identifier.getValue())
        .append(":")
        .append(category)
        .append(":")
        .append(classCode)
        .append(":")
        .append(typeCode)
        .append(":")
        .append(statusFlag)
        .append(":")
        .append(emergencyFlag)
        .append(":")
        .append(weatherFlag)
        .append(":").
        append(specialFlag)
        .append(":")
        .append(serialNumber)
        .append(":")
        .append(timestamp)
        .append(":")
        .append(sequence)
        .append(":")
        .append(altitudeText)
        .append(":")
        .append(headingText)
        .append(":")
        .append(callSign.getCode())
        .append(":")
        .append( this.comment.getText() )
        .append( ":" )
        .append( sourceCode )
        .append( ":" )
        .append( reliability )
        .append( ":" )
        .append( getTrackCount() )
        .append( ":" )
        .append( route.getText())
        .append( ":" )
        .append( positionSource )
        .append( ":" )
        .append( 'N' )
        .append( ":" )
        .append( altitudeLevel)
        .append( ":" )
        .append( nightFlag)
        .append( ":" )
        .append( alarmFlag)
        .append( ":" )
        .append(AppConstants.trackTypeCode(
            targetType ))
        .append( ":" )
        .append( ":" )
        .append( "0" )
        .toString();
        incrementAltTypeCount(category);

        // Starts the processor's timer for the header's count after the text is built.
        MessageProcessor.startTimer(context.getCount());
        return summary;
    }

    /**
     * Unknown codes are stored as char 0, which is also what setSourceCodeFromIndex produces for
     * index 3.
     */
    public void setSourceCode(char element) {
        switch( element ) {
            case 'H':
            case 'P':
            case 'A':
            case 'I':
            case 'R':
                sourceCode = element;
                break;
            default:
                sourceCode = 0;
                break;
        }
    }

    public void setLatitude(double element) {
        latitude=element;
    }

    /**
     * 1 gives 'W', 2 'R', 3 'w'; anything else, including the 0 the byte form always carries,
     * gives 'A'.
     */
    public void setFlightRuleCode(int element) {
        flightRuleCode =
            (element==1)?'W':(element==2)?
            'R':(element==3)?'w':'A';
    }

    public void setTimestamp(long element) {
        this.timestamp=element;
    }

    /**
     * Replaces the route object rather than changing its text.
     */
    public void setRoute(String element) {
        this.route=new TextValue(element);
    }

    public boolean isSpecial() {
        return specialFlag=='Y';
    }

    public void setStatusFlag(boolean element) {
        this.statusFlag=element?'Y':'N';
    }

    public boolean isEmergency() {
        return emergencyFlag=='Y';
    }

    public void setIdentifier(String element) {
        this.identifier=new ShortKey(element);
    }

    public void setFlagged(boolean element) {
        this.flagged=element;
    }

    public boolean isNight() {
        return nightFlag=='Y';
    }

    /**
     * Case-insensitive: 's' is stored as 'S'; anything outside E, S, A, I, C is stored as a space.
     */
    public void setTypeCode(char code) {
        char ch=Character.toUpperCase(code);

        switch( ch ) {
            case 'E':
            case 'S':
            case 'A':
            case 'I':
            case 'C':
                typeCode = Character.toUpperCase(code);
                break;
            default:
                typeCode = ' ';
                break;
        }
    }

    public void setLongitude(double element) {
        this.longitude=element;
    }

    /**
     * 0 gives 'P', 1 'A', 2 'I'; 3 passes char 0, which setSourceCode also stores as 0.
     */
    public void setSourceCodeFromIndex(
            int element) {
        setSourceCode(element==0?'P':(element==1)?
            'A':(element==2)?'I':(char)0);
    }

    /**
     * Logs the new value when debug logging is enabled, then stores it unclamped, though the byte
     * form holds only 12 bits (0–4095).
     */
    public void setTrackCount(long trackCount) {
        if(LifeRingApplication.getInstance().getConfig().isEnabled(AppConstants.LogLevel2.DEBUG))
        {
            Logger2.debug(TAG,String.format("%s -setTrackCount - %d",CLASS_NAME,trackCount));
        }
        this.trackCount=trackCount;
    }

    public void setClassCode(char code) {
        setClassCode(code, false);
    }

    /**
     * Clamps to 0–3000: -5 becomes 0 and 3500 becomes 3000.
     */
    public void setAltitude(double element) {
        altitude = !(element<0)?element:0.0;
        altitude = (altitude>3000)?3000.0:altitude;
    }

    public void setTypeCodeFromIndex(int i) {
        // only applies when the current type code is a known one
        if(!isTypeCodeValid())
        {
            return;
        }
        // Index 0 and indices 5–7, which the 3-bit field allows, all give 'E'.
        switch( i ) {
            case 1:
                setTypeCode('S');
                return;
            case 2:
                setTypeCode('A');
                return;
            case 3:
                setTypeCode('I');
                return;
            case 4:
                setTypeCode('C');
                return;
            default:
                setTypeCode('E');
                return;
        }
    }

    public void setCallSignText(String element) {
        this.callSign=new ShortCode2(element);
    }

    public void setEmergency(boolean element) {
        emergencyFlag=element?'Y':'N';
    }

    public void setEmergencyFromChar(char element) {
        if(Character.toUpperCase(element)=='Y')
        {
            emergencyFlag='Y';
        }
        else
        {
            emergencyFlag='N';
        }
    }

    /**
     * Square-root scale truncated: 30 / 0.3048 is about 98.4, whose root 9.92 becomes 9.
     */
    public void setAltitudeLevelFromRaw(int element) {
        altitudeLevel=(int) Math.sqrt(element/0.3048);
    }

    public void setCommentText(String element) {
        setComment(new TruncatedText2(element));
    }

    public void setWeatherFlag(boolean element) {
        weatherFlag=element?'Y':'N';
    }

    public void setWeatherFlagFromChar(char element) {
        if(Character.toUpperCase(element)=='Y')
        {
            weatherFlag='Y';
        }
        else
        {
            weatherFlag='N';
        }
    }

    /**
     * Zero or negative input gives 0; the 8-bit maximum 255 gives (int)(65025 * 0.3048) = 19819.
     */
    public void setAltitudeLevelFromSpeed(int element) {
        altitudeLevel=element>0?(int) (Math.pow(element, 2.0)*0.3048):0;
    }

    // the field is read but not kept
    public void setExtraText(String element) {}

    public void setSpecial(boolean element) {
        specialFlag=element?'Y':'N';
    }

    @Override
    public String getDetail() {
        // Adds the header's address name and the category, each followed by a space, to the base
        // detail text.
        return new StringBuffer().append(super.getDetail())
            .append(context.getAddress().getName()+" ").append(category+" ").toString();
    }

    public void setSpecialFromChar(char element) {
        if(Character.toUpperCase(element)=='Y')
        {
            specialFlag='Y';
        }
        else
        {
            specialFlag='N';
        }
    }

    /**
     * Goes through setClassCode with the dead-reckoning flag off, so index 6 always gives 'B'
     * directly; 0, 7 and 10–15 give 'X'.
     */
    public void setClassCodeFromIndex(int i) {
        switch( i ) {
            case 1:
                setClassCode('O');
                break;
            case 2:
                setClassCode('F');
                break;
            case 3:
                setClassCode('S');
                break;
            case 4:
                setClassCode('Y');
                break;
            case 5:
                setClassCode('C');
                break;
            case 6:
                setClassCode('B');
                break;
            case 8:
                setClassCode('W');
                break;
            case 9:
                setClassCode('A');
                break;
            default:
                setClassCode('X');
                break;
        }
    }

    public void setAlarm(boolean element) {
        alarmFlag=element?'Y':'N';
    }

    /**
     * Unknown characters, including the '0' setCategoryFromIndex passes for index 0, become 'I'.
     */
    public void setCategory(char ch) {
        switch( ch ) {
            case 'L':
            case 'F':
            case 'T':
            case 'I':
            case 'X':
            case 'R':
            case 'P':
                category = ch;
                break;
            default:
                category = 'I';
                break;
        }
    }

    /**
     * Index 7 gives 'F', so 'P' never comes back from the byte form.
     */
    public void setCategoryFromIndex(int i) {
        switch( i ) {
            case 1:
                setCategory('L');
                break;
            case 2:
            case 7:
                setCategory('F');
                break;
            case 3:
                setCategory('T');
                break;
            case 4:
                setCategory('I');
                break;
            case 5:
                setCategory('X');
                break;
            case 6:
                setCategory('R');
                break;
            default:
                setCategory('0');
                break;
        }
    }

    public void setNight(boolean element) {
        nightFlag=element?'Y':'N';
    }

    /**
     * Uppercases without restricting the value, so an unexpected status character survives here
     * but encodes as 0.
     */
    public void setNavStatus(char element) {
        navStatus=Character.toUpperCase(element);
    }

    public void setNavStatusFromIndex(int i) {
        // 1 gives 'Y', 2 gives 'S', and 0 or 3 give 'N'.
        setNavStatus(i!=1?(i!=2?'N':'S'):'Y');
    }

    // the field is read but not kept
    public void setReservedFlag(char element) {}

    /**
     * Clamps to 0–1000, which keeps sequence / 10 within the 7-bit field toBytes writes.
     */
    public void setSequence(int element) {
        sequence=element<0?0:element;
        sequence=sequence>1000?1000:sequence;
    }

    /**
     * The character-to-type mapping is AppConstants', the same table getSummary uses in reverse.
     */
    public void setTargetTypeFromChar(char element) {
        targetType=AppConstants.trackTypeFromCode(element);
    }

    /**
     * Index 5 and any index outside 0–7 give TT_GRND.
     */
    public void setTargetTypeFromIndex(int i) {
        AppConstants.TrackType trackType;
        switch( i ) {
            case 0:
                trackType=AppConstants.TrackType.TT_SENSOR;
                break;
            case 1:
                trackType=AppConstants.TrackType.TT_POINT;
                break;
            case 2:
                trackType=AppConstants.TrackType.TT_AIR;
                break;
            case 3:
                trackType=AppConstants.TrackType.TT_SEA;
                break;
            case 4:
                trackType=AppConstants.TrackType.TT_SUB;
                break;
            case 6:
                trackType=AppConstants.TrackType.TT_SPACE;
                break;
            case 7:
                trackType=AppConstants.TrackType.TT_EW;
                break;
            default:
                trackType=AppConstants.TrackType.TT_GRND;
                break;
        }
        setTargetType(trackType);
    }

    public void setAlarmFromChar(char element) {
        if(Character.toUpperCase(element)=='Y')
        {
            alarmFlag='Y';
        }
        else
        {
            alarmFlag='N';
        }
    }

    public void setNightFromChar(char element) {
        if(Character.toUpperCase(element)=='Y')
        {
            nightFlag='Y';
        }
        else
        {
            nightFlag='N';
        }
    }

    /**
     * Writes the same nine words and 20-byte comment the byte constructor reads; identifier,
     * callSign, comment, targetType and context must be set first.
     */
    @Override
    public byte[] toBytes() {
        // First three words: latitude and reliability; longitude, class index, type-valid bit and
        // status bit; speed, altitude, sequence in tens and emergency bit.
        byte[] packed = ByteCodec.concat(ByteCodec.concat(ByteCodec.concat(new byte[0],
                ByteCodec.packBits(new int[]{ByteCodec.encodeLatitude(getLatitude()), getReliability()},
                    new int[]{25, 7})),
                ByteCodec.packBits(new int[]{ByteCodec.encodeLongitude(getLongitude()), getClassIndex(),
                    ByteCodec.toBit(isTypeCodeValid()), ByteCodec.toBit(isStatusFlag())}, new int[]{26, 4, 1, 1})),
                ByteCodec.packBits(new int[]{ByteCodec.encodeSpeed(getSpeed()), ByteCodec.encodeAltitude(getAltitude()),
                    getSequence()/10, ByteCodec.toBit(isEmergency())}, new int[]{13, 11, 7, 1}));
        // The final 2-bit field stays 0.
        int[] values = new int[6];
        values[0] = (int) getTrackCount();
        values[1] = getCategoryIndex();
        values[2] = ByteCodec.encodeHeading(getHeading());
        values[3] = getPositionSourceIndex();
        values[4] = getNavStatusIndex();
        byte[] withTrack = ByteCodec.concat(packed, ByteCodec.packBits(values, new int[]{12, 4, 9, 3, 2, 2}));
        // Written as a 4-byte string here and then used again for the separate suffix character.
        String callSignCode = getCallSignInfo().getCode();
        byte[] withNames = ByteCodec.concat(ByteCodec.concat(withTrack, ByteCodec.encodeString(callSignCode)),
                ByteCodec.encodeString(getIdentifier().getValue()));
        int[] flags = new int[11];
        flags[0] = ByteCodec.toBit(isFlagged());
        flags[1] = ByteCodec.toBit(isMarkedValid());
        flags[2] = getTargetTypeIndex();
        // Square-root scale, the inverse of setAltitudeLevelFromSpeed, rounded so a read level
        // goes out as the 8-bit value it came in as.
        flags[3] = (int) Math.round(Math.sqrt(altitudeLevel / 0.3048));
        flags[4] = ByteCodec.toBit(isAlarm());
        flags[5] = ByteCodec.toBit(isNight());
        // The serial number is treated as an interval in seconds and turned by the application
        // into the 4-bit index the byte constructor converts back.
        flags[6] = (int) application.encodeInterval((int) getSerialNumber());
        flags[8] = getTypeIndex();
        flags[9] = ByteCodec.toBit(isSpecial());
        flags[10] = ByteCodec.toBit(isWeather());
        byte[] withFlags = ByteCodec.concat(withNames, ByteCodec.packBits(flags, new int[]{2, 1, 3, 8, 1, 1, 4, 7, 3, 1, 1}));
        int[] suffixValues = new int[6];
        int[] suffixLengths = {5, 6, 2, 2, 1, 16};
        suffixValues[0] = 0;
        // Only the sixth character goes in this 6-bit field; a call sign of five or fewer
        // characters sends a space, which decoding trims away.
        suffixValues[1] = ByteCodec.encodeChar(callSignCode != null && callSignCode.length() > 5 ? callSignCode.charAt(5) : ' ');
        // The source-code index setSourceCodeFromIndex reads: 'P', 'I', else 'A'.
        suffixValues[2] = sourceCode == 'P' ? 0 : sourceCode == 'I' ? 2 : 1;
        suffixValues[3] = 0;
        // Timestamp is cast to int, so only its low 32 bits are packed.
        byte[] withTime = ByteCodec.concat(ByteCodec.concat(withFlags, ByteCodec.packBits(suffixValues, suffixLengths)),
                ByteCodec.packBits(new int[]{(int) getTimestampValue()}, new int[]{32}));
        // Each character of the trimmed comment takes two bytes: "SOS" gives 6 bytes, followed by
        // 14 zero bytes below.
        byte[] commentBytes = comment.getText().trim().getBytes(Charset.forName("UTF-16LE"));
        byte[] result = ByteCodec.concat(withTime, commentBytes);
        // pad the comment with zero bytes up to 20 bytes
        byte[] pad = new byte[1];
        // Adds one zero byte per pass until the comment part reaches 20 bytes; a comment already
        // 20 bytes or longer gets none.
        for (int length = commentBytes.length; length < 20; length++) {
            pad[0] = 0;
            result = ByteCodec.concat(result, pad);
        }
        // Same counting and timer side effects as getSummary, so encoding and summarising one
        // message counts it twice.
        incrementAltTypeCount(category);
        MessageProcessor.startTimer(context.getCount());
        return result;
    }

    public char getPositionSource() {
        return positionSource;
    }

    /**
     * Paired with setPositionSourceCode; any character outside the five gives 0, which decodes as
     * 'M'.
     */
    public int getPositionSourceIndex() {
        switch (positionSource) {
            case '3': return 3;
            case 'C': return 4;
            case 'E': return 6;
            case 'G': return 2;
            case 'M': return 1;
        }
        return 0;
    }

    public int getReliability() {
        return reliability;
    }

    /**
     * Clamps to 0–100, within the 7 bits the first word gives reliability.
     */
    public void setReliability(int element) {
        reliability=element<0?0:element;
        reliability=reliability>100?100:reliability;
    }

    public void setSerialNumber(long element) {
        serialNumber=element;
    }

    public void setValid(boolean element) {
        valid=element;
    }

    public char getStatusFlag() {
        return statusFlag;
    }

    public int getFlightRuleCode() {
        return flightRuleCode;
    }

    public char getSourceCode() {
        return sourceCode;
    }

    public char getTypeCode() {
        return typeCode;
    }

    // The sync status is sent as the class code (AppConstants.statusCode), with 'B' for dead
    // reckoning when that flag is set.
    public void setSyncStatus(AppConstants.SourceStatus status, boolean deadReckoning) {
        // A null status is treated as OFF before the class code is chosen.
        setClassCodeFromType(status == null ? AppConstants.SourceStatus.OFF : status, deadReckoning);
    }

    // Report details the dispatcher fills in besides the wire fields.
    private AppConstants.AffiliationType affiliation;
    private char reportType;
    private char fixQuality;
    private double velocity;
    private char subType;
    private String symbol;
    private int positionFormat;
    private app.messages.Label label;
    private double pitch;
    private double roll;
    private double yaw;
    private int mode;
    private int batteryLevel;
    private String address;
    private int orientation;

    /** The report interval (seconds) goes out as the serial number field. */
    public void setReportInterval(long reportInterval) { setSerialNumber(reportInterval); }
    public void setAffiliation(AppConstants.AffiliationType affiliation) { this.affiliation = affiliation; }
    public void setReportType(char reportType) { this.reportType = reportType; }
    public void setFixQuality(char fixQuality) { this.fixQuality = fixQuality; }
    public void setVelocity(double velocity) { this.velocity = velocity; }
    public void setSubType(char subType) { this.subType = subType; }
    public void setSymbol(String symbol) { this.symbol = symbol; }
    public void setPositionFormat(int positionFormat) { this.positionFormat = positionFormat; }
    public void setLabel(app.messages.Label label) { this.label = label; }
    public void setPitch(double pitch) { this.pitch = pitch; }
    public void setRoll(double roll) { this.roll = roll; }
    public void setYaw(double yaw) { this.yaw = yaw; }
    /**
     * Separate from the application sync mode that isSupportedMode and getSummary read.
     */
    public void setMode(int mode) { this.mode = mode; }
    public void setBatteryLevel(int batteryLevel) { this.batteryLevel = batteryLevel; }
    public void setAddress(String address) { this.address = address; }
    public void setOrientation(int orientation) { this.orientation = orientation; }

    }
