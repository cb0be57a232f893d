/*
 * Keeps a per-user client database and tells registered observers about every change made through
 * it. Each write goes to a DAO bound to the current connection, then to the shared notifier, which
 * calls every observer in the set this model owns. create or open must run first: they set up the
 * connection and cache the owning user id, which every generated notification is filed under, and
 * close resets that id. Bulk loads go through paired add/execute/clear batch methods, where
 * execute sends one BATCH_CREATE event with -1 in place of ids instead of one event per item.
 */
package com.cyvavia.media.core.model.main.client;

import com.cyvavia.media.core.dao.client.ClientArchiveDao;
import com.cyvavia.media.core.dao.client.ClientGroupDao;
import com.cyvavia.media.core.dao.client.ClientNotificationDao;
import com.cyvavia.media.core.dao.client.ClientStreamDao;
import com.cyvavia.media.core.dao.client.ClientUserDao;
import com.cyvavia.media.core.database.ClientDatabase;
import com.cyvavia.media.core.exception.ArchiveAlreadyExistsException;
import com.cyvavia.media.core.exception.ArchiveDoesNotExistException;
import com.cyvavia.media.core.exception.GroupAlreadyExistsException;
import com.cyvavia.media.core.exception.GroupAlreadyHasArchiveException;
import com.cyvavia.media.core.exception.GroupAlreadyHasMemberException;
import com.cyvavia.media.core.exception.GroupAlreadyHasStreamException;
import com.cyvavia.media.core.exception.GroupDoesNotExistException;
import com.cyvavia.media.core.exception.ModelAlreadyOpenException;
import com.cyvavia.media.core.exception.ModelVersionException;
import com.cyvavia.media.core.exception.NotificationDoesNotExistException;
import com.cyvavia.media.core.exception.StreamAlreadyExistsException;
import com.cyvavia.media.core.exception.StreamAlreadyHasConsumerException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.UserAlreadyExistsException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.model.ModelUpdateType;
import com.cyvavia.media.core.model.ModelVersion;
import com.cyvavia.media.core.model.main.MainModel;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.group.GroupUpdate;
import com.cyvavia.media.core.pojo.notification.Notification;
import com.cyvavia.media.core.pojo.notification.NotificationStatus;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamUpdate;
import com.cyvavia.media.core.pojo.user.User;
import com.cyvavia.media.core.pojo.user.UserUpdate;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Extends MainModel, so groupArchiveDao, streamConsumerDao, groupMemberDao, groupStreamDao,
 * userDao, groupDao, aboutDao and connection come from the base class; the client DAOs declared
 * below are built only in initializeDaos.
 */
public class ClientModel extends MainModel {

    public static final String FILE_EXTENSION = ".db";
    public static final String FILE_NAME = "Client_";
    /**
     * Key under which the owning user id is written to and read from the about table through
     * aboutDao.
     */
    protected static final String USER_ID_KEY = "UserId";
    public static final ModelVersion VERSION_1_0_0 = new ModelVersion(1, 0, 0);
    public static final ModelVersion VERSION_1_0_X = new ModelVersion(1, 0, 0);
    public static final ModelVersion VERSION_CURRENT = VERSION_1_0_X;

    /**
     * Builds the file name from the user id, so each user gets a distinct file; userId 42 gives
     * "Client_42.db" and -5 gives "Client_-5.db".
     */
    public static String createFilename(final long userId) {
        return FILE_NAME + Long.toString(userId) + FILE_EXTENSION;
    }

    /**
     * Stays null until initializeDaos runs, so calling any method that uses a client DAO before
     * create or open ends in a NullPointerException.
     */
    protected ClientArchiveDao clientArchiveDao = null;
    protected ClientUserDao clientUserDao = null;
    protected ClientStreamDao clientStreamDao = null;
    protected ClientGroupDao clientGroupDao = null;
    protected ClientNotificationDao clientNotificationDao = null;
    /**
     * Shared with the notifier by reference, so observers added or removed here are seen on the
     * next notification. Iteration works on a snapshot, so an observer may change the set from
     * inside a callback, and adding the same observer twice has no effect.
     */
    protected final Set<ClientModelObserver> observers = new CopyOnWriteArraySet<ClientModelObserver>();
    protected final ClientModelNotifier notifier;
    /**
     * Owner of every notification this model creates; it holds INVALID_ID until create or open
     * sets it and again after close.
     */
    protected long cachedUserId = User.INVALID_ID;

