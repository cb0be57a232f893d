package com.lornevex.android.apps.lifering.sap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.ServerPreferenceActivity;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.agis.AgisServer;

/**
 * The SAP inventory of a location: the supply search of the server the settings name (its port
 * 8000) answers, and the items are listed in a dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SapInventoryTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void inventoryOfALocationIsListed() throws Exception {
        File files = tmp.newFolder("files");
        File answer = new File(files, "PFP/Services/SupplySearch.xsjs");
        answer.getParentFile().mkdirs();
        Files.write(answer.toPath(), ("{\"data\":[{\"ORGANIZATION\":\"North Depot\",\"ITEM\":\"Water\",\"QTY\":\"40\","
                + "\"UNIT\":\"l\",\"AVAILABLE\":\"yes\"}]}").getBytes(StandardCharsets.UTF_8));

        try (AgisServer server = new AgisServer(files, 0, 8000, 0)) {
            ServerPreferenceActivity pref = Robolectric.buildActivity(ServerPreferenceActivity.class).setup().get();
            ((EditText) pref.findViewById(R.id.server_preference_host)).setText("127.0.0.1");
            ((EditText) pref.findViewById(R.id.server_preference_port)).setText(String.valueOf(server.getPort()));
            pref.findViewById(R.id.ok).performClick();
            LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
            ShadowAlertDialog.reset();

            new SapInventoryTask(main).execute("North Depot");
            AlertDialog dialog = null;
            for (int i = 0; i < 100 && dialog == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                dialog = ShadowAlertDialog.getLatestAlertDialog();
            }
            assertNotNull("no inventory dialog", dialog);
            ListAdapter items = dialog.getListView().getAdapter();
            assertEquals(1, items.getCount());
            View row = items.getView(0, null, dialog.getListView());
            assertEquals("Water", ((TextView) row.findViewById(R.id.sap_item)).getText().toString());
            assertEquals("Quantity: 40", ((TextView) row.findViewById(R.id.sap_quantity)).getText().toString());
        }
    }

    @Test
    public void aSearchWithoutAnAnswerIsToldToTheUser() {
        new SapInventoryTask(RuntimeEnvironment.getApplication()).onPostExecute(null);
        assertEquals("Unable to load inventory", ShadowToast.getTextOfLatestToast());
    }
}
