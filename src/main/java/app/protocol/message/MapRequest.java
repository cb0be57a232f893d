/*
 * Holds a map request: four signed coordinate-like values, zone and mode flags, a zoom level and a
 * list of key/value map options. The numeric values and the zoom live in one RangeFilter, reached
 * through the setters. Three paths fill them: the argument constructor, parseFields from a
 * line-based field list, and the byte constructor from a 64-byte record. toBytes writes that
 * record as four 32-bit sign-magnitude words followed by 12 text chunks carrying the options
 * joined by ';', the same layout the byte constructor reads word for word.
 */
package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.ArrayList;
import java.util.List;

import app.fields.FieldParser;
import app.messages.NamePair;
import app.messages.RangeFilter;

public class MapRequest extends BaseMessage implements Message2 
{
    private static final String CLASS_NAME = MapRequest.class.getSimpleName();
    
    /**
     * Slot use: longitude micro in SecondMin, heading micro in FirstMin, speed micro in SecondMax,
     * latitude micro in FirstMax, and the zoom level (set through setZoomLevel) in Channel.
     */
    private RangeFilter   position      = new RangeFilter();
    /**
     * Either 'Z' or a space when set through setZoneFlag. The argument constructor stores its
     * argument as given.
     */
    private char          zoneFlag;
    /**
     * 'S', 'A' or '?' when set through setModeFlag.
     */
    private char          modeFlag;
    /**
     * Key/value pairs in insertion order; duplicate keys are kept.
     */
    private ArrayList<NamePair> mapOptions    = new ArrayList<NamePair>();

    /**
     * 64 after any constructor: 16 bytes of coordinate words plus 12 four-byte text chunks.
     */
    private int length = 0;
    /**
     * Cursor into the field list while parseFields runs.
     */
    private int offset = 0;

    public MapRequest()
    {
        super();
        this.messageType = MessageProtocol.MsgType.MSG_MAP_REQUEST;
        this.setEnabled(false);
        this.length = 64;
    }
    
    public MapRequest(long _longitude, long _heading, long _speed, 
                      long _latitude, char _zoneFlag, int _zoomLevel,
                      ArrayList<NamePair>_mapOptions)
    {
        super();
        this.messageType = MessageProtocol.MsgType.MSG_MAP_REQUEST;
        this.setEnabled(false);
        this.setLongitudeMicro(_longitude);
        this.setHeadingMicro(_heading);
        this.setSpeedMicro(_speed);
        this.setLatitudeMicro(_latitude);
        // Assigned directly, so a lowercase 'z' stays lowercase and later encodes as zone bit 0,
        // because getZoneFlagCode tests only 'Z'.
        this.zoneFlag = _zoneFlag;
        // Mode defaults to 'S' and becomes 'A' when the configured feature codes contain "CV".
        this.setModeFlag('S');
        if (LifeRingApplication.getInstance().getConfig().getFeatureCodes().contains("CV"))
            this.setModeFlag('A');
        // The zoom level goes into the Channel slot, which toBytes writes as a 5-bit field, so only
        // 0 to 31 fit.
        this.setZoomLevel(_zoomLevel); 
        this.setMapOptions(_mapOptions);
        this.length = 64;
    }
    
