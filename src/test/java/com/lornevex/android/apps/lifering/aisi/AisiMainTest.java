package com.lornevex.android.apps.lifering.aisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The AIS-i picker: choosing the vehicle hands "vehicle" back to the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AisiMainTest {
    @Test
    public void vehicleChoiceIsHandedBack() {
        AisiMain picker = Robolectric.buildActivity(AisiMain.class).setup().get();
        picker.findViewById(R.id.aisi_car_button_container).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("vehicle", shadowOf(picker).getResultIntent().getStringExtra("type"));
    }
}
