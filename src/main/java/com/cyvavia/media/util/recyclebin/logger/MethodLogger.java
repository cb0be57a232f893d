package com.cyvavia.media.util.recyclebin.logger;

import com.cyvavia.media.util.logging.LogLevel;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Like ClassLogger, but the method name is fixed too, so every record carries both the class and
 * the method.
 */
public class MethodLogger {
	
	/**
	 * The Logger which this MethodLogger is wrapping
	 */
	protected final Logger logger;
		
	/**
	 * The source class for this MethodLogger
	 */
	protected String sourceClass;
	
	/**
	 * The source method for this MethodLogger
	 */
	protected final String sourceMethod;

	/**
	 * Initialize this MethodLogger with the specified Logger, source class and source method
	 * 
	 * @param logger a Logger to wrap
	 * @param sourceClass a String containing the name of the source class
	 * @param sourceMethod a String containing the name of the source method
	 */
	protected MethodLogger(Logger logger, String sourceClass, String sourceMethod) {
		this.logger = logger;
		this.sourceClass = sourceClass;
		this.sourceMethod = sourceMethod;
	}
	
	/**
	 * Create a new MethodLogger using the Logger in the specified ClassLogger
	 * 
	 * @param classLogger a ClassLogger whose Logger and class name will be used in the new MethodLogger
	 * @param sourceMethod a String containing the name of the source method
	 * @return a new MethodLogger
	 */
	public static MethodLogger newMethodLogger(ClassLogger classLogger, String sourceMethod) {
		// Shares the ClassLogger's Logger, so handler or level changes made through either affect
		// both.
		Logger logger = classLogger.getLogger();
		String sourceClass = classLogger.getSourceClass();
		return new MethodLogger(logger, sourceClass, sourceMethod);
	}
	
	/**
	 * Create a new MethodLogger using the Logger named after the specified Class
	 * 
	 * @param sourceClass the source Class
	 * @param sourceMethod a String containing the name of the source method
	 * @return a new MethodLogger
	 */
	public static MethodLogger newMethodLogger(Class<?> sourceClass, String sourceMethod) {
		String classId = sourceClass.getName();
		// Gets the same named Logger that ClassLogger.newClassLogger would get for this class.
		final Logger logger = Logger.getLogger(classId);
		return new MethodLogger(logger, classId, sourceMethod);
	}
	
	/**
	 * Add the specified Handler to this MethodLogger
	 * 
	 * @param handler a Handler
	 */
	public void addHandler(Handler handler) {
		logger.addHandler(handler);
	}
	
	/**
	 * Logs the specified text at the CONFIG log level
	 * 
	 * @param text a String containing the message to log
	 */
	public void config(String text) {
		// Every level helper goes through log(Level, String), which calls logp with the fixed
		// class and method.
		log(Level.CONFIG, text);
	}
	
	/**
	 * Log an entrance in the source method
	 */
	public void entering() {
		logger.entering(sourceClass, sourceMethod);
	}
	
	/**
	 * Log an entrance in the source method with the specified parameter
	 * 
	 * @param param an Object to log
	 */
	public void entering(Object param) {
		logger.entering(sourceClass, sourceMethod, param);
	}
	
	/**
	 * Log an entrance in the source method with the specified parameters
	 * 
	 * @param params an Array of Objects to log
	 */
	public void entering(Object[] params) {
		// Logger.entering adds one placeholder per element, as in "ENTRY {0} {1}".
		logger.entering(sourceClass, sourceMethod, params);
	}
	
	/**
	 * Log an exit
	 */
	public void exiting() {
		logger.exiting(sourceClass, sourceMethod);
	}

	/**
	 * Log an exit with the specified result
	 * 
	 * @param result an Object to log
	 */
	public void exiting(Object result) {
		logger.exiting(sourceClass, sourceMethod, result);
	}

	/**
	 * Logs the specified text at the FINE log level
	 * 
	 * @param text a String containing the message to log
	 */
	public void fine(String text) {
		log(Level.FINE, text);
	}
	
	/**
	 * Logs the specified text at the FINER log level
	 * 
	 * @param text a String containing the message to log
	 */
	public void finer(String text) {
		log(Level.FINER, text);
	}
	
	/**
	 * Logs the specified text at the FINEST log level
	 * 
	 * @param text a String containing the message to log
	 */
	public void finest(String text) {
		log(Level.FINEST, text);
	}
	
	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * Return the name of the source class of this MethodLogger
	 * 
	 * @return a String containing the name of the source class
	 */
	public String getSourceClass() {
		return sourceClass;
	}
	
