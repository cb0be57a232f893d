package com.lornevex.android.apps.lifering.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The PTT activity log as the voice service feeds it: a received transmission opens an entry with
 * its clip id, the terminator closes it, and the clip becomes playable once it is ready.
 */
public class ChannelCacheTest {

	private final ChannelCache cache = ChannelCache.getInstance();

	@Before
	@After
	public void reset() {
		cache.clear();
	}

	@Test
	public void receivedTransmissionBecomesAPlayableEntry() {
		cache.add(5, "bob", "Bob", ChannelCache.Route.DIRECT, true, false, "clip-1", ChannelCache.FetchState.CAPTURING, 1000L);
		assertTrue(cache.isChanged());
		ChannelCache.EntrySnapshot live = cache.snapshot().get(0).getEntries().get(0);
		assertTrue(live.isOpenEnded());
		assertEquals(ChannelCache.FetchState.CAPTURING, live.getState());

		cache.add(5, "bob", "Bob", ChannelCache.Route.DIRECT, false, true, "clip-1", ChannelCache.FetchState.CAPTURING, 4000L);
		cache.updateState("clip-1", ChannelCache.FetchState.READY, 3000L, "");

		List<ChannelCache.ChannelSnapshot> channels = cache.snapshot();
		assertEquals(1, channels.size());
		assertEquals("Bob", channels.get(0).getName());
		ChannelCache.EntrySnapshot done = channels.get(0).getEntries().get(0);
		assertFalse(done.isOpenEnded());
		assertEquals("clip-1", done.getRecordingId());
		assertEquals(ChannelCache.FetchState.READY, done.getState());
		assertEquals(ChannelCache.Route.DIRECT, done.getRoute());
	}

	@Test
	public void disconnectClosesEveryOpenEntry() {
		cache.add(5, "bob", "Bob", ChannelCache.Route.CHANNEL, true, false, 1000L);
		cache.add(6, "carol", "Carol", ChannelCache.Route.CHANNEL, true, false, 1000L);
		cache.retireAll(2000L);
		for (ChannelCache.ChannelSnapshot channel : cache.snapshot()) {
			assertFalse(channel.getName(), channel.getEntries().get(0).isOpenEnded());
		}
	}
}
