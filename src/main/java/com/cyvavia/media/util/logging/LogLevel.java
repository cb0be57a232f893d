package com.cyvavia.media.util.logging;

import java.util.logging.Level;

/**
 * Levels beyond java.util.logging's own.
 */
public class LogLevel extends Level {

	/**
	 * Method entry and exit tracing, between FINER and FINEST.
	 */
	public static final Level TRACE = new LogLevel("TRACE", 350);

	protected LogLevel(String name, int value) {
		super(name, value);
	}
}
