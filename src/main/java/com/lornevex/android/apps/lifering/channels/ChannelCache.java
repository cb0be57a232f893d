/*
 * Keeps a bounded, newest-first history of transmissions per channel, plus an open slot for each
 * channel and index pair that is still transmitting. Callers feed start, release and stop events
 * through add. A release arms a one-second expiry task, and a start that arrives before the task
 * fires resumes the same entry instead of creating a new one. Expiry runs from the injected
 * TaskScheduler callback, or when a later call sees the deadline has passed; it closes the slot at
 * the release time and notifies the ChannelIndexListener. Recording state and playback are updated
 * by recording id, snapshot returns immutable copies, and public methods synchronize on this
 * object.
 */
package com.lornevex.android.apps.lifering.channels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** In-memory history of channel transmissions, grouped by channel. */
public final class ChannelCache {
    /**
     * DIRECT is sticky: once any event for an open entry says DIRECT, the entry keeps that route.
     */
    public enum Route { CHANNEL, DIRECT }

    /**
     * Per-channel cap: adding a channel's 101st entry drops that channel's oldest entry, which is
     * its tail.
     */
    private static final int MAX_ENTRIES_PER_CHANNEL = 100;
    /**
     * Cap across all channels: while exceeded, evict removes the entry with the earliest start
     * time among every channel's tail.
     */
    private static final int MAX_TOTAL_ENTRIES = 1000;
    /**
     * Grace period: an entry released at 5000 ms can be resumed by a start before 6000 ms, while a
     * start at 6000 or later retires it and begins a new entry.
     */
    private static final long PLAYBACK_PADDING_MS = 1000L;
    private static final String UNKNOWN_ID = "";
    private static final ChannelCache instance = new ChannelCache();

    public interface TaskScheduler {
        ScheduledTask schedule(Runnable task, long delayMillis);
    }

    public interface ScheduledTask {
        void cancel();
    }

    /**
     * Pending expiry for one slot. The generation tells successive tasks on the same key apart, so
     * a stale scheduler callback is ignored. createdAt is the release time and becomes the entry's
     * end time if the task fires.
     */
    private static final class ExpiryTask {
        final String key;
        final CacheEntry entry;
        final long generation;
        final long createdAt;
        final long expiresAt;
        ScheduledTask cancelHandle;

        ExpiryTask(String key, CacheEntry entry, long generation, long createdAt) {
            this.key = key;
            this.entry = entry;
            this.generation = generation;
            this.createdAt = createdAt;
            this.expiresAt = createdAt + PLAYBACK_PADDING_MS;
        }
    }

    public enum FetchState {
        UNAVAILABLE,
        CAPTURING,
        READY,
        FAILED,
        EXPIRED
    }

    public enum PlaybackState {
        IDLE,
        PLAYING
    }

    /**
     * Buckets keyed by normalized channel name.
     */
    private final Map<String, ChannelBucket> channels = new HashMap<>();
    /**
     * Open entries keyed by makeKey(channel, index); an entry leaves this map when retired or
     * evicted, but a retired entry stays in its bucket.
     */
    private final Map<String, CacheSlot> slots = new HashMap<>();
    /**
     * At most one pending expiry per slot key.
     */
    private final Map<String, ExpiryTask> tasks = new HashMap<>();
    /**
     * Gives each entry a unique increasing id, which evict uses to break start-time ties.
     */
    private long nextId = 1L;
    private int size;
    /**
     * Set whenever a new entry is created; only clear resets it.
     */
    private boolean changed;
    /**
     * Not reset by clear, so a callback from before a clear can never match a later task's
     * generation.
     */
    private long taskGeneration = 1L;
    private TaskScheduler scheduler;
    private ChannelIndexListener listener;

    public static ChannelCache getInstance() {
        return instance;
    }

    /**
     * Cancels scheduled callbacks before dropping the maps; the listener and scheduler stay
     * attached.
     */
    public synchronized void clear() {
        cancelAllTasks();
        channels.clear();
        slots.clear();
        nextId = 1L;
        size = 0;
        changed = false;
    }

