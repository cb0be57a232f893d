/*
 * Holds one group's identity, phone key, display flags, sequence and numeric type, built from a
 * group member, a layout-2 group response, a serialized field list or explicit values. serialize
 * writes eleven colon-joined fields, and parseFields reads the same eleven in the same order from
 * a FieldParser. While parsing it advances the shared offset field, so callers can see where the
 * record ended. isSameGroup matches on name, phone and type, while equals compares only identity
 * labels. Flags are exposed both as booleans and as integers through FieldParser.boolToInt and
 * FieldParser.isOne.
 */
package app.messages;

import android.util.Log;

import app.fields.FieldParser;
import app.protocol.message.GroupResponse;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.util.Logger2;

import java.util.ArrayList;

public class GroupInfo {
    /**
     * Group name label, compared case-insensitively in isSameGroup and through Label.equals in
     * equals; a null identity makes equals false and isSameGroup report no match.
     */
    private Label identity;
    /**
     * Set and read only through its own accessors; not part of serialize, parseFields, isSameGroup
     * or equals.
     */
    private Label alternateIdentity;
    /**
     * Null when no phone has been set; serialize then writes an empty field and getPhone returns
     * an empty string.
     */
    private UpperKey phone;
    private ArrayList<UpperKey> phones = new ArrayList<UpperKey>();

    /**
     * Written by serialize and parseFields as the tenth field; the member and response
     * constructors reset it to 0.
     */
    private long sequence;

    private boolean favorite;
    private boolean pinned;
    /**
     * Kept only in memory: not written by serialize or read by parseFields, though describe prints
     * it.
     */
    private boolean admin = false;
    private boolean muted;
    private boolean hidden;
    private boolean archived;
    private boolean locked;
    private boolean readOnly;
    /**
     * Set only by the explicit-values constructor and setActive; not serialized, parsed or
     * described.
     */
    private boolean active;

    /**
     * Index into the FieldParser list just past the last field parseFields consumed; a full parse
     * moves it eleven places beyond the starting offset.
     */
    private int offset = 0; // tracks current offset

    /**
     * Written as the last serialized field and required to match in isSameGroup; the member
     * constructor sets 3 and the response constructor sets 2.
     */
    private long type;

    private static final String logTag = AppConstants.appTag;
    private static final String className = GroupInfo.class.getSimpleName();

    public GroupInfo() {
    }

    /**
     * Locked is true only when role is 1 and readOnly only when flags is 1; pinned and admin
     * become false, muted, hidden and archived become true, and sequence is reset to 0. Any
     * exception is swallowed, keeping whatever was set before it.
     */
    public GroupInfo(GroupResponse.GroupMember info) {
        try {
            setIdentity(info.nickname);
            setType(3);
            setPinned(false);
            setSequence(0);
            setAdmin(false);
            setMuted(true);
            setHidden(true);
            setArchived(true);
            setLocked(info.role == 1);
            setReadOnly(info.flags == 1);
        }
        catch (Exception e) {

        }
    }

    /**
     * Fills fields only when the response layout is 2, reading name, role and flags from
     * getInfo(). Any other layout leaves every field at its default, including a null identity.
     * Exceptions are logged, not thrown.
     */
    public GroupInfo(GroupResponse info) {
        try {
            if (info.getLayout() == 2) {
                setIdentity(info.getInfo().leaderName);
                setType(2);
                setPinned(false);
                setSequence(0);
                setAdmin(false);
                setMuted(true);
                setHidden(true);
                setArchived(true);
                setLocked(info.getInfo().role == 1);
                setReadOnly(info.getInfo().flags == 1);
            }
        }
        catch (Exception e) {
            Logger2.error(logTag, "Exception groupInfo(GroupResponseMessage) constructor: " + e.getMessage());
        }
    }

    /**
     * Splits the text on newlines and parses from index 0; the local offset shadows the field,
     * which parseFields then updates.
     */
    public GroupInfo(String fieldText) {
        int offset = 0;
        FieldParser fields = new FieldParser(fieldText, "\n");
        parseFields(fields, offset);
    }

    /**
     * A group the user makes: its type is the own type (GroupBook.TYPE_OWN). Phone, favorite,
     * locked and readOnly are not set here, so they keep their defaults of null and false.
     */
    public GroupInfo(String identity, boolean pinned, long sequence, boolean admin, boolean muted,
                     boolean hidden, boolean archived, boolean active) {
        setType(GroupBook.TYPE_OWN);
        setIdentity(identity);
        setPinned(pinned);
        setSequence(sequence);
        setAdmin(admin);
        setMuted(muted);
        setHidden(hidden);
        setArchived(archived);
        setActive(active);
    }

