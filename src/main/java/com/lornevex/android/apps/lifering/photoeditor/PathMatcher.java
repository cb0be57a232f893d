package com.lornevex.android.apps.lifering.photoeditor;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public final class PathMatcher
{
  /**
   * Finds which photo reference resolves to the same key as
   * {@code returnStoredPath} or {@code returnReturnAlias}.
   *
   * @param candidatePath         path or URI of the first photo
   * @param candidateAlias        secondary reference for the first photo; may be empty
   * @param srcs                  further photo paths/URIs; may be null
   * @param returnStoredPath      path or URI to look up
   * @param returnReturnAlias     alternate reference for the looked-up value; may be empty
   * @return 0 if no match, 1 if the first photo matches,
   *         k (>= 2) if {@code srcs.get(k-2)} matches
   */
  public static int indexOfDuplicate(String candidatePath,
                              String candidateAlias,
                              List<String> srcs,
                              String  returnStoredPath,
                              String  returnReturnAlias)
  {
    if (sharesKey(candidatePath, candidateAlias, returnStoredPath, returnReturnAlias))
      return 1;
    if (srcs == null)
      return 0;

    // Extra sources have no alias; an empty alias adds no key.
    for (int i = 0; i < srcs.size(); i++)
      if (sharesKey(srcs.get(i), "",
                    returnStoredPath, returnReturnAlias))
        return i + 2;

    return 0;
 }

  /**
   * Yields up to two distinct keys. If both inputs are blank the list is empty, and that side
   * never matches.
   */
  private static List<String> pathKeys(String path, String replacement)
  {
    ArrayList<String> keys = new ArrayList<>();
    addKey(keys, path);
    addKey(keys, replacement);
    return keys;
  }

  private static void addKey(List<String> keys, String path)
  {
    path = trimmed(path);
    if (path.length() == 0)
      return;
    String key = toKey(path);
    if (key.length() > 0 && !keys.contains(key))
      keys.add(key);
  }

  /**
   * A drive-letter path must be longer than two characters, so "C:" alone is not absolute.
   */
  private static boolean isAbsolutePath(String path)
  {
    return    path.startsWith("/")
           || path.startsWith("\\")
           || (path.length() > 2
               && Character.isLetter(path.charAt(0))
               && path.charAt(1) == ':');
  }

  /**
   * The two sides match if any key of one equals any key of the other.
   */
  static boolean sharesKey(String leftPath, String leftReplacement,
                                   String rightPath, String rightReplacement)
  {
    List<String> leftKeys  = pathKeys(leftPath,  leftReplacement);
    List<String> rightKeys = pathKeys(rightPath, rightReplacement);
    for (String left : leftKeys)
      for (String right : rightKeys)
        if (left.equals(right))
          return true;
    return false;
  }

  private static String trimmed(String value)
  {
    return value == null ? "" : value.trim();
  }

  /**
   * Backslashes become '/', and getCanonicalPath resolves "..". If that fails, the absolute path
   * is used. Trailing slashes are removed except for a lone "/".
   */
  private static String canonicalize(String path)
  {
    path = trimmed(path);
    String canonical = path.replace('\\', '/');
    try
    {
      canonical = new File(canonical).getCanonicalPath().replace('\\', '/');
    }
    catch (IOException e)
    {
      canonical = new File(canonical).getAbsolutePath().replace('\\', '/');
    }
    while (canonical.length() > 1 && canonical.endsWith("/"))
      canonical = canonical.substring(0, canonical.length() - 1);
    return canonical;
  }

  // Maps a file URI or path to a "path:" key, other URIs to a "uri:" key
  // with a lower-case scheme, and anything else to a "value:" key.
  private static String toKey(String path)
  {
    // "FILE:" also matches. A file URI that cannot be parsed falls back to the raw text after the
    // prefix.
    if (path.regionMatches(true, 0, "file:", 0, 5))
    {
      try
      {
        URI uri = new URI(path);
        if (uri.getPath() != null)
          return "path:" + canonicalize(uri.getPath());
        return "path:" + canonicalize(path.substring(5));
      }
      catch (Exception ignored)
      {
        return "path:" + canonicalize(path.substring(5));
      }
    }
    if (isAbsolutePath(path))
      return "path:" + canonicalize(path);

    try
    {
      URI    uri   = new URI(path).normalize();
      String scheme = uri.getScheme();
      // Text without a scheme, such as "photos/a.jpg", is compared literally.
      if (scheme == null)
        return "value:" + path;
      return "uri:" + scheme.toLowerCase() + uri.toString().substring(scheme.length());
    }
    catch (URISyntaxException ignored)
    {
      return "value:" + path;
    }
  }
}
