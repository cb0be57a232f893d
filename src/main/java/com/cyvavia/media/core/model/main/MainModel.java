/*
 * Abstract facade over the DAOs for users, groups, streams and archives. Queries pass straight
 * through to the matching DAO. Each delete and remove, and each update other than a password
 * change, first makes the DAO call and then fires the matching abstract notifyUpdate hook.
 * initializeDaos creates the DAO fields from the inherited connection, so no method works until it
 * has run. findArchiveByProducerId is the only method that combines two DAOs in Java instead of
 * making a single delegated call.
 */
package com.cyvavia.media.core.model.main;

import com.cyvavia.media.core.dao.ArchiveDao;
import com.cyvavia.media.core.dao.GroupArchiveDao;
import com.cyvavia.media.core.dao.GroupDao;
import com.cyvavia.media.core.dao.GroupMemberDao;
import com.cyvavia.media.core.dao.GroupStreamDao;
import com.cyvavia.media.core.dao.MisfitDao;
import com.cyvavia.media.core.dao.StreamConsumerDao;
import com.cyvavia.media.core.dao.StreamDao;
import com.cyvavia.media.core.dao.StreamSortType;
import com.cyvavia.media.core.dao.UserDao;
import com.cyvavia.media.core.database.Database;
import com.cyvavia.media.core.exception.ArchiveDoesNotExistException;
import com.cyvavia.media.core.exception.GroupDoesNotExistException;
import com.cyvavia.media.core.exception.GroupDoesNotHaveArchiveException;
import com.cyvavia.media.core.exception.GroupDoesNotHaveMemberException;
import com.cyvavia.media.core.exception.GroupDoesNotHaveStreamException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.StreamDoesNotHaveConsumerException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.exception.UserUsernamePasswordMismatchException;
import com.cyvavia.media.core.model.Model;
import com.cyvavia.media.core.model.ModelUpdateType;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.pojo.archive.ArchiveUpdate;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.group.GroupUpdate;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.cyvavia.media.core.pojo.stream.StreamUpdate;
import com.cyvavia.media.core.pojo.user.User;
import com.cyvavia.media.core.pojo.user.UserStatus;
import com.cyvavia.media.core.pojo.user.UserUpdate;

import java.sql.SQLException;
import java.util.List;

public abstract class MainModel extends Model {

    /**
     * Each DAO field is null until initializeDaos assigns it; a method called before then throws
     * NullPointerException when it dereferences the field.
     */
    protected ArchiveDao archiveDao = null;

	protected GroupArchiveDao groupArchiveDao = null;

	protected GroupDao groupDao = null;

	protected GroupMemberDao groupMemberDao = null;

	protected GroupStreamDao groupStreamDao = null;

	/**
	 * Serves the lookups that join group membership with archives, streams or members, such as
	 * findArchivesOfGroupsWithMember and findMembersOfGroupsWithStream.
	 */
	protected MisfitDao misfitDao = null;

	protected StreamDao streamDao = null;

    /**
     * Backs the consumer counts, lookups, membership tests and removal for streams.
     */
    protected StreamConsumerDao streamConsumerDao = null;

	protected UserDao userDao = null;

	/**
	 * The database is handed unchanged to the Model constructor, and no DAO is created here.
	 */
	protected MainModel(Database database) {
        super(database);
	}

	/**
	 * Pure pass-through: the count comes from archiveDao, with no caching or checks in this class.
	 */
	public long countArchives() throws SQLException {
		return archiveDao.countArchives();
	}

	/**
	 * Declared to throw StreamDoesNotExistException, so an unknown stream id can surface as that
	 * exception instead of as a zero count.
	 */
	public long countConsumersOfStream(long streamId) throws StreamDoesNotExistException, SQLException {
		return streamConsumerDao.countConsumersOfStream(streamId);
	}

	public long countGroups() throws SQLException {
		return groupDao.countGroups();
	}

	/**
	 * Owner here means group owner; countStreamsByProducerId below also names its parameter
	 * ownerId but queries by producer.
	 */
	public long countGroupsByOwnerId(long ownerId) throws UserDoesNotExistException, SQLException {
		return groupDao.countGroupsByOwnerId(ownerId);
	}

	public long countGroupsWithMember(long userId) throws UserDoesNotExistException, SQLException {
		return groupMemberDao.countGroupsWithMember(userId);
	}

	public long countGroupsWithStream(long streamId) throws StreamDoesNotExistException, SQLException {
		return groupStreamDao.countGroupsWithStream(streamId);
	}

