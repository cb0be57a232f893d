/*
 * Carries a database admin message as a 32-byte binary record with four parts in order: a word
 * holding a 3-bit code, a 32-bit sequence word, a 16-byte token kept as hex text, and a name in
 * two text chunks. The byte constructor reads the parts in that order and uses the length field as
 * its read offset. toBytes writes them back in the same order. A message built empty has a null
 * name, so setName must be called before toBytes.
 */
package app.protocol.message;

import com.lornevex.android.apps.lifering.LifeRingApplication;

//***********************************************************************
//* DB_ADMIN message
//***********************************************************************

public class DbAdminMessage extends BaseMessage implements Message2
{
    private int code;
    private int sequence;
    private String token;
    private String name;

    /**
     * Bytes consumed by the byte constructor, 32 after a full parse (4 + 4 + 16 + 8). It stays 0
     * for an empty message and doubles as the read offset while parsing.
     */
    private int length;

    
    //*************************************************************
    // Construct Empty Message
    //*************************************************************
    public DbAdminMessage()
    {
        super();
        this.messageType = MessageProtocol.MsgType.MSG_DB_ADMIN;
        this.setEnabled(false);

        // An empty message starts with code 0, like its other fields.
        int code = 0;
        this.setCode(code);
    }
    
    //*************************************************************
    // Construct using the bytes array representation
    //*************************************************************
    public DbAdminMessage(byte[] bytes) 
    {
        super();
        this.messageType = MessageProtocol.MsgType.MSG_DB_ADMIN;
        this.setEnabled(false);

        int[] iValues = null;
        byte[] _bytes = new byte[4];

        
        // Code
        System.arraycopy(bytes, length, _bytes, 0, 4);
        // The word splits into 16, 3 and 13 bits, and only the middle 3-bit field is the code, so
        // codes run 0 to 7; the outer fields are discarded.
        iValues = ByteCodec.unpackBits(_bytes, new int[] {16,3,13}); 
        this.setCode(iValues[1]);
        // length was still 0 from field initialisation for the first copy; from here on it marks
        // the next unread byte.
        length = 4;

        // Sequence
        System.arraycopy(bytes, length, _bytes, 0, 4);
        // A single 32-bit field, so the whole second word is the sequence.
        iValues = ByteCodec.unpackBits(_bytes, new int[] {32}); 
        this.setSequence(iValues[0]);
        length += 4;
        
        // The token takes the next 16 bytes, turned into hex text by the application.
        byte[] tokenBytes = new byte[32/2];
        System.arraycopy(bytes, length, tokenBytes, 0, 32/2);
        String token = LifeRingApplication.getInstance().toHex(tokenBytes);
        this.setToken(token);
        length += 32/2;
      
        // Name text in two chunks
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < 2; j++)
        {
            System.arraycopy(bytes, length, _bytes, 0, 4);
            sb.append(ByteCodec.decodeText(_bytes));
            length += 4;
        }  
        // Each 4-byte chunk is decoded on its own, and the joined text loses leading and trailing
        // whitespace.
        this.setName(sb.toString().trim());
    }

    @Override
    public int getLength() {
        return length;
    }

    public void setCode(int code)
    {
        this.code = code;
    }
    
    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }
    
    public void setToken(String token)
    {
        this.token = token;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    //**********************************************
    // To Bytes
    //**********************************************
    @Override
    public byte[] toBytes() {
        int i = 0;
        byte[] bytes = new byte[0];
        
        // Only codes 0 to 7 fit the 3-bit middle field; the outer fields are written as 0, and the
        // parser ignores them.
        bytes = ByteCodec.concat(bytes, ByteCodec.packBits(new int[] {0, code, 0}, new int[] {16,3,13}));
        // The template has one 32-bit field, which carries the sequence.
        bytes = ByteCodec.concat(bytes, ByteCodec.packBits(new int[] {sequence, 0, 0}, new int[] {32}));
        bytes = ByteCodec.concat(bytes, LifeRingApplication.getInstance().hexToBytes(token));

        // Name text in two chunks of up to 5 characters
        for (i = 0; i < 2; i++)
        {
            // Chunk i covers characters i*5 to i*5+5. For a 7-character name, chunk 0 is the first
            // five characters and chunk 1 the last two; characters past the tenth are never
            // written.
            if ((i*5)+5 < name.length())
            {
                bytes = ByteCodec.concat(bytes, ByteCodec.encodeText(name.substring((i * 5), (i *5) + 5)));
            }
            else if ((i*5) < name.length())
            {
                bytes = ByteCodec.concat(bytes, ByteCodec.encodeText(name.substring(i * 5)));
            }
            else
            {
                // An empty chunk keeps the record at two text chunks when the name has five
                // characters or fewer.
                bytes = ByteCodec.concat(bytes, ByteCodec.encodeText(""));
            }
        }
        
        return bytes;
    }

    public int getCodeValue() {
        return code;
    }

    public String getToken() {
        return token;
    }

    public String getNameValue() {
        return name;
    }

}
