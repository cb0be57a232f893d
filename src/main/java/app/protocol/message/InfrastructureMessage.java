package app.protocol.message;

import android.util.Log;

import app.fields.FieldParser;
import app.messages.LocationInit;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.List;

/**
 * Implementation of Message2 for message type MSG_INFRASTRUCTURE
 */
public class InfrastructureMessage extends BaseMessage implements Message2 {

    private int type;
    private int version;
    private int sequence;
    private int length;

    private int maxSize = 0;

    private int offset = 0;

    private static final String CLASS_NAME = InfrastructureMessage.class.getSimpleName();

    /**
     * Creates a new instance of InfrastructureMessage
     */
    public InfrastructureMessage() {
        super();

        messageType = MessageProtocol.MsgType.MSG_INFRASTRUCTURE;
        setEnabled(false);

        maxSize = 20;
    }

    /**
     * Creates a new instance of InfrastructureMessage
     * @param fields the fields to be parsed
     * @param offset the field offset to start parsing from
     */
    public InfrastructureMessage(List<String> fields, int offset) {
        super();

        messageType = MessageProtocol.MsgType.MSG_INFRASTRUCTURE;
        setEnabled(false);

        this.parseFields(fields, offset);

        maxSize = 20;
    }

    /**
     * Creates a new instance of InfrastructureMessage
     * @param bytes the message bytes to be parsed.
     */
    public InfrastructureMessage(byte[] bytes){
        super();

        messageType = MessageProtocol.MsgType.MSG_INFRASTRUCTURE;
        setEnabled(false);

        byte[] work = new byte[4];
        System.arraycopy(bytes, 0, work, 0, 4);
        int[] i_bits = {4,4,8,16};
        int[] values = ByteCodec.unpackBits(work, i_bits);
        
        setType(values[0]);
        setVersion(values[1]);        
        
        if (type == 0) {
            setSequence(values[3]);
            
            System.arraycopy(bytes, 4, work, 0, 4);
            int[] i_bits2 = {16,16};
            values = ByteCodec.unpackBits(work, i_bits2);

            setLength(values[0]);
            setFlagChar(ByteCodec.intToBool(values[0]) ? 'I' : ' ');

            System.arraycopy(bytes, 8, work, 0, 4);
            int[] i_bits3 = {16, 16};
            values = ByteCodec.unpackBits(work, i_bits3);

            LifeRingApplication.getInstance().setTrackingPaused(ByteCodec.intToBool(values[0]));
        }

        maxSize = 20;
    }

    /**
     * getter method for the length of this message
     * @return the length of this message
     */
    @Override
    public int getLength(){
        return maxSize;
    }

    /**
     * converts the flag character to upper case; the result is not stored.
     * @param flag the flag character
     */
    public void setFlagChar(char flag) {
      flag = Character.toUpperCase(flag);
    }

    /**
     * store the length of the infrastructure packet array
     * @param length total number of packet entries
     */
    public void setLength(int length){
        this.length = length;
    }
    
    /**
     * parse the object fields of a MSG_INFRASTRUCTURE
     * @param fp_fields fields of the message
     * @param offset corresponding object field offset of where to start parsing the message from
     */
    @Override
    public void parseFields(FieldParser fp_fields, int offset){
        this.offset = offset;
        if (fp_fields == null || fp_fields.getFields() == null || offset < 0 || offset >= fp_fields.getFields().size()){
            Log.e(BaseMessage.TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, offset));
            return;
        }
        
        context = new MessageHeader(fp_fields.getFields(), offset);
        this.offset = context.getOffset();

