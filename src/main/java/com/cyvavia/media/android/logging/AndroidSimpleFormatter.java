/*
 * Turns log records into lines for the Android console. The pattern comes from the LogManager
 * property named after this class plus ".format", read once at construction, and the built-in
 * pattern is used when that property is absent. Each record fills six positional arguments for
 * String.format: date, source, logger name, localized level, message and stack trace.
 */
package com.cyvavia.media.android.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

public class AndroidSimpleFormatter extends Formatter {
    private final static String defaultFormat =  "%2$s %5$s%6$s";
    private final String format;
    /**
     * One Date instance is reused for every record, which is why format is synchronized.
     */
    protected final Date date;

    public AndroidSimpleFormatter() {
        super();

        this.date = new Date();

        String className = AndroidSimpleFormatter.class.getName();
        LogManager manager = LogManager.getLogManager();
        String format = manager.getProperty(className + ".format");

        this.format = (format == null) ? defaultFormat : format;
    }

    @Override
    public synchronized String format(LogRecord record) {
        date.setTime(record.getMillis());

        String methodName = "";

        // The source stays empty when the logger name is null or empty, so with the default
        // pattern the line then starts with a space.
        if(record.getLoggerName() != null && !record.getLoggerName().isEmpty()) {
            if(record.getSourceClassName() != null) {
                methodName = record.getSourceClassName();
                if (record.getSourceMethodName() != null) {
                    methodName = methodName + "." + record.getSourceMethodName();
                }
            }
        }

        String message = formatMessage(record);

        String throwable = "";

        if (record.getThrown() != null) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter (stringWriter);
            // The leading newline puts the stack trace on its own lines after the message.
            printWriter.println();
            record.getThrown().printStackTrace(printWriter);
            printWriter.close();
            throwable = stringWriter.toString();
        }

        return String.format(format,
                date,
                methodName,
                record.getLoggerName(),
                record.getLevel().getLocalizedName(),
                message,
                throwable);
    }

}
