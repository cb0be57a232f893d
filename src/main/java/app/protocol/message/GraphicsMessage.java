/*
 * Holds one stored graphic for a MSG_DB_GRAPHICS message: its name, type, source, provider record,
 * text, label, note, tag, detail text, author guid, timestamp and duration, each set and read
 * through plain accessors. No wire form is read or written here: the FieldParser overload of
 * parseFields has an empty body, getSummary returns an empty string and getDetail returns only the
 * base detail. getLength reports the fixed length set in the constructor. setText checks type, so
 * setType has to be called before it.
 */
package app.protocol.message;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.util.ShapeRecord;
import java.io.Serializable;
import java.util.List;
import app.fields.FieldParser;

public class GraphicsMessage extends BaseMessage implements Message2, Serializable
{
    private int length = 0;
    /**
     * The constructor adds this to 4760 to get the fixed message length, and nothing in this class
     * changes length afterwards.
     */
    int baseOffset = 544;

    public GraphicsMessage()
    {
        super();
        messageType = MessageProtocol.MsgType.MSG_DB_GRAPHICS;
        setEnabled(true);
        length = baseOffset + 4760;
    }

    long timestamp;

    public String getName3()
    {
        return name;
    }

    String name;

    public AppConstants.GraphicsType getType()
    {
        return type;
    }

    AppConstants.GraphicsType type;

    String detail;

    String text;

    public String getNote()
    {
        return note;
    }

    String note;

    String tag;

    @Override
    public int getLength()
    {
        return length;
    }

    public void setFlags(int flags)
    {
    }

    public void setType(AppConstants.GraphicsType type)
    {
        this.type = type;
    }

    public void setSource(AppConstants.ShapeType source)
    {
        this.source = source;
    }

    public void setProvider(ShapeRecord record)
    {
        this.provider = record;
    }

    AppConstants.ShapeType source;

    ShapeRecord provider;

    @Override
    public void parseFields(List<String> lines, int start)
    {
        FieldParser fields = new FieldParser(lines, "\n");
        parseFields(fields, start);
    }

    @Override
    public void parseFields(FieldParser fields, int start)
    {
    }

    public void setPriority(int level)
    {
    }

    public void setDuration(long milliseconds)
    {
        this.duration= milliseconds;
    }

    @Override
    public String getSummary()
    {
        StringBuffer b = new StringBuffer();

        return b.toString();
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public void setCount(int count)
    {
    }

    public void setOffset(long offset)
    {
    }

    // The guid of the shape, set as its author.
    String author;

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public String getGuid()
    {
        return author;
    }

    public void setIndex(int index)
    {
    }

    public void setTimestamp(long time)
    {
        this.timestamp = time;
    }

    public void setDetail(String text)
    {
        this.detail = text;
    }

    public void setCode(int code)
    {
    }

    public void setLabel(String label)
    {
        // Every newline is removed, so a label stays on one line; a label without one skips the
        // regex.
        if (label.contains("\n")) label = label.replaceAll("\n", "");
        this.label = label;
    }

    public void setLevel(int level)
    {
    }

    public void setTitle(String string)
    {
    }

    @Override
    public String getDetail()
    {
        StringBuffer b = new StringBuffer();
        b.append(super.getDetail());

        return b.toString();
    }

    /**
     * Graphics files are stored as given. Other text loses its replacement
     * characters, or else every character outside the allowed set.
     */
    public void setText(String text)
    {
        // Checked against the current type, so a GRAPHICS_FILE text set before setType is filtered
        // like any other text.
        if (type == AppConstants.GraphicsType.GRAPHICS_FILE)
        {
            this.text = text;
            return;
        }

        // Keeps only letters, digits and the characters / - # : ; , so 'AB 12.x' becomes 'AB12x'.
        String onlyTextNumber = text.replaceAll("[^a-zA-Z0-9/\\-#:;,]", "");
        String unicodeReplacement = "\uFFFD\uFFFD";
        String unicodeReplacementSingle = "\uFFFD";
        // Filtering happens only when no replacement character is present; text containing one
        // keeps all its other characters.
        if (!text.contains(unicodeReplacement) && !text.contains(unicodeReplacementSingle))
        {
            if (!text.equals(onlyTextNumber))
            {
                this.text = onlyTextNumber;
                return;
            }
        } else if (text.contains(unicodeReplacement))
        {
            // Pairs are removed first, so an odd run leaves one behind: 'a', three U+FFFD and 'b'
            // become 'a', one U+FFFD and 'b'.
            text = text.replaceAll(unicodeReplacement, "");
        } else
        {
            text = text.replaceAll(unicodeReplacementSingle, "");
        }

        this.text = text;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    long duration;

    public void setNote(String note)
    {
        this.note = note;
    }

    public String getTag()
    {
        return tag;
    }

    public long getDuration()
    {
        return duration;
    }

    public ShapeRecord getProvider()
    {
        return provider;
    }

    public String getDetailText()
    {
        return detail;
    }

    String label;

    public String getLabel()
    {
        return label;
    }

    public AppConstants.ShapeType getSource()
    {
        return source;
    }

    public long getTimestamp6()
    {
        return timestamp;
    }

    public String getText()
    {
        return text;
    }
}
