/*
 * Stores messages in a SQLite database named messages, with msgTable for message rows and
 * displayTable for display rows keyed by sender. open must run before any query or insert, because
 * it fetches the writable database into db. It also recreates either table if it is missing and
 * adds the photo_caption column to older msgTable layouts. insertMessage writes a message row
 * after syncDisplay has looked up the sender's track in the application's track store and inserted
 * or refreshed that sender's display rows. Messages are matched on the pair of time and msg
 * values, which delete, read-marking and column queries use.
 */
package com.lornevex.android.apps.lifering.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.messages.RecordFields;
import app.messages.TrackFile;
import app.messages.UpperKey;

public class MessageDatabase {

	private static final String logTag = AppConstants.appTag;

	private static class DbHelper extends SQLiteOpenHelper {

		DbHelper(final Context context) {
			// The database version is 1 and onUpgrade does nothing, so the only schema change, the
			// photo_caption column, is made in open.
			super(context, "messages", null, 1);
		}

		@Override
		public void onCreate(final SQLiteDatabase _db) {
			// This msgTable has no photo_caption column; open adds it afterwards.
			_db.execSQL("create table msgTable (_id integer primary key autoincrement,  read text, type text, classify text, priority text, who_from text, who_name text, time integer, msg text);");
			_db.execSQL("create table displayTable (_id integer primary key autoincrement,  who_from text, icon integer, display_name text, cat text);");												

		}

		@Override
		public void onUpgrade(final SQLiteDatabase _db, final int oldVersion, final int newVersion) {
			
		}
	}

	private SQLiteDatabase db;
	
	private final Context context;
	
	private DbHelper helper;
	
	public MessageDatabase(final Context _context) {
		context = _context;		
		this.helper = new DbHelper(context);
	}
	
	/**
	 * Each column is filled from the getter beside it: read from getDbNumber, who_from from
	 * getLatitude, time from getParentNumber and msg from getName. So the sender key used by
	 * syncDisplay and the time/msg pair used by delete and markAsRead come from those getters.
	 */
	public long insertMessage(RecordFields _insertedMessage) {
		final ContentValues initialValues = new ContentValues();
		initialValues.put("read", _insertedMessage.getDbNumber());
		initialValues.put("type", _insertedMessage.getRequestNumber());
		initialValues.put("classify", _insertedMessage.getType());
		initialValues.put("priority", _insertedMessage.getSubType());
		initialValues.put("who_from", _insertedMessage.getLatitude());
		initialValues.put("who_name", _insertedMessage.getLongitude());
		initialValues.put("time", _insertedMessage.getParentNumber());
		initialValues.put("msg", _insertedMessage.getName());
		initialValues.put("photo_caption", _insertedMessage.getDetails());
		// The display rows are synced before the insert, so a sender's display row can exist even
		// if insertOrThrow then throws.
		syncDisplay(_insertedMessage.getLatitude());
		return db.insertOrThrow("msgTable", null, initialValues);
	}
	
	public Cursor queryDisplayRow(final String _from) {
		return db.query("displayTable", new String[] {
				"who_from", 
				"icon",
				"display_name",
				"cat"}, "who_from = ?", new String[] {_from}, null, null, null);
	}
	
	public void close() {
		helper.close();
	}
	
	/**
	 * Returns true when at least one row matched. Every row with that time and msg is removed, not
	 * just one.
	 */
	public boolean deleteMessage(final String _primaryNumber, final String _name) {
		boolean ret = false;
		if (db.delete("msgTable", "time=? and msg=?", new String[] {_primaryNumber, _name}) > 0) {
			ret = true;
		}		
		return ret;
	}		
	
	/**
	 * With both keys given, only matching rows are read; if either key is null, the column is read
	 * from every row. The result holds one string per row in cursor order, for example a
	 * two-element array for two matches, and an empty array when nothing matches.
	 */
	public String[] queryColumn(final String _col, final String _msgTime, final String _msgName) {
		Cursor cursor = null;
		if (_msgTime != null && _msgName != null) {
			cursor = db.query("msgTable", new String[] { _col }, "time=? and msg=?",
					new String[] { _msgTime, _msgName }, null, null, null);			
		}
		else {
			cursor = db.query("msgTable", new String[] { _col }, null,
					null, null, null, null);
		}	
		int i = 0;
		if (cursor.getCount() > 0) {		
			final String[] retArray = new String[cursor.getCount()];
			while (cursor.moveToNext()) {
				final int ndx = cursor.getColumnIndex(_col);				
				retArray[i++] = cursor.getString(ndx);
			}
			cursor.close();
			return retArray;
		} else {
			cursor.close();
			return new String[] {};
		}		
	}