    public MapRequest (byte[] _bytes)
    {
        super();
        this.messageType = MessageProtocol.MsgType.MSG_MAP_REQUEST;
        this.setEnabled(false);
        
        int[]    iValues;
        // First word: 25-bit magnitude, sign bit, zone bit, mode bit and 4 pad bits.
        int[]    iTemplate = {25, 1, 1, 1, 4};
        byte[]   bytes = new byte[4];
        int i = 0;
        int j = 0;
        
        System.arraycopy(_bytes, i, bytes, 0, 4);
        iValues = ByteCodec.unpackBits(bytes, iTemplate); 
        
        // Sign-magnitude: a set sign bit negates the decoded value. setLongitude then scales it by
        // 1E06 into the SecondMin slot.
        if (iValues[1] == 1)
            this.setLongitude(-1.0 * ByteCodec.decode25Bit(iValues[0]));
        else
            this.setLongitude( 1.0 * ByteCodec.decode25Bit(iValues[0]));
        this.setZoneFlagCode(iValues[2]);
        // Mode bit 1 gives 'S' and 0 gives 'A'.
        this.setModeFlagCode(iValues[3]);
        j = 4;

        System.arraycopy(_bytes, j, bytes, 0, 4);
        // Second word: 26-bit magnitude, sign bit, then the 5-bit zoom level.
        int[] _template = {26, 1, 5};
        iValues = ByteCodec.unpackBits(bytes, _template); 
        
        // setSpeed stores into the FirstMin slot, the same slot toBytes packs into this word.
        if (iValues[1] == 1)
            this.setSpeed(-1.0 * ByteCodec.decode26Bit(iValues[0]));
        else
            this.setSpeed( 1.0 * ByteCodec.decode26Bit(iValues[0]));
        this.setZoomLevel(iValues[2]); 
        j = 8;

        System.arraycopy(_bytes, j, bytes, 0, 4);
        // Third word: 25-bit magnitude, sign bit and 6 pad bits. setAltitude stores into the
        // SecondMax slot that toBytes packs here.
        int[] _template2 = {25, 1, 6};
        iValues = ByteCodec.unpackBits(bytes, _template2); 
        
        if (iValues[1] == 1)
            this.setAltitude(-1.0 * ByteCodec.decode25Bit(iValues[0]));
        else
            this.setAltitude( 1.0 * ByteCodec.decode25Bit(iValues[0]));
        
        j = 12;

        System.arraycopy(_bytes, j, bytes, 0, 4);
        // Fourth word: 26-bit magnitude, sign bit and 5 pad bits, read into the FirstMax slot.
        int[] _template3 = {26, 1, 5};
        iValues = ByteCodec.unpackBits(bytes, _template3); 
        
        if (iValues[1] == 1)
            this.setLatitude(-1.0 * ByteCodec.decode26Bit(iValues[0]));
        else
            this.setLatitude( 1.0 * ByteCodec.decode26Bit(iValues[0]));
        j = 16;
        
        StringBuffer sb = new StringBuffer();
        // Bytes 16 to 63 hold the 12 text chunks. The joined text is not trimmed before splitting.
        for (i = 0; i < 12; i++)
        {
            System.arraycopy(_bytes, j, bytes, 0, 4);
            sb.append(ByteCodec.decodeText(bytes));
            j += 4;
        }
        
        // Map options text: "key value;key value;..."
        String mapOptionString = sb.toString();
        // key and value carry over from pair to pair. For "zoom 5;layer roads", the ';' adds
        // (zoom, 5) and the leftover text adds (layer, roads) after the loop.
        String key = new String("");
        String value = new String("");
        sb = new StringBuffer();
        // Splits on ' ' and ';'. Text after the last ';' is added as the final pair. A pair with no
        // space reuses the previous key, and a second space replaces the key.
        for (i = 0; i < mapOptionString.length(); i++)
        {
            if (mapOptionString.charAt(i) == ' ')
            {
                key = sb.toString();
                sb = new StringBuffer();
            }
            else if (mapOptionString.charAt(i) == ';')
            {
                value = sb.toString();
                sb = new StringBuffer();

                this.addMapOption(new NamePair(key,value));
            }
            else
            {
                sb.append(mapOptionString.charAt(i));
            }
        }
        // Text that ends in ';' leaves nothing here, so no empty trailing pair is added.
        if (sb.length() > 0)
        {
            value = sb.toString();
            this.addMapOption(new NamePair(key,value));
        }
        
        this.length = 64;
    }

    @Override
    public int getLength() {
        return length;
    }

    public NamePair addMapOption(String _key, String _value)
    {
        // A null key or value is logged and rejected with a null result; empty strings are
        // accepted.
        if ((_key == null) || (_value == null))
        {
            Log.e(TAG, String.format("%s - Error adding entry to map options - mapOption element(s) were null", CLASS_NAME));
            return null;
        }
        NamePair mapOption = new NamePair(_key, _value);
        return (this.addMapOption(mapOption));
    }

    /**
     * Appends without looking for an existing key and returns the same pair, or logs and returns
     * null when given null.
     */
    public NamePair addMapOption(NamePair _mapOption)
    {
        NamePair result = null;
        if (_mapOption != null)
        {
            result = _mapOption;
            this.mapOptions.add(_mapOption);
        }
        else
        {
            Log.e(TAG, String.format("%s - Error adding entry to map options - mapOption was null", CLASS_NAME));
        }
        return result;
    }

