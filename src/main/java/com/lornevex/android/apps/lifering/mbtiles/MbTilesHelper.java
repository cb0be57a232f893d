/*
 * Reads single map tiles from a SQLite database with a tiles table keyed by zoom, column and row,
 * and writes each tile's raw bytes to a file. The helper is built on a TileDatabaseContext, so the
 * database name is treated as a file path. open() must be called before writeTileToFile() or
 * close(), because the database handle is assigned only there. Each write is one query for one
 * zoom, column and row, with the requested y converted to the stored row numbering.
 */
package com.lornevex.android.apps.lifering.mbtiles;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MbTilesHelper extends SQLiteOpenHelper {
    private SQLiteDatabase db;

    public MbTilesHelper(Context context, String name) {
        // Version 1 with empty onCreate and onUpgrade means the helper never creates or migrates
        // tables, so the file must already hold them.
        super(new TileDatabaseContext(context), name, null, 1);
    }

    public MbTilesHelper open() {
        db = getWritableDatabase();
        return this;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public boolean writeTileToFile(File file, int x, int y, int z) {
        try {
            if (db.isOpen()) {
                // Rows are stored flipped vertically relative to the requested y.
                String query = "select tile_data from [tiles] where zoom_level=" + z + " and tile_column=" + x + " and tile_row=" + ((1 << z) - 1 - y);
                // With z=3 and y=2 the stored row is 8 - 1 - 2 = 5, and y=0 reads stored row 7.
                Cursor c = db.rawQuery(query, null);
                try {

                // Only the first row that has a tile_data column is written. A row that throws is
                // skipped and the next one is tried, and a query with no rows gives false.
                if (c != null && c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        do {
                            try {
                                int idx;
                                if ((idx = c.getColumnIndex("tile_data")) > -1) {
                                    File fileParent = file.getParentFile();
                                    if (!fileParent.exists()) {
                                        if (!fileParent.mkdirs()) {
                                            return false;
                                        }
                                    }

                                    // Append is false, so an existing file is overwritten; closing
                                    // in finally releases the file even when the write throws.
                                    OutputStream os = new BufferedOutputStream(new FileOutputStream(file, false), 8192);
                                    try {
                                        os.write(c.getBlob(idx));
                                        os.flush();
                                    } finally {
                                        os.close();
                                    }

                                    return true;
                                }
                            } catch (Exception ignored) {

                            }
                        } while (c.moveToNext());
                    }
                }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    @Override
    public void close() {
        db.close();
    }

}
