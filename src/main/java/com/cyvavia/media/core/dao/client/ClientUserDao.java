/*
 * Inserts User records into the user_t table, either one at a time or as a JDBC batch. newInstance
 * prepares one shared insert statement, which addCreateUserBatch fills and queues and
 * executeCreateUserBatch sends and empties. createUser checks the username first and then uses its
 * own statement. setCreateUserStatement maps a User onto the five parameters for both paths.
 */
package com.cyvavia.media.core.dao.client;

import com.cyvavia.media.core.dao.UserDao;
import com.cyvavia.media.core.exception.UserAlreadyExistsException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.pojo.user.User;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientUserDao extends UserDao {

    private static final Logger logger = Logger.getLogger(ClientUserDao.class.getName());

    /**
     * Column order fixes parameter indexes 1 to 5 in setCreateUserStatement.
     */
    protected final String createUserSql = "INSERT INTO user_t "
            + "(user_id, username, created_date, display_name, status) "
            + "VALUES(?,?,?,?,?)";

    /**
     * Null until prepareStatements runs, so obtain instances through newInstance.
     */
    protected PreparedStatement createUserPreparedStatement = null;

    protected ClientUserDao(Connection connection) {
        super(connection);
    }

    /**
     * The table and the username index go in one batch. The index is not unique, so duplicate
     * names are kept out only by createUser's check, while user_id as primary key rejects repeated
     * ids.
     */
    public static void createUserTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.addBatch("CREATE TABLE IF NOT EXISTS user_t "
                    + "(user_id INTEGER PRIMARY KEY NOT NULL, "
                    + "username TEXT NOT NULL, "
                    + "created_date TEXT NOT NULL, "
                    + "display_name TEXT NOT NULL, "
                    + "status TEXT NOT NULL"
                    + ");");
            statement.addBatch("CREATE INDEX IF NOT EXISTS user_username ON user_t (username)");
            statement.executeBatch();
        }
    }

    public static ClientUserDao newInstance(Connection connection) throws SQLException {
        ClientUserDao dao = new ClientUserDao(connection);
        dao.prepareStatements();
        return dao;
    }

    /**
     * This path makes no username check.
     */
    public void addCreateUserBatch(User user) throws SQLException {
        setCreateUserStatement(createUserPreparedStatement, user);
        createUserPreparedStatement.addBatch();
    }

    public void clearCreateUserBatch() throws SQLException {
        createUserPreparedStatement.clearBatch();
    }

    /**
     * Uniqueness is checked by username, not by id: a normal return from findUserByUsername means
     * the name is taken. Returns true when exactly one row was inserted.
     */
    public boolean createUser(User user) throws UserAlreadyExistsException, SQLException {
        try {
            findUserByUsername(user.getUsername());
            throw new UserAlreadyExistsException("User \"" + user.getUsername() + "\" already exists.");
        } catch (UserDoesNotExistException ex) {
            // no such user yet, so it can be inserted
        }

        try (PreparedStatement preparedStatement = connection.prepareStatement(createUserSql)) {
            setCreateUserStatement(preparedStatement, user);
            int affectedRows = preparedStatement.executeUpdate();
            logger.fine(preparedStatement.toString());
            return affectedRows == 1 ? true : false;
        }
    }

    /**
     * The batch is cleared on success and on failure, so a failed batch is not resent. Failures
     * are logged and rethrown; otherwise the inherited checkBatchResult decides the result.
     */
    public boolean executeCreateUserBatch() throws SQLException {
        boolean success = true;
        try {
            int[] batchResults = createUserPreparedStatement.executeBatch();
            createUserPreparedStatement.clearBatch();
            success = checkBatchResult(batchResults);
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
            createUserPreparedStatement.clearBatch();
            throw ex;
        }
        return success;
    }

    public void importUserTable(File path) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Base statements are prepared first, then the shared insert.
     */
    @Override
    protected void prepareStatements() throws SQLException {
        super.prepareStatements();
        createUserPreparedStatement = connection.prepareStatement(createUserSql);
    }

    /**
     * created_date is stored as the text getCreatedDate returns; status must be non-null because
     * its toString is stored.
     */
    public void setCreateUserStatement(PreparedStatement preparedStatement, User user) throws SQLException {
        preparedStatement.setLong(1, user.getId());
        preparedStatement.setString(2, user.getUsername());
        preparedStatement.setString(3, user.getCreatedDate());
        preparedStatement.setString(4, user.getDisplayName());
        preparedStatement.setString(5, user.getStatus().toString());
    }
}
