package com.lornevex.android.apps.lifering.bottomsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.messages.TrackFile;
import app.messages.UpperKey;

/**
 * The detail sheet: a track selected on the map opens its sheet, the sheet's quick action runs
 * the main screen's command of that key, and clearing the selection hides the sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class UnifiedBottomSheetFragmentTest {
    @Test
    public void selectedTrackOpensItsSheetWhoseActionRuns() {
        LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
        LifeRingApplication app = LifeRingApplication.getInstance();
        TrackFile track = new TrackFile();
        track.setKey(new UpperKey("UNIT7"));
        track.setOrigin(new UpperKey("UNIT7"));
        track.setOwnerKey(new UpperKey("UNIT7"));
        track.setTrackNumber(3);
        track.setLatitude(50.45);
        track.setLongitude(30.52);
        app.getSessionManager().addTrack(track);

        app.getRenderer().hookItem(track);
        // The pager lays its page out on the next frame.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_detail_sheet).getVisibility());
        UnifiedBottomSheetFragment sheet = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UnifiedBottomSheetFragment) sheet = (UnifiedBottomSheetFragment) fragment;
        }
        assertNotNull("no detail sheet", sheet);
        assertTrue(sheet.getChildFragmentManager().findFragmentById(R.id.bottomsheet_text_container) instanceof AmpTextFragment);

        app.getBottomSheet().performAction("MSG_CHAT");
        ShadowLooper.idleMainLooper();
        Intent opened;
        do {
            opened = shadowOf(main).getNextStartedActivity();
        } while (opened != null && !opened.getComponent().getClassName().endsWith(".ChatActivity"));
        assertNotNull("the chat action opened no chat screen", opened);

        app.getRenderer().hookItem(null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.findViewById(R.id.main_detail_sheet).getVisibility());
    }
}
