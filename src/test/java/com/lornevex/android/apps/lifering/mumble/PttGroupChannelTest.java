package com.lornevex.android.apps.lifering.mumble;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import server.mumble.MumblePeer;

/** Once Mumble connects, the program moves its user into the channel its PTT group names. */
@RunWith(RobolectricTestRunner.class)
public class PttGroupChannelTest {
	@Test
	public void connectingJoinsThePttGroupsChannel() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.getConfig().setVoiceBackend(AppConstants.VoiceBackend.MUMBLE.ordinal());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ptt_group", "bravo").commit();
		ServiceController<AgisMumbleService> mumble = Robolectric.buildService(AgisMumbleService.class).create();
		try (MumblePeer peer = new MumblePeer()) {
			peer.channel(0, "Root").channel(3, "ALPHA").channel(4, "BRAVO");
			MumbleLogin.connect(peer, app, mumble);
			String name = mumble.get().getSessionUser().getName();
			for (int i = 0; i < 500 && peer.getJoinedChannel(name) != 4; i++) Thread.sleep(10);
			assertEquals(4, peer.getJoinedChannel(name));
		} finally {
			mumble.destroy();
		}
	}
}
