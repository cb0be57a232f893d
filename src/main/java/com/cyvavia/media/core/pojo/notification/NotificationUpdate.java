/*
 * Empty class with no fields or methods.
 */
package com.cyvavia.media.core.pojo.notification;

public class NotificationUpdate {
}
