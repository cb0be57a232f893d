package com.lornevex.android.apps.lifering.openLayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;

import app.messages.DBRecord;
import app.messages.TrackFile;
import app.messages.UpperKey;
import app.protocol.message.CommandMessage;
import app.protocol.message.MessageHeader;
import app.protocol.message.OwnPositionMessage;
import app.protocol.message.Packet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.velrolor.osm.util.GeoPoint;

/** The web map page hears from the app through posted JSON messages. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = OpenLayerRendererTest.PageWebView.class)
public class OpenLayerRendererTest {

    /** The web view without its page: it keeps what is posted to the page. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        public static final List<String> posted = new ArrayList<String>();

        @Implementation
        protected void postWebMessage(WebMessage message, Uri targetOrigin) {
            posted.add(message.getData());
        }

        /** The last message posted to the page with that action; null when none. */
        static JSONObject last(String action) throws Exception {
            JSONObject found = null;
            for (String message : posted) {
                JSONObject json = new JSONObject(message);
                if (action.equals(json.optString("action"))) found = json;
            }
            return found;
        }
    }

    /**
     * The page (assets/openlayer/dist/index.html) run in Node.js on the messages posted to it: each item it
     * drew at its last drawing, as the radius of each item's dot (a hooked item's is larger).
     */
    private static String drawnByPage() throws Exception {
        String run = "const fs = require('fs'); const html = fs.readFileSync(process.argv[1], 'utf8');"
                + "let drawn = [], onMessage;"
                + "const ctx = { clearRect() { drawn = []; }, drawImage() {}, beginPath() {}, fill() {}, fillText() {},"
                + "  arc(x, y, radius) { drawn.push(radius); } };"
                + "global.document = { getElementById: () => ({ clientWidth: 800, clientHeight: 800, getContext: () => ctx, addEventListener() {} }) };"
                + "global.window = { addEventListener: (type, f) => { if (type === 'message') onMessage = f; } };"
                + "global.Image = function () {};"
                + "new Function(html.substring(html.indexOf('<script>') + 8, html.lastIndexOf('</script>')))();"
                + "for (const m of JSON.parse(fs.readFileSync(0, 'utf8'))) onMessage({ data: m });"
                + "console.log(drawn.join(','));";
        Process node = new ProcessBuilder("node", "-e", run, "src/main/assets/openlayer/dist/index.html").start();
        try (java.io.OutputStream in = node.getOutputStream()) {
            in.write(new org.json.JSONArray(PageWebView.posted).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        String drawn = new String(node.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
        assertEquals(new String(node.getErrorStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8), 0, node.waitFor());
        return drawn;
    }

    /** A unit tapped on the web map page is hooked there: the page draws it highlighted. */
    @Test
    public void tappedTrackIsHighlightedOnThePage() throws Exception {
        LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
        PageWebView.posted.clear();
        OwnPositionMessage report = new OwnPositionMessage();
        report.setHeader(new MessageHeader());
        report.getHeader().setAddressText("PEER7");
        report.setLatitude(50.45);
        report.setLongitude(30.52);
        LifeRingApplication.getInstance().getMessageProcessor().handleOwnPosition(report, AppConstants.MessageOrigin.MSG_SRC_SERVER);
        ShadowLooper.idleMainLooper();
        JSONObject drawn = PageWebView.last("updateTrack");
        assertNotNull("no updateTrack in " + PageWebView.posted, drawn);
        assertEquals("PEER7 drawn plain", "8", drawnByPage());

        ((OpenLayerRenderer.JsBridge) shadowOf((WebView) main.findViewById(R.id.open_layer_web_view))
                .getJavascriptInterface("androidInterface")).sendMouseUpToParent(drawn.getString("tf_index"));
        ShadowLooper.idleMainLooper();
        assertNotNull(PageWebView.last("hookTrack"));
        assertEquals("PEER7 drawn hooked", "12", drawnByPage());
    }

    @Test
    public void pointShownOnTheMapCentresThePage() throws Exception {
        LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
        PageWebView.posted.clear();

        LifeRingMain.showPointOnMap(main, new GeoPoint(50.45, 30.52));
        ShadowLooper.idleMainLooper();

        JSONObject centre = PageWebView.last("centerToLatLon");
        assertNotNull("no centerToLatLon in " + PageWebView.posted, centre);
        assertEquals(50.45, centre.getDouble("lat"), 1e-9);
        assertEquals(30.52, centre.getDouble("lon"), 1e-9);
    }

    @Test
    public void fenceAlertFromTheNetworkUpdatesTheTrackOnThePage() throws Exception {
        Robolectric.buildActivity(LifeRingMain.class).setup();
        LifeRingApplication app = LifeRingApplication.getInstance();
        TrackFile track = new TrackFile();
        track.setKey(new UpperKey("UNIT7"));
        track.setOrigin(new UpperKey("UNIT7"));
        track.setOwnerKey(new UpperKey("UNIT7"));
        track.setTrackNumber(3);
        track.setLatitude(50.45);
        track.setLongitude(30.52);
        app.getSessionManager().addTrack(track);
        PageWebView.posted.clear();

        CommandMessage alert = new CommandMessage();
        alert.setCaller("FALERT");
        alert.setNumber(3);
        alert.setMetadata(new UpperKey("UNIT7"));
        app.getMessageProcessor().handleCommand(new Packet(1, alert));
        ShadowLooper.idleMainLooper();

        JSONObject update = PageWebView.last("updateTrack");
        assertNotNull("no updateTrack in " + PageWebView.posted, update);
        assertEquals("UNIT7-3", update.getString("tf_index"));
    }

    @Test
    public void dbPointDrawnOnThePageCanBeSelectedByItsTapId() throws Exception {
        Robolectric.buildActivity(LifeRingMain.class).setup();
        OpenLayerRenderer map = LifeRingApplication.getInstance().getWebMap();
        DBRecord point = new DBRecord(AppConstants.ServiceType.FIXEDPT);
        point.setDbRecordNumber("0a1b2c3d4e5f60718293a4b5c6d7e8f9");
        point.setLatitude(50.45);
        point.setLongitude(30.52);
        DBLocal.putRecord(point, false);
        PageWebView.posted.clear();

        map.updateItem(point);
        ShadowLooper.idleMainLooper();
        JSONObject drawn = PageWebView.last("updateMarker");
        assertNotNull("no updateMarker in " + PageWebView.posted, drawn);
        assertEquals("0a1b2c3d4e5f60718293a4b5c6d7e8f9", drawn.getString("uid"));

        PageWebView.posted.clear();
        ((OpenLayerRenderer.JsBridge) shadowOf(map.getWebView()).getJavascriptInterface("androidInterface"))
                .sendMouseUpToParent(drawn.getString("tf_index"));
        ShadowLooper.idleMainLooper();
        JSONObject hooked = PageWebView.last("hookMarker");
        assertNotNull("no hookMarker in " + PageWebView.posted, hooked);
    }
}
