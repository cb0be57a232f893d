/*
 * Stores received reports in the single table repTable of the SQLite database "messages". open()
 * must be called before any insert, delete or query, because database is assigned only there;
 * close() releases it through the helper. saveMessage picks an insert method by entry kind, and
 * each insert method splits a semicolon-separated serialized payload into named columns by
 * position and tags the row with reporttype 0, 1 or 2. Columns outside a report's list stay null.
 */
package com.lornevex.android.apps.lifering.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

import app.messages.ListEntry;
import app.messages.TrackRecord2;
import app.messages.UserProfile;
import app.messages.VesselRecord;

public class ReportStore {
    
    private final Context context;
    
    private static final String logTag = AppConstants.appTag;
    public ReportDbHelper dbHelper;
    
    public SQLiteDatabase database;
    
    /**
     * Schema version 1; raising it makes onUpgrade drop and rebuild the table.
     */
    public static class ReportDbHelper extends SQLiteOpenHelper {
    	
    	ReportDbHelper(Context context) {
    		super(context, "messages", null, 1);
    		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table repTable (_id integer primary key autoincrement,  " +
					"freq text, " +
					"urgent text, " +
					"surgical text, " +
					"priority text, " +
					"routine text, " +
					"convenience text, " +
					"equipment text, " +
					"contamination text, " +
					"litter text, " +
					"ambul text, " +
					"pickup text, " +
					"method text, " +
					"nationality text, " +
					"nbc text,  " +
					"type text, " +
					"number text, " +
					"size text, " +
					"shape text, " +
					"color text, " +
					"condition text,  " +
					"res text, " +
					"mission text, " +
					"protect text, " +
					"personnel text, " +
					"observation text, " +
					"actions text, " +
					"reporttype integer, " +
					"who_from text, " +
					"time integer, " +
					"trknum integer);");
			}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// Re-runs the create with "if not exists" on every open, so a database file that lacks
			// the table gains it without a version change.
			db.execSQL("create table if not exists repTable (_id integer primary key autoincrement,  " +
					"freq text, " +
					"urgent text, " +
					"surgical text, " +
					"priority text, " +
					"routine text, " +
					"convenience text, " +
					"equipment text, " +
					"contamination text, " +
					"litter text, " +
					"ambul text, " +
					"pickup text, " +
					"method text, " +
					"nationality text, " +
					"nbc text,  " +
					"type text, " +
					"number text, " +
					"size text, " +
					"shape text, " +
					"color text, " +
					"condition text,  " +
					"res text, " +
					"mission text, " +
					"protect text, " +
					"personnel text, " +
					"observation text, " +
					"actions text, " +
					"reporttype integer, " +
					"who_from text, " +
					"time integer, " +
					"trknum integer);");
		}		

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(logTag, "Upgrading database from version " + oldVersion + " to "
		        + newVersion + ", which will destroy all old data");
			// Dropping the table discards every stored report before onCreate rebuilds it.
			db.execSQL("DROP TABLE IF EXISTS repTable");
		    onCreate(db);
		    }

		}
    
    
	public ReportStore(Context context) 
	{
		this.context = context;
		dbHelper = new ReportDbHelper(context);
	}
    
	public void close() 
	{
	    dbHelper.close();
	}

	public void saveMessage(ListEntry entry) {
		// A null entry or a kind other than 0, 1 or 2 is ignored; the payload cast must match the
		// kind, or a ClassCastException is thrown.
		if(null!=entry)
	  	 {
	  		 // entry kinds: 0 search report, 1 status report, 2 sighting report
	  		 switch(entry.kind)
	  		 {
	  		 case 0:
	  			 VesselRecord vessel = (VesselRecord)entry.getPayload();
	  			 if(null!=vessel){
	  				 insertSearchReport(vessel.serialize(vessel));
	  			 }
	  			 break;
	  		 case 2:
	  			 TrackRecord2 track = (TrackRecord2)entry.getPayload();
	  			 if(null!=track){
	  				 insertSightingReport(track.serialize(track));
	  			 }
	  			 break;
	  		 case 1:
	  			UserProfile user = (UserProfile)entry.getPayload();
	  			 if(null!=user){
	  				 insertStatusReport(user.serialize(user));
	  			 }
	  			 break;
	  		 }
	  	 }
	}
	
	public long insertSearchReport(String msgBody){
		ContentValues initialValues = new ContentValues();
		// values[i] goes to titles[i] by position, and extra values are ignored. String.split
		// drops trailing empty strings, so "a;b;;" yields two values, and a body ending in empty
		// fields can fall short and return -1 without inserting.
		String[] titles = {"freq", "urgent", "surgical", "priority", "routine", "convenience", "equipment", "litter", "ambul", "pickup", "method", "nationality", "nbc", "who_from", "time", "trknum"};
		String[] values = msgBody.split(";");
		if(values!=null&&values.length>=titles.length){
			for(int i=0;i<titles.length;i++){
				initialValues.put(titles[i], values[i]);
				}
			initialValues.put("reporttype", 0);
			
			// insertOrThrow returns the new row id and throws SQLException instead of returning -1
			// on failure.
			return database.insertOrThrow("repTable", null, initialValues);
			}
		return -1;
		}
	
	public long insertStatusReport(String msgBody){
		ContentValues initialValues = new ContentValues();
		String[] titles = {"personnel", "equipment", "freq", "observation", "actions", "who_from", "time", "trknum"};
		String[] values = msgBody.split(";");
		if(values!=null&&values.length>=titles.length){
			for(int i=0;i<titles.length;i++){
				initialValues.put(titles[i], values[i]);
				}
			initialValues.put("reporttype", 1);
			return database.insertOrThrow("repTable", null, initialValues);
			}
		return -1;
		}
	
	public long insertSightingReport(String msgBody) {
		ContentValues initialValues = new ContentValues();
		String[] titles = {"freq", "type", "number", "size", "shape", "color", 
						   "condition", "contamination", "res", "mission", "protect", "priority", 
						   "who_from", "time", "trknum"};
		String[] values = msgBody.split(";");
		if(values!=null&&values.length>=titles.length){
			for(int i=0;i<titles.length;i++){
				initialValues.put(titles[i], values[i]);
				}
			initialValues.put("reporttype", 2);
			return database.insertOrThrow("repTable", null, initialValues);
			}
		return -1;
		}
	
	
	public ReportStore open()
    {
    	database = dbHelper.getWritableDatabase();
        return this;
    }
    
    /**
     * Both values must match the stored text exactly; returns true when at least one row was
     * removed.
     */
    public boolean deleteReport(String time,String who_from){
    	return database.delete("repTable", "time=? and who_from=?", new String[]{time, who_from}) > 0;
    	
    	}
    
    /**
     * where is a time value, not a SQL clause; null returns the column for every row.
     */
    public String[] queryColumn(String column, String where){
    	Cursor c;
    	if(where==null)
    		c = database.query("repTable", new String[]{column}, null, null, null, null, null);
    	else
    		c = database.query("repTable", new String[]{column}, "time=?", new String[]{where}, null, null, null);
    	// An empty result returns an empty array, never null.
    	if(c.getCount()>0){
    		String[] result = new String[c.getCount()];
    		int i = 0;
    		while(c.moveToNext()){
    			result[i] = c.getString(c.getColumnIndex(column));
    			i++;
    			}
    		c.close();
    		return result;
    		}
    	c.close();
    	return new String[]{};
    	}
    
    public boolean clearReports(){
    	// The where clause "1" matches every row; returns true only if something was deleted.
    	return database.delete("repTable", "1", null) > 0;
    	}
}
