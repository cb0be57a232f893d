package app.protocol.transport;

import com.lornevex.android.apps.lifering.LongRunningService;

import app.protocol.message.MessageProtocol;
import app.protocol.message.ByteCodec;
import app.protocol.message.Packet;

/**
 * This class is an implementation of the <code>MessageBase</code> class.
 *
 * The {@link BinaryMessage} carries a {@link #message} packet and encodes
 * a binary header followed by the recipients in chunks of five characters.
 */
public class BinaryMessage extends MessageBase
{
  /**
   * Constructor for standard messages.
   *
   * @param recipients list of targeted recipients
   * @param sender     the originator of the message
   * @param payload    the payload type
   * @param cipher     true if the encoding is 'Cipher'
   * @param token      the message token
   * @param count      the counter value
   * @param packet     the message packet
   */
  public BinaryMessage(String recipients, String sender,
      int payload, boolean cipher, String token,
      int count, Packet packet)
  {
    this.type       = MessageProtocol.MessageEncoding.AGIS_BINARY_MESSAGE;
    this.message    = packet;
    this.payload    = payload;
    this.recipients = recipients;
    this.sender     = sender;
    this.cipher     = cipher;
    this.token      = token;
    this.count      = count;
    // Length is in bytes: the packet's encoded bytes plus its payload data bytes. setMessage in
    // MessageBase instead uses the field string's length.
    this.length     = packet.toBytes().length + message.getPayload().toBytes().length;
  }

  /**
   * Builds the binary form in this fixed order: the AGISBIN marker, the sender, the local address,
   * five header values, three recipient values, then the recipient chunks.
   */
  public byte[] encode(int streamLength)
  {
    byte[] packetBuffer = "AGISBIN".getBytes();

    byte[] encoded = ByteCodec.encodeField(sender);
    packetBuffer = ByteCodec.concat(packetBuffer, encoded);

    encoded = ByteCodec.encodeAddress(LongRunningService.getLocalAddress());
    packetBuffer = ByteCodec.concat(packetBuffer, encoded);

    int[] headerFields = new int[5];
    // Throws NumberFormatException if the token is null or not a decimal integer.
    headerFields[0] = Integer.parseInt(token);
    headerFields[1] = length;
    headerFields[2] = cipher ? 1 : 0;
    headerFields[3] = payload;
    headerFields[4] = 0;

    // The two arrays are matched by index, so a header value can only be reordered or added
    // together with its entry in the second array.
    encoded = ByteCodec.encodeInts(headerFields, new int[] {16, 10, 1, 3, 2});
    packetBuffer = ByteCodec.concat(packetBuffer, encoded);

    int[] recipientLength = new int[3];

    recipientLength[0] = count;
    // number of five-character recipient chunks
    recipientLength[1] = (int) Math.ceil(recipients.length() / 5.0F);
    recipientLength[2] = streamLength;

    encoded = ByteCodec.encodeInts(recipientLength, new int[] {4, 8, 20});
    packetBuffer = ByteCodec.concat(packetBuffer, encoded);

    // The recipients follow in chunks of five characters.
    int pos = 0;

    // This loop must agree with the chunk count above. For example, 12 characters give chunks of
    // 5, 5 and 2, and ceil(12 / 5.0) = 3. Exactly 10 characters give 5 and 5, because the else
    // branch takes the final full chunk. Empty recipients write no chunks and a count of 0.
    while (pos < recipients.length())
    {
      if ((pos + 5) < recipients.length())
      {
        String s = recipients.substring(pos, pos + 5);
        encoded = ByteCodec.encodeChunk(s);
        pos = pos + 5;
      }
      else
      {
        String s = recipients.substring(pos);
        encoded = ByteCodec.encodeChunk(s);
        pos = recipients.length();
      }

      packetBuffer = ByteCodec.concat(packetBuffer, encoded);
    }

    return packetBuffer;
  }

}