	/**
	 * Return the name of the source method of this MethodLogger
	 * 
	 * @return a String containing the name of the source method
	 */
	public String getSourceMethod() {
		return sourceMethod;
	}
	
	/**
	 * Logs the specified text at the INFO log level
	 * 
	 * @param text the text to log
	 */
	public void info(String text) {
		log(Level.INFO, text);
	}
	
	/**
	 * Log the specified text at the specified Level
	 * 
	 * @param level the Level to log at
	 * @param text a String containing the message to log 
	 */
	public void log(Level level, String text) {
		logger.logp(level, sourceClass, sourceMethod, text);
	}
	
	/**
	 * Log the specified text at the specified Level with an Object
	 * 
	 * @param level the Level to log at
	 * @param text a String containing the message to log 
	 * @param param an object that will replace {0} in the string
	 */
	public void log(Level level, String text, Object param) {
		// The parameter appears only where the text holds a {0} placeholder; otherwise the text is
		// printed as it is.
		logger.logp(level, sourceClass, sourceMethod, text, param);
	}

	/**
	 * Log the specified text at the specified Level with a Throwable
	 * 
	 * @param level the Level to log at
	 * @param text a String containing the message to log 
	 * @param thrown a Throwable whose stack will be logged
	 */
	public void log(Level level, String text, Throwable thrown) {
		logger.logp(level, sourceClass, sourceMethod, text, thrown);
	}
	
	/**
	 * Log the specified text at the specified Level with Objects
	 * 
	 * @param level the Level to log at
	 * @param text a String containing the message to log 
	 * @param params an array of objects that will replace the indexed placeholders in the string
	 */
	public void log(Level level, String text, Object[] params) {
		logger.logp(level, sourceClass, sourceMethod, text, params);
	}
	
	/**
	 * Logs the specified text at the SEVERE log level
	 * 
	 * @param text a String containing the message to log
	 */
	public void severe(String text) {
		log(Level.SEVERE, text);
	}
	
	/**
	 * Logs a Throwable in the source method
	 * 
	 * @param thrown a Throwable whose stack trace should be logged
	 */
	public void throwing(Throwable thrown) {
		// Logger.throwing logs at FINER with the message "THROW".
		logger.throwing(sourceClass, sourceMethod, thrown);
	}
	
	/**
	 * Logs the specified text at the TRACE log level
	 * 
	 * @param text a String containing the message to log
	 */
	public void trace(String text) {
		// The text is logged with LogCore.ENTRY as its parameter, so ENTRY shows only where the
		// text has a {0}.
		log(LogLevel.TRACE, text, LogCore.ENTRY);
	}
		
	/**
	 * Logs an entry at the TRACE log level
	 */
	public void traceEntry() {
		// LogLevel.TRACE is filtered by the logger's level like any other Level.
		log(LogLevel.TRACE, LogCore.ENTRY);
	}
	
	/**
	 * Logs an entry with the specified parameter at the TRACE log level
	 * 
	 * @param param an Object to log
	 */
	public void traceEntry(Object param) {
		// The guard skips the string concatenation when TRACE is off.
		if (logger.isLoggable(LogLevel.TRACE)) {
			String text = LogCore.ENTRY + " {0}";
			log(LogLevel.TRACE, text, param);
		}
	}
	
	/**
	 * Logs an entry with the specified parameters at the TRACE log level
	 * 
	 * @param params an Array of Objects to log
	 */
	public void traceEntry(Object[] params) {
		if (logger.isLoggable(LogLevel.TRACE)) {
			// Two parameters give "ENTRY {0} {1}"; null gives plain "ENTRY".
			String format = LogCore.buildParameterFormat(params);
			String text = LogCore.ENTRY + format;
			log(LogLevel.TRACE, text, params);
		}
	}
	
	/**
	 * Logs an exit at the TRACE log level
	 */
	public void traceExit() {
		log(LogLevel.TRACE, LogCore.EXIT);
	}
	
	/**
	 * Logs an exit with the specified result at the TRACE log level
	 * 
	 * @param param an Object to log
	 */
	public void traceExit(Object param) {
		// A result of 5 logs "EXIT 5".
		if (logger.isLoggable(LogLevel.TRACE)) {
			String text = LogCore.EXIT + " {0}";
			log(LogLevel.TRACE, text, param);
		}
	}

	/**
	 * Logs the specified text at the WARNING log level
	 * 
	 * @param text a String containing the message to log
	 */
	public void warning(String text) {
		log(Level.WARNING, text);
	}
}
