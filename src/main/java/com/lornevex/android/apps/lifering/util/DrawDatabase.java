/*
 * Stores each whiteboard drawing as one SQLite row keyed by file name, flattening a draw path, its
 * segments and its objects into text columns. Callers construct the object, call open to get a
 * writable database, use insertDrawing, deleteDrawing or queryColumn, and finish with close.
 * insertDrawing fills each column through encodeDrawPoints, encodeSegmentField or
 * encodeObjectField. Each of these walks a list and writes one value per item, each followed by
 * the separator "!@~". queryColumn returns raw column strings, so splitting on the separator is
 * left to the caller. The nested helper creates the table and drops and recreates it on an
 * upgrade.
 */
package com.lornevex.android.apps.lifering.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import app.messages.AppPreferences;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.Whiteboard.CircleObject;
import com.lornevex.android.apps.lifering.Whiteboard.DrawPath;
import com.lornevex.android.apps.lifering.Whiteboard.DrawSegment;
import com.lornevex.android.apps.lifering.Whiteboard.GeoLineObject;
import com.lornevex.android.apps.lifering.Whiteboard.SquareObject;
import com.lornevex.android.apps.lifering.Whiteboard.TextLabelObject;
import com.lornevex.android.apps.lifering.Whiteboard.WhiteboardObject;

public class DrawDatabase {
    // The index (key) column name.
    private static final String KEY_ID = "_id";
    /**
     * The schema does not make this column unique, so two drawings saved under one name both stay.
     * deleteDrawing then removes every such row, and queryColumn returns a value for each.
     */
    private static final String KEY_FILENAME = "file_name";

    /**
     * Head and tail hold the path's startIndex and count, and draw_pts holds the text of the first
     * count points.
     */
    private static final String KEY_DRAW_HEAD = "draw_head";
    private static final String KEY_DRAW_TAIL = "draw_tail";
    private static final String KEY_DRAW_PTS = "draw_pts";

    /**
     * Each segment column below holds one separator-terminated entry per segment, in list order,
     * so entry k of every column belongs to segment k. num_segments records how many entries there
     * are.
     */
    private static final String KEY_NUM_SEGMENTS = "num_segments";
    private static final String KEY_USER_ID = "user_id";
    /**
     * Filled from each segment's index field.
     */
    private static final String KEY_FILE_ID = "file_id";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LON = "lon";
    private static final String KEY_RED = "red";
    private static final String KEY_GREEN = "green";
    private static final String KEY_BLUE = "blue";
    /**
     * Filled from each segment's degreesPerPixel; the style column below takes each segment's
     * opacity.
     */
    private static final String KEY_SCALE = "scale";
    private static final String KEY_STYLE = "style";
    private static final String KEY_START = "start";
    private static final String KEY_END = "end";

    /**
     * The object columns use the same per-entry layout. obj_type holds 1 to 4 according to the
     * object's class, and obj_shape_info holds the text from the object's toKey().
     */
    private static final String KEY_NUM_OBJECTS = "num_objects";
    private static final String KEY_OBJ_USER_ID = "obj_user_id";
    private static final String KEY_OBJ_LAT = "obj_lat";
    private static final String KEY_OBJ_LON = "obj_lon";
    private static final String KEY_OBJ_RED = "obj_red";
    private static final String KEY_OBJ_GREEN = "obj_green";
    private static final String KEY_OBJ_BLUE = "obj_blue";
    private static final String KEY_OBJ_SCALE = "obj_scale";
    private static final String KEY_OBJ_STYLE = "obj_style";
    private static final String KEY_OBJ_TYPE = "obj_type";
    private static final String KEY_OBJ_SHAPE_INFO = "obj_shape_info";

    private static final String TAG = AppConstants.appTag;

