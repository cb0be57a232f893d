/*
 * Wraps android.util.Log with static level methods that skip null or empty messages and return -1
 * for them, and otherwise return Log's own result. Constructing an instance deletes user.log in
 * the app's logs directory, starts a thread that runs this object, and sets up the shared
 * Calendar. That thread's run takes the shared pendingLog text once, stamps it with month, day and
 * time, and appends it to the file. stop interrupts and drops the thread and sets pendingLog to
 * null. All state is static, so each new instance resets what an earlier one set.
 */
package com.lornevex.android.apps.lifering.util;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Logging helpers around android.util.Log, with a writer for a local log file.
 */

public class Logger2 implements Runnable {

	private static Calendar calendar;
	private static File logFile;
	private static Thread writerThread;
	private static String pendingLog;

	public Logger2() {		
		pendingLog = "";
		logFile = new File(AppConstants.logsDir, "user.log");
		// Clear log file
		logFile.delete();
      	writerThread = new Thread(this);
      	writerThread.start();
      	calendar = Calendar.getInstance();

	}

	public static int debug(final String logTag, final String message) {
		if (message != null && message.length() > 0) {
			return Log.d(logTag, message);
		}
		return -1;
	}

	public static int error(final String logTag, final String message) {
		if (message != null && message.length() > 0) {
			return Log.e(logTag, message);
		}
		return -1;
	}

	public static int errorWithThrowable(
		    final String logTag, final String message, final Exception throwable)
	{
		if (message != null && message.length() > 0) {
			return Log.e(logTag, message, throwable);
		}
		return -1;
	}

	public static int info(final String logTag, final String message) {
		if (message != null && message.length() > 0) {
			return Log.i(logTag, message);
		}
		return -1;
	}

	public static int verbose(final String logTag, final String message) {
		if (message != null && message.length() > 0) {
			return Log.v(logTag, message);
		}
		return -1;
	}

	public static int warn(final String logTag, final String message) {
		if (message != null && message.length() > 0) {
			return Log.w(logTag, message);
		}
		return -1;
	}

	public static void stop() {
	      if (writerThread != null) {
	    	  writerThread.interrupt();
	    	  writerThread = null;
	      }
	      if (pendingLog != null)
	    	  pendingLog = null;
	}
	
	@Override
	public void run() {
	      if (pendingLog != null && pendingLog.length() > 0) {
	        // The text is trimmed before the timestamp is added, and the newline goes after it.
	        appendLine(formatEntry(pendingLog.trim()) + "\n");
	      }
	}

	 /**
	  * Builds a prefix in the pattern MM/dd HH:mm:ss-- from the shared calendar. MONTH is
	  * incremented because Calendar counts months from zero.
	  */
	 private String formatEntry(String message) {
	      final StringBuffer strBuf = new StringBuffer();
		  calendar.setTimeInMillis(System.currentTimeMillis());
	      final String mo = String.format("%02d", (calendar.get(Calendar.MONTH) + 1));
	      final String dayOfMonth = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
	      final String hr = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
	      final String min = String.format("%02d", calendar.get(Calendar.MINUTE));
	      final String sec = String.format("%02d", calendar.get(Calendar.SECOND));
	      strBuf.append(mo + "/" + dayOfMonth + " " + hr + ":" + min + ":" + sec + "-- ");
	      strBuf.append(message);
	      if (strBuf.length() > 0)
	        return strBuf.toString();
	      return null;
	 }

	 /**
	  * Opens the file in append mode and creates the logs directory first if it is missing. Any
	  * Exception, including a directory that cannot be made, is caught here, so none reaches the
	  * caller.
	  */
	 private static void appendLine(final String message) {
	      try {
	          if (!AppConstants.logsDir.exists() && !AppConstants.logsDir.mkdirs()) {
	              throw new Exception(String.format("%s directory cannot be created.", 
	            		  AppConstants.logsDir.getPath()));
	      	  }
	          final byte[] bytes = message.getBytes();
	          final InputStream inputStream = new ByteArrayInputStream(bytes);
	          final FileOutputStream fOut = new FileOutputStream(logFile, true);
	          StreamUtils2.copyAndClose(inputStream, fOut);
	      } catch (final Exception e) {
	    	
	      }

	 }
	 
}
