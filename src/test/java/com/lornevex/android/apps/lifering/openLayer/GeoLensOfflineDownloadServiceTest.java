package com.lornevex.android.apps.lifering.openLayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.LifeRingPreferences;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.File;
import java.lang.reflect.Method;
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
import org.robolectric.shadows.ShadowDialog;

import server.agis.AgisServer;

/**
 * Offline maps: once signed in on the profile page, a download request of the map page for tiles
 * of the GeoLens service the settings name (with no server URL set, the local web origin
 * http://127.0.0.1:8070) saves the tiles into the tile cache.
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
        // Signed in through the settings' profile page: its page answers with a token.
        LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
        LifeRingPreferences settings = Robolectric.buildActivity(LifeRingPreferences.class).setup().get();
        Preference profile = settings.findPreference("settings_profile_webview");
        profile.getOnPreferenceClickListener().onPreferenceClick(profile);
        WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        Object auth = shadowOf(page).getJavascriptInterface("androidInterface");
        Method answer = auth.getClass().getMethod("authResponse", String.class, String.class, String.class, String.class,
                String.class, String.class, String.class, String.class);
        answer.setAccessible(true);
        answer.invoke(auth, "127.0.0.1", "eyJhbGciOiJIUzI1NiJ9.e30.c2ln", "S1", "unit@example.org", "UNIT", "Unit", "G1", "127.0.0.1");
        OpenLayerRenderer.JsBridge map = (OpenLayerRenderer.JsBridge) shadowOf((WebView) main.findViewById(R.id.open_layer_web_view))
                .getJavascriptInterface("androidInterface");

        try (AgisServer server = new AgisServer(files, 0, 8070, 0)) {
            String id = UUID.randomUUID().toString();
            String cache = "agis-tile://tiles/osm/base/5/10/12.png";
            JSONObject request = new JSONObject().put("action", "start").put("id", id)
                    .put("authorization", "Bearer 0123456789abcdef")
                    .put("tiles", new JSONArray().put(new JSONObject()
                            .put("url", base + "/api/tiles/5/10/12.png").put("cache", cache)));
            JSONObject started = new JSONObject(map.geolensOffline(request.toString()));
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

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
