/*
 * Serializable record of one tracked entity: affiliation, track type, title, strength level, a
 * start and end time, a stamp, a count and flags, plus a key. The constructor and update assign
 * the same eight values, and both put their flags argument into count. The flags field therefore
 * changes only through setFlags, and key only through setKey.
 */
package app.protocol.message;

import com.lornevex.android.apps.lifering.AppConstants;
import java.io.Serializable;

public class EntityRecord implements Serializable
{
    public String getKey()
    {
        return key;
    }

    /**
     * Identity of the record; neither the constructor nor update sets it, so it stays null until
     * setKey is called.
     */
    private String key;

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public void setStamp(long stamp)
    {
        this.stamp = stamp;
    }

    public void setCategory(AppConstants.StrengthLevel category)
    {
        this.category = category;
    }

    /**
     * Replaces every value the constructor sets, keeping key and the flags field as they were.
     */
    public void update(AppConstants.AffiliationType affiliation, AppConstants.TrackType type, String title, AppConstants.StrengthLevel category, long start, long end, int flags, long stamp)
    {
        this.kind = affiliation;
        this.payload = type;
        this.title = title;
        this.category = category;
        this.start = start;
        this.end = end;
        this.count = flags;
        this.stamp = stamp;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    private AppConstants.AffiliationType kind;
    private AppConstants.TrackType payload;
    private String title;
    private AppConstants.StrengthLevel category;
    private long start, end;
    private long stamp;

    /**
     * Starts at 0 on a newly constructed record.
     */
    private int flags;

    private int count;

    public EntityRecord(AppConstants.AffiliationType kind, AppConstants.TrackType payload, String title, AppConstants.StrengthLevel category, long start, long end, int flags, long stamp)
    {
        this.kind = kind;
        this.payload = payload;
        this.title = title;
        this.category = category;
        this.start = start;
        this.end = end;
        this.count = flags;
        this.stamp = stamp;
    }

    public String getTitle()
    {
        return title;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getFlags()
    {
        return flags;
    }

    public AppConstants.AffiliationType getKind()
    {
        return kind;
    }

    public AppConstants.StrengthLevel getCategory()
    {
        return category;
    }

    public int getCount()
    {
        return count;
    }

    public long getStart()
    {
        return start;
    }

    public long getEnd()
    {
        return end;
    }

    public AppConstants.TrackType getPayload()
    {
        return payload;
    }

    public long getStamp()
    {
        return stamp;
    }

    // The map and symbol code read the same fields under these names: the affiliation, the
    // battle dimension (track type), the symbol code or modifier text, and the symbol index that
    // the constructor and update store in count.
    public AppConstants.AffiliationType getAffiliation() { return kind; }

    public AppConstants.TrackType getDimension() { return payload; }

    public AppConstants.TrackType getBattleDimension() { return payload; }

    public String getCode() { return title; }

    public String getModifier() { return title; }

    public int getColorIndex() { return count; }

    public int getIconIndex() { return count; }
}