	public long countMembersOfGroup(long groupId) throws GroupDoesNotExistException, SQLException {
		return groupMemberDao.countMembersOfGroup(groupId);
	}

	/**
	 * Counts, through groupMemberDao, the members of the groups that contain userId; whether
	 * duplicates across groups are counted is left to the DAO.
	 */
	public long countMembersOfGroupsWithMember(long userId) throws UserDoesNotExistException, SQLException {
		return groupMemberDao.countMembersOfGroupsWithMember(userId);
	}

	public long countStreams() throws SQLException {
		return streamDao.countStreams();
	}

	public long countStreamsByMimeType(String mimeType) throws SQLException {
		return streamDao.countStreamsByMimeType(mimeType);
	}

	public long countStreamsByProducerId(long ownerId) throws UserDoesNotExistException, SQLException {
		return streamDao.countStreamsByProducerId(ownerId);
	}

	public long countStreamsByStreamStatus(StreamStatus streamStatus) throws SQLException {
		return streamDao.countStreamsByStreamStatus(streamStatus);
	}

	/**
	 * Filters by status and MIME type in one DAO call instead of combining the two single-filter
	 * counts.
	 */
	public long countStreamsByStreamStatusAndMimeType(StreamStatus streamStatus, String mimeType) throws SQLException {
		return streamDao.countStreamsByStreamStatusAndMimeType(streamStatus, mimeType);
	}

	public long countStreamsOfGroup(long groupId) throws GroupDoesNotExistException, SQLException {
		return groupStreamDao.countStreamsOfGroup(groupId);
	}

	public long countStreamsWithConsumer(long consumerId) throws UserDoesNotExistException, SQLException {
		return streamConsumerDao.countStreamsWithConsumer(consumerId);
	}

    /**
     * Takes no id, unlike countStreamsWithConsumer, which is scoped to one consumer; the counting
     * rule lives in streamConsumerDao.
     */
    public long countStreamsWithConsumers() throws SQLException {
        return streamConsumerDao.countStreamsWithConsumers();
    }

	public long countUsers() throws SQLException {
		return userDao.countUsers();
	}

	public long countUsersByUserStatus(UserStatus userStatus) throws SQLException {
		return userDao.countUsersByUserStatus(userStatus);
	}

	/**
	 * Answered by groupMemberDao rather than userDao, the same as findUsersNotOfAnyGroup below.
	 */
	public long countUsersNotOfAnyGroup() throws SQLException {
		return groupMemberDao.countUsersNotOfAnyGroup();
	}

	/**
	 * The DAO call runs first; if it throws, the exception propagates and no DELETE notification
	 * fires, so observers hear only about deletions the DAO returned from normally.
	 */
	public void deleteArchive(long archiveId) throws ArchiveDoesNotExistException, SQLException {
		archiveDao.deleteArchive(archiveId);
		notifyUpdateArchive(ModelUpdateType.DELETE, archiveId);
	}

	/**
	 * Same order as deleteArchive: the group is deleted, then notifyUpdateGroup reports DELETE
	 * with the id.
	 */
	public void deleteGroup(long groupId) throws GroupDoesNotExistException, SQLException {
		groupDao.deleteGroup(groupId);
		notifyUpdateGroup(ModelUpdateType.DELETE, groupId);
	}

	public void deleteStream(long streamId) throws StreamDoesNotExistException, SQLException {
		streamDao.deleteStream(streamId);
		notifyUpdateStream(ModelUpdateType.DELETE, streamId);
	}

	/**
	 * Only the user id is reported; any membership or stream rows the DAO touches get no separate
	 * group-member or stream notification from this method.
	 */
	public void deleteUser(long userId) throws UserDoesNotExistException, SQLException {
		userDao.deleteUser(userId);
		notifyUpdateUser(ModelUpdateType.DELETE, userId);
	}

	/**
	 * Returns the DAO's list directly; this class adds no copying or sorting.
	 */
	public List<Archive> findAllArchives() throws SQLException {
		return archiveDao.findAllArchives();
	}

	public List<Group> findAllGroups() throws SQLException {
		return groupDao.findAllGroups();
	}

	public List<Stream> findAllStreams() throws SQLException {
		return streamDao.findAllStreams();
	}

	public List<User> findAllUsers() throws SQLException {
		return userDao.findAllUsers();
	}

	public Archive findArchiveByArchiveId(long archiveId) throws ArchiveDoesNotExistException, SQLException {
		return archiveDao.findArchiveByArchiveId(archiveId);
	}