    /**
     * @param _zoneFlag the zoneFlag to set
     */
    public void setZoneFlag(char _zoneFlag) 
    {
        // Only 'Z' or 'z' is kept, stored as 'Z'; anything else becomes a space.
        if (Character.toUpperCase(_zoneFlag) == 'Z')
            this.zoneFlag = Character.toUpperCase(_zoneFlag);
        else
         this.zoneFlag = ' ';
    }

    //************************************************
    // setLatitude
    //************************************************
    public void setLatitude(double _latitude)
    {
        // Degrees are scaled to millionths and the cast truncates toward zero, so 12.3456789
        // becomes 12345678.
        this.setLatitudeMicro((long)(_latitude * 1E06));
    }

    //************************************************
    // setZoneFlagCode
    //************************************************
    public void setZoneFlagCode(int _intZoneFlag)
    {
        char zoneFlag = ' ';
        // Only code 1 means 'Z'; every other value clears the zone to a space.
        if (_intZoneFlag == 1) 
            zoneFlag = 'Z';
        this.setZoneFlag(zoneFlag);
    }

    public void setMapOptions(ArrayList<NamePair> _mapOptions)
    {
        // The caller's list itself is kept, so later changes to it show here. Null keeps the
        // current list.
        if (_mapOptions != null)
            this.mapOptions = _mapOptions;
    }
    
    @Override
    public void parseFields(List<String> _fields, int _offset) 
    {
        FieldParser fields = new FieldParser(_fields, "\n");
        this.parseFields(fields, _offset);
    }
   
