package com.cyvavia.media.util.logging;

import com.cyvavia.media.util.properties.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.SimpleFormatter;

/**
 * Builds, stores and loads a java.util.logging configuration file.
 */
public class LogProperties {
	protected static final String fileHandlerClassName = FileHandler.class.getName();
	protected static final String consoleHandlerClassName = ConsoleHandler.class.getName();
	protected static final String simpleFormatterClassName = SimpleFormatter.class.getName();

	/**
	 * The default configuration: root logger at INFO, written to the console and to log files in
	 * the given folder.
	 */
	public Properties buildDefault(File logFolder) {
		OrderedProperties props = new OrderedProperties();
		setRootLoggerHandlers(props, fileHandlerClassName + ", " + consoleHandlerClassName);
		props.setProperty(consoleHandlerClassName + ".level", Level.ALL.getName());
		props.setProperty(consoleHandlerClassName + ".formatter", simpleFormatterClassName);
		setFileHandlerProperties(props, logFolder);
		setSimpleFormatterProperties(props);
		setRootLoggerLevel(props, Level.INFO);
		return props;
	}

	public void store(File file, Properties props) throws IOException {
		try (OutputStream os = new FileOutputStream(file)) {
			props.store(os, "java.util.logging configuration");
		}
	}

	/**
	 * Reads the file and applies it to the LogManager.
	 */
	public void load(File file) throws IOException {
		try (InputStream is = new FileInputStream(file)) {
			LogManager.getLogManager().readConfiguration(is);
		}
	}

	protected void setRootLoggerHandlers(Properties props, String handlers) {
		props.setProperty("handlers", handlers);
	}

	protected void setRootLoggerLevel(Properties props, Level level) {
		props.setProperty(".level", level.getName());
	}

	protected void setFileHandlerProperties(Properties props, File logFolder) {
		String pattern = new File(logFolder, "log%g.txt").getPath().replace('\\', '/');
		props.setProperty(fileHandlerClassName + ".pattern", pattern);
		props.setProperty(fileHandlerClassName + ".limit", "1000000");
		props.setProperty(fileHandlerClassName + ".count", "5");
		props.setProperty(fileHandlerClassName + ".append", "true");
		props.setProperty(fileHandlerClassName + ".level", Level.ALL.getName());
		props.setProperty(fileHandlerClassName + ".formatter", simpleFormatterClassName);
	}

	protected void setSimpleFormatterProperties(Properties props) {
		props.setProperty(simpleFormatterClassName + ".format", "%1$tF %1$tT.%1$tL %4$s %2$s %5$s%6$s%n");
	}
}
