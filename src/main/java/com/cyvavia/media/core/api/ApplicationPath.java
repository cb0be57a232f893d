/*
 * Maps an application name onto a tree of folders: an application folder under a base folder, with
 * Archive, License, Log, Model, Snapshot and StreamProfile subfolders. By default the base is
 * AGIS_Media inside the user's home folder. On Windows, when LOCALAPPDATA names an existing
 * folder, the base is AGIS_Media inside that folder instead. All paths are fixed when the object
 * is built; the create methods make a folder on disk only when called, and they cover five of the
 * six subfolders.
 */
package com.cyvavia.media.core.api;

import java.io.File;

public class ApplicationPath
{
  // **************************************************************************
  //                                Fields
  // **************************************************************************
  public static final String AGIS_MEDIA_FOLDER_NAME = "AGIS_Media";
  public static final String ARCHIVE = "Archive";
  public static final String LICENSE = "License";
  public static final String LOG = "Log";
  public static final String MODEL = "Model";
  public static final String SNAPSHOT = "Snapshot";
  public static final String STREAM_PROFILE = "StreamProfile";
  protected final String applicationName;
  protected final File applicationFolder;
  protected final File archiveFolder;
  protected final File licenseFolder;
  protected final File logFolder;
  protected final File modelFolder;
  protected final File snapshotFolder;
  protected final File streamProfileFolder;
  
  // **************************************************************************
  //                              Constructors
  // **************************************************************************
  public ApplicationPath(File agisMediaFolder, String applicationName)
  {
    this.applicationName = applicationName;
    this.applicationFolder = new File(agisMediaFolder, applicationName);
    this.archiveFolder = new File(this.applicationFolder, "Archive");
    this.licenseFolder = new File(this.applicationFolder, "License");
    this.logFolder = new File(this.applicationFolder, "Log");
    this.modelFolder = new File(this.applicationFolder, "Model");
    this.snapshotFolder = new File(this.applicationFolder, "Snapshot");
    this.streamProfileFolder = new File(this.applicationFolder, "StreamProfile");
  }
  
  /**
   * Same derivation, using getDefaultAgisMediaFolder as the base.
   */
  public ApplicationPath(String applicationName)
  {
    this(getDefaultAgisMediaFolder(), applicationName);
  }
  
  /**
   * Takes each folder as given with no derivation, so folders need not sit under the application
   * folder; ApplicationPathBuilder builds through this constructor.
   */
  public ApplicationPath(String applicationName, File applicationFolder, File archiveFolder, File licenseFolder, File logFolder, File modelFolder, File snapshotFolder, File streamProfileFolder)
  {
    this.applicationName = applicationName;
    this.applicationFolder = applicationFolder;
    this.archiveFolder = archiveFolder;
    this.licenseFolder = licenseFolder;
    this.logFolder = logFolder;
    this.modelFolder = modelFolder;
    this.snapshotFolder = snapshotFolder;
    this.streamProfileFolder = streamProfileFolder;
  }
  
  // **************************************************************************
  //                             Static Methods
  // **************************************************************************
  public static File getDefaultAgisMediaFolder()
  {
    // user.home is the fallback base; the Windows test is a case-sensitive substring match on
    // os.name.
    File agisMediaFolder = new File(System.getProperty("user.home"));
    String osName = System.getProperty("os.name");
    if (osName.contains("Windows"))
    {
      File localAppDataFolder = getWindowsLocalAppDataFolder();
      if (localAppDataFolder != null) {
        agisMediaFolder = localAppDataFolder;
      }
    }
    agisMediaFolder = new File(agisMediaFolder, "AGIS_Media");
    return agisMediaFolder;
  }
  
  public static File getWindowsLocalAppDataFolder()
  {
    File folder = null;
    
    // Returns null when the variable is unset or its path does not exist, which makes the caller
    // keep the home folder.
    String localAppDataPath = System.getenv("LOCALAPPDATA");
    if (localAppDataPath != null)
    {
      File localApplicationFolder = new File(localAppDataPath);
      if (localApplicationFolder.exists()) {
        folder = localApplicationFolder;
      }
    }
    return folder;
  }
  
  // **************************************************************************
  //                              Public Methods
  // **************************************************************************
  public File createApplicationFolder()
  {
    // mkdirs also creates missing parents such as the base folder; an existing folder is left as
    // it is, so repeated calls only return the path.
    File folder = getApplicationFolder();
    if (!folder.exists()) {
      folder.mkdirs();
    }
    return folder;
  }
  
  public File createArchiveFolder()
  {
    File folder = getArchiveFolder();
    if (!folder.exists()) {
      folder.mkdirs();
    }
    return folder;
  }
  
  public File createLicenseFolder()
  {
    File folder = getLicenseFolder();
    if (!folder.exists()) {
      folder.mkdirs();
    }
    return folder;
  }
  
  public File createLogFolder()
  {
    File folder = getLogFolder();
    if (!folder.exists()) {
      folder.mkdirs();
    }
    return folder;
  }
  
  public File createModelFolder()
  {
    File folder = getModelFolder();
    if (!folder.exists()) {
      folder.mkdirs();
    }
    return folder;
  }
  
  public File createSnapshotFolder()
  {
    File folder = getSnapshotFolder();
    if (!folder.exists()) {
      folder.mkdirs();
    }
    return folder;
  }
  
  // **************************************************************************
  //                             Accessor Methods
  // **************************************************************************
  public File getApplicationFolder()
  {
    return this.applicationFolder;
  }
  
  public String getApplicationName()
  {
    return this.applicationName;
  }
  
  public File getArchiveFolder()
  {
    return this.archiveFolder;
  }
  
  public File getLicenseFolder()
  {
    return this.licenseFolder;
  }
  
  public File getLogFolder()
  {
    return this.logFolder;
  }
  
  public File getModelFolder()
  {
    return this.modelFolder;
  }
  
  public File getSnapshotFolder()
  {
    return this.snapshotFolder;
  }
  
  public File getStreamProfileFolder()
  {
    return this.streamProfileFolder;
  }
}
