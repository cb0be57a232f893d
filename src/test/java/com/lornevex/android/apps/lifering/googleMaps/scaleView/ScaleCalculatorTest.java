package com.lornevex.android.apps.lifering.googleMaps.scaleView;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The scale bar over the main screen's Google map (Play services' stand-in, Web Mercator). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScaleCalculatorTest {

    /** At 60°N on zoom 10 a pixel is about 76.4 m, so the 20 km bar is about 262 px long. */
    @Test
    public void barMeasuresTheViewedMap() {
        Robolectric.buildActivity(LifeRingMain.class).setup();
        GoogleMap map = LifeRingApplication.getInstance().getMapController().getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(60, 30), 10f));
        ScaleCalculator calculator = new ScaleCalculator();
        calculator.setDistance(300);

        ScaleInfo scale = calculator.computeScale(map.getProjection(), map.getCameraPosition(), true);
        assertEquals(262, scale.getLength(), 2);
    }

    /** With US units the 10 mi bar is 16.09 km, about 211 px there. */
    @Test
    public void usBarMeasuresItsLabel() {
        Robolectric.buildActivity(LifeRingMain.class).setup();
        GoogleMap map = LifeRingApplication.getInstance().getMapController().getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(60, 30), 10f));
        LifeRingApplication.getInstance().getConfig().setEnabled(false);
        try {
            ScaleCalculator calculator = new ScaleCalculator();
            calculator.setDistance(300);

            ScaleInfo scale = calculator.computeScale(map.getProjection(), map.getCameraPosition(), true);
            assertEquals("10 mi", scale.getLabel());
            assertEquals(211, scale.getLength(), 2);
        } finally {
            LifeRingApplication.getInstance().getConfig().setEnabled(true);
        }
    }
}
