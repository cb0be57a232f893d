/*
 * Reads and writes rows of the user table over one JDBC connection, handing results back as User
 * objects and raising UserDoesNotExistException when a user is missing. Lookups by ID and username
 * reuse two statements that are prepared once, so an instance must come from newInstance before
 * those lookups run. Partial updates build their SQL in buildUpdateStatement and bind values in
 * setUpdateStatement, and the two must check fields in the same order. Deleting a user first
 * clears its group memberships, the streams it produces and its consumer links through the other
 * DAOs, then removes the row.
 */
package com.cyvavia.media.core.dao;

import com.cyvavia.media.core.exception.GroupDoesNotExistException;
import com.cyvavia.media.core.exception.GroupDoesNotHaveMemberException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.exception.UserUsernamePasswordMismatchException;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.user.User;
import com.cyvavia.media.core.pojo.user.UserStatus;
import com.cyvavia.media.core.pojo.user.UserUpdate;
import com.cyvavia.media.util.encryption.PasswordHasher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserDao extends Dao {

    /**
     * Every SQL string in the class is built from this table name.
     */
    public static final String USER_TABLE = "user_t";
    protected static final String USER_TABLE_CSV = USER_TABLE + ".csv";
    private static final Logger logger = Logger.getLogger(UserDao.class.getName());
    protected final String findUserByUserIdSql = "SELECT * FROM " + USER_TABLE + " WHERE user_id = ?";
    protected final String findUserByUsernameSql = "SELECT user_id, username, created_date, display_name, status "
            + "FROM " + USER_TABLE + " WHERE username = ?";
    /**
     * Null until prepareStatements runs; each lookup rebinds parameter 1 before executing, so the
     * same statement serves every call.
     */
    protected PreparedStatement findUserByUserIdPreparedStatement = null;
    protected PreparedStatement findUserByUsernamePreparedStatement = null;

    /**
     * Leaves the cached statements null, which is why callers go through newInstance.
     */
    protected UserDao(Connection connection) {
        super(connection);
    }

    public static UserDao newInstance(Connection connection) throws SQLException {
        UserDao userDao = new UserDao(connection);
        userDao.prepareStatements();
        return userDao;
    }

    /**
     * Stores the status as its ordinal and returns null when no row matched; otherwise it re-reads
     * the row so the caller gets the stored values.
     */
    private User updateDisplayNameAndStatus(long userId, UserUpdate userUpdate) throws UserDoesNotExistException, SQLException {
        int update;
        try (PreparedStatement insert
                = connection.prepareStatement("UPDATE " + USER_TABLE
                        + " SET display_name = ?, status = ? WHERE user_id = ?")) {
            insert.setString(1, userUpdate.getDisplayName());
            insert.setInt(2, userUpdate.getStatus().ordinal());
            insert.setLong(3, userId);
            update = insert.executeUpdate();
        }
        return update == 0 ? null : findUserByUserId(userId);
    }

    /**
     * Adds one SET column for each non-null field, in the fixed order username, display_name,
     * status, with appendComma given whether a column came before. For example, a null username
     * with a display name and status set yields display_name then status, followed by the WHERE on
     * user_id.
     */
    protected String buildUpdateStatement(UserUpdate update) {
        StringBuilder sql = new StringBuilder();
        boolean columnAdded = false;
        sql.append("UPDATE " + USER_TABLE + " SET");
        if (update.getUsername() != null) {
            sql.append(" username = ?");
            columnAdded = true;
        }
        if (update.getDisplayName() != null) {
            sql.append(appendComma(columnAdded));
            sql.append(" display_name = ?");
            columnAdded = true;
        }
        if (update.getStatus() != null) {
            sql.append(appendComma(columnAdded));
            sql.append(" status = ?");
            columnAdded = true;
        }
        sql.append(" WHERE user_id = ?");
        // A null return means no field was set; updateUser then skips the UPDATE.
        return columnAdded == false ? null : sql.toString();
    }

    public long countUsers() throws SQLException {
        long count;
        try (PreparedStatement prepareStatement
                = connection.prepareStatement("SELECT COUNT(*) AS total FROM " + USER_TABLE)) {
            ResultSet resultSet = prepareStatement.executeQuery();
            // COUNT(*) returns one row, so the zero branch only guards an empty result set.
            if (resultSet.next()) {
                count = resultSet.getLong("total");
            } else {
                count = 0;
            }
        }
        return count;
    }

    public long countUsersByUserStatus(UserStatus status) throws SQLException {
        long count;
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT COUNT(*) AS total FROM " + USER_TABLE + " where status = ?")) {
            // The status is bound by its toString form, the same form setUpdateStatement writes.
            query.setString(1, status.toString());
            ResultSet result = query.executeQuery();
            if (result.next()) {
                count = result.getLong("total");
            } else {
                count = 0;
            }

        }
        return count;
    }

    /**
     * Runs the cleanup steps before the DELETE so no group membership, produced stream or consumer
     * link is left pointing at the removed user.
     */
    public boolean deleteUser(long userId) throws UserDoesNotExistException, SQLException {
        GroupMemberDao groupMemberDao = new GroupMemberDao(connection);
        List<Group> memberInGroups = groupMemberDao.findGroupsWithMember(userId);
        for (Group memberInGroup : memberInGroups) {
            try {
                groupMemberDao.removeMemberFromGroup(memberInGroup.getId(), userId);
            } catch (GroupDoesNotExistException | GroupDoesNotHaveMemberException ex) {
                // A group or stream that vanished or no longer holds the member is logged and
                // skipped, so one bad link does not stop the deletion.
                logger.log(Level.SEVERE, null, ex);
            }
        }
        StreamDao streamDao = new StreamDao(connection);
        List<Stream> streams = streamDao.findStreamsByProducerId(userId);
        for (Stream stream : streams) {
            try {
                streamDao.deleteStream(stream.getId());
            } catch (StreamDoesNotExistException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
        StreamConsumerDao streamConsumerDao = new StreamConsumerDao(connection);
        streamConsumerDao.removeConsumerFromStreams(userId);
        try (PreparedStatement prepareStatement = connection.prepareStatement(
                "DELETE FROM " + USER_TABLE + " WHERE user_id = ?")) {
            prepareStatement.setLong(1, userId);
            // Returns false when no row had this ID, after the cleanup steps above have already
            // run.
            return prepareStatement.executeUpdate() != 0;
        }
    }

    public void dropUserTable() throws SQLException {
        try (Statement dropTable = connection.createStatement()) {
            // Drops the whole table with its data, not just its rows.
            dropTable.execute("DROP TABLE " + USER_TABLE + ";");
        }
    }

    public List<User> findAllUsers() throws SQLException {
        try (PreparedStatement list = connection.prepareStatement(
                "SELECT * FROM " + USER_TABLE)) {
            ResultSet resultSet = list.executeQuery();
            return getNextUsers(resultSet);
        }
    }

    public User findUserByIndex(long rowNumber) throws SQLException {
        // The row number is placed straight into the SQL as a zero-based offset, so 0 asks for the
        // first row; with no ORDER BY, the database decides which row that is.
        String sql = "SELECT * FROM " + USER_TABLE + " LIMIT 1 OFFSET " + Long.toString(rowNumber);
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            ResultSet resultSet = query.executeQuery();
            return getNextUser(resultSet);
        }
    }

    public User findUserByUserId(long userId) throws UserDoesNotExistException, SQLException {
        // The shared statement is rebound on every call, so the ID from the previous lookup is
        // overwritten here.
        findUserByUserIdPreparedStatement.setLong(1, userId);
        User user = getNextUser(findUserByUserIdPreparedStatement.executeQuery());
        if (user == null) {
            throw new UserDoesNotExistException("Did not find user with ID: " + userId);
        }
        return user;
    }

    public User findUserByUsername(String username) throws UserDoesNotExistException, SQLException {
        // The SQL for this lookup selects only five columns and leaves out password and salt.
        findUserByUsernamePreparedStatement.setString(1, username);
        User user = getNextUser(findUserByUsernamePreparedStatement.executeQuery());
        if (user == null) {
            throw new UserDoesNotExistException("Did not find user with username: " + username);
        }
        return user;
    }

    public boolean isUser(long userId) throws SQLException {
        boolean isUser;
        try (PreparedStatement prepareStatement
                = connection.prepareStatement("SELECT 1 FROM " + USER_TABLE + " WHERE user_id = ?")) {
            prepareStatement.setLong(1, userId);
            ResultSet resultSet = prepareStatement.executeQuery();
            // SELECT 1 returns a row only when the ID exists, so next() alone answers the
            // question.
            isUser = resultSet.next();
        }
        return isUser;
    }

    /**
     * Must run before findUserByUserId or findUserByUsername, whose statements start out null.
     */
    protected void prepareStatements() throws SQLException {
        findUserByUserIdPreparedStatement = connection.prepareStatement(findUserByUserIdSql);
        findUserByUsernamePreparedStatement = connection.prepareStatement(findUserByUsernameSql);
    }

    protected void setUpdateStatement(PreparedStatement update, long userId, UserUpdate userUpdate)
            throws SQLException {
        // Parameter indexes follow the same null checks as buildUpdateStatement. With only display
        // name and status set, the display name goes to 1, the status to 2 and the user ID to 3.
        int parameterIndex = 1;
        if (userUpdate.getUsername() != null) {
            update.setString(parameterIndex++, userUpdate.getUsername());
        }
        if (userUpdate.getDisplayName() != null) {
            update.setString(parameterIndex++, userUpdate.getDisplayName());
        }
        if (userUpdate.getStatus() != null) {
            update.setString(parameterIndex++, userUpdate.getStatus().toString());
        }
        update.setLong(parameterIndex, userId);
    }

    public User updateUser(long userId, UserUpdate userUpdate) throws UserDoesNotExistException, SQLException {
        // The existence check comes first, so a missing user raises an exception instead of the
        // null returned below for zero updated rows.
        verifyIsUser(userId);
        String sql = buildUpdateStatement(userUpdate);
        if (sql == null) {
            // With nothing to change, the current row is returned unchanged and no UPDATE runs.
            return findUserByUserId(userId);
        }
        int updatedRowCount;
        try (PreparedStatement update = connection.prepareStatement(sql)) {
            setUpdateStatement(update, userId, userUpdate);
            updatedRowCount = update.executeUpdate();
        }
        return updatedRowCount == 0 ? null : findUserByUserId(userId);
    }

    /**
     * Sets a new password without checking the old one, using a fresh salt on each call.
     */
    public void updateUserPassword(long userId, char[] newPassword) throws UserDoesNotExistException, SQLException {
        verifyIsUser(userId);
        byte[] salt = PasswordHasher.getNextSalt();
        byte[] hashedPassword = PasswordHasher.hashPassword(newPassword, salt);
        try (PreparedStatement prepareStatement
                = connection.prepareStatement("UPDATE " + USER_TABLE
                        + " SET password = ?, salt = ? WHERE user_id = ?")) {
            prepareStatement.setBytes(1, hashedPassword);
            prepareStatement.setBytes(2, salt);
            prepareStatement.setLong(3, userId);
            prepareStatement.executeUpdate();
        }
    }

    /*
      Checks the current password against the stored hash, then hashes the new password with a
      fresh salt and stores both for the user.
    */
    public void updateUserPassword(long userId, char[] currentPassword, char[] newPassword)
            throws UserDoesNotExistException, UserUsernamePasswordMismatchException, SQLException {
        verifyIsUser(userId);
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT password, salt FROM " + USER_TABLE + " WHERE user_id = ?")) {
            query.setLong(1, userId);
            ResultSet resultSet = query.executeQuery();
            // A missing row and a wrong password both raise the same mismatch exception, so the
            // caller cannot tell the two apart.
            if (!resultSet.next() || !PasswordHasher.verifyPasswordHash(currentPassword,
                    resultSet.getBytes("salt"), resultSet.getBytes("password"))) {
                throw new UserUsernamePasswordMismatchException("Username and password mismatch");
            }
        }
        // A new salt is drawn only after the current password checks out, and it replaces the
        // stored salt together with the hash.
        byte[] salt = PasswordHasher.getNextSalt();
        byte[] hashedPassword = PasswordHasher.hashPassword(newPassword, salt);
        try (PreparedStatement prepareStatement
                = connection.prepareStatement("UPDATE " + USER_TABLE
                        + " SET password = ?, salt = ? WHERE user_id = ?")) {
            prepareStatement.setBytes(1, hashedPassword);
            prepareStatement.setBytes(2, salt);
            prepareStatement.setLong(3, userId);
            prepareStatement.executeUpdate();
        }
    }

    /**
     * Other methods call this to turn a missing user into an exception before they write.
     */
    public void verifyIsUser(long userId) throws UserDoesNotExistException, SQLException {
        if (!isUser(userId)) {
            throw new UserDoesNotExistException("User with ID: " + userId + " does not exist");
        }
    }
}