    public synchronized void setListener(ChannelIndexListener listener) {
        this.listener = listener;
    }

    /**
     * Switching schedulers fires every pending expiry at once, retiring those slots and cancelling
     * their handles on the old scheduler, so no slot is left waiting on the old scheduler's
     * callback.
     */
    public synchronized void setScheduler(TaskScheduler scheduler) {
        if (this.scheduler == scheduler) {
            return;
        }
        expireAll();
        this.scheduler = scheduler;
    }

    public synchronized void add(
            int index,
            String channel,
            String displayName,
            Route route,
            boolean start,
            boolean stop,
            long now) {
        // Overload with no recording id and UNAVAILABLE state.
        add(index, channel, displayName, route, start, stop, UNKNOWN_ID, FetchState.UNAVAILABLE, now);
    }

    public synchronized void add(
            int index,
            String channel,
            String displayName,
            Route route,
            boolean start,
            boolean stop,
            String id,
            FetchState state,
            long now) {
        // A blank or null channel name is ignored entirely.
        String channelKey = normalizeKey(channel);
        if (channelKey.length() == 0) {
            return;
        }
        Route safeRoute = route != null ? route : Route.CHANNEL;
        String safeId = trimOrEmpty(id);
        FetchState safeState = state != null ? state : FetchState.UNAVAILABLE;
        String slotKey = makeKey(channelKey, index);
        CacheSlot slot = slots.get(slotKey);

        // Start event: resume the open slot if its grace period is still running, otherwise begin
        // a new entry.
        if (start) {
            ExpiryTask pending = tasks.get(slotKey);
            if (pending != null) {
                // The deadline has passed but no callback has run yet, or there is no scheduler.
                // Expiring here closes the old entry at its release time, and the start then
                // creates a fresh entry.
                if (now >= pending.expiresAt) {
                    onTaskExpired(pending);
                    slot = null;
                } else {
                    // Still inside the grace period: cancel the expiry and keep the entry, so a
                    // release at 5000 and a press at 5600 form a single entry.
                    cancelTask(slotKey);
                    slot = slots.get(slotKey);
                }
            }
            // Merge into the existing entry: only upgrade the route, fill a missing recording id
            // and move the state off UNAVAILABLE; existing values are never overwritten.
            if (slot != null) {
                if (safeRoute == Route.DIRECT && slot.entry.route != Route.DIRECT) {
                    slot.entry.route = Route.DIRECT;
                }
                if (slot.entry.recordingId.length() == 0 && safeId.length() > 0) {
                    slot.entry.recordingId = safeId;
                }
                if (slot.entry.state == FetchState.UNAVAILABLE
                        && safeState != FetchState.UNAVAILABLE) {
                    slot.entry.state = safeState;
                }
                updateChannelName(slot.channelKey, displayName);
                return;
            }

            // No open slot: start a new entry at the head of the channel's history.
            ChannelBucket bucket = channels.get(channelKey);
            if (bucket == null) {
                bucket = new ChannelBucket(channelKey, valueOrDefault(channelKey, displayName));
                channels.put(channelKey, bucket);
            } else {
                updateChannelName(channelKey, displayName);
            }
            // A new transmission marks the channel active again, even after setActive(false).
            bucket.active = true;
            CacheEntry entry = new CacheEntry(
                    nextId++, index, safeRoute, now, safeId, safeState);
            // Head insertion keeps each bucket newest first, so the tail is the oldest entry,
            // which evict relies on.
            bucket.entries.addFirst(entry);
            slots.put(slotKey, new CacheSlot(channelKey, entry));
            size++;
            changed = true;
            evict(bucket);
            return;
        }

        // A non-start event whose index has no slot falls back to any open slot on the same
        // channel; with several, it takes whichever the HashMap iteration yields first.
        if (slot == null) {
            for (Map.Entry<String, CacheSlot> item : slots.entrySet()) {
                if (channelKey.equals(item.getValue().channelKey)) {
                    slotKey = item.getKey();
                    slot = item.getValue();
                    break;
                }
            }
        }
        if (slot == null) {
            return;
        }
        // Release without stop: arm the grace-period expiry once. A repeated release does not push
        // the deadline later, because the existing task is kept.
        if (!stop) {
            if (!tasks.containsKey(slotKey)) {
                scheduleExpiry(slotKey, slot, now);
            }
            updateChannelName(slot.channelKey, displayName);
            return;
        }
        // An explicit stop closes the entry at now, with no grace period.
        cancelTask(slotKey);
        retireSlot(slotKey, slot, now);
        updateChannelName(slot.channelKey, displayName);
    }

