package com.lornevex.android.apps.lifering.voicecall.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;

import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls become history records, stored as a document and read back by a new store. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryStoreTest {

	private final Map<String, String> documents = new HashMap<>();
	private final HistoryStorage storage = new HistoryStorage() {
		public String load(String ownerId) { return documents.get(ownerId); }
		public void save(String ownerId, String json) { documents.put(ownerId, json); }
	};
	private int records;

	private CallHistoryStore newStore() {
		return new CallHistoryStore("alice", "house", storage,
				new CallHistoryStore.Clock() { public long currentTime() { return 2000L; } },
				new CallHistoryStore.LocalNumberSource() { public String getLocalNumber() { return "record-" + (++records); } });
	}

	private static VoiceCallState ringing(String callId) {
		List<VoiceCallState.Participant> bob = Collections.singletonList(
				new VoiceCallState.Participant("bob", "Bob", "accepted", 0));
		return new VoiceCallState(callId, "incoming", "ringing", "direct", "bob", bob, 1, 2, 0, 0,
				false, false, false, false, false, "none");
	}

	/** A ringing call from bob that ended unanswered, in a new store. */
	private CallHistoryStore endedUnanswered(String callId) {
		CallHistoryStore store = newStore();
		VoiceCallState call = ringing(callId);
		store.onCallUpdated(call, 1000L);
		store.onCallEnded(call.withState("ended"), "timeout", 1010L);
		return store;
	}

	@Test
	public void unansweredIncomingCallIsStoredAsMissed() {
		endedUnanswered("call-1");

		CallRecord record = newStore().getRecords().get(0);
		assertEquals("missed", record.getStatus());
		assertEquals("bob", record.getParticipants().get(0).getKey());
		assertFalse(record.isSeen());
	}

	@Test
	public void callInProgressAtRestartIsClosed() {
		newStore().onCallUpdated(ringing("call-3"), 1000L);
		List<CallRecord> after = newStore().getRecords();
		assertEquals(1, after.size());
		assertEquals("restart", after.get(0).getReason());
		assertEquals(2000L, after.get(0).getEndTime());
	}

	@Test
	public void unreadableHistoryIsNotOverwritten() {
		documents.put("alice", "{\"calls\":[");
		endedUnanswered("call-4");
		assertEquals("{\"calls\":[", documents.get("alice"));
	}

	@Test
	public void detailsSheetRoundsTheDeleteButtonByTheThemeRadius() {
		CallHistoryStore store = endedUnanswered("call-5");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CallHistoryDetailsSheet sheet = new CallHistoryDetailsSheet(activity, store, store.getRecords().get(0).getPeerId());
		GradientDrawable background = (GradientDrawable) sheet.findViewById(R.id.call_history_details_delete).getBackground();
		assertEquals(ThemeSettings.of(activity).cornerRadiusDp * activity.getResources().getDisplayMetrics().density,
				background.getCornerRadius(), 0.01f);
	}
}
