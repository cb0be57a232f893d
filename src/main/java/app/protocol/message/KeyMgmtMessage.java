package app.protocol.message;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import app.fields.FieldParser;

/**
 * Implementation of Message2 for message type MSG_KEYMGMT
 */
public class KeyMgmtMessage extends BaseMessage implements Message2 {

  private String alias;
  private String group;
  private String role;
  private String note;
  private int channel;
  private int protocolVersion = 1;
  private int level = 1;
  private int maxSize = 0;
  private int offset = 0;
  // the 4 bits after the channel (key type); 0 is a plain key update
  private int status = 0;

  /** Creates a new instance of KeyMgmtMessage */
  public KeyMgmtMessage() {
      super();

      messageType = MessageProtocol.MsgType.MSG_KEYMGMT;
      setEnabled(false);

      // a new message has level 2, the level toBytes writes in its header, goes on channel 2
      // and carries the application's initial message as its note
      int sg_level = 2;
      setLevel( sg_level );
      setChannel(2);
      setNote(LifeRingApplication.getInstance().getInitialMessage());

      maxSize = (getLevel() >= 2 ? 612 : 100);
  }

  public KeyMgmtMessage(List<String> fields, int offset) {
      messageType = MessageProtocol.MsgType.MSG_KEYMGMT;
      setEnabled(false);

      this.parseFields(fields, offset);

      maxSize = (getLevel() >= 2 ? 612 : 100);
  }

  /**
   * Creates a new instance of KeyMgmtMessage
   * @param bytes
   */
  public KeyMgmtMessage(byte[] bytes){
      super();

      messageType = MessageProtocol.MsgType.MSG_KEYMGMT;
      setEnabled(false);

      byte[] work = new byte[4];
      System.arraycopy(bytes, 0, work, 0, 4);
      int[] bitSizes = {4,4,4,4,16};
      int[] values = ByteCodec.unpackBits(work, bitSizes);

      setProtocolVersion(values[0]);
      setLevel(values[1]);
      setChannel(values[2]);
      status = values[3];

      byte[] textBytes = new byte[32];

      System.arraycopy(bytes, 4, textBytes, 0, 32);
      setAlias((new String(textBytes)).trim());

      System.arraycopy(bytes, 36, textBytes, 0, 32);
      setGroup((new String(textBytes)).trim());

      System.arraycopy(bytes, 68, textBytes, 0, 32);
      setRole((new String(textBytes)).trim());
      
      if (getLevel() >= 2) {
        byte[] noteBytes = new byte[512];
        System.arraycopy(bytes, 100, noteBytes, 0, 512);
        setNote((new String(noteBytes)).trim());

        maxSize = 612;
      }
      else {
        maxSize = 100;
      }
  }

  /**
   * Creates a new viewer instance of KeyMgmtMessage for the provided alias
   * @param alias
   * @return a new instance of message, or null if the alias is invalid
   */
  public static KeyMgmtMessage createForAlias(String alias) {
    // method performs validation as well ..
    if (alias == null || !alias.matches("[a-z0-9]{1,31}"))
      return null;

    KeyMgmtMessage message = new KeyMgmtMessage();
    message.setProtocolVersion(1);
    message.setLevel(2);
    message.maxSize = 612;

    message.setChannel(8);
    message.setAlias("");
    message.setGroup("viewer");
    message.setRole(alias);
    message.setNote("");

    return message;
  }

  /**
   * getter method for the size of the key management update record
   * @return the length of the key management record
   */
  @Override
  public int getLength(){
      return maxSize;
  }

  /**
   * method used to store the level
   * @param level the level to be stored within this message object entry
   */
  public void setLevel(int level){
    this.level = level;
  }
    
  /**
   * method call to parse fields in the message
   * @param fields list of fields to be parsed
   * @param offset offset within those fields to start the parsing from
   */
  @Override
  public void parseFields(FieldParser fields, int offset){

      this.offset = offset;
      if (fields != null && fields.getFields() != null && offset >= 0 && offset < fields.getFields().size()){
        
        context = new MessageHeader(fields.getFields(), offset);
        this.offset = context.getOffset();

        setProtocolVersion(fields.fieldInt(this.offset++));
        setLevel(fields.fieldInt(this.offset++));
        setChannel(fields.fieldInt(this.offset++));

        setAlias(fields.fieldString(this.offset++));

        setGroup(fields.fieldString(this.offset++));
        setRole(fields.fieldString(this.offset++));

        setNote((getLevel() >= 2) ? fields.fieldString(this.offset++) : null);
      }
  }

