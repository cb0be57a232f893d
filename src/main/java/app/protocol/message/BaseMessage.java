/*
 * Base message that keeps the type, the type as first received, an enabled flag, a session key and
 * a MessageHeader, and answers most Message2 queries from that header. While no header exists, the
 * header-backed getters return 0, null, "0 " or "undefined". setMetadata and the parse methods
 * create a header, and setHeader replaces it. Text parsing wraps the list in a colon-separated
 * FieldParser and builds the header at the given offset; subclasses override the FieldParser
 * overload to read their own fields after the header.
 */
package app.protocol.message;

import app.protocol.message.MessageProtocol.MsgType;
import app.fields.FieldParser;
import app.messages.UpperKey;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.util.Logger2;

import java.util.List;

public class BaseMessage implements Message2
{
    // Log information
    protected static final String TAG = AppConstants.appTag;
    private static final String CLASS_NAME = BaseMessage.class.getSimpleName();
    /**
     * Reported by getCode, and used by getDetail when no original type is set; MSG_UNKNOWN until a
     * subclass or setMessageType assigns one.
     */
    protected MsgType messageType = MsgType.MSG_UNKNOWN;
    /**
     * When set to anything but MSG_UNKNOWN, getDetail prints this code instead of messageType's.
     */
    protected MsgType originalType = MsgType.MSG_UNKNOWN;
    /**
     * Answers both isComplete and needsUuid.
     */
    protected boolean enabled = false;
    private String sessionKey;

    // parsed/encoded data
    FieldParser fieldList;
    protected MessageHeader context;

    public BaseMessage()
    {

    }

    /**
     * parseFields is overridable, so a subclass version runs here before that subclass's own field
     * initializers.
     */
    public BaseMessage(List<String> list, int offset)
    {
        this.parseFields(list, offset);
    }

    @Override
    public int getLength()
    {
        return 0;
    }

    /**
     * Dropped when there is no header; unlike setMetadata, this never creates one.
     */
    public void setElapsed(long ts)
    {
        if (this.context != null)
        {
            this.context.setTimestamp(ts);
        }
    }

    public void setPayload(String payload)
    {
        if (this.context != null)
        {
            this.context.setAddressText(payload);
        }
    }

    public void parseFields(List<String> list, int offset)
    {
        this.fieldList = new FieldParser(list, ":");
        this.parseFields(this.fieldList, offset);
    }

    /**
     * Creates an empty header on demand so the address is kept before any parse; a later
     * parseFields replaces that header with a new one.
     */
    public void setMetadata(UpperKey metadata)
    {
        if (this.context == null)
        {
            this.context = new MessageHeader();
        }
        this.context.setAddress(metadata);
    }

    public void parseFields(FieldParser parser, int offset)
    {
        // The offset must index an existing field: with 3 fields, offsets 0 to 2 pass and 3 is
        // logged. On failure the current header is kept.
        if (parser != null && offset >= 0 && offset < parser.getFields().size())
        {
            this.context = new MessageHeader(parser, offset);
            this.context.getOffset();
        }
        else
        {
            Logger2.error(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME,	offset));
        }
    }

    public void setMessageType(MsgType msgType)
    {
        this.messageType = msgType;
    }

    @Override
    public void setHeader(MessageHeader context)
    {
        this.context = context;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setSessionKey(String key)
    {
        this.sessionKey = key;
    }

    public void setOriginalType(MsgType msgType)
    {
        this.originalType = msgType;
    }

    @Override
    public boolean isComplete()
    {
        return this.enabled;
    }

    @Override
    public String getSummary()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.context != null ? this.context.describe() : "undefined");
        return buffer.toString();
    }

    @Override
    public MsgType getCode()
    {
        return this.messageType;
    }

    @Override
    public String getDetail()
    {
        // Example: type MSG_TEXT_MESSAGE with originalType MSG_UNKNOWN prints the text code after
        // the header's count, and with no header the count is "0 ". The trailing space in the
        // result lets subclasses append.
        String code = MsgType.toCode(this.messageType != null ? this.messageType : MsgType.MSG_UNKNOWN);
        String codeOriginal = this.originalType != null && this.originalType != MsgType.MSG_UNKNOWN ? MsgType.toCode(this.originalType) : code;
        String counter = this.context != null ? this.context.formatCount() : "0 ";
        return String.format("%s %s ", counter, codeOriginal);
    }

    @Override
    public MessageHeader getHeader()
    {
        return this.context;
    }

    @Override
    public String getName()
    {
        return FieldParser.nonEmptyOrBlank(this.sessionKey);
    }

    @Override
    public long getTimestamp()
    {
        // Returns the header's sequence, whereas getId returns the header's timestamp.
        return (this.context != null ? this.context.getSequence() : 0);
    }

    @Override
    public void reset()
    {
        // Replaces the session key with a new FieldParser.randomId value; generateUuid goes
        // through here.
        this.sessionKey = FieldParser.randomId();
    }

    @Override
    public long getId()
    {
        return (this.context != null ? this.context.getTimestamp() : 0);
    }

    @Override
    public byte[] toBytes() {
        byte fields[] = new byte[0];
        return fields;
    }

    public long getCounter()
    {
        return (this.context != null ? this.context.getCount() : 0);
    }

    public UpperKey getMetadata()
    {
        return (this.context != null ? this.context.getAddress() : null);
    }

    public MsgType getOriginalType()
    {
        return this.originalType;
    }

    // The session key is the message's UUID; user messages (enabled ones) carry one when relayed.
    @Override
    public String getUuid()
    {
        return this.sessionKey;
    }

    @Override
    public void generateUuid()
    {
        reset();
    }

    @Override
    public boolean needsUuid()
    {
        return this.enabled;
    }

    // The sender (owner) of a message is the address its header carries.
    public UpperKey getSender()
    {
        return getMetadata();
    }

    public UpperKey getOwner()
    {
        return getMetadata();
    }

    // The dispatcher's names: the raw type is the type as received, an acknowledgement is asked
    // for by the header flag, and the id it acknowledges is the message id.
    public MsgType getRawType()
    {
        return getOriginalType();
    }

    public boolean isAckRequested()
    {
        return isValid();
    }

    public long getMessageId()
    {
        return getId();
    }

    public boolean isValid()
    {
        // False without a header; isAckRequested reports this same flag.
        return (this.context != null ? this.context.isFlagSet() : false);
    }
}
