package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import aisi.login.AisiLoginServer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.lornevex.android.apps.lifering.aisi.AisiMain;
import com.lornevex.android.apps.lifering.groupdistress.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.messages.LocationInit;
import app.messages.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.lornevex.android.apps.lifering.groupdistress.R;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LifeRingPreferencesTest {

	/** The main screen's Settings command opens the settings screen with its preferences; a changed one goes through updatePreference and is saved. */
	@Test
	public void changedPreferenceIsSaved() {
		Intent opened = MenuStarts.opened("SYSTEM_SETUP");
		assertEquals(LifeRingPreferences.class.getName(), opened.getComponent().getClassName());
		LifeRingPreferences screen = Robolectric.buildActivity(LifeRingPreferences.class, opened).setup().get();
		CheckBoxPreference clustering = (CheckBoxPreference) screen.findPreference("clustering_pref");
		assertNotNull(clustering);
		assertNotNull(screen.findPreference("server_pref_intent"));

		assertTrue(screen.onPreferenceChange(clustering, Boolean.TRUE));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("clustering_pref", false));
	}

	/** The network sub-screen is listed on the settings screen; a change of one of its rows is saved. */
	@Test
	public void networkScreenRowIsSaved() {
		LifeRingPreferences screen = Robolectric.buildActivity(LifeRingPreferences.class).setup().get();
		PreferenceScreen network = (PreferenceScreen) screen.findPreference("pref_net");
		assertNotNull(network);
		CheckBoxPreference video = (CheckBoxPreference) network.findPreference("third_party_video");
		assertNotNull(video);

		assertTrue(screen.onPreferenceChange(video, Boolean.TRUE));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("third_party_video", false));
	}

	/** The map renderer chosen on the Map & Updates screen becomes the map mode and is kept when the settings are loaded again. */
	@Test
	public void rendererChoiceReachesMapModeAndIsSaved() throws Exception {
		File startup = new File(AppConstants.configDir, "agis_startup_loc_init.def");
		File user = new File(AppConstants.configDir, "agis_loc_init.def");
		AppConstants.configDir.mkdirs();
		user.delete();
		Files.write(startup.toPath(), "RENDERER 0\n".getBytes(StandardCharsets.UTF_8));
		LocationInit config = LifeRingApplication.getInstance().getConfig();
		try {
			config.load();
			ActivityController<LifeRingPreferences> controller = Robolectric.buildActivity(LifeRingPreferences.class).setup();
			LifeRingPreferences screen = controller.get();
			ListPreference renderer = (ListPreference) ((PreferenceScreen) screen.findPreference("display_pref"))
					.findPreference("renderer_preference");
			assertNotNull(renderer);

			screen.onPreferenceTreeClick(null, renderer);
			TextView option = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), renderer.getEntries()[2].toString());
			((View) option.getParent()).performClick();
			assertEquals(2, config.getMapMode());
			assertEquals("2", PreferenceManager.getDefaultSharedPreferences(screen).getString("renderer_preference", null));

			controller.pause().stop();
			config.load();
			assertEquals(2, config.getMapMode());
		} finally {
			startup.delete();
			user.delete();
		}
	}

	/** The time setting reaches the time formats: Local time is kept where they read it. */
	@Test
	public void localTimeSettingReachesTheTimeFormats() {
		LifeRingPreferences screen = Robolectric.buildActivity(LifeRingPreferences.class).setup().get();
		LocationInit config = LifeRingApplication.getInstance().getConfig();

		assertTrue(screen.onPreferenceChange(((PreferenceScreen) screen.findPreference("display_pref")).findPreference("time_preference"), AppConstants.timeZoneNames[1]));
		assertTrue(config.isLocalTime());

	}

	/** The PTT route mode offers its choices, and unset the voice service uses the one the screen shows. */
	@Test
	public void pttRouteModeOffersItsChoicesAndDefaultsAlike() {
		LifeRingPreferences screen = Robolectric.buildActivity(LifeRingPreferences.class).setup().get();
		ListPreference route = (ListPreference) screen.findPreference("ptt_bt_route_mode");
		assertEquals(2, route.getEntries().length);
		assertEquals(route.getEntryValues()[0].toString(),
				com.lornevex.android.apps.lifering.mumble.MumbleSettings.getInstance(screen).getBluetoothRouteMode());
	}

	/**
	 * AIS-i admins reach the AIS-i choice from the settings while connected; the vessel their login
	 * (the AIS-i login stand-in, named by its setting) offers is kept on the own track.
	 */
	@Test
	public void aisiVesselChosenInTheSettingsIsKeptOnTheOwnTrack() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.getConfig().applyEntry(new String[] { "SYSTEM", "2" });
		app.getConfig().applyEntry(new String[] { "ROLE", "0" });
		try (AisiLoginServer login = new AisiLoginServer(0)) {
			login.addUser("skipper", "sea");
			login.addVessel("skipper", "V-117", "Northern Light");
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("aisi_login_address", "127.0.0.1:" + login.getPort()).commit();

			LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
			main.runCommand("SYSTEM_SETUP", new Intent());
			Intent settings = MenuStarts.started(main, LifeRingPreferences.class);
			LifeRingPreferences screen = Robolectric.buildActivity(LifeRingPreferences.class, settings).setup().get();
			ListView rows = (ListView) screen.findViewById(android.R.id.list);
			int row = 0;
			while (row < rows.getAdapter().getCount() && !(rows.getAdapter().getItem(row) instanceof Preference
					&& "aisi_select".equals(((Preference) rows.getAdapter().getItem(row)).getKey()))) {
				row++;
			}
			assertTrue("no AIS-i row on the settings screen", row < rows.getAdapter().getCount());
			rows.performItemClick(rows, row, row);
			Intent picker = MenuStarts.started(screen, AisiMain.class);
			assertNotNull(picker);

			AisiMain aisi = Robolectric.buildActivity(AisiMain.class, picker).setup().get();
			aisi.findViewById(R.id.aisi_vessel_button_container).performClick();
			AlertDialog loginDialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) loginDialog.findViewById(R.id.aisi_username)).setText("skipper");
			((EditText) loginDialog.findViewById(R.id.aisi_password)).setText("sea");
			loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AlertDialog vessels = loginDialog;
			for (int i = 0; i < 100 && vessels == loginDialog; i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
				vessels = ShadowAlertDialog.getLatestAlertDialog();
			}
			assertEquals("Northern Light", vessels.getListView().getAdapter().getItem(0).toString());
			shadowOf(vessels).clickOnItem(0);

			shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, shadowOf(aisi).getResultIntent());
			assertTrue(screen.isFinishing());
			shadowOf(main).receiveResult(settings, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
			assertEquals("V-117", SessionManager.getOwnTrack().getDetails().getAisi());
		}
	}

	private static TextView findText(View view, String text) {
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) return (TextView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The display shortcut setting opens the shortcut screen; the chosen shortcuts are kept and shown chosen when the main screen starts again. */
	@Test
	public void chosenShortcutsAreKept() {
		LifeRingMain.deviceNames.clear();
		new File(AppConstants.sdCardDir, "agis_overlay_shortcuts.def").delete();
		AppConstants.sdCardDir.mkdirs();
		LifeRingPreferences settings = Robolectric.buildActivity(LifeRingPreferences.class, MenuStarts.opened("SYSTEM_SETUP")).setup().get();
		android.preference.Preference shortcuts = settings.findPreference("display_pref_shortcut");
		shortcuts.getOnPreferenceClickListener().onPreferenceClick(shortcuts);
		Intent opened = MenuStarts.started(settings, ShortcutSelectActivity.class);
		assertNotNull("the shortcut screen did not open", opened);
		ShortcutSelectActivity screen = Robolectric.buildActivity(ShortcutSelectActivity.class, opened).setup().get();
		android.widget.ListView list = (android.widget.ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		int home = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((android.util.Pair<?, ?>) list.getAdapter().getItem(i)).first.equals("CNTR,HOME")) home = i;
		}
		((android.widget.CheckBox) list.getAdapter().getView(home, null, list).findViewById(R.id.shortcut_button_checkbox)).setChecked(true);
		screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());

		LifeRingMain.deviceNames.clear();
		Robolectric.buildActivity(LifeRingMain.class).setup();
		assertEquals(java.util.List.of("HOME"), LifeRingMain.deviceNames);
		ShortcutSelectActivity again = Robolectric.buildActivity(ShortcutSelectActivity.class, opened).setup().get();
		android.widget.ListView rows = (android.widget.ListView) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(android.util.Pair.create("CNTR,HOME", true), rows.getAdapter().getItem(0));
	}
}