    /**
     * Closes the slot at its release time when an expiry is pending, otherwise at now. For
     * example, released at 5000 and retired at 5400 gives an end of 5000. The listener is not
     * notified.
     */
    public synchronized void retire(int index, String channel, long now) {
        String slotKey = makeKey(normalizeKey(channel), index);
        CacheSlot slot = slots.get(slotKey);
        ExpiryTask task = tasks.get(slotKey);
        if (slot == null) {
            cancelTask(slotKey);
            return;
        }
        long closeTime = task != null ? task.createdAt : now;
        cancelTask(slotKey);
        retireSlot(slotKey, slot, closeTime);
    }

    /**
     * Applies retire's close-time rule to every open slot; the final cancelAllTasks drops tasks
     * whose slot was already gone.
     */
    public synchronized void retireAll(long now) {
        List<String> keys = new ArrayList<>(slots.keySet());
        for (String key : keys) {
            CacheSlot slot = slots.get(key);
            if (slot == null) {
                continue;
            }
            ExpiryTask task = tasks.get(key);
            long closeTime = task != null ? task.createdAt : now;
            cancelTask(key);
            retireSlot(key, slot, closeTime);
        }
        cancelAllTasks();
    }

    /**
     * Updates the first entry found with this id. A negative duration keeps the previous value,
     * and any state other than READY stops playback.
     */
    public synchronized void updateState(
            String recordingId, FetchState state, long duration, String message) {
        String id = trimOrEmpty(recordingId);
        if (id.length() == 0 || state == null) {
            return;
        }
        CacheEntry entry = findEntry(id);
        if (entry == null) {
            return;
        }
        entry.state = state;
        if (duration >= 0) {
            entry.duration = duration;
        }
        entry.message = message != null ? message.trim() : "";
        if (state != FetchState.READY) {
            entry.playback = PlaybackState.IDLE;
        }
    }

    /**
     * A PLAYING request sets every entry to IDLE while searching, then marks the target, so at
     * most one entry plays.
     */
    public synchronized void setPlaybackState(String id, PlaybackState state, String message) {
        String safeId = trimOrEmpty(id);
        PlaybackState safeState = state != null ? state : PlaybackState.IDLE;
        if (safeId.length() == 0) {
            return;
        }
        CacheEntry target = null;
        for (ChannelBucket bucket : channels.values()) {
            for (CacheEntry entry : bucket.entries) {
                // If several entries share an id, the last one visited becomes the target.
                if (entry.recordingId.equals(safeId)) {
                    target = entry;
                }
                if (safeState == PlaybackState.PLAYING) {
                    entry.playback = PlaybackState.IDLE;
                }
            }
        }
        if (target == null) {
            return;
        }
        // A PLAYING request for an entry that is not READY is refused here, after the other
        // entries were already set IDLE.
        if (safeState == PlaybackState.PLAYING && target.state != FetchState.READY) {
            return;
        }
        target.playback = safeState;
        target.message = message != null ? message.trim() : "";
    }

    /**
     * Unknown channels are ignored; the flag only appears in snapshots.
     */
    public synchronized void setActive(String channel, boolean active) {
        ChannelBucket bucket = channels.get(normalizeKey(channel));
        if (bucket != null) {
            bucket.active = active;
        }
    }

