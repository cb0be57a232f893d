package com.lornevex.android.apps.lifering.photoeditor;

public final class OneShotFlag
{
  private boolean set;

  private static String emptyIfNull(String value)
  {
    return value == null ? "" : value;
  }

  /**
   * Returns true if {@code forced} is set or the two values differ,
   * treating null as empty.
   */
  public static boolean isChanged(boolean forced, String previous, String current)
  {
    return forced || !emptyIfNull(previous).equals(emptyIfNull(current));
  }

  public boolean isSet()
  {
    return set;
  }

  public void reset()
  {
    set = false;
  }

  /**
   * Returns true only on the first call after construction or reset; later calls return false.
   */
  public boolean tryAcquire()
  {
    if (set) {
      return false;
    }
    else
    {
      set = true;
      return true;
    }
  }
}
