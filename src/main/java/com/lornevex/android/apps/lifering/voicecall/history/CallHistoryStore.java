/*
 * Keeps the call history of one local number: finished CallRecords in state.calls and in-progress
 * CallHistoryRecord drafts in state.rawCalls, read once from HistoryStorage in the constructor.
 * Observer callbacks create or update a draft, and onCallEnded turns it into a record through
 * HistoryRules. Every change ends in persist, which prunes, serializes, saves and then gives
 * listeners the sorted list and the missed count. Public methods are synchronized and listeners
 * run while the lock is held. Once disabled is set, mutating calls return without effect.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CallHistoryStore
  implements CallHistoryObserver
{
  private final String houseNumber;
  private final List<Listener> listeners = new ArrayList();
  private final String localNumber;
  private boolean disabled;
  private CallHistoryDocument state = new CallHistoryDocument();
  private final HistoryStorage storage;
  private final CallHistoryStore.Clock clock;
  private final CallHistoryStore.LocalNumberSource localNumberSource;

  /**
   * Rejects missing dependencies up front, then loads synchronously, so the storage read happens
   * on the constructing thread.
   */
  public CallHistoryStore(final String localNumber, final String houseNumber, final HistoryStorage storage, final CallHistoryStore.Clock clock, final CallHistoryStore.LocalNumberSource localNumberSource)
  {
    if ((storage == null) || (clock == null) || (localNumberSource == null)) {
      throw new IllegalArgumentException("call-history dependency");
    }
    this.localNumber = CallRecord.nullToEmpty(localNumber).trim();
    this.houseNumber = CallRecord.nullToEmpty(houseNumber).trim();
    this.storage = storage;
    this.clock = clock;
    this.localNumberSource = localNumberSource;
    load();
  }

  private CallHistoryRecord findPending(final String callId)
  {
    final String safe = CallRecord.nullToEmpty(callId);
    for (CallHistoryRecord r : this.state.rawCalls) {
      if (safe.equals(r.callId)) {
        return r;
      }
    }
    return null;
  }

  /**
   * An empty id returns null at once, so records without a call id, such as those from
   * onOutgoingCallFailed, are never matched here.
   */
  private CallRecord findRecord(final String callId)
  {
    final String safe = CallRecord.nullToEmpty(callId);
    if (safe.isEmpty()) {
      return null;
    }
    for (CallRecord r : this.state.calls) {
      if (safe.equals(r.getCallId())) {
        return r;
      }
    }
    return null;
  }

  /**
   * Keeps the first record per call id in list order and drops later ones; records with an empty
   * call id are all kept. The localNumber prefix is the same for every key, so only equal call ids
   * collide.
   */
  private boolean removeDuplicates()
  {
    final Set<String> seen = new LinkedHashSet();
    boolean changed = false;
    final Iterator<CallRecord> i = this.state.calls.iterator();
    while (i.hasNext()) {
      final String callId = i.next().getCallId();
      if (callId.isEmpty()) {
        continue;
      }
      if (!seen.add(this.localNumber + "\n" + callId)) {
        i.remove();
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Drops records whose ownerId is not the local number and drafts whose remoteId is not, so only
   * entries tied to the current local number survive.
   */
  private boolean removeForeignRecords()
  {
    boolean changed = false;
    Iterator<CallRecord> calls = this.state.calls.iterator();
    while (calls.hasNext()) {
      if (!this.localNumber.equals(calls.next().getOwnerId())) {
        calls.remove();
        changed = true;
      }
    }
    Iterator<CallHistoryRecord> pending = this.state.rawCalls.iterator();
    while (pending.hasNext()) {
      if (!this.localNumber.equals(pending.next().profileKey)) {
        pending.remove();
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Returns an unmodifiable copy ordered newest end time first; the sort is stable, so equal end
   * times keep their stored order.
   */
  private List<CallRecord> sortedRecords()
  {
    final List<CallRecord> out = new ArrayList(this.state.calls);
    Collections.sort(out, new Comparator<CallRecord>()
    {
      @Override
      public int compare(final CallRecord a, final CallRecord b)
      {
        return Long.compare(b.getEndTime(), a.getEndTime());
      }
    });
    return Collections.unmodifiableList(out);
  }

  private void load()
  {
    if (this.localNumber.isEmpty()) {
      this.disabled = true;
      return;
    }
    try {
      final String document = this.storage.load(this.localNumber);
      if ((document != null) && (!document.trim().isEmpty())) {
        this.state = HistoryDocumentCodec.parse(document);
        // An unsupported document disables the store and skips cleanup and persist, so nothing is
        // written over it.
        if (this.state.unsupported) {
          this.disabled = true;
          return;
        }
      }
    } catch (final IOException | RuntimeException error) {
      // On a read or parse failure the store starts empty and is disabled, so nothing is written
      // over the stored document.
      this.state = new CallHistoryDocument();
      this.disabled = true;
      return;
    }
    boolean changed = false;
    changed |= removeForeignRecords();
    changed |= refreshRecords();
    changed |= prune();
    changed |= removeDuplicates();
    if (!this.state.rawCalls.isEmpty()) {
      final long now = this.clock.currentTime();
      // Any draft still present at load is finalized as a record ending now, with reason
      // authoritative_state_lost when complete and restart otherwise; the loop runs over a copy
      // before the list is cleared.
      for (final CallHistoryRecord r : new ArrayList<>(this.state.rawCalls)) {
        this.state.calls.add(HistoryRules.buildRecord(r, r.reachedActive ? "authoritative_state_lost" : "restart", now));
      }
      this.state.rawCalls.clear();
      changed = true;
    }
    if (changed) {
      persist();
    }
  }

  /**
   * Returns the source's trimmed number, or an empty string when it is blank or already appears as
   * a record's peerId or a draft's id; callers drop the event on an empty result.
   */
  private String resolveLocalNumber()
  {
    final String safe = CallRecord.nullToEmpty(this.localNumberSource.getLocalNumber()).trim();
    if (safe.isEmpty()) {
      return "";
    }
    for (final CallRecord r : this.state.calls) {
      if (safe.equals(r.getPeerId())) {
        return "";
      }
    }
    for (final CallHistoryRecord r : this.state.rawCalls) {
      if (safe.equals(r.recordId)) {
        return "";
      }
    }
    return safe;
  }

  private void notifyListeners()
  {
    // Listeners are copied first so one may add or remove listeners during its callback, and a
    // RuntimeException from one is swallowed so the rest are still called.
    final List<Listener> snapshot = new ArrayList(this.listeners);
    final List<CallRecord> records = sortedRecords();
    final int missed = countMissed();
    for (final Listener listener : snapshot) {
      try {
        listener.onRecordsChanged(records, missed);
      } catch (final RuntimeException ignored) {
      }
    }
  }

  /**
   * Removes records ending before currentTime minus 7776000, sorts newest first, then cuts from
   * the tail until at most 500 remain; with 502 recent records the two oldest go. Returns true
   * when content or order changed.
   */
  private boolean prune()
  {
    final List<CallRecord> before = new ArrayList(this.state.calls);
    final long oldest = this.clock.currentTime() - 7776000;
    final Iterator<CallRecord> i = this.state.calls.iterator();
    while (i.hasNext()) {
      if (i.next().getEndTime() < oldest) {
        i.remove();
      }
    }
    Collections.sort(this.state.calls, new Comparator<CallRecord>()
    {
      @Override
      public int compare(final CallRecord a, final CallRecord b)
      {
        return Long.compare(b.getEndTime(), a.getEndTime());
      }
    });
    while (this.state.calls.size() > 500) {
      this.state.calls.remove(this.state.calls.size() - 1);
    }
    return !before.equals(this.state.calls);
  }

  /**
   * Records are replaced only when promoteToGroup returns a different instance; drafts are updated
   * in place, and a change is detected by comparing mode before and after.
   */
  private boolean refreshRecords()
  {
    boolean changed = false;
    for (int i = 0; i < this.state.calls.size(); i++) {
      final CallRecord current = this.state.calls.get(i);
      final CallRecord promoted = HistoryRules.promoteToGroup(current, this.houseNumber);
      if (promoted != current) {
        this.state.calls.set(i, promoted);
        changed = true;
      }
    }
    for (final CallHistoryRecord r : this.state.rawCalls) {
      final String previous = r.kind;
      HistoryRules.markGroupIfNeeded(r);
      changed |= !previous.equals(r.kind);
    }
    return changed;
  }

  private void persist()
  {
    prune();
    try {
      final String document = HistoryDocumentCodec.serialize(this.state);
      // The serialized text is parsed back before saving; if that throws, the catch below skips
      // the save, and listeners are notified either way.
      HistoryDocumentCodec.parse(document);
      this.storage.save(this.localNumber, document);
    } catch (final IOException | RuntimeException ignored) {
    }
    notifyListeners();
  }

  public synchronized void clear()
  {
    if (this.disabled || this.state.calls.isEmpty()) {
      return;
    }
    this.state.calls.clear();
    persist();
  }

  @Override
  public synchronized void onCallUpdated(final VoiceCallState call, final long now)
  {
    if ((this.disabled) || this.localNumber.isEmpty() || (call == null) || call.getCallId().isEmpty()) {
      return;
    }
    if (null != findRecord(call.getCallId())) {
      return;
    }
    CallHistoryRecord pending = findPending(call.getCallId());
    if (pending == null) {
      // A new draft is created only when resolveLocalNumber yields a number; otherwise the update
      // is dropped without saving.
      final String resolved = resolveLocalNumber();
      if (resolved.isEmpty()) {
        return;
      }
      pending = HistoryRules.buildDraft(call, this.localNumber, this.houseNumber, resolved, now);
      this.state.rawCalls.add(pending);
    } else {
      HistoryRules.applySnapshot(call, pending, now);
    }
    persist();
  }

  @Override
  public synchronized void onCallEnded(final VoiceCallState call, final String reason, final long endedAt)
  {
    if (this.disabled || call == null) {
      return;
    }
    final String callId = call.getCallId();
    if (callId.isEmpty() || null != findRecord(callId)) {
      return;
    }
    CallHistoryRecord pending = findPending(callId);
    if (pending == null) {
      // With no draft yet, onCallUpdated creates one under the same reentrant lock and saves it;
      // if resolution fails, pending stays null and no record is made.
      onCallUpdated(call, endedAt);
      pending = findPending(callId);
    } else {
      HistoryRules.applySnapshot(call, pending, endedAt);
    }
    if (pending == null) {
      return;
    }
    // The record is added before the draft is removed, then one persist saves both changes.
    this.state.calls.add(HistoryRules.buildRecord(pending, reason, endedAt));
    this.state.rawCalls.remove(pending);
    persist();
  }

  public synchronized void addListener(final Listener listener)
  {
    if ((listener != null) && (!this.listeners.contains(listener))) {
      this.listeners.add(listener);
    }
  }

  @Override
  public synchronized void onCallStatusChanged(final String callId, final String status)
  {
    if (this.disabled) {
      return;
    }
    final CallHistoryRecord pending = findPending(callId);
    if (pending == null) {
      return;
    }
    HistoryRules.setLocalDisposition(pending, status);
    persist();
  }

  @Override
  public synchronized void onOutgoingCallFailed(final String peerId, final String peerName, final long attemptedAt)
  {
    if ((this.disabled) || this.localNumber.isEmpty() || this.houseNumber.isEmpty() || CallRecord.nullToEmpty(peerId).trim().isEmpty()) {
      return;
    }
    final String resolved = resolveLocalNumber();
    if (resolved.isEmpty()) {
      return;
    }
    // The record has an empty call id, so findRecord and removeDuplicates never touch it, and with
    // status unavailable and seen set, countMissed never counts it.
    final CallRecord record = new CallRecord(
            1,
            resolved,
            "",
            this.localNumber,
            "outgoing",
            "direct",
            this.houseNumber,
            Collections.singletonList(new CallRecord.Participant(peerId.trim(), CallRecord.nullToEmpty(peerName).trim(), "unavailable")),
            1,
            attemptedAt,
            0,
            attemptedAt,
            "unavailable",
            "unavailable",
            true
    );
    this.state.calls.add(record);
    persist();
  }

  /**
   * Marks only unseen missed records whose peerId is in the list, and saves once at the end if any
   * changed.
   */
  public synchronized void markSeen(final List<String> peerIds)
  {
    if (this.disabled || peerIds == null || peerIds.isEmpty()) {
      return;
    }
    final Set<String> ids = new LinkedHashSet(peerIds);
    boolean changed = false;
    for (int i = 0; i < this.state.calls.size(); i++) {
      final CallRecord current = this.state.calls.get(i);
      if (ids.contains(current.getPeerId())
              && "missed".equals(current.getStatus()) && !current.isSeen()) {
        this.state.calls.set(i, current.withSeen(true));
        changed = true;
      }
    }
    if (changed) {
      persist();
    }
  }

  /**
   * Removes only the first record with this peerId in stored order, and returns false when none
   * matches, including for a null peerId.
   */
  public synchronized boolean removeRecord(final String peerId)
  {
    if (this.disabled) {
      return false;
    }
    final Iterator<CallRecord> i = this.state.calls.iterator();
    while (i.hasNext()) {
      if (i.next().getPeerId().equals(peerId)) {
        i.remove();
        persist();
        return true;
      }
    }
    return false;
  }

  public synchronized CallRecord getRecord(final String peerId)
  {
    final String safe = CallRecord.nullToEmpty(peerId);
    for (final CallRecord r : this.state.calls) {
      if (safe.equals(r.getPeerId())) {
        return r;
      }
    }
    return null;
  }

  public synchronized void refreshListeners()
  {
    notifyListeners();
  }

  public synchronized void removeListener(final Listener listener)
  {
    this.listeners.remove(listener);
  }

  public synchronized List<CallRecord> getRecords()
  {
    return sortedRecords();
  }

  public synchronized int countMissed()
  {
    int count = 0;
    for (final CallRecord record : this.state.calls) {
      if (("missed".equals(record.getStatus())) && !record.isSeen()) {
        count++;
      }
    }
    return count;
  }

  public interface Clock
  {
    /**
     * prune subtracts 7776000 from this value and compares the result with record end times, so
     * the two need the same unit.
     */
    long currentTime();
  }

  public interface LocalNumberSource
  {
    String getLocalNumber();
  }

  public interface Listener
  {
    void onRecordsChanged(List<CallRecord> records, int missedCount);
  }
}
