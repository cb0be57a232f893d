package app.messages;

import android.content.Intent;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.DeviceStatus;
import com.lornevex.android.apps.lifering.util.Logger2;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Timed log entries kept in one list per log level
 *
 */
public class UserLog {
	
	private static final String logTag = AppConstants.appTag;
	private static final String className = UserLog.class.getSimpleName();
	
	public static int NO_LEVEL = -1;
	public static int DEFAULT_LEVEL = 0;
	public static int LEVEL_ONE = 1;
	public static int LEVEL_TWO = 2;
	public static int LEVEL_THREE = 3;
	
		
	// log entries per level
	private static Hashtable<Integer, LinkedList<TimedEntry>> logsByLevel = new Hashtable<Integer, LinkedList<TimedEntry>>();
	
	/**
	 * Creates an empty list for every level from DEFAULT_LEVEL to LEVEL_THREE
	 *
	 */
	public UserLog() {
		
		// Every new instance puts in fresh empty lists, which drops the entries held for all
		// instances. NO_LEVEL never gets a list, so it counts as an unknown level.
		for (int i = DEFAULT_LEVEL; i <= LEVEL_THREE; i++) {
			logsByLevel.put(i, new LinkedList<TimedEntry>());
		}
		
	}
	
	/**
	 * Returns 0 for an unknown or empty level. The size is read under the list's own lock.
	 */
	public int getCount(int type) {
		LinkedList<TimedEntry> list = null;
		
		if (logsByLevel != null && logsByLevel.containsKey(type)) {
			list = logsByLevel.get(type);
			if (list != null) {
				synchronized(list) {
					if (list != null && !list.isEmpty()) {
						return list.size();
					}
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * 
	 * Formats all entries of a level, one entry per line
	 *  
	 * @param reverse - true to list the most recent entry first
	 * @param type - the log level
	 * 
	 * @return the newline delimited entries
	 */
	public String formatEntries(boolean reverse, int type) {
		
		// Each entry is followed by "\n", so a non-empty result always ends with a newline. An
		// unknown level gives an empty string.
		StringBuffer logFormat = new StringBuffer(1000);
		LinkedList<TimedEntry> list = null;
		
		if (logsByLevel != null && logsByLevel.containsKey(type)) {
			list = logsByLevel.get(type);
			if (list != null) {
				synchronized(list) {
					if (list != null && !list.isEmpty()) {
						if (reverse == true) {
							for (int i = list.size() - 1; i >= 0; i--) {
								logFormat.append(list.get(i).format());
								logFormat.append("\n");
							}
						}
						else {
							for (int i = 0; i < list.size(); i++) {
								logFormat.append(list.get(i).format());
								logFormat.append("\n");
							}
						}
					}
					else {
						// An empty level only writes a verbose debug line and returns an empty
						// string.
						if (LifeRingApplication.getInstance().getConfig().isEnabled(AppConstants.LogLevel2.VERBOSE) == true) {
							Logger2.debug(logTag, String.format("%s - asString() - no entries to process", className));
						}
					}
				}
			}
		}
		
		return logFormat.toString();
		
	}
	
	/**
	 * 
	 * Get a timed log entry at a given index of the list of log entries
	 * at the specified type
	 * 
	 * @param index
	 * @param type
	 * @return the entry, or null if the level is unknown or empty
	 */
	public TimedEntry getEntry(int index, int type) {
		LinkedList<TimedEntry> list = null;
		
		if (logsByLevel != null && logsByLevel.containsKey(type)) {
			list = logsByLevel.get(type);
			if (list != null) {
				synchronized(list) {
					if (list != null && !list.isEmpty()) {
						// The index must be from 0 to getCount(type) - 1; LinkedList.get throws
						// for anything outside that range.
						return list.get(index);
					}
				}
			}
		}
		
		return null;
	}
	
	public TimedEntry logEntry(char priority, String tag, String text) {
		// Stamped with the current time and stored at DEFAULT_LEVEL.
		return addEntry(new TimedEntry(System.currentTimeMillis(), priority, tag, text));
	}
	
	public TimedEntry logEntryToLevel(char priority, String tag, String text, int type) {
		return addEntryToLevel(new TimedEntry(System.currentTimeMillis(), priority, tag, text), type);
	}
	
	public TimedEntry log(char priority, String tag, String text) {
		return logEntry(priority, tag, text);
	}

	public TimedEntry log(char priority, String tag, String text, int type) {
		return logEntryToLevel(priority, tag, text, type);
	}

	public TimedEntry logEvent(char priority, String tag, String text, int type) {
		return logEntryToLevel(priority, tag, text, type);
	}

	public TimedEntry logEntry(char priority, String tag, String text, int type) {
		return logEntryToLevel(priority, tag, text, type);
	}

	/** A user action, as a normal ('N') entry at the default level. */
	public TimedEntry logEvent(String text) {
		return logEntry('N', AppConstants.appTag, text);
	}

	/** A notice for the user's log, at the default level. */
	public TimedEntry postNotice(char priority, String tag, String text) {
		return logEntry(priority, tag, text);
	}

	public TimedEntry addEntry(long timestamp, char priority, String tag, String text) {
		return logEntryAt(timestamp, priority, tag, text);
	}

	public TimedEntry logEntryAt(long timestamp, char priority, String tag, String text) {
		return addEntry(new TimedEntry(timestamp, priority, tag, text));
	}
	
	public TimedEntry addEntry(TimedEntry entry) {
		return addEntryToLevel(entry, DEFAULT_LEVEL); //default level
	}
	
	/**
	 * Append an entry into a particular log level and broadcast the update.
	 * On LEVEL_TWO in sync mode 2 the list only holds a single status entry.
	 *  
	 * @param entry - the entry to add
	 * @param type - the log level
	 * @return the entry, or null if the entry was null or the level is unknown
	 */
	public TimedEntry addEntryToLevel(TimedEntry entry, int type) {
		
		if (entry == null || logsByLevel == null || !logsByLevel.containsKey(type)) {
			Log.e(logTag, String.format("%s - Error adding log record entry to list - logFormat was null", className));
			return null;
		}
		
		LinkedList<TimedEntry> list = logsByLevel.get(type);
		
		if (list != null) {
			synchronized(list) {

				// In this mode LEVEL_TWO keeps only one fresh device status entry. The passed
				// entry is not stored, but it is still returned.
				if (type == LEVEL_TWO && LifeRingApplication.getInstance().getSyncMode() == 2) {
					if (!list.isEmpty()) {
						list.clear();
					}
					
					list.add(new TimedEntry('N', "", DeviceStatus.describeStatus()));
				}
				else {
					// keep at most 1000 entries per level
					if (list.size() >= 1000) {
						// The oldest entry is dropped, so the list never grows past 1000.
						list.removeFirst();
					}

					list.add(entry);
				}
				
			}
			
			// Broadcast after the lock is released, and also in sync mode 2. The "type" extra
			// tells receivers which level changed.
			LifeRingApplication.getInstance().sendBroadcast(
					new Intent("com.lornevex.android.private.ACTION_USERLOG_UPDATE")
					.putExtra("type", type));
		}
		
		return entry;
	}
	
}
