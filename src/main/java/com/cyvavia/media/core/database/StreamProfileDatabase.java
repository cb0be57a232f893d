/*
 * Stream profile database variant whose schema is the about table plus one stream profile table.
 * Both are created on a connection the caller gets from the inherited create or open methods.
 */
package com.cyvavia.media.core.database;

import com.cyvavia.media.core.dao.AboutDao;
import com.cyvavia.media.core.dao.StreamProfileDao;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

public class StreamProfileDatabase extends Database {

	public StreamProfileDatabase(final String subprotocol) {
		super(subprotocol);
	}

	@Override
	public void createTables(Connection connection) throws SQLException {
		// Runs in this order; if the about table fails with an SQLException, the stream profile
		// table is not created.
		AboutDao.createAboutTable(connection);
		StreamProfileDao.createStreamProfileTable(connection);
	}

	@Override
	public void dropTables(Connection connection) {
        throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void importCustomCsv(Connection connection, File directory) {
        throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void importTestCsv(Connection connection) {
        throw new UnsupportedOperationException("Not supported yet.");
	}

}
