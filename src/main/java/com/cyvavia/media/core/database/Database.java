/*
 * Base class for file-backed JDBC databases, holding the subprotocol and the currently chosen
 * database file. create or open records a file and returns a connection, and connect can be called
 * again later to get another connection to that same file. close or delete clears the file so that
 * create or open may run again. Subclasses supply schema creation, dropping and CSV import, all of
 * which work on a connection handed in by the caller.
 */
package com.cyvavia.media.core.database;

import com.cyvavia.media.core.exception.GroupAlreadyExistsException;
import com.cyvavia.media.core.exception.GroupAlreadyHasMemberException;
import com.cyvavia.media.core.exception.GroupAlreadyHasStreamException;
import com.cyvavia.media.core.exception.GroupDoesNotExistException;
import com.cyvavia.media.core.exception.StreamAlreadyHasConsumerException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.UserAlreadyExistsException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public abstract class Database {

    /**
     * Thin static wrappers over DriverManager, whose driver registry is shared by the whole JVM,
     * not by this instance.
     */
    public static void deregisterDriver(final Driver driver) throws SQLException {
        DriverManager.deregisterDriver(driver);
    }

    public static void registerDriver(final Driver driver) throws SQLException {
        DriverManager.registerDriver(driver);
    }

    public static final String SUBPROTOCOL_SQLITE = "sqlite";
    protected final String subprotocol;
    /**
     * Null means no database is chosen; create and open throw while it is set, and close and
     * delete reset it.
     */
    protected File file = null;

    public Database(final String subprotocol) {
        this.subprotocol = subprotocol;
    }

    protected String buildUrl() {
        // Needs file to be set by create or open first; with subprotocol "sqlite" and file
        // data/app.db the result is jdbc:sqlite:data/app.db.
        return "jdbc:" + subprotocol + ":" + file.toString();
    }

    public void close() {
        // Only forgets the file; connections already returned by connect or create stay open and
        // are the caller's to close.
        file = null;
    }

    /**
     * Connects to the database file set by create or open.
     *
     * @return the database connection
     * @throws java.sql.SQLException
     */
    public Connection connect(final Properties connectionProperties) throws SQLException {
        // Builds the URL afresh on each call, so every call returns a new connection to the file
        // recorded by create or open.
        return DriverManager.getConnection(buildUrl(), connectionProperties);
    }

    /**
     * Creates a new database file, deleting any existing file.
     *
     * @return the database connection
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     */
    public Connection create(final File file, final Properties connectionProperties) throws IOException, SQLException {
        if (this.file != null) {
            throw new IOException("database not closed");
        } else {
            this.file = file; // remember for later reconnection
            if (file.exists()) { // delete database file
                if (!file.delete()) {
                    throw new IOException("unable to delete database file");
                }
            }
            final File directory = file.getParentFile();
            // getParentFile returns null for a bare file name such as app.db, in which case no
            // directory is created.
            if (directory != null && !directory.exists()) {
                directory.mkdirs(); // create parent directories
            }
        }
        return connect(connectionProperties); // returns on success
    }

    public abstract void createTables(final Connection connection) throws SQLException;

    public boolean delete() {
        // Returns false both when no file is set and when File.delete fails; in either case file
        // is cleared afterwards.
        boolean result = false;
        if (file != null) {
            result = file.delete();
            file = null;
        }
        return result;
    }

    public abstract void dropTables(final Connection connection) throws SQLException;

    public abstract void importCustomCsv(final Connection connection, final File directory)
            throws GroupAlreadyExistsException, GroupAlreadyHasMemberException, GroupAlreadyHasStreamException,
            GroupDoesNotExistException, StreamAlreadyHasConsumerException, StreamDoesNotExistException,
            UserAlreadyExistsException, UserDoesNotExistException, IOException, SQLException;

    public abstract void importTestCsv(final Connection connection) throws GroupAlreadyExistsException,
            GroupAlreadyHasMemberException, GroupAlreadyHasStreamException, GroupDoesNotExistException,
            StreamAlreadyHasConsumerException, StreamDoesNotExistException, UserAlreadyExistsException,
            UserDoesNotExistException, IOException, SQLException;

    /**
     * Opens an existing database file.
     *
     * @return the database connection
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     */
    public Connection open(final File file, final Properties connectionProperties) throws IOException, SQLException {
        if (this.file != null) {
            throw new IOException("database not closed");
        } else if (!file.exists()) {
            throw new IOException("database does not exist");
        } else {
            this.file = file; // remember for later reconnect
        }
        return connect(connectionProperties); // returns on success
    }

}
