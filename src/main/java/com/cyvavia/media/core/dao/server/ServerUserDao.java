/*
 * Manages accounts in the user_t table: creation with salted password hashes, password checks, and
 * online/offline status. createUserTable builds the table and a username index, then seeds an
 * Administrator account through a fresh DAO from newInstance. createUser serves both that seeding
 * and the CSV import, and it inserts only after the username lookup reports no such user.
 * authenticateUser verifies a password and returns the user id without touching status, while
 * loginUser sets ONLINE by username without checking any password.
 */
package com.cyvavia.media.core.dao.server;

import com.cyvavia.media.core.dao.UserDao;
import com.cyvavia.media.core.exception.UserAlreadyExistsException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.exception.UserUsernamePasswordMismatchException;
import com.cyvavia.media.core.pojo.user.User;
import com.cyvavia.media.core.pojo.user.UserStatus;
import com.cyvavia.media.util.encryption.PasswordHasher;
import com.cyvavia.media.util.time.TimeFormat;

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
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DAO for an {@link User}
 */
public class ServerUserDao extends UserDao {

    private static final Logger logger = Logger.getLogger(ServerUserDao.class.getName());

    protected ServerUserDao(Connection connection) {
        super(connection);
    }

    public static void createUserTable(Connection connection) throws SQLException {
        try (Statement createUserTable = connection.createStatement()) {
            // The table and the index go in one batch, and both use IF NOT EXISTS, so repeated
            // calls leave existing data alone.
            createUserTable.addBatch("CREATE TABLE IF NOT EXISTS user_t ("
                    + "user_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "username TEXT NOT NULL, "
                    + "created_date TEXT NOT NULL, "
                    + "display_name TEXT NOT NULL, "
                    + "password VARBINARY NOT NULL, "
                    + "salt VARBINARY NOT NULL, "
                    + "password_version TEXT NOT NULL, "
                    + "status TEXT NOT NULL);");
            // The index helps lookups by username; it does not make names unique, since in this
            // class only createUser's existence check guards against duplicates.
            createUserTable.addBatch("CREATE INDEX IF NOT EXISTS user_username ON user_t (username)");
            createUserTable.executeBatch();
        }

        String adminUsername = "Administrator";
        // A random password, so no one can log in as the administrator until a password is set
        // with updateUserPassword.
        char[] adminPassword = UUID.randomUUID().toString().toCharArray();
        String passwordType = "1";
        String displayName = "Administrator";
        // The creation date is formatted with the standard date format at the moment of setup.
        String adminCreatedDate = TimeFormat.newStandardDateFormat().format(new Date(System.currentTimeMillis()));
        // On a connection where the Administrator already exists, createUser throws. The exception
        // is logged at SEVERE and setup finishes without failing.
        try {
            ServerUserDao.newInstance(connection).createUser(adminUsername, adminCreatedDate,
                    displayName, adminPassword, passwordType);
        } catch (UserAlreadyExistsException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    private void insertUserTableCsv(BufferedReader userTableCsvReader) throws UserAlreadyExistsException, IOException, SQLException {
        String line;
        // Each line holds three comma-separated fields. For example, 'alice, Alice A, 1' gives
        // username 'alice', display name 'Alice A' and password version '1'. \s* strips spaces
        // after each comma, but spaces before a comma stay in the field.
        Pattern pattern = Pattern.compile("([^,]+),\\s*([^,]+),\\s*([^,]+)");
        Matcher matcher;
        String username;
        char[] password;
        String createdDate;
        String displayName;
        String passwordVersion;
        try {
            while ((line = userTableCsvReader.readLine()) != null) {
                matcher = pattern.matcher(line);
                if (matcher.find() && matcher.groupCount() == 3) {
                    username = matcher.group(1);
                    // Imported accounts get a random password, as the administrator does, and the
                    // current time as their creation date, because the CSV carries no password.
                    password = UUID.randomUUID().toString().toCharArray();
                    createdDate = TimeFormat.formatTimeAsString();
                    displayName = matcher.group(2);
                    passwordVersion = matcher.group(3);
                    // A duplicate username throws UserAlreadyExistsException and stops the import.
                    // Rows imported before it stay stored, and the finally block still closes the
                    // reader.
                    createUser(username, createdDate, displayName, password, passwordVersion);
                    logger.fine("Imported user: " + line);
                } else {
                    logger.fine("Unknown user: " + line);
                }
            }
        } finally {
            userTableCsvReader.close();
        }
    }

    /**
     * Get an instance of this DAO
     *
     * @param connection database connection
     * @return an instance of this DAO
     * @throws SQLException
     */
    public static ServerUserDao newInstance(Connection connection) throws SQLException {
        ServerUserDao dao = new ServerUserDao(connection);
        dao.prepareStatements();
        return dao;
    }

    public long authenticateUser(String username, char[] password)
            throws UserUsernamePasswordMismatchException, SQLException {
        long userId;
        // Only the first row returned for the username is checked.
        try (PreparedStatement userPreparedStatement = connection.prepareStatement("SELECT * FROM user_t WHERE username = ?")) {
            userPreparedStatement.setString(1, username);
            ResultSet userResultSet = userPreparedStatement.executeQuery();
            if (userResultSet.next()) {
                userId = userResultSet.getLong("user_id");

                byte[] storedPasswordHash = userResultSet.getBytes("password");
                byte[] storedSalt = userResultSet.getBytes("salt");

                // The hash is recomputed with the salt stored on that same row, so the salt
                // written by createUser must stay alongside its hash.
                boolean passwordsMatch = PasswordHasher.verifyPasswordHash(password, storedSalt, storedPasswordHash);
                if (!passwordsMatch) {
                    throw new UserUsernamePasswordMismatchException("Username and password mismatch");
                }
            } else {
                // An unknown username raises the same exception and message as a wrong password,
                // so callers cannot tell the two cases apart.
                throw new UserUsernamePasswordMismatchException("Username and password mismatch");
            }
        }
        return userId;
    }

    /**
     * Create a new user and store in the database
     *
     * @param username
     * @param createdDate
     * @param displayName
     * @param password
     * @param passwordVersion
     * @return
     * @throws SQLException
     */
    public User createUser(String username, String createdDate,
            String displayName, char[] password, String passwordVersion)
            throws UserAlreadyExistsException, SQLException {
        try {
            // The lookup acts as an existence test. If it returns normally the name is taken; only
            // its UserDoesNotExistException leads into the insert.
            findUserByUsername(username);
            throw new UserAlreadyExistsException("User \"" + username + "\" already exists.");
        } catch (UserDoesNotExistException ex) {
            // Each user gets a fresh salt. Both the salt and the resulting hash are stored so
            // authenticateUser can recompute and compare.
            byte[] salt = PasswordHasher.getNextSalt();
            byte[] passwordHash = PasswordHasher.hashPassword(password, salt);
            try (PreparedStatement createUser = connection.prepareStatement("INSERT INTO user_t (username, "
                    + "created_date, display_name, password, salt, password_version, status) "
                    + "VALUES(?,?,?,?,?,?,?)", PreparedStatement.RETURN_GENERATED_KEYS)) {
                createUser.setString(1, username);
                createUser.setString(2, createdDate);
                createUser.setString(3, displayName);
                createUser.setBytes(4, passwordHash);
                createUser.setBytes(5, salt);
                createUser.setString(6, passwordVersion);
                // New accounts always start OFFLINE, and the returned User carries the generated
                // user_id instead of a re-read row.
                createUser.setString(7, UserStatus.OFFLINE.toString());
                createUser.executeUpdate();
                logger.fine(createUser.toString());
                try (ResultSet keys = createUser.getGeneratedKeys()) {
                    if (keys.next()) {
                        return new User(keys.getLong(1), username, createdDate,
                                displayName, UserStatus.OFFLINE);
                    } else {
                        throw new SQLException("Creating user failed, no ID obtained.");
                    }
                }
            }
        }
    }

    public void importUserTable() throws UserAlreadyExistsException, IOException, SQLException {
        logger.fine("Importing user_t.csv");
        // The name is resolved relative to UserDao's package on the classpath. A missing resource
        // makes the InputStreamReader constructor throw NullPointerException.
        insertUserTableCsv(new BufferedReader(new InputStreamReader(
                UserDao.class.getResourceAsStream("user_t.csv"))));
    }

    public void importUserTable(File createdDirectory)
            throws UserAlreadyExistsException, IOException, SQLException {
        logger.fine("Importing user_t.csv");
        insertUserTableCsv(new BufferedReader(new FileReader(new File(createdDirectory, "user_t.csv"))));
    }

    /**
     * Log a user in by username
     *
     * @param username
     * @return the logged in user
     * @throws SQLException
     */
    public User loginUser(String username) throws UserDoesNotExistException,
            UserUsernamePasswordMismatchException, SQLException {
        int rows;
        // No password is checked here. A username with no row updates zero rows and is reported as
        // a mismatch, not as a missing user.
        try (PreparedStatement loginStatement = connection.prepareStatement("UPDATE user_t SET status = ? WHERE username = ?")) {
            loginStatement.setString(1, UserStatus.ONLINE.toString());
            loginStatement.setString(2, username);
            rows = loginStatement.executeUpdate();
            if (rows == 0) {
                throw new UserUsernamePasswordMismatchException("Username and password mismatch");
            }
        }
        // The user is re-read by username after the status change.
        return findUserByUsername(username);
    }

    /**
     * Log a user out by user id
     *
     * @param userId id of user to be logged out
     * @return success
     * @throws UserDoesNotExistException
     * @throws SQLException
     */
    public boolean logoutUser(long userId) throws UserDoesNotExistException,
            SQLException {
        // verifyIsUser runs before the update. The method returns true when at least one row was
        // set OFFLINE.
        verifyIsUser(userId);
        try (PreparedStatement logoutStatement = connection.prepareStatement("UPDATE user_t SET status = ? WHERE user_id = ?")) {
            logoutStatement.setString(1, UserStatus.OFFLINE.toString());
            logoutStatement.setLong(2, userId);
            int rows = logoutStatement.executeUpdate();
            return (rows != 0);
        }
    }

    /**
     * Set all logged in users offline
     *
     * @throws SQLException
     */
    public void logoutUsers() throws SQLException {
        int rows;
        // There is no WHERE clause: every row is set OFFLINE whatever its current status, and rows
        // counts every row the update touched.
        try (PreparedStatement logoutStatement = connection.prepareStatement("UPDATE user_t SET status = ?")) {
            logoutStatement.setString(1, UserStatus.OFFLINE.toString());
            rows = logoutStatement.executeUpdate();
            logger.fine(logoutStatement.toString());
        }
        logger.fine(rows + " users set offline");
    }

    /**
     * This only delegates to the inherited preparation, which newInstance calls after
     * construction.
     */
    @Override
    protected void prepareStatements() throws SQLException {
        super.prepareStatements();
    }
}
