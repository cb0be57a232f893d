/*
 * Returns true unless failed; a failure retries only when retryable and attempt exceeds one.
 */
package com.lornevex.android.apps.lifering.voicecall;

public final class RetryPolicy {
  public static boolean shouldRetry(boolean failed, boolean retryable, int attempt) {
    if (!failed) return true;
    return retryable && attempt > 1;
  }
}
