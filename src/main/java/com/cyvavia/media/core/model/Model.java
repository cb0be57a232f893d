package com.cyvavia.media.core.model;

import com.cyvavia.media.core.dao.AboutDao;
import com.cyvavia.media.core.database.Database;
import com.cyvavia.media.core.exception.ModelAlreadyOpenException;
import com.cyvavia.media.core.exception.ModelVersionException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Abstract model that all models extend from
 */

public abstract class Model
{
    /**
     * The model is open exactly while connection is non-null. Transaction methods dereference it,
     * so they require an open model.
     */
    protected final Database database;
    protected Connection connection = null;

    protected AboutDao aboutDao = null;

    protected Model(Database database)
    {
        this.database = database;
    }

    /**
     * Refuses a second open, so an open connection is never replaced and left unclosed.
     */
    private void verifyIsNotOpen() throws ModelAlreadyOpenException
    {
        if (this.isOpen())
        {
            throw new ModelAlreadyOpenException("please close model before reopening");
        }
    }

    /**
     * @return true if the model was opened and is now closed
     *
     * @throws SQLException
     */
    public boolean close() throws SQLException
    {
        // A second close returns false, but database.close() still runs every time.
        boolean wasClosed;
        if (connection != null)
        {
            connection.close();
            connection = null;
            wasClosed = true;
        }
        else
        {
            wasClosed = false;
        }
        // the database might need to do some cleanup
        database.close();
        return wasClosed;
    }

    public void commitTransaction() throws SQLException
    {
        // Restoring auto-commit ends the manual transaction begun by startTransaction.
        connection.commit();
        connection.setAutoCommit(true);
    }

    protected Connection create(File file,
                                ModelVersion version) throws IOException, SQLException
    {
        return this.create(file, version, new Properties());
    }

    protected Connection create(File file,
                                ModelVersion version,
                                Properties properties) throws IOException, SQLException
    {
        // Order matters: tables first, then DAOs, then the version row, which is written through
        // aboutDao.
        connection = database.create(file, properties);

        database.createTables(connection);
        this.initializeDaos();

        // store the model's version number
        aboutDao.createModelVersion(version);
        return connection;
    }

    public boolean delete()
    {
        return database.delete();
    }

    public Connection getConnection()
    {
        return connection;
    }

    protected void initializeDaos() throws SQLException
    {
        aboutDao = AboutDao.newInstance(connection);
    }

    /**
     * @return true if the connection is null
     */
    public boolean isClosed()
    {
        return connection == null;
    }

    /**
     * @return true if the connection is not null
     */
    public boolean isOpen()
    {
        return connection != null;
    }

    /**
     * @return a connection to the model
     *
     * @throws ModelAlreadyOpenException if the model was previously opened.
     * Does not alter the opened model in this case.
     * @throws IOException if there is a problem opening the database file
     * @throws SQLException if there is a problem accessing the database
     */
    protected Connection open(File file,
                              ModelVersion version) throws ModelAlreadyOpenException,
                                                           ModelVersionException, IOException, SQLException
    {
        return this.open(file, version, new Properties());
    }

    protected Connection open(File file,
                              ModelVersion version,
                              Properties properties) throws ModelAlreadyOpenException,
                                                            ModelVersionException, IOException, SQLException
    {
        // Checked before assigning connection, so an already open model is left untouched.
        this.verifyIsNotOpen();
        connection = database.open(file, properties);
        try
        {
            this.initializeDaos();

            // check model's version number
            ModelVersion modelVersion = aboutDao.findModelVersion();
            // A database with no version row passes. A version verifyNotNewer rejects, or a failed
            // lookup, closes the model again before the exception leaves.
            if (modelVersion != null)
            {
                ModelVersion.verifyNotNewer(version, modelVersion);
            }
        }
        catch (Exception e)
        {
            this.close();
            throw e;
        }
        return connection;
    }

    public void rollbackTransaction() throws SQLException
    {
        connection.rollback();
        connection.setAutoCommit(true);
    }

    public void startTransaction() throws SQLException
    {
        // Changes stay pending until commitTransaction, rollbackTransaction or
        // terminateTransaction turns auto-commit back on.
        connection.setAutoCommit(false);
    }

    public void terminateTransaction() throws SQLException
    {
        // Under JDBC, switching auto-commit on during a transaction commits it, so this ends the
        // transaction without rolling back.
        connection.setAutoCommit(true);
    }
}