  /**
   * method used to set the communication channel to be used for this communication (4 bits).
   * @param channel the communication path for this message object entry
   */
  public void setChannel(int channel){
      this.channel = channel;
  }
    
  /**
   * method used to formulate a summarized entry of this message instance
   * @return the summarised entry of this message instance
   */
  @Override
  public String getSummary(){
      StringBuffer sb = new StringBuffer();
      sb.append(context.describe());
      sb.append(":");
      sb.append(getProtocolVersion());
      sb.append(":");
      sb.append(getLevel());
      sb.append(":");
      sb.append(getChannel());
      sb.append(":");
      sb.append(getAlias());
      sb.append(":");
      sb.append(getGroup());
      sb.append(":");
      sb.append(getRole());
      sb.append(":");
      if (getLevel() >= 2) {
        sb.append(getNote());
        sb.append(":");
      }

      return sb.toString();
  }

  /**
   * method call to store the protocol information
   * @param version the protocol version of this object entry
   */
  public void setProtocolVersion(int version){
      this.protocolVersion = version;
  }
  
  /**
   * method call to store the alias
   * @param alias the alias of this instance
   */
  public void setAlias(String alias){
      this.alias = alias;
  }
  
  /**
   * method call to set the group associated with this key information
   * @param group the group details of this object instance
   */
  public void setGroup(String group){
      this.group = group;
  }
  
  /**
   * method call to set the role
   * @param role role associated to this request
   */
  public void setRole(String role) {
    this.role = role;
  }
  
  /**
   * method call used to set the note details of this object instance
   * @param note the note
   */
  public void setNote(String note) {
    this.note = note;
  }
    
  /**
   * getter method for details of this object entry used in the logging process.
   * @return details of this object instance
   */
  @Override
  public String getDetail(){
      StringBuffer sb = new StringBuffer();
      sb.append(super.getDetail());
      sb.append(getChannel());

      return sb.toString();
  }

  /**
   * method call for writing object fields into a byte array
   * @return byte array of the object fields
   */
  @Override
  public byte[] toBytes() {

      byte[] byteStream = null;  
      
      if (getChannel() == 8) {
        if (getRole() == null || !getRole().matches("[a-z0-9]{1,31}"))
          return null;
        
        byteStream = new byte[612];

        byte[] work = ByteCodec.packBits(new int[]{1,2,8,0,0}, new int[]{4,4,4,4,16});
        System.arraycopy(work, 0, byteStream, 0, 4);

        work = getRole().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(work, 0, byteStream, 68, work.length);
      }
      else {
        byte[] byte_work = new byte[1];

        byteStream = new byte[0];

        // header bit widths: 4, 4, 4, 4, 16
        int[] bitSpread = {4, 4, 4, 4, 16};
        int[] values = {getProtocolVersion(), getLevel(), getChannel(), status, 0};
        byteStream = ByteCodec.appendBytes(byteStream, ByteCodec.packBits(values, bitSpread));

        // alias, group and role in 32 byte fields
        for (String s_field : new String[] {getAlias(), getGroup(), getRole()}) {
          byteStream = ByteCodec.appendBytes(byteStream, Arrays.copyOf((s_field == null ? "" : s_field).getBytes(), 32));
        }

        // the note follows only from level 2 on, as the reader reads it
        if (getLevel() < 2)
          return byteStream;

        byte[] s_permissions = getNote().getBytes();
        if (s_permissions.length > 512)
          return null;

        byteStream = ByteCodec.appendBytes(byteStream, s_permissions);

        // PAD out to 512 bytes if required  ..
        if (s_permissions.length < 512) {
          for (int i = s_permissions.length; i < 512; i++) {
            byte_work[0] = (byte) 0x00;
            byteStream = ByteCodec.appendBytes(byteStream, byte_work);
          }
        }
      }

      return byteStream;
  }

  /**
   * getter method for the level of the object.
   * @return the numeric level of this object
   */
  public int getLevel(){
      return level;
  }
  
  /**
   * getter method for the alias
   * @return the alias
   */
  public String getAlias(){
      return alias;
  }
  
  /**
   * getter method for communication channel
   * @return communication channel
   */
  public int getChannel(){
      return channel;
  }

  /**
   * getter method for the protocol version
   * @return the protocol version
   */
  public int getProtocolVersion(){
      return protocolVersion;
  }

  /**
   * getter method for the current group details
   * @return the group
   */
  public String getGroup(){
      return group;
  }
  
  /**
   * @return the role
   */
  public String getRole(){
      return role;
  }
  
  /**
   * getter method for the current object note
   * @return the note
   */
  public String getNote(){
      return note;
  }

  public int getStatus(){
      return status;
  }
}
