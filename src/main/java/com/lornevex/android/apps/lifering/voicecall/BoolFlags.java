package com.lornevex.android.apps.lifering.voicecall;

public final class BoolFlags {
  /** Direct boolean negation. */
  public static boolean negate(boolean flag) {
    return !flag;
  }

  /**
   * Returns true only when the call is idle AND count is strictly positive.
   */
  public static boolean isIdleAndPositive(boolean callActive, int count) {
    boolean callIdle = !callActive;
    // Zero and negative counts both yield false.
    boolean positiveCount = count > 0;
    return callIdle && positiveCount;
  }
}