    public ClientModel(final PlatformRunner platformRunner) {
        super(new ClientDatabase("sqlite"));
        // The notifier gets the same live set rather than a copy, which is why addObserver and
        // removeObserver need no further wiring.
        this.notifier = new ClientModelNotifier(platformRunner, observers);
    }

    /**
     * Hands one group-archive link to the DAO's batch. Nothing is stored and no event is sent
     * until executeAddArchiveToGroupBatch runs, and clearAddArchiveToGroupBatch discards what has
     * been added.
     */
    public void addAddArchiveToGroupBatch(final long groupId,
            final Archive archive) throws SQLException {
        groupArchiveDao.addAddArchiveToGroupBatch(groupId, archive);
    }

    /**
     * Batch form of linking a consumer to a stream; it takes the ids only and does not create the
     * user first, unlike addConsumerToStream.
     */
    public void addAddConsumerToStreamBatch(final long streamId,
            final long consumerId) throws SQLException {
        streamConsumerDao.addAddConsumerToStreamBatch(streamId, consumerId);
    }

    public void addAddMemberToGroupBatch(final long groupId, final long memberId)
            throws SQLException {
        groupMemberDao.addAddMemberToGroupBatch(groupId, memberId);
    }

    public void addAddStreamToGroupBatch(final long groupId,
            final long streamId) throws SQLException {
        groupStreamDao.addAddStreamToGroupBatch(groupId, streamId);
    }

    /**
     * Stores the archive if it is new and then links it to the group. A CREATE event fires only
     * when the create call returns; an existing archive skips straight to the link. If linking
     * throws, no ADD event is sent, but an archive created in the first step stays stored and its
     * CREATE event has already gone out.
     */
    public void addArchiveToGroup(final long groupId, final Archive archive)
            throws ArchiveDoesNotExistException,
            GroupAlreadyHasArchiveException, GroupDoesNotExistException,
            SQLException {
        try {
            clientArchiveDao.createArchive(archive);
            notifier.notifyUpdateArchive(this, ModelUpdateType.CREATE, archive.getId());
        } catch (final ArchiveAlreadyExistsException e) {
            // already stored; it is still linked to the group below
        }
        groupArchiveDao.addArchiveToGroup(groupId, archive.getId());
        notifier.notifyUpdateGroupArchive(this, ModelUpdateType.ADD, groupId, archive.getId());
    }

    /**
     * Same create-then-link order as addArchiveToGroup: the user is stored and announced only when
     * absent, then linked as a consumer, and the ADD event carries both ids.
     */
    public void addConsumerToStream(final long streamId, final User consumer)
            throws StreamAlreadyHasConsumerException, StreamDoesNotExistException,
            UserDoesNotExistException, SQLException {
        try {
            clientUserDao.createUser(consumer);
            notifier.notifyUpdateUser(this, ModelUpdateType.CREATE, consumer.getId());
        } catch (final UserAlreadyExistsException e) {
            // already stored; it is still linked to the stream below
        }
        streamConsumerDao.addConsumerToStream(streamId, consumer.getId());
        notifier.notifyUpdateStreamConsumer(this, ModelUpdateType.ADD, streamId, consumer.getId());
    }

    public void addCreateArchiveBatch(final Archive archive)
            throws SQLException {
        clientArchiveDao.addCreateArchiveBatch(archive);
    }

    public void addCreateGroupBatch(final Group group) throws SQLException {
        clientGroupDao.addCreateGroupBatch(group);
    }

    /**
     * Queues a notification for an explicit owner id, unlike createNotification, which is always
     * called with the cached user id.
     */
    public void addCreateNotificationBatch(final long userId,
            final MessageType type, final String title,
            final String description, final NotificationStatus status)
            throws SQLException {
        clientNotificationDao.addCreateNotificationBatch(userId, type, title,
                description, status);
    }

    public void addCreateStreamBatch(final Stream stream) throws SQLException {
        clientStreamDao.addCreateStreamBatch(stream);
    }

    public void addCreateUserBatch(final User user) throws SQLException {
        clientUserDao.addCreateUserBatch(user);
    }

