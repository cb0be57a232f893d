package app.protocol.transport;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import app.fields.FieldParser;
import app.protocol.message.MessageProtocol;
import app.protocol.message.Packet;

/**
 *
 * Superclass of specific AGIS Message transmission classes.
 *
 */
public class MessageBase
{
  private static final String TAG = AppConstants.appTag;    // for error response debugging
  private static final String CLASS_NAME = MessageBase.class.getSimpleName();

  /**
   * Queue of AGIS message packets.
   *
   * @see LinkedBlockingQueue
   */
  protected LinkedBlockingQueue<Packet> messages;

  /**
   * The enumerated type for this TCP message.
   */
  protected MessageProtocol.MessageEncoding type;

  /**
   * Message intended recipients.
   */
  protected String recipients;

  /**
   * The originator of this message.
   */
  protected String sender;

  /**
   * The message token.
   */
  protected String token;

  /**
   * The message length.
   */
  protected int length;

  /**
   * If true then the message encoding is 'Cipher', otherwise 'Plain'.
   */
  protected Boolean cipher;

  /**
   * The payload type.
   */
  protected int payload;

  /**
   * The present counter value.
   */
  protected int count;

  /**
   * Sequential index of this message.
   */
  protected int index;

  /**
   * Current field position while parsing.
   */
  protected int position = 0;

  /**
   * The message packet.
   */
  protected Packet message;



  public MessageBase()
  {
  }

  /**
   * Constructor which parses a header given as text, one field per line.
   * 
   * @param  plain first string to be parsed
   */
  public MessageBase(String plain)
  {
    // Count defaults to 1 and keeps that value unless the header has a count line.
    setCount(1);
    parse(new FieldParser(plain, "\n"), 0);
  }

  public LinkedBlockingQueue<Packet> getMessages()
  {
    return messages;
  }

  public void setLength(int newLength)
  {
    length = newLength;
  }

  public void setRecipients(String recipients)
  {
    this.recipients = recipients;
  }

  public void setMessages(LinkedBlockingQueue<Packet> messages)
  {
    this.messages = messages;
  }

  public void setMessage(Packet msg)
  {
    this.message = msg;
    // The length is the field string's character count. A null packet throws NullPointerException
    // here.
    setLength(this.message.toFieldString().length());
  }

  /**
   * This method parses the header fields of the given parser,
   * starting at the given position.
   *
   * @param fp          the default field parser
   *
   * @param start       the position where parsing will begin.
   */
  public void parse(FieldParser fp, int start)
  {
    this.position = start;

    if (fp != null && fp.getFields() != null &&
        start >= 0 && start < fp.getFields().size())
    {
      ArrayList<String> items = fp.getFields();
      try
      {
        // The loop walks every item from the first, whatever start is. Start only seeds the
        // position counter, so the first item is read as the type keyword only when start is 0.
        for (String item : items)
        {
          // Null items are skipped without advancing the position.
          if (item == null)
            continue;

          // Past the first position, each line is matched by case-insensitive prefix. An
          // unrecognised line is ignored, and a repeated key overwrites the earlier value.
          if (this.position == 0)
          {
            setType(item);
          }
          else
          if (item.toLowerCase().startsWith("recipients"))
          {
            setRecipients(FieldParser.secondPart(item, ": "));
          }
          else
          if (item.toLowerCase().startsWith("sender"))
          {
            setSender(FieldParser.secondPart(item, ": "));
          }
          else
          if (item.toLowerCase().startsWith("token"))
          {
            setToken(FieldParser.secondPart(item, ": "));
          }
          else
          if (item.toLowerCase().startsWith("encoding"))
          {
            String encode = FieldParser.secondPart(item, ": ");
            setCipher(encode.equalsIgnoreCase("Cipher"));
          }
          else
          if (item.toLowerCase().startsWith("length"))
          {
            // Only IndexOutOfBoundsException is caught. A non-numeric length, payload or count
            // escapes parse as NumberFormatException, and the fields read before it stay set.
            setLength(Integer.parseInt(FieldParser.secondPart(item, ": ")));
          }
          else
          if (item.toLowerCase().startsWith("payload"))
          {
            setPayload(Integer.parseInt(FieldParser.secondPart(item, ": ")));
          }
          else
          if (item.toLowerCase().startsWith("count"))
          {
            setCount(Integer.parseInt(FieldParser.secondPart(item, ": ")));
          }

          this.position++;

        }

      } catch(IndexOutOfBoundsException iobe)
      {
        Log.e(TAG, String.format("%s - Incomplete message - not enough fields - number of fields [%d]",
              CLASS_NAME, items.size()));
      }

    }
    else
    {
      Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid",
            CLASS_NAME, start));
    }
  }

  public void setCipher(boolean cipher)
  {
    this.cipher = cipher;
  }

  public String getRecipients()
  {
    return recipients;
  }

  public void setCount(int count)
  {
    this.count = count;
  }

  public void onBody(String chunk)
  {
  }

  public int getLength()
  {
    return this.length;
  }

  public void setPayload(int payload)
  {
    this.payload = payload;
  }

  /**
   * This method sets the message type field.
   * The value of the given string is used to set the type for this TCP message.
   *
   * @param  val  a string value which indicates the type of this message.
   */
  public void setType(String val)
  {
    // A null keyword leaves the type unchanged, and any other unmatched keyword gives the unknown
    // type.
    if (val != null)
    {
      if (val.equalsIgnoreCase(MessageProtocol.TCP_HEADER))
      {
        type = MessageProtocol.MessageEncoding.AGIS_TEXT_MESSAGE;
        int typeValue = type.ordinal();
      }
      else
      if (val.equalsIgnoreCase(MessageProtocol.BIN_HEADER))
      {
        type = MessageProtocol.MessageEncoding.AGIS_BINARY_MESSAGE;
        int typeValue = type.ordinal();
      }
      else
      if (val.equalsIgnoreCase(MessageProtocol.SMP_HEADER))
      {
        type = MessageProtocol.MessageEncoding.AGIS_SIMPLE_MESSAGE;
        int typeValue = type.ordinal();
      }
      else
      {
        type = MessageProtocol.MessageEncoding.AGIS_UNKNOWN_MESSAGE;
        int typeValue = type.ordinal();
      }
    }
  }

  public MessageProtocol.MessageEncoding getType()
  {
    // Never returns null; an unset type reads as unknown.
    return (type == null) ? MessageProtocol.MessageEncoding.AGIS_UNKNOWN_MESSAGE : type;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  public void setSender(String sender)
  {
    this.sender = sender;
  }

  public int getCount()
  {
    return count;
  }

  public void setToken(String token)
  {
    this.token = token;
  }

  public int getPayload()
  {
    return this.payload;
  }

  public int getIndex()
  {
    return index;
  }

  public boolean isCipher()
  {
    // The field is a Boolean that gets unboxed, so this throws NullPointerException until a cipher
    // value has been set.
    return this.cipher;
  }
}
