/*
 * Keeps the candidate participants of one session with a per-uid selection state. select toggles
 * uids, dispatchSelected moves them to pending with a deadline, and markFailedWithReason or
 * expirePending turn pending uids into failures. Every map and set is keyed by the trimmed,
 * lower-cased uid, while Candidate keeps its original id for output. Excluded uids are hidden from
 * queries and cannot be selected.
 */
package com.lornevex.android.apps.lifering.voicecall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CandidateSelector {
  public enum SelectionState { AVAILABLE, SELECTED, PENDING, FAILED, HIDDEN }

  public static final class Candidate {
    private final String id;
    private final String label;

    public Candidate(String id, String label) {
      this.id = nullToEmpty(id).trim();
      String normalizedLabel = nullToEmpty(label).trim();
      // A blank label falls back to the trimmed id, so a label of "  " with id "u1" shows "u1".
      this.label = normalizedLabel.isEmpty() ? this.id : normalizedLabel;
    }

    public String getId() { return id; }
    public String getLabel() { return label; }
  }

  private final Map<String, Candidate> candidates = new LinkedHashMap<>();
  private final Set<String> excluded = new LinkedHashSet<>();
  private final Set<String> selected = new LinkedHashSet<>();
  private final Map<String, Long> pendingDeadlines = new LinkedHashMap<>();
  private final Map<String, String> failureReasons = new LinkedHashMap<>();
  private String sessionId = "";

  public void setSessionId(String sessionId) {
    String normalized = nullToEmpty(sessionId).trim();
    // Only a changed session wipes state. Sending the same id again, even with extra spaces, keeps
    // selections and pending deadlines.
    if (this.sessionId.equals(normalized)) return;
    this.sessionId = normalized;
    candidates.clear();
    selected.clear();
    excluded.clear();
    pendingDeadlines.clear();
    failureReasons.clear();
  }

  public void setExcluded(List<VoiceCallState.Participant> participants) {
    excluded.clear();
    if (participants != null) {
      for (VoiceCallState.Participant participant : participants) {
        if (participant != null && !participant.getUid().trim().isEmpty()) {
          excluded.add(normalizeKey(participant.getUid()));
        }
      }
    }
    // Excluded uids lose their selection, failure reason and pending deadline, but stay in
    // candidates, so they show again once no longer excluded.
    selected.removeAll(excluded);
    failureReasons.keySet().removeAll(excluded);
    for (String uid : excluded) pendingDeadlines.remove(uid);
  }

  public SelectionState getState(String uid) {
    String key = normalizeKey(uid);
    // HIDDEN covers both unknown and excluded uids, so callers cannot tell the two apart.
    if (!candidates.containsKey(key) || excluded.contains(key)) return SelectionState.HIDDEN;
    if (pendingDeadlines.containsKey(key)) return SelectionState.PENDING;
    if (selected.contains(key)) return SelectionState.SELECTED;
    if (failureReasons.containsKey(key)) return SelectionState.FAILED;
    return SelectionState.AVAILABLE;
  }

  public List<Candidate> getCandidates() {
    List<Candidate> out = new ArrayList<>();
    for (Map.Entry<String, Candidate> entry : candidates.entrySet()) {
      if (!excluded.contains(entry.getKey())) out.add(entry.getValue());
    }
    return Collections.unmodifiableList(out);
  }

  public void setCandidates(List<Candidate> nextCandidates) {
    Map<String, Candidate> mutable = new LinkedHashMap<>();
    if (nextCandidates != null) {
      for (Candidate candidate : nextCandidates) {
        if (candidate == null || candidate.id.isEmpty()) continue;
        String key = normalizeKey(candidate.id);
        // The first occurrence wins when two ids differ only by case or surrounding spaces, for
        // example "Ab" followed by "ab".
        if (!mutable.containsKey(key)) mutable.put(key, candidate);
      }
    }
    // Pending uids missing from the new list keep their old Candidate, so a list refresh does not
    // drop an in-flight dispatch.
    for (String key : pendingDeadlines.keySet()) {
      if (!mutable.containsKey(key) && candidates.containsKey(key)) {
        mutable.put(key, candidates.get(key));
      }
    }
    // Failed candidates stay listed even when missing from the new list.
    for (String key : failureReasons.keySet()) {
      if (!mutable.containsKey(key) && candidates.containsKey(key)) {
        mutable.put(key, candidates.get(key));
      }
    }
    candidates.clear();
    candidates.putAll(mutable);
    // Only uids that are still listed keep selection, failure or pending state. A selected uid
    // missing from the new list is deselected.
    selected.retainAll(candidates.keySet());
    failureReasons.keySet().retainAll(candidates.keySet());
    pendingDeadlines.keySet().retainAll(candidates.keySet());
  }

  public boolean select(String uid) {
    String key = normalizeKey(uid);
    if (!candidates.containsKey(key) || excluded.contains(key)
      || pendingDeadlines.containsKey(key)) {
      return false;
    }
    failureReasons.remove(key);
    // Acts as a toggle: selecting the same uid a second time deselects it and still returns true.
    // Pending uids are refused.
    if (!selected.add(key)) selected.remove(key);
    return true;
  }

  public List<String> dispatchSelected(long nowMs) {
    if (selected.isEmpty()) return Collections.emptyList();
    List<String> ids = new ArrayList<>();
    for (String key : new ArrayList<>(selected)) {
      Candidate candidate = candidates.get(key);
      if (candidate == null || excluded.contains(key)) continue;
      ids.add(candidate.id);
      // Each dispatched uid gets a deadline 10 000 ms after nowMs, so 5 000 becomes 15 000. After
      // that, expirePending marks it failed.
      pendingDeadlines.put(key, nowMs + 10_000L);
      failureReasons.remove(key);
    }
    selected.clear();
    return Collections.unmodifiableList(ids);
  }

  public int selectedCount() {
    return selected.size();
  }

  public boolean markFailed(List<String> uids) {
    return markFailedWithReason(uids, "");
  }

  public boolean markFailedWithReason(List<String> uids, String reason) {
    String normalizedReason = nullToEmpty(reason).trim();
    boolean changed = false;
    if (uids == null) return false;
    for (String rawUid : uids) {
      String key = normalizeKey(rawUid);
      // Only uids that are currently pending are failed. Unknown or already failed uids are
      // ignored, and the reason is stored trimmed, as empty when null.
      if (pendingDeadlines.remove(key) != null) {
        failureReasons.put(key, normalizedReason);
        changed = true;
      }
    }
    return changed;
  }

  public boolean hasPending() {
    return !pendingDeadlines.isEmpty();
  }

  public String getFailureReason(String uid) {
    String reason = failureReasons.get(normalizeKey(uid));
    return reason == null ? "" : reason;
  }

  public boolean expirePending(long nowMs) {
    boolean changed = false;
    for (Map.Entry<String, Long> entry :
      new ArrayList<>(pendingDeadlines.entrySet())) {
      // The deadline is inclusive: at nowMs equal to it, the uid already fails with an empty
      // reason. The loop iterates a copy because entries are removed during it.
      if (nowMs >= entry.getValue().longValue()) {
        pendingDeadlines.remove(entry.getKey());
        failureReasons.put(entry.getKey(), "");
        changed = true;
      }
    }
    return changed;
  }

  private static String normalizeKey(String value) {
    return nullToEmpty(value).trim().toLowerCase(Locale.US);
  }

  private static String nullToEmpty(String value) {
    return value == null ? "" : value;
  }
}