	/**
	 * Looks up by position instead of by id, and unlike the id lookup declares no does-not-exist
	 * exception, so the DAO decides what an out-of-range index gives.
	 */
	public Archive findArchiveByIndex(long index) throws SQLException {
		return archiveDao.findArchiveByIndex(index);
	}

	/**
	 * The first archive of the streams the owner produces.
	 */
	public Archive findArchiveByProducerId(long ownerId) throws ArchiveDoesNotExistException, UserDoesNotExistException, SQLException {
		// Walks the producer's streams in the order findStreamsByProducerId returns them and asks
		// archiveDao for each stream's archives; the first non-empty list wins, and its element 0
		// is returned. For example, stream 7 with no archives followed by stream 9 with archives
		// 21 and 22 yields archive 21. Each stream costs one DAO call until a match is found.
		for (Stream stream : streamDao.findStreamsByProducerId(ownerId)) {
			List<Archive> archives = archiveDao.findArchivesByStreamId(stream.getId());
			if (!archives.isEmpty()) {
				return archives.get(0);
			}
		}
		// Reached when the producer has no streams or every stream's archive list is empty; an
		// unknown user is left to the DAO's UserDoesNotExistException.
		throw new ArchiveDoesNotExistException("Did not find archive of producer with ID: " + ownerId);
	}

	public List<Archive> findArchivesOfGroup(long groupId) throws GroupDoesNotExistException, SQLException {
		return groupArchiveDao.findArchivesOfGroup(groupId);
	}

	/**
	 * Served by misfitDao, as are the other lookups that combine membership with streams or
	 * archives.
	 */
	public List<Archive> findArchivesOfGroupsWithMember(long userId) throws UserDoesNotExistException, SQLException {
		return misfitDao.findArchivesOfGroupsWithMember(userId);
	}

	public List<User> findConsumersOfStream(long streamId) throws StreamDoesNotExistException, SQLException {
		return streamConsumerDao.findConsumersOfStream(streamId);
	}

	public Group findGroupByGroupId(long groupId) throws GroupDoesNotExistException, SQLException {
		return groupDao.findGroupByGroupId(groupId);
	}

	public Group findGroupByGroupName(String groupName) throws GroupDoesNotExistException, SQLException {
		return groupDao.findGroupByGroupName(groupName);
	}

	public Group findGroupByIndex(long index) throws GroupDoesNotExistException, SQLException {
		return groupDao.findGroupByIndex(index);
	}

	public List<Group> findGroupsByOwnerId(long ownerId) throws UserDoesNotExistException, SQLException {
		return groupDao.findGroupsByOwnerId(ownerId);
	}

	public List<Group> findGroupsWithArchive(long archiveId) throws ArchiveDoesNotExistException, SQLException {
		return groupArchiveDao.findGroupsWithArchive(archiveId);
	}

	public List<Group> findGroupsWithMember(long userId) throws UserDoesNotExistException, SQLException {
		return groupMemberDao.findGroupsWithMember(userId);
	}

	public List<Group> findGroupsWithStream(long streamId) throws StreamDoesNotExistException, SQLException {
		return groupStreamDao.findGroupsWithStream(streamId);
	}

	public List<User> findMembersOfGroup(long groupId) throws GroupDoesNotExistException, SQLException {
		return groupMemberDao.findMembersOfGroup(groupId);
	}

	public List<User> findMembersOfGroupsWithMember(long userId) throws UserDoesNotExistException, SQLException {
		return groupMemberDao.findMembersOfGroupsWithMember(userId);
	}

	public List<User> findMembersOfGroupsWithStream(long streamId) throws StreamDoesNotExistException, SQLException {
		return misfitDao.findMembersOfGroupsWithStream(streamId);
	}

	public Stream findStreamByIndex(long index) throws SQLException {
		return streamDao.findStreamByIndex(index);
	}

	public Stream findStreamByStreamId(long streamId) throws StreamDoesNotExistException, SQLException {
		return streamDao.findStreamByStreamId(streamId);
	}

	public List<Stream> findStreamsByMimeType(String mimeType) throws SQLException {
		return streamDao.findStreamsByMimeType(mimeType);
	}

	/**
	 * Queries by producer id through findStreamsByProducerId, the same call
	 * findArchiveByProducerId makes.
	 */
	public List<Stream> findStreamsByOwnerId(long ownerId) throws UserDoesNotExistException, SQLException {
		return streamDao.findStreamsByProducerId(ownerId);
	}

