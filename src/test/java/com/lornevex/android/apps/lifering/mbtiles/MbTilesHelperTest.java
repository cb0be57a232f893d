package com.lornevex.android.apps.lifering.mbtiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MbTilesHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tileIsCopiedFromFlippedRow() throws Exception {
        File mbtiles = new File(folder.getRoot(), "area.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mbtiles, null);
        db.execSQL("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        byte[] blob = { 1, 2, 3, 4, 5 };
        ContentValues row = new ContentValues();
        row.put("zoom_level", 2);
        row.put("tile_column", 1);
        // TMS row of y=1 at zoom 2: 4 - 1 - 1 = 2.
        row.put("tile_row", 2);
        row.put("tile_data", blob);
        db.insert("tiles", null, row);
        db.close();

        MbTilesHelper helper = new MbTilesHelper(RuntimeEnvironment.getApplication(), mbtiles.getPath()).open();
        File out = new File(folder.getRoot(), "tiles/2/1/1.png");
        try {
            assertTrue(helper.writeTileToFile(out, 1, 1, 2));
            assertArrayEquals(blob, Files.readAllBytes(out.toPath()));
            // y=2 maps to TMS row 1, which the file does not hold.
            assertFalse(helper.writeTileToFile(new File(folder.getRoot(), "tiles/2/1/2.png"), 1, 2, 2));
        } finally {
            helper.close();
        }
    }
}