    private static final String DATABASE_NAME = "draw";
    private static final String DATABASE_TABLE = "wbTable";
    /**
     * Raising this number makes the helper run onUpgrade on existing databases, which discards
     * every stored drawing.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context context;

    /**
     * database stays null until open is called, so every insert, delete and query needs open
     * first.
     */
    private DrawDatabaseHelper helper;
    private SQLiteDatabase database;

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public DrawDatabase(Context ctx) {
        this.context = ctx;
        // Creating the helper does not open the file; that waits for open.
        helper = new DrawDatabaseHelper(context);
    }

    /**
     * Open the database connection.
     */
    public DrawDatabase open() {
        // On first use getWritableDatabase runs onCreate to build the table, and it runs onUpgrade
        // when the stored version is lower than DATABASE_VERSION.
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * Close the database connection.
     */
    public void close() {
        // Closing the helper closes the database it handed out, so this instance needs another
        // open before further use.
        helper.close();
    }

    /**
     * Insert a new draw.  If the insert succeeds the row ID is returned.
     * If it fails, an SQLException is thrown.
     */
    public long insertDrawing(DrawPath dp, ArrayList<DrawSegment> segments,
                              ArrayList<WhiteboardObject> objects, String filename) {
        // Create row's content.
        ContentValues newDraw = new ContentValues();
        // file_name is declared not null, so a null filename makes the row fail the constraint and
        // insertOrThrow throws.
        newDraw.put(KEY_FILENAME, filename);
        newDraw.put(KEY_DRAW_HEAD, dp.startIndex);
        newDraw.put(KEY_DRAW_TAIL, dp.count);
        // A zero count or an empty list gives null from the encoders, and the column is then
        // stored as NULL.
        newDraw.put(KEY_DRAW_PTS, encodeDrawPoints(dp));

        // draw segments
        newDraw.put(KEY_NUM_SEGMENTS, segments.size());
        // The two user id columns repeat the current user's id from AppPreferences once per item,
        // rather than reading an id from each segment or object.
        newDraw.put(KEY_USER_ID, encodeSegmentField(segments, KEY_USER_ID));
        newDraw.put(KEY_FILE_ID, encodeSegmentField(segments, KEY_FILE_ID));
        newDraw.put(KEY_LAT, encodeSegmentField(segments, KEY_LAT));
        newDraw.put(KEY_LON, encodeSegmentField(segments, KEY_LON));
        newDraw.put(KEY_RED, encodeSegmentField(segments, KEY_RED));
        newDraw.put(KEY_GREEN, encodeSegmentField(segments, KEY_GREEN));
        newDraw.put(KEY_BLUE, encodeSegmentField(segments, KEY_BLUE));
        newDraw.put(KEY_SCALE, encodeSegmentField(segments, KEY_SCALE));
        newDraw.put(KEY_STYLE, encodeSegmentField(segments, KEY_STYLE));
        newDraw.put(KEY_START, encodeSegmentField(segments, KEY_START));
        newDraw.put(KEY_END, encodeSegmentField(segments, KEY_END));

        // draw objects
        newDraw.put(KEY_NUM_OBJECTS, objects.size());
        newDraw.put(KEY_OBJ_USER_ID, encodeObjectField(objects, KEY_OBJ_USER_ID));
        newDraw.put(KEY_OBJ_LAT, encodeObjectField(objects, KEY_OBJ_LAT));
        newDraw.put(KEY_OBJ_LON, encodeObjectField(objects, KEY_OBJ_LON));
        newDraw.put(KEY_OBJ_RED, encodeObjectField(objects, KEY_OBJ_RED));
        newDraw.put(KEY_OBJ_GREEN, encodeObjectField(objects, KEY_OBJ_GREEN));
        newDraw.put(KEY_OBJ_BLUE, encodeObjectField(objects, KEY_OBJ_BLUE));
        newDraw.put(KEY_OBJ_SCALE, encodeObjectField(objects, KEY_OBJ_SCALE));
        newDraw.put(KEY_OBJ_STYLE, encodeObjectField(objects, KEY_OBJ_STYLE));
        newDraw.put(KEY_OBJ_TYPE, encodeObjectField(objects, KEY_OBJ_TYPE));
        newDraw.put(KEY_OBJ_SHAPE_INFO, encodeObjectField(objects, KEY_OBJ_SHAPE_INFO));

        // Insert it into the database.
        return database.insertOrThrow(DATABASE_TABLE, null, newDraw);
    }

    public boolean deleteDrawing(String filename) {
        // Returns true when at least one row matched. String.valueOf turns a null name into the
        // text "null", which matches only a row literally named that.
        return (database.delete(DATABASE_TABLE, "file_name=?", new String[]{String.valueOf(filename)}) > 0);
    }

    /**
     * Returns the named column from every row, or only from rows with the given file name when one
     * is passed, in cursor order. When no row matches it returns an empty array rather than null.
     */
    public String[] queryColumn(String columnName, String fileName) {
        Cursor cursor;
        if (fileName == null) {
            cursor = database.query(DATABASE_TABLE, new String[]{columnName}, null, null, null, null, null);
        } else {
            cursor = database.query(DATABASE_TABLE, new String[]{columnName}, "file_name=?", new String[]{fileName}, null, null, null);
        }

        if (cursor.getCount() > 0) {
            // The array is sized from getCount before the loop, and moveToNext visits each row
            // once, so index stays in bounds.
            String[] values = new String[cursor.getCount()];
            int index = 0;

            while (cursor.moveToNext()) {
                // getString returns null for a SQL NULL, such as a field encoded from an empty
                // list, so entries may be null.
                values[index] = cursor.getString(cursor.getColumnIndex(columnName));
                index++;
            }

            // The cursor is closed on both branches before returning.
            cursor.close();
            return values;

        } else {
            cursor.close();
            return new String[0];
        }
    }

    /**
     * Writes only the first dp.count points, each followed by the separator. For example, count 3
     * gives "p0!@~p1!@~p2!@~". Returns null when count is 0.
     */
    public String encodeDrawPoints(DrawPath dp) {
        // Reads geoPoints by position, so dp.geoPoints needs at least dp.count entries.
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < dp.count; x++) {
            sb.append(dp.geoPoints.get(x).toString());
            sb.append("!@~");
        }
        if (sb.length() > 0) {
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Encode the object collection
     */
    public String encodeObjectField(ArrayList<WhiteboardObject> objects, String key) {
        StringBuffer sb = new StringBuffer();

        // Every object adds exactly one separator even when the key matches no branch, so each
        // object column keeps num_objects entries.
        for (WhiteboardObject object : objects) {
            if (key.equals(KEY_OBJ_USER_ID)) {
                // The same id is written for every object; it comes from the current user, not
                // from the object.
                sb.append(AppPreferences.getInstance().getUser().getUserId());
            } else if (key.equals(KEY_OBJ_LAT)) {
                sb.append(object.lat);
            } else if (key.equals(KEY_OBJ_LON)) {
                sb.append(object.lon);
            } else if (key.equals(KEY_OBJ_RED)) {
                sb.append(object.red);
            } else if (key.equals(KEY_OBJ_GREEN)) {
                sb.append(object.green);
            } else if (key.equals(KEY_OBJ_BLUE)) {
                sb.append(object.blue);
            } else if (key.equals(KEY_OBJ_SCALE)) {
                sb.append(object.scale);
            } else if (key.equals(KEY_OBJ_STYLE)) {
                // The style column carries the object's mode value.
                sb.append(object.mode);
            } else if (key.equals(KEY_OBJ_TYPE)) {
                // An object of none of the four classes appends no digit and leaves an empty
                // entry. For example, a line, an unmatched object and a circle give "1!@~!@~2!@~".
                if (object instanceof GeoLineObject) {
                    sb.append(1);
                } else if (object instanceof CircleObject) {
                    sb.append(2);
                } else if (object instanceof SquareObject) {
                    sb.append(3);
                } else if (object instanceof TextLabelObject) {
                    sb.append(4);
                }
            } else if (key.equals(KEY_OBJ_SHAPE_INFO)) {
                sb.append(object.toKey());
            }
            sb.append("!@~");
        }

        // An empty list returns null instead of an empty string, so the column is stored as NULL.
        if (sb.length() > 0) {
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Encode the segment array
     */
    public String encodeSegmentField(ArrayList<DrawSegment> segments, String key) {
        StringBuffer sb = new StringBuffer();
        // Each segment adds one entry, and an unknown key adds only the separator; for example,
        // two segments give "!@~!@~".
        for (int x = 0; x < segments.size(); x++) {
            if (key.equals(KEY_USER_ID)) {
                sb.append(AppPreferences.getInstance().getUser().getUserId());
            } else if (key.equals(KEY_FILE_ID)) {
                sb.append(segments.get(x).index);
            } else if (key.equals(KEY_LAT)) {
                sb.append(segments.get(x).lat);
            } else if (key.equals(KEY_LON)) {
                sb.append(segments.get(x).lon);
            } else if (key.equals(KEY_RED)) {
                sb.append(segments.get(x).red);
            } else if (key.equals(KEY_GREEN)) {
                sb.append(segments.get(x).green);
            } else if (key.equals(KEY_BLUE)) {
                sb.append(segments.get(x).blue);
            } else if (key.equals(KEY_SCALE)) {
                // Scale is filled from degreesPerPixel and style from opacity, the pairing
                // insertDrawing relies on.
                sb.append(segments.get(x).degreesPerPixel);
            } else if (key.equals(KEY_STYLE)) {
                sb.append(segments.get(x).opacity);
            } else if (key.equals(KEY_START)) {
                sb.append(segments.get(x).startIndex);
            } else if (key.equals(KEY_END)) {
                sb.append(segments.get(x).endIndex);
            }
            sb.append("!@~");
        }

        if (sb.length() > 0) {
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DrawDatabaseHelper extends SQLiteOpenHelper {

        DrawDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Several columns are declared real or integer but receive separator-joined strings.
            // SQLite column affinity keeps a value that does not read as a number as text, so
            // these columns can hold the joined lists.
            db.execSQL("create table " + DATABASE_TABLE + " (" + KEY_ID
                    + " integer primary key autoincrement, " + KEY_FILENAME
                    + " text not null, "
                    + KEY_DRAW_HEAD + " integer, "
                    + KEY_DRAW_TAIL + " integer, " + KEY_DRAW_PTS + " text, "
                    + KEY_NUM_SEGMENTS + " integer, " + KEY_USER_ID + " text, "
                    + KEY_FILE_ID + " integer, " + KEY_LAT + " real, "
                    + KEY_LON + " real, " + KEY_RED + " integer, "
                    + KEY_GREEN + " integer, " + KEY_BLUE + " integer, "
                    + KEY_SCALE + " integer, " + KEY_STYLE + " integer, "
                    + KEY_START + " integer, " + KEY_END + " integer, "
                    + KEY_OBJ_USER_ID + " text, " + KEY_OBJ_LAT + " real, "
                    + KEY_OBJ_LON + " real, " + KEY_OBJ_RED + " integer, "
                    + KEY_OBJ_GREEN + " integer, " + KEY_OBJ_BLUE + " integer, "
                    + KEY_OBJ_SCALE + " real, " + KEY_OBJ_STYLE + " integer, "
                    + KEY_OBJ_TYPE + " integer, " + KEY_OBJ_SHAPE_INFO + " text, "
                    + KEY_NUM_OBJECTS + " integer"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Also drops a titles table if one exists. onCreate then rebuilds wbTable empty, so
            // every saved drawing is lost on an upgrade.
            db.execSQL("DROP TABLE IF EXISTS titles");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);

            onCreate(db);
        }
    }
}