    /**
     * Returns true only while the slot is in its grace period: it cancels the expiry so the entry
     * keeps running and upgrades the route if DIRECT is given. Unlike add, it never creates an
     * entry.
     */
    public synchronized boolean touchIfPresent(
            int index,
            String channel,
            String displayName,
            Route route,
            long now) {
        String channelKey = normalizeKey(channel);
        String slotKey = makeKey(channelKey, index);
        ExpiryTask task = tasks.get(slotKey);
        CacheSlot slot = slots.get(slotKey);
        // The pending task must belong to the entry currently in the slot.
        if (task == null || slot == null || slot.entry != task.entry) {
            return false;
        }
        if (now >= task.expiresAt) {
            onTaskExpired(task);
            return false;
        }
        cancelTask(slotKey);
        if (route == Route.DIRECT && slot.entry.route != Route.DIRECT) {
            slot.entry.route = Route.DIRECT;
        }
        updateChannelName(slot.channelKey, displayName);
        return true;
    }

    /**
     * Includes only non-empty buckets, sorted by newest entry start time descending (500 before
     * 300), with ties broken by name ignoring case.
     */
    public synchronized List<ChannelSnapshot> snapshot() {
        List<ChannelSnapshot> out = new ArrayList<>(channels.size());
        for (ChannelBucket bucket : channels.values()) {
            if (!bucket.entries.isEmpty()) {
                out.add(new ChannelSnapshot(bucket));
            }
        }
        Collections.sort(out, new Comparator<ChannelSnapshot>() {
            public int compare(ChannelSnapshot a, ChannelSnapshot b) {
                if (a.startTime != b.startTime) {
                    return a.startTime < b.startTime ? 1 : -1;
                }
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return Collections.unmodifiableList(out);
    }

    public synchronized boolean isChanged() {
        return changed;
    }

    /**
     * Clamps the end: a close time earlier than the start, such as start 2000 and close 1500,
     * gives an end of 2000 and a zero-length entry.
     */
    private void retireSlot(String key, CacheSlot slot, long closeTime) {
        CacheEntry entry = slot.entry;
        entry.endTime = Math.max(entry.startTime, closeTime);
        slots.remove(key);
    }

    private void updateChannelName(String channelKey, String displayName) {
        ChannelBucket bucket = channels.get(channelKey);
        if (bucket == null) return;
        // A blank displayName resets the name to the channel key instead of keeping the old name.
        String name = valueOrDefault(channelKey, displayName);
        if (name.length() > 0) bucket.name = name;
    }

    private CacheEntry findEntry(String id) {
        for (ChannelBucket bucket : channels.values()) {
            for (CacheEntry entry : bucket.entries) {
                if (entry.recordingId.equals(id)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Without a scheduler the task is only recorded. It expires later when add or touchIfPresent
     * sees now at or past expiresAt, or when setScheduler runs expireAll.
     */
    private void scheduleExpiry(String key, CacheSlot slot, long closeTime) {
        final ExpiryTask task = new ExpiryTask(
                key, slot.entry, taskGeneration++, closeTime);
        tasks.put(key, task);
        TaskScheduler sched = scheduler;
        if (sched != null) {
            task.cancelHandle = sched.schedule(new Runnable() {
                @Override
                public void run() {
                    expireKey(key, task.generation);
                }
            }, PLAYBACK_PADDING_MS);
        }
    }

    /**
     * Runs from the scheduler callback. It is synchronized so it serializes with the public
     * methods, and the generation check drops callbacks for cancelled or replaced tasks.
     */
    private synchronized void expireKey(String key, long generation) {
        ExpiryTask task = tasks.get(key);
        if (task == null || task.generation != generation) {
            return;
        }
        onTaskExpired(task);
    }

    /**
     * Closes the entry at createdAt, the release time, rather than the moment of expiry, then
     * tells the listener the entry's index is free. The listener is called while this object's
     * lock is held.
     */
    private void onTaskExpired(ExpiryTask expiredTask) {
        ExpiryTask current = tasks.get(expiredTask.key);
        if (current != expiredTask || current.generation != expiredTask.generation) {
            return;
        }
        CacheSlot slot = slots.get(expiredTask.key);
        // The task is removed before the slot check, so a task whose slot now holds another entry
        // is still discarded.
        cancelTask(expiredTask.key);
        if (slot == null || slot.entry != expiredTask.entry) {
            return;
        }
        retireSlot(expiredTask.key, slot, expiredTask.createdAt);
        ChannelIndexListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onIndexReleased(slot.entry.index);
        }
    }

    private void cancelTask(String key) {
        ExpiryTask removed = tasks.remove(key);
        if (removed != null && removed.cancelHandle != null) {
            removed.cancelHandle.cancel();
        }
    }

    /**
     * Copies the keys because cancelTask removes from the map.
     */
    private void cancelAllTasks() {
        List<String> keys = new ArrayList<>(tasks.keySet());
        for (String key : keys) {
            cancelTask(key);
        }
    }

    /**
     * Expires every pending task regardless of its deadline; the copy is needed because
     * onTaskExpired removes tasks.
     */
    private void expireAll() {
        List<ExpiryTask> entries = new ArrayList<>(tasks.values());
        for (ExpiryTask task : entries) {
            onTaskExpired(task);
        }
    }

    /**
     * First trims this bucket to 100 from its tail. Then, while the total exceeds 1000, it removes
     * the oldest tail across all buckets, ordered by start time and then id.
     */
    private void evict(ChannelBucket bucket) {
        while (bucket.entries.size() > MAX_ENTRIES_PER_CHANNEL) {
            removeEntry(bucket, bucket.entries.getLast());
        }
        while (size > MAX_TOTAL_ENTRIES) {
            ChannelBucket oldestBucket = null;
            CacheEntry oldest = null;
            for (ChannelBucket item : channels.values()) {
                if (item.entries.isEmpty()) {
                    continue;
                }
                CacheEntry tail = item.entries.getLast();
                if (oldest == null
                        || tail.startTime < oldest.startTime
                        || (tail.startTime == oldest.startTime && tail.id < oldest.id)) {
                    oldestBucket = item;
                    oldest = tail;
                }
            }
            // The counter claims entries that no bucket holds, so it is reset to end the loop.
            if (oldestBucket == null || oldest == null) {
                size = 0;
                return;
            }
            removeEntry(oldestBucket, oldest);
        }
    }

    /**
     * An evicted entry disappears entirely, open or not. Any slot pointing at it and that slot's
     * pending task are dropped without notifying the listener, and an emptied bucket is removed.
     */
    private void removeEntry(ChannelBucket bucket, CacheEntry entry) {
        if (!bucket.entries.remove(entry)) {
            return;
        }
        size = Math.max(0, size - 1);
        Iterator<Map.Entry<String, CacheSlot>> iterator = slots.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CacheSlot> item = iterator.next();
            if (item.getValue().entry == entry) {
                cancelTask(item.getKey());
                iterator.remove();
            }
        }
        if (bucket.entries.isEmpty()) channels.remove(bucket.key);
    }

    /**
     * Slot key: channel "ops" with index 3 gives "ops#3".
     */
    private static String makeKey(String channel, int index) {
        return channel + "#" + index;
    }

    /**
     * Trims and lower-cases with a fixed locale, so " Ops" and "ops" share a bucket.
     */
    public static String normalizeKey(String label) {
        return label == null ? "" : label.trim().toLowerCase(Locale.US);
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private static String valueOrDefault(String fallback, String value) {
        String out = trimOrEmpty(value);
        return out.length() > 0 ? out : fallback;
    }

    public interface ChannelIndexListener {
        void onIndexReleased(int index);
    }

    private static final class ChannelBucket {
        final String key;
        String name;
        boolean active = true;
        final LinkedList<CacheEntry> entries = new LinkedList<>();

        ChannelBucket(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    private static final class CacheSlot {
        final String channelKey;
        final CacheEntry entry;

        CacheSlot(String channelKey, CacheEntry entry) {
            this.channelKey = channelKey;
            this.entry = entry;
        }
    }

    /**
     * One transmission; id, index and startTime are fixed at creation.
     */
    private static final class CacheEntry {
        final long id;
        final int index;
        final long startTime;
        Route route;
        boolean pinned;
        /** -1 while the entry is still open. */
        long endTime = -1L;
        String recordingId;
        FetchState state;
        PlaybackState playback = PlaybackState.IDLE;
        /**
         * -1 means unknown, and EntrySnapshot.getDuration then falls back to the entry's span.
         */
        long duration = -1L;
        String message = "";

        CacheEntry(
                long id,
                int index,
                Route route,
                long startTime,
                String recordingId,
                FetchState state) {
            this.id = id;
            this.index = index;
            this.route = route;
            this.startTime = startTime;
            this.recordingId = trimOrEmpty(recordingId);
            this.state = state != null ? state : FetchState.UNAVAILABLE;
        }
    }

    /**
     * Immutable copy. Entries keep bucket order, newest first; startTime and route come from the
     * newest entry, while hasDirect checks all entries.
     */
    public static final class ChannelSnapshot {
        private final String key;
        private final String name;
        private final boolean active;
        private final List<EntrySnapshot> entries;
        private final long startTime;
        private final Route route;
        private final boolean hasDirect;

        private ChannelSnapshot(ChannelBucket bucket) {
            this.key = bucket.key;
            this.name = bucket.name;
            this.active = bucket.active;
            List<EntrySnapshot> copy = new ArrayList<>(bucket.entries.size());
            boolean direct = false;
            for (CacheEntry entry : bucket.entries) {
                copy.add(new EntrySnapshot(entry));
                if (entry.route == Route.DIRECT) {
                    direct = true;
                }
            }
            this.entries = Collections.unmodifiableList(copy);
            CacheEntry newest = bucket.entries.isEmpty() ? null : bucket.entries.getFirst();
            // The 0 and CHANNEL defaults apply only to empty buckets, which snapshot never copies.
            this.startTime = newest != null ? newest.startTime : 0L;
            this.route = newest != null ? newest.route : Route.CHANNEL;
            this.hasDirect = direct;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public boolean isActive() {
            return active;
        }

        public List<EntrySnapshot> getEntries() {
            return entries;
        }

        public long getStartTime() {
            return startTime;
        }

        public Route getRoute() {
            return route;
        }

        public boolean hasDirect() {
            return hasDirect;
        }
    }

    public static final class EntrySnapshot {
        private final Route route;
        private final long startTime;
        private final long endTime;
        private final String recordingId;
        private final FetchState state;
        private final PlaybackState playback;
        private final long duration;
        private final String message;

        private EntrySnapshot(CacheEntry entry) {
            this.route = entry.route;
            this.startTime = entry.startTime;
            this.endTime = entry.endTime;
            this.recordingId = entry.recordingId;
            this.state = entry.state;
            this.playback = entry.playback;
            this.duration = entry.duration;
            this.message = entry.message;
        }

        public Route getRoute() {
            return route;
        }

        public long getStartTime() {
            return startTime;
        }

        public boolean isOpenEnded() {
            return endTime < 0;
        }

        /** -1 while the entry is still open. */
        public long remainingTime() {
            if (isOpenEnded()) {
                return -1L;
            }
            // Otherwise returns end minus start: start 2000 and end 3500 gives 1500, and a
            // negative span clamps to 0.
            return Math.max(0L, endTime - startTime);
        }

        public String getRecordingId() {
            return recordingId;
        }

        public FetchState getState() {
            return state;
        }

        public long getDuration() {
            // A recorded duration wins; otherwise this is the span, or -1 while the entry is open.
            return duration >= 0 ? duration : remainingTime();
        }

        public String getMessage() {
            return message;
        }

        public boolean isPlaying() {
            return playback == PlaybackState.PLAYING;
        }
    }
}
