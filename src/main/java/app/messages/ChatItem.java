/*
 * Represents one chat message with its sender key, display name, text, own-message flag, display
 * color and millisecond timestamp. ChatManager fills these through the setters. It writes each
 * item out with toRecord, a six-field comma line that its loader reads back field by field in the
 * same order.
 */
package app.messages;

import app.fields.FieldParser;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatItem {

    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM/dd HH:mm:ss");

    private String key;       // sender key
    private String name;
    private String message;
    private boolean self;
    private int color;
    private long timestamp = 0L;

    public ChatItem() {
        // nothing
    }

    /**
     * Color stays 0 until setColor is called.
     */
    public ChatItem(String _key, String _name, String _message, boolean _self, long time) {
        this.key = _key;
        this.setName(_name);
        this.message = _message;
        this.self = _self;
        this.timestamp = time;
    }

    /**
     * Compares the timestamps numerically; returns 0 for a null parameter
     * @param rhs
     * @return result of the numeric comparison of both timestamps
     */
    public int compareByTime(ChatItem rhs) {
        if (rhs != null) {
            return Long.compare(timestamp, rhs.getTimestamp());
        }
        return 0;
    }

    public String toDisplayString() {
        StringBuffer buf = new StringBuffer();
        // The date is formatted as month/day and 24-hour time with seconds, followed by a space
        // and the message.
        buf.append(TIME_FORMAT.format(new Date(timestamp)));
        buf.append(" ");
        buf.append(FieldParser.nonEmptyOrBlank(message));
        return buf.toString();
    }

    public void setColor(int n) {
        color = n;
    }

    public void setTimestamp(long t) {
        this.timestamp = t;
    }

    public void setKey(String s) {this.key=s;}

    public void setSelf(boolean b) { this.self = b;    }

    /**
     * Commas inside the name and message become semicolons so the record keeps exactly six fields.
     * For example, the message "hi, there" is stored as "hi; there" and reads back that way. Empty
     * values pass through dashIfEmpty.
     */
    public String toRecord() {
        StringBuffer buf = new StringBuffer();
        buf.append(this.getKey()).append(",");
        buf.append(FieldParser.dashIfEmpty(getName()).replace(',', ';')).append(",");
        buf.append(FieldParser.dashIfEmpty(message).replace(',', ';')).append(",");
        buf.append(FieldParser.boolToString(self,false)).append(",");
        buf.append(this.color).append(",");
        buf.append(this.timestamp);
        return buf.toString();
    }

    public void setMessage(String str) { this.message = str; }

    public String getKey() {
        // A null or empty key reads as "unknown", so toRecord and the key comparisons in
        // ChatManager never see null.
        return this.key!=null && this.key.length() > 0? FieldParser.nonEmptyOrBlank(key): "unknown";
    }
    public void setName(String s) {
        this.name = s;
    }
    public String getSender() {return getKey();}
    public String getText() {return getMessage();}
    public String getMessage() {        return message;    }
    public long getTimestamp() {return timestamp;    }
    public String getName() {return name;
    }
    public boolean isSelf() {        return self;    }

}
