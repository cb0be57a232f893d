/*
 * Builds file names that fit a length budget: availableNameLength works out the room left under a
 * directory, sanitizedName turns a suggested name into a plain image name within that room, and
 * duplicateName adds a numeric suffix while keeping the extension.
 */
package com.lornevex.android.apps.lifering.photoeditor;

import java.io.File;

public final class FileNames
{
  public static int availableNameLength(String parentPath, int nameLimit, int defaultLimit, int suffixReserve)
  {
    if (parentPath == null || nameLimit <= 0 || defaultLimit <= 0 || suffixReserve < 0)
      throw new IllegalArgumentException("Transfer path limits are required");
    // The 1 is the path separator; e.g. a 60-character directory with limit 128 and reserve 27
    // leaves 40, so min(48, 40) returns 40.
    int available = nameLimit - parentPath.length() - 1 - suffixReserve;
    if (available < 5)
      throw new IllegalArgumentException("Transfer directory leaves no room for a photo name");
    return Math.min(defaultLimit, available);
  }

  public static String sanitizedName(String suggestedName, int nameLimit)
  {
    if (nameLimit < 5)
      throw new IllegalArgumentException("Photo filename limit is too small");
    String name = suggestedName == null ? "photo.jpg" : new File(suggestedName).getName();
    name = name.replaceAll("[^A-Za-z0-9._-]", "_");
    if (name.length() == 0 || name.equals(".") || name.equals(".."))
      name = "photo.jpg";

    String normalized = name.toLowerCase();
    // Any other extension is replaced, so notes.txt becomes notes.jpg; a leading dot is not taken
    // as an extension, so .bashrc becomes .bashrc.jpg.
    if (!normalized.endsWith(".jpg") && !normalized.endsWith(".jpeg")
            && !normalized.endsWith(".png") && !normalized.endsWith(".webp"))
    {
      int separator = name.lastIndexOf('.');
      if (separator > 0)
        name = name.substring(0, separator);
      name += ".jpg";
    }
    return insertSuffix(name, "", nameLimit);
  }

  public static String duplicateName(String caption, int suffixIndex, int nameLimit)
  {
    if (suffixIndex < 2)
      throw new IllegalArgumentException("Duplicate suffix must be at least 2");
    return insertSuffix(caption, "-" + suffixIndex, nameLimit);
  }

  private static String insertSuffix(String caption, String separator, int nameLimit)
  {
    // dot > 0 keeps a leading dot in the stem; e.g. holiday.jpeg with separator -3 and limit 10
    // leaves room for 3 stem characters, giving hol-3.jpeg.
    int dot = caption.lastIndexOf('.');
    String extension = dot > 0 ? caption.substring(dot) : "";
    String stem = dot > 0 ? caption.substring(0, dot) : caption;
    int maximum = Math.max(1, nameLimit - extension.length() - separator.length());
    if (stem.length() > maximum)
      stem = stem.substring(0, maximum);
    return stem + separator + extension;
  }
}