    /**
     * Stores the member if absent, announcing it with a user CREATE event, then links it to the
     * group and sends an ADD event for the group and member pair.
     */
    public void addMemberToGroup(final long groupId, final User member)
            throws GroupAlreadyHasMemberException, GroupDoesNotExistException,
            UserDoesNotExistException, SQLException {
        try {
            clientUserDao.createUser(member);
            notifier.notifyUpdateUser(this, ModelUpdateType.CREATE, member.getId());
        } catch (final UserAlreadyExistsException e) {
            // already stored; it is still linked to the group below
        }
        groupMemberDao.addMemberToGroup(groupId, member.getId());
        notifier.notifyUpdateGroupMember(this, ModelUpdateType.ADD, groupId, member.getId());
    }

    /**
     * Returns false if the observer was already registered, since the set keeps no duplicates.
     */
    public boolean addObserver(final ClientModelObserver observer) {
        return observers.add(observer);
    }

    /**
     * The stream id is read after the create attempt, so the link and the ADD event use the id the
     * Stream object holds at that point.
     */
    public void addStreamToGroup(final long groupId, final Stream stream)
            throws GroupAlreadyHasStreamException, GroupDoesNotExistException,
            StreamDoesNotExistException, SQLException {
        try {
            clientStreamDao.createStream(stream);
            notifier.notifyUpdateStream(this, ModelUpdateType.CREATE, stream.getId());
        } catch (final StreamAlreadyExistsException e) {
            // already stored; it is still linked to the group below
        }
        final long streamId = stream.getId();
        groupStreamDao.addStreamToGroup(groupId, streamId);
        notifier.notifyUpdateGroupStream(this, ModelUpdateType.ADD, groupId, streamId);
    }

    public void clearAddArchiveToGroupBatch() throws SQLException {
        groupArchiveDao.clearAddArchiveToGroupBatch();
    }

    public void clearAddConsumerToStreamBatch() throws SQLException {
        streamConsumerDao.clearAddConsumerToStreamBatch();
    }

    public void clearAddMemberToGroupBatch() throws SQLException {
        groupMemberDao.clearAddMemberToGroupBatch();
    }

    public void clearAddStreamToGroupBatch() throws SQLException {
        groupStreamDao.clearAddStreamToGroupBatch();
    }

    public void clearCreateArchiveBatch() throws SQLException {
        clientArchiveDao.clearCreateArchiveBatch();
    }

    public void clearCreateGroupBatch() throws SQLException {
        clientGroupDao.clearCreateGroupBatch();
    }

    public void clearCreateNotificationBatch() throws SQLException {
        clientNotificationDao.clearCreateNotificationBatch();
    }

    public void clearCreateStreamBatch() throws SQLException {
        clientStreamDao.clearCreateStreamBatch();
    }

    public void clearCreateUserBatch() throws SQLException {
        clientUserDao.clearCreateUserBatch();
    }

    /**
     * The base close runs first; the cached id is reset whatever that call returns, so getUserId
     * reports INVALID_ID once closed.
     */
    @Override
    public boolean close() throws SQLException {
        final boolean closed = super.close();
        cachedUserId = User.INVALID_ID;
        return closed;
    }

    /**
     * Creates the file at the current version, writes the user id under USER_ID_KEY and caches it.
     * The id is cached only after both steps succeed, so a failure leaves cachedUserId unchanged.
     */
    public Connection create(final File databaseFile, final long userId)
            throws IOException, SQLException {
        super.create(databaseFile, VERSION_CURRENT);
        createUserId(userId);
        cachedUserId = userId;
        return connection;
    }

    /**
     * Looks up both records first, so a missing stream or user throws before any notification is
     * stored. A user shown as "X" consuming a stream described as "Y" gives the title "X is
     * consuming Y".
     */
    public Notification createAddConsumerToStreamNotification(
            final long streamId, final long userId)
            throws StreamDoesNotExistException, UserDoesNotExistException,
            SQLException {
        final Stream stream = findStreamByStreamId(streamId);
        final User user = findUserByUserId(userId);
        final String title = user.getDisplayName() + " is consuming "
                + stream.getDescription();
        return createNotification(cachedUserId, MessageType.STREAM_ADD_CONSUMER_NOTIFICATION, title);
    }