    /**
     * Writes identity text, phone value, then favorite, pinned, muted, hidden, archived, locked
     * and readOnly as FieldParser.boolToInt values, then sequence and type, all joined by colons.
     * A null identity and phone become empty fields, so such a record begins with two colons.
     * admin, active and alternateIdentity are left out.
     */
    public String serialize() {
        StringBuffer filterString = new StringBuffer();

        filterString.append((identity == null ? "" : identity.getText()) +
                ":" + (phone == null ? "" : phone.getValue()) +
                ":" + (FieldParser.boolToInt(favorite) +
                ":" + FieldParser.boolToInt(pinned) +
                ":" + FieldParser.boolToInt(muted) +
                ":" + FieldParser.boolToInt(hidden) +
                ":" + FieldParser.boolToInt(archived) +
                ":" + FieldParser.boolToInt(locked) +
                ":" + FieldParser.boolToInt(readOnly) +
                ":" + sequence) + ":" + type);
        return filterString.toString();
    }

    /**
     * Reads eleven consecutive fields from offset, in the order serialize writes them, advancing
     * this.offset past each one. Only the starting index is range-checked. A null list or
     * out-of-range offset logs an error and changes nothing but the stored offset.
     */
    public void parseFields(FieldParser fields, int offset) {
        this.offset = offset;
        // Keeps the starting index for the error message, since this.offset moves as fields are
        // read.
        int i = this.offset;

        if (fields != null && fields.getFields() != null &&
                this.offset >= 0 && this.offset < fields.getFields().size()) {
            setIdentity(fields.fieldString(this.offset++));
            setPhone(fields.fieldString(this.offset++));
            setFavorite(fields.fieldIsTrue(this.offset++));
            setPinned(fields.fieldIsTrue(this.offset++));
            setMuted(fields.fieldIsTrue(this.offset++));
            setHidden(fields.fieldIsTrue(this.offset++));
            setArchived(fields.fieldIsTrue(this.offset++));
            setLocked(fields.fieldIsTrue(this.offset++));
            setReadOnly(fields.fieldIsTrue(this.offset++));
            setSequence(fields.fieldLong(this.offset++));
            setType(fields.fieldLong(this.offset++));
        }
        else {
            Log.e(logTag, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", className, i));
        }
    }

    /**
     * Groups match when trimmed lower-cased names are equal, types are equal, and phones are both
     * null or equal after trimming. A null argument, or any exception such as a null identity,
     * leaves the result false. Example: names "Team " and "team", both type 2 with no phones,
     * match.
     */
    public boolean isSameGroup(GroupInfo group) {
        boolean sameGroup = false;

        try {
            String thisName = identity.getText().toLowerCase().trim();
            long thisType = type;
            String thisPhone = (phone == null ? null : phone.getValue().trim());

            String thatName;
            long thatType;
            String thatPhone;

            if (group != null) {
                thatName = group.getIdentity().getText().toLowerCase().trim();
                thatType = group.type;
                thatPhone = (group.phone == null ? null : group.phone.getValue().trim());

                if (thisName != null && thatName != null &&
                        ((thisPhone == null && thatPhone == null) ||
                                thisPhone.equals(thatPhone)) &&
                        (thisName.equals(thatName) && thisType == thatType)) {
                    sameGroup = true;
                }
            }
        }
        catch (Exception e) {
        }

        return (sameGroup);
    }

    /**
     * Prints identity, type, admin, favorite, sequence and the six remaining flags as
     * space-separated integers, with a missing identity shown as "null". The phone is appended
     * last only when one is set.
     */
    public String describe() {
        return (getPhone() == null || getPhone() == "" ?
                String.format("%s %d %d %d %d %d %d %d %d %d %d",
                (identity == null ? "null" : identity.getText()),
                getType(),
                getAdmin(),
                getFavorite(),
                sequence,
                getPinned(),
                getMuted(),
                getHidden(),
                getArchived(),
                getLocked(),
                getReadOnly()) :
                String.format("%s %d %d %d %d %d %d %d %d %d %d %s",
                (identity == null ? "null" : identity.getText()),
                getType(),
                getAdmin(),
                getFavorite(),
                sequence,
                getPinned(),
                getMuted(),
                getHidden(),
                getArchived(),
                getLocked(),
                getReadOnly(),
                getPhone()));
    }

    /**
     * Equality rests only on Label.equals of the identities, so flags, phone and type are ignored;
     * a null identity here is never equal to anything.
     */
    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;
        if (object != null && object instanceof GroupInfo &&
                identity != null && identity.equals(((GroupInfo) object).getIdentity())) {
            isEqual = true;
        }
        return (isEqual);
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public long getSequence() {
        return (sequence);
    }

    public void setIdentity(String identity) {
        setIdentity(new Label(identity));
    }

    public void setIdentity(Label identity) {
        this.identity = identity;
    }

    public Label getIdentity() {
        return (identity);
    }

    public void setAlternateIdentity(String alternateIdentity) {
        this.alternateIdentity = new Label(alternateIdentity);
    }

    public Label getAlternateIdentity() {
        return (alternateIdentity);
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * The integer setter overloads convert through FieldParser.isOne, and the matching getters
     * convert back with FieldParser.boolToInt.
     */
    public void setFavorite(int favorite) {
        this.favorite = FieldParser.isOne(favorite);
    }

    public int getFavorite() {
        return (FieldParser.boolToInt(this.favorite));
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setLocked(int locked) {
        this.locked = FieldParser.isOne(locked);
    }

    public int getLocked() {
        return (FieldParser.boolToInt(this.locked));
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setReadOnly(int readOnly) {
        this.readOnly = FieldParser.isOne(readOnly);
    }

    public int getReadOnly() {
        return (FieldParser.boolToInt(this.readOnly));
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setPinned(int pinned) {
        this.pinned = FieldParser.isOne(pinned);
    }

    public boolean isPinned() {
        return (this.pinned);
    }

    public int getPinned() {
        return (FieldParser.boolToInt(this.pinned));
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isAdmin() {
        return (this.admin);
    }

    public int getAdmin() {
        return (FieldParser.boolToInt(this.admin));
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setMuted(int muted) {
        this.muted = FieldParser.isOne(muted);
    }

    public boolean isMuted() {
        return (this.muted);
    }

    public int getMuted() {
        return (FieldParser.boolToInt(this.muted));
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setHidden(int hidden) {
        this.hidden = FieldParser.isOne(hidden);
    }

    public boolean isHidden() {
        return (this.hidden);
    }

    public int getHidden() {
        return (FieldParser.boolToInt(this.hidden));
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setArchived(int archived) {
        this.archived = FieldParser.isOne(archived);
    }

    public boolean isArchived() {
        return (this.archived);
    }

    public int getArchived() {
        return (FieldParser.boolToInt(this.archived));
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return (this.active);
    }

    public void setType(long type) {
        this.type = type;
    }

    public long getType() {
        return (type);
    }

    public int getOffset() {
        return (offset);
    }

    public void setPhone(UpperKey phone) {
        this.phone = phone;
    }

    public void setPhone(String phone) {
        this.phone = new UpperKey(phone);
    }

    public ArrayList<UpperKey> getPhones() {
        return (phones);
    }

    public String getPhone() {
        return (phone == null ? "" : phone.getValue());
    }
 
    private long timeout;
    private boolean synced;
    private boolean tracking;

    public Label getLabel() {return getIdentity();}
    public void setName(String name) {setIdentity(name);}
    public ArrayList<UpperKey> getMembers() {return getPhones();}
    public boolean isSecured() {return locked;}
    /** A group is subscribed while it is enabled: the admin flag the GROUP settings line holds. */
    public boolean isSubscribed() {return isAdmin();}
    public void setEnabled(boolean enabled) {setAdmin(enabled);}
    public void setVisible(boolean visible) {setHidden(!visible);}
    public void setShown(boolean shown) {setHidden(!shown);}
    public void setListed(boolean listed) {setPinned(listed);}
    public void setAlerts(boolean alerts) {setMuted(!alerts);}
    public void setTimeout(long timeout) {this.timeout = timeout;}
    public long getTimeout() {return timeout;}
    public void setSynced(boolean synced) {this.synced = synced;}
    public boolean isSynced() {return synced;}
    public void setTracking(boolean tracking) {this.tracking = tracking;}
    public boolean isTracking() {return tracking;}

    /** The owner is kept as the group's phone (the owner's key). */
    public void setOwner(TrackFile owner) {setPhone(owner == null ? null : owner.getKey());}
    /** A group may be called (push-to-talk) unless it is read-only. */
    public boolean hasCallRights() {return !readOnly;}
    /** The push-to-talk channel key of the group is its name. */
    public String getKey() {return getIdentity().getText();}
    public String getName() {return getIdentity().getName();}
    public int getSize() {return getMembers().size();}
}