        setType(fp_fields.fieldInt(this.offset++));
        setVersion(fp_fields.fieldInt(this.offset++));
        if (type == 0) {
          setSequence(fp_fields.fieldInt(this.offset++));
          
          setLength(fp_fields.fieldInt(this.offset++));
          setFlagChar(fp_fields.fieldChar(this.offset++));
        }
    }

    /** store the message type
     * @param type - message type (0 or 1; other values are stored as -1)
     */
    public void setType(int type){
    	if (type != 0 && type != 1) {
    		type = -1;
    	}
        this.type = type;
    }

    /**
     * getter method call to arrive at the summary, used in logging.
     * @return the output format of logging this object instance
     */
    @Override
    public String getSummary(){
        StringBuffer sb = new StringBuffer();
        
        sb.append(context.describe());
        sb.append(":");
        sb.append(getType());
          sb.append(":");
          sb.append(getVersion());
          sb.append(":");
          LifeRingApplication computer = LifeRingApplication.getInstance();
          LocationInit env = computer.getConfig();
          sb.append(env.getStorageBytes() / 1024);
          sb.append(":");
          sb.append(env.getBatteryLevel());
          sb.append(":");
          sb.append(400);
          sb.append(":");
          sb.append(FieldParser.boolToChar(env.isBluetoothConnected(), false, false));
          sb.append(":");
          sb.append(FieldParser.boolToChar(env.isWifiConnected(), false, false));
          sb.append(":");
          sb.append(LifeRingApplication.getInstance().getConfig().getBaseUrl());
        
        return sb.toString();
    }

    /**
     * set the sequence value
     * @param sequence
     */
    public void setSequence(int sequence) {
      this.sequence = sequence;
    }

    /**
     * set the version value.
     * @param version - the version
     */
    public void setVersion(int version){
      
        this.version = version;
    }

    /**
     * method call for the detail of this object within the logging process.
     * @return object details, for use in logging process.
     */
    @Override
    public String getDetail(){
        StringBuffer sb = new StringBuffer();
        sb.append(super.getDetail());
        sb.append(getType());
        return sb.toString();
    }

    /**
     * method call to write the object fields for this message to a byte array
     * @return byte array containing the output format of this object
     */
    @Override
    public byte[] toBytes() {
        LifeRingApplication computer;
        LocationInit env;

        byte[] byteStream = new byte[0];
        int[] bitSizes = {4,4,8,16};
        int[] bitsValues =  {getType(), getVersion(), 0, 400};
        byteStream = ByteCodec.appendBytes(byteStream, ByteCodec.packBits(bitsValues, bitSizes));
        
        computer = LifeRingApplication.getInstance();
        env = computer.getConfig();
    
        int[] partValues = new int[2];
        int[] batteryValues = new int[2];
        
        // PACK ... part 1: storage and battery
        partValues[0] = (int) Math.min(env.getStorageBytes() / 1024, 0xFFFF);
        batteryValues[0] = env.getBatteryLevel();

        bitSizes = new int[]{16, 16};
        bitsValues = new int[]{ partValues[0], batteryValues[0] };
        byteStream = ByteCodec.appendBytes(byteStream, ByteCodec.packBits(bitsValues, bitSizes));

        // PACK ... part 2: bluetooth and wifi state
        partValues[0] = ByteCodec.boolToInt( env.isBluetoothConnected() );
        partValues[1] = ByteCodec.boolToInt( env.isWifiConnected() );
    
        bitSizes = new int[]{16, 16};
        bitsValues = new int[]{ partValues[0], partValues[1]};
        byteStream = ByteCodec.appendBytes(byteStream, ByteCodec.packBits(bitsValues, bitSizes));

        // PACK ... part 3: the value sent depends on the version
        int[] withdraw = new int[2];
        if (getVersion() > 2)
          withdraw[0] = LifeRingApplication.getInstance().getConfig().getCurrentValue();
        else if (getVersion() > 1)
          withdraw[0] = ((LifeRingApplication.getInstance().getConfig().getCurrentValue() == 0) ? ByteCodec.boolToInt(true) : ByteCodec.boolToInt(false));
        else
          withdraw[0] = ByteCodec.boolToInt(false);
        withdraw[1] = 0;
        bitsValues = new int[]{withdraw[0], withdraw[1]};
        bitSizes = new int[]{16, 16};
        byteStream = ByteCodec.appendBytes(byteStream, ByteCodec.packBits(bitsValues, bitSizes));
        
        // SUFFIX... 
        byteStream = ByteCodec.appendBytes(byteStream, new byte[4]);
        
        return byteStream;
    }

    /**
     * getter method to retrieve the stored length value.
     * @return the stored length value
     */
    public int getLengthField(){

        return length;
    }

    /**
     * a getter method to retrieve the message type
     * @return the message type
     */
    public int getType(){
        return type;
    }

    /**
     * get sequence
     * @return sequence
     */
    public int getSequence() {
      return sequence;
    }

    /**
     * getter method to retrieve the version
     * @return the version
     */
    public int getVersion(){
      return version;
    }

}
