package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.MenuGrid;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.agis.AgisServer;

/**
 * The program's start: with the server preference set to the server stand-in on 127.0.0.1, the
 * launcher reaches the main screen, which shows its map page and menu, starts the link service
 * and logs in to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void launcherStartsMainScreenConnectedToServer() throws Exception {
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			LifeRingApplication app = LifeRingApplication.getInstance();
			ServerPreferenceActivity pref = Robolectric.buildActivity(ServerPreferenceActivity.class).setup().get();
			((EditText) pref.findViewById(R.id.server_preference_host)).setText("127.0.0.1");
			((EditText) pref.findViewById(R.id.server_preference_port)).setText(String.valueOf(server.getPort()));
			pref.findViewById(R.id.ok).performClick();
			assertTrue(shadowOf(pref).getResultIntent().getBooleanExtra("reset_server", false));

			StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(startup).getNextStartedActivity();
			assertNotNull("the launcher started no screen", next);
			assertEquals(LifeRingMain.class.getName(), next.getComponent().getClassName());

			LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class, next).setup().get();
			ShadowLooper.idleMainLooper();
			assertEquals(View.VISIBLE, main.findViewById(R.id.open_layer_web_view).getVisibility());
			ViewGroup menuArea = (ViewGroup) main.findViewById(R.id.main_menu_area);
			assertTrue(menuArea.getChildAt(0) instanceof MenuGrid);

			Intent link = shadowOf(app).getNextStartedService();
			assertNotNull("the main screen started no link service", link);
			Robolectric.buildService(LongRunningService.class, link).create().startCommand(0, 1);
			for (int i = 0; i < 100 && app.getConnectionState() != 2; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(100);
			}
			main.refreshDetails();
			String status = ((TextView) main.findViewById(R.id.main_status)).getText().toString();
			System.out.println("LifeRingMain shows: " + main.describeScreen());
			System.out.println("Connection state: " + app.getConnectionState() + " (2 = logged in), link connected: "
					+ LongRunningService.isConnected() + ", server " + app.getConfig().getServerHost() + ":"
					+ app.getConfig().getServerPort());
			assertEquals(2, app.getConnectionState());
			assertTrue(status, status.startsWith("Connected"));
			// the keep-alive echo the login sends comes back and is answered
			for (int i = 0; i < 100 && !app.getMessageProcessor().isRunning(); i++) Thread.sleep(100);
			assertTrue("echo handled", app.getMessageProcessor().isRunning());
		} finally {
			LongRunningService.requestClose();
		}
	}
}
