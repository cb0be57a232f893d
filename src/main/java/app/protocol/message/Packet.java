/*
 * Wraps one protocol message payload with its type, sequence and header, and picks the concrete
 * payload class from the message type. The text constructor splits a colon-separated line and
 * hands the fields to setFields, where a PacketHeader supplies the type and the index at which the
 * payload's fields start. The byte[] constructor reads a 24-byte MessageHeader, takes the type
 * from its subtype and parses the remaining bytes as the body. The (sequence, message) constructor
 * wraps an outgoing message. toBytes and toFieldString turn a packet back into a binary header or
 * a colon-joined text line.
 */
package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LongRunningService;
import com.lornevex.android.apps.lifering.util.DBLocal;

import java.util.List;

import app.fields.FieldParser;
import app.protocol.transport.MessageBase;

public class Packet
{

    private static final String TAG        = AppConstants.appTag;
    private static final String CLASS_NAME = Packet.class.getSimpleName();

    /**
     * The parsed or wrapped message. It is null when the binary path has no case for the type,
     * when a MSG_SPACE_AMPLIFY body is too short, or when the text path meets MSG_DB_ADMIN.
     */
    protected Message2          payload;
    /**
     * The binary path derives it from the header subtype, the text path from PacketHeader.
     */
    protected MessageProtocol.MsgType type;
    /**
     * Set only by the (sequence, message) and byte[] constructors; the text path leaves it at 0.
     */
    protected int               sequence;
    /**
     * Created by the text and outbound constructors; the byte[] constructor leaves it null, so
     * toFieldString creates an MSG_UNKNOWN one when it is needed.
     */
    protected PacketHeader      header;

    /**
     * Initialize the fields from the parameter string.
     * 
     * @param opcode
     *            Not used; the type is taken from the parsed fields
     * @param text
     *            The text from which fields should be parsed
     */
    public Packet(int opcode, String text)
    {

        // parse the fields then invoke the method for setting class members
        FieldParser fields = new FieldParser(text, ":");
        // Field 0 onward is read by PacketHeader, which decides the payload class.
        setFields(fields.getFields());
    }

    /**
     * With a null message nothing is set: payload, type and header stay null and sequence stays 0.
     */
    public Packet(int sequence, Message2 msg)
    {

        if (msg != null)
        {
            payload = msg;
            this.type = msg.getCode();
            this.sequence = sequence;
            // The header carries the same type code as the message.
            header = new PacketHeader(msg.getCode());
        }
    }

