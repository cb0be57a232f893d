package com.cyvavia.media.core.dao;

import com.cyvavia.media.core.exception.GroupDoesNotExistException;
import com.cyvavia.media.core.exception.GroupDoesNotHaveMemberException;
import com.cyvavia.media.core.exception.GroupDoesNotHaveStreamException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.group.GroupUpdate;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.user.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Group data access object.
 */
public class GroupDao extends Dao {
    /**
     * Group table name.
     */
    public static final String GROUP_TABLE = "group_t";
    /**
     * Group table comma-separated-values file name.
     */
    protected static final String GROUP_TABLE_CSV= "group_t.csv";

    private static final Logger logger = Logger.getLogger(GroupDao.class.getName());

    // SELECT * FROM group_t WHERE group_id = 1;
    protected final String findGroupByGroupIdSql = "SELECT * FROM " + GROUP_TABLE + " WHERE group_id = ?";
    // SELECT * FROM group_t WHERE group_id = 1;
    protected PreparedStatement findGroupByGroupIdPreparedStatement = null;

    /**
     * The constructor is protected so callers use newInstance, which also prepares the statements.
     */
    protected GroupDao(Connection connection) {
        super(connection);
    }
    /** 
     * Obtains an instance of this class.
     * 
     * @param connection The connection to the database.
     * @return An instance of this class.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    public static GroupDao newInstance(Connection connection) throws SQLException {
        GroupDao groupDao = new GroupDao(connection);
        // Statements are prepared before the instance is returned. A closed connection fails here
        // with SQLException.
        groupDao.prepareStatements();
        return groupDao;
    }

    private Group updateNameOfGroup(final long groupId, final GroupUpdate groupUpdate) throws GroupDoesNotExistException, SQLException {
        //  UPDATE group_t SET name = 'North America' WHERE group_id = 1;         
        try (final PreparedStatement groupUpdateStatement = connection.prepareStatement("UPDATE " + GROUP_TABLE + " SET name = ? WHERE group_id = ?")) {
            groupUpdateStatement.setString(1, groupUpdate.getName());
            groupUpdateStatement.setLong(2, groupId);
            final int updateCount = groupUpdateStatement.executeUpdate();
            return updateCount == 0 ? null : findGroupByGroupId(groupId);
        }
    }

    /**
     * Builds the SET clause from only the fields present in the update, in the fixed order
     * owner_id, name, then the group_id condition. For example, with only a name it gives UPDATE
     * group_t SET name = ? WHERE group_id = ?.
     */
    protected String buildUpdateStatement(final GroupUpdate groupUpdate) {
        final Long ownerId = groupUpdate.getOwnerId();
        // This flag becomes true once any column has been added to the SET clause.
        boolean columnAdded = false;
        String sql = "UPDATE " + GROUP_TABLE + " SET";
        if (ownerId != null && ownerId != -1) {
            sql += " owner_id = ?";
            columnAdded = true;
        }
        if (groupUpdate.getName() != null) {
            sql += appendComma(columnAdded);
            sql += " name = ?";
            columnAdded = true;
        }
        sql += " WHERE group_id = ?";
        // With no column to set there is no valid statement, so null is returned.
        if (columnAdded == false) {
            sql = null;
        }
        return sql;
    }

