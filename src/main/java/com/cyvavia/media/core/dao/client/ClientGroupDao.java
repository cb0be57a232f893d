/*
 * Writes group rows to group_t, either singly with a name-uniqueness check or in batches through
 * one shared prepared statement. newInstance constructs the DAO and then runs prepareStatements,
 * which has to happen before any batch method because the shared statement starts as null.
 * setCreateGroupStatement binds id, owner and name for both the single insert and the batch path,
 * and executeCreateGroupBatch empties the batch after every run, whether it succeeds or fails.
 */
package com.cyvavia.media.core.dao.client;

import com.cyvavia.media.core.dao.GroupDao;
import com.cyvavia.media.core.exception.GroupAlreadyExistsException;
import com.cyvavia.media.core.exception.GroupDoesNotExistException;
import com.cyvavia.media.core.pojo.group.Group;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientGroupDao extends GroupDao {

    private static final Logger logger = Logger.getLogger(ClientGroupDao.class.getName());

    protected final String createGroupSql;
    protected PreparedStatement createGroupPreparedStatement = null;

    protected ClientGroupDao(Connection connection) {
        super(connection);
        createGroupSql = "INSERT INTO group_t (group_id, owner_id, name) VALUES(?, ?, ?)";
    }

    /**
     * IF NOT EXISTS lets this run repeatedly without error once the table exists; group_id is
     * always supplied by the insert.
     */
    public static void createGroupTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS group_t ("
                    + "group_id INTEGER PRIMARY KEY NOT NULL, "
                    + "owner_id INTEGER NOT NULL, "
                    + "name TEXT NOT NULL" +
                     ");");
        }
    }

    public static ClientGroupDao newInstance(Connection connection) throws SQLException {
        ClientGroupDao groupDao = new ClientGroupDao(connection);
        groupDao.prepareStatements();

        return groupDao;
    }

    /**
     * Queues a row on the shared statement without the name check that createGroup performs.
     */
    public void addCreateGroupBatch(Group group) throws SQLException {
        this.setCreateGroupStatement(this.createGroupPreparedStatement, group);
        createGroupPreparedStatement.addBatch();
    }

    public void clearCreateGroupBatch() throws SQLException {
        createGroupPreparedStatement.clearBatch();
    }

    public boolean createGroup(Group group) throws GroupAlreadyExistsException, SQLException {
        try {
            // Uniqueness is checked by name, not by id. If the lookup returns, the
            // GroupAlreadyExistsException carries the existing group's id and passes straight out,
            // because the catch below only handles GroupDoesNotExistException.
            Group existingGroup = this.findGroupByGroupName(group.getName());
            throw new GroupAlreadyExistsException("Group with name:" + group.getName() + " already exists.",
                    existingGroup.getId());
        } catch (GroupDoesNotExistException gndne) {
            // we want this exception to be thrown, that means the group
            // does not exist and we can create it.
        }

        // A separate statement keeps this insert independent of any pending batch; success means
        // exactly one row changed.
        try (PreparedStatement preparedStatement = connection.prepareStatement(createGroupSql)) {
            this.setCreateGroupStatement(preparedStatement, group);
            int rval = preparedStatement.executeUpdate();
            boolean success = rval == 1;

            logger.fine(preparedStatement.toString());

            return success;
        }
    }
    
    @Override
    public boolean deleteGroup(long groupId) throws GroupDoesNotExistException, SQLException {
        // Returns true whenever the parent call finishes without throwing, ignoring the parent's
        // result.
        super.deleteGroup(groupId);
        
        return true;
    }

    public boolean executeCreateGroupBatch() throws SQLException {
        int[] rval;
        try {
            // The batch is cleared on both success and failure, so rows queued for a failed run
            // never carry into the next batch; failures are logged and rethrown.
            rval = createGroupPreparedStatement.executeBatch();
            createGroupPreparedStatement.clearBatch();
            return this.checkBatchResult(rval);
        } catch (SQLException se) {
            logger.log(Level.SEVERE, null, se);
            createGroupPreparedStatement.clearBatch();
            throw se;
        }
    }

    public void importGroupTable(File importGroupFile) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void prepareStatements() throws SQLException {
        super.prepareStatements();
        // Prepared after the parent's statements and reused by every addCreateGroupBatch call.
        createGroupPreparedStatement = connection.prepareStatement(createGroupSql);
    }
    
    public void setCreateGroupStatement(final PreparedStatement preparedStatement, 
            final Group group) throws SQLException {
        // Parameter order matches the column list in createGroupSql: group_id, owner_id, name.
        preparedStatement.setLong(1, group.getId());
        preparedStatement.setLong(2, group.getOwnerId());
        preparedStatement.setString(3, group.getName());
    }
    
}
