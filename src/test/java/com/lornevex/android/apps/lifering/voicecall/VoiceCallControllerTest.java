package com.lornevex.android.apps.lifering.voicecall;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The call route's whisper target ids: each one taken is given back when its route stops. */
public class VoiceCallControllerTest {

	private final List<Integer> held = new ArrayList<>();

	@Test
	public void directPttDuringACallGivesBackTheCallRoute() {
		VoiceCallController controller = new VoiceCallController(new VoiceCallController.Backend() {
			public int getGroupCallId(List<Integer> groupIds) { held.add(held.size() + 10); return held.get(held.size() - 1); }
			public int getDirectPttId(String uid) { return 0; }
			public int getChannelPttId() { return 255; }
			public void setActiveId(int id) { }
			public void setTransmitting(boolean enabled) { }
			public void releaseId(int id) { held.remove(Integer.valueOf(id)); }
		});
		controller.setGroupIds(Arrays.asList(5, 6));
		controller.startDirectPtt("bob", true);
		controller.releasePtt();
		assertEquals(1, held.size());
	}
}
