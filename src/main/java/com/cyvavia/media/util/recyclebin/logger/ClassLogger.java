package com.cyvavia.media.util.recyclebin.logger;

import java.util.ResourceBundle;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps a java.util.logging Logger and passes a fixed source class name with each record, so
 * records carry that name instead of one inferred from the call stack.
 */
public class ClassLogger {
	
	protected static final String ENTRY = "ENTRY";
	protected static final String EXIT = "EXIT";
	/**
	 * Formatting with 2 gives " {2}".
	 */
	protected static final String PARAMETER_FORMAT = " {%d}";

	/**
	 * The Logger which this ClassLogger is wrapping
	 */
	private final Logger logger;
	
	/**
	 * The source class for this ClassLogger
	 */
	protected String sourceClass;
	
	/**
	 * Initialize this ClassLogger with the specified Logger and source class
	 * 
	 * @param logger a Logger to wrap
	 * @param sourceClass a String containing the name of the source class
	 */
	protected ClassLogger(Logger logger, String sourceClass) {
		this.logger = logger;
		this.sourceClass = sourceClass;
	}
	
	/**
	 * Create a new ClassLogger for the specified Class
	 * 
	 * @param clazz a Class
	 * @return a new ClassLogger
	 */
	public static ClassLogger newClassLogger(Class<?> clazz) {
		String classId = clazz.getName();
		// Logger.getLogger returns the same logger for the same name, so every ClassLogger for one
		// class shares its handlers, level and filter.
		final Logger logger = Logger.getLogger(classId);
		return new ClassLogger(logger, classId);
	}
	
	/**
	 * Add the specified Handler to this ClassLogger
	 * 
	 * @param handler a Handler
	 */
	public void addHandler(Handler handler) {
		// Added to the shared Logger, so it also gets records from every other wrapper of that
		// name.
		logger.addHandler(handler);
	}
	
	/**
	 * Logs the specified text at the CONFIG log level
	 * 
	 * @param text the text to log
	 */
	public void config(String text) {
		// A null method name leaves the record with a class but no method.
		logger.logp(Level.CONFIG, sourceClass, null, text);
	}
	
	/**
	 * Logs the specified text at the CONFIG log level and method
	 * 
	 * @param method a method name
	 * @param text the text to log
	 */
	public void config(String method, String text) {
		logger.logp(Level.CONFIG, sourceClass, method, text);
	}
	
	/**
	 * Log an entrance in the specified method
	 * 
	 * @param method a method name
	 */
	public void entering(String method) {
		// Logger.entering logs "ENTRY" at FINER, so nothing shows unless FINER is enabled.
		logger.entering(sourceClass, method);
	}
	
	/**
	 * Log an entrance in the specified method with the specified parameter
	 * 
	 * @param method a method name
	 * @param param an Object to log
	 */
	public void entering(String method, Object param) {
		logger.entering(sourceClass, method, param);
	}
	
	/**
	 * Log an entrance in the specified method with the specified parameters
	 * 
	 * @param method a method name
	 * @param params an Array of Objects to log
	 */
	public void entering(String method, Object[] params) {
		// Logger.entering adds one placeholder per array element, as in "ENTRY {0} {1}".
		logger.entering(sourceClass, method, params);
	}
	
	/**
	 * Log an exit
	 * 
	 * @param method a method name
	 */
	public void exiting(String method) {
		// Logger.exiting logs "RETURN" at FINER.
		logger.exiting(sourceClass, method);
	}
	
	/**
	 * Log an exit with the specified result
	 * 
	 * @param method a method name
	 * @param result an Object to log
	 */
	public void exiting(String method, Object result) {
		logger.exiting(sourceClass, method, result);
	}
	
	/**
	 * Logs the specified text at the FINE log level
	 * 
	 * @param text the text to log
	 */
	public void fine(String text) {
		logger.logp(Level.FINE, sourceClass, null, text);
	}
	
	/**
	 * Logs the specified text at the FINE log level and method
	 * 
	 * @param method a method name
	 * @param text the text to log
	 */
	public void fine(String method, String text) {
		logger.logp(Level.FINE, sourceClass, method, text);
	}
	
	/**
	 * Logs the specified text at the FINER log level
	 * 
	 * @param text the text to log
	 */
	public void finer(String text) {
		logger.logp(Level.FINER, sourceClass, null, text);
	}
	
	/**
	 * Logs the specified text at the FINER log level and method
	 * 
	 * @param method a method name
	 * @param text the text to log
	 */
	public void finer(String method, String text) {
		logger.logp(Level.FINER, sourceClass, method, text);
	}
	
	/**
	 * Logs the specified text at the FINEST log level
	 * 
	 * @param text the text to log
	 */
	public void finest(String text) {
		logger.logp(Level.FINEST, sourceClass, null, text);
	}
	
	/**
	 * Logs the specified text at the FINEST log level and method
	 * 
	 * @param method a method name
	 * @param text the text to log
	 */
	public void finest(String method, String text) {
		logger.logp(Level.FINEST, sourceClass, method, text);
	}
	
	/**
	 * Gets the Filter of this ClassLogger. Returns null if no Filter is set
	 * 
	 * @return a Filter
	 */
	public Filter getFilter() {
		return logger.getFilter();
	}
	
	/**
	 * Gets the Handlers for this ClassLogger
	 * 
	 * @return an Array of Handlers
	 */
	public Handler[] getHandlers() {
		// Only the handlers on this logger itself, not those of its parents.
		return logger.getHandlers();
	}
	
