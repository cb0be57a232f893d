package com.cyvavia.media.android.logging;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * A java.util.logging handler that writes to the Android log, tagged with the logger name. Its
 * level and formatter come from the LogManager properties "<class name>.level" and
 * "<class name>.formatter". Where android.util.Log cannot be reached (a plain JVM), it writes to
 * System.err.
 */
public class AndroidConsoleHandler extends Handler {

    /** Android keeps tags short. */
    protected static final int MAX_TAG_LENGTH = 23;

    public AndroidConsoleHandler() {
        String className = AndroidConsoleHandler.class.getName();
        LogManager manager = LogManager.getLogManager();

        String level = manager.getProperty(className + ".level");
        try {
            setLevel(level == null ? Level.ALL : Level.parse(level.trim()));
        } catch (IllegalArgumentException e) {
            setLevel(Level.ALL);
        }

        Formatter formatter = null;
        String formatterName = manager.getProperty(className + ".formatter");
        if (formatterName != null) {
            try {
                formatter = (Formatter) Class.forName(formatterName.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                formatter = null;
            }
        }
        setFormatter(formatter == null ? new AndroidSimpleFormatter() : formatter);
    }

    protected static int toPriority(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return Log.DEBUG;
        }
        return Log.VERBOSE;
    }

    protected static String toTag(String loggerName) {
        if (loggerName == null || loggerName.isEmpty()) {
            return "global";
        }
        String tag = loggerName.substring(loggerName.lastIndexOf('.') + 1);
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String message;
        try {
            message = getFormatter().format(record);
        } catch (RuntimeException e) {
            message = record.getMessage();
        }
        String tag = toTag(record.getLoggerName());
        try {
            Log.println(toPriority(record.getLevel()), tag, message);
        } catch (LinkageError | RuntimeException e) {
            System.err.println(record.getLevel() + " " + tag + ": " + message);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
