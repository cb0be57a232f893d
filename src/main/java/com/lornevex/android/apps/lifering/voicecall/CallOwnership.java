/*
 * Tracks which call id owns the incoming-call sound and whether it plays in "renderer" or "native"
 * mode, and hands out generation-stamped claims for one native posting attempt at a time.
 * assignOwner starts an ownership, the mode methods switch it, claim, isClaimValid and commitClaim
 * run an attempt, and release ends it. Every public method holds the same monitor.
 */
package com.lornevex.android.apps.lifering.voicecall;

public final class CallOwnership {
  /**
   * Captures the owner and generation at claim time, so any later generation bump makes the token
   * invalid.
   */
  public static final class Claim {
    private final String owner;
    private final long generation;

    private Claim(String owner, long generation) {
      this.owner = owner;
      this.generation = generation;
    }
  }

  private String ownerId = "";
  private String mode = "none";
  private boolean released = true;
  private boolean claimed = false;
  /**
   * Set by commitClaim when the slot was acquired. While true, claim refuses until one of these
   * clears it: resetAttempt, assignOwner with a new id, a renderer result from resolveMode, or
   * forceNative switching in from another mode.
   */
  private boolean deferred = false;
  private long generation = 0L;

  /**
   * A repeated non-empty id leaves the mode untouched. A new id, for example "b" after "a", resets
   * every flag and starts in renderer mode when foreground.
   */
  public synchronized String assignOwner(String incomingId, boolean initiallyForeground) {
    String next = incomingId == null ? "" : incomingId;
    if (next.isEmpty()) return "none";
    if (!next.equals(ownerId)) {
      ownerId = next;
      mode = initiallyForeground ? "renderer" : "native";
      released = false;
      claimed = false;
      deferred = false;
      generation += 1L;
    }
    return mode;
  }

  public synchronized String forceNative(String callId) {
    if (!isActiveOwner(callId)) return "none";
    if (!"native".equals(mode)) {
      mode = "native";
      generation += 1L;
      claimed = false;
      deferred = false;
    }
    return mode;
  }

  public synchronized String forceMode(String callId, boolean renderer) {
    if (!isActiveOwner(callId)) return "none";
    if (!renderer) return forceNative(callId);
    mode = "renderer";
    generation += 1L;
    claimed = false;
    deferred = false;
    return mode;
  }

  public synchronized String resolveMode(
    String incomingId, boolean active, boolean foreground, boolean visible) {
    if (!isActiveOwner(incomingId)) return "none";
    // Renderer mode needs active, foreground and visible all true. A native result keeps deferred,
    // so a notification that is already posted is not claimed again.
    String next = active && foreground && visible ? "renderer" : "native";
    mode = next;
    generation += 1L;
    claimed = false;
    if ("renderer".equals(next)) deferred = false;
    return mode;
  }

  public synchronized void resetAttempt(String incomingId) {
    if (!isOwner(incomingId)) return;
    claimed = false;
    deferred = false;
    generation += 1L;
  }

  public synchronized boolean isNotOwner(String callId) {
    return !isActiveOwner(callId);
  }

  public synchronized String getMode(String callId) {
    return isActiveOwner(callId) ? mode : "none";
  }

  public synchronized Claim claim(String callId) {
    if (!isActiveOwner(callId) || !"native".equals(mode) || claimed || deferred) return null;
    claimed = true;
    return new Claim(ownerId, generation);
  }

  public synchronized boolean isClaimValid(Claim token) {
    return token != null && isActiveOwner(token.owner) && "native".equals(mode)
      && claimed && token.generation == generation;
  }

  public synchronized boolean commitClaim(Claim token, boolean postReturnedTrue) {
    if (!isClaimValid(token)) return false;
    // A valid token ends the attempt: claimed drops, and deferred records whether the slot was
    // acquired.
    claimed = false;
    deferred = postReturnedTrue;
    return true;
  }

  public synchronized void release(String callId) {
    if (!isOwner(callId)) return;
    released = true;
    mode = "none";
    claimed = false;
    deferred = false;
    generation += 1L;
  }

  private boolean isOwner(String callId) {
    return callId != null && !callId.isEmpty() && callId.equals(ownerId);
  }

  private boolean isActiveOwner(String callId) {
    return isOwner(callId) && !released;
  }
}
