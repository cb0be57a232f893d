/*
 * Keeps the table that links group ids to member (user) ids in a SQL database reached over a JDBC
 * connection. The static createGroupMemberTable builds the table, and instances come from
 * newInstance, which prepares the shared insert statement the batch methods use. Single-row
 * operations first check that the group or user exists through GroupDao and UserDao on the same
 * connection, then run a short-lived prepared statement. Rows can be loaded from a CSV of
 * "groupId, memberId" lines, each passed through addMemberToGroup. Removing one member from one
 * group first detaches that member's streams from the group through GroupStreamDao.
 */
package com.cyvavia.media.core.dao;

import com.cyvavia.media.core.dao.server.ServerGroupDao;
import com.cyvavia.media.core.exception.GroupAlreadyHasMemberException;
import com.cyvavia.media.core.exception.GroupDoesNotExistException;
import com.cyvavia.media.core.exception.GroupDoesNotHaveMemberException;
import com.cyvavia.media.core.exception.GroupDoesNotHaveStreamException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.user.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupMemberDao extends Dao {

    public final static String GROUP_MEMBER_TABLE = "group_member_t";
    protected final static String GROUP_MEMBER_TABLE_CSV = "group_member_t.csv";
    
    private static final Logger logger = Logger.getLogger(GroupMemberDao.class.getName());

    /**
     * IF NOT EXISTS lets repeated calls keep an existing table and its rows. The table has no
     * unique constraint on (group_id, member_id), so duplicate pairs are blocked only by the check
     * in addMemberToGroup, and the batch methods skip that check.
     */
    public static void createGroupMemberTable(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS "+GROUP_MEMBER_TABLE+" "
            		+ "(group_member_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                    + " group_id INTEGER NOT NULL,"
                    + " member_id INTEGER NOT NULL);");
        }
    }

    /**
     * The constructor leaves the batch statement null and prepareStatements fills it, so the batch
     * methods need an instance built here.
     */
    public static GroupMemberDao newInstance(Connection connection) throws SQLException {
        GroupMemberDao groupMemberDao = new GroupMemberDao(connection);
        groupMemberDao.prepareStatements();
        return groupMemberDao;
    }

    protected final String addMemberToGroupSql;
    /**
     * Held for the life of the DAO and shared by every batch call, so queued rows build up across
     * calls until the batch is executed or cleared.
     */
    protected PreparedStatement addMemberToGroupPreparedStatement;

    /**
     * Binds one pair and queues it; nothing reaches the database until
     * executeAddMemberToGroupBatch, and no existence or membership check is made.
     */
    public void addAddMemberToGroupBatch(long groupId, long memberId) throws SQLException {
        setAddMemberToGroupStatement(addMemberToGroupPreparedStatement, groupId, memberId);
        addMemberToGroupPreparedStatement.addBatch();
    }
    
    /**
     * verifyIsNotMemberOfGroup goes through isMemberOfGroup, so a missing group or user throws
     * before any insert. It uses its own statement, not the batch one, so queued batch rows are
     * left alone.
     */
    public boolean addMemberToGroup(long groupId, long memberId) throws GroupAlreadyHasMemberException, GroupDoesNotExistException, UserDoesNotExistException, SQLException {
            verifyIsNotMemberOfGroup(groupId, memberId);

            try (PreparedStatement st = connection.prepareStatement(addMemberToGroupSql)) {
                setAddMemberToGroupStatement(st, groupId, memberId);
                return 0 != st.executeUpdate();
            }
    }

    public void clearAddMemberToGroupBatch() throws SQLException {
    	addMemberToGroupPreparedStatement.clearBatch();
    }

    /**
     * COUNT(*) always returns one row, so the 0 fallback matters only if no row comes back. Rows
     * are counted, so a duplicate pair would count twice.
     */
    public long countGroupsWithMember(long memberId) throws UserDoesNotExistException, SQLException {
        verifyIsUser(memberId);

        try (PreparedStatement st = connection.prepareStatement("SELECT COUNT(*) AS total FROM "+GROUP_MEMBER_TABLE+" WHERE member_id = ?")) {
        	st.setLong(1, memberId);
        	ResultSet rs = st.executeQuery();
            return (rs.next() ? rs.getLong("total") : 0);
        }
    }

    public long countMembersOfGroup(long groupId) throws GroupDoesNotExistException, SQLException {
        verifyIsGroup(groupId);

        try (PreparedStatement st = connection.prepareStatement("SELECT COUNT(*) AS total FROM "+GROUP_MEMBER_TABLE+" WHERE group_id = ?")) {
        	st.setLong(1, groupId);
        	ResultSet rs = st.executeQuery();
            return (rs.next() ? rs.getLong("total") : 0);
        }
    }

    /**
     * Counts distinct users who share at least one group with memberId, including memberId itself.
     * The middle subquery keeps only group ids that also exist in group_t. Example: member 5 is in
     * groups 1 {5,7} and 2 {5,8}, giving 3; a user in no group gives 0.
     */
    public long countMembersOfGroupsWithMember(long memberId) throws UserDoesNotExistException, SQLException {
        verifyIsUser(memberId);

        try (PreparedStatement st = connection.prepareStatement(
        		"Select COUNT (DISTINCT member_id) as count " +
        		"FROM group_member_t WHERE group_id IN "
        		+ "(SELECT group_id FROM group_t WHERE group_id IN "
        		+ "(SELECT group_id FROM group_member_t WHERE member_id = ?))")) {
        	st.setLong(1, memberId);
        	ResultSet rs = st.executeQuery();
            return (rs.next() ? rs.getLong("count") : 0);
        }
    }
    
    public long countUsersNotOfAnyGroup() throws SQLException {
        List<User> users = new ArrayList<>();

        // The left join gives a NULL member_id only for users with no membership row. Example:
        // users 1, 2 and 3, with only user 2 in a group, give 2.
        try (PreparedStatement st = connection.prepareStatement("SELECT COUNT(*) AS total " +
                "FROM user_t LEFT JOIN group_member_t" +
                " ON group_member_t.member_id = user_t.user_id" +
                " WHERE group_member_t.member_id IS NULL")) {
        	ResultSet rs = st.executeQuery();
        	return (rs.next() ? rs.getLong("total") : 0L);
        }
    }

    /**
     * Has no IF EXISTS, so it throws SQLException when the table is missing.
     */
    public void dropGroupMemberTable() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("DROP TABLE "+GROUP_MEMBER_TABLE+";");
        }
    }

    /**
     * The batch is cleared both after success and before rethrowing, so rows from a failed run are
     * not sent again by the next execution. checkBatchResult from Dao turns the per-row update
     * counts into the boolean.
     */
    public boolean executeAddMemberToGroupBatch() throws SQLException {
    	try {
    		int[] result = addMemberToGroupPreparedStatement.executeBatch();
    		addMemberToGroupPreparedStatement.clearBatch();
    		
    		return checkBatchResult(result); 
    	} catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
            addMemberToGroupPreparedStatement.clearBatch();
            throw ex;
    	}
    }

    /**
     * IN matches each group once even if the member has several rows for it; rows are turned into
     * Group objects by getNextGroups.
     */
    public List<Group> findGroupsWithMember(long memberId) throws UserDoesNotExistException, SQLException {
        verifyIsUser(memberId);

        List<Group> groups = new ArrayList<>();

        try (PreparedStatement st = connection.prepareStatement("SELECT * FROM group_t WHERE group_id IN " +
                "(SELECT group_id FROM group_member_t WHERE member_id = ?)")) {
        	st.setLong(1, memberId);
            return getNextGroups(st.executeQuery());
        }

    }

    /**
     * Ids come back in database order and keep duplicates; a group with no members gives an empty
     * list after the group check passes.
     */
    public List<Long> findMemberIdsOfGroup(long groupId) throws GroupDoesNotExistException, SQLException {
        verifyIsGroup(groupId);

        List<Long> memberIds = new ArrayList<>();

        try (PreparedStatement st = connection.prepareStatement("SELECT member_id FROM "+GROUP_MEMBER_TABLE+" WHERE group_id = ?")) {
        	st.setLong(1, groupId);
        	ResultSet rs = st.executeQuery();
            while (rs.next()) {
                memberIds.add(rs.getLong("member_id"));
            }
        }

        return memberIds;
    }

    /**
     * DISTINCT lists each co-member once, and memberId is in the list whenever it belongs to any
     * group. Unlike the count method, group ids are not checked against group_t.
     */
    public List<Long> findMemberIdsOfGroupsWithMember(long memberId) throws UserDoesNotExistException, SQLException {
        verifyIsUser(memberId);

        List<Long> memberIds = new ArrayList<>();

        try (PreparedStatement st = connection.prepareStatement("SELECT DISTINCT member_id FROM group_member_t WHERE group_id IN"
        		+ " (SELECT group_id FROM group_member_t WHERE member_id = ?)")) {
        	st.setLong(1, memberId);
        	ResultSet rs = st.executeQuery();
        	while (rs.next()) {
        		memberIds.add(rs.getLong("member_id"));
        	}
        }

        return memberIds;
    }

    public List<User> findMembersOfGroup(long groupId) throws GroupDoesNotExistException, SQLException {
        verifyIsGroup(groupId);

        List<User> users = new ArrayList<>();

        // Full user rows are read through getNextUsers; IN returns each user once.
        try (PreparedStatement st = connection.prepareStatement("SELECT * FROM user_t WHERE user_id IN (SELECT member_id FROM group_member_t WHERE group_id = ?)")) {
        	st.setLong(1, groupId);
            return getNextUsers(st.executeQuery());
        }
    }

    public List<User> findMembersOfGroupsWithMember(long memberId) throws UserDoesNotExistException, SQLException {
        verifyIsUser(memberId);

        List<User> users = new ArrayList<>();
        
        try (PreparedStatement st = connection.prepareStatement("SELECT * FROM user_t WHERE user_id IN"
        		+ " (SELECT DISTINCT member_id FROM group_member_t WHERE group_id IN"
        		+ " (SELECT group_id FROM group_member_t WHERE member_id = ?))")) {
        	st.setLong(1, memberId);
            return getNextUsers(st.executeQuery());
        }
    }
    
    /**
     * SELECT * over the join also returns the group_member_t columns, all NULL here, beside the
     * user columns read by getNextUsers.
     */
    public List<User> findUsersNotOfAnyGroup() throws SQLException {
        List<User> users = new ArrayList<>();

        try (PreparedStatement st = connection.prepareStatement("SELECT * " +
                "FROM user_t LEFT JOIN group_member_t" +
                " ON group_member_t.member_id = user_t.user_id" +
                " WHERE group_member_t.member_id IS NULL")) {
        	return getNextUsers(st.executeQuery());
        }
    }

    public void importGroupMemberTable() throws GroupAlreadyHasMemberException, GroupDoesNotExistException, UserDoesNotExistException, IOException, SQLException {
        logger.info("Importing "+GROUP_MEMBER_TABLE_CSV);
        // The CSV is looked up as a classpath resource relative to GroupDao's package.
        insertGroupMemberCsv(new BufferedReader(new InputStreamReader(GroupDao.class.getResourceAsStream(GROUP_MEMBER_TABLE_CSV))));
    }

    public void importGroupMemberTable(File folder) throws GroupAlreadyHasMemberException, GroupDoesNotExistException, UserDoesNotExistException, IOException, SQLException {
        logger.info("Importing "+GROUP_MEMBER_TABLE_CSV);
        // Reads the same file name from the given folder instead of the classpath.
        insertGroupMemberCsv(new BufferedReader(new FileReader(new File(folder, GROUP_MEMBER_TABLE_CSV))));
    }

    public void insertGroupMemberCsv(BufferedReader reader) throws GroupAlreadyHasMemberException, GroupDoesNotExistException, UserDoesNotExistException, IOException, SQLException {
        // find matches the first "digits, digits" anywhere in a line, so lines without such a
        // pair, such as headers or blank lines, are skipped. Example: "3, 12" adds member 12 to
        // group 3.
        Pattern pattern = Pattern.compile("(\\d+),\\s*(\\d+)");
        String line;
        try {
        while (null != (line = reader.readLine())) {
            Matcher matcher = pattern.matcher(line);

            if (matcher.find()) {
                // Integer.parseInt throws NumberFormatException for values beyond the int range,
                // ending the import.
                long group_id = Integer.parseInt(matcher.group(1));
                long member_id = Integer.parseInt(matcher.group(2));

                ServerGroupDao.newInstance(connection);
                // Each row takes the full checked path, so a duplicate pair or an unknown id
                // throws and stops the import, with earlier rows already inserted.
                addMemberToGroup(group_id, member_id);

                logger.info("Imported group user: "+line);
            }
        }
        } finally {
            // Runs whether the loop ends normally or by an exception, so the reader is closed in
            // both cases.
            reader.close();
        }
    }

    /**
     * Both ids are verified first, so a missing group or user throws instead of returning false.
     * Any matching row makes the result true.
     */
    public boolean isMemberOfGroup(long groupId, long memberId) throws GroupDoesNotExistException, UserDoesNotExistException, SQLException {
        verifyIsGroup(groupId);
        verifyIsUser(memberId);

        try (PreparedStatement st = connection.prepareStatement("SELECT 1 FROM "+GROUP_MEMBER_TABLE+" WHERE group_id = ? AND member_id = ?")) {
            st.setLong(1, groupId);
            st.setLong(2, memberId);
            return st.executeQuery().next(); 
        }
    }

    protected void prepareStatements() throws SQLException {
    	addMemberToGroupPreparedStatement = connection.prepareStatement(addMemberToGroupSql);
    }

    /**
     * Order: verify, detach streams this member produced from the group, then delete the
     * membership row. Stream errors for a single stream are logged and skipped so the deletion
     * still runs; an SQLException propagates, leaving streams already removed.
     */
    public boolean removeMemberFromGroup(long groupId, long memberId) throws GroupDoesNotExistException, GroupDoesNotHaveMemberException, UserDoesNotExistException, SQLException {
        verifyIsGroup(groupId);
        verifyIsUser(memberId);
        verifyIsMemberOfGroup(groupId, memberId);

        GroupStreamDao groupStreamDao = new GroupStreamDao(connection);

        //remove streams of that member from the group
        List<Stream> streams = groupStreamDao.findStreamsOfGroup(groupId);
        for (Stream otherStream : streams) {
            if (otherStream.getProducerId() == memberId) {
                try {
                    groupStreamDao.removeStreamFromGroup(groupId, otherStream.getId());
                } catch (GroupDoesNotHaveStreamException | StreamDoesNotExistException ex) {
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        }

        //delete from group
        try (PreparedStatement st = connection.prepareStatement("DELETE FROM "+GROUP_MEMBER_TABLE+" WHERE group_id = ? and member_id = ?")) {
            st.setLong(1, groupId);
            st.setLong(2, memberId);
            return 0 != st.executeUpdate();
        }
    }

    /**
     * Deletes every membership of the user but, unlike removeMemberFromGroup, leaves the user's
     * streams attached to those groups. Returns false when the user was in no group.
     */
    public boolean removeMemberFromGroups(long memberId) throws UserDoesNotExistException, SQLException {
        verifyIsUser(memberId);

        try (PreparedStatement st = connection.prepareStatement("DELETE FROM "+GROUP_MEMBER_TABLE+" WHERE member_id = ?")) {
        	st.setLong(1, memberId);
        	return 0 != st.executeUpdate();
        }
    }

    /**
     * Returns false when the group exists but has no members; group streams are not touched.
     */
    public boolean removeMembersFromGroup(long groupId) throws GroupDoesNotExistException, SQLException {
        verifyIsGroup(groupId);

        try (PreparedStatement st = connection.prepareStatement("DELETE FROM "+GROUP_MEMBER_TABLE+" WHERE group_id = ?")) {
        	st.setLong(1, groupId);
            return 0 != st.executeUpdate();
        }
    }

    /**
     * Parameter positions match addMemberToGroupSql: 1 is the group id, 2 the member id.
     */
    public void setAddMemberToGroupStatement(PreparedStatement st, long groupId, long memberId) throws SQLException {
        st.setLong(1, groupId);
        st.setLong(2, memberId);
    }

    /**
     * Builds a new GroupDao on the same connection for each check, so it sees the same database
     * state as this DAO.
     */
    protected void verifyIsGroup(long groupId) throws GroupDoesNotExistException, SQLException {
        GroupDao groupDao = new GroupDao(connection);
        groupDao.verifyIsGroup(groupId);
    }

    /**
     * Through isMemberOfGroup, a missing group or user raises its own exception before the
     * membership test.
     */
    public void verifyIsMemberOfGroup(long groupId, long memberId) throws GroupDoesNotExistException, GroupDoesNotHaveMemberException, UserDoesNotExistException, SQLException {
        if (!isMemberOfGroup(groupId, memberId)) {
            throw new GroupDoesNotHaveMemberException("User with id: " + Long.toString(memberId) + " is not in group with id: " + Long.toString(groupId));
        }
    }

    public void verifyIsNotMemberOfGroup(long groupId, long memberId) throws GroupAlreadyHasMemberException, GroupDoesNotExistException, UserDoesNotExistException, SQLException {
        if (isMemberOfGroup(groupId, memberId)) {
            throw new GroupAlreadyHasMemberException("User with id: " + Long.toString(memberId) + " is already in group with id: " + Long.toString(groupId));
        }
    }

    protected void verifyIsStream(long streamId) throws StreamDoesNotExistException, SQLException {
        StreamDao streamDao = new StreamDao(connection);
        streamDao.verifyIsStream(streamId);
    }

    protected void verifyIsUser(long userId) throws UserDoesNotExistException, SQLException {
        UserDao userDao = new UserDao(connection);
        userDao.verifyIsUser(userId);
    }

    /**
     * Protected so callers go through newInstance, which also prepares the batch statement.
     */
    protected GroupMemberDao(Connection connection) {
        super(connection);
        addMemberToGroupSql = "INSERT INTO " + GROUP_MEMBER_TABLE + " (group_id, member_id) VALUES(?,?)";
        addMemberToGroupPreparedStatement = null;
    }

}
