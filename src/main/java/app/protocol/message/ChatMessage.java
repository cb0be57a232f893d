package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.nio.charset.Charset;
import java.util.List;

import app.fields.FieldParser;
import app.messages.ChatItem;
import app.messages.LimitedText;
import app.messages.TrackFile;

/**
 * Implementation of Message2 for message type MSG_CHAT_PACKET
 */
public class ChatMessage extends BaseMessage implements Message2 {

  private LimitedText payload;
  private char encoding;
  private int textLength;

  private int offset = 0;
  private int bytesConsumed = 0;

  private static final String TAG = AppConstants.appTag;
  private static final String CLASS_NAME = ChatMessage.class.getSimpleName();

  /** Creates a new instance of ChatMessage */
  public ChatMessage() {
    super();

    messageType = MessageProtocol.MsgType.MSG_CHAT_PACKET;
    setEnabled(true);
  }

  public ChatMessage(List<String> fields, int offset) {
    messageType = MessageProtocol.MsgType.MSG_CHAT_PACKET;
    setEnabled(true);

    this.parseFields(fields, offset);
  }

  /**
   * Creates a new instance of ChatMessage
   * @param bytes
   */
  public ChatMessage(byte[] bytes) {
    messageType = MessageProtocol.MsgType.MSG_CHAT_PACKET;
    setEnabled(true);

    // 10 bits length / 20 bits unused / 2 bits encoding
    byte[] work = new byte[4];
    System.arraycopy(bytes, 0, work, 0, 4);
    int[] i_bits = {10,20,2};
    int[] values = ByteCodec.unpackBits(work, i_bits);

    setTextLength(values[0]);
    setEncodingType(values[2]);

    int total = this.getTextLength();

    if (encoding == 'C') {
      StringBuffer sb = new StringBuffer();

      int packs = (total / 5) + (total % 5 != 0 ? 1 : 0);
      int available = Math.max(0, bytes.length - 4) / 4;
      if (packs > available)
        packs = available;
      
      for (int i = 0; i < packs; i++) {
        System.arraycopy(bytes, 4 + (i * 4), work, 0, 4);

        sb.append(ByteCodec.decodeChunk(work));
      }
      
      setPayloadText(sb.toString().trim());
      bytesConsumed = 4 + (packs * 4);
    }
    else if (encoding == 'N' || encoding == 'E') {
      int space = AppConstants.panelHeight * 4;
      byte[] stuff = new byte[space];

      if (encoding == 'E')
        total *= 2;

      if (total > space)
        total = space;
      if (total > bytes.length - 4)
        total = Math.max(0, bytes.length - 4);

      System.arraycopy(bytes, 4, stuff, 0, total);

      String text = (encoding == 'N' ? new String(stuff) : new String(stuff, Charset.forName("UTF-16LE")));

      setPayloadText(text.trim());
      bytesConsumed = 4 + total;
    }
  }

  /**
   * method call to return the byte length of this entry
   * @return the byte length of this entry
   */
  @Override
  public int getLength() {
    return bytesConsumed;
  }

  /**
   * method call to populate a chat item addressed to the given key
   * @param chat the message text
   * @param pathKey the key of the recipient
   * @return the populated chat item
   */
  public ChatItem buildRecipientPacket(String chat, long pathKey) {
    ChatItem item = new ChatItem();
    
    TrackFile track = LifeRingApplication.getInstance().getTrackStore().findTrackByKey(pathKey + "");

    String value = (track != null ? track.getOrigin().getValue() : pathKey + "");
    
    item.setKey(value);

    boolean barrier;

    if (track != null) {
      item.setName(track.getRoute().getShortValue());
      barrier = track.isPaused();
    }
    else {
      int bias = 4;
      int mark = item.getKey().length();

      String code = (mark > bias ? item.getKey().substring( mark - bias ) : item.getKey());

      item.setName(code);
      barrier = false;
    }

    item.setSelf(barrier);
    item.setTimestamp(FieldParser.currentMillis2());
    item.setMessage(chat);
    
    return item;
  }

  /**
   * method call to store the encoding
   * @param encoding the encoding of this instance
   */
  public void setEncoding(char encoding) {
    this.encoding = encoding;
  }
    
  /**
   * method call used to store the length of the text
   * @param i_length the length of the text to be stored in this entry field
   */
  public void setTextLength(int i_length) {
    this.textLength = i_length;
  }
    
  /**
   * method call to parse fields
   * @param fields the fields to be parsed
   * @param offset the offset in the list of fields, from where to start parsing from
   */
  @Override
  public void parseFields(List<String> fields, int offset){
      // create an instance of a FieldParser and pass this off to
      //  parseFields
      FieldParser fp_fields = new FieldParser(fields, "\n");
      this.parseFields(fp_fields, offset);
  }
    