    /**
     * Narrows the producer query to one status in a single DAO call.
     */
    public List<Stream> findStreamsByOwnerIdAndStatus(long ownerId, StreamStatus streamStatus) throws UserDoesNotExistException, SQLException {
        return streamDao.findStreamsByProducerIdAndStatus(ownerId, streamStatus);
    }

	public List<Stream> findStreamsByStreamStatus(StreamStatus streamStatus) throws SQLException {
		return streamDao.findStreamsByStreamStatus(streamStatus);
	}

	public List<Stream> findStreamsOfGroup(long groupId) throws GroupDoesNotExistException, SQLException {
		return groupStreamDao.findStreamsOfGroup(groupId);
	}

	public List<Stream> findStreamsOfGroupsWithMember(long userId) throws UserDoesNotExistException, SQLException {
		return misfitDao.findStreamsOfGroupsWithMember(userId);
	}

	/**
	 * Overload that passes streamSortType to misfitDao to order the result; the one-argument form
	 * leaves the order to misfitDao.
	 */
	public List<Stream> findStreamsOfGroupsWithMember(long userId, StreamSortType streamSortType) throws UserDoesNotExistException, SQLException {
		return misfitDao.findStreamsOfGroupsWithMember(userId, streamSortType);
	}

	public List<Stream> findStreamsWithConsumer(long consumerId) throws UserDoesNotExistException, SQLException {
		return streamConsumerDao.findStreamsWithConsumer(consumerId);
	}

	public User findUserByIndex(long index) throws SQLException {
		return userDao.findUserByIndex(index);
	}

	public User findUserByUserId(long userId) throws UserDoesNotExistException, SQLException {
		return userDao.findUserByUserId(userId);
	}

	public User findUserByUsername(String username) throws UserDoesNotExistException, SQLException {
		return userDao.findUserByUsername(username);
	}

	public List<User> findUsersNotOfAnyGroup() throws SQLException {
		return groupMemberDao.findUsersNotOfAnyGroup();
	}

	@Override
	protected void initializeDaos() throws SQLException {
        // Runs Model's version first, then builds every DAO here on the same inherited connection.
        // If any newInstance call throws SQLException, the fields after it stay unassigned.
        super.initializeDaos();
		archiveDao = ArchiveDao.newInstance(connection);
		groupArchiveDao = GroupArchiveDao.newInstance(connection);
		groupDao = GroupDao.newInstance(connection);
		groupMemberDao = GroupMemberDao.newInstance(connection);
		groupStreamDao = GroupStreamDao.newInstance(connection);
		misfitDao = MisfitDao.newInstance(connection);
		streamConsumerDao = StreamConsumerDao.newInstance(connection);
		streamDao = StreamDao.newInstance(connection);
		userDao = UserDao.newInstance(connection);
	}

	/**
	 * Parameters arrive as archiveId then groupId, but the DAO call takes groupId first; keep this
	 * order when editing.
	 */
	public boolean isArchiveOfGroup(long archiveId, long groupId) throws ArchiveDoesNotExistException, GroupDoesNotExistException, SQLException {
		return groupArchiveDao.isArchiveOfGroup(groupId, archiveId);
	}

	/**
	 * Same swap as isArchiveOfGroup: the caller passes consumer first, and the DAO receives stream
	 * first.
	 */
	public boolean isConsumerOfStream(long consumerId, long streamId) throws StreamDoesNotExistException, UserDoesNotExistException, SQLException {
		return streamConsumerDao.isConsumerOfStream(streamId, consumerId);
	}

	/**
	 * The caller passes user first, and the DAO receives group first.
	 */
	public boolean isMemberOfGroup(long userId, long groupId) throws GroupDoesNotExistException, UserDoesNotExistException, SQLException {
		return groupMemberDao.isMemberOfGroup(groupId, userId);
	}

	/**
	 * No existence exception is declared, so the DAO answers for an unknown stream id instead of
	 * rejecting it.
	 */
	public boolean isStreamArchiving(long streamId) throws SQLException {
		return archiveDao.isStreamArchiving(streamId);
	}

	/**
	 * Here the parameter order already matches the DAO: groupId, then streamId.
	 */
	public boolean isStreamOfGroup(long groupId, long streamId) throws GroupDoesNotExistException, StreamDoesNotExistException, SQLException {
		return groupStreamDao.isStreamOfGroup(groupId, streamId);
	}

    /**
     * Hooks that the mutating methods call after their DAO call returns; implementations receive
     * the update type and the affected ids and decide where the event goes.
     */
    protected abstract void notifyUpdateArchive(ModelUpdateType updateType, long archiveId);

