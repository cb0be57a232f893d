package com.lornevex.android.apps.lifering.openLayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.agis.AgisServer;

/**
 * Offline maps: a download request for tiles of the GeoLens service the settings name (with no
 * server URL set, the local web origin http://127.0.0.1:8070) saves the tiles into the tile cache.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoLensOfflineDownloadServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tilesOfTheLocalServiceAreSavedInTheCache() throws Exception {
        File files = tmp.newFolder("files");
        byte[] png = new byte[64];
        byte[] sig = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
        System.arraycopy(sig, 0, png, 0, sig.length);
        File served = new File(files, "agis-geodata/api/tiles/5/10/12.png");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), png);

        LifeRingApplication app = LifeRingApplication.getInstance();
        String base = ServiceUrls.geoDataUrl(app.getConfig().getSettings());
        assertEquals("http://127.0.0.1:8070/agis-geodata", base);
        // The GeoLens sign-in is outside the program: the test stands in for a signed-in session.
        Field signedIn = LifeRingApplication.class.getDeclaredField("geoDataAuthenticated");
        signedIn.setAccessible(true);
        signedIn.setBoolean(app, true);

        try (AgisServer server = new AgisServer(files, 0, 8070, 0)) {
            String id = UUID.randomUUID().toString();
            String cache = "agis-tile://tiles/osm/base/5/10/12.png";
            JSONObject request = new JSONObject().put("action", "start").put("id", id)
                    .put("authorization", "Bearer 0123456789abcdef")
                    .put("tiles", new JSONArray().put(new JSONObject()
                            .put("url", base + "/api/tiles/5/10/12.png").put("cache", cache)));
            JSONObject started = new JSONObject(GeoLensOfflineDownloadService.handleCommand(app, request.toString()));
            assertEquals(started.toString(), "downloading", started.optString("phase"));

            Intent service = shadowOf(app).getNextStartedService();
            assertNotNull("no download service started", service);
            Robolectric.buildService(GeoLensOfflineDownloadService.class, service).create().startCommand(0, 1);
            String status = new JSONObject().put("action", "status").put("id", id).toString();
            JSONObject progress = null;
            for (int i = 0; i < 100; i++) {
                progress = new JSONObject(GeoLensOfflineDownloadService.handleCommand(app, status));
                if (!"downloading".equals(progress.getString("phase"))) break;
                Thread.sleep(50);
            }
            assertEquals(progress.toString(), "completed", progress.getString("phase"));
            File saved = TileCache.resolveUrlFile(AppConstants.tilesDir, cache);
            assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        }
    }
}