    /**
     * The sequence comes from the transport object, and the header and body come from the frame
     * bytes.
     */
    public Packet(MessageBase mb, byte[] data)
    {

        // Reads the first 24 bytes; its subtype, address, sequence and timestamp feed the cases
        // below.
        MessageHeader agis = new MessageHeader(data);
        // the message body follows the 24 byte header
        int bodyLength = Math.max(0, data.length - 24);
        // A frame of 24 bytes or fewer gives an empty body rather than a negative array size; a
        // 30-byte frame gives a 6-byte body, copied from bytes 24 to 29.
        byte[] body = new byte[bodyLength];
        if (bodyLength > 0)
            System.arraycopy(data, 24, body, 0, bodyLength);

        int code = agis.getSubtype();
        this.type = MessageProtocol.MsgType.fromId(code);
        // Sequence is taken from the transport object, not from the frame header.
        this.sequence = mb.getPayload();

        // Each case hands the body to the class for that type. The air, ground, sea, site and
        // intel amplify cases and the biometric case also pass the header address.
        switch (this.type)
        {

        case MSG_NETUSERS:
            payload = new LoginMessage(body);
            break;

        case MSG_ECHO:
            payload = new EchoMessage(body);
            break;

        case MSG_ACKNOWLEDGE:
            payload = new AcknowledgeMessage(body);
            break;

        case MSG_GROUP_REQUEST:
            payload = new GroupMessage(body);
            break;

        case MSG_GROUP_RESPONSE:
            payload = new GroupResponse(body);
            break;

        case MSG_GROUP_ADMIN:
            payload = new GroupAdminMessage(body);
            break;

        case MSG_OWN_POSITION:
            payload = new OwnPositionMessage(body);
            break;

        case MSG_TRACK_POSITION:
            payload = new TrackReport(body);
            break;

        case MSG_TRACK_AMPLIFY:
            payload = new TrackAmplifyMessage(body);
            break;

        case MSG_TRACK_ATTACHED:
            payload = new TrackMessage(body);
            break;

        case MSG_ATTACHED_REQUEST:
            payload = new AttachmentMessage(body);
            break;

        case MSG_FILEXFER:
            payload = new FileTransferMessage(body);
            break;

        case MSG_COMMAND:
            payload = new CommandMessage(body);
            break;

        case MSG_TEXT_MESSAGE:
            payload = new TextMessage(body);
            break;

        case MSG_CHAT_PACKET:
            payload = new ChatMessage(body);
            break;

        case MSG_DRAWING_SEGMENT:
            payload = new DrawingSegmentMessage2(body);
            break;

        case MSG_WHITEBOARD:
            payload = new DrawingSegmentMessage(body);
            break;

        case MSG_MAP_REQUEST:
            payload = new MapRequest(body);
            break;

        case MSG_MAP_RESPONSE:
            payload = new MapResponse(body);
            break;

        case MSG_TRACK_DLSPEC:
            payload = new TrackSpecMessage(body);
            break;

        case MSG_TRACK_REPORT:
            payload = new TrackReportMessage(body);
            break;

        case MSG_INFRASTRUCTURE:
            payload = new InfrastructureMessage(body);
            break;

        case MSG_AIR_AMPLIFY:
            payload = new AirAmplifyMessage(body, agis.getAddress());
            break;

        case MSG_GRND_AMPLIFY:
            payload = new GroundAmplifyMessage(body, agis.getAddress());
            break;

        case MSG_SEA_AMPLIFY:
            payload = new SeaAmplifyMessage(body, agis.getAddress());
            break;

        case MSG_SITE_AMPLIFY:
            payload = new SiteAmplifyMessage(body, agis.getAddress());
            break;

        case MSG_INTEL_AMPLIFY:
            payload = new AmplifyMessage(body, agis.getAddress());
            break;

        case MSG_SPACE_AMPLIFY:
            // A space amplify body shorter than 120 bytes is not parsed, and payload stays null.
            if (body.length >= 120)
                payload = new SpaceAmplifyMessage(body);
            break;

        case MSG_BIOMETRIC:
            payload = new BiometricMessage(body, agis.getAddress());
            break;

        case MSG_TRACK_VIDEO:
            payload = new TrackVideoMessage(body);
            break;

        case MSG_KEYMGMT:
            payload = new KeyMgmtMessage(body);
            break;

        case MSG_MAP_AVAIL:
            payload = new MapMessage(body);
            break;

        case MSG_DB_RESPONSE:
            payload = new DbResponseMessage(body);
            break;

        case MSG_DB_REC_RESPONSE:
            // The header sequence goes to the record parser, and the header timestamp is stored as
            // the last send time.
            payload = new DBRecordResponseMessage(body, agis.getSequence());
            if (payload != null)
                DBLocal.setLastSendTime(agis.getTimestamp());
            break;

        case MSG_DB_CONTENT:
            // DB content also receives the address number and sequence from the header.
            payload = new DbContentMessage(body, agis.getAddress().getNumber(), agis.getSequence());
            break;

        case MSG_DB_ADMIN:
            // A DB admin message with getCodeValue() == 0 deletes the matching local record by token
            // and name during construction. Parsing the same frame twice repeats the delete.
            payload = new DbAdminMessage(body);
            if (payload != null)
                if (payload instanceof DbAdminMessage && ((DbAdminMessage) payload).getCodeValue() == 0)
                    DBLocal.removeRecord(((DbAdminMessage) payload).getToken(),
                            ((DbAdminMessage) payload).getNameValue());
            break;

        case MSG_IMAGE_STATUS:
            payload = new ImageStatusMessage(body);
            break;

        case MSG_POINTER:
            payload = new PointerMessage(body);
            break;

        case MSG_NOTIFICATION:
            payload = new NotificationMessage2(body);
            break;

        case MSG_OVERLAY:
            payload = new OverlayMessage(body);
            break;

        case MSG_PTT_CHANNEL:
            payload = new ChatMessage2(body);
            break;

        // Types with no case get no payload, so the packet carries only its type and sequence.
        default:
            payload = null;
            Log.d(TAG, String.format("%s - unprocessed binary message [%d]", CLASS_NAME, code));
            break;
        }

        if (payload != null)
        {
            // Only a created payload receives the header; toBytes later reads it back from there.
            payload.setHeader(agis);
            // Logs when a case matched but the payload itself reports MSG_UNKNOWN.
            if (payload.getCode() == MessageProtocol.MsgType.MSG_UNKNOWN)
            {
                Log.d(TAG, String.format("%s - msgtype not set for binary message [%d]", CLASS_NAME, code));
            }
        }
    }

