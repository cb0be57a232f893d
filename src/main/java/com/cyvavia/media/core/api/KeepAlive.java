/*
 * Immutable keep-alive settings of interval, retry and time, all ints. The public constructors set
 * only time, 30 unless given, and leave interval and retry at the -1 sentinel. Only the protected
 * constructor and getters reach interval and retry, so subclasses or same-package code must supply
 * or read them.
 */
package com.cyvavia.media.core.api;

public class KeepAlive
{
  // **************************************************************************
  //                             Fields
  // **************************************************************************
  public static final int DEFAULT_TIME = 30;
  protected static final int INVALID_INTERVAL = -1;
  protected static final int INVALID_RETRY = -1;
  protected static final int INVALID_TIME = -1;
  protected final int interval;
  protected final int retry;
  protected final int time;
  
  // **************************************************************************
  //                              Constructors
  // **************************************************************************
  public KeepAlive()
  {
    this(INVALID_INTERVAL, INVALID_RETRY, DEFAULT_TIME);
  }
  
  /**
   * time is stored as given, with no range check, so zero or negative values pass through
   * unchanged.
   */
  public KeepAlive(int time)
  {
    this(INVALID_INTERVAL, INVALID_RETRY, time);
  }
  
  protected KeepAlive(int interval, int retry, int time)
  {
    this.interval = interval;
    this.retry = retry;
    this.time = time;
  }
  
  // **************************************************************************
  //                              Accessor Methods
  // **************************************************************************
  protected int getInterval()
  {
    return this.interval;
  }
  
  protected int getRetry()
  {
    return this.retry;
  }
  
  public int getTime()
  {
    return this.time;
  }
}