    /**
     * Count the number of groups.
     * 
     * @return The number of groups.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    public long countGroups() throws SQLException {
        try (final PreparedStatement countGroupsPreparedStatement = connection.prepareStatement("SELECT COUNT(*) AS total FROM " + GROUP_TABLE)) {
            long groupCount = 0;
            final ResultSet countGroupsResultSet = countGroupsPreparedStatement.executeQuery();
            // COUNT(*) always returns one row. Zero is kept only if no row is read.
            if (countGroupsResultSet.next()) {
                groupCount = countGroupsResultSet.getLong("total");
            }
            return groupCount;
        }
    }
    /**
     * Count the number of groups owned by an user
     * 
     * @param ownerId Who owns the groups.
     * @return The number of groups owned by an user.
     * @throws UserDoesNotExistException A user does not exists.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    public long countGroupsByOwnerId(final long ownerId) throws UserDoesNotExistException, SQLException {
        // A missing owner raises UserDoesNotExistException instead of returning zero.
        verifyIsUser(ownerId);
        try (final PreparedStatement countGroupsPreparedStatement = connection.prepareStatement("SELECT COUNT (DISTINCT group_id) AS total FROM group_member_t where owner_id = ?")) {
            countGroupsPreparedStatement.setLong(1, ownerId);
            final ResultSet countGroupsResultSet = countGroupsPreparedStatement.executeQuery();
            long groupCount = 0;
            if (countGroupsResultSet.next()) {
                groupCount = countGroupsResultSet.getLong("total");
            }
            return groupCount;
        }
    }
    /**
     * Delete the group and removes (but does not delete) the members (users) and streams from the group.
     * 
     * @param groupId Where group ID to delete.
     * @return True if we deleted the group, else false.
     * @throws GroupDoesNotExistException A group does not exist.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    public boolean deleteGroup(final long groupId) throws GroupDoesNotExistException, SQLException {
        // Existence is checked first so a missing group raises GroupDoesNotExistException before
        // any stream or member links are touched.
        verifyIsGroup(groupId);
        final GroupStreamDao groupStreamDao = new GroupStreamDao(connection);
        // Each stream is unlinked from the group, but the stream itself is kept.
        for (final Stream stream : groupStreamDao.findStreamsOfGroup(groupId)) {
            try {
                groupStreamDao.removeStreamFromGroup(groupId, stream.getId());
            } catch (GroupDoesNotHaveStreamException | StreamDoesNotExistException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
        final GroupMemberDao groupMemberDao = new GroupMemberDao(connection);
        // Each member is unlinked from the group, but the user itself is kept.
        for (final User member : groupMemberDao.findMembersOfGroup(groupId)) {
            try {
                groupMemberDao.removeMemberFromGroup(groupId, member.getId());
            } catch (UserDoesNotExistException | GroupDoesNotHaveMemberException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
        // The group row is deleted only after its stream and member links have been removed.
        try (final PreparedStatement groupDeletePreparedStatement = connection.prepareStatement("DELETE FROM " + GROUP_TABLE + " WHERE group_id = ?")) {
            groupDeletePreparedStatement.setLong(1, groupId);
            final int deleteCount = groupDeletePreparedStatement.executeUpdate();
            if (deleteCount == 0) {
                throw new GroupDoesNotExistException("Group with id: " + groupId + " does not exist.  Can not delete.");
            }
            // Reaching this line means at least one row was deleted, so this always returns true.
            return deleteCount != 0;
        }
    }
    /**
     * Drops the group table.
     * 
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    public void dropGroupTable() throws SQLException {
        try (final Statement groupTableStatement = connection.createStatement()) {
            // DROP TABLE without IF EXISTS raises SQLException when the table is absent.
            groupTableStatement.execute("DROP TABLE " + GROUP_TABLE + ";");
        }
    }
    /**
     * Finds all groups.
     * 
     * @return List of all the groups.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    public List<Group> findAllGroups() throws SQLException {

        try (final PreparedStatement getAllGroupsPrepareStatement = connection.prepareStatement("SELECT * FROM " + GROUP_TABLE + ";")) {
            final ResultSet getAllGroupsResultSet = getAllGroupsPrepareStatement.executeQuery();
            return getNextGroups(getAllGroupsResultSet);
        }
    }
    /**
     * Finds the group with the <code>groupId</code> specified.
     * 
     * @param groupId Where group ID to find.
     * @return The group with the <code>groupId</code>.
     * @throws GroupDoesNotExistException A group does not exist.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    public Group findGroupByGroupId(long groupId) throws GroupDoesNotExistException, SQLException {
        // A missing id raises GroupDoesNotExistException, never null.
        try (final PreparedStatement groupStatement = connection.prepareStatement(findGroupByGroupIdSql)) {
            groupStatement.setLong(1, groupId);
            
            Group group = getNextGroup(groupStatement.executeQuery());
            if (group == null) {
                throw new GroupDoesNotExistException("Did not find group with ID: " + groupId);
            }
            
            return group;
        }
    }
    /**
     * Finds a group whose name matches the <code>name</code> specified.
     * 
     * @param name Where group name to find.
     * @return The group whose name matches the <code>name</code>.
     * @throws GroupDoesNotExistException A group does not exist.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    public Group findGroupByGroupName(final String name) throws GroupDoesNotExistException, SQLException {
        try (final PreparedStatement groupByGroupNameStatement = connection.prepareStatement("SELECT * FROM " + GROUP_TABLE + " WHERE name = ?")) {
            groupByGroupNameStatement.setString(1, name);
            Group group = getNextGroup(groupByGroupNameStatement.executeQuery());
            if (group == null) {
                // We didn't find a group with the name so the group doesn't exist
                throw new GroupDoesNotExistException("Did not find group: " + name);
            }
            return group;
        }
    }
    /**
     * Finds the group located at the <code>index</code>.
     * 
     * @param index Where in groups to find.
     * @return The group located at the <code>index</code>.
     * @throws GroupDoesNotExistException A group does not exist.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    public Group findGroupByIndex(long index) throws GroupDoesNotExistException, SQLException {
        // SELECT * FROM group_t LIMIT 1 OFFSET 1
        final String indexSql = "SELECT * FROM " + GROUP_TABLE + " LIMIT 1 OFFSET " + Long.toString(index);
        
        try (final PreparedStatement indexStatement = connection.prepareStatement(indexSql)) {
            Group group = getNextGroup(indexStatement.executeQuery());
            // An index at or beyond the number of rows yields no row and raises
            // GroupDoesNotExistException.
            if (group == null) {
                throw new GroupDoesNotExistException("Did not find group with index: " + index);
            }
            return group;
        }
    }
    /**
     * Find all the groups owned by a user.
     * 
     * @param ownerId Who is the owner to find groups of.
     * @return List of all the groups owned by the <code>ownerId</code>.
     * @throws UserDoesNotExistException A user does not exist.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    public List<Group> findGroupsByOwnerId(long ownerId) throws UserDoesNotExistException, SQLException {
        // A missing owner raises UserDoesNotExistException. An existing owner with no groups gives
        // an empty result.
        verifyIsUser(ownerId);
        // SELECT * FROM group_t WHERE owner_id = 0
        try (final PreparedStatement findGroupsByOwnerIdPreparedStatement = connection.prepareStatement("SELECT * FROM " + GROUP_TABLE + " WHERE owner_id = ?")) {
            findGroupsByOwnerIdPreparedStatement.setLong(1, ownerId);
            return getNextGroups(findGroupsByOwnerIdPreparedStatement.executeQuery());
        }
    }
    /**
     * Determines if a group with the <code>groupId</code> exists.
     * 
     * @param groupId Where the group id to find.
     * @return True if group with the <code>groupId</code> exists, false if not.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    public boolean isGroup(long groupId) throws SQLException {

        // Only whether a row exists matters, so a constant column is selected.
        try (final PreparedStatement groupExistsPreparedStatement = connection.prepareStatement("SELECT 1 FROM " + GROUP_TABLE + " WHERE group_id = ?")) {
            groupExistsPreparedStatement.setLong(1, groupId);
            // next() is true when at least one row matches the id.
            return groupExistsPreparedStatement.executeQuery().next();
        }
    }
    /**
     * Prepares the statements used by this object.
     * 
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    protected void prepareStatements() throws SQLException {
        findGroupByGroupIdPreparedStatement = connection.prepareStatement(findGroupByGroupIdSql); // SELECT * FROM group_t WHERE group_id = ?
    }
    /**
     * Set the SQL update statement's values.
     *
     * @param groupUpdateStatement The SQL update statement.
     * @param groupId Where group ID to set in the statement.
     * @param groupUpdate The data used to determine the values to be set in the statement.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    protected void setUpdateStatement(final PreparedStatement groupUpdateStatement, final long groupId, final GroupUpdate groupUpdate) throws SQLException {
        // Parameters are bound in the same order buildUpdateStatement adds placeholders. For
        // example, with only a name set, the name goes to index 1 and groupId to index 2.
        int parameterIndex = 1;
        final Long ownerId = groupUpdate.getOwnerId();
        if (ownerId != null && ownerId != -1) {
            groupUpdateStatement.setLong(parameterIndex, ownerId);
            parameterIndex++;
        }
        final String name = groupUpdate.getName();
        if (name != null) {
            groupUpdateStatement.setString(parameterIndex, name);
            parameterIndex++;
        }
        // The group id always takes the last index, after any column values.
        groupUpdateStatement.setLong(parameterIndex, groupId);
    }
    /**
     * Updates a group with the <code>groupId</code>.
     * 
     * @param groupId Which group to update.
     * @param groupUpdate The update data.
     *
     * @return The group with updated attributes or null if the group was not updated.
     * @throws GroupDoesNotExistException A group does not exist.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    public Group updateGroup(long groupId, final GroupUpdate groupUpdate) throws GroupDoesNotExistException, SQLException {
        // Verifying first means a missing group raises an exception instead of returning null.
        verifyIsGroup(groupId);
        final String sql = buildUpdateStatement(groupUpdate);
        if (sql == null) {
            return null;
        }
        try (final PreparedStatement groupUpdateStatement = connection.prepareStatement(sql)) {
            setUpdateStatement(groupUpdateStatement, groupId, groupUpdate);
            final int updateCount = groupUpdateStatement.executeUpdate();
            // The row is read back so the caller gets the values as stored, not the values that
            // were passed in.
            return updateCount == 0 ? null : findGroupByGroupId(groupId);
        }
    }
    /**
     * Verifies a group with the <code>groupId</code> exists.
     * 
     * @param groupId The group to verify.
     * @throws GroupDoesNotExistException A group does not exist.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    public void verifyIsGroup(long groupId) throws GroupDoesNotExistException, SQLException {
        if (isGroup(groupId) == false) {
            throw new GroupDoesNotExistException("Group with id: " + groupId + " does not exist.");
        }
    }
    /**
     * Verifies a user with the <code>userId</code> exists. 
     * 
     * @param userId The user to verify.
     * @throws UserDoesNotExistException A user does not exist.
     * @throws SQLException A database access error occurs or this method is called on a closed connection
     */
    protected void verifyIsUser(final long userId) throws UserDoesNotExistException, SQLException {
        // A new UserDao is created on the same connection for each check.
        new UserDao(this.connection).verifyIsUser(userId);
    }
}