    /**
     * Both lookups must succeed before anything is written; a member named "X" and group "Y" give
     * "X has joined Y".
     */
    public Notification createAddMemberToGroupNotification(final long groupId,
            final long userId) throws GroupDoesNotExistException,
            UserDoesNotExistException, SQLException {
        final Group group = findGroupByGroupId(groupId);
        final User member = findUserByUserId(userId);
        final String title = member.getDisplayName() + " has joined "
                + group.getName();
        return createNotification(cachedUserId, MessageType.GROUP_ADD_MEMBER_NOTIFICATION, title);
    }

    /**
     * The named user is the stream's producer, not a user id supplied by the caller, so a stream
     * whose producer is missing throws UserDoesNotExistException.
     */
    public Notification createAddStreamToGroupNotification(final long groupId,
            final long streamId) throws GroupDoesNotExistException,
            StreamDoesNotExistException, UserDoesNotExistException,
            SQLException {
        final Group group = findGroupByGroupId(groupId);
        final Stream stream = findStreamByStreamId(streamId);
        final User user = findUserByUserId(stream.getProducerId());
        final String title = user.getDisplayName() + " has begun streaming "
                + stream.getDescription() + " in group: " + group.getName();
        return createNotification(cachedUserId, MessageType.GROUP_ADD_STREAM_NOTIFICATION, title);
    }

    /**
     * The CREATE event fires whenever the DAO call returns, whatever boolean it gives; an existing
     * archive surfaces as ArchiveAlreadyExistsException, and then no event is sent.
     */
    public boolean createArchive(final Archive archive)
            throws ArchiveAlreadyExistsException, SQLException {
        final boolean created = clientArchiveDao.createArchive(archive);
        notifier.notifyUpdateArchive(this, ModelUpdateType.CREATE, archive.getId());
        return created;
    }

    /**
     * Reads the group before building the title, so this must be called while the group still
     * exists; afterwards it throws GroupDoesNotExistException.
     */
    public Notification createDeleteGroupNotification(final long groupId)
            throws GroupDoesNotExistException, SQLException {
        final Group group = findGroupByGroupId(groupId);
        final String title = group.getName() + " has been disbanded";
        return createNotification(cachedUserId, MessageType.GROUP_DELETE_NOTIFICATION, title);
    }

    /**
     * The producer is fetched through the base userDao directly rather than findUserByUserId; the
     * title puts the description in quotes, as in "X has stopped streaming: "Y"".
     */
    public Notification createDeleteStreamNotification(final long streamId)
            throws StreamDoesNotExistException, UserDoesNotExistException,
            SQLException {
        final Stream stream = findStreamByStreamId(streamId);
        final User user = userDao.findUserByUserId(stream.getProducerId());
        final String title = user.getDisplayName()
                + " has stopped streaming: \"" + stream.getDescription() + "\"";
        return createNotification(cachedUserId, MessageType.STREAM_DELETE_NOTIFICATION, title);
    }

    public boolean createGroup(final Group group)
            throws GroupAlreadyExistsException, SQLException {
        final boolean created = clientGroupDao.createGroup(group);
        notifier.notifyUpdateGroup(this, ModelUpdateType.CREATE, group.getId());
        return created;
    }

    /**
     * Common end point for every create...Notification method: the DAO builds and returns the
     * Notification, and its id then goes into a CREATE event, so observers hear of it only after
     * it is stored.
     */
    protected Notification createNotification(final long ownerId,
            final MessageType type, final String title) throws SQLException {
        final Notification notification = clientNotificationDao
                .createNotification(ownerId, type, title);
        notifier.notifyUpdateNotification(this, ModelUpdateType.CREATE, notification.getId());
        return notification;
    }

    /**
     * Looks up the user before the stream, so when both are missing the user error is the one
     * thrown.
     */
    public Notification createRemoveConsumerFromStreamNotification(
            final long streamId, final long userId)
            throws StreamDoesNotExistException, UserDoesNotExistException,
            SQLException {
        final User user = findUserByUserId(userId);
        final Stream stream = findStreamByStreamId(streamId);
        final String title = user.getDisplayName() + " has stopped consuming "
                + stream.getDescription();
        return createNotification(cachedUserId, MessageType.STREAM_REMOVE_CONSUMER_NOTIFICATION, title);
    }

