/*
 * Runs one ordered attempt to take a playback slot. Readiness is checked, the slot is claimed, the
 * condition commits the outcome, and a claimed slot is handed back when the commit is refused.
 */
package com.lornevex.android.apps.lifering.voicecall;

public final class PlaybackGate {
  public interface GateCondition {
    /** Gate-order readiness immediately before the slot claim is published. */
    boolean isReady();
    /** Commit the ordered claim; returning false releases any acquired slot. */
    boolean accept(boolean slotAcquired);
  }

  public interface ActiveSlot {
    boolean claim(int slotId);
    void release(int slotId);
  }

  public static final class GateResult {
    private final boolean accepted;
    private final boolean pending;
    private GateResult(boolean accepted, boolean pending) {
      this.accepted = accepted;
      this.pending = pending;
    }
    public boolean getAccepted() { return accepted; }
    public boolean getPending() { return pending; }
  }

  public static GateResult evaluate(int slotId, GateCondition condition, ActiveSlot activeSlot) {
    // Slot id 0, a null collaborator or a condition that is not ready returns not accepted and not
    // pending, without touching the slot.
    if (slotId == 0 || condition == null || activeSlot == null || !condition.isReady()) {
      return new GateResult(false, false);
    }
    boolean acquired = activeSlot.claim(slotId);
    boolean accepted = condition.accept(acquired);
    if (acquired && !accepted) {
      activeSlot.release(slotId);
    }
    // pending reports whether the slot was acquired, independent of acceptance. A failed slot
    // claim with an accepted commit gives accepted true and pending false.
    return new GateResult(accepted, acquired);
  }
}
