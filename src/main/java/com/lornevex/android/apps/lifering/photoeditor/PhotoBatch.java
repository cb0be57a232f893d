/*
 * Holds the ordered photos being captioned together, plus the active index. Index 0 is always the
 * primary photo made by the constructor; applySelections rebuilds every later entry from a
 * picker's selections and carries captions over by source, and removePhoto can only drop those
 * later entries. Each change to the list clamps the active index to the new size. Values are
 * trimmed on entry, and blank sources are rejected.
 */
package com.lornevex.android.apps.lifering.photoeditor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PhotoBatch
      implements Serializable
{
  public static final class Photo implements Serializable
  {
    public final String  source;
    public final String  fileName;
    public final String  path;
    public final String  caption;
    public final boolean primary;

    /**
     * Source must be non-blank and is the identity used for matching; path and file name may be
     * empty.
     */
    private Photo(String source, String path, String fileName, boolean primary, String caption)
    {
      this.source   = requireNonBlank(source);
      this.path    = trimmedOrEmpty(path);
      this.fileName      = trimmedOrEmpty(fileName);
      this.primary = primary;
      this.caption = trimmedOrEmpty(caption);
    }

    private Photo withSource(String replacementCaption)
    {
      return new Photo(this.source, this.path, this.fileName,
                       this.primary, replacementCaption);
    }
  }

  public static final class Selection implements Serializable
  {
    public final String source;
    public final String label;

    public Selection(String semanticReference, String editableReference)
    {
      this.source = requireNonBlank(semanticReference);
      this.label  = trimmedOrEmpty(editableReference);
    }
  }

  private final ArrayList<Photo> photos;
  private       int              activeIndex;

  public PhotoBatch(String primaryPath, String primarySource, String primaryCaption)
  {
    photos = new ArrayList<>();
    String resolvedPath  = requireNonBlank(primaryPath);
    String trimmedSource = trimmedOrEmpty(primarySource);
    // With no separate source the path serves as one, e.g. /sdcard/DCIM/a.jpg gives that same
    // source and path and the file name a.jpg.
    String semanticSource = trimmedSource.length() == 0 ? resolvedPath : trimmedSource;
    photos.add(new Photo(semanticSource,
                         resolvedPath,
                         fileNameOf(resolvedPath),
                         true,
                         primaryCaption));
  }

  public void applySelections(List<Selection> selections)
  {
    if (selections == null)
      throw new IllegalArgumentException("Selections are required");

    // Captions of the current non-primary photos, keyed by source, so re-selecting a photo keeps
    // its caption while photos left out lose theirs.
    Map<String, Photo> previous = new LinkedHashMap<>();
    for (int i = 1; i < photos.size(); i++)
      previous.put(photos.get(i).source, photos.get(i));

    ArrayList<Photo> next = new ArrayList<>();
    next.add(photos.get(0));
    for (Selection selection : selections)
    {
      // Null and repeated selections are skipped, as is one whose source equals the primary's,
      // since next already holds it.
      if (selection == null || containsSource(next, selection.source))
        continue;
      // Keep the caption of a photo that was already selected before
      Photo existing = previous.get(selection.source);
      Photo photo    = new Photo(selection.source,
                                 "",
                                 selection.label,
                                 false,
                                 existing == null ? "" : existing.caption);
      next.add(photo);
    }

    photos.clear();
    photos.addAll(next);
    // E.g. five photos with index 4 active, re-selected down to two: the index becomes 1.
    activeIndex = Math.min(activeIndex, photos.size() - 1);
  }

  public int getActiveIndex()
  {
    return activeIndex;
  }

  public int getCount()
  {
    return photos.size();
  }

  public Photo getPhoto(int index)
  {
    return photos.get(index);
  }

  public boolean removePhoto(String source)
  {
    int index = indexOfSource(trimmedOrEmpty(source));
    // Index 0 (the primary) and an unknown source both return false and change nothing.
    if (index <= 0) {
      return false;
    } else {
      photos.remove(index);
      // Entries after the removed one shift down, so the active index follows its photo; e.g.
      // active 3, removing 1 gives 2. If the active photo itself was removed, the index stays and
      // then points at the next photo, or is clamped to the last.
      if (activeIndex > index)
        activeIndex--;
      activeIndex = Math.min(activeIndex, photos.size() - 1);
      return true;
    }
  }

  public void setActiveIndex(int index)
  {
    if (index >= 0 && index < photos.size()) {
      activeIndex = index;
    } else {
      throw new IllegalArgumentException("Active photo index is out of range");
    }
  }

  public void setPhotoSource(int index, String caption)
  {
    // Replaces only the caption; source, path, file name and primary flag are copied over. An
    // out-of-range index throws from ArrayList.
    photos.set(index, photos.get(index).withSource(caption));
  }

  private static boolean containsSource(List<Photo> batch, String source)
  {
    for (Photo candidate : batch)
    {
      if (candidate.source.equals(source)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Cuts after whichever of / or \ comes last, so C:\x\b.png gives b.png; a name with neither is
   * returned whole.
   */
  private static String fileNameOf(String name)
  {
    int slash     = name.lastIndexOf('/');
    int backslash = name.lastIndexOf('\\');
    int separator = slash;
    if (backslash > separator)
      separator = backslash;
    if (separator >= 0) {
      name = name.substring(separator + 1);
    }
    return name;
  }

  private int indexOfSource(String source)
  {
    for (int i = 0; i < photos.size(); i++)
    {
      if (photos.get(i).source.equals(source)) {
        return i;
      }
    }
    return -1;
  }

  private static String requireNonBlank(String value)
  {
    String trimmed = trimmedOrEmpty(value);
    if (trimmed.length() == 0) {
      throw new IllegalArgumentException("Photo source cannot be blank");
    }
    return trimmed;
  }

  private static String trimmedOrEmpty(String value)
  {
    return value == null ? "" : value.trim();
  }
}