    public Notification createRemoveMemberFromGroupNotification(
            final long groupId, final long userId)
            throws GroupDoesNotExistException, UserDoesNotExistException,
            SQLException {
        final Group group = findGroupByGroupId(groupId);
        final User member = findUserByUserId(userId);
        final String title = member.getDisplayName() + " has left "
                + group.getName();
        return createNotification(cachedUserId, MessageType.GROUP_REMOVE_MEMBER_NOTIFICATION, title);
    }

    /**
     * The title names only the stream and the group, so no user lookup happens here; "Y is no
     * longer available in G".
     */
    public Notification createRemoveStreamFromGroupNotification(
            final long groupId, final long streamId)
            throws GroupDoesNotExistException, StreamDoesNotExistException,
            SQLException {
        final Group group = findGroupByGroupId(groupId);
        final Stream stream = findStreamByStreamId(streamId);
        final String title = stream.getDescription()
                + " is no longer available in " + group.getName();
        return createNotification(cachedUserId, MessageType.GROUP_REMOVE_STREAM_NOTIFICATION, title);
    }

    public boolean createStream(final Stream stream)
            throws StreamAlreadyExistsException, SQLException {
        final boolean created = clientStreamDao.createStream(stream);
        notifier.notifyUpdateStream(this, ModelUpdateType.CREATE, stream.getId());
        return created;
    }

    /**
     * An owner id of -1 means the owner is unchanged and a null name means the name is unchanged.
     * With both set, owner "X", new name "New" and group "Old" give "X is now managing New
     * (Previously named: Old)". With owner only, the group name is read again from the database by
     * id. With name only, the passed group supplies the old name. With neither, the fallback title
     * is kept.
     */
    public Notification createUpdateGroupNotification(final Group group,
            final GroupUpdate update) throws GroupDoesNotExistException,
            UserDoesNotExistException, SQLException {
        String title = "NO description";
        if (update.getOwnerId() != -1 && update.getName() != null) {
            final User owner = userDao.findUserByUserId(update.getOwnerId());
            title = owner.getDisplayName() + " is now managing "
                    + update.getName() + " (Previously named: "
                    + group.getName() + ")";
        } else if (update.getOwnerId() != -1) {
            final User newOwner = userDao.findUserByUserId(update.getOwnerId());
            final Group currentGroup = groupDao.findGroupByGroupId(group
                    .getId());
            title = currentGroup.getName() + " is now managed by "
                    + newOwner.getDisplayName();
        } else if (update.getName() != null) {
            title = group.getName() + " has now been renamed to "
                    + update.getName();
        }
        return createNotification(cachedUserId, MessageType.GROUP_UPDATE_NOTIFICATION, title);
    }

    /**
     * A non-null new description produces a before-and-after title; otherwise only the current
     * description is quoted, e.g. "X has updated their stream "Y"". The producer must exist or
     * UserDoesNotExistException is thrown.
     */
    public Notification createUpdateStreamNotification(final Stream stream,
            final StreamUpdate update) throws UserDoesNotExistException,
            SQLException {
        User user = userDao.findUserByUserId(stream.getProducerId());
        String title = user.getDisplayName() + " has updated their stream ";
        if (update.getDescription() != null) {
            title += "description: \"" + update.getDescription()
                    + "\" (was previously \"" + stream.getDescription() + "\")";
        } else {
            title += "\"" + stream.getDescription() + "\"";
        }
        return createNotification(cachedUserId, MessageType.STREAM_UPDATE_NOTIFICATION, title);
    }

    /**
     * A new display name takes priority over a status change. A status outside the four listed
     * cases, or an update with neither field set, leaves the title as just the current display
     * name.
     */
    public Notification createUpdateUserNotification(final User user, final UserUpdate update) throws SQLException {
        String title = user.getDisplayName();
        if (update.getDisplayName() != null) {
            title += " has changed their name to " + update.getDisplayName();
        } else if (update.getStatus() != null) {
            switch (update.getStatus()) {
                case ONLINE:
                    title += " is online";
                    break;
                case OFFLINE:
                    title += " is offline";
                    break;
                case BUSY:
                    title += " is busy";
                    break;
                case DISCONNECTED:
                    title += " is disconnected";
                    break;
                default:
                    break;
            }
        }
        return createNotification(cachedUserId, MessageType.USER_UPDATE_NOTIFICATION, title);
    }

