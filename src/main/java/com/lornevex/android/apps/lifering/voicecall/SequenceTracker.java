package com.lornevex.android.apps.lifering.voicecall;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks per-sequence state transitions with timestamped retention and
 * stale-event detection. All mutations are serialised by a single monitor.
 */
public final class SequenceTracker {
  /**
   * Expiry is measured from the timestamp set in markEntryAt. Later state changes in advanceState
   * do not refresh it.
   */
  private static final long ENDED_RETENTION_MS = 1_500L;
  private static final long REORDER_GUARD_MS = 350L;

  private enum EntryState { DRAINING, REORDER_GUARD, TERMINATED }

  private static final class SequenceEntry {
    EntryState state;
    final long timestamp;
    int sequence;

    SequenceEntry(EntryState state, long timestamp) {
      this.state = state;
      this.timestamp = timestamp;
      // MIN_VALUE means no generation is recorded yet.
      this.sequence = Integer.MIN_VALUE;
    }
  }

  private final Map<Integer, SequenceEntry> entries = new HashMap<>();

  /**
   * Returns the entry if it has not expired; an expired entry is removed.
   * Must be called within a lock hold.
   */
  private SequenceEntry findLiveEntry(Integer key, long nowMs) {
    SequenceEntry entry = entries.get(key);
    if (entry == null) return null;
    // A clock that moved backwards gives age zero, which keeps the entry live.
    long age = Math.max(0L, nowMs - entry.timestamp);
    boolean expired = entry.state == EntryState.REORDER_GUARD
      ? age > REORDER_GUARD_MS : age > ENDED_RETENTION_MS;
    if (expired) {
      entries.remove(key);
      return null;
    }
    return entry;
  }

  /** Removes all tracked entries. */
  public synchronized void clear() {
    entries.clear();
  }

  /** Removes one sequence's entry without any timestamp evaluation. */
  public synchronized void removeEntry(int sequenceId) {
    entries.remove(sequenceId);
  }

  /**
   * Records a state for a sequence. A {@code draining} entry is kept for the
   * ended-retention window, any other entry only for the short reorder guard.
   */
  public synchronized void markEntry(int sequenceId, boolean draining) {
    markEntryAt(sequenceId, draining, System.currentTimeMillis());
  }

  /** Deterministic variant of {@link #markEntry}. */
  public synchronized void markEntryAt(int sequenceId, boolean draining, long nowMs) {
    // Non-positive ids are never tracked.
    if (sequenceId <= 0) return;
    entries.put(sequenceId, new SequenceEntry(
      draining ? EntryState.DRAINING : EntryState.REORDER_GUARD,
      nowMs));
  }

  /** Deterministic variant of {@link #isLiveNow(int)}. */
  public synchronized boolean isLiveAt(int sequenceId, long nowMs) {
    return findLiveEntry(Integer.valueOf(sequenceId), nowMs) != null;
  }

  /** Returns whether the sequence is live without changing its state. */
  public synchronized boolean isLiveNow(int sequenceId) {
    return isLiveAt(sequenceId, System.currentTimeMillis());
  }

  /** Returns whether the sequence is live at the current time. */
  public synchronized boolean isLiveRecorded(int sequenceId, boolean draining) {
    return isLiveRecordedAt(sequenceId, draining, System.currentTimeMillis());
  }

  /**
   * Deterministic variant of {@link #isLiveRecorded(int, boolean)}.
   * The {@code draining} parameter is not used for expiry decisions.
   */
  public synchronized boolean isLiveRecordedAt(int sequenceId, boolean draining, long nowMs) {
    return findLiveEntry(Integer.valueOf(sequenceId), nowMs) != null;
  }

  /** Removes one sequence's entry. */
  public synchronized void discardEntry(int sequenceId) {
    entries.remove(Integer.valueOf(sequenceId));
  }

  /**
   * Applies a terminal/resumed observation in a single check-then-act step.
   * Returns {@code false} when no live entry holds the update back,
   * {@code true} when it is absorbed by the tracked entry.
   */
  public synchronized boolean advanceState(
      int sequenceId,
      int sequenceGeneration,
      boolean publishTerminal,
      boolean resumed,
      long nowMs) {
    Integer key = Integer.valueOf(sequenceId);
    SequenceEntry entry = findLiveEntry(key, nowMs);
    if (entry == null) return false;
    if (entry.state == EntryState.REORDER_GUARD) {
      if (nowMs - entry.timestamp > REORDER_GUARD_MS) {
        entries.remove(key);
        return false;
      }
      // A terminal, non-resumed event turns the guard into draining, which stretches its lifetime
      // to 1.5 s from the original mark. Anything else terminates the entry and records the
      // generation.
      entry.state =
        !resumed && publishTerminal ? EntryState.DRAINING : EntryState.TERMINATED;
      if (entry.state == EntryState.TERMINATED) {
        entry.sequence = sequenceGeneration;
      }
      return true;
    }
    if (entry.state == EntryState.DRAINING) {
      // A repeated terminal event keeps draining. A resume or a non-terminal event terminates the
      // entry.
      if (resumed || !publishTerminal) {
        entry.state = EntryState.TERMINATED;
        entry.sequence = sequenceGeneration;
      }
      return true;
    }
    // A terminated entry lets through only a terminal event with a newer generation. Example:
    // recorded 3, terminal 4 removes the entry and returns false, while terminal 3 is absorbed.
    if (publishTerminal && sequenceGeneration > entry.sequence) {
      entries.remove(key);
      return false;
    }
    return true;
  }
}
