/*
 * Keeps a shared, bounded list of recent DX message entries and renders it as text. addEntry drops
 * null packets and the echo, acknowledge and statistics types. It wraps every other packet in a
 * LogEntry, evicts the oldest entry once 20 are held, and copies the formatted line to the
 * application's user log at level three. toText walks the list under the same lock, newest or
 * oldest first. The list is static, so all instances share it.
 */
package app.messages;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.protocol.message.MessageProtocol;
import app.protocol.message.Packet;

import java.util.LinkedList;

public class DxLog {

	private static 	final String				logTag = AppConstants.appTag;
	private static final String				className = DxLog.class.getSimpleName(); 	
	/**
	 * Static and used as its own lock; every read and write below synchronizes on it.
	 */
	private static LinkedList< LogEntry > 	entries = new LinkedList< LogEntry > ();
	
	public String toText(boolean newestFirst) {
		StringBuffer result = new StringBuffer(20);

		synchronized( entries ) {
		
			// This field is always initialized, so an empty list is the case that matters here,
			// and it gives an empty string.
			if ( entries == null  || entries.isEmpty() ) {
				Log.d(logTag, String.format("%s - asString() - no entries to process",className ));
			} else {
				if ( newestFirst ) {
					// Each get on a LinkedList walks the list from an end, which stays cheap
					// because the list never holds more than 20 entries.
					for ( int i = (entries.size()-1); i >= 0; i-- ) {
						LogEntry entry = entries.get(i);
						result.append( entry.format() );
						result.append( "\n" );
					}
				} else {
					for ( int i = 0; i < entries.size(); i++ ) {
						LogEntry entry = entries.get(i);
						result.append( entry.format() );
						result.append( "\n" );
					}
				}
			}
		}
	
		return result.toString();
	}
	
	public void addEntry( char destChar, String dxText, Packet dxMsg) {
		if ( dxMsg == null ) {
			Log.e(logTag, String.format("%s - Error adding DX record entry to list - dxFormat was null",className ));
			LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', logTag, "Error adding DX record entry to list - dxFormat was null", UserLog.LEVEL_THREE);
			return;
		}
		
		if ( dxMsg.getType() == MessageProtocol.MsgType.MSG_ECHO ||
			 dxMsg.getType() == MessageProtocol.MsgType.MSG_ACKNOWLEDGE ||
			 dxMsg.getType() == MessageProtocol.MsgType.MSG_STATISTICS ) {
			return;
		}
				
		synchronized( entries ) {

			// Removing before adding keeps the size at most 20: with 20 held, the oldest goes and
			// the new entry makes 20 again.
			if ( entries.size() >= 20 ) {
				entries.removeFirst(); // remove the oldest
			}
			
			// The source is fixed to 'T'; the other constant characters go to LogEntry setters.
			LogEntry entry = new LogEntry( ' ', 'T', destChar, 'A', 'H', dxText, dxMsg );

			entries.add( entry );

			// Add to the local log at level three.
			LifeRingApplication.getInstance().getDataManager().logEntryToLevel( 'N', logTag, entry.format(), UserLog.LEVEL_THREE);
		}
	}	
}
