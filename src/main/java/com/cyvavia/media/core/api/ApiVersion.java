/*
 * Version subtype that names fixed API versions, with CURRENT as the one this code speaks.
 * fromString parses through Version and rewraps the result as an ApiVersion. verify compares
 * CURRENT with a peer's version and throws ApiVersionException when the comparison result is
 * NEWER_MAJOR, OLDER_MAJOR or OLDER_MINOR.
 */
package com.cyvavia.media.core.api;

import com.cyvavia.media.core.exception.ApiVersionException;
import com.cyvavia.media.util.version.Version;

public class ApiVersion
  extends Version
{
  // **************************************************************************
  //                                Fields
  // **************************************************************************
  public static final ApiVersion ZERO = new ApiVersion(0, 0, 0);
  public static final ApiVersion VERSION_1_4_0 = new ApiVersion(1, 4, 0);
  public static final ApiVersion VERSION_1_4_1 = new ApiVersion(1, 4, 1);
  public static final ApiVersion VERSION_1_5_X = new ApiVersion(1, 5, 0);
  public static final ApiVersion VERSION_2_0_X = new ApiVersion(2, 0, 0);
  public static final ApiVersion VERSION_3_0_X = new ApiVersion(3, 0, 1819);
  public static final ApiVersion CURRENT = VERSION_3_0_X;
  
  // **************************************************************************
  //                              Constructors
  // **************************************************************************
  public ApiVersion(int major, int minor, int patch)
  {
    super(major, minor, patch);
  }
  
  // **************************************************************************
  //                             Static Methods
  // **************************************************************************
  public static ApiVersion fromString(String versionString)
  {
    Version version = Version.fromString(versionString);
    // Copies major, minor and patch into a new object, so the result has the ApiVersion type.
    return new ApiVersion(version.getMajor(), version.getMinor(), version.getPatch());
  }
  
  public static void verify(ApiVersion version)
    throws ApiVersionException
  {
    String message = null;
    
    Version.CompareResult result = CURRENT.compare(version);
    // default is listed first but is taken only for results not named below, so any result other
    // than NEWER_MAJOR, OLDER_MAJOR or OLDER_MINOR leaves message null and passes.
    switch (result)
    {
    default: 
      break;
    case NEWER_MAJOR: 
      message = "Server's version is newer than client's version";
      break;
    case OLDER_MAJOR: 
    case OLDER_MINOR: 
      message = "Server's version is older than client's version";
    }
    if (message != null) {
      // The peer's version is attached to the exception along with the text.
      throw new ApiVersionException(message, version);
    }
  }
}
