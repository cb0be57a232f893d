/*
 * Describes a list of map files with a version and a count. It is built from a line-based field
 * list or from a binary record, and written back to that binary record. The binary form has two
 * header words holding the count, up to nine 4-bit file type codes and a 5-bit version. One
 * 56-byte entry per file follows, holding a 48-byte name, an index and a timestamp. The field form
 * is a header, version and count, then name, index and type triples, with files kept in arrival
 * order and read by position through getMapFile.
 */
package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fields.FieldParser;
import app.messages.MapFileInfo;

/**
 * Map response: version, map count and the list of map files.
 */

public class MapResponse extends BaseMessage implements Message2 
{
    private static final String TAG = AppConstants.appTag;
    private static final String className = MapResponse.class.getSimpleName();
    
    private int version;
    private int mapCount;
    /**
     * getMapFile reads this list while holding its lock; the other methods read it without
     * locking.
     */
    private List<MapFileInfo> mapFiles = new ArrayList<MapFileInfo>();

    /**
     * Set only by the byte constructor: 8 header bytes plus 56 per counted file.
     */
    private int length = 0;
    private int offset = 0;
    
    public MapResponse()
    {
        super();
        this.messageType = MessageProtocol.MsgType.MSG_MAP_RESPONSE;
        this.setEnabled(false);
    }
    
    public MapResponse(List<String> fields, int offset)
    {
        super();
        this.messageType = MessageProtocol.MsgType.MSG_MAP_RESPONSE;
        this.setEnabled(false);
        this.parseFields(fields, offset);
    }
    
    public MapResponse(byte[] bytes)
    {
        super();
        this.messageType = MessageProtocol.MsgType.MSG_MAP_RESPONSE;
        this.setEnabled(false);
        
        // Per-file type codes
        int[]    iValues = new int[9];
        // First word: the first 4-bit field is the map count (0 to 15), and the other seven are
        // type codes for files 0 to 6.
        int[]    iTemplate = {4, 4, 4, 4, 4, 4, 4, 4};
        byte[]   _bytes = new byte[4];
        int i = 0;
        int j = 0;
        
        System.arraycopy(bytes, 0, _bytes, 0, 4);
        int[] header = ByteCodec.unpackBits(_bytes, iTemplate); 
        this.setMapCount(header[0]);
        // Type codes for files 0 to 6 move into iValues[0..6].
        for (i = 1; i <= 7; i++)
        {
            j = i-1;
            iValues[j] = header[i];
        }
        System.arraycopy(bytes, 4, _bytes, 0, 4);
        // Second word: type codes for files 7 and 8, a 5-bit version, 3 spare bits and 16 unused
        // bits.
        int[]iTemplate2 = {4, 4, 5, 3, 16};
        int[] header2 = ByteCodec.unpackBits(_bytes,iTemplate2);
        iValues[7] = header2[0];
        iValues[8] = header2[1];
        setVersion(header2[2]);

        // Each map file entry is 14 words after the 8-byte header
        int entryCount = Math.min(iValues.length, Math.max(0, (bytes.length - 8) / (14 * 4)));
        // Only entries fully present in the buffer are read, up to nine. A 120-byte record gives
        // (120 - 8) / 56 = 2 entries even if the count says more.
        for (i = 0; (i < this.getMapCount()) && (i < entryCount); i++)
        {
            MapFileInfo mapFile = new MapFileInfo();
            mapFile.setFileTypeCode(iValues[i]);
            
            StringBuffer sb = new StringBuffer();
            // Entry i starts at byte 8 + 56i: 48 name bytes in 12 chunks, then the index at +48
            // and the timestamp at +52.
            j = i * 14 * 4 + 8;
            for (int k = 0; k < 12; k++)
            {
                System.arraycopy(bytes, j + (0+k * 4), _bytes, 0, 4);
                sb.append(ByteCodec.decodeText(_bytes));
            }
            String mapFileName = sb.toString().trim();
            int k = 0;
            // Only the part from the last '.' is lowercased, so "ROADS.MAP" becomes "ROADS.map".
            if ((mapFileName != null) && ((k = mapFileName.lastIndexOf(".")) >= 0))
                mapFileName = mapFileName.substring(0,k) + mapFileName.toLowerCase().substring(k, mapFileName.length());
            else                 
                mapFileName = sb.toString().trim();
            mapFile.setName(mapFileName);
            System.arraycopy(bytes, j + 48, _bytes, 0, 4);
            mapFile.setIndex((int)ByteCodec.toLong(_bytes));
            System.arraycopy(bytes, j + 52, _bytes, 0, 4);
            mapFile.setTimestamp(ByteCodec.toLong(_bytes));
            
            mapFiles.add(mapFile);
        }       

        // Uses the declared count, not the number of entries read, so a count of 3 gives 176.
        this.length = getMapCount() * 14 * 4 + 8;
    }
    
    @Override
    public int getLength() {
        return this.length;
    }