    /**
     * A null list leaves every member unchanged. Types with no case here, such as
     * MSG_GROUP_INVITE, go to the default branch.
     */
    public void setFields(List<String> fields)
    {

        if (fields != null)
        {
            // The header parses the leading fields and gives both the type and the index at which
            // the payload's fields begin; the cases below pass that index on.
            header = new PacketHeader(fields);
            type = header.getType();

            switch (type)
            {

            case MSG_NETUSERS:
                payload = new LoginMessage(fields, header.getIndex());
                break;

            case MSG_ECHO:
                payload = new EchoMessage(fields, header.getIndex());
                break;

            case MSG_ACKNOWLEDGE:
                payload = new AcknowledgeMessage(fields, header.getIndex());
                break;

            case MSG_OWN_POSITION:
                payload = new OwnPositionMessage(fields, header.getIndex());
                break;

            case MSG_TRACK_POSITION:
                payload = new TrackReport(fields, header.getIndex());
                break;

            case MSG_TRACK_AMPLIFY:
                payload = new TrackAmplifyMessage(fields, header.getIndex());
                break;

            case MSG_TRACK_ATTACHED:
                payload = new TrackMessage(fields, header.getIndex());
                break;

            case MSG_ATTACHED_REQUEST:
                payload = new AttachmentMessage(fields, header.getIndex());
                break;

            case MSG_FILEXFER:
                payload = new FileTransferMessage(fields, header.getIndex());
                break;

            case MSG_COMMAND:
                payload = new CommandMessage(fields, header.getIndex());
                break;

            case MSG_TEXT_MESSAGE:
                payload = new TextMessage(fields, header.getIndex());
                break;

            case MSG_CHAT_PACKET:
                payload = new ChatMessage(fields, header.getIndex());
                break;

            case MSG_DRAWING_SEGMENT:
                payload = new DrawingSegmentMessage2(fields, header.getIndex());
                break;

            case MSG_WHITEBOARD:
                payload = new DrawingSegmentMessage(fields, header.getIndex());
                break;

            case MSG_MAP_RESPONSE:
                payload = new MapResponse(fields, header.getIndex());
                break;

            case MSG_TRACK_DLSPEC:
                payload = new TrackSpecMessage(fields, header.getIndex());
                break;

            case MSG_TRACK_REPORT:
                payload = new TrackReportMessage(fields, header.getIndex());
                break;

            case MSG_INFRASTRUCTURE:
                payload = new InfrastructureMessage(fields, header.getIndex());
                break;

            case MSG_AIR_AMPLIFY:
                payload = new AirAmplifyMessage(fields, header.getIndex());
                break;

            case MSG_GRND_AMPLIFY:
                payload = new GroundAmplifyMessage(fields, header.getIndex());
                break;

            case MSG_SEA_AMPLIFY:
                payload = new SeaAmplifyMessage(fields, header.getIndex());
                break;

            case MSG_SITE_AMPLIFY:
                payload = new SiteAmplifyMessage(fields, header.getIndex());
                break;

            case MSG_TRACK_VIDEO:
                payload = new TrackVideoMessage(fields, header.getIndex());
                break;

            case MSG_KEYMGMT:
                payload = new KeyMgmtMessage(fields, header.getIndex());
                break;

            case MSG_MAP_AVAIL:
                payload = new MapMessage(fields, header.getIndex());
                break;

            case MSG_DB_RESPONSE:
                payload = new DbResponseMessage(fields, header.getIndex());
                break;

            case MSG_DB_REC_RESPONSE:
                payload = new DBRecordResponseMessage(fields, header.getIndex());
                break;

            case MSG_DB_ADMIN:
                // DB admin text frames return here with header and type already set but payload
                // not replaced, unlike the binary path, which parses them and may delete a local
                // record.
                return;

            case MSG_IMAGE_STATUS:
                payload = new ImageStatusMessage(fields, header.getIndex());
                break;

            case MSG_PTT_CHANNEL:
                payload = new ChatMessage2(fields, header.getIndex());
                break;

            // Simple position appears only in the text path; the binary switch has no case for it.
            case MSG_SIMPLE_POSITION:
                payload = new PositionMessage(fields, header.getIndex());
                break;

            // These classes have no list constructor: they are made empty and read their fields.
            case MSG_POINTER:
                payload = new PointerMessage();
                ((BaseMessage) payload).parseFields(fields, header.getIndex());
                break;

            case MSG_BIOMETRIC:
                payload = new BiometricMessage();
                ((BaseMessage) payload).parseFields(fields, header.getIndex());
                break;

            case MSG_GROUP_REQUEST:
                payload = new GroupMessage();
                ((BaseMessage) payload).parseFields(fields, header.getIndex());
                break;

            case MSG_GROUP_ADMIN:
                payload = new GroupAdminMessage();
                ((BaseMessage) payload).parseFields(fields, header.getIndex());
                break;

            case MSG_GROUP_RESPONSE:
                // Goes through GroupResponse.parseFields(List, int), which wraps the list in a
                // FieldParser and reads layout, reserved and member count after the header.
                payload = new GroupResponse();
                ((BaseMessage) payload).parseFields(fields, header.getIndex());
                break;
            // Types with no case here, including MSG_MAP_REQUEST, MSG_INTEL_AMPLIFY,
            // MSG_NOTIFICATION and MSG_OVERLAY, still get a generic BaseMessage that remembers the
            // real type.
            default:
                Log.w(TAG, String
                    .format("%s - received message type [%s], but it is not implemented at this time", CLASS_NAME,
                        type.toString()));
                payload = new BaseMessage(fields, header.getIndex());
                ((BaseMessage) payload).setOriginalType(type);

                // Each unhandled text message increments the service counter.
                LongRunningService.incrementCounter();
                break;

            }
        }
    }

