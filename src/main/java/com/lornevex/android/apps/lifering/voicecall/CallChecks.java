package com.lornevex.android.apps.lifering.voicecall;

public final class CallChecks {
  // start authorization: all prerequisites must hold
  public static boolean isStartAllowed(boolean hasSession, boolean hasParticipants, boolean hasActiveCall, boolean callIdle) {
    return hasSession && hasParticipants && !hasActiveCall && !callIdle;
  }

  // numeric range: reject negative values and out-of-range upper bound
  public static boolean isRatioInRange(float ratio, float max) {
    // The ratio must lie in [0, max). A zero or negative max rejects everything.
    if (ratio < 0f) return false;
    if (max <= 0f) return false;
    return ratio < max;
  }

  // minimum delay elapsed
  public static boolean isMinDelayElapsed(long lastMs, long nowMs) {
    // A negative last time never passes, and neither does a clock that went backwards. At least
    // 150 ms is required, inclusive.
    if (lastMs < 0) return false;
    if (nowMs < lastMs) return false;
    return (nowMs - lastMs) >= 150L;
  }
}
