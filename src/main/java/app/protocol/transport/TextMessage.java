package app.protocol.transport;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

import app.fields.FieldParser;
import app.protocol.message.MessageProtocol;

/**
 * This class is an implementation of the <code>MessageBase</code> class.
 *
 * The {@link TextMessage} represents a text header with the following elements:
 *
 * Recipients
 * Sender
 * Token
 * Encoding
 * Payload
 * Length
 */
public class TextMessage extends MessageBase
{
  private static final String TAG = AppConstants.appTag;
  private static final String CLASS_NAME = TextMessage.class.getSimpleName();

  public TextMessage()
  {
  }

  public TextMessage(String recipients, 
                     String sender, 
                     int payload, 
                     boolean cipher, 
                     String token,
                     int count)
  {
    this.type       = MessageProtocol.MessageEncoding.AGIS_TEXT_MESSAGE;
    this.recipients = recipients;
    this.sender     = sender;
    this.payload    = payload;
    this.cipher     = cipher;
    this.token      = token;
    this.count      = count;
  }

  /**
   * This method parses separate string fields of a TCP header
   * and loads values into message fields.
   *
   * @param fields  the Agis field parser object.
   * @param start   the index used to cycle through the String object.
   */
  @Override
  public void parse(FieldParser fields, int start)
  {
    this.position = start;

    if (fields != null &&
        fields.getFields() != null &&
        start >= 0 && start < fields.getFields().size())
    {
      try
      {
        // The logged keyword always comes from index 0, even when start is not 0.
        Log.d(TAG, String.format("%s - populate() - " +
            "received message to populate - keyword is [%s] - size is [%s]",
            CLASS_NAME, fields.fieldString(0), fields.getFields().size()));

        // The message type keyword.
        setType(fields.fieldString(this.position++));
        // Values are read by position, not by key. After the type come recipients, sender,
        // payload, cipher flag and token, which makes six values from start.
        this.setRecipients(fields.fieldString(this.position++));
        this.setSender(fields.fieldString(this.position++));
        // Payload: integer value.
        this.setPayload(fields.fieldInt(this.position++));
        this.setCipher(fields.fieldIsTrue(this.position++));
        // The token taken from the message header.
        this.setToken(fields.fieldString(this.position));

      } catch (IndexOutOfBoundsException iobe)
      {
        // A short list keeps the fields read so far and moves position to the end of the list.
        this.position = fields.getFields().size();
        Log.e(TAG, String.format("%s - Incomplete TcpHeader - " +
              "not enough fields - number of fields [%s]", CLASS_NAME,
              fields.getFields().size()));
      }
    }
    else
    {
      Log.e(TAG, String.format("%s - Parsing Error - fields list was null", CLASS_NAME));

    }
  }

  /**
   * Returns the header fields as a human-readable string.
   *
   * @return the header text
   */
  public String describe()
  {
    // The output is a set of 'Name: value' lines, the form MessageBase.parse reads by prefix. This
    // class's own parse reads bare values by position instead, so it does not read this text back.
    StringBuffer b = new StringBuffer(MessageProtocol.TCP_HEADER);
    b.append("\n");
    b.append("Recipients: ");
    // A null or empty recipient list prints as the wildcard *.*.*.*.
    b.append(((recipients == null) || (recipients.length() <= 0))? "*.*.*.*" : recipients);
    b.append("\n");

    b.append("Sender: ");
    b.append(sender);
    b.append("\n");

    b.append("Token: ");
    b.append(token);
    b.append("\n");

    b.append("Encoding: ");
    // Throws NullPointerException if cipher was never set, since the Boolean is unboxed.
    b.append((cipher == true) ? "Cipher" : "Plain");
    b.append("\n");

    // The payload line is left out for the simple payload type.
    if (payload != MessageProtocol.PayloadType.SIMPLE_PAYLOAD.ordinal())
    {
      b.append("Payload: ");
      b.append(payload);
      b.append("\n");
    }

    b.append("Length: ");
    // Length prints as 0 while no packet is attached, whatever the length field holds.
    b.append((message != null) ? length : 0);
    b.append("\n");

    return b.toString();
  }
}