    public MapFileInfo getMapFile(int _numberAsIndex) 
    {
        MapFileInfo result = null;

        synchronized (mapFiles)
        {
            // A position out of range returns null instead of throwing.
            if ((_numberAsIndex >= 0) && (_numberAsIndex < mapFiles.size()) && !mapFiles.isEmpty())
            {
                result = mapFiles.get(_numberAsIndex);
            }
        }

        return (result);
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
        
        if ((_fields == null) || (_fields.getFields() == null) || (_offset < 0) || (_offset >= _fields.getFields().size()))
        {
            Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", className, _offset));
        }
        else
        {
            context = new MessageHeader(_fields, _offset);
            this.offset = context.getOffset();
            // Version and count come straight after the header, before any file triple.
            this.setVersion(_fields.fieldInt(this.offset++));
            this.setMapCount(_fields.fieldInt(this.offset++));
            
            // The rest must be exactly 27 fields, nine name/index/type triples. If the body starts
            // at field 5, a 32-field list passes; any other size logs an error and adds no files.
            int remainder = (_fields.getFields().size() - this.offset);
            int offsetModulus = remainder % 3;
            if (offsetModulus != 0)
            {
                Log.e(TAG, String.format("%s - Invalid number of remaining fields [%d] : offset [%d] = modulus [%d]", className, remainder, 3, offsetModulus));
            }
            else 
            {
                int remainderModulus = (remainder / 3);
                if (remainderModulus == 9)
                {
                    // Only the first mapCount triples are read, so with fewer than nine files the
                    // trailing triples stay unread.
                    for (int i = 0; i < this.mapCount; i++)
                    {
                        String mapFileName = _fields.fieldString(this.offset++);
                        // An empty name still consumes its index and type fields, and the entry
                        // is skipped.
                        if ((mapFileName != null) && (mapFileName.length() > 0))
                        {
                            MapFileInfo mapFile = new MapFileInfo();
                            mapFile.setName(mapFileName);
                            mapFile.setIndex(_fields.fieldInt(this.offset++));
                            mapFile.setFileType(_fields.fieldChar(this.offset++));
   
                            mapFiles.add(mapFile);
                        }
                        else
                        {
                            this.offset += 2;
                        }
                    }
                }
                else
                {
                    Log.e(TAG, String.format("%s - Invalid number of remaining fields [%d] compared to number of map files on message [%d]", 
                                               className, remainderModulus, this.mapCount));
                }
            }
            
        }    
     }
    
    //*************************************************************
    // getSummary
    //*************************************************************
    @Override
    public String getSummary() 
    {
        StringBuffer sb = new StringBuffer();
        
        // Parts are joined with ':': header, version, count, then each file's summary.
        sb.append(context.describe());
        sb.append(":");
        sb.append(version);
        sb.append(":");
        sb.append(mapCount);
        if (mapFiles != null)
        {
            for (int i = 0; i < mapFiles.size(); i++)
            {
                sb.append(":");
                sb.append(mapFiles.get(i).summary());
            }
        }
        else
            Log.e(TAG, String.format("%s - asMessage() MapFileList is null", className));
        
        return (sb.toString());
    }

    @Override
    public String getDetail()
    {
        // Version and count follow the base detail, each followed by a space.
        return new StringBuffer().append(super.getDetail()).append(version + " ").append(mapCount + " ").toString();
    }

    /**
     * Writes the layout the byte constructor reads: the count and the file type codes (the
     * inverse of MapFileInfo.setFileTypeCode, 0 when unknown) with the version in the two header
     * words, then one 56-byte entry per map file held: name, index and timestamp.
     */
    @Override
    public byte[] toBytes()
    {
        int[] header = new int[10];
        header[0] = mapCount;
        // Only the first nine files get a code. A type missing from "ZRrSsv" gives -1 + 1 = 0, and
        // 'S' gives 3 + 1 = 4.
        for (int i = 0; i < mapFiles.size() && i < 9; i++)
            header[i + 1] = "ZRrSsv".indexOf(mapFiles.get(i).getFileType()) + 1;
        // The second word takes header[8] and header[9] as its first two fields, with the version
        // after them.
        byte[] bytes = ByteCodec.concat(ByteCodec.packBits(header, new int[] {4, 4, 4, 4, 4, 4, 4, 4}),
            ByteCodec.packBits(new int[] {header[8], header[9], version, 0, 0}, new int[] {4, 4, 5, 3, 16}));
        // Every held file is written, including any beyond nine or past mapCount.
        for (MapFileInfo mapFile : mapFiles)
        {
            // Arrays.copyOf pads the encoded name with zero bytes or cuts it to the 48-byte name
            // area the byte constructor reads.
            bytes = ByteCodec.concat(bytes, Arrays.copyOf(ByteCodec.encodeText(mapFile.getName()), 48));
            bytes = ByteCodec.concat(bytes, ByteCodec.concat(ByteCodec.longBytes(mapFile.getIndex()), ByteCodec.longBytes(mapFile.getTimestamp())));
        }
        return bytes;
    }
    
    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * @return the mapCount
     */
    public int getMapCount() {
        return mapCount;
    }

    /**
     * @param mapCount the mapCount to set
     */
    public void setMapCount(int mapCount) {
        this.mapCount = mapCount;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(int version) {
        this.version = version;
    }

}
