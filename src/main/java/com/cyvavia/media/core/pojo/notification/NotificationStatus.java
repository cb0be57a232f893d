package com.cyvavia.media.core.pojo.notification;

/**
 * Read state of a notification. fromOrdinal maps 0 to UNREAD and 1 to READ, so the order of the
 * constants matters.
 */
public enum NotificationStatus {
  UNREAD,
  READ;

  /**
   * Any value outside 0..1 throws ArrayIndexOutOfBoundsException.
   */
  public static NotificationStatus fromOrdinal(int ordinal) {
    return NotificationStatus.values()[ordinal];
  }
}
