/*
 * Holds one message for an owner: its type, a details string, the received time kept as a string,
 * and a read status. The five-argument constructor delegates to the full one with status UNREAD.
 * Every field is final, so a change of status needs a new Notification. The owner getter is named
 * ownerId(), not getOwnerId().
 */
package com.cyvavia.media.core.pojo.notification;

import com.cyvavia.media.core.message.MessageType;

public class Notification {

  /**
   * Sentinel ID for a notification that has no assigned ID yet.
   */
  public static final long INVALID_ID = -1L;

  protected final long id;
  protected final long ownerId;
  protected final MessageType messageType;
  protected final String details;
  /**
   * Stored as given; no parsing or format check is done here.
   */
  protected final String receivedTime;
  protected final NotificationStatus status;

  public Notification(
      long id,
      long ownerId,
      MessageType messageType,
      String details,
      String receivedTime) {
    // Notifications built without an explicit status start as UNREAD.
    this(id, ownerId, messageType, details, receivedTime, NotificationStatus.UNREAD);
  }

  public Notification(
      long id,
      long ownerId,
      MessageType messageType,
      String details,
      String receivedTime,
      NotificationStatus status) {
    this.id = id;
    this.ownerId = ownerId;
    this.messageType = messageType;
    this.details = details;
    this.receivedTime = receivedTime;
    this.status = status;
  }

  public String getDetails() {
    return details;
  }

  public long getId() {
    return id;
  }

  public MessageType getMessageType() {
    return messageType;
  }

  public String getReceivedTime() {
    return receivedTime;
  }

  public NotificationStatus getStatus() {
    return status;
  }

  public long ownerId() {
    return ownerId;
  }
}
