/*
 * Maps an action type to the title, description and attach flag shown for it, and parses a type
 * name from text.
 */
package com.lornevex.android.apps.lifering.photoeditor;

public final class PhotoActions
{
  public static final class ActionInfo
  {
    public final String  title;
    public final String  description;
    public final boolean attachable;

    private ActionInfo(String title, String description, String icon, boolean attachable)
    {
      this.title       = title;
      this.description = description;
      this.attachable  = attachable;
    }
  }

  public enum ActionType
  {
    MARKER_ATTACH,
    MESSENGER_SEND
  }

  public static ActionInfo actionInfoFor(ActionType action)
  {
    // Every value but MESSENGER_SEND, null included, gets the attachable Attach entry.
    if (action == ActionType.MESSENGER_SEND) {
      return new ActionInfo("Send", "Send photo in message", "send", false);
    }
    return new ActionInfo("Attach", "Attach photo to marker", "paperclip", true);
  }

  /**
   * Matches enum names case-insensitively after trimming, so " messenger_send " gives
   * MESSENGER_SEND; null or unknown text falls back to MARKER_ATTACH.
   */
  public static ActionType parseActionType(String recipientType)
  {
    if (recipientType != null)
    {
      for (ActionType type : ActionType.values())
      {
        if (type.name().equalsIgnoreCase(recipientType.trim())) {
          return type;
        }
      }
    }
    return ActionType.MARKER_ATTACH;
  }
}