    protected abstract void notifyUpdateGroup(ModelUpdateType updateType, long groupId);

	/**
	 * Pair hooks carry both ids, group id first and then the archive, member or stream id, the
	 * order the remove methods pass them.
	 */
	protected abstract void notifyUpdateGroupArchive(ModelUpdateType updateType, long groupId, long archiveId);

	protected abstract void notifyUpdateGroupMember(ModelUpdateType updateType, long groupId, long memberId);

	protected abstract void notifyUpdateGroupStream(ModelUpdateType updateType, long groupId, long streamId);

    protected abstract void notifyUpdateStream(ModelUpdateType updateType, long streamId);

	/**
	 * Stream id comes first, then consumer id.
	 */
	protected abstract void notifyUpdateStreamConsumer(ModelUpdateType updateType, long streamId, long consumerId);

    protected abstract void notifyUpdateUser(ModelUpdateType updateType, long userId);

	/**
	 * Reports REMOVE rather than DELETE, and only through the group-archive hook, once the DAO
	 * removal returns.
	 */
	public void removeArchiveFromGroup(long groupId, long archiveId) throws ArchiveDoesNotExistException, GroupDoesNotExistException, GroupDoesNotHaveArchiveException, SQLException {
		groupArchiveDao.removeArchiveFromGroup(groupId, archiveId);
		notifyUpdateGroupArchive(ModelUpdateType.REMOVE, groupId, archiveId);
	}

	/**
	 * Fires notifyUpdateStreamConsumer with the stream id before the consumer id, the same order
	 * as the DAO call.
	 */
	public void removeConsumerFromStream(long streamId, long consumerId) throws StreamDoesNotExistException, StreamDoesNotHaveConsumerException, UserDoesNotExistException, SQLException {
		streamConsumerDao.removeConsumerFromStream(streamId, consumerId);
		notifyUpdateStreamConsumer(ModelUpdateType.REMOVE, streamId, consumerId);
	}

	public void removeMemberFromGroup(long groupId, long memberId) throws GroupDoesNotExistException, GroupDoesNotHaveMemberException, UserDoesNotExistException, SQLException {
		groupMemberDao.removeMemberFromGroup(groupId, memberId);
		notifyUpdateGroupMember(ModelUpdateType.REMOVE, groupId, memberId);
	}

	public void removeStreamFromGroup(long groupId, long streamId) throws GroupDoesNotExistException, GroupDoesNotHaveStreamException, StreamDoesNotExistException, SQLException {
		groupStreamDao.removeStreamFromGroup(groupId, streamId);
		notifyUpdateGroupStream(ModelUpdateType.REMOVE, groupId, streamId);
	}

	/**
	 * Applies the ArchiveUpdate through the DAO, then fires UPDATE with only the id; observers
	 * must re-read the archive to see the new values.
	 */
	public void updateArchive(long archiveId, ArchiveUpdate update) throws ArchiveDoesNotExistException, SQLException {
		archiveDao.updateArchive(archiveId, update);
		notifyUpdateArchive(ModelUpdateType.UPDATE, archiveId);
	}

	public void updateGroup(long groupId, GroupUpdate update) throws GroupDoesNotExistException, SQLException {
		groupDao.updateGroup(groupId, update);
		notifyUpdateGroup(ModelUpdateType.UPDATE, groupId);
	}

    /**
     * The only update method that returns a value: the Stream the DAO hands back is returned after
     * the UPDATE notification has fired.
     */
    public Stream updateStream(long streamId, StreamUpdate update) throws StreamDoesNotExistException, SQLException {
        Stream stream = streamDao.updateStream(streamId, update);
        notifyUpdateStream(ModelUpdateType.UPDATE, streamId);
        return stream;
    }

	public void updateUser(long userId, UserUpdate update) throws UserDoesNotExistException, SQLException {
		userDao.updateUser(userId, update);
		notifyUpdateUser(ModelUpdateType.UPDATE, userId);
	}

	/**
	 * Sets the password without checking the old one, and unlike updateUser fires no notification.
	 */
	public void updateUserPassword(long userId, char[] password) throws UserDoesNotExistException, SQLException {
		userDao.updateUserPassword(userId, password);
	}

	/**
	 * Passes the old password to the DAO, which may throw UserUsernamePasswordMismatchException;
	 * no notification fires either way.
	 */
	public void updateUserPassword(long userId, char[] oldPass, char[] newPass) throws UserDoesNotExistException, UserUsernamePasswordMismatchException, SQLException {
		userDao.updateUserPassword(userId, oldPass, newPass);
	}
}
