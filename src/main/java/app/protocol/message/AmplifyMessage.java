package app.protocol.message;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.DBLocal;

import java.util.List;

import app.messages.TrackFile;
import app.messages.UpperKey;
import app.fields.FieldParser;

/**
 * Implementation of Message2 for message type MSG_INTEL_AMPLIFY
 */
public class AmplifyMessage extends BaseMessage implements Message2 {

  private int maxSize = 0;
  private int amplifyLevel;
  private String key;
  private String title;
  private String description;
  private String contact;
  private String location;
  private String token;
  private String code;
  

  /** Creates a new instance of AmplifyMessage */
  public AmplifyMessage() {
      super();
      
      messageType = MessageProtocol.MsgType.MSG_INTEL_AMPLIFY;
      setEnabled(true);
      
      maxSize = 455;
  }
  
 /** 
  * Creates a new instance of AmplifyMessage
   */
  public AmplifyMessage(byte[] bytes, UpperKey originAddress) {
      super();
      
      messageType = MessageProtocol.MsgType.MSG_INTEL_AMPLIFY;
      setEnabled(true);

      // unpack number of fields ..
      byte[] work = new byte[4];
      System.arraycopy(bytes, 0, work, 0, 4);
      int[] bitSpread = {16, 16};
      int[] values = ByteCodec.unpackBits(work, bitSpread);
      
      setAmplifyLevel(values[0]);
    
      TrackFile ahead = LifeRingApplication.getInstance().getTrackStore().findTrackFile(originAddress, getAmplifyLevel());
      
      work = new byte[16];
      System.arraycopy(bytes, 4, work, 0, 16);
      key = new String(work);
      
      work = new byte[100];
      System.arraycopy(bytes, 20, work, 0, 100);
      title = new String(work);
      maxSize = 120;
      
      work = new byte[100];
      System.arraycopy(bytes, 120, work, 0, 100);
      description = new String(work);
      maxSize = 220;
      
      work = new byte[100];
      System.arraycopy(bytes, 220, work, 0, 100);
      contact = new String(work);
      maxSize = 320;
      
      work = new byte[100];
      System.arraycopy(bytes, 320, work, 0, 100);
      location = new String(work);
      maxSize = 420;

      work = new byte[32];
      System.arraycopy(bytes, 420, work, 0, 32);
      maxSize = 452;
      
      token = new String(work);

      work = new byte[3];
      System.arraycopy(bytes, 452, work, 0, 3);
      code = new String(work);
     
      if (ahead != null) {
        if (title != null && title.trim().length() > 0)
          ahead.getStatistics().getDetails().setTitle(title);
        if (description != null && description.trim().length() > 0)
          ahead.getStatistics().getDetails().setDescription(description);

        if (contact != null && contact.trim().length() > 0)
          ahead.getStatistics().getDetails().setContact(contact);
        if (location != null && location.trim().length() > 0)
          ahead.getStatistics().getDetails().setLocation(location);

        if (token != null && token.trim().length() > 0)
          ahead.getStatistics().getDetails().setToken(token);
        if (code != null && code.trim().length() > 0)
          ahead.getStatistics().getDetails().setCode(code);
      }
      else {
        DBLocal.getRecord(AppConstants.ServiceType.FIXEDPT, key);
      }
      
      maxSize = 455;
  }

  /**
   * getter method for the length of this object
   * @return the length of this object
   */
  @Override
  public int getLength(){
      return maxSize;
  }

  /**
   * Setter method for the amplification level
   * @param amplifyLevel amplification level
   */
  public void setAmplifyLevel(int amplifyLevel) {
      this.amplifyLevel = amplifyLevel;
  }
  
  /**
   * method call for parsing the fields of this amplify message
   * @param fields list of fields
   * @param offset offset in the amplify message where to parse from
   */
  @Override
  public void parseFields(List<String> fields, int offset) {
      // create an instance of a FieldParser and pass this off to parseFields
      FieldParser fp_fields = new FieldParser(fields, "\n");
      this.parseFields(fp_fields, offset);
  }
  
  /**
   * parse the fields of an amplify message
   * @param fp_fields fields of the message
   * @param offset corresponding object field offset to start parsing from
   */
  @Override
  public void parseFields(FieldParser fp_fields, int offset){
  
  }

  /**
   * @return summary of this object
   */
  @Override
  public String getSummary() {
      StringBuffer sb = new StringBuffer();
      
     return sb.toString();
  }
  
  /**
   * getter method to retrieve the amplify level
   * @return the amplify level
   */
  public int getAmplifyLevel() {
      return amplifyLevel;
  }
  
  /**
   * method call to retrieve the detail of this object in an appropriate format for logging purposes.
   * @return the detail line for use in logging
   */
  @Override
  public String getDetail(){
      StringBuffer sb = new StringBuffer();
      sb.append(super.getDetail());

      return sb.toString();
  }

}