  /**
   * method call to parse message field with
   * @param fp_fields the fields to be parsed
   * @param offset field offset to start parsing from
   */
  @Override
  public void parseFields(FieldParser fp_fields, int offset){
      
      this.offset = offset;
      if (fp_fields == null || fp_fields.getFields() == null || offset < 0 || offset >= fp_fields.getFields().size()){
        Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, offset));
        return;
      }
  
      context = new MessageHeader(fp_fields, offset);
      this.offset = context.getOffset();

      setEncoding( fp_fields.fieldChar(this.offset++) );
      setTextLength( fp_fields.fieldInt(this.offset++) );
      setPayloadText(fp_fields.fieldString(this.offset++));

      // validate the text payload
      if (this.getPayload() != null && this.getPayload().getText() != null) {
        int payloadLength = this.getPayload().getText().length();

        if (payloadLength > 0 && this.getTextLength() != payloadLength)
          // keep the text length consistent with the payload
          this.setTextLength(payloadLength);
      }
  }

  /** 
   * method call to inform the encoding type
   * @param encodingType encoding type
   */
  public void setEncodingType(int encodingType) {
    char code;
    
    switch (encodingType) {
      case 0: 
        code = 'C';
        break;

      case 1:
        code = 'N';
        break;

      case 2:
        code = 'E';
        break;

      default:
        return;
    }

    encoding = code;
  }

  /**
   * method call to retrieve summary text of the object
   * @return summary information for this object
   */
  @Override
  public String getSummary(){
      StringBuffer sb = new StringBuffer();
      
      sb.append(this.context.describe()).append(":");
      char enc = 'N';
      sb.append(enc).append(":");
      sb.append(this.textLength).append(":");
      sb.append(FieldParser.encodeEscapes(payload.getText(), false));
      
      return sb.toString();
  }
    
  /**
   * method call to store the payload text
   * @param payload the payload text to be stored
   */
  public void setPayloadText(String payload){
      Log.v(TAG, String.format("%s - setChatPayload - payload [%s]", CLASS_NAME, payload));
      
    this.payload = new LimitedText(payload);
  }
  
  /**
   * detail of the object to be output
   * @return details of this object, formatted as per the logging pattern
   */
  @Override
  public String getDetail(){
      StringBuffer sb = new StringBuffer();
      sb.append(super.getDetail());
      sb.append(this.textLength).append(" ");
      
      return sb.toString();
  }

  /**
   * method call for dumping the object fields to a byte array
   * @return the byte array that has formulated this object instance.
   */
  @Override
  public byte[] toBytes() {
      byte[] byteStream = new byte[0];  

      int[] i_bits = {10,20,2};
      int[] values = new int[3];
      String work = this.getPayload().getText();

      // don't send more than the maximum length ..
      if (work.length() > (LimitedText.maxLength()))
        work = work.substring(0, LimitedText.maxLength());

      values[2] = LifeRingApplication.getInstance().getEncodingMode().ordinal();
      values[0] = values[2] == 1 ? work.trim().getBytes().length
          : values[2] == 2 ? work.trim().length() : work.length();
      values[1] = 0;

      byteStream = ByteCodec.appendBytes(byteStream, ByteCodec.packBits(values, i_bits));

      if (values[2] == 0) {
        for (int i = 0; i < work.length(); ) {
          if ((i + 5) < work.length())
            byteStream = ByteCodec.appendBytes(byteStream, ByteCodec.encodeChunk(work.substring(i, i + 5)));
          else
            byteStream = ByteCodec.appendBytes(byteStream, ByteCodec.encodeChunk(work.substring(i)));

          i += 5;
        }
      }
      else if (values[2] == 1) {
        byteStream = ByteCodec.appendBytes(byteStream, work.trim().getBytes());
      }
      else if (values[2] == 2) {
        byteStream = ByteCodec.appendBytes(byteStream, work.trim().getBytes(Charset.forName("UTF-16LE")));
      }

      return byteStream;
  }
  
  /**
   * method call to build a chat item to be sent as a reply to the current chat item
   * @return chat item
   */
  public ChatItem buildReplyPacket() {
      ChatItem item = new ChatItem();

      item.setKey(this.context.getAddress().getValue());

      TrackFile track = LifeRingApplication.getInstance().getTrackStore().findTrackByAddress(context.getAddress());

      if (track != null) {
        item.setName(track.getRoute().getShortValue());
        item.setSelf(track.isPaused());
      }
      else {
        int bias = 4;
        int mark = item.getKey().length();

        String code = (mark > bias ? item.getKey().substring( mark - bias ) : item.getKey());

        item.setName(code);
        item.setSelf(false);
      }

      // use the sequence as the timestamp
      item.setTimestamp(this.context.getSequence());
      item.setMessage(FieldParser.decodeEscapes(payload.getText(), false));
      
      return item;
  }

  /**
   * getter method to retrieve any payload data contained in this object
   * @return the payload data, as text
   */
  public LimitedText getPayload() {return this.payload;}

  public int getTextLength() {
    return textLength;
  }

  /** The chat text as shown in the chat list. */
  public String getMessage() {
    return payload == null ? "" : FieldParser.decodeEscapes(payload.getText(), false);
  }

  /** Whether the chat list shows this message as the user's own, as its reply item does. */
  public boolean isSelf() {
    return buildReplyPacket().isSelf();
  }
}