    /**
     * Requires a non-null payload, because getHeader() is called on it unconditionally. The
     * layout is the 24-byte header that MessageHeader(byte[]) reads: a 32 bit header word, the
     * 4 byte target id (the payload's timestamp) and the address number in a 16 byte field.
     */
    public byte[] toBytes()
    {

        MessageHeader agis = payload.getHeader();
        // Each encoded part is appended in turn to this initially empty array.
        byte[] ret = new byte[0];

        // bit widths of the packed header word
        int[] ints = { (int) MessageProtocol.MsgType.typeToId(payload.getCode()),
            (agis.getFlag() == 'T' || agis.getFlag() == 't' || agis.getFlag() == '1') ? 1 : 0, 0,
            (int) agis.getCount() };
        // Widths 12, 1, 3 and 16 make one 32-bit word: type id, flag bit, three zero bits and
        // count. For example, type id 5, flag 'T' and count 3 give the fields 5, 1, 0 and 3.
        int[] sizes = { 12, 1, 3, 16 };

        byte[] partial;
        partial = ByteCodec.encodeFields(ints, sizes);
        ret = ByteCodec.concat(ret, partial);

        // The target id is the payload's id here, since toBytes already requires a payload.
        partial = ByteCodec.encodeLong(getTargetId());
        ret = ByteCodec.concat(ret, partial);

        // The address number comes last, encoded as a key.
        partial = ByteCodec.encodeKey(agis.getAddress().getNumber());
        ret = ByteCodec.concat(ret, partial);

        return ret;
    }

    public String describe()
    {

        StringBuffer ret = new StringBuffer();

        // Without a payload the result is "undefined" with no trailing space; otherwise the detail
        // is followed by one space.
        ret.append(payload != null ? payload.getDetail() + " " : "undefined");

        return ret.toString();
    }

    public String toFieldString()
    {

        StringBuffer ret = new StringBuffer();

        // A missing header is created and stored, so later calls reuse the same MSG_UNKNOWN
        // header.
        if (header == null)
            header = new PacketHeader(MessageProtocol.MsgType.MSG_UNKNOWN);

        ret.append(header.toText());

        if (payload != null)
        {
            // The colon matches the separator that the text constructor splits on.
            ret.append(":");
            ret.append(payload.getSummary());
        }

        return ret.toString();
    }

    public long getTargetId()
    {

        // Falls back to the current time converted to seconds.
        return payload == null ? FieldParser.millisToSeconds(LifeRingApplication.getInstance().currentTimeMillis()) : payload
            .getId();
    }

    public long getSourceId()
    {

        // Falls back to the current time in milliseconds, not converted to seconds as getTargetId
        // does.
        return payload == null ? LifeRingApplication.getInstance().currentTimeMillis() : payload.getTimestamp();
    }

    public Message2 getPayload()
    {

        return this.payload;
    }

    public MessageProtocol.MsgType getType()
    {

        // Null when the outbound constructor received a null message.
        return this.type;
    }
}
