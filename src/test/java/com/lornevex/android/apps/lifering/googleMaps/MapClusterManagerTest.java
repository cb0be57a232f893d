package com.lornevex.android.apps.lifering.googleMaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapClusterManagerTest {

    private FakeGoogleMap fake;
    private MapClusterManager<MapItem> manager;
    private DefaultClusterRenderer<MapItem> renderer;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        fake = new FakeGoogleMap();
        manager = new MapClusterManager<MapItem>(RuntimeEnvironment.getApplication(), fake.map);
        renderer = new DefaultClusterRenderer<MapItem>(RuntimeEnvironment.getApplication(), fake.map, manager);
        manager.setRenderer(renderer);
        manager.setOnClusterItemDragListener(new MapClusterManager.OnClusterItemDragListener<MapItem>() {
            @Override
            public void onItemDragEnd(MapItem item) {
                calls.add("end " + item.getPosition().latitude + "," + item.getPosition().longitude);
            }

            @Override
            public void setDragEnd(MapItem item) {
                calls.add("setDragEnd " + item.title);
            }
        });
        manager.setOnClusterItemReleaseListener(new MapClusterManager.OnClusterItemReleaseListener<MapItem>() {
            @Override
            public void onItemReleased(MapItem item) {
                calls.add("released " + item.title);
            }
        });
    }

    /** Clustering renders on a worker thread and hands the markers to the main looper. */
    private Marker markerOf(MapItem item) throws InterruptedException {
        for (int i = 0; i < 100 && renderer.getMarker(item) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return renderer.getMarker(item);
    }

    @Test
    public void draggedItemMovesToWhereItsMarkerWasDropped() throws Exception {
        MapItem item = new MapItem(new LatLng(1, 1), "site", null, true, true, "record");
        manager.addItem(item);
        manager.cluster();
        Marker marker = markerOf(item);
        assertNotNull(marker);

        marker.setPosition(new LatLng(5, 6));
        manager.onMarkerDragEnd(marker);

        assertEquals(5, item.getPosition().latitude, 0);
        assertEquals(6, item.getPosition().longitude, 0);
        assertEquals("[setDragEnd site, end 5.0,6.0, released site]", calls.toString());
    }

    @Test
    public void markerOfNoItemIsIgnored() {
        Marker pointer = fake.map.addMarker(new MarkerOptions().position(new LatLng(2, 2)).title("pointer"));

        manager.onMarkerDragEnd(pointer);

        assertTrue(calls.isEmpty());
    }
}
