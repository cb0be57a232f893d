/*
 * Decodes a group response either from a binary frame (the byte[] constructor) or from a list of
 * text fields (parseFields), and the layout value picks one of three bodies. Layout 1 carries bare
 * group names, which go straight into the application's group book through addEntry. Layout 2
 * fills the single GroupInfo with a leader and member keys through addInfoMember. Layout 3 builds
 * GroupMember records that addMember collects. Both paths read a member count first and use it as
 * the loop bound, and the member lists stop growing at 100 entries.
 */
package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.ArrayList;
import java.util.List;

import app.fields.FieldParser;
import app.protocol.message.messages.GroupEntry;
import app.messages.Label;
import app.messages.UpperKey;

/**
 * This is used for parsing group response messages. Several variations exist
 * depending on the layout.
 */
public class GroupResponse extends BaseMessage implements Message2
{

    private static final String TAG        = AppConstants.appTag;
    private static final String CLASS_NAME = GroupResponse.class.getSimpleName();

    /**
     * Number of entries the header announces; it bounds every body loop, though the binary loops
     * also stop early when the frame runs out of bytes.
     */
    private int                 memberCount;
    /**
     * Selects the body format (1, 2 or 3); any other value leaves the body unread.
     */
    private int                 layout;
    /**
     * Filled only by layout 3 through addMember, which keeps it at 100 entries or fewer.
     */
    private List<GroupMember>   members     = new ArrayList<GroupMember>();
    /**
     * Filled by layout 2; the binary path writes into this instance, while the text path replaces
     * it with a new one before adding member keys.
     */
    private GroupInfo           info        = new GroupInfo();

    /**
     * Byte cursor into the binary frame during parsing; it is 0 after the default constructor and
     * is reset to 4 when the byte[] constructor finishes, and getLength reports it.
     */
    private int                 offset      = 0;
    /**
     * Index of the next text field to read in parseFields, starting just past the message header.
     */
    private int                 fieldIndex  = 0;

    /**
     * Packet's text path creates the message this way and then calls parseFields to fill it.
     */
    public GroupResponse()
    {

        new Placeholder();
        messageType = MessageProtocol.MsgType.MSG_GROUP_RESPONSE;
        setEnabled(false);
    }

    public class Placeholder
    {

        public Placeholder()
        {
            new ArrayList<String>();
        }
    }

    /**
     * One layout-3 entry: a 16-byte identity key, an 8-byte nickname and a role word split into
     * role and flags. As a non-static inner class it can only be created with an enclosing
     * GroupResponse.
     */
    public class GroupMember
    {

        public UpperKey identity;
        public Label    nickname;
        public long     role;
        public long     flags;
    }

    /**
     * Layout-2 body: the leader's key, name and role word, plus the keys of the other members.
     */
    public class GroupInfo
    {

        public UpperKey       leaderId;
        public Label          leaderName = new Label();
        public long           role;
        public long           flags;

        public List<UpperKey> members    = new ArrayList<UpperKey>();
    }

