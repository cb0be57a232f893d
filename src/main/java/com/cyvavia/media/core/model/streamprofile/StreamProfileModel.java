/*
 * Stream-profile model stored in an SQLite StreamProfileDatabase, offering count, create, delete
 * and find operations on stream profiles through StreamProfileDao. None of its write methods send
 * events; the notifier is built around the shared observer set and is exposed through getNotifier
 * for callers that want to send events. The DAO fields are assigned in initializeDaos on the open
 * connection, so create or open must come before any data call. upgrade1_4 renames two archive_t
 * columns when they are present.
 */
package com.cyvavia.media.core.model.streamprofile;

import com.cyvavia.media.core.dao.AboutDao;
import com.cyvavia.media.core.dao.ArchiveDao;
import com.cyvavia.media.core.dao.Dao;
import com.cyvavia.media.core.dao.StreamProfileDao;
import com.cyvavia.media.core.database.StreamProfileDatabase;
import com.cyvavia.media.core.exception.ModelAlreadyOpenException;
import com.cyvavia.media.core.exception.ModelVersionException;
import com.cyvavia.media.core.exception.ObjectAlreadyExistsException;
import com.cyvavia.media.core.exception.ObjectDoesNotExistException;
import com.cyvavia.media.core.model.Model;
import com.cyvavia.media.core.model.ModelVersion;
import com.cyvavia.media.core.pojo.streamprofile.StreamProfile;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Logger;

public class StreamProfileModel extends Model {

  private static final Logger logger = Logger.getLogger(StreamProfileModel.class.getName());

  public static final String FILE_EXTENSION = ".db";

  public static final String FILE_NAME = "Stream_Profile";

  // (1) version 1.0.0
  public static final ModelVersion VERSION_1_0_0 = new ModelVersion(1, 0, 0);

  /**
   * Holds the same numbers as VERSION_1_0_0; VERSION_CURRENT refers to it, and create and open
   * pass it to the base class.
   */
  public static final ModelVersion VERSION_1_0_X = new ModelVersion(1, 0, 0);

  public static final ModelVersion VERSION_CURRENT = VERSION_1_0_X;

  protected StreamProfileDao streamProfileDao = null;

  /**
   * Shared with the notifier; the copy-on-write set keeps iteration valid while observers change.
   */
  protected final Set<StreamProfileModelObserver> observers = new CopyOnWriteArraySet<>();

  protected final StreamProfileModelNotifier notifier;

  public StreamProfileModel(final PlatformRunner platformRunner) {
    super(new StreamProfileDatabase("sqlite"));
    this.notifier = new StreamProfileModelNotifier(platformRunner, observers);
  }

  /**
   * Produces Stream_Profile.db.
   */
  public static String createFilename() {
    return FILE_NAME + FILE_EXTENSION;
  }

  /**
   * The id is appended with no separator: 42 gives Stream_Profile42.db and -7 gives
   * Stream_Profile-7.db.
   */
  public static String createFilename(long archiveId) {
    return FILE_NAME + Long.toString(archiveId) + FILE_EXTENSION;
  }

  public boolean addObserver(final StreamProfileModelObserver modelObserver) {
    return this.observers.add(modelObserver);
  }

  @Override
  public boolean close() throws SQLException {
    return super.close();
  }

  public long countStreamProfiles() throws SQLException {
    return streamProfileDao.countStreamProfiles();
  }

  public Connection create(final File modelFile) throws IOException, SQLException {
       super.create(modelFile, VERSION_CURRENT);
    return connection;
  }

  /**
   * Returns the long the DAO produces; no event is sent to observers.
   */
  public long createStreamProfile(StreamProfile streamProfile) throws ObjectAlreadyExistsException,
    SQLException {
    return streamProfileDao.createStreamProfile(streamProfile);
  }

  public void deleteAllStreamProfiles() throws SQLException {
    streamProfileDao.deleteAllStreamProfiles();
  }

  public void deleteStreamProfile(long profileId) throws SQLException {
    streamProfileDao.deleteStreamProfile(profileId);
  }

  public List<StreamProfile> findAllStreamProfiles() throws SQLException {
    return streamProfileDao.findAllStreamProfiles();
  }

  /**
   * ObjectDoesNotExistException is declared for a stream id that has no profile.
   */
  public StreamProfile findStreamProfileByStreamId(long streamId) throws
    ObjectDoesNotExistException, SQLException{
      return streamProfileDao.findStreamProfileByStreamId(streamId);
  }

  public StreamProfileModelNotifier getNotifier() {
    return notifier;
  }

  /**
   * The base DAOs are set up first; aboutDao is then assigned a new instance on this connection,
   * replacing whatever the base call left in it, and the profile DAO is bound to the same
   * connection.
   */
  @Override
  protected void initializeDaos() throws SQLException {
    super.initializeDaos();
    aboutDao = AboutDao.newInstance(connection);
    streamProfileDao = StreamProfileDao.newInstance(connection);
  }

  public Connection open(final File modelFile) throws ModelAlreadyOpenException,
    ModelVersionException, IOException, SQLException {
    super.open(modelFile, VERSION_CURRENT);
    return connection;
  }

  public boolean removeObserver(final StreamProfileModelObserver modelObserver) {
    return this.observers.remove(modelObserver);
  }

  public void removeObservers() {
    this.observers.clear();
  }

  /**
   * Uses a throwaway ArchiveDao on this model's connection, so the model must be open. Each rename
   * is guarded by its own hasColumn check. A first run renames both columns, a second run finds
   * neither original name and changes nothing, and a table that has only one of them gets only
   * that rename.
   */
  public void upgrade1_4() throws SQLException {
    Dao archiveDao = ArchiveDao.newInstance(connection);
    if (archiveDao.upgrade_hasColumn("archive_t", "latitude")) {
      archiveDao.upgrade_renameColumn("archive_t", "latitude", "x_latiude");
    }
    if (archiveDao.upgrade_hasColumn("archive_t", "longitude")) {
      archiveDao.upgrade_renameColumn("archive_t", "longitude", "x_longitude");
    }
  }

}
