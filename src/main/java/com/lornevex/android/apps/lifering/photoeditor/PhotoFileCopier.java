package com.lornevex.android.apps.lifering.photoeditor;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PhotoFileCopier
{
  // Room kept free in the path for a duplicate suffix
  private static final int SUFFIX_RESERVE = 8 + String.valueOf(Long.MAX_VALUE).length();

  /**
   * Copies the photo opened from {@code source} to a new file in
   * {@code destinationDir}, sanitizing the name first.
   *
   * <p>The original filename is kept where possible (the directory part is
   * dropped, unsupported characters become underscores, and names without a
   * .jpg, .jpeg, .png or .webp extension get .jpg). If a file with the same
   * name already exists in the destination, a numeric suffix is appended to
   * avoid collision. The destination path length is checked before any bytes
   * are written, and a partly written file is deleted on failure.</p>
   *
   * <p>The destination directory is created if it does not exist.</p>
   *
   * @param resolver       ContentResolver to open the photo URI
   * @param source         a readable photo {@link Uri}
   * @param destinationDir directory to copy the file into; must not be null
   * @param suggestedName  original filename hint; may be null (default: photo.jpg)
   * @return the copied File on success
   * @throws IOException if opening the source stream fails, the destination
   *                     cannot be created, writing fails, or the path is too long
   */
  public static File materialize(ContentResolver resolver, Uri source, File destinationDir, String suggestedName) throws IOException
  {
    // Declared outside the try so the catch can delete a partly written file.
    File destination = null;
    try
    {
      if (resolver == null || source == null || destinationDir == null)
        throw new IOException("Photo source and destination are required");

      if (!destinationDir.isDirectory() && !destinationDir.mkdirs())
        throw new IOException("Unable to create photo destination");

      int nameLimit;
      try
      {
        // With limit 128 and a reserve of 27 (8 plus the 19 digits of Long.MAX_VALUE), a
        // 40-character directory leaves 128-40-1-27 = 60, capped to 48. A 96-character directory
        // leaves 4 and fails here.
        nameLimit = FileNames.availableNameLength(destinationDir.getAbsolutePath(),
                                       128,
                                       48,
                                       SUFFIX_RESERVE);
      }
      catch (IllegalArgumentException e)
      {
        throw new IOException("Photo destination path is too long", e);
      }

      String primaryCaption =
              FileNames.sanitizedName(suggestedName, nameLimit);
      destination = uniqueFile(destinationDir, primaryCaption, nameLimit);

      InputStream inputStream = resolver.openInputStream(source);
      if (inputStream == null)
        throw new IOException("Photo stream is unavailable");

      // Both streams are closed even if reading or writing throws.
      try (InputStream input = inputStream;
           FileOutputStream output = new FileOutputStream(destination))
      {
        byte[] buffer = new byte[32_768];
        int    read;
        while ((read = input.read(buffer)) != -1)
          output.write(buffer, 0, read);
        output.flush();
      }

      // An empty copy counts as a failure, so the catch below deletes it.
      if (!destination.isFile() || !destination.canRead() || destination.length() == 0)
        throw new IOException("Materialized photo is unreadable");
      return destination;
    }
    catch (Exception e)
    {
      // If deletion fails, the file is removed at exit instead. IOExceptions are rethrown
      // unchanged, and anything else is wrapped.
      if (destination != null && destination.exists()
              && !destination.delete())
        destination.deleteOnExit();
      if (e instanceof IOException)
        throw (IOException) e;
      throw new IOException("Unable to materialize photo", e);
    }
  }

  /**
   * Returns the marker attachment directory, creating it if needed.
   */
  public static File getAttachmentDir(Context context) throws IOException
  {
    // Lives under the app's internal files directory.
    File dir = new File(context.getFilesDir(), "photo-xfer");
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new IOException("Unable to create marker attachment directory");
    return dir;
  }

  /**
   * Tries the plain name first, then "-2", "-3" and so on: photo.jpg, photo-2.jpg, photo-3.jpg.
   */
  private static File uniqueFile(File directory, String caption, int nameLimit)
  {
    File candidate = new File(directory, caption);
    int  suffix    = 2;
    while (candidate.exists())
      candidate = new File(directory, FileNames.duplicateName(caption, suffix++, nameLimit));
    return candidate;
  }
}