	public MessageDatabase open() {		

		this.db = this.helper.getWritableDatabase();
		    // Checks sqlite_master for msgTable, so a database whose table was dropped still gets
		    // one.
		    Cursor cursor = db.rawQuery( "select DISTINCT tbl_name from sqlite_master where tbl_name = 'msgTable'", null);
		    
		    if(cursor!=null) {
		        if(cursor.getCount()<=0) {

		        	db.execSQL("DROP TABLE IF EXISTS msgTable");
		            db.execSQL("create table msgTable (_id integer primary key autoincrement,  read text, type text, classify text, priority text, who_from text, who_name text, time integer, msg text);");		        }
		        // Tables created before the photo caption existed lack that column
		        final Cursor colCursor = db.rawQuery( "SELECT * FROM msgTable LIMIT 1", null);
		        final int colCount = colCursor.getColumnCount();
		        colCursor.close();
		        // The create statements give nine columns. The ALTER runs only when the column
		        // count equals RecordFields.nameIndex + 2, and once it has run the count grows by
		        // one, so it does not run again on the next open.
		        if (colCount == RecordFields.nameIndex + 2) {
		            db.execSQL("ALTER TABLE msgTable ADD COLUMN photo_caption TEXT DEFAULT ''");
		        }
		    }
		    if (cursor!=null)
		        cursor.close();

		    Cursor displayTableCursor = db.rawQuery( "select DISTINCT tbl_name from sqlite_master where tbl_name = 'displayTable'", null);		    
		     if(displayTableCursor!=null) {
		       if(displayTableCursor.getCount()<=0) {

		            db.execSQL("DROP TABLE IF EXISTS displayTable");
		             db.execSQL("create table displayTable (_id integer primary key autoincrement,  who_from text, icon integer, display_name text, cat text);");			                 
		       }
		    }
		    if (displayTableCursor != null)
		       displayTableCursor.close();
		    
		return this;
	}	
	
	/**
	 * Synchronize the display table with the sender's current track - specifically, 
	 * determine if the stored name, icon, and category are current
	 * and update when they differ
	 */
	public void syncDisplay(String _from) {
		// A key such as abc_123 is cut to 123, the text after the first underscore. A null key
		// goes on to the track lookup unchanged.
		if (_from != null) {
			if (_from.contains("_"))
				_from = _from.substring(_from.indexOf("_") + 1, _from.length());
		}
		final LifeRingApplication lrApp = LifeRingApplication.getInstance();
		final TrackFile tf = lrApp.getTrackStore().findTrack(new UpperKey(_from));
		if (tf == null)
			return; // Not in TrackStore
		// Senders with no track, or with a paused track, are skipped, so their display rows keep
		// what was last written.
		if (tf.isPaused())
			return;
		Cursor dispCursor;
		try {
			dispCursor = queryDisplayRow(_from);
		} catch (Exception e) {
			return; // Query failed
		}
		if (dispCursor == null || dispCursor.getCount() <= 0) {
			// It wasn't in the database.  Create a row for it..
			final ContentValues listValues = new ContentValues();
			listValues.put("who_from", _from); 
			// The icon column holds the track's timeout seconds, and cat holds the category as
			// text.
			listValues.put("icon", tf.getTimeoutSec());
			listValues.put("display_name", tf.getRoute().getRouteName());
			listValues.put("cat", String.valueOf(tf.getStatistics().getTrackSource().getCategory()));										
			db.insertOrThrow("displayTable", null, listValues);
		} else {
			// Each update targets every row for this sender, not just the current cursor row. A
			// failed update shows a short toast, and the remaining fields are still checked.
			while(dispCursor.moveToNext()) {
				// There might be one or more rows for this sender
				if (!tf.getRoute().getRouteName().equals(dispCursor.getString(dispCursor.getColumnIndex("display_name")))) {
					// Sync display name in database
					try {
						ContentValues listValues = new ContentValues();
						listValues.put("display_name", tf.getRoute().getRouteName());
						db.update("displayTable", listValues, "who_from = ?", new String[] {_from});
					} catch (final Exception e) {
						Toast.makeText(LifeRingApplication.getInstance(), "DB error", Toast.LENGTH_SHORT).show();
					}
				} 

				if (tf.getTimeoutSec() != dispCursor.getInt(dispCursor.getColumnIndex("icon"))) {
					// Sync display icon in database
					try {
						ContentValues listValues = new ContentValues();
						listValues.put("icon", tf.getTimeoutSec());
						db.update("displayTable", listValues, "who_from = ?", new String[] {_from});
					} catch (final Exception e) {
						Toast.makeText(LifeRingApplication.getInstance(), "DB error", Toast.LENGTH_SHORT).show();
					}					
				}
				
				if (!String.valueOf(tf.getStatistics().getTrackSource().getCategory()).equals(dispCursor.getString(dispCursor.getColumnIndex("cat")))) {
					// Update category
					try {
						ContentValues listValues = new ContentValues();
						listValues.put("cat", String.valueOf(tf.getStatistics().getTrackSource().getCategory()));
						db.update("displayTable", listValues, "who_from = ?", new String[] {_from});
					} catch (final Exception e) {
						Toast.makeText(LifeRingApplication.getInstance(), "DB error", Toast.LENGTH_SHORT).show();
					}												
				}
			}

		}
		dispCursor.close();
	}

	public void markAsRead(final String primaryKey, final String secondaryKey) {
		try {
			// Sets read to R on the rows that match the time and msg pair. Errors show a toast
			// instead of propagating.
			db.execSQL("update msgTable set read='R' where time=? and msg=?", new Object[] {primaryKey, secondaryKey});
		} catch (Exception e) {
			Toast.makeText(LifeRingApplication.getInstance(), "DB error", Toast.LENGTH_SHORT).show();
		}
		
	}
	public boolean deleteAllMessages() {
		boolean ret = false;
		// The where clause 1 matches every row, so ret is true when at least one row was removed.
		if (db.delete("msgTable", "1", null) > 0) {
			ret = true;
		}		
		return ret;
	}

}