    public boolean createUser(final User user) throws UserAlreadyExistsException, SQLException {
        final boolean created = clientUserDao.createUser(user);
        notifier.notifyUpdateUser(this, ModelUpdateType.CREATE, user.getId());
        return created;
    }

    /**
     * Writes the id to the about table without touching cachedUserId, which only create and open
     * set.
     */
    public boolean createUserId(final long userId) throws SQLException {
        return aboutDao.createLongValue(USER_ID_KEY, userId);
    }

    /**
     * The DELETE event is sent after the DAO call returns; a missing id surfaces as
     * NotificationDoesNotExistException, and then no event is sent.
     */
    public boolean deleteNotification(final long notificationId)
            throws NotificationDoesNotExistException, SQLException {
        final boolean deleted = clientNotificationDao
                .deleteNotification(notificationId);
        notifier.notifyUpdateNotification(this, ModelUpdateType.DELETE, notificationId);
        return deleted;
    }

    /**
     * Runs the queued links and then sends one BATCH_CREATE event with -1 for both ids, since the
     * batch can hold many pairs; observers must reload rather than read ids from the event.
     */
    public boolean executeAddArchiveToGroupBatch() throws SQLException {
        final boolean executed = groupArchiveDao.executeAddArchiveToGroupBatch();
        notifier.notifyUpdateGroupArchive(this, ModelUpdateType.BATCH_CREATE, -1, -1);
        return executed;
    }

    public boolean executeAddConsumerToStreamBatch() throws SQLException {
        final boolean executed = streamConsumerDao.executeAddConsumerToStreamBatch();
        notifier.notifyUpdateStreamConsumer(this, ModelUpdateType.BATCH_CREATE, -1, -1);
        return executed;
    }

    public boolean executeAddMemberToGroupBatch() throws SQLException {
        final boolean executed = groupMemberDao.executeAddMemberToGroupBatch();
        notifier.notifyUpdateGroupMember(this, ModelUpdateType.BATCH_CREATE, -1, -1);
        return executed;
    }

    public boolean executeAddStreamToGroupBatch() throws SQLException {
        final boolean executed = groupStreamDao.executeAddStreamToGroupBatch();
        notifier.notifyUpdateGroupStream(this, ModelUpdateType.BATCH_CREATE, -1, -1);
        return executed;
    }

    /**
     * Sends a single BATCH_CREATE event with id -1 after the queued archives run, whatever boolean
     * the DAO returns.
     */
    public boolean executeCreateArchiveBatch() throws SQLException {
        final boolean executed = clientArchiveDao.executeCreateArchiveBatch();
        notifier.notifyUpdateArchive(this, ModelUpdateType.BATCH_CREATE, -1);
        return executed;
    }

    public boolean executeCreateGroupBatch() throws SQLException {
        final boolean executed = clientGroupDao.executeCreateGroupBatch();
        notifier.notifyUpdateGroup(this, ModelUpdateType.BATCH_CREATE, -1);
        return executed;
    }

    public boolean executeCreateNotificationBatch() throws SQLException {
        final boolean executed = clientNotificationDao.executeCreateNotificationBatch();
        notifier.notifyUpdateNotification(this, ModelUpdateType.BATCH_CREATE, -1);
        return executed;
    }

    public boolean executeCreateStreamBatch() throws SQLException {
        final boolean executed = clientStreamDao.executeCreateStreamBatch();
        notifier.notifyUpdateStream(this, ModelUpdateType.BATCH_CREATE, -1);
        return executed;
    }

    public boolean executeCreateUserBatch() throws SQLException {
        final boolean executed = clientUserDao.executeCreateUserBatch();
        notifier.notifyUpdateUser(this, ModelUpdateType.BATCH_CREATE, -1);
        return executed;
    }

    /**
     * Read-only lookups like this one send no event.
     */
    public Notification findNotificationByMostRecent()
            throws NotificationDoesNotExistException, SQLException {
        final Notification notification = clientNotificationDao
                .findNotificationByMostRecent();
        return notification;
    }

    public Notification findNotificationByNotificationId(
            final long notificationId) throws NotificationDoesNotExistException,
            SQLException {
        final Notification notification = clientNotificationDao
                .findNotificationByNotificationId(notificationId);
        return notification;
    }