    public GroupResponse(byte[] data)
    {

        super();
        new Placeholder();
        messageType = MessageProtocol.MsgType.MSG_GROUP_RESPONSE;
        setEnabled(false);

        // Frames shorter than the 4-byte header word keep the defaults: layout 0, member count 0
        // and empty lists.
        if (data == null || data.length < 4)
            return;

        String str = new String(); // temp buffer used to append pieces
        byte[] buf = new byte[4]; // temp buffer for leaves on structural data
        System.arraycopy(data, 0, buf, 0, 4);

        // Bit widths of the 32-bit header word: 8 bits member count, 4 bits layout, 4 bits
        // reserved, and 16 bits that are not read afterwards; the widths add up to exactly the
        // first 4 bytes.
        int[] itemSizes = { 8, 4, 4, 16 };
        int[] parms = ByteCodec.decodeFields(data, itemSizes);

        setMemberCount(parms[0]);
        setLayout(parms[1]);
        setReserved(parms[2]);

        byte[] buf16 = new byte[16];
        // Splits a 4-byte role word into role (1 bit), flags (1 bit) and a 30-bit remainder that
        // is not kept.
        int[] roleWidths = { 1, 1, 30 };

        // Skip past the header word so the body is read from byte 4.
        offset += 4;

        switch (this.layout)
        {
        case 1:
            // Each name takes 8 bytes, so a 20-byte frame with a count of 3 yields names from
            // bytes 4 and 12 only; the third would need bytes 20 to 27, and the loop stops.
            for (int n = 0; n < memberCount && offset + 8 <= data.length; n++)
            {
                str = "";
                // The name is two 4-byte pieces, each decoded separately and joined in order.
                for (int i = 0; i < 2; i++)
                {
                    System.arraycopy(data, offset + (i * 4), buf, 0, 4);
                    str = str.concat(ByteCodec.decodeShortText(buf));
                }
                // Layout-1 names are not kept in this message; they are added to the application's
                // group book with type 1.
                addEntry(new Label(str), 1);
                offset += 8;
            }
            break;

        case 2:
            // The fixed part is 16 key bytes, 8 name bytes and a 4-byte role word, 28 bytes after
            // the header; a shorter frame leaves info untouched.
            if (data.length < offset + 28)
                break;
            // Source index 4 equals offset at this point, since only the header word has been
            // consumed.
            System.arraycopy(data, 4, buf16, 0, 16);
            this.info.leaderId = new UpperKey(ByteCodec.decodeText(buf16));
            offset += 16;

            str = "";
            for (int i = 0; i < 2; i++)
            {
                System.arraycopy(data, offset + (i * 4), buf, 0, 4);
                str = str.concat(ByteCodec.decodeShortText(buf));
            }
            // Unlike the layout-3 nickname, the leader name is trimmed.
            this.info.leaderName = new Label(str.trim());

            offset += 8;

            System.arraycopy(data, offset, buf, 0, 4);
            int[] roleFields = ByteCodec.decodeFields(buf, roleWidths);
            this.info.role = roleFields[0];
            this.info.flags = roleFields[1];
            offset += 4;

            // extract the remaining UPPER_KEYS
            for (int n = 0; n < memberCount && offset + 16 <= data.length; n++)
            {
                // Each remaining member key takes 16 bytes; reading stops at memberCount or at the
                // end of the frame, and addInfoMember drops keys past its cap of 100.
                System.arraycopy(data, offset, buf16, 0, 16);
                addInfoMember(new UpperKey(ByteCodec.decodeText(buf16)));
                offset += 16;
            }
            break;
        case 3:
            // A member record is 28 bytes (16-byte identity, 8-byte nickname, 4-byte role word); a
            // partial record at the end of the frame is ignored.
            for (int n = 0; n < memberCount && offset + 28 <= data.length; n++)
            {
                GroupMember member = new GroupMember();
                System.arraycopy(data, offset, buf16, 0, 16);
                member.identity = new UpperKey(ByteCodec.decodeText(buf16));
                offset += 16;

                str = "";
                for (int i = 0; i < 2; i++)
                {
                    System.arraycopy(data, offset + (i * 4), buf, 0, 4);
                    str = str.concat(ByteCodec.decodeShortText(buf));
                }
                member.nickname = new Label(str);
                offset += 8;

                System.arraycopy(data, offset, buf, 0, 4);
                int[] memberRoleFields = ByteCodec.decodeFields(buf, roleWidths);
                member.role = memberRoleFields[0];
                member.flags = memberRoleFields[1];
                offset += 4;

                addMember(member);
            }
            break;

        default:
            break;
        }

        // After parsing, offset goes back to 4, so getLength reports only the header word,
        // whatever the layout consumed.
        offset = 4;
    }

    @Override
    public int getLength()
    {

        // 0 for a message made by the default constructor, 4 after the byte[] constructor.
        return this.offset;
    }

    /**
     * Set group layout.
     * 
     * @param layout Group layout.
     */
    public void setLayout(int layout)
    {

        this.layout = layout;
    }

    @Override
    public void parseFields(List<String> fields, int index)
    {

        // Wraps the list in a FieldParser and delegates to the FieldParser overload, where the
        // text layout is actually read.
        FieldParser parser = new FieldParser(fields, "\n");
        parseFields(parser, index);
    }

    /**
     * Add group member.
     * 
     * @param groupMember Group member.
     */
    public void addMember(GroupMember groupMember)
    {

        // Null records are ignored; a null list is recreated so that adding still works.
        if (groupMember == null)
            return;

        if (this.members == null)
            this.members = new ArrayList<GroupMember>();

        // Past 100 members the record is dropped with a warning rather than growing the list.
        if (this.members.size() < 100)
            this.members.add(groupMember);
        else
            Log.w(TAG, String.format("%s - addGroup() Joined Group List is full - Group [%s] was not added",
                CLASS_NAME, groupMember.nickname));
    }

