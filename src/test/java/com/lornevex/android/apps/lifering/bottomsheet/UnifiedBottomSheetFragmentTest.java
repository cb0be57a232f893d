package com.lornevex.android.apps.lifering.bottomsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.CommandTable;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.messages.TrackFile;
import app.messages.UpperKey;

/**
 * The detail sheet: a track selected on the map opens its sheet, the quick action it shows runs
 * the main screen's command of that key when tapped (a message goes to that unit), a restricted account's sheet refuses
 * its Video row, clearing the selection hides the sheet, and a document of its media grid opens
 * for a viewer app.
 */
@RunWith(RobolectricTestRunner.class)
public class UnifiedBottomSheetFragmentTest {
    @Test
    public void selectedTrackOpensItsSheetWhoseActionRuns() throws Exception {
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

        // the sheet shows the track's actions; its Message action opens the text screen
        RecyclerView actions = sheet.getView().findViewById(R.id.bottomsheet_quick_actions_recycler);
        List<QuickActionAdapter.QuickAction> shown = ReflectionHelpers.getField(actions.getAdapter(), "items");
        int message = -1, video = -1;
        for (int i = 0; i < shown.size(); i++) {
            if ("MSG_FREETEXT".equals(shown.get(i).key)) message = i;
            if (CommandTable.streamVideoLabel.equals(shown.get(i).key)) video = i;
        }
        assertTrue("the sheet shows no message action", message >= 0);
        // the tap passes the feature check (messaging) first
        actions.measure(0, 0);
        actions.layout(0, 0, 1000, 2000);
        actions.findViewHolderForAdapterPosition(message).itemView.performClick();
        ShadowLooper.idleMainLooper();
        Intent opened;
        do {
            opened = shadowOf(main).getNextStartedActivity();
        } while (opened != null && !opened.getComponent().getClassName().endsWith(".TextMsgActivity"));
        assertNotNull("the message action opened no text screen", opened);
        assertEquals("UNIT7", opened.getStringExtra("phoneNum"));

        // a restricted account: the Video row is dimmed, and its tap opens no media screen
        assertTrue("the sheet shows no video action", video >= 0);
        app.applyEntitlement(new JSONObject("{\"entitlement\":\"none\"}"));
        actions.getAdapter().notifyDataSetChanged();
        actions.measure(0, 0);
        actions.layout(0, 0, 1000, 2000);
        View row = actions.findViewHolderForAdapterPosition(video).itemView;
        assertEquals(0.55f, row.getAlpha(), 0.01f);
        shadowOf(main).clearNextStartedActivities();
        row.performClick();
        ShadowLooper.idleMainLooper();
        assertNull("the Video row opened a screen", shadowOf(main).getNextStartedActivity());

        app.getRenderer().hookItem(null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.findViewById(R.id.main_detail_sheet).getVisibility());
    }

    /** A document of the sheet's media grid opens as content of the app's file provider, readable by the viewer. */
    @Test
    public void documentOfTheMediaGridOpensAsSharedContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaViewHolder cell = new MediaViewHolder(activity, LayoutInflater.from(activity).inflate(R.layout.media_bottomsheet_item, null));
        cell.path = new File(Environment.getExternalStorageDirectory(), "report.pdf").getPath();
        cell.type = 18;
        cell.itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", opened.getData().getScheme());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
