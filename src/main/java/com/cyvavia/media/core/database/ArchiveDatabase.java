/*
 * Archive database variant whose schema has two tables, the about table and the sample table. Its
 * connection comes from the inherited create or open methods, and createTables is then run on that
 * connection.
 */
package com.cyvavia.media.core.database;

import com.cyvavia.media.core.dao.AboutDao;
import com.cyvavia.media.core.dao.SampleDao;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

public class ArchiveDatabase extends Database {

    /**
     * The subprotocol becomes the middle of the JDBC URL, so "sqlite" and file a.db give
     * jdbc:sqlite:a.db.
     */
    public ArchiveDatabase(final String subprotocol) {
        super(subprotocol);
    }

    @Override
    public void createTables(final Connection connection) throws SQLException {
        // Each create call is static and runs in this order; an SQLException from the first stops
        // the second from running.
        AboutDao.createAboutTable(connection);
        SampleDao.createSampleTable(connection);
    }

    @Override
    public void dropTables(final Connection connection) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void importCustomCsv(final Connection connection, final File directory) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void importTestCsv(final Connection connection) {
        throw new UnsupportedOperationException("Not supported yet.");

    }

}
