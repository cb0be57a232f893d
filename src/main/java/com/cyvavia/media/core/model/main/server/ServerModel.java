/*
 * Server-side model stored in an SQLite ServerDatabase, covering users, groups, streams and
 * archives. Each write method calls a DAO first and only then sends a matching event through the
 * notifier, so an exception from the DAO call means no event is sent. The notifier is built in the
 * constructor around the same observer set that addObserver and removeObserver change. The four
 * server DAO fields stay null until initializeDaos runs on an open connection, so create or open
 * must come before any data call. Reads, authenticateUser and endStreams send no event.
 */
package com.cyvavia.media.core.model.main.server;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.dao.server.ServerArchiveDao;
import com.cyvavia.media.core.dao.server.ServerGroupDao;
import com.cyvavia.media.core.dao.server.ServerStreamDao;
import com.cyvavia.media.core.dao.server.ServerUserDao;
import com.cyvavia.media.core.database.ServerDatabase;
import com.cyvavia.media.core.exception.ArchiveDoesNotExistException;
import com.cyvavia.media.core.exception.GroupAlreadyExistsException;
import com.cyvavia.media.core.exception.GroupAlreadyHasArchiveException;
import com.cyvavia.media.core.exception.GroupAlreadyHasMemberException;
import com.cyvavia.media.core.exception.GroupAlreadyHasStreamException;
import com.cyvavia.media.core.exception.GroupDoesNotExistException;
import com.cyvavia.media.core.exception.ModelAlreadyOpenException;
import com.cyvavia.media.core.exception.ModelVersionException;
import com.cyvavia.media.core.exception.StreamAlreadyHasConsumerException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.UserAlreadyExistsException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.exception.UserUsernamePasswordMismatchException;
import com.cyvavia.media.core.model.ModelUpdateType;
import com.cyvavia.media.core.model.ModelVersion;
import com.cyvavia.media.core.model.main.MainModel;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.cyvavia.media.core.pojo.user.User;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.platform.PlatformRunner;
import com.cyvavia.media.util.telemetry.Telemetry;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ServerModel extends MainModel {

  public static final String FILE_EXTENSION = ".db";

  public static final String FILE_NAME = "Server";

  public static final String GROUP_LIFERING_VIDEO = "LifeRingVideo";

  public static final String USER_ADMINISTRATOR = "Administrator";

  public static final ModelVersion VERSION_1_0_0 = new ModelVersion(1, 0, 0);

  /**
   * Holds the same numbers as VERSION_1_0_0 (1.0.0); VERSION_CURRENT refers to this instance, and
   * create and open pass it to the base class.
   */
  public static final ModelVersion VERSION_1_0_X = new ModelVersion(1, 0, 0);

  public static final ModelVersion VERSION_CURRENT = VERSION_1_0_X;

  protected ServerGroupDao serverGroupDao = null;

  protected ServerStreamDao serverStreamDao = null;

  protected ServerUserDao serverUserDao = null;

  protected ServerArchiveDao serverArchiveDao = null;

  /**
   * A copy-on-write set lets notifications iterate over a snapshot while observers are added or
   * removed on other threads; adding an equal observer twice keeps one entry.
   */
  protected final Set<ServerModelObserver> observers = new CopyOnWriteArraySet<>();

  /**
   * The constructor hands it the observers set itself rather than a copy.
   */
  protected final ServerModelNotifier notifier;

  public ServerModel(final PlatformRunner platformRunner) {
    // The base model gets a ServerDatabase built for the sqlite type.
    super(new ServerDatabase("sqlite"));
    this.notifier = new ServerModelNotifier(platformRunner, observers);
  }

  /**
   * Any exception from groupArchiveDao ends the method before the ADD event, so observers only
   * hear of links the DAO call accepted.
   */
  public void addArchiveToGroup(final long groupId, final long archiveId)
      throws ArchiveDoesNotExistException, GroupAlreadyHasArchiveException, GroupDoesNotExistException, SQLException {
    groupArchiveDao.addArchiveToGroup(groupId, archiveId);
    notifier.notifyUpdateGroupArchive(this, ModelUpdateType.ADD, groupId, archiveId);
  }

  /**
   * Same write-then-notify order: if the DAO call throws, for a duplicate consumer or an unknown
   * stream or user, no ADD event goes out.
   */
  public void addConsumerToStream(final long streamId, final long userId)
      throws StreamAlreadyHasConsumerException, StreamDoesNotExistException, UserDoesNotExistException, SQLException {
    streamConsumerDao.addConsumerToStream(streamId, userId);
    notifier.notifyUpdateStreamConsumer(this, ModelUpdateType.ADD, streamId, userId);
  }

  public void addMemberToGroup(final long groupId, final long userId)
      throws GroupAlreadyHasMemberException, GroupDoesNotExistException, UserDoesNotExistException, SQLException {
    groupMemberDao.addMemberToGroup(groupId, userId);
    notifier.notifyUpdateGroupMember(this, ModelUpdateType.ADD, groupId, userId);
  }

  /**
   * Returns false when an equal observer is already registered, because the set keeps only one.
   */
  public boolean addObserver(final ServerModelObserver modelObserver) {
    return this.observers.add(modelObserver);
  }

  public void addStreamToGroup(final long groupId, final long streamId)
      throws GroupAlreadyHasStreamException, GroupDoesNotExistException,
      StreamDoesNotExistException, SQLException {
    groupStreamDao.addStreamToGroup(groupId, streamId);
    notifier.notifyUpdateGroupStream(this, ModelUpdateType.ADD, groupId, streamId);
  }

  /**
   * Returns the long that the DAO produces for a matching username and password and sends no
   * event; loginUser is a separate call.
   */
  public long authenticateUser(String username, char[] password)
      throws UserUsernamePasswordMismatchException, SQLException {
    return serverUserDao.authenticateUser(username, password);
  }

  /**
   * The base class creates the file at VERSION_CURRENT and sets the connection field that is
   * returned here.
   */
  public Connection create(final File modelFile) throws IOException, SQLException {
    super.create(modelFile, VERSION_CURRENT);
    return connection;
  }

  /**
   * The CREATE event carries the id of the archive the DAO returned, so observers can look it up
   * when the event arrives.
   */
  public Archive createArchive(
      long userId, String archiveName, PlatformType archivePlatformType, TrackList archiveTrackList,
      long startTime, long endTime, long archiveSize
  ) throws SQLException {
    final Archive archive = serverArchiveDao
        .createArchive(userId, archiveName, archivePlatformType, archiveTrackList,
            startTime, endTime, archiveSize
        );
    notifier.notifyUpdateArchive(this, ModelUpdateType.CREATE, archive.getId());
    return archive;
  }

  public Group createGroup(long userId, String groupName)
      throws GroupAlreadyExistsException, SQLException {
    final Group group = serverGroupDao.createGroup(userId, groupName);
    notifier.notifyUpdateGroup(this, ModelUpdateType.CREATE, group.getId());
    return group;
  }

  public Stream createStream(long userId, String name, StreamStatus streamStatus,
                             TrackList streamTrackList, Telemetry streamTelemetry)
      throws SQLException {
    final Stream stream = serverStreamDao.createStream(userId, name, streamStatus, streamTrackList, streamTelemetry);
    notifier.notifyUpdateStream(this, ModelUpdateType.CREATE, stream.getId());
    return stream;
  }

  public User createUser(String username, String createdDate, String displayName,
                         char[] password, String passwordVersion)
      throws UserAlreadyExistsException, SQLException {
    final User user = serverUserDao.createUser(username, createdDate, displayName, password, passwordVersion);
    notifier.notifyUpdateUser(this, ModelUpdateType.CREATE, user.getId());
    return user;
  }

  /**
   * Delegates to the DAO and, unlike createStream, sends no event.
   */
  public void endStreams() throws SQLException {
    serverStreamDao.endStreams();
  }

  public List<Long> findConsumerIdsOfStream(final long streamId)
      throws StreamDoesNotExistException, SQLException {
    return streamConsumerDao.findConsumerIdsOfStream(streamId);
  }

  public List<Long> findGroupIdsWithStream(final long streamId) throws SQLException {
    return groupStreamDao.findGroupIdsWithStream(streamId);
  }

  public List<Long> findMemberIdsOfGroup(long groupId) throws GroupDoesNotExistException,
      SQLException {
    return groupMemberDao.findMemberIdsOfGroup(groupId);
  }

  /**
   * Delegates to misfitDao; the list of user ids is returned as the DAO builds it, with no
   * filtering or de-duplication here.
   */
  public List<Long> findMemberIdsOfGroupsWithArchive(long archiveId)
      throws ArchiveDoesNotExistException, SQLException {
    return misfitDao.findMemberIdsOfGroupsWithArchive(archiveId);
  }

  public List<Long> findMemberIdsOfGroupsWithMember(final long userId) throws UserDoesNotExistException, SQLException {
    return groupMemberDao.findMemberIdsOfGroupsWithMember(userId);
  }

  public List<Long> findMemberIdsOfGroupsWithStream(long streamId)
      throws StreamDoesNotExistException, SQLException {
    return misfitDao.findMemberIdsOfGroupsWithStream(streamId);
  }

  public ServerModelNotifier getNotifier() {
    return notifier;
  }

  /**
   * super.initializeDaos runs first so the inherited DAOs are ready; each server DAO is then bound
   * to the same connection.
   */
  @Override
  protected void initializeDaos() throws SQLException {
    super.initializeDaos();
    serverGroupDao = ServerGroupDao.newInstance(connection);
    serverStreamDao = ServerStreamDao.newInstance(connection);
    serverUserDao = ServerUserDao.newInstance(connection);
    serverArchiveDao = ServerArchiveDao.newInstance(connection);
  }

  /**
   * Looks the user up by username alone; the UPDATE event uses the id of the returned user and is
   * only sent after the DAO call succeeds.
   */
  public User loginUser(String username) throws UserDoesNotExistException, UserUsernamePasswordMismatchException, SQLException {
    final User user = serverUserDao.loginUser(username);
    notifier.notifyUpdateUser(this, ModelUpdateType.UPDATE, user.getId());
    return user;
  }

  public void logoutUser(long userId) throws UserDoesNotExistException, SQLException {
    serverUserDao.logoutUser(userId);
    notifier.notifyUpdateUser(this, ModelUpdateType.UPDATE, userId);
  }

  /**
   * One DAO call logs out every user, then a single UPDATE event is sent with -1L as the userId
   * instead of a real id.
   */
  public void logoutUsers() throws SQLException {
    serverUserDao.logoutUsers();
    notifier.notifyUpdateUser(this, ModelUpdateType.UPDATE, -1L);
  }

  /**
   * These hooks forward to the notifier with this model as the source, so events raised through
   * them reach the same observers as the public write methods.
   */
  @Override
  protected void notifyUpdateArchive(ModelUpdateType updateType, long archiveId) {
    notifier.notifyUpdateArchive(this, updateType, archiveId);
  }

  @Override
  protected void notifyUpdateGroup(ModelUpdateType updateType, long groupId) {
    notifier.notifyUpdateGroup(this, updateType, groupId);
  }

  @Override
  protected void notifyUpdateGroupArchive(ModelUpdateType updateType, long groupId, long archiveId) {
    notifier.notifyUpdateGroupArchive(this, updateType, groupId, archiveId);
  }

  @Override
  protected void notifyUpdateGroupMember(ModelUpdateType updateType, long groupId, long userId) {
    notifier.notifyUpdateGroupMember(this, updateType, groupId, userId);
  }

  @Override
  protected void notifyUpdateGroupStream(ModelUpdateType updateType, long groupId, long streamId) {
    notifier.notifyUpdateGroupStream(this, updateType, groupId, streamId);
  }

  @Override
  protected void notifyUpdateStream(ModelUpdateType updateType, long streamId) {
    notifier.notifyUpdateStream(this,updateType, streamId);
  }

  @Override
  protected void notifyUpdateStreamConsumer(ModelUpdateType updateType, long streamId, long consumerUserId) {
    notifier.notifyUpdateStreamConsumer(this, updateType, streamId, consumerUserId);
  }

  @Override
  protected void notifyUpdateUser(ModelUpdateType updateType, long userId) {
    notifier.notifyUpdateUser(this, updateType, userId);
  }

  /**
   * Any exception from super.open ends the method before the stored version is checked.
   */
  public Connection open(final File modelFile)
      throws ModelAlreadyOpenException, ModelVersionException, IOException, SQLException {

    super.open(modelFile, VERSION_CURRENT);

    // record the initial model version if none is stored yet
    ModelVersion modelVersion = aboutDao.findModelVersion();
    // A null result means no version row is stored; writing VERSION_1_0_0, which equals
    // VERSION_CURRENT in value, means the next open finds one.
    if (modelVersion == null) {
      aboutDao.createModelVersion(VERSION_1_0_0);
    }

    return connection;
  }

  public boolean removeObserver(final ServerModelObserver modelObserver) {
    return this.observers.remove(modelObserver);
  }

  /**
   * Clears the same set that was passed to the notifier.
   */
  public void removeObservers() {
    this.observers.clear();
  }

  public void upgrade1_4() {

  }

}
