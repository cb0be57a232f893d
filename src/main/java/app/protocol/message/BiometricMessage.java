package app.protocol.message;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import android.util.Log;

import java.util.List;

import app.fields.FieldParser;
import app.messages.UpperKey;

/**
 * Implementation of Message for message type MSG_BIOMETRIC
 */
public class BiometricMessage extends BaseMessage implements Message2 {

	private int pulse;
	private int heartRate;
	private float temperature;
	
	private int systolic;
	private int diastolic;
	private int spo2;

  private int maxSize = 0;

  private static final String TAG = AppConstants.appTag;

  /** Creates a new instance of BiometricMessage */
  public BiometricMessage() {
      super();
      
      messageType = MessageProtocol.MsgType.MSG_BIOMETRIC;
      setEnabled(true);

      int sg_pulse = 0; // no reading yet: a new message starts with every vital at 0

      setPulse(sg_pulse);

      maxSize = 8;
  }
  
  /**
   * Creates a new instance of BiometricMessage
   * @param bytes message bytes
   */
  public BiometricMessage(byte[] bytes, UpperKey UpperFeed) {
      try {
        messageType = MessageProtocol.MsgType.MSG_BIOMETRIC;
        setEnabled(true);
        
        byte[] work = new byte[4];

        int[] bitSizes = {8,8,8,8};
        
        System.arraycopy(bytes, 0, work, 0, 4);
        
        int[] values = ByteCodec.unpackBits(work, bitSizes);
        
        setSystolic(values[0]);
        setDiastolic(values[1]);
        setPulse(values[2]);
        setSpo2(values[3]);

        int[] bitSizes2 = {8,8,4,12};

        System.arraycopy(bytes, 4, work, 0, 4);
        
        values = ByteCodec.unpackBits(work, bitSizes2);

        setHeartRate(values[0]);
        setTemperature(values[3] / 10f);
        
        maxSize = 8;
      } catch (Exception ex){
          Log.e(TAG, "Unable to read biometric message bytes", ex);
      }
  }

  /**
   * getter method for the length of this object
   * @return the length of this entry
   */
  @Override
  public int getLength(){
      
      return maxSize;
  }

	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}

	public void setPulse(int pulse) {
		this.pulse = pulse;
	}
	
  /**
   * method call to parse fields depending on input
   * @param fields the value list from object
   * @param offset the offset of the field to start parsing from
   */
  @Override
  public void parseFields(List<String> fields, int offset) {
      // create an instance of a FieldParser and pass this off
      FieldParser fp_fields = new FieldParser(fields, "\n");
      this.parseFields(fp_fields, offset);
  }
  
  /**
   * parse the fields of an biometric message
   * @param fp_fields fields
   * @param offset offset to start parsing from
   */
  @Override
  public void parseFields(FieldParser fp_fields, int offset){
  }

	public void setDiastolic(int diastolic) {
		this.diastolic = diastolic;
	}

  /**
   * method call for a summary from the object, called during logging process
   * @return summary from object
   */
  @Override
  public String getSummary() {
      StringBuffer sb = new StringBuffer();
      
      return sb.toString();
  }

	public void setSpo2(int spo2) {
		this.spo2 = spo2;
	}

	public void setSystolic(int systolic) {
		this.systolic = systolic;
	}

	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}

  /**
   * getter method for the details of this entry, used in the logging process
   * @return the details of this entry
   */
  @Override
  public String getDetail(){
      StringBuffer sb = new StringBuffer();
    
      return sb.toString();
  }

  /**
   * method call to write the object fields to a byte array
   * @return this objects data fields as bytes
   */
  @Override
  public byte[] toBytes() {
      
      byte[] byteStream = new byte[0];

      int[] bitSizes = {8,8,8,8};
      
      // PACK ... part 1
      int[] values = new int[4];
      values[0] = systolic;
      values[1] = diastolic;
      values[2] = pulse;
      values[3] = spo2;

      byteStream = ByteCodec.appendBytes(byteStream, ByteCodec.packBits(values, bitSizes));

      // PACK ... part 2
      values[0] = heartRate;
      values[1] = 0;
      values[2] = 0;
      values[3] = Math.round(temperature * 10);
      
      int[] bitSizes2 = {8,8,4,12};

      byteStream = ByteCodec.appendBytes(byteStream, ByteCodec.packBits(values, bitSizes2));
      
      return byteStream;
  }

	public int getPulse() {
		return pulse;
	}

	public int getDiastolic() {
		return diastolic;
	}

	public int getSpo2() {
		return spo2;
	}

	public int getSystolic() {
		return systolic;
	}

	public int getHeartRate() {
		return heartRate;
	}

	public float getTemperature() {
		return temperature;
	}
}
