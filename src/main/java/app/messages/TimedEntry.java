/*
 * Pairs a millisecond timestamp with a text and renders them as one log line. The three-argument
 * constructor stamps the entry with the application's current time.
 */
package app.messages;

import app.fields.FieldParser;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * TimedEntry stores a timestamped log-type text entry.
 */

public class TimedEntry {
    /**
     * Zero or below counts as unset, and format then shows the current time instead.
     */
    private long timestamp = 0L;
    private String text;


    public TimedEntry() {

    }

    public TimedEntry(long time_, char code, String tag, String text_) {
        setTimestamp(time_);
        setCode(code);
        setTag(tag);
        setText(text_);
    }

    public TimedEntry(char code, String tag, String text_) {
        this(LifeRingApplication.getInstance().getCurrentTime(), code, tag, text_);
    }

    /**
     * Output is the date and time, then the text in brackets; the text passes through
     * FieldParser.nonEmptyOrBlank. The formatter is built on each call and uses the default time
     * zone.
     */
    public String format() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        return String.format("%s - [%s]",
                             sdf.format(timestamp <= 0L ? new Date(LifeRingApplication.getInstance().getCurrentTime()) : new Date(timestamp)),
                             FieldParser.nonEmptyOrBlank(text));
    }

    public void setCode(char code) {

    }

    public void setTimestamp(long time_) {
        timestamp = time_;
    }

    public String getText() {
        return FieldParser.nonEmptyOrBlank(text);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setText(String text_) {
        text = text_;
    }

    public void setTag(String tag) {

    }

    public String toText() {
        return format();
    }
}
