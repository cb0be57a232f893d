/*
 * Collects optional folder overrides through chained setters and turns them into an
 * ApplicationPath. In build, any folder still null is derived. The application folder is resolved
 * first, from the default base plus the name, and each subfolder is then placed under that
 * resolved folder. Because of this order, overriding only the application folder moves every
 * default subfolder along with it.
 */
package com.cyvavia.media.core.api;

import java.io.File;

public class ApplicationPathBuilder
{
  // **************************************************************************
  //                              Fields
  // **************************************************************************
  protected File applicationFolder = null;
  protected File archiveFolder = null;
  protected File licenseFolder = null;
  protected File logFolder = null;
  protected File modelFolder = null;
  protected File snapshotFolder = null;
  protected File streamProfileFolder = null;
  protected final String applicationName;
  
  // **************************************************************************
  //                             Constructors
  // **************************************************************************
  public ApplicationPathBuilder(String applicationName)
  {
    this.applicationName = applicationName;
  }
  
  // **************************************************************************
  //                             Public Methods
  // **************************************************************************
  public ApplicationPath build()
  {
    // Example: after only setApplicationFolder(/data/app), Log becomes /data/app/Log, while a
    // folder passed to setLogFolder is kept as given.
    if (this.applicationFolder == null)
    {
      File file = ApplicationPath.getDefaultAgisMediaFolder();
      // Derived defaults are written back into the fields, so a later build reuses them, and
      // changing the application folder after a build no longer moves subfolders filled in by that
      // build.
      this.applicationFolder = new File(file, this.applicationName);
    }
    if (this.archiveFolder == null) {
      this.archiveFolder = new File(this.applicationFolder, "Archive");
    }
    if (this.licenseFolder == null) {
      this.licenseFolder = new File(this.applicationFolder, "License");
    }
    if (this.logFolder == null) {
      this.logFolder = new File(this.applicationFolder, "Log");
    }
    if (this.modelFolder == null) {
      this.modelFolder = new File(this.applicationFolder, "Model");
    }
    if (this.snapshotFolder == null) {
      this.snapshotFolder = new File(this.applicationFolder, "Snapshot");
    }
    if (this.streamProfileFolder == null) {
      this.streamProfileFolder = new File(this.applicationFolder, "StreamProfile");
    }
    return new ApplicationPath(this.applicationName, this.applicationFolder, this.archiveFolder, this.licenseFolder, this.logFolder, this.modelFolder, this.snapshotFolder, this.streamProfileFolder);
  }
  
  /**
   * Each setter returns this for chaining; passing null means the folder is derived again at the
   * next build.
   */
  public ApplicationPathBuilder setApplicationFolder(File applicationFolder)
  {
    this.applicationFolder = applicationFolder;
    return this;
  }
  
  public ApplicationPathBuilder setArchiveFolder(File archiveFolder)
  {
    this.archiveFolder = archiveFolder;
    return this;
  }
  
  public ApplicationPathBuilder setLicenseFolder(File licenseFolder)
  {
    this.licenseFolder = licenseFolder;
    return this;
  }
  
  public ApplicationPathBuilder setLogFolder(File logFolder)
  {
    this.logFolder = logFolder;
    return this;
  }
  
  public ApplicationPathBuilder setModelFolder(File modelFolder)
  {
    this.modelFolder = modelFolder;
    return this;
  }
  
  public ApplicationPathBuilder setSnapshotFolder(File snapshotFolder)
  {
    this.snapshotFolder = snapshotFolder;
    return this;
  }
  
  public ApplicationPathBuilder setStreamProfileFolder(File streamProfileFolder)
  {
    this.streamProfileFolder = streamProfileFolder;
    return this;
  }
}
