package com.lornevex.android.apps.lifering.googleMaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.util.DBLocal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.messages.DBRecord;
import app.messages.TrackFile;
import app.messages.UpperKey;

/**
 * The Google map controller over a fake map: a track update puts the track on the map as a
 * clustered item, a later update moves it, and selecting it makes it the controller's selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LifeRingMapControllerTest {

    private FakeGoogleMap fake;
    private LifeRingMapController controller;

    @Before
    public void setUp() {
        // The main screen makes the controller; the map fragment would then hand it the map.
        LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
        LifeRingApplication app = LifeRingApplication.getInstance();
        // The compass views the controller turns with the map: the screen's dial and a needle.
        app.setCompassDial((ImageView) main.compassView);
        app.setCompassNeedle(new ImageView(main));
        controller = app.getMapController();
        fake = new FakeGoogleMap();
        controller.onMapReady(fake.map);
        ShadowLooper.idleMainLooper();
    }

    private static TrackFile track(String id, double lat, double lon) {
        TrackFile track = new TrackFile();
        track.setKey(new UpperKey(id));
        track.setOwnerKey(new UpperKey(id));
        track.setName(new UpperKey(id));
        track.setLatitude(lat);
        track.setLongitude(lon);
        return track;
    }

    /** Clustering renders on a worker thread and hands the markers to the main looper. */
    private Marker markerAt(LatLng position) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (Object shape : fake.shapes) {
                if (shape instanceof com.google.android.gms.internal.maps.zzt) {
                    Marker marker = new Marker((com.google.android.gms.internal.maps.zzt) shape);
                    if (position.equals(marker.getPosition())) return marker;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void trackIsShownMovedAndSelected() throws Exception {
        TrackFile unit = track("UNIT7", 50.45, 30.52);

        controller.updateObject(unit);
        MapItem shown = controller.getItemsByKey().get("UNIT7");
        assertNotNull(shown);
        assertSame(unit, shown.data);
        assertNotNull(markerAt(new LatLng(50.45, 30.52)));

        unit.setLatitude(50.46);
        unit.setLongitude(30.53);
        controller.updateObject(unit);
        MapItem moved = controller.getItemsByKey().get("UNIT7");
        assertNotSame(shown, moved);
        assertEquals(new LatLng(50.46, 30.53), moved.getPosition());
        assertNotNull(markerAt(new LatLng(50.46, 30.53)));

        controller.selectItem(moved);
        assertSame(moved, controller.getSelectedItem());
    }

    /** Heading-up: following a selected track turns the dial, and the main screen's compass text names its direction. */
    @Test
    public void followingATrackNamesItsDirectionOnTheMainScreen() throws Exception {
        LifeRingApplication.getInstance().getConfig().setOrientation(3);
        TrackFile unit = track("UNIT8", 50.45, 30.52);
        unit.getDetails().getMotion().setHeading(260);
        controller.updateObject(unit);
        controller.selectItem(controller.getItemsByKey().get("UNIT8"));
        controller.moveCameraTo(30.52, 50.45);
        assertEquals("100\u00B0 E", controller.activity.compassText.getText().toString());
    }

    @Test
    public void activityIsDrawnAtTheRecordItIsLinkedTo() throws Exception {
        DBRecord site = new DBRecord(AppConstants.ServiceType.FIXEDPT);
        site.setDbRecordNumber("5c1e0000000000000000000000000a01");
        site.setCategory(AppConstants.MarkerColor.GREEN);
        site.setLatitude(50.45);
        site.setLongitude(30.52);
        DBLocal.putRecord(site, false);
        DBRecord activity = new DBRecord(AppConstants.ServiceType.FIXEDPT);
        activity.setDbRecordNumber("5c1e0000000000000000000000000a02");
        activity.setParentRecordNumber("5c1e0000000000000000000000000a01");
        activity.setRecordSubType(17);

        controller.updateObject(activity);
        MapItem shown = controller.getItemsByKey().get("5c1e0000000000000000000000000a01");
        assertNotNull(shown);
        assertEquals(new LatLng(50.45, 30.52), shown.getPosition());
    }
}
