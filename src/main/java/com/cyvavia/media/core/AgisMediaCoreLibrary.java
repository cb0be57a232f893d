/*
 * Holds library-wide constants and a process-wide started flag. The constants are a default server
 * address, a default port and a sentinel port, kept as strings, plus named loggers for the media
 * packages. The started flag is the static instance field. startup and shutdown must alternate:
 * startup throws IllegalStateException when already started, shutdown throws it when not started,
 * and each logs the class name with ApiVersion.CURRENT. getInstance returns null outside a
 * startup/shutdown pair.
 */
package com.cyvavia.media.core;

import com.cyvavia.media.core.api.ApiVersion;
import com.cyvavia.media.core.dao.Dao;
import com.cyvavia.media.core.network.client.NetworkClient;
import com.cyvavia.media.core.network.server.NetworkServer;
import com.cyvavia.media.util.logging.PackageLogger;

import java.util.logging.Logger;

public class AgisMediaCoreLibrary
{
  // **************************************************************************
  //                                  Fields
  // **************************************************************************
  public static final String DEFAULT_SERVER_ADDRESS = "localhost";
  /**
   * The port is text, like the address; INVALID_SERVER_PORT holds "-1", which lies outside the TCP
   * port range 0 to 65535.
   */
  public static final String DEFAULT_SERVER_PORT = "96";
  public static final String INVALID_SERVER_PORT = "-1";
  public static final String JAR_NAME = "AgisMediaCore";
  public static final Logger MEDIA_LOGGER = Logger.getLogger("com.cyvavia.media");
  public static final Logger MEDIA_CLIENT_LOGGER = Logger.getLogger("com.cyvavia.media.client");
  public static final Logger MEDIA_CLIENT_NETWORK_LOGGER = Logger.getLogger("com.cyvavia.media.client.network");
  /**
   * PackageLogger entries take their name from the package of a referenced class, so they follow
   * that class if its package moves; the plain Logger entries use fixed name strings.
   */
  public static final PackageLogger MEDIA_CORE_LOGGER = PackageLogger.newPackageLogger(AgisMediaCoreLibrary.class.getPackage());
  public static final PackageLogger MEDIA_CORE_DAO_LOGGER = PackageLogger.newPackageLogger(Dao.class.getPackage());
  public static final Logger MEDIA_CORE_DAO_CLIENT_LOGGER = Logger.getLogger("com.cyvavia.media.core.dao.client");
  public static final Logger MEDIA_CORE_DAO_SERVER_LOGGER = Logger.getLogger("com.cyvavia.media.core.dao.server");
  public static final Logger MEDIA_CORE_NETWORK_LOGGER = Logger.getLogger("com.cyvavia.media.core.network");
  public static final PackageLogger MEDIA_CORE_NETWORK_CLIENT_LOGGER = PackageLogger.newPackageLogger(NetworkClient.class.getPackage());
  public static final Logger MEDIA_CORE_NETWORK_COMMON_LOGGER = Logger.getLogger("com.cyvavia.media.core.network.common");
  public static final PackageLogger MEDIA_CORE_NETWORK_SERVER_LOGGER = PackageLogger.newPackageLogger(NetworkServer.class.getPackage());
  public static final Logger MEDIA_SERVER_LOGGER = Logger.getLogger("com.cyvavia.media.server");
  public static final Logger MEDIA_SERVER_NETWORK_LOGGER = Logger.getLogger("com.cyvavia.media.server.network");
  /**
   * Non-null only between startup and shutdown, which makes it the started flag the verify methods
   * test.
   */
  protected static AgisMediaCoreLibrary instance = null;
  private static final Logger logger = Logger.getLogger(AgisMediaCoreLibrary.class.getName());
  
  // **************************************************************************
  //                                Constructors
  // **************************************************************************
  protected AgisMediaCoreLibrary() {}
  
  // **************************************************************************
  //                             Accessor Methods
  // **************************************************************************
  public static AgisMediaCoreLibrary getInstance()
  {
    return instance;
  }
  
  // **************************************************************************
  //                              Public Methods
  // **************************************************************************
  public static void shutdown()
  {
    // The check runs before anything is logged, so shutting down a stopped library throws without
    // writing a shutdown line.
    verifyIsStarted();    
    String message = String.format("%s version %s shutdown", new Object[] { AgisMediaCoreLibrary.class.getSimpleName(), ApiVersion.CURRENT.toString() });
    logger.info(message);
    // Clearing the instance lets a later startup succeed again.
    instance = null;
  }
  
  public static void startup()
  {
    // A second startup throws here and leaves the first instance in place.
    verifyIsNotStarted();    
    instance = new AgisMediaCoreLibrary();
    
    String message = String.format("%s version %s startup", new Object[] { AgisMediaCoreLibrary.class.getSimpleName(), ApiVersion.CURRENT.toString() });
    logger.info(message);
  }
  
  // **************************************************************************
  //                              Private Methods
  // **************************************************************************
  private static void verifyIsNotStarted()
  {
    if (instance != null) {
      throw new IllegalStateException(AgisMediaCoreLibrary.class.getSimpleName() + ".startup() has already been called");
    }
  }
  
  private static void verifyIsStarted()
  {
    if (instance == null) {
      throw new IllegalStateException(AgisMediaCoreLibrary.class.getSimpleName() + ".startup() has not been called");
    }
  }
}
