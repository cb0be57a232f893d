/*
 * Carries a single acknowledgement number, read either from text fields that follow a message
 * header or from a byte buffer, and written back as a colon-joined summary or as bytes. Every
 * constructor marks the message type as acknowledge, disables it and finishes with a reported
 * length of 4. Only parseFields sets the header context that getSummary reads.
 */
package app.protocol.message;

import android.util.Log;

import java.util.List;

import app.fields.FieldParser;
import com.lornevex.android.apps.lifering.AppConstants;

public class AcknowledgeMessage extends BaseMessage implements Message2 {

    private static final String TAG = AppConstants.appTag;
    private static final String CLASS_NAME = AcknowledgeMessage.class.getSimpleName();    
    private long ackNumber;    
    
    private int length;
    private int offset;

    public AcknowledgeMessage() {
        super();
        
        offset = 0;
        length = 0;
        
        messageType = MessageProtocol.MsgType.MSG_ACKNOWLEDGE;
        setEnabled (false);
        
        length = 4;
        
    }
    
    /**
    * 
    * @param fields
    * @param offset 
    */
    public AcknowledgeMessage(List<String> fields, int offset){
        super();

        this.offset = 0;
        length = 0;
        
        messageType = MessageProtocol.MsgType.MSG_ACKNOWLEDGE;
        setEnabled (false);
        parseFields (fields,  offset);
        
        length = 4;
    }

    /**
    * 
    * @param bytes  
    */
    public AcknowledgeMessage(byte[] bytes) {
        super();
        offset = 0;
        length = 0;
        
        messageType = MessageProtocol.MsgType.MSG_ACKNOWLEDGE;
        setEnabled (false);
        
        // The whole buffer is decoded as the acknowledgement number, and no header is read on this
        // path.
        setAckNumber (ByteCodec.bytesToLong(bytes));
        
        length = 4;
    }
    
    @Override
    public int getLength() {
        return length;
    }
    
    /**
    * 
    * @param parse
    * @param offset 
    */
    @Override
    public void parseFields (FieldParser parse, int offset) {
        this.offset = offset;
        // Rejects a null parser or field list and any offset outside the list, logging an error
        // and leaving the ack number unchanged.
        if (parse != null &&  parse.getFields() != null 
                && offset >= 0 && offset < parse.getFields().size()) {            
            context = new MessageHeader (parse.getFields(), offset);
            // The header reports where its own fields end, and the ack number is the next field
            // after it.
            this.offset = context.getOffset();
            setAckNumber (parse.fieldInt(this.offset++));
        }
        else {
            Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, offset));                        
        }
    }

    public void setAckNumber(long ackNumber) {
        this.ackNumber = ackNumber;
    }
    
    @Override
    public String getSummary() {
        // Joins the header description and the number with a colon, so a header followed by ack 17
        // ends in ":17".
        StringBuffer b = new StringBuffer();
        b.append(context.describe());
        b.append(":");
        b.append(ackNumber);

        return b.toString();
    }

    @Override
    public String getDetail() {
        StringBuffer b = new StringBuffer();
        b.append(super.getDetail());
        b.append(ackNumber);
        b.append(" ");

        return b.toString();
    }


    @Override
    public byte[] toBytes() {      
        return ByteCodec.longToBytes(ackNumber);
    }

    

    public long getAckNumber() {
        return ackNumber;
    }


}
