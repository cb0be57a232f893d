package com.lornevex.android.apps.lifering.photoeditor;

import java.util.List;

public final class PhotoListValidator
{
  /**
   * Element-wise predicate used by {@link #allMatch}; lambda-compatible.
   */
  public interface StringCheck
  {
    /** @return true if the element passes the check */
    boolean test(String s);
  }

  /**
   * Returns true if both lists are non-null, the first is non-empty, both are
   * equal in size, and for every index the first list's element is non-blank
   * and passes the check while the second list's element is non-null.
   *
   * @param viewURLs           values to check; may be null
   * @param returnURLs         values paired with {@code viewURLs} by index; may be null
   * @param viewValidator      predicate applied to each element of {@code viewURLs}
   * @return true only if sizes match and all checks pass
   */
  public static boolean allMatch(List<String> viewURLs,
                                 List<String> returnURLs,
                                 StringCheck viewValidator)
  {
    // Every rejection returns false instead of throwing, including a null validator.
    if (viewURLs == null || returnURLs == null
            || viewValidator == null || viewURLs.isEmpty()
            || viewURLs.size() != returnURLs.size())
      return false;

    for (int i = 0; i < viewURLs.size(); i++)
    {
      String url = viewURLs.get(i);
      // Blank and null elements are rejected before the validator runs, so viewValidator never
      // sees them.
      if (url == null || url.trim().length() == 0
              || returnURLs.get(i) == null || !viewValidator.test(url))
        return false;
    }
    return true;
  }
}
