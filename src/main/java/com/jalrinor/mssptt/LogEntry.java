/*
 * Log record whose constructor takes a type, date and name but keeps none.
 */
package com.jalrinor.mssptt;

public class LogEntry {
    public LogEntry(String logType, String logDate, String logName) {}
}