    /**
     * Add a group name entry to the application's group list.
     * 
     * @param news Group name.
     * @param how Entry type.
     */
    public void addEntry(Label news, int how)
    {

        if (news == null)
            return;

        // Any exception from reaching the application or its group book is caught and ignored, so
        // a failed add does not stop the surrounding parse.
        try
        {
            // Once the group book holds 60 or more entries, new names are skipped without any log.
            if (LifeRingApplication.getInstance().getGroupBook().getCount() < 60)
            {
                // Fully qualified because the inner GroupInfo class shadows this name.
                app.messages.GroupInfo entry = new app.messages.GroupInfo();
                entry.setIdentity(news);
                entry.setType((long) how);
                LifeRingApplication.getInstance().getGroupBook().addItem(entry);
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void parseFields(FieldParser toks, int i)
    {

        // Set before validation, so on bad input fieldIndex still holds the index that was passed
        // in.
        fieldIndex = i;

        if (toks == null || toks.getFields() == null || i < 0 || i >= toks.getFields().size())
        {
            Log.e(TAG, String.format(
                "%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, i));
            return;
        }

        // The message header consumes the leading fields; its offset is the first body field.
        context = new MessageHeader(toks, i);
        fieldIndex = context.getOffset();

        // The text order is layout, reserved, member count, unlike the binary header word, which
        // starts with the count.
        int v = toks.fieldInt(fieldIndex++);
        setLayout(v);
        v = toks.fieldInt(fieldIndex++);
        setReserved(v);
        v = toks.fieldInt(fieldIndex++);
        setMemberCount(v);

        switch (getLayout())
        {
        case 1:
            for (int j = 0; j < getMemberCount(); j++)
            {
                addEntry(new Label(toks.fieldString(fieldIndex++)), 1);
            }
            break;
        case 2:
            // A fresh GroupInfo replaces the current one, so member keys from an earlier parse are
            // not carried over.
            GroupInfo groupinfo = new GroupInfo();
            groupinfo.leaderId = new UpperKey(toks.fieldString(fieldIndex++));
            groupinfo.leaderName = new Label(toks.fieldString(fieldIndex++));
            groupinfo.role = toks.fieldInt(fieldIndex++);
            groupinfo.flags = toks.fieldInt(fieldIndex++);

            info = groupinfo;

            // Keys go through addInfoMember and so share its 100-entry cap.
            for (int n = 0; n < getMemberCount(); n++)
            {
                addInfoMember(new UpperKey(toks.fieldString(fieldIndex++)));
            }

            break;
        case 3:
            // Each member uses four consecutive fields: identity, nickname, role and flags.
            for (int j = 0; j < getMemberCount(); j++)
            {
                GroupMember groupmember = new GroupMember();
                groupmember.identity = new UpperKey(toks.fieldString(fieldIndex++));
                groupmember.nickname = new Label(toks.fieldString(fieldIndex++));
                groupmember.role = toks.fieldInt(fieldIndex++);
                groupmember.flags = toks.fieldInt(fieldIndex++);

                addMember(groupmember);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Set member count.
     * 
     * @param memberCount Member count.
     */
    public void setMemberCount(int memberCount)
    {

        this.memberCount = memberCount;
    }

    /**
     * Add a member key to the group information.
     * 
     * @param member Member key.
     */
    public void addInfoMember(UpperKey member)
    {

        // Ignored when info or member is null; beyond 100 keys the key is dropped and a warning is
        // logged.
        if (info != null && member != null)
        {
            if (info.members.size() < 100)
            {
                info.members.add(member);
            }
            else
            {
                Log.w(TAG, String.format("%s - addGroup() Joined Group List is full - Group [%s] was not added",
                    CLASS_NAME, member.getValue()));
            }
        }
    }

    public void setReserved(int v)
    {

    }

    @Override
    public String getDetail()
    {

        // Appends the member count and a trailing space to the base detail; for 3 members the
        // suffix is "3 ".
        return new StringBuffer().append(super.getDetail()).append(memberCount).append(" ").toString();
    }

    /**
     * @return the layout
     */
    public int getLayout()
    {

        return this.layout;
    }

    /**
     * @return the members
     */
    public List<GroupMember> getMembers()
    {

        return this.members;
    }

    /**
     * @return the memberCount
     */
    public int getMemberCount()
    {

        return this.memberCount;
    }

    /**
     * @return the info
     */
    public GroupInfo getInfo()
    {

        return this.info;
    }
}