    /**
     * Returns whatever list the DAO builds for that owner; normally the owner is the value from
     * getUserId.
     */
    public List<Notification> findNotificationsByUserId(final long userId) throws SQLException {
        return clientNotificationDao.findNotificationsByUserId(userId);
    }

    /**
     * Returns a boxed Long as read from the about table; open unboxes it into cachedUserId, so the
     * file must hold a stored id.
     */
    public Long findUserId() throws SQLException {
        return aboutDao.findLongValue(USER_ID_KEY);
    }

    public ClientModelNotifier getNotifier() {
        return notifier;
    }

    /**
     * Returns the cached id without touching the database, so it is cheap but reflects only what
     * create or open last set.
     */
    public long getUserId() {
        return cachedUserId;
    }

    /**
     * The base DAOs are set up first, then each client DAO is rebuilt on the current connection
     * field, so DAOs from an earlier connection are replaced each time this runs.
     */
    @Override
    protected void initializeDaos() throws SQLException {
        super.initializeDaos();
        clientArchiveDao = ClientArchiveDao.newInstance(connection);
        clientGroupDao = ClientGroupDao.newInstance(connection);
        clientStreamDao = ClientStreamDao.newInstance(connection);
        clientUserDao = ClientUserDao.newInstance(connection);
        clientNotificationDao = ClientNotificationDao.newInstance(connection);
    }

    /**
     * Overrides of the base class's notify hooks; each forwards to the shared notifier with this
     * model as the source, so observers get one event type whichever class sends it.
     */
    @Override
    protected void notifyUpdateArchive(final ModelUpdateType updateType,
            final long archiveId) {
        notifier.notifyUpdateArchive(this, updateType, archiveId);
    }

    @Override
    protected void notifyUpdateGroup(final ModelUpdateType updateType,
            final long groupId) {
        notifier.notifyUpdateGroup(this, updateType, groupId);
    }

    @Override
    protected void notifyUpdateGroupArchive(final ModelUpdateType updateType,
            final long groupId, final long archiveId) {
        notifier.notifyUpdateGroupArchive(this, updateType, groupId, archiveId);
    }

    @Override
    protected void notifyUpdateGroupMember(final ModelUpdateType updateType,
            final long groupId, final long userId) {
        notifier.notifyUpdateGroupMember(this, updateType, groupId, userId);
    }

    @Override
    protected void notifyUpdateGroupStream(final ModelUpdateType updateType,
            final long groupId, final long streamId) {
        notifier.notifyUpdateGroupStream(this, updateType, groupId, streamId);
    }

    @Override
    protected void notifyUpdateStream(final ModelUpdateType updateType,
            final long streamId) {
        notifier.notifyUpdateStream(this, updateType, streamId);
    }

    @Override
    protected void notifyUpdateStreamConsumer(final ModelUpdateType updateType,
            final long streamId, final long consumerId) {
        notifier.notifyUpdateStreamConsumer(this, updateType, streamId,
                consumerId);
    }

    @Override
    protected void notifyUpdateUser(final ModelUpdateType updateType,
            final long userId) {
        notifier.notifyUpdateUser(this, updateType, userId);
    }

    /**
     * Opens the file, which must match VERSION_CURRENT, then loads the stored user id into the
     * cache; this is protected, so outside callers reach an existing file only through the base
     * class's methods.
     */
    protected Connection open(final File databaseFile)
            throws ModelAlreadyOpenException, ModelVersionException,
            IOException, SQLException {
        super.open(databaseFile, VERSION_CURRENT);
        cachedUserId = findUserId();
        return connection;
    }

    public boolean removeObserver(final ClientModelObserver observer) {
        return observers.remove(observer);
    }

    /**
     * Empties the shared set, so the notifier stops calling any observer until new ones are added.
     */
    public void removeObservers() {
        observers.clear();
    }

    /**
     * Updates the status through the DAO and sends an UPDATE event for that id; a missing
     * notification throws before any event is sent.
     */
    public void updateNotification(final long notificationId,
            final NotificationStatus status)
            throws NotificationDoesNotExistException, SQLException {
        clientNotificationDao.updateNotification(notificationId, status);
        notifier.notifyUpdateNotification(this, ModelUpdateType.UPDATE, notificationId);
    }
}
