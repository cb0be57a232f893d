package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LifeRingPreferencesTest {

	/** The settings screen opens with its preferences; a changed one goes through updatePreference and is saved. */
	@Test
	public void changedPreferenceIsSaved() {
		LifeRingPreferences screen = Robolectric.buildActivity(LifeRingPreferences.class).setup().get();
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
}
