/*
 * Builds the default java.util.logging configuration for Android: the root logger sends records to
 * the inherited file handler and to AndroidConsoleHandler, the console handler formats them with
 * AndroidSimpleFormatter, and the root level is INFO.
 */
package com.cyvavia.media.android.logging;

import com.cyvavia.media.util.logging.LogProperties;
import com.cyvavia.media.util.properties.OrderedProperties;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;

public class AndroidLogProperties extends LogProperties {
    protected static final String androidConsoleHandlerClassName = AndroidConsoleHandler.class.getName();
    protected static final String androidSimpleFormatterClassName = AndroidSimpleFormatter.class.getName();


    @Override
    public Properties buildDefault(File file) {
        OrderedProperties props = new OrderedProperties();
        setRootLoggerHandlers(props, fileHandlerClassName +  ", " + androidConsoleHandlerClassName);

        setAndroidConsoleHandlerProperties(props);
        setAndroidSimpleFormatterProperties(props);

        setFileHandlerProperties(props, file);
        setSimpleFormatterProperties(props);

        setRootLoggerLevel(props, Level.INFO);

        return props;
    }

    protected void setAndroidConsoleHandlerProperties(Properties props) {
        props.setProperty(androidConsoleHandlerClassName + ".formatter", androidSimpleFormatterClassName);
        // Level ALL makes the console handler pass every record that the root logger's INFO
        // threshold already lets through.
        props.setProperty(androidConsoleHandlerClassName + ".level", Level.ALL.getName());
    }

    protected void setAndroidSimpleFormatterProperties(Properties props) {
        // Same pattern as the formatter's built-in default: source class and method, then the
        // message and any stack trace.
        props.setProperty(androidSimpleFormatterClassName + ".format", "%2$s %5$s%6$s");
    }

}
