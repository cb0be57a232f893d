package com.lornevex.android.apps.lifering.googleMaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.bottomsheet.QuickActionsPagerAdapter;
import com.lornevex.android.apps.lifering.groupdistress.R;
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
import app.protocol.message.MessageHeader;
import app.protocol.message.OwnPositionMessage;

/**
 * The Google map controller over the map its fragment is handed (Play services' stand-in): a track update puts the track on the map as a
 * clustered item, a later update moves it, and selecting it makes it the controller's selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LifeRingMapControllerTest {

    private FakeGoogleMap fake;
    private LifeRingMain main;
    private LifeRingMapController controller;

    @Before
    public void setUp() {
        // The main screen makes the controller; its map fragment hands it the map (Play services' stand-in).
        main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        controller = LifeRingApplication.getInstance().getMapController();
        fake = ((SupportSelectableMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).plainMap;
        assertSame(fake.map, controller.getMap());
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
    private com.google.android.gms.internal.maps.zzt markerAt(LatLng position) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (Object shape : fake.shapes) {
                if (shape instanceof com.google.android.gms.internal.maps.zzt) {
                    Marker marker = new Marker((com.google.android.gms.internal.maps.zzt) shape);
                    if (position.equals(marker.getPosition())) return (com.google.android.gms.internal.maps.zzt) shape;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** A unit's position report as the server hands it on, heading included. */
    private static void report(String unit, double lat, double lon, double heading) {
        OwnPositionMessage report = new OwnPositionMessage();
        report.setHeader(new MessageHeader());
        report.getHeader().setAddressText(unit);
        report.setLatitude(lat);
        report.setLongitude(lon);
        report.setHeading(heading);
        LifeRingApplication.getInstance().getMessageProcessor().handleOwnPosition(report, AppConstants.MessageOrigin.MSG_SRC_SERVER);
    }

    /** The unit reports its position at 50.45, 30.52 and its marker there is tapped. */
    private void tapReportedUnit(String unit) throws Exception {
        report(unit, 50.45, 30.52, 0);
        com.google.android.gms.internal.maps.zzt marker = markerAt(new LatLng(50.45, 30.52));
        assertNotNull(unit + " not on the map", marker);
        ((com.google.android.gms.maps.internal.zzar) fake.listeners.get("MarkerClick")).zza(marker);
        ShadowLooper.idleMainLooper();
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

    /** A unit's report puts its track on the Google map; tapping its marker shows it in the detail sheet. */
    @Test
    public void tappedTrackShowsInTheDetailSheet() throws Exception {
        tapReportedUnit("PEER6");
        View sheet = main.findViewById(R.id.main_detail_sheet);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        Object shown = ((QuickActionsPagerAdapter) ((ViewPager2) sheet).getAdapter()).getItem();
        assertEquals("PEER6", ((TrackFile) shown).getOwnerKey().getId());
    }

    /** Heading-up: the selected unit's next report moves the camera, and the main screen's compass text names its heading. */
    @Test
    public void followingATrackNamesItsDirectionOnTheMainScreen() throws Exception {
        LifeRingApplication.getInstance().getConfig().setOrientation(3);
        tapReportedUnit("PEER8");
        report("PEER8", 50.46, 30.53, 260);
        ShadowLooper.idleMainLooper();
        assertEquals("260\u00B0 W", controller.activity.compassText.getText().toString());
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