    @Override
    public void parseFields(FieldParser _fields, int _offset) 
    {
        this.offset = _offset;
        
        // A null list or an offset outside the list is only logged; nothing is parsed and earlier
        // values stay.
        if ((_fields == null) || (_fields.getFields() == null) || (_offset < 0) || (_offset >= _fields.getFields().size()))
        {
            Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, _offset));
        }
        else
        {
            // The header is read first, and its offset marks where the body fields begin.
            context = new MessageHeader(_fields, _offset);
            this.offset = context.getOffset();
            // Seven body fields follow in order: longitude, heading, speed, latitude, zone, mode
            // and zoom, each into the slot its setter names.
            this.setLongitudeMicro(_fields.fieldLong(offset++));
            this.setHeadingMicro(_fields.fieldLong(offset++));
            this.setSpeedMicro(_fields.fieldLong(offset++));
            this.setLatitudeMicro(_fields.fieldLong(offset++));
            this.setZoneFlag(_fields.fieldChar(offset++));
            this.setModeFlag(_fields.fieldChar(offset++));
            this.setZoomLevel(_fields.fieldInt(offset++));
            
            // The next field holds all options, separated by ';'.
            FieldParser nameValues = new FieldParser(_fields.fieldString(offset++),";");
            if (nameValues.getFields() != null)
            {
                for (int i = 0; i < nameValues.getFields().size(); i++)
                {
                    String nameValue = nameValues.fieldString(i);
                    if (nameValue != null)
                    {
                        String name = null;
                        String value = null;
                        // Split at the first space only, so "layer roads main" gives (layer,
                        // "roads main"). With no space, or a space at index 0, the whole item is
                        // the key and the value is empty.
                        int j = nameValue.indexOf(' ');
                        if (j > 0)
                        {
                            name = nameValue.substring(0, j);
                            value = nameValue.substring(j + 1);
                            this.addMapOption(name, value);
                        }
                        else
                        {
                            this.addMapOption(nameValue, "");
                        }
                    }
                }

            }
        }
    }
    
    //************************************************
    // setModeFlag
    //************************************************
    public void setModeFlag(char _modeFlag)
    {
        // Only 'S' or 'A', in either case, is kept uppercased. Anything else becomes '?', which
        // getModeFlagCode encodes as 0 and the byte parser reads back as 'A'.
        if ((Character.toUpperCase(_modeFlag) == 'S') ||
            (Character.toUpperCase(_modeFlag) == 'A'))
            this.modeFlag = Character.toUpperCase(_modeFlag);
        else
         this.modeFlag = '?';
    }
    

    //************************************************
    // setLongitude
    //************************************************
    public void setLongitude(double _longitude)
    {
        this.setLongitudeMicro((long)(_longitude * 1E06));
    }

    //************************************************
    // setModeFlagCode
    //************************************************
    public void setModeFlagCode(int _intModeFlag)
    {
        // Only code 1 means 'S'; any other value means 'A'.
        char modeFlag = 'A';
        if (_intModeFlag == 1) 
            modeFlag = 'S';
        this.setModeFlag(modeFlag);
    }

    //************************************************
    // setLatitudeMicro
    //************************************************
    public void setLatitudeMicro(long _latitudeMicro)
    {
        this.position.setFirstMax(_latitudeMicro);
    }

    
    @Override
    public String getSummary() 
    {
        // Parts are joined with ':' in this order: header, SecondMin, FirstMin, SecondMax,
        // FirstMax, zone, mode, zoom. A trailing ':' is written even when there are no options.
        StringBuffer sb = new StringBuffer();
        sb.append(context.describe());
        
        sb.append(":");
        sb.append(position.getSecondMin());
        sb.append(":");
        sb.append(position.getFirstMin());
        sb.append(":");
        sb.append(position.getSecondMax());
        sb.append(":");
        sb.append(position.getFirstMax());
        sb.append(":");
        sb.append(this.zoneFlag);
        sb.append(":");
        sb.append(this.modeFlag);
        sb.append(":");
        sb.append(position.getChannel());
        sb.append(":");
        if ((mapOptions != null) && !mapOptions.isEmpty())
        {
            sb.append(this.getMapOptionsText());
        }
        
        return sb.toString();
    }

    //************************************************
    // setAltitude
    //************************************************
    public void setAltitude(double _altitude)
    {
        // The value gets the same 1E06 scaling as the coordinates but lands in the SecondMax slot.
        this.setSpeedMicro((long)(_altitude * 1E06));
    }

    //************************************************
    // setZoomLevel
    //************************************************
    public void setZoomLevel(int _zoomLevel)
    {
        this.position.setChannel(_zoomLevel);
    }

    //************************************************
    // setLongitudeMicro
    //************************************************
    public void setLongitudeMicro(long _longitudeMicro)
    {
        this.position.setSecondMin(_longitudeMicro);
    }

    //************************************************
    // setSpeed
    //************************************************
    public void setSpeed(double _speed)
    {
        // Lands in the FirstMin slot after the 1E06 scaling.
        this.setHeadingMicro((long)(_speed * 1E06));
    }

    //************************************************
    // setSpeedMicro
    //************************************************
    public void setSpeedMicro(long _speedMicro)
    {
        this.position.setSecondMax(_speedMicro);
    }

    //************************************************
    // setHeadingMicro
    //************************************************
    public void setHeadingMicro(long _headingMicro)
    {
        this.position.setFirstMin(_headingMicro);
    }
    
    @Override
    public String getDetail()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(super.getDetail());
        // Zone, mode and zoom follow the base detail, separated by spaces.
        sb.append(this.zoneFlag).append(" ").append(this.modeFlag).append(" ");
        sb.append(position.getChannel());
        return sb.toString();
    }

    
    @Override
    public byte[] toBytes() 
    {
        int i = 0;
        byte[] messageBytes = new byte[0];
        
        // Code the long fields
        int intLongitude = 0;
        int intHeading = 0;
        int intSpeed = 0;
        int intLatitude = 0;
        int[] longFieldsInputTemplate0 = {25, 1, 1, 1, 4};
        int[] longFieldsInputTemplate4 = {26, 1, 5};
        int[] longFieldsInputTemplate8 = {25, 1, 6};
        int[] longFieldsInputTemplate12 = {26, 1, 5};
        int[] longFieldsValues = new int[5];
        
        // The slot value splits into a magnitude and a sign bit. The long-to-int cast and the
        // 25-bit field limit what survives, so magnitudes up to 33,554,431 fit.
        intLongitude = (int)Math.abs(this.position.getSecondMin());
        longFieldsValues[0] = intLongitude;
        if (this.position.getSecondMin() < 0)
            longFieldsValues[1] = 1;
        else 
            longFieldsValues[1] = 0;
        longFieldsValues[2] = this.getZoneFlagCode();
        longFieldsValues[3] = this.getModeFlagCode();
        longFieldsValues[4] = 0;     // Pad
        messageBytes = ByteCodec.concat(messageBytes, ByteCodec.packBits(longFieldsValues, longFieldsInputTemplate0));
        
        longFieldsValues = new int[3];
        intHeading = (int)Math.abs(this.position.getFirstMin());
        longFieldsValues[0] = intHeading;
        if (this.position.getFirstMin() < 0)
            longFieldsValues[1] = 1;
        else 
            longFieldsValues[1] = 0;
        // Zoom fills the last five bits of the second word.
        longFieldsValues[2] = this.getZoomLevel();
        messageBytes = ByteCodec.concat(messageBytes, ByteCodec.packBits(longFieldsValues, longFieldsInputTemplate4));
        
        longFieldsValues = new int[3];
        intSpeed = (int)Math.abs(this.position.getSecondMax());
        longFieldsValues[0] = intSpeed;
        if (this.position.getSecondMax() < 0)
            longFieldsValues[1] = 1;
        else 
            longFieldsValues[1] = 0;
        longFieldsValues[2] = 0;     // Pad
        messageBytes = ByteCodec.concat(messageBytes, ByteCodec.packBits(longFieldsValues, longFieldsInputTemplate8));
        
        longFieldsValues = new int[3];
        // A latitude of -33.865 is held as -33865000 and written as magnitude 33865000, under 2^26
        // = 67,108,864, with sign bit 1.
        intLatitude = (int)Math.abs(this.position.getFirstMax());
        longFieldsValues[0] = intLatitude;
        if (this.position.getFirstMax() < 0)
            longFieldsValues[1] = 1;
        else 
            longFieldsValues[1] = 0;
        longFieldsValues[2] = 0;     // Pad
        messageBytes = ByteCodec.concat(messageBytes, ByteCodec.packBits(longFieldsValues, longFieldsInputTemplate12));

        // Map options text in 12 chunks of up to 5 characters
        String mapOptionString = getMapOptionsText();
        // Only the first 60 characters fit the 12 chunks; the rest are not sent.
        for (i = 0; i < 12; i += 1)
        {
            String original = "";
            // Chunk i covers characters i*5 to i*5+5. For 12 characters, chunks 0 and 1 are full,
            // chunk 2 holds the last 2, and chunks 3 to 11 are empty.
            if ((i * 5) > mapOptionString.length())
            {
                original = "";
            }
            else if ((i * 5)+5 > mapOptionString.length())
            {
                original = mapOptionString.substring(i * 5);
            }
            else
            {
                original = mapOptionString.substring(i * 5, i * 5 + 5);
            }
            
            messageBytes = ByteCodec.concat(messageBytes, ByteCodec.encodeText(original));
        }
        
        
        return (messageBytes);
    }

    /**
     * @return the position
     */
    // The id of the unit that asked for the map, given once before the request is queued.
    private String senderId;

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    /**
     * Returns the filter this message holds, so changes made through it alter this message's
     * coordinates and zoom.
     */
    public RangeFilter getPosition() {
        return position;
    }

    public String getPositionText() {
        return position.describe();
    }

    /**
     * @return the zoneFlag
     */
    public char getZoneFlag() {
        return zoneFlag;
    }

    /**
     * Only an exact 'Z' gives 1.
     */
    public int getZoneFlagCode() {
        int result = 0;
        if (getZoneFlag() == 'Z') result = 1;
        return result;
    }

    /**
     * Pairs are joined with ';' in list order; an empty or null list gives an empty string.
     */
    public String getMapOptionsText(){
        StringBuffer result = new StringBuffer();
        if (mapOptions != null)
        {
            for (int i = 0; i < mapOptions.size(); i++)
            {
                if (i > 0) { result.append(";"); }
                result.append(mapOptions.get(i).joined());
            }

        }
        return result.toString();

    }
    /**
     * @return the modeFlag
     */
    public char getModeFlag() {
        return modeFlag;
    }
    
    /**
     * Only 'S' gives 1, so both 'A' and '?' encode as 0.
     */
    public int getModeFlagCode() {
        int result = 0;
        if (getModeFlag() == 'S') result = 1;
        return result;
    }

    /**
     * @return the zoom level
     */
    public int getZoomLevel() {
        // This is the Channel slot, the same value setZoomLevel writes.
        return position.getChannel();
    }

}
