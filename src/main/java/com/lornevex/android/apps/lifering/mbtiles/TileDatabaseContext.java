/*
 * Wraps a Context so that database lookups use the given name itself as the file path, rather than
 * a name under the app's database directory. getDatabasePath returns that file only if it already
 * exists. Both openOrCreateDatabase overloads open whatever getDatabasePath returns, ignoring the
 * mode, cursor factory and error handler.
 */
package com.lornevex.android.apps.lifering.mbtiles;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

import java.io.File;

public class TileDatabaseContext extends ContextWrapper {
    
    public TileDatabaseContext(Context base) {
        super(base);
    }
    
    
    /* The database name is used directly as the file path; returns null when that file does not exist. */
    @Override
    public File getDatabasePath(String name) {
        String dbPath = AppConstants.externalStorageDir.getAbsolutePath() + File.separator + "databases" + File.separator
                        + name;
        
        // A relative name resolves against the process working directory, and an absolute name is
        // used as is.
        File dir = new File(name);
        
        // check if file exist
        if(!dir.exists()) {
        	return null;
        }

        // Logging happens only when the DatabaseContext tag is enabled at WARN level.
        if (Log.isLoggable("DatabaseContext", Log.WARN))
            Log.w("DatabaseContext", "getDatabasePath(" + name + ") = "
                    + dir.getAbsolutePath());
        
        return dir;
    }
    
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory)
    {
        SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
        if (Log.isLoggable("DatabaseContext", Log.WARN))
            Log.w("DatabaseContext", "openOrCreateDatabase(" + name + ",,) = " + result.getPath());
        return result;
    }
    
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler)
    {
        return openOrCreateDatabase(name, mode, factory);
    }
}
