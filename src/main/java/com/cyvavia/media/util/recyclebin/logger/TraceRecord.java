package com.cyvavia.media.util.recyclebin.logger;

import com.cyvavia.media.util.logging.LogLevel;

import java.util.logging.LogRecord;

/**
 * LogRecord set to the TRACE level; the factory methods put the logger name before the message.
 */
public class TraceRecord extends LogRecord {
	
	public static final String ENTRY_MESSAGE = "ENTRY";
	public static final String EXIT_MESSAGE = "EXIT";

	/**
	 * Initialize this TraceRecord with the specified message
	 * 
	 * @param message a String containing the message
	 */
	public TraceRecord(String message) {
		super(LogLevel.TRACE, message);
	}

	/**
	 * Create a new TraceRecord with the ENTRY message
	 * 
	 * @param loggerName a String containing the name of the Logger for which this entry applies
	 * @return a new TraceRecord
	 */
	public static TraceRecord newEnter(String loggerName) {
		// A logger named "net.Client" gives "net.Client ENTRY".
		String message = loggerName + " " + ENTRY_MESSAGE;
		return new TraceRecord(message);
	}
	
	/**
	 * Create a new TraceRecord with the EXIT message
	 * 
	 * @param loggerName a String containing the name of the Logger for which this exit applies
	 * @return a new TraceRecord
	 */
	public static TraceRecord newExit(String loggerName) {
		// A logger named "net.Client" gives "net.Client EXIT".
		String message = loggerName + " " + EXIT_MESSAGE;
		return new TraceRecord(message);
	}
}