	/**
	 * Gets the current log Level of this ClassLogger. Returns null if no Level is set
	 * 
	 * @return the current log Level
	 */
	public Level getLevel() {
		// Null means the level is inherited from the parent.
		return logger.getLevel();
	}
	
	/**
	 * Gets the Logger of this ClassLogger
	 * 
	 * @return a Logger
	 */
	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * Gets the name of this ClassLogger
	 * 
	 * @return the name of this ClassLogger
	 */
	public String getName() {
		// For loggers made by newClassLogger this is the class's full name.
		return logger.getName();
	}
	
	/**
	 * Gets the parent of this ClassLogger. Returns null if no parent is set
	 * 
	 * @return the parent of this ClassLogger
	 */
	public Logger getParent() {
		return logger.getParent();
	}

	/**
	 * Gets the ResourceBundle of this ClassLogger. Returns null if no ResourceBundle is set
	 * 
	 * @return an ResourceBundle
	 */
	public ResourceBundle getResourceBundle() {
		return logger.getResourceBundle();
	}

	/**
	 * Gets the name of the ResourceBundle of the ClassLogger. Returns null if no ResourceBundle name is set;
	 * 
	 * @return the name of the ResourceBundle of the ClassLogger
	 */
	public String getResourceBundleName() {
		return logger.getResourceBundleName();
	}
	
	/**
	 * Gets the source class
	 * 
	 * @return the source class
	 */
	public String getSourceClass() {
		return sourceClass;
	}
	
	/**
	 * Returns true if this ClassLogger is using its parents handlers. 
	 * 
	 * @return true if this ClassLogger is using its parents handlers
	 */
	public boolean getUseParentHandlers() {
		return logger.getUseParentHandlers();
	}

	/**
	 * Logs the specified text at the INFO log level
	 * 
	 * @param text the text to log
	 */
	public void info(String text) {
		logger.logp(Level.INFO, sourceClass, null, text);
	}
	
	/**
	 * Logs the specified text at the INFO log level and method
	 * 
	 * @param method a method name
	 * @param text the text to log
	 */
	public void info(String method, String text) {
		logger.logp(Level.INFO, sourceClass, method, text);
	}
	
	/**
	 * Returns true if this ClassLogger can log a message in the specified log Level
	 * 
	 * @param level a Level specifying a log level
	 * @return true if this ClassLogger can log a message in the specified log Level
	 */
	public boolean isLoggable(Level level) {
		// Checks the effective level, including one inherited from parents; call it before
		// building costly messages.
		return logger.isLoggable(level);
	}
	
	/**
	 * Removes the specified Handler from this ClassLogger 
	 * 
	 * @param handler a Handler to remove
	 */
	public void removeHandler(Handler handler) {
		logger.removeHandler(handler);
	}
	
	/**
	 * Sets the Filter of this ClassLogger to the specified Filter
	 * 
	 * @param filter a Filter to set
	 */
	public void setFilter(Filter filter) {
		logger.setFilter(filter);
	}
	
	/**
	 * Sets the current log Level of this ClassLogger to the specified Level
	 * 
	 * @param level a Level to filter the logging by
	 */
	public void setLevel(Level level) {
		// Changes the shared Logger, so every wrapper of that name is affected. Null makes it
		// inherit the parent's level.
		logger.setLevel(level);
	}
	
	/**
	 * Sets the parent of this Classlogger to the specified Logger
	 * 
	 * @param parent a Logger to set as this ClassLoggers parent
	 */
	public void setParent(Logger parent) {
		logger.setParent(parent);
	}
	
	/**
	 * Sets the ResourceBundle of this ClassLogger to the specified ResourceBundle
	 * 
	 * @param bundle a ResourceBundle used to localize log messages 
	 */
	public void setResourceBundle(ResourceBundle bundle) {
		logger.setResourceBundle(bundle);
	}
	
	/**
	 * Sets whether or not this ClassLogger should use its parent Handlers 
	 * 
	 * @param useParentHandlers a boolean indicating whether or not this ClassLogger should use its parent Handlers 
	 */
	public void setUseParentHandlers(boolean useParentHandlers) {
		// With false, records no longer reach the parent's handlers, such as the root console
		// handler.
		logger.setUseParentHandlers(useParentHandlers);
	}
	
	/**
	 * Logs the specified text at the SEVERE log level
	 * 
	 * @param text the text to log
	 */
	public void severe(String text) {
		logger.logp(Level.SEVERE, sourceClass, null, text);
	}
	
	/**
	 * Logs the specified text at the SEVERE log level and method
	 * 
	 * @param method a method name
	 * @param text the text to log
	 */
	public void severe(String method, String text) {
		logger.logp(Level.SEVERE, sourceClass, method, text);
	}

	/**
	 * Logs a Throwable in the specified method
	 * 
	 * @param method a method name
	 * @param thrown a Throwable whose stack trace should be logged
	 */
	public void throwing(String method, Throwable thrown) {
		// Logger.throwing logs at FINER with the message "THROW".
		logger.throwing(sourceClass, method, thrown);
	}
	
	/**
	 * Logs the specified text at the WARNING log level
	 * 
	 * @param text the text to log
	 */
	public void warning(String text) {
		logger.logp(Level.WARNING, sourceClass, null, text);
	}
	
	/**
	 * Logs the specified text at the WARNING log level and method
	 * 
	 * @param method a method name
	 * @param text the text to log
	 */
	public void warning(String method, String text) {
		logger.logp(Level.WARNING, sourceClass, method, text);
	}
}
